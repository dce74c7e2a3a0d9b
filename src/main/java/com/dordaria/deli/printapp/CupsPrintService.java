/*
 * Publishes the printers kept by PrinterManager to the Android print framework and turns each
 * queued job into a PDF file passed on by broadcast. Discovery lists every saved printer without
 * capabilities; tracking one printer re-adds it with media sizes, resolution, colour and duplex
 * options. When a job is queued, its document is copied to a file and its page count times copies
 * goes into the static counters. The file, job info and fixed advanced options then go to
 * PrintingStartReceiver before the progress screen opens. Cancelling a job raises
 * PrintingService's static cancel flag.
 */
package com.dordaria.deli.printapp;

import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import com.dordaria.deli.printapp.model.AdvOption;
import com.dordaria.deli.printapp.model.PrinterModel;
import com.dordaria.deli.printapp.pcl.PCLHelper;
import com.dordaria.deli.printapp.util.Log;
import com.dordaria.deli.printapp.util.PrinterManager;
import com.dordaria.deli.printapp.util.UsbHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Offers the saved printers to Android's print system and hands each queued job to
 * PrintingService through PrintingStartReceiver.
 */
public class CupsPrintService extends PrintService {
    /** Pages to send for the current job (pages times copies), and pages sent so far. */
    public static int totalPages = 0;
    public static int currentPageNo = 0;

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        return new PrinterDiscoverySession() {
            @Override
            public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
                // Asks for USB permission only when isConnectSavedDevice reports the saved device.
                if (UsbHelper.getInstance().isConnectSavedDevice()) {
                    UsbHelper.getInstance().tryGetUsbPermission(null);
                }
                List<PrinterInfo> infos = new ArrayList<>();
                // Printers are listed without capabilities here; the framework asks for them
                // through state tracking once a printer is chosen.
                for (PrinterModel model : PrinterManager.getInstance().getPrinters()) {
                    infos.add(printerInfo(model, false));
                }
                addPrinters(infos);
            }

            @Override
            public void onStopPrinterDiscovery() {
            }

            @Override
            public void onValidatePrinters(List<PrinterId> printerIds) {
            }

            @Override
            public void onStartPrinterStateTracking(PrinterId printerId) {
                PrinterModel model = PrinterManager.getInstance().findOne(printerId.getLocalId());
                if (model != null) {
                    List<PrinterInfo> infos = new ArrayList<>();
                    // Adding a printer whose id is already listed updates that entry, here with
                    // capabilities. An id not found in PrinterManager leaves the entry as it was.
                    infos.add(printerInfo(model, true));
                    addPrinters(infos);
                }
            }

            @Override
            public void onStopPrinterStateTracking(PrinterId printerId) {
            }

            @Override
            public void onDestroy() {
            }
        };
    }

    private PrinterInfo printerInfo(PrinterModel model, boolean withCapabilities) {
        // The local id is the model's id, which is how onStartPrinterStateTracking finds the model
        // again.
        PrinterId id = generatePrinterId(model.getId());
        PrinterInfo.Builder builder = new PrinterInfo.Builder(id, model.getName(), model.getAndroidStatus());
        if (withCapabilities) {
            PrinterCapabilitiesInfo.Builder caps = new PrinterCapabilitiesInfo.Builder(id);
            for (PrintAttributes.MediaSize size : PCLHelper.SystemMediaSize) {
                // A4 is the default when the built-in list holds a size with that id; sizes from
                // getUserMediaSize are never the default.
                caps.addMediaSize(size, "A4".equals(size.getId()));
            }
            for (PrintAttributes.MediaSize size : PCLHelper.getUserMediaSize(this)) {
                caps.addMediaSize(size, false);
            }
            // JBigPCL reads the resolution id as the dpi.
            caps.addResolution(new PrintAttributes.Resolution("600", "600 dpi", 600, 600), true);
            // Monochrome is the only colour mode offered and the default. Duplex offers none, long
            // edge and short edge, defaulting to none.
            caps.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME);
            caps.setDuplexModes(PrintAttributes.DUPLEX_MODE_NONE | PrintAttributes.DUPLEX_MODE_LONG_EDGE
                    | PrintAttributes.DUPLEX_MODE_SHORT_EDGE, PrintAttributes.DUPLEX_MODE_NONE);
            caps.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
            builder.setCapabilities(caps.build());
        }
        return builder.build();
    }

    @Override
    protected void onPrintJobQueued(PrintJob printJob) {
        try {
            printJob.start();
            PrintJobInfo jobInfo = printJob.getInfo();
            File dir = getExternalFilesDir(null);
            // The external files folder is used when available, otherwise internal storage. The
            // name comes from the hash of the job id, so the same job always maps to the same
            // file.
            File file = new File(dir != null ? dir : getFilesDir(), "job_" + jobInfo.getId().hashCode() + ".pdf");
            try (FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(printJob.getDocument().getData());
                 FileOutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                // read returns -1 at the end of the data, and it returns 0 only for an empty
                // buffer, so > 0 ends the copy at the end of the data.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            // Counts the pages to send for the whole job: 3 pages and 2 copies give 6; a copy
            // count below 1 counts as 1.
            totalPages = renderer.getPageCount() * Math.max(1, jobInfo.getCopies());
            renderer.close();
            // Reset here so that progress for the new job starts from zero.
            currentPageNo = 0;

            // Fixed advanced options for jobs from the print framework: the order string, and
            // empty source, quality and media type.
            AdvOption advOption = new AdvOption();
            advOption.setOrder("从前往后");
            advOption.setSource("");
            advOption.setQuality("");
            advOption.setMediaType("");

            Intent intent = new Intent(PrintingStartReceiver.ACTION);
            // Setting the class makes the broadcast explicit, so it reaches PrintingStartReceiver
            // alone.
            intent.setClass(this, PrintingStartReceiver.class);
            intent.putExtra("file", file.getAbsolutePath());
            intent.putExtra("jobInfo", jobInfo);
            intent.putExtra("advOption", advOption);
            sendBroadcast(intent);

            Intent progress = new Intent(this, PrintingActivity.class);
            progress.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(progress);
            // The framework job is marked complete as soon as the work is handed off; the printing
            // itself goes on outside this method.
            printJob.complete();
        } catch (Exception e) {
            // Any failure, from the copy, the renderer or the broadcast, fails the framework job
            // with the exception's message.
            Log.w("DELI", e.getMessage(), e);
            printJob.fail(e.getMessage());
        }
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        // The static flag is raised before the framework job is cancelled.
        PrintingService.isCancel = true;
        printJob.cancel();
    }
}
