/*
 * Turns a broadcast with the PrintingStart action into a start of PrintingService, copying the
 * file path, PrintJobInfo and AdvOption extras onto an explicit intent. Other actions and intents
 * without an action are ignored.
 */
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
            Intent service = new Intent();
            service.setAction(ACTION);
            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.setComponent(new ComponentName("com.dordaria.deli.printapp", "com.dordaria.deli.printapp.PrintingService"));
            service.setPackage("com.dordaria.deli.printapp");
            // These three extras are exactly the ones PrintingService.onStartCommand reads; a
            // missing one arrives there as null.
            service.putExtra("file", intent.getStringExtra("file"));
            service.putExtra("jobInfo", (PrintJobInfo) intent.getParcelableExtra("jobInfo"));
            service.putExtra("advOption", (AdvOption) intent.getParcelableExtra("advOption"));

            // From Android O a service started this way must call startForeground promptly, which
            // PrintingService does at the top of onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d("DELI", "StartForegroundService Printing");
                context.startForegroundService(service);
            } else {
                Log.d("DELI", "StartBackgroundService Printing");
                context.startService(service);
            }
        }
    }
}
