package com.dordaria.deli.printapp;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.dordaria.deli.printapp.pcl.UsbSendManager;
import com.dordaria.deli.printapp.standins.StandInPrinter;
import com.dordaria.deli.printapp.util.Const;
import com.dordaria.deli.printapp.util.Log4jConfigure;
import com.dordaria.deli.printapp.util.PrinterManager;
import com.dordaria.deli.printapp.util.UsbHelper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric; the app's singletons start fresh in each test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTestBase {
    /**
     * The application Robolectric set up for the running test; every helper and subclass works
     * against this instance.
     */
    protected final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetSingletons() {
        // Nulling the instance fields makes the next getInstance build a new manager and helper,
        // so printers saved or found in one test do not carry into the next.
        ReflectionHelpers.setStaticField(PrinterManager.class, "instance", null);
        ReflectionHelpers.setStaticField(UsbHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(UsbHelper.class, "sendingJob", false);
        UsbSendManager.isError = false;
        CupsPrintService.currentPageNo = 0;
        PrintingService.isCancel = false;
        Const.debug = false;
        Log4jConfigure.LogBaseFolder = "";
        StandInPrinter.reset();
    }

    /** Plugs the stand-in printer in and adds it as the printer list's add button does. */
    protected void addPrinter() {
        StandInPrinter.plugIn(app);
        UsbHelper.getInstance().tryGetUsbPermission(null);
        idle();
        PrinterManager.getInstance().addPrinter(UsbHelper.getInstance().getPrinters().get(0), app);
    }

    /** Writes a PDF of blank A4 pages. */
    protected static File pdf(File file, int pages) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage(PDRectangle.A4));
            }
            document.save(file);
        }
        // Returns the same file so a caller can create it and pass it on in one expression, as
        // jobIntent does.
        return file;
    }

    protected void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Two minutes in all; the condition is checked before the timeout, so one that turns true
        // on the last pass still succeeds, and the 50 ms sleep lets background threads advance.
        long end = System.currentTimeMillis() + 120_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Waits for a whole A4 job to reach the printer and returns how many pages it received. */
    protected static int printedPages() throws InterruptedException {
        return printedPages("A4");
    }

    protected static int printedPages(String mediaId) throws InterruptedException {
        // The job counts as done only when the received bytes hold the marker at least once, the
        // send queue is empty and no job is still sending; only then is the page count final.
        waitUntil(() -> count(StandInPrinter.received(), "LPORTROTATE".getBytes(StandardCharsets.US_ASCII)) > 0
                && UsbSendManager.size() == 0 && !UsbHelper.getInstance().getSendingJobStatus());
        // PCLPageStart selects the paper once per page: 0xC8 0xC0, the id's length, the id, 0xF8 0x25.
        byte[] id = mediaId.getBytes(StandardCharsets.US_ASCII);
        // For "A4" the id is 2 bytes, so the command is 7 bytes: C8 C0 02 'A' '4' F8 25.
        byte[] command = new byte[id.length + 5];
        command[0] = (byte) 0xC8;
        command[1] = (byte) 0xC0;
        command[2] = (byte) id.length;
        System.arraycopy(id, 0, command, 3, id.length);
        command[id.length + 3] = (byte) 0xF8;
        command[id.length + 4] = 0x25;
        return count(StandInPrinter.received(), command);
    }

    /**
     * Counts every start position where part matches, overlaps included: "AAA" holds "AA" twice,
     * and a part longer than data gives 0.
     */
    protected static int count(byte[] data, byte[] part) {
        int n = 0;
        for (int i = 0; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                n++;
            }
        }
        return n;
    }
}
