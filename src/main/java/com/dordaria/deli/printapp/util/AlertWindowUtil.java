/*
 * Checks for, and asks for, the permission to draw over other apps.
 */
package com.dordaria.deli.printapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.dordaria.deli.printapp.SetOverlayActivity;

public class AlertWindowUtil {

    public static boolean checkFloatPermission(Context context) {
        // Settings.canDrawOverlays exists from API level 23 on.
        return Settings.canDrawOverlays(context);
    }

    /**
     * Opens the overlay setting of this package; where it cannot be opened, the guide screen.
     */
    public static void requestSettingCanDrawOverlays(Activity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            // Any exception from starting the settings screen is logged before the fallback screen
            // starts.
            Log.w("DELI", e.getMessage(), e);
            activity.startActivity(new Intent(activity, SetOverlayActivity.class));
        }
    }
}
