/*
 * Sets up the process when it starts. It loads the saved printers into the PrinterManager
 * singleton and resets the welcome flag. It registers two broadcast receivers on the application
 * context, one for the app's status-request action and one for the system download-complete
 * broadcast, and starts USB monitoring. onTerminate unregisters both receivers and disposes the
 * USB helper, in the reverse of this setup.
 */
package com.dordaria.deli.printapp;

import android.app.Application;
import android.app.DownloadManager;
import android.content.IntentFilter;

import com.dordaria.deli.printapp.util.PrinterManager;
import com.dordaria.deli.printapp.util.UsbHelper;

public class PrintApplication extends Application {

    /**
     * Static, so every class in the process shares it; onCreate sets it back to true on each
     * process start.
     */
    public static boolean isShowWelcome = true;
    private StatusRequestReceiver receiver = new StatusRequestReceiver();
    private ApkDownloadReceiver apkReceiver = new ApkDownloadReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        //加载打印机信息
        PrinterManager.getInstance().loadSavedPrinters(this);

        isShowWelcome = true;

        //通信——状态请求
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.deli.printapp.intent.RequestStatus");
        // The receiver is registered on the application context, not an activity, so it stays
        // registered for the life of the process.
        getApplicationContext().registerReceiver(receiver, filter);

        //通信——apk下载完成
        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        getApplicationContext().registerReceiver(apkReceiver, downloadFilter);

        //启动usb监听
        UsbHelper.getInstance().init(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        getApplicationContext().unregisterReceiver(receiver);
        getApplicationContext().unregisterReceiver(apkReceiver);

        UsbHelper.getInstance().dispose();

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

}
