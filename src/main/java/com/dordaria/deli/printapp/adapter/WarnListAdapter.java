/*
 * Adapts a JSON array of status entries to list rows, each showing an error or a warning icon and
 * the entry's text.
 */
package com.dordaria.deli.printapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dordaria.deli.printapp.R;

/**
 * Backs the warning list: one row per {isError, text} entry.
 */
public class WarnListAdapter extends BaseAdapter {
    /**
     * Starts empty so that getCount returns 0 before setData is called.
     */
    private JSONArray data = new JSONArray();
    private Context context;

    public WarnListAdapter(Context ctx) {
        context = ctx;
    }

    /**
     * Keeps the given array itself and does not notify the list; the caller must refresh it.
     */
    public void setData(JSONArray data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return data.getJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row view is inflated only when no view is given for reuse.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_warn, null);
        }
        JSONObject item = getItem(position);
        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(
                item.getBooleanValue("isError") ? R.mipmap.error : R.mipmap.warn);
        ((TextView) convertView.findViewById(R.id.textView1)).setText(item.getString("text"));
        return convertView;
    }
}
