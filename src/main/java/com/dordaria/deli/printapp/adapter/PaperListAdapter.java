/*
 * Binds a list of PaperModel items to list rows that show a name and a size in millimetres. A null
 * or empty list counts as zero rows, and getItem and getItemId then return null and 0. Rows are
 * inflated using the stored Context and reuse their child views through a ViewHolder kept in each
 * row's tag.
 */
package com.dordaria.deli.printapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dordaria.deli.printapp.R;
import com.dordaria.deli.printapp.model.PaperModel;

import java.util.List;

public class PaperListAdapter extends BaseAdapter {
    private List<PaperModel> papers;

    public List<PaperModel> getPapers() {
        return papers;
    }

    /**
     * Only the list reference is replaced; the adapter does not notify its view here.
     */
    public void setPapers(List<PaperModel> papers) {
        this.papers = papers;
    }

    private Context context;
    public PaperListAdapter(List<PaperModel> paperModels){
        this.papers=paperModels;
    }
    public PaperListAdapter(Context ctx){
        context=ctx;
        this.papers=null;
    }
    @Override
    public int getCount() {
        if(papers==null||papers.size()==0){
            return 0;
        }else{
            return papers.size();
        }
    }

    @Override
    public PaperModel getItem(int position) {
        if(papers==null ||papers.size()==0){
            return null;
        }else
        {
            return papers.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        if(papers==null ||papers.size()==0){
            return 0;
        }else
        {
            return position;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder is created on each call, but it is replaced by the tagged holder when a
        // row view is recycled.
        ViewHolder vh = new ViewHolder();
        if(convertView==null){
            convertView= LayoutInflater.from(context).inflate(R.layout.item_paper,null);
            vh.name=convertView.findViewById(R.id.name);
            vh.size=convertView.findViewById(R.id.size);
            vh.btn=convertView.findViewById(R.id.btn);
            convertView.setTag(vh);
        }else{
            vh=(ViewHolder) convertView.getTag();
        }
        PaperModel paperModel=this.getItem(position);
        if(paperModel==null){
            return null;
        }
        // A null name is shown as empty text instead of the word "null".
        vh.name.setText( paperModel.getName()==null? "" : paperModel.getName());
        // For example, a width of 210 and a height of 297 display as "(210mm*297mm)".
        vh.size.setText("("+paperModel.getWidth()+ "mm*"+ paperModel.getHeight()+"mm)");
        // The button's tag carries the row position as a string, such as "3", so a click handler
        // can find the paper it belongs to.
        vh.btn.setTag(position+"");
        return convertView;
    }

    class ViewHolder {
        TextView name;
        TextView size;
        Button btn;
    }
}
