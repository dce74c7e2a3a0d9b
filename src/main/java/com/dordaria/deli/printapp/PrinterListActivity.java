/*
 * Lists the USB printers saved in PrinterManager and lets the user add or delete them. Every list
 * refresh goes through listHandler, which reloads the printers from PrinterManager and either
 * fills the adapter or shows a "no printer" message. While the screen is resumed, a Timer polls
 * UsbHelper every three seconds and posts refreshes to that handler. Adding a printer pauses the
 * polling, asks for USB permission, confirms the first detected printer in a dialog, then restores
 * the button and the timer. On resume the screen also requests the storage permissions and
 * configures logging from the result. When printers exist, it prompts for overlay permission.
 */
package com.dordaria.deli.printapp;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dordaria.deli.printapp.adapter.PrinterListAdapter;
import com.dordaria.deli.printapp.model.PrinterModel;
import com.dordaria.deli.printapp.util.AlertWindowUtil;
import com.dordaria.deli.printapp.util.IAction;
import com.dordaria.deli.printapp.util.Log;
import com.dordaria.deli.printapp.util.Log4jConfigure;
import com.dordaria.deli.printapp.util.PrinterManager;
import com.dordaria.deli.printapp.util.UsbHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PrinterListActivity extends AppCompatActivity {
    private static final int PERMISSION_REQUEST = 1;
    /**
     * Filled only by listHandler; item clicks read printers back from it by list position.
     */
    private PrinterListAdapter adapter;
    private ListView body;
    private TextView msg;
    private Button btnAdd;
    /**
     * Null whenever no polling runs; startMyTimer and stopMyTimer keep at most one Timer alive.
     */
    private Timer myTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_list);
        setTitle(R.string.title_activity_printer_list);
        msg = findViewById(R.id.msg);
        body = findViewById(R.id.listView);
        btnAdd = findViewById(R.id.btnAddPrinter);
        adapter = new PrinterListAdapter(this);
        body.setAdapter(adapter);
        ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Collects the clicked printer's errors, then its warnings, into a JSON array of {isError,
        // text} objects, with text resolved through getErrorStrId, and passes it as the string
        // extra "data".
        body.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PrinterModel item = adapter.getItem(position);
                JSONArray array = new JSONArray();
                // A null or empty error or warning list adds nothing, so a printer with no issues
                // yields an empty array.
                if (item.getError() != null && item.getError().size() > 0) {
                    for (Integer err : item.getError()) {
                        JSONObject errObj = new JSONObject();
                        errObj.put("isError", true);
                        errObj.put("text", getString(item.getErrorStrId(err)));
                        array.add(errObj);
                    }
                }
                if (item.getWarn() != null && item.getWarn().size() > 0) {
                    for (Integer err : item.getWarn()) {
                        JSONObject warnObj = new JSONObject();
                        warnObj.put("isError", false);
                        warnObj.put("text", getString(item.getErrorStrId(err)));
                        array.add(warnObj);
                    }
                }
                // WarnListActivity opens only when the array holds more than one entry, e.g. one
                // error plus one warning gives size 2 and opens it.
                if (array.size() > 1) {
                    Intent intent = new Intent(PrinterListActivity.this, WarnListActivity.class);
                    intent.putExtra("data", array.toJSONString());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow enabled in onCreate arrives as android.R.id.home, and finishing returns to
        // the previous screen.
        if (id == android.R.id.home){
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("DELI","Print list OnStart");
        // The Loading text stays until the first listHandler message, sent from onResume, replaces
        // or hides it.
        msg.setVisibility(View.VISIBLE);
        msg.setText("Loading...");

        // Resets UsbHelper's denyDevices list each time the screen becomes visible.
        UsbHelper.getInstance().denyDevices.clear();
        try {
            List<PrinterModel> printerModels = PrinterManager.getInstance().getPrinters();
            // The overlay prompt appears only when at least one printer is saved; any exception
            // here is only logged.
            if (printerModels.size() > 0) {
                checkOverlay();
            }
        } catch (Exception e) {
            Log.e("DELI", e.getMessage(), e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes immediately so the list shows before the timer's first tick at 500 ms.
        listHandler.sendEmptyMessage(0);
        startMyTimer();
        checkPermission();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling runs only while resumed, so no tick refreshes a paused screen.
        stopMyTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the message so the next onStart shows Loading from a clean state.
        msg.setVisibility(View.GONE);
    }

    private void startMyTimer() {
        // Cancelling first means repeated onResume calls or add-flow restarts never leave two
        // timers running.
        stopMyTimer();
        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d("DELI", "Printer List Timer run.");
                try {
                    // While a job is being sent, a tick only refreshes. Otherwise, if a saved
                    // device is connected, it requests USB permission with whenConnect, which
                    // reloads and refreshes; if not, it just refreshes. Exceptions are logged and
                    // the timer keeps running.
                    if (UsbHelper.getInstance().getSendingJobStatus()) {
                        listHandler.sendEmptyMessage(0);
                    }else {
                        if (UsbHelper.getInstance().isConnectSavedDevice()) {
                            UsbHelper.getInstance().tryGetUsbPermission(whenConnect);
                        } else {
                            listHandler.sendEmptyMessage(0);
                        }
                    }
                } catch (Exception e) {
                    Log.w("DELI", e.getMessage(), e);
                }
            }
        },500, 3000);
    }

    private void stopMyTimer() {
        if (myTimer == null) return;
        myTimer.cancel();
        myTimer = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void OnAddPrinter(View view) {
        UsbHelper.getInstance().denyDevices.clear();
        // With a saved device already connected, the permission request only refreshes the list, a
        // toast says it is already added, and the flow ends.
        if (UsbHelper.getInstance().isConnectSavedDevice()) {
            UsbHelper.getInstance().tryGetUsbPermission(new IAction() {
                @Override
                public void notify(String name, Object args) {
                    listHandler.sendEmptyMessage(0);
                }

                @Override
                public String getName() {
                    return "PrinterList";
                }
            });
            Toast.makeText(this, getText(R.string.msg_already_added),Toast.LENGTH_SHORT).show();
            return;
        }
        // The button stays disabled and polling stopped while adding; every exit below re-enables
        // the button and restarts the timer.
        btnAdd.setEnabled(false);
        stopMyTimer();
        UsbHelper.getInstance().denyDevices.clear();
        UsbHelper.getInstance().tryGetUsbPermission(new IAction() {
            @Override
            public void notify(String name, Object arg) {
                // A "deny" notification means USB permission was refused, so only the button and
                // timer are restored.
                if (name != null && name.equals("deny")) {
                    startMyTimer();
                    btnAdd.setEnabled(true);
                    return;
                }
                // Only the first detected printer is considered; if PrinterManager already has its
                // id, the list is just refreshed.
                List<PrinterModel> printerModels = UsbHelper.getInstance().getPrinters();
                if (printerModels == null || printerModels.size() == 0) {
                    Toast.makeText(PrinterListActivity.this,getString(R.string.msg_no_printer_found), Toast.LENGTH_SHORT).show();
                    startMyTimer();
                    btnAdd.setEnabled(true);
                    return;
                }
                PrinterModel model = PrinterManager.getInstance().findOne(printerModels.get(0).getId());
                if (model != null) {
                    listHandler.sendEmptyMessage(0);
                    startMyTimer();
                    btnAdd.setEnabled(true);
                    return;
                }

                // Confirming adds the printer and checks overlay permission. Dismissal after
                // either button refreshes the list, restarts polling and re-enables the button.
                new AlertDialog.Builder(PrinterListActivity.this)
                        .setTitle("请确认")
                        .setMessage("确认要添加：" + printerModels.get(0).getName() + "?")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PrinterManager.getInstance().addPrinter(printerModels.get(0), PrinterListActivity.this);
                                checkOverlay();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                listHandler.sendEmptyMessage(0);
                                startMyTimer();
                                btnAdd.setEnabled(true);
                            }
                        })
                        .show();
            }

            @Override
            public String getName() {
                return "PrinterList";
            }
        });
    }

    /**
     * Timer ticks use this callback. It calls UsbHelper.getPrinters and ignores the returned list,
     * then refreshes.
     */
    IAction whenConnect = new IAction() {

        @Override
        public void notify(String name, Object args) {
            UsbHelper.getInstance().getPrinters();
            listHandler.sendEmptyMessage(0);
        }

        @Override
        public String getName() {
            return "PrinterListTimer";
        }
    };

    public void OnDelete(View view) {
        // The Delete view's tag must hold the printer id as a String, or the cast throws
        // ClassCastException.
        final String id = (String) view.getTag();
        new AlertDialog.Builder(this)
                .setTitle("请确认")
                .setMessage("确认要删除这台打印机吗?")
                .setPositiveButton("确认删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PrinterManager.getInstance().removePrinter(id, PrinterListActivity.this);
                        listHandler.sendEmptyMessage(0);
                    }
                })
                .setNegativeButton("取消", null)
                .show();

    }

    /**
     * A message with null obj hides the text view; any other obj is shown as text.
     */
    Handler msgHandler = new Handler(){
        @Override
        public void handleMessage(Message message) {
            if (message.obj == null) {
                msg.setVisibility(View.GONE);
            } else {
                msg.setText(message.obj.toString());
                msg.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Created with the activity on the main thread, so messages sent from timer threads and USB
     * callbacks are handled there. The message's what is ignored and every message triggers a full
     * reload.
     */
    Handler listHandler = new Handler(){
        @Override
        public void handleMessage(Message message) {
            List<PrinterModel> printerModels = PrinterManager.getInstance().getPrinters();
            // A non-empty list shows the ListView; an empty one hides it and shows the no-printer
            // text.
            if (printerModels.size() > 0) {
                adapter.setPrinters(PrinterManager.getInstance().getPrinters());
                body.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                msg.setVisibility(View.GONE);
            } else {
                body.setVisibility(View.GONE);
                msg.setText(R.string.msg_no_printer);
                msg.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Whether both are granted decides the flag passed to Log4jConfigure.configure.
     */
    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    List<String> mPermissionList = new ArrayList<>();

    private void checkPermission() {
        // Cleared on each call so it holds only the permissions still missing now.
        mPermissionList.clear();

        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(PrinterListActivity.this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }

        // If nothing is missing, logging is configured at once. Otherwise a toast explains the
        // request, and only the missing permissions are requested; the answer arrives in
        // onRequestPermissionsResult.
        if (mPermissionList.isEmpty()) {
            Log4jConfigure.configure(this, true);
        } else {//请求权限方法
            notifyUser();
            String[] p = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
            ActivityCompat.requestPermissions(PrinterListActivity.this, p, PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            boolean granted = false;
            // Counts as granted only when results are non-empty and every entry is granted; an
            // empty result array counts as denied.
            if (grantResults != null && grantResults.length > 0) {
                granted = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                    }
                }
            }
            Log4jConfigure.configure(this, granted);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void checkOverlay() {
        // The dialog cannot be cancelled, so only its button closes it, and that button opens the
        // overlay settings.
        if (!AlertWindowUtil.checkFloatPermission(this)) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(getString(R.string.title_set_overlay)).setMessage(R.string.msg_overlay).setPositiveButton(R.string.txt_grant,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AlertWindowUtil.requestSettingCanDrawOverlays(PrinterListActivity.this);
                        }
                    });
            Dialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    public void notifyUser(){
        // A custom toast spanning the full width sits just under the action bar, using that bar's
        // height as its y offset.
        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, getActionBarHeight());
        toast.setView(createContentView(getText(R.string.msg_apply_storage)));
        toast.show();
    }

    private TextView createContentView(CharSequence msg){
        TextView content = new TextView(this);
        content.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) );
        content.setText(msg);
        content.setGravity(Gravity.CENTER);
        // 12 dp converted for the current screen density, e.g. 32 px at density 2.625.
        int padding = dip2px(this, 12);
        content.setPadding(padding, padding, padding, padding);
        // Semi-transparent black background, with ARGB alpha 0x88.
        content.setBackgroundColor(Color.parseColor("#88000000"));
        content.setTextColor(Color.WHITE);
        return content;
    }

    private int getActionBarHeight(){
        TypedValue tv = new TypedValue();
        // Uses the theme's actionBarSize when it resolves; otherwise falls back to 48 dp.
        if (getTheme().resolveAttribute( android.R.attr.actionBarSize, tv, true))
            return TypedValue.complexToDimensionPixelOffset(tv.data, getResources().getDisplayMetrics());
        return dip2px(this, 48);
    }

    /**
     * Rounds to the nearest pixel for positive values: 12 dp at density 2.625 gives 31.5 + 0.5 =
     * 32.0, so 32.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
