package com.dordaria.deli.printapp;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.king.fileselector.FileSelectorActivity;
import com.dordaria.deli.printapp.model.AdvOption;
import com.dordaria.deli.printapp.pcl.PCLHelper;
import com.dordaria.deli.printapp.standins.StandInPrintSystem;
import com.dordaria.deli.printapp.standins.StandInPrinter;
import com.dordaria.deli.printapp.util.Const;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PrintJobsTest extends AppTestBase {

    /** Opens a picker screen as the main screen does; on first use the user grants storage in the dialog. */
    private <T extends Activity> T openFromMain(Class<T> screen) {
        // Written before the activity is built, so the screen starts as though the main screen had
        // opened it; commit stores it at once rather than later.
        app.getSharedPreferences("DELISP", Context.MODE_PRIVATE).edit().putString("FromMain", "Y").commit();
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        // When the screen asked for storage, the dialog's grant is simulated: pause, grant,
        // deliver the result with request code 1, resume; the screen must then still be open.
        if (asked != null) {
            controller.pause();
            grantStorage();
            controller.get().onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            controller.resume();
            assertFalse(controller.get().isFinishing());
        }
        return controller.get();
    }

    /** Picks the file in the file selector that the screen opened and hands the result back. */
    private void pick(Activity screen, String name) {
        // The screen opened the selector for a result; building FileSelectorActivity from that
        // same intent gives it the screen's request.
        Intent selector = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(FileSelectorActivity.class, selector).setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        // Every row whose path ends with name is clicked, so the name should be unique within the
        // listed folder.
        for (int i = 0; i < list.getCount(); i++) {
            if (((String) list.getItemAtPosition(i)).endsWith(name)) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Hands the picker's result code and intent back to the screen, as Android does when the
        // picker finishes.
        shadowOf(screen).receiveResult(selector, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void pdfPickedInPdfScreenReachesPrinterPageByPage() throws Exception {
        addPrinter();
        grantStorage();
        pdf(new File(Environment.getExternalStorageDirectory(), "two.pdf"), 2);
        pick(openFromMain(PrintPDFActivity.class), "two.pdf");
        assertEquals(2, printedPages());
    }

    @Test
    public void txtPickedInPdfScreenIsPrintedAsText() throws Exception {
        addPrinter();
        File txt = new File(Environment.getExternalStorageDirectory(), "note.txt");
        try (FileOutputStream out = new FileOutputStream(txt)) {
            // Mixed Chinese and ASCII text in UTF-8; the two short lines are expected to fill one
            // page.
            out.write("第一行\nsecond line\n".getBytes(StandardCharsets.UTF_8));
        }
        pick(openFromMain(PrintPDFActivity.class), "note.txt");
        assertEquals(1, printedPages());
    }

    @Test
    public void typedTextIsPrintedAndEmptyTextOnlyWarns() throws Exception {
        addPrinter();
        PrintTextActivity screen = Robolectric.buildActivity(PrintTextActivity.class).setup().get();
        Button print = screen.findViewById(R.id.btn);
        // The first click has no text, so the expected answer is only the empty-text warning
        // toast.
        print.performClick();
        assertEquals(screen.getString(R.string.msg_print_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.editText)).setText("Hello printer");
        print.performClick();
        assertEquals(1, printedPages());
        // The button must be usable again after the job so the user can print once more.
        assertTrue(print.isEnabled());
    }

    @Test
    public void pickedImageIsPrintedOnOnePage() throws Exception {
        addPrinter();
        File png = new File(Environment.getExternalStorageDirectory(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PrintImageActivity screen = openFromMain(PrintImageActivity.class);
        Intent album = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        // Simulates the gallery returning a file Uri for the PNG written above.
        shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertEquals(1, printedPages());
    }

    @Test
    public void printServiceOffersSavedPrinterAndShowsProgressUntilSent() throws Exception {
        addPrinter();
        PrintTextActivity screen = Robolectric.buildActivity(PrintTextActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.editText)).setText("progress");
        screen.findViewById(R.id.btn).performClick();
        assertEquals(1, printedPages());

        // StandInPrintSystem keeps the last printer and job the print service handled, so the test
        // can check what the service offered and what the job chose.
        assertEquals("DLSN20261217", StandInPrintSystem.lastPrinter.getId().getLocalId());
        PrintAttributes attributes = StandInPrintSystem.lastJob.getAttributes();
        assertEquals("A4", attributes.getMediaSize().getId());
        assertEquals("600", attributes.getResolution().getId());
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, attributes.getColorMode());

        // The progress screen is started from the application context, so its intent is read from
        // the app's shadow rather than the screen's.
        Intent progress = shadowOf(app).getNextStartedActivity();
        assertEquals(PrintingActivity.class.getName(), progress.getComponent().getClassName());
        PrintingActivity printing = Robolectric.buildActivity(PrintingActivity.class, progress).setup().get();
        // The progress screen closes itself once sending ends; a one-page job then leaves the bar
        // at max 1 and progress 1.
        waitUntil(printing::isFinishing);
        ProgressBar bar = printing.findViewById(R.id.progressBar);
        assertEquals(1, bar.getMax());
        assertEquals(1, bar.getProgress());
    }

    @Test
    public void cancelInPrintQueueStopsRenderingPages() throws Exception {
        addPrinter();
        grantStorage();
        pdf(new File(Environment.getExternalStorageDirectory(), "three.pdf"), 3);
        pick(openFromMain(PrintPDFActivity.class), "three.pdf");
        // Cancels only after rendering reached at least the first page, so fewer than 3 pages
        // shows the cancel stopped the rest rather than the job never starting.
        waitUntil(() -> CupsPrintService.currentPageNo >= 1);
        StandInPrintSystem.cancelLastJob();
        assertTrue(printedPages() < 3);
    }

    /** Another app's PrintingStart broadcast, with a 3-page PDF at 300 dpi on A6. */
    private int printByBroadcast(String order, int duplex, int copies) throws Exception {
        addPrinter();
        // Sent with this app's package set, so only the app's own receiver for
        // PrintingStartReceiver.ACTION gets it.
        app.sendBroadcast(jobIntent(order, duplex, copies));
        return printedPages("A6");
    }

    private Intent jobIntent(String order, int duplex, int copies) throws Exception {
        // Saved under the app's external files folder, so no storage grant is needed; the path
        // travels as the "file" extra.
        File file = pdf(new File(app.getExternalFilesDir(null), "three.pdf"), 3);
        PrintJobInfo jobInfo = new PrintJobInfo();
        jobInfo.setId(new PrintJobId());
        jobInfo.setCopies(copies);
        jobInfo.setAttributes(new PrintAttributes.Builder()
                .setMediaSize(PCLHelper.SystemMediaSize[6])
                .setResolution(new PrintAttributes.Resolution("300", "300 dpi", 300, 300))
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .setDuplexMode(duplex)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build());
        // Only the order gets a real value; source, quality and media type are empty strings.
        AdvOption advOption = new AdvOption();
        advOption.setOrder(order);
        advOption.setSource("");
        advOption.setQuality("");
        advOption.setMediaType("");
        return new Intent(PrintingStartReceiver.ACTION).setPackage(app.getPackageName())
                .putExtra("file", file.getPath()).putExtra("jobInfo", jobInfo).putExtra("advOption", advOption);
    }

    @Test
    public void broadcastJobPadsDuplexCopiesAndWritesPrnInDebugMode() throws Exception {
        Const.debug = true;
        // Long-edge duplex pads each 3-page copy to an even 4, so 2 copies give 8; debug mode also
        // writes the sent bytes to job.prn, whose length must match all bytes received.
        assertEquals(8, printByBroadcast("从前往后", PrintAttributes.DUPLEX_MODE_LONG_EDGE, 2));
        File prn = new File(app.getExternalFilesDir(null), "job.prn");
        assertEquals(StandInPrinter.received().length, prn.length());
    }

    @Test
    public void forwardDuplexSingleCopyIsNotPadded() throws Exception {
        // Same 3-page job with one copy and short-edge duplex: no blank page is added, so exactly
        // 3 arrive.
        assertEquals(3, printByBroadcast("从前往后", PrintAttributes.DUPLEX_MODE_SHORT_EDGE, 1));
    }

    @Test
    public void reverseDuplexIsPaddedAtTheHead() throws Exception {
        // In this order one blank page makes the count even: 3 + 1 = 4.
        assertEquals(4, printByBroadcast("从后往前", PrintAttributes.DUPLEX_MODE_LONG_EDGE, 1));
    }

    @Test
    public void simplexCopiesRepeatEveryPage() throws Exception {
        // Without duplex no padding applies: 3 pages × 2 copies = 6.
        assertEquals(6, printByBroadcast("从后往前", PrintAttributes.DUPLEX_MODE_NONE, 2));
    }

    @Test
    public void printingServiceIsNotRestartedWithoutItsJob() throws Exception {
        addPrinter();
        Intent job = jobIntent("从前往后", PrintAttributes.DUPLEX_MODE_NONE, 1);
        // create only runs the service's onCreate; the job begins when onStartCommand gets the
        // intent.
        PrintingService service = Robolectric.buildService(PrintingService.class, job).create().get();
        // A sticky service comes back with a null intent after Android kills its process.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(job, 0, 1));
        // The job carried in that intent still prints all 3 A6 pages.
        assertEquals(3, printedPages("A6"));
    }
}
