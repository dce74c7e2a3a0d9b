/*
 * Stand-in for Android's print system (print spooler and print dialog) and for the running of
 * started services, which Robolectric lacks. PrintManager.print lays out and writes the adapter's
 * document, then queues it to the app's print service as a job for the first printer that the
 * service reports, with that printer's default capabilities, as Android does once the user taps
 * print. Services that the app starts are created and started as Android runs them.
 */
package com.dordaria.deli.printapp.standins;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInPrintSystem {
    /** The last job queued to the print service and its printer, for a test to look at. */
    public static PrintJobInfo lastJob;
    public static PrinterInfo lastPrinter;
    private static Spooler lastSpooler;

    /** The user cancels the last job in the print queue. */
    public static void cancelLastJob() throws Exception {
        lastSpooler.service.requestCancelPrintJob(lastJob);
    }

    private static void post(ThrowingRunnable step) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                step.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Implements(PrintManager.class)
    public static class ShadowPrintManager {
        @RealObject
        private PrintManager realManager;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            PrintJobInfo job = new PrintJobInfo();
            job.setId(new PrintJobId());
            job.setLabel(printJobName);
            job.setCopies(1);
            job.setState(PrintJobInfo.STATE_CREATED);
            post(() -> new Spooler(job, documentAdapter).start());
            return ReflectionHelpers.callConstructor(PrintJob.class,
                    ClassParameter.from(PrintJobInfo.class, job), ClassParameter.from(PrintManager.class, realManager));
        }
    }

    /** The spooler's side of one job: it binds the print service and answers it as its client. */
    static class Spooler extends IPrintServiceClient.Stub {
        private final PrintJobInfo job;
        private final PrintDocumentAdapter adapter;
        private IPrintService service;
        private File document;
        private boolean laidOut;

        Spooler(PrintJobInfo job, PrintDocumentAdapter adapter) {
            this.job = job;
            this.adapter = adapter;
        }

        @SuppressWarnings("unchecked")
        void start() throws Exception {
            Intent intent = new Intent(PrintService.SERVICE_INTERFACE);
            String name = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentServices(intent, 0).get(0).serviceInfo.name;
            Service printService = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent)
                    .create().get();
            service = IPrintService.Stub.asInterface(printService.onBind(intent));
            service.setClient(this);
            service.createPrinterDiscoverySession();
            service.startPrinterDiscovery(null);
        }

        @Override
        public void onPrintersAdded(ParceledListSlice printers) {
            // Only the first printer in each report is looked at, whereas Android's dialog lists
            // every printer added.
            PrinterInfo printer = (PrinterInfo) printers.getList().get(0);
            if (laidOut) {
                return;
            }
            if (printer.getCapabilities() == null) {
                post(() -> service.startPrinterStateTracking(printer.getId()));
                return;
            }
            laidOut = true;
            lastPrinter = printer;
            post(() -> layout(printer));
        }

        private void layout(PrinterInfo printer) {
            PrintAttributes attributes = printer.getCapabilities().getDefaults();
            adapter.onStart();
            Bundle metadata = new Bundle();
            metadata.putBoolean(PrintDocumentAdapter.EXTRA_PRINT_PREVIEW, false);
            adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    job.setDocumentInfo(info);
                    write(printer, attributes);
                }
            }, metadata);
        }

        private void write(PrinterInfo printer, PrintAttributes attributes) {
            try {
                document = File.createTempFile("spooled", ".pdf");
                ParcelFileDescriptor destination = ParcelFileDescriptor.open(document,
                        ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                adapter.onFinish();
                                job.setPrinterId(printer.getId());
                                job.setPrinterName(printer.getName());
                                job.setAttributes(attributes);
                                job.setPages(pages);
                                job.setState(PrintJobInfo.STATE_QUEUED);
                                lastJob = job;
                                lastSpooler = Spooler.this;
                                post(() -> service.onPrintJobQueued(job));
                            }
                        });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public List<PrintJobInfo> getPrintJobInfos() {
            return Collections.singletonList(job);
        }

        @Override
        public PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
            return job;
        }

        @Override
        public boolean setPrintJobState(PrintJobId printJobId, int state, String error) {
            job.setState(state);
            return true;
        }

        @Override
        public boolean setPrintJobTag(PrintJobId printJobId, String tag) {
            job.setTag(tag);
            return true;
        }

        @Override
        public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId printJobId) {
            try (FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
                out.write(Files.readAllBytes(document.toPath()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Progress and status text are dropped in this and the next two methods, whereas Android's
         * spooler stores them on the job for its print queue to show.
         */
        @Override
        public void setProgress(PrintJobId printJobId, float progress) {
        }

        @Override
        public void setStatus(PrintJobId printJobId, CharSequence status) {
        }

        @Override
        public void setStatusRes(PrintJobId printJobId, int status, CharSequence appPackageName) {
        }

        @Override
        public void onPrintersRemoved(ParceledListSlice printerIds) {
        }

        @Override
        public void onCustomPrinterIconLoaded(PrinterId printerId, Icon icon) {
        }
    }

    /**
     * Services that the app starts are created, started and stopped as Android does
     * (startForegroundService goes through startService).
     */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowRunningServices extends ShadowContextImpl {
        private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

        @Override
        @Implementation
        protected ComponentName startService(Intent service) {
            run(service);
            return super.startService(service);
        }

        @Override
        @Implementation
        protected boolean stopService(Intent name) {
            ServiceController<? extends Service> controller = running.remove(name.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
            return super.stopService(name);
        }

        @SuppressWarnings("unchecked")
        private static void run(Intent intent) {
            post(() -> {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> controller = running.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    running.put(name, controller);
                }
                // The start id is always 1 here, whereas Android gives each start of a running
                // service the next id.
                controller.withIntent(intent).startCommand(0, 1);
            });
        }

        @Resetter
        public static void resetRunning() {
            running.clear();
        }
    }
}
