/*
 * Binds PrinterModel items to list rows showing a printer name, a status text, a status icon and a
 * delete button. A null or empty list counts as zero rows, and rows reuse their child views
 * through a ViewHolder stored in the row's tag. When there are no errors, the status text is the
 * status string plus any warning text; when there are errors, it is the error text instead. If
 * warnings and errors together number more than one, a count message replaces that text. The icon
 * shows the correct image only when the status is 0 and there are no errors.
 */
package com.dordaria.deli.printapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordaria.deli.printapp.R;
import com.dordaria.deli.printapp.model.PrinterModel;

import java.util.List;

public class PrinterListAdapter extends BaseAdapter {
    private List<PrinterModel> printers;

    public List<PrinterModel> getPrinters() {
        return printers;
    }

    public void setPrinters(List<PrinterModel> printers) {
        this.printers = printers;
    }

    private Context context;
    public PrinterListAdapter(List<PrinterModel> printers){
        this.printers=printers;
    }
    public PrinterListAdapter(Context ctx){
        context=ctx;
        this.printers=null;
    }
    @Override
    public int getCount() {
        if(printers==null||printers.size()==0){
            return 0;
        }else{
            return printers.size();
        }
    }

    @Override
    public PrinterModel getItem(int position) {
        if(printers==null ||printers.size()==0){
            return null;
        }else
        {
            return printers.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        if(printers==null ||printers.size()==0){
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
            convertView= LayoutInflater.from(context).inflate(R.layout.item_printer,null);
            vh.printer=convertView.findViewById(R.id.printerIcon);
            vh.icon=convertView.findViewById(R.id.icon);
            vh.name=convertView.findViewById(R.id.printerName);
            vh.status=convertView.findViewById(R.id.printerStatus);
            vh.btnDel=convertView.findViewById(R.id.btnDelete);
            convertView.setTag(vh);
        }else{
            vh=(ViewHolder) convertView.getTag();
        }
        PrinterModel printerModel=this.getItem(position);
        if(printerModel==null){
            return null;
        }
        vh.name.setText(printerModel.getName());
        if (printerModel.getError().size()==0) {
            // The model supplies a string resource id for its status. Warning text is appended
            // after a space only when it is non-empty.
            String txt = context.getResources().getString(printerModel.getStatusStrId());
            if(printerModel.getWarn()!=null && printerModel.getWarn().size()>0){
                String warn = printerModel.getWarnStr(context);
                if(warn!=null && warn.length()>0) txt += " " + warn;
            }
            vh.status.setText(txt);
        } else {
            vh.status.setText(printerModel.getErrorStr(context));
        }

        // count adds up warnings and errors. When more than one, the text above is replaced by
        // msg_warn_more formatted with count. That message is prefixed by the status string only when
        // there are no errors. Example: 2 warnings and 0 errors give status + " " + the count
        // message for 2.
        int count = 0;
        if(printerModel.getWarn()!=null && printerModel.getWarn().size()>0 ) count+=printerModel.getWarn().size();
        if(printerModel.getError()!=null && printerModel.getError().size()>0 )  count+=printerModel.getError().size();
        if(count > 1) {
            String errTxt = context.getResources().getString(R.string.msg_warn_more, count);
            if(printerModel.getError().size()==0) {
                errTxt = context.getResources().getString(printerModel.getStatusStrId()) + " " + errTxt;
            }
            vh.status.setText(errTxt);
        }
        // Example: status 0 with no errors shows the correct icon, while a nonzero status or any
        // error shows the error icon.
        if (printerModel.getStatus()==0 && printerModel.getError().size()==0 ){
            vh.icon.setImageResource(R.mipmap.correct);
        }else {
            vh.icon.setImageResource(R.mipmap.error);
        }
        // The delete button is tagged with the printer's id rather than its row position, so a
        // handler reading the tag gets the id.
        vh.btnDel.setTag(printerModel.getId());
        return convertView;
    }

    class ViewHolder {
        ImageView printer;
        ImageView icon;
        TextView name;
        TextView status;
        Button btnDel;
    }
}
