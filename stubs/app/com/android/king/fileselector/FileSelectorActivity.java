/*
 * Stand-in for the file selector library that PrintPDFActivity starts, which no registry serves.
 * Lists the files under "file_root" (empty: external storage) whose extension is in the
 * "file_type" JSON array; the picked one returns as a plain path in "file_path_list".
 */
package com.android.king.fileselector;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileSelectorActivity extends ListActivity {
    private final List<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String root = getIntent().getStringExtra("file_root");
        File dir = root == null || root.length() == 0 ? Environment.getExternalStorageDirectory() : new File(root);
        List<String> types = JSON.parseArray(getIntent().getStringExtra("file_type"), String.class);
        collect(dir, types);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
    }

    private void collect(File dir, List<String> types) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                collect(file, types);
            } else if (types.contains(name.substring(name.lastIndexOf('.') + 1))) {
                paths.add(file.getAbsolutePath());
            }
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        ArrayList<String> picked = new ArrayList<>();
        picked.add(paths.get(position));
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("file_path_list", picked));
        finish();
    }
}
