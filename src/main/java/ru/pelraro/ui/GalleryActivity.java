/*
 * Reads the file paths of all images in external media storage, newest first, into a list that
 * backs a three-column grid of square thumbnails. A tap finishes with RESULT_OK and that one path
 * in a HashSet; backing out sets no result here.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The phone's images, newest first, as a grid; the one tapped goes back as a set of one path in
 * "EXT_FILE_SET".
 */
public class GalleryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<String> paths = new ArrayList<>();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the list empty, so the grid shows nothing.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        // A third of the screen width, so three square cells fill a row.
        final int side = getResources().getDisplayMetrics().widthPixels / 3;
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new ArrayAdapter<String>(this, 0, paths) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are reused; every bind decodes the file again.
                ImageView view = convertView == null ? new ImageView(getContext()) : (ImageView) convertView;
                view.setLayoutParams(new GridView.LayoutParams(side, side));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads an eighth of the width and height: a 4000x3000 photo decodes to 500x375.
                // An unreadable file gives a null bitmap and a blank cell.
                options.inSampleSize = 8;
                view.setImageBitmap(BitmapFactory.decodeFile(getItem(position), options));
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashSet<String> files = new HashSet<>();
                // paths is in grid order, so the position maps straight to the path.
                files.add(paths.get(position));
                setResult(RESULT_OK, new Intent().putExtra("EXT_FILE_SET", files));
                finish();
            }
        });
        setContentView(grid);
    }
}
