package com.dordaria.deli.printapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dordaria.deli.printapp.util.IAction;
import com.dordaria.deli.printapp.util.Log;
import com.dordaria.deli.printapp.util.UsbHelper;

public class StatusRequestReceiver extends BroadcastReceiver {
    public String ACTION = "com.deli.printapp.intent.ResponseStatus";

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (UsbHelper.getInstance().isConnectSavedDevice()) {

            UsbHelper.getInstance().tryGetUsbPermission(new IAction() {
                @Override
                public void notify(String action, Object data) {
                    JSONObject p = new JSONObject();
                    p.put("result", 0);
                    p.put("message", "Success");
                    p.put("data", UsbHelper.getInstance().getPrinters().get(0));
                    sendBroadcast(context, p);
                }

                @Override
                public String getName() {
                    return "API";
                }
            });
        } else {
            JSONObject p = new JSONObject();
            p.put("result", -1);
            p.put("message", "No device");
            sendBroadcast(context, p);
        }
    }

    private void sendBroadcast(Context context, JSONObject data) {
        try {
            Intent i = new Intent();
            i.setAction(ACTION);
            i.putExtra("Result", JSON.toJSONString(data, true));
            context.sendBroadcast(i);
        } catch (Exception e) {
            Log.w("DELI", e.getMessage(), e);
        }
    }
}
