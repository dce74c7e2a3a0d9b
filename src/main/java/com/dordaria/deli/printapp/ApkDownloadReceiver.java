/*
 * Checks that a finished download is the one whose id was stored under "downloadId". If so, it
 * starts the package installer on the file path stored under "apkUrl", shared through a content
 * URI.
 */
package com.dordaria.deli.printapp;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * When the apk download that UpdateUtil started completes, opens the package installer on it.
 */
public class ApkDownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        SharedPreferences sp = context.getSharedPreferences("DELISP", Context.MODE_PRIVATE);
        // A missing extra gives -1 and a missing stored id gives -2, so neither can match a
        // download.
        if (id == -1 || id != sp.getLong("downloadId", -2)) {
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".files",
                new File(sp.getString("apkUrl", ""))), "application/vnd.android.package-archive");
        // NEW_TASK is needed because the context is not an activity; the read grant lets the
        // installer open the content URI.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(install);
    }
}
