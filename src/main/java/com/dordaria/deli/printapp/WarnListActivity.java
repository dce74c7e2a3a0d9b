/*
 * Lists warnings passed as a JSON array string in the data extra through WarnListAdapter, and
 * shows a no-warnings text instead when the array is empty. The action bar's up button closes the
 * screen.
 */
package com.dordaria.deli.printapp;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.dordaria.deli.printapp.adapter.WarnListAdapter;
import com.dordaria.deli.printapp.util.Log;

public class WarnListActivity extends AppCompatActivity {
    private ListView list;
    private TextView noWarn;
    private WarnListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warn_list);
        setTitle(R.string.title_warn_list);
        list = findViewById(R.id.listView);
        noWarn = findViewById(R.id.textView1);
        String data = getIntent().getStringExtra("data");
        // Starts as an empty array, so a missing, empty or unparsable extra all end in the
        // no-warnings view rather than an error.
        JSONArray items = new JSONArray();
        if (data != null && data.length() > 0) {
            try {
                items = JSON.parseArray(data);
            } catch (Exception e) {
                Log.w("DELI", e.getMessage(), e);
            }
        }
        adapter = new WarnListAdapter(this);
        list.setAdapter(adapter);
        // The adapter is attached in both cases but is given data only when there are items.
        if (items.size() == 0) {
            noWarn.setVisibility(View.VISIBLE);
        } else {
            adapter.setData(items);
            adapter.notifyDataSetChanged();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            // Shows the up arrow, whose clicks arrive in onOptionsItemSelected as
            // android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // 点击左上角返回键，需要回退上一界面,而不是直接退出
            case android.R.id.home:
                // Finishing returns to whichever screen launched this one.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
