/*
 * Lists one folder at a time, starting at external storage's root, keeping the shown File objects
 * and their row labels in step. show replaces both lists and records the folder; a row tap either
 * calls show with that folder or finishes with the file's path, and the select button finishes
 * with the folder last shown.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import park.exchange.client.app.R;

/**
 * Picks a folder on the phone's storage, from its root down: ".." goes up, a folder goes in, and
 * the button answers OK with the folder shown ("EXT_FOLDER_FOR_SAVE"). With "extra_only_folder"
 * it lists folders only; else files too, without the button: a file tapped is the answer, its path
 * in "EXT_FILE_SET" (a file to attach).
 */
public class MailFileBrowserActivity extends AppCompatActivity {
    /**
     * Row i of the list is entries.get(i); show fills both in the same order, the ".." row first.
     */
    private final List<File> entries = new ArrayList<>();
    /**
     * The folder on screen, read by the select button.
     */
    private File folder;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.file_browser_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (entries.get(position).isDirectory()) {
                    show(entries.get(position));
                } else {
                    setResult(RESULT_OK, new Intent().putStringArrayListExtra("EXT_FILE_SET",
                            new ArrayList<>(Collections.singletonList(entries.get(position).getPath()))));
                    finish();
                }
            }
        });
        View select = findViewById(R.id.file_browser_select);
        // The select button shows only in folder mode, so in file mode the only answer is a tapped
        // file.
        select.setVisibility(getIntent().getBooleanExtra("extra_only_folder", false) ? View.VISIBLE : View.GONE);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("EXT_FOLDER_FOR_SAVE", folder.getPath()));
                finish();
            }
        });
        show(Environment.getExternalStorageDirectory());
    }

    private void show(File folder) {
        this.folder = folder;
        setTitle(folder.getPath());
        entries.clear();
        adapter.clear();
        // No ".." at storage's root, so browsing can't climb above it.
        if (folder.getParentFile() != null && !folder.equals(Environment.getExternalStorageDirectory())) {
            entries.add(folder.getParentFile());
            adapter.add("..");
        }
        // listFiles gives null for a folder that can't be read; then only ".." is listed.
        File[] files = folder.listFiles();
        if (files != null) {
            // File order is by path name, so names sort lexicographically, not by type.
            Arrays.sort(files);
            boolean onlyFolders = getIntent().getBooleanExtra("extra_only_folder", false);
            for (File file : files) {
                if (file.isDirectory() || !onlyFolders) {
                    entries.add(file);
                    adapter.add(file.getName());
                }
            }
        }
    }
}
