/*
 * Lists, adds and deletes custom paper sizes stored as a JSON array in the "DELISP" preferences.
 * The list is read once in onCreate and handed to the adapter as the same object. The add and
 * delete handlers change it in place, and save writes the whole list back and refreshes the view.
 * OnAdd and OnDelete are public handlers that take the clicked view.
 */
package com.dordaria.deli.printapp;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.dordaria.deli.printapp.adapter.PaperListAdapter;
import com.dordaria.deli.printapp.model.PaperModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom papers, kept as a JSON list under "CustomizePaper"; the print service offers them and
 * PCLHelper sends them to the printer.
 */
public class PaperSettingActivity extends AppCompatActivity {
    private PaperListAdapter adapter;
    private List<PaperModel> papers;
    private EditText name;
    private EditText width;
    private EditText height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paper_setting);
        setTitle(R.string.title_paper);
        name = findViewById(R.id.editName);
        width = findViewById(R.id.editWidth);
        height = findViewById(R.id.editHeight);
        String saved = getSharedPreferences("DELISP", Context.MODE_PRIVATE).getString("CustomizePaper", "");
        // An empty or missing entry starts an empty list instead of being parsed.
        papers = saved.length() > 0 ? JSON.parseArray(saved, PaperModel.class) : new ArrayList<PaperModel>();
        adapter = new PaperListAdapter(this);
        // The adapter shares this list, so later changes show once notifyDataSetChanged runs.
        adapter.setPapers(papers);
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void OnAdd(View view) {
        String n = name.getText().toString().trim();
        String w = width.getText().toString().trim();
        String h = height.getText().toString().trim();
        // All three fields must be filled, otherwise a message shows and nothing is stored. Names
        // are not checked against the list, so the same name can be added twice.
        if (n.length() == 0 || w.length() == 0 || h.length() == 0) {
            Toast.makeText(this, R.string.msg_paper_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        PaperModel paper = new PaperModel();
        paper.setName(n);
        // Width and height are taken as whole millimetres.
        paper.setWidth(Integer.parseInt(w));
        paper.setHeight(Integer.parseInt(h));
        papers.add(paper);
        save();
        // The fields are cleared only after the paper has been saved.
        name.setText("");
        width.setText("");
        height.setText("");
    }

    /** The row's button carries its position as text. */
    public void OnDelete(View view) {
        // The tag is expected to be a String holding a decimal index into papers.
        final int position = Integer.parseInt((String) view.getTag());
        new AlertDialog.Builder(this)
                .setMessage(R.string.msg_delete_paper)
                .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // remove(int) takes the index, dropping the tapped row; the list changes
                        // only when the deletion is confirmed.
                        papers.remove(position);
                        save();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /**
     * Writes the whole list each time, so the stored JSON matches what the list shows.
     */
    private void save() {
        getSharedPreferences("DELISP", Context.MODE_PRIVATE).edit()
                .putString("CustomizePaper", JSON.toJSONString(papers)).commit();
        adapter.notifyDataSetChanged();
    }
}
