package com.dordaria.deli.printapp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.print.PrintJobInfo;

import com.dordaria.deli.printapp.model.AdvOption;
import com.dordaria.deli.printapp.util.Log;

public class PrintingStartReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.dordaria.PrintingStart";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("DELI", "OnReceive:" + intent.getAction());
        String action = intent.getAction();
        if (action == null)
            return;
        if (action.equals(ACTION)) {
            Intent i = new Intent();
            i.setAction(ACTION);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setComponent(new ComponentName("com.dordaria.deli.printapp", "com.dordaria.deli.printapp.PrintingService"));
            i.setPackage("com.dordaria.deli.printapp");
            i.putExtra("file", intent.getStringExtra("file"));
            i.putExtra("jobInfo", (PrintJobInfo) intent.getParcelableExtra("jobInfo"));
            i.putExtra("advOption", (AdvOption) intent.getParcelableExtra("advOption"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d("DELI", "StartForegroundService Printing");
                context.startForegroundService(i);
            } else {
                Log.d("DELI", "StartBackgroundService Printing");
                context.startService(i);
            }
        }
    }
}
