/*
 * Answers each received broadcast with a status broadcast. If the saved USB device is connected,
 * it requests USB permission and, in the callback, replies with result 0 and the first printer
 * UsbHelper lists; otherwise it replies at once with result -1. Replies carry pretty-printed JSON
 * in the Result extra under the ResponseStatus action.
 */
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

            // The reply is sent from the callback, so it goes out only when tryGetUsbPermission
            // invokes notify; the callback ignores its action and data arguments.
            UsbHelper.getInstance().tryGetUsbPermission(new IAction() {
                @Override
                public void notify(String action, Object data) {
                    JSONObject reply = new JSONObject();
                    reply.put("result", 0);
                    reply.put("message", "Success");
                    reply.put("data", UsbHelper.getInstance().getPrinters().get(0));
                    sendBroadcast(context, reply);
                }

                @Override
                public String getName() {
                    return "API";
                }
            });
        } else {
            JSONObject reply = new JSONObject();
            reply.put("result", -1);
            reply.put("message", "No device");
            sendBroadcast(context, reply);
        }
    }

    private void sendBroadcast(Context context, JSONObject data) {
        try {
            Intent intent = new Intent();
            intent.setAction(ACTION);
            intent.putExtra("Result", JSON.toJSONString(data, true));
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.w("DELI", e.getMessage(), e);
        }
    }
}
