/*
 * Checks a version endpoint and offers an app update. checkAndUpdate starts an AsyncTask:
 * doInBackground sends the GET request, and onPostExecute reads the reply on the main thread. If
 * the reply's data holds a non-empty url, it shows a confirm dialog. On confirm, downLoadApk
 * queues the APK with DownloadManager and records the download id and file path in the "DELISP"
 * preferences. When there is no new version, the callback is told under the key "Version";
 * failures are only logged.
 */
package com.dordaria.deli.printapp.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dordaria.deli.printapp.R;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateUtil {

    /**
     * Used for package info, the dialog, toasts, the download service and preferences; it has to
     * be a context that can show an AlertDialog.
     */
    private Context context;
    /**
     * Optional; it is called only for "no new version" outcomes, never for errors.
     */
    private IAction callback;

    public UpdateUtil(Context ctx){
        context = ctx;
    }

    public IAction getCallback() {
        return callback;
    }

    public void setCallback(IAction callback) {
        this.callback = callback;
    }

    public void checkAndUpdate() {
        try {
            Log.d("DELI", "checkVersion");
            // With no endpoint set, the check is skipped silently and the callback is not called.
            if (Const.CHECK_VERSION_URL == null || Const.CHECK_VERSION_URL.length() == 0) return;
            final String ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            Log.d("DELI", "current:" + ver);
            new AsyncTask<String, String, String>() {

                @Override
                protected String doInBackground(String... strings) {
                    // For version "1.2.0" the request goes to
                    // CHECK_VERSION_URL?app_key=deli_otg_android&version=1.2.0.
                    String url = Const.CHECK_VERSION_URL + "?app_key=deli_otg_android&version=" + ver;
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder().url(url).header("x-service-id", "appmanager").build();
                    try {
                        Response response = client.newCall(request).execute();
                        // The body is returned whatever the HTTP status; only a thrown exception
                        // leads to the null return below.
                        return response.body().string();
                    } catch (Exception e) {
                        Log.w("DELI", e.getMessage(), e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String reply) {
                    // Null here covers a failed request, so a network error ends quietly without
                    // calling the callback.
                    if (reply == null || reply.length() == 0) {
                        Log.w("DELI", "fail to checkVersion (empty)");
                        return;
                    }
                    try {
                        // Expects a reply shaped like {"data":{"url":...}}; a reply that is not
                        // JSON throws, and the catch below logs it.
                        JSONObject data = JSON.parseObject(reply).getJSONObject("data");
                        if (data == null) {
                            if (callback != null) callback.notify("Version", context.getString(R.string.msg_no_new_version));
                            Log.w("DELI", "checkVersion return data null");
                            return;
                        }
                        final String apk = data.getString("url");
                        if (apk == null || apk.length() <= 0) {
                            // 没有新版本
                            if (callback != null) callback.notify("Version", context.getString(R.string.msg_no_new_version));
                            return;
                        }
                        Log.d("DELI", "new version:" + apk);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.title_notice).setMessage(R.string.msg_update_app)
                                .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // lastUpdateTime starts at 0, so the first confirm always
                                        // passes. Another confirm within 60,000 ms (one minute)
                                        // only shows a busy toast, across all UpdateUtil instances
                                        // because the field is static.
                                        if(System.currentTimeMillis()-lastUpdateTime>60000) {
                                            lastUpdateTime = System.currentTimeMillis();
                                            downLoadApk(apk);
                                        }else{
                                            Toast.makeText(context,R.string.msg_upgrade_busy,Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }).setNegativeButton(R.string.btn_cancel, null);
                        builder.show();
                    } catch (Exception e) {
                        Log.w("DELI", e.getMessage(), e);
                    }
                }
            }.execute("");
        } catch (Exception e) {
            Log.w("DELI", e.getMessage(), e);
        }
    }

    /**
     * Static, so the one-minute throttle is shared by every instance in the process.
     */
    private static long lastUpdateTime;

    private void downLoadApk(String downloadUrl) {
        Log.d("DELI", "download apk:" + downloadUrl);
        if (TextUtils.isEmpty(downloadUrl))
            return;
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        // Both mobile and Wi-Fi are allowed, but roaming is turned off below.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle(context.getString(R.string.title_download));
        request.setDescription(context.getString(R.string.app_name));
        request.setAllowedOverRoaming(false);

        request.setMimeType("application/vnd.android.package-archive");
        // The file lands in the public Downloads folder as Deli/deliapp.apk, the same path deleted
        // below.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,"/Deli/deliapp.apk");

        // An earlier download is deleted first, so the new one takes its name.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Deli/deliapp.apk";
        Log.d("DELI", path);
        File f = new File(path);
        if(f.exists()) f.delete();

        long downloadId = downloadManager.enqueue(request);
        // Each new download overwrites these two keys, so only the latest download id and path are
        // kept.
        context.getSharedPreferences("DELISP", Context.MODE_PRIVATE).edit().putLong("downloadId", downloadId)
                .putString("apkUrl", path).commit();

        android.widget.Toast.makeText(context, R.string.msg_download_apk,Toast.LENGTH_SHORT).show();
    }

}
