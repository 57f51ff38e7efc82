/*
 * Lists one folder at a time, keeping files and the adapter's labels in the same order so a tapped
 * position indexes files directly. show rebuilds both lists and the path text. A tapped folder or
 * ".." calls show again, and a tapped file ends the activity with its path. Browsing starts at the
 * external storage root, with fallbacks when that cannot be listed.
 */
package com.quavator.foshan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavator.foshan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses the device storage: ".." goes up, a folder is entered, a file is returned with result
 * code 103 and "filesPath" (an ArrayList holding its path).
 */
public class FilesActivity extends AppCompatActivity {
    private final List<File> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);
        pathTv = (TextView) findViewById(R.id.files_path);
        ListView listView = (ListView) findViewById(R.id.files_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            File file = files.get(position);
            if (file.isDirectory()) {
                show(file);
            } else {
                ArrayList<String> list = new ArrayList<>();
                list.add(file.getPath());
                setResult(103, new Intent().putStringArrayListExtra("filesPath", list));
                finish();
            }
        });
        File root = Environment.getExternalStorageDirectory();
        // listFiles returns null when the folder cannot be read, for example without storage
        // permission. The app's own external folder is tried next, and if that is null too,
        // internal storage is used.
        if (root.listFiles() == null) root = getExternalFilesDir(null);
        show(root != null ? root : getFilesDir());
    }

    private void show(File dir) {
        files.clear();
        adapter.clear();
        if (dir.getParentFile() != null) {
            // The parent is stored as the first entry, so ".." at position 0 opens it like any
            // folder; the file-system root has no parent and gets no ".." row.
            files.add(dir.getParentFile());
            adapter.add("..");
        }
        File[] list = dir.listFiles();
        if (list != null) {
            // Sorting File objects compares their path names, so the order follows the path
            // characters rather than type.
            Arrays.sort(list);
            for (File f : list) {
                files.add(f);
                adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
        pathTv.setText(dir.getPath());
    }
}
