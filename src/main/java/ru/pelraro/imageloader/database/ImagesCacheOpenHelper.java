package ru.pelraro.imageloader.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The image cache's database: one image_parameters row per cached image, its file in _data.
 */
public class ImagesCacheOpenHelper extends SQLiteOpenHelper {

    public ImagesCacheOpenHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE image_parameters (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, _data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
