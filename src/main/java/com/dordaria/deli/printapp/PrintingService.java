/*
 * Runs a print job in a foreground service. The start intent carries a PDF path, a PrintJobInfo
 * and an AdvOption, and a background task renders each PDF page to a white ARGB bitmap sized to
 * the media at the job's resolution. Each bitmap goes to a BasePCL worker from PCLFactory, and the
 * resulting bytes are queued on UsbSendManager: job-start bytes, then page-start, image and
 * page-end bytes per page, then job-end bytes, with one ByteArrayOutputStream reused and reset
 * between pushes. The static isCancel flag and UsbSendManager.isError are checked before each
 * page, and the service stops itself when the task ends.
 */
package com.dordaria.deli.printapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.widget.Toast;

import com.dordaria.deli.printapp.model.AdvOption;
import com.dordaria.deli.printapp.pcl.BasePCL;
import com.dordaria.deli.printapp.pcl.ImgUtil;
import com.dordaria.deli.printapp.pcl.PCLFactory;
import com.dordaria.deli.printapp.pcl.PCLHelper;
import com.dordaria.deli.printapp.pcl.UsbSendManager;
import com.dordaria.deli.printapp.util.Const;
import com.dordaria.deli.printapp.util.Log;
import com.dordaria.deli.printapp.util.UsbHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PrintingService extends Service {
    public static final String TAG = "DeliService";
    /**
     * Cleared at the start of each job and checked before each page; once true the remaining pages
     * are skipped, but job-end bytes are still queued.
     */
    public static boolean isCancel = false;
    /**
     * Serves as the notification channel id on Android O and later; onStartCommand creates the
     * channel before startForeground posts the notification.
     */
    public static String NOTIFICATION_ID = "DeliOtgPrint";
    public static String NOTIFICATION_NAME = "打印状态通知";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("DELI", "PrintingService OnCreate");
    }

    /**
     * Builds the ongoing notification that startForeground needs; on O and later it must name an
     * existing channel, so it is tied to NOTIFICATION_ID.
     */
    private Notification getNotification() {
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("打印通知")
                .setContentText("正在进行打印中，请勿断开设备连接");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NOTIFICATION_ID);
        }
        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields no interface, so work arrives only through onStartCommand.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("DELI", "onStartCommand");

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before startForeground on O and later; creating it again with
            // the same id on each start still leaves one channel.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_ID, NOTIFICATION_NAME, NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }
        // PrintingStartReceiver uses startForegroundService on O and later, which requires this
        // call soon after the start; id 1 is reused for every job.
        startForeground(1, getNotification());
        final String filename = intent.getStringExtra("file");
        Log.d("DELI", filename);
        final PrintJobInfo jobInfo = intent.getParcelableExtra("jobInfo");
        final AdvOption advOption = intent.getParcelableExtra("advOption");
        // do heavy work on a background thread
        Toast.makeText(getApplicationContext(),R.string.msg_printing,Toast.LENGTH_LONG).show();
        // Conversion blocks on file I/O, rendering and sleeps, so it runs off the main thread;
        // exceptions are only logged, so onPostExecute still stops the service.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    convertPDFToImgAndPrint(filename, jobInfo,advOption);
                } catch (Exception e) {
                    Log.w("DELI", e.getMessage(), e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                Log.d("DELI", "Stop Printing service");
                // Stops the service by explicit component once the job ends, whether it printed,
                // was cancelled or failed.
                Intent in = new Intent();
                in.setComponent(new ComponentName("com.dordaria.deli.printapp", "com.dordaria.deli.printapp.PrintingService"));
                in.setPackage("com.dordaria.deli.printapp");
                stopService(in);
            }
        }.execute();
        // Not restarted after the process is killed: the job's extras would be gone.
        return START_NOT_STICKY;
    }

    /**
     * Returns 0 on every path; the outcome shows in logs, UsbSendManager state and
     * CupsPrintService.currentPageNo.
     */
    private int convertPDFToImgAndPrint(String filename, PrintJobInfo jobInfo, AdvOption advOption) {

        Log.d(TAG, "process PDF start:" + filename);
        isCancel = false;
        FileOutputStream out = null;
        // Marks the USB link busy for the whole job; the finally block clears it after the send
        // queue drains, and a page error clears it earlier.
        UsbHelper.getInstance().setSendingJob(true);
        // UsbSendManager gets a cache directory under getSDPath before any bytes are pushed, and
        // is stopped in the finally block.
        UsbSendManager.init(getSDPath() + "/cache/");
        File prnFile = new File(getSDPath() + "/job.prn");

        // job.prn receives a copy of every byte sent when Const.debug is set; deleting it first
        // keeps an earlier job's bytes out of it.
        if (prnFile.exists()) {
            prnFile.delete();
        }
        Log.d(TAG, "prn:" + prnFile.getAbsolutePath());
        try {

            // A standard size matching the job's media is preferred; when isStdMediaSize returns
            // null, the job's own size is used as given.
            PrintAttributes.MediaSize mediaSize = PCLHelper.isStdMediaSize(jobInfo.getAttributes().getMediaSize());
            if (mediaSize == null) {
                mediaSize = jobInfo.getAttributes().getMediaSize();
            }
            final BasePCL pcl = PCLFactory.getPCLWorker(jobInfo,advOption, getApplicationContext());
            // create a new renderer
            ParcelFileDescriptor input = ParcelFileDescriptor.open(new File(filename), ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(input);

            ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
            if (Const.debug){
                out = new FileOutputStream(prnFile);
            }
            // Job-start bytes are queued before any page, so they reach the device first.
            pcl.PCLJobStart(buffer);
            UsbSendManager.push(buffer.toByteArray());
            if (out != null) {
                out.write(buffer.toByteArray());
            }
            int pageCount = renderer.getPageCount();
            final String order = advOption.getOrder();
            Log.d(TAG, "Order:" + order);
            // Builds the order of PDF page indexes to print, with -1 marking a blank page. For 3
            // pages in duplex with 2 copies, the ascending branch gives 0,1,2,-1 before copies are
            // expanded. The descending branch gives -1,2,1,0 whenever duplex is on, whatever the
            // copy count.
            List<Integer> pages = new ArrayList<Integer>();
            if (order.equals("从前往后")) {
                for (int i = 0; i < pageCount; i++) {
                    pages.add(i);
                }
                if (jobInfo.getAttributes().getDuplexMode() != PrintAttributes.DUPLEX_MODE_NONE && jobInfo.getCopies() > 1) {
                    if (pageCount % 2 == 1) {
                        //pad with a blank page
                        pages.add(-1);
                    }
                }
            } else {
                //when reverse print, add a blank page at head;
                if (jobInfo.getAttributes().getDuplexMode() != PrintAttributes.DUPLEX_MODE_NONE) {
                    if (pageCount % 2 == 1) {
                        pages.add(-1);
                    }
                }
                for (int i = pageCount - 1; i >= 0; i--) {
                    pages.add(i);
                }
            }
            //expand for copies
            List<Integer> copiesPages = new ArrayList<Integer>();
            // Repeats the whole sequence once per copy, so copies are collated: 0,1,2,-1 with 2
            // copies becomes 0,1,2,-1,0,1,2,-1.
            if (jobInfo.getCopies() > 1) {
                for (int k = 0; k < jobInfo.getCopies(); k++) {
                    for (int l = 0; l < pages.size(); l++) {
                        copiesPages.add(pages.get(l));
                    }
                }
                pages = copiesPages;
            }
            String pageListsStr = "";
            for (int p : pages) {
                pageListsStr += "," + p;
            }
            Log.d(TAG, "pageList:" + pageListsStr);
            int seq = 0;

            for (int i : pages) {
                seq++;
                Log.d(TAG, "===render page:" + seq + "," + i + "===");
                // Cancellation and USB send errors are checked only between pages; a page already
                // under way is finished first.
                if (isCancel) {
                    Log.d(TAG, "Cancel render pages");
                    break;
                } else {
                    if (UsbSendManager.isError) {
                        Log.w(TAG, "SEND USB ERROR");
                        break;
                    } else {
                        buffer.reset();
                        PdfRenderer.Page page;
                        Bitmap bmp;
                        Log.d(TAG, mediaSize.getWidthMils() + "," + mediaSize.getHeightMils() + "," + mediaSize.isPortrait());
                        // Pixel size is mils (thousandths of an inch) times dpi, rounded to
                        // nearest, then raised to a multiple of 8. For example, 11693 mils at 300
                        // dpi gives 3507.9 + 0.5, truncated to 3508, then padded to 3512; 8268
                        // mils gives 2480, already a multiple of 8.
                        int pageW = (int) (mediaSize.getWidthMils() / 1000.0 * jobInfo.getAttributes().getResolution().getHorizontalDpi() + 0.5);
                        int pageH = (int) (mediaSize.getHeightMils() / 1000.0 * jobInfo.getAttributes().getResolution().getVerticalDpi() + 0.5);
                        while ((pageW % 8) != 0) {
                            pageW++;
                        }
                        while ((pageH % 8) != 0) {
                            pageH++;
                        }
                        Log.d(TAG, "W,H=" + pageW + "," + pageH);
                        // A blank entry gets a full-size white bitmap and no PdfRenderer.Page, so
                        // the finally block below has nothing to close.
                        if (i==-1){
                            bmp = Bitmap.createBitmap(pageW, pageH, Bitmap.Config.ARGB_8888);
                            bmp.eraseColor(Color.WHITE);
                            Log.d(TAG,"render a empty page done");
                            page = null;
                        }else{
                            page = renderer.openPage(i);
                            bmp = Bitmap.createBitmap(pageW, pageH, Bitmap.Config.ARGB_8888);
                            // Rendering draws over the bitmap, so it is filled white first and any
                            // uncovered margin stays white.
                            bmp.eraseColor(Color.WHITE);
                            Log.d(TAG, "pageSize-:" + page.getWidth() + "," + page.getHeight());
                            Matrix matrix = new Matrix();

                            // Takes the smaller axis scale so the whole PDF page fits, then
                            // centres it. A 612x792 page into 2480x3512 scales by about 4.052,
                            // giving 2480x3209 and a vertical offset of about 151 pixels.
                            float scalex = pageW / (float) page.getWidth();
                            float scaley = pageH / (float) page.getHeight();
                            float scale = scalex;
                            if (scaley < scalex) {
                                scale = scaley;
                            }
                            Log.d(TAG, "job scale:" + scale);
                            float sw = page.getWidth() * scale;
                            float sh = page.getHeight() * scale;
                            matrix.reset();
                            matrix.postScale(scale, scale);
                            matrix.postTranslate((pageW - sw) / 2, (pageH - sh) / 2);
                            page.render(bmp, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                            Log.d(TAG, "PDF render page done");
                        }
                        try {
                            // Rotation is applied to the finished bitmap, after it has been fitted
                            // to the page size.
                            if (advOption.isRotate()) {
                                bmp = ImgUtil.rotate(bmp, 90);
                                Log.d(TAG, "rotate bmp done.");
                            }
                            pcl.PCLPageStart(buffer);
                            UsbSendManager.push(buffer.toByteArray());
                            if (out != null) {
                                out.write(buffer.toByteArray());
                            }

                            buffer.reset();
                            // buffer is not reset between processImage and PCLPageEnd, so anything
                            // processImage leaves in it is queued together with the page-end
                            // bytes; the bitmap is recycled once the worker has used it.
                            pcl.processImage(buffer, out, bmp, i);
                            bmp.recycle();
                            pcl.PCLPageEnd(buffer);
                            UsbSendManager.push(buffer.toByteArray());
                            if (out != null) {
                                out.write(buffer.toByteArray());
                            }
                            buffer.reset();

                        } catch (Exception e) {
                            // A failure on one page clears the sending flag and ends the loop; the
                            // page is still closed, and job-end bytes still go out below.
                            Log.w(TAG, e.getMessage(), e);
                            UsbHelper.getInstance().setSendingJob(false);
                            break;
                        } finally {
                            if (page != null) {
                                page.close();
                            }
                        }
                        Thread.sleep(50);
                        Log.d(TAG, "create page i:" + i + " done");
                        // Progress counts queued entries, including blanks and copies, not PDF
                        // page numbers.
                        CupsPrintService.currentPageNo = seq;
                    }
                }
            }
            // Job-end bytes are queued even after a cancel or a page error, because both only
            // break out of the loop.
            renderer.close();
            input.close();
            buffer.reset();
            pcl.PCLJobEnd(buffer);
            UsbSendManager.push(buffer.toByteArray());
            if (out != null) {
                out.write(buffer.toByteArray());
                out.close();
            }
            buffer.reset();
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        } finally {
            try {
                // Waits 2 s, then calls push(null) every 500 ms while UsbSendManager still holds
                // data, so the sending flag is cleared and the manager stopped only after the
                // queue has drained.
                Thread.sleep(2000);
                while (UsbSendManager.size() > 0) {
                    UsbSendManager.push(null);
                    Thread.sleep(500);
                }

                UsbHelper.getInstance().setSendingJob(false);
                UsbSendManager.stop();
            } catch (Exception e) {
                Log.w(TAG, e.getMessage(), e);
            }
            // Closes the debug stream on paths where an exception skipped the close above.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage(), e);
                }
            }
        }
        return 0;
    }

    public String getSDPath() {
        // getExternalFilesDir returns null when shared storage is unavailable, so app-internal
        // storage is used instead; both cache/ and job.prn live under the returned directory.
        File dir = getExternalFilesDir(null);
        return (dir != null ? dir : getFilesDir()).toString();
    }
}
