package com.dordaria.deli.printapp;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.dordaria.deli.printapp.standins.StandInPrinter;
import com.dordaria.deli.printapp.util.Log;
import com.dordaria.deli.printapp.util.Log4jConfigure;
import com.dordaria.deli.printapp.util.PrinterManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PrinterListTest extends AppTestBase {

    private PrinterListActivity open() {
        return Robolectric.buildActivity(PrinterListActivity.class).setup().get();
    }

    /**
     * Builds the first row fresh from the adapter instead of reading an on-screen view, so it
     * shows the adapter's current data even if the list was not laid out again.
     */
    private static String rowStatus(PrinterListActivity screen) {
        ListView list = screen.findViewById(R.id.listView);
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(R.id.printerStatus)).getText().toString();
    }

    @Test
    public void addButtonAddsConnectedPrinterAfterConfirmAndShowsItsStatus() {
        // Plugged in before the screen opens, so the add click finds the device at once.
        StandInPrinter.plugIn(app);
        PrinterListActivity screen = open();
        screen.findViewById(R.id.btnAddPrinter).performClick();
        idle();
        // The confirm dialog is the support-library AlertDialog, so it is found through
        // ShadowDialog rather than ShadowAlertDialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Acme Laser Printer", PrinterManager.getInstance().findOne("DL" + StandInPrinter.SERIAL).getName());
        assertTrue(app.getSharedPreferences("DELISP", Context.MODE_PRIVATE).getString("PrinterList", "").contains(StandInPrinter.SERIAL));
        assertEquals(screen.getString(R.string.EN_PRINTER_STATUS_IDLE), rowStatus(screen));
        assertTrue(screen.findViewById(R.id.btnAddPrinter).isEnabled());

        // A second add of the same device must not add it twice; only a toast answers.
        screen.findViewById(R.id.btnAddPrinter).performClick();
        assertEquals(screen.getString(R.string.msg_already_added), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overlayPromptOpensOverlaySettingsForThisApp() {
        addPrinter();
        PrinterListActivity screen = open();
        // With a printer already saved, opening the screen shows a framework AlertDialog for
        // overlay permission, read through ShadowAlertDialog since it is not the support-library
        // type.
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings intent names this app's own package, so the system shows the overlay switch
        // for this app.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // The guide screen is built on its own; only its title is checked.
        SetOverlayActivity guide = Robolectric.buildActivity(SetOverlayActivity.class).setup().get();
        assertEquals(guide.getString(R.string.title_set_overlay), guide.getTitle().toString());
    }

    @Test
    public void deniedOrCancelledPrinterIsNotAddedAndNoDeviceSaysNoPrinterFound() {
        PrinterListActivity screen = open();
        screen.findViewById(R.id.btnAddPrinter).performClick();
        idle();
        assertEquals(screen.getString(R.string.msg_no_printer_found), ShadowToast.getTextOfLatestToast());

        StandInPrinter.deny = true;
        StandInPrinter.plugIn(app);
        screen.findViewById(R.id.btnAddPrinter).performClick();
        idle();
        assertEquals("Permission denied for device", ShadowToast.getTextOfLatestToast());
        assertTrue(PrinterManager.getInstance().getPrinters().isEmpty());
        assertTrue(screen.findViewById(R.id.btnAddPrinter).isEnabled());
        assertEquals(screen.getString(R.string.msg_no_printer), ((TextView) screen.findViewById(R.id.msg)).getText().toString());

        // A printer found but not added is forgotten once unplugged.
        StandInPrinter.deny = false;
        screen.findViewById(R.id.btnAddPrinter).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Negative was pressed above, so the device was never saved; after unplugging, the next
        // add must find nothing.
        StandInPrinter.unplug(app);
        idle();
        screen.findViewById(R.id.btnAddPrinter).performClick();
        idle();
        assertEquals(screen.getString(R.string.msg_no_printer_found), ShadowToast.getTextOfLatestToast());
        assertTrue(PrinterManager.getInstance().getPrinters().isEmpty());
    }

    @Test
    public void deleteRemovesPrinterOnlyAfterConfirm() {
        addPrinter();
        PrinterListActivity screen = open();
        ListView list = screen.findViewById(R.id.listView);
        View delete = list.getAdapter().getView(0, null, list).findViewById(R.id.btnDelete);
        // OnDelete is called directly with row 0's delete button, as its click handler would be.
        screen.OnDelete(delete);
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, PrinterManager.getInstance().getPrinters().size());
        screen.OnDelete(delete);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(PrinterManager.getInstance().getPrinters().isEmpty());
        // Deleting the last printer removes the PrinterList key entirely rather than storing an
        // empty list.
        assertFalse(app.getSharedPreferences("DELISP", Context.MODE_PRIVATE).contains("PrinterList"));
    }

    @Test
    public void refreshShowsReportedErrorsAndRowOpensWarningList() throws Exception {
        addPrinter();
        PrinterListActivity screen = open();
        // Set after the screen opens, so the screen's own status refresh must pick them up while
        // waitUntil runs the looper.
        StandInPrinter.errors = Arrays.asList(0x1106);
        StandInPrinter.warnings = Arrays.asList(0x110D);
        // One error plus one warning makes 2 reported items, so the row shows the count message
        // instead of a single status text.
        String more = screen.getString(R.string.msg_warn_more, 2);
        waitUntil(() -> rowStatus(screen).equals(more));
        ListView list = screen.findViewById(R.id.listView);
        shadowOf(list).performItemClick(0);
        Intent warnings = shadowOf(screen).getNextStartedActivity();
        // The warning screen gets every item as a JSON array in the "data" extra, the error first
        // with isError true and the warning after it with isError false.
        JSONArray data = JSON.parseArray(warnings.getStringExtra("data"));
        assertEquals(screen.getString(R.string.EN_ERROR_STATUS_CVR_OPEN), data.getJSONObject(0).getString("text"));
        assertTrue(data.getJSONObject(0).getBoolean("isError"));
        assertEquals(screen.getString(R.string.EN_ERROR_STATUS_TNR_DETECT_LOW), data.getJSONObject(1).getString("text"));
        assertFalse(data.getJSONObject(1).getBoolean("isError"));

        WarnListActivity warnList = Robolectric.buildActivity(WarnListActivity.class, warnings).setup().get();
        ListView rows = warnList.findViewById(R.id.listView);
        assertEquals(2, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals(screen.getString(R.string.EN_ERROR_STATUS_TNR_DETECT_LOW), ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        // noWarn is a private field, read by reflection; it stays hidden when the list has items.
        assertEquals(View.GONE, ((View) ReflectionHelpers.getField(warnList, "noWarn")).getVisibility());
    }

    @Test
    public void singleErrorOpensNothingAndEmptyWarningListSaysNoWarnings() throws Exception {
        addPrinter();
        grantStorage();
        PrinterListActivity screen = open();
        StandInPrinter.errors = Arrays.asList(0x11A0);
        // A single error shows its own text in the row, and clicking that row starts no screen.
        waitUntil(() -> rowStatus(screen).equals(screen.getString(R.string.EN_ERROR_STATUS_PPR_OUT_CASSETTE)));
        shadowOf((ListView) screen.findViewById(R.id.listView)).performItemClick(0);
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Built without a data extra, the warning screen shows its no-warnings text.
        WarnListActivity empty = Robolectric.buildActivity(WarnListActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.textView1).getVisibility());
    }

    @Test
    public void unpluggingMarksPrinterOffline() {
        addPrinter();
        PrinterListActivity screen = open();
        StandInPrinter.unplug(app);
        idle();
        // Sends message 0 to the screen's listHandler so the row is rebuilt now rather than after
        // a later refresh.
        screen.listHandler.sendEmptyMessage(0);
        idle();
        assertEquals(screen.getString(R.string.EN_PRINTER_STATUS_OFFLINE), rowStatus(screen));
    }

    @Test
    public void grantedStorageSendsLogLinesToLogFile() throws Exception {
        grantStorage();
        open();
        Log.d("DELI", "log line for the file");
        File log = new File(Log4jConfigure.getLogFile());
        // With storage granted, the log file is Deli/Log/log.txt under a shared folder, and Log.d
        // has written the line by the time it returns.
        assertTrue(log.getPath().endsWith("/Deli/Log/log.txt"));
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("log line for the file"));
    }

    @Test
    public void deniedStorageLogsUnderAppFiles() {
        ActivityController<PrinterListActivity> controller = Robolectric.buildActivity(PrinterListActivity.class).setup();
        String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
        // Both requested permissions are denied, so logging falls back to the app's external files
        // folder.
        controller.get().onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(app.getExternalFilesDir(null).toString(), Log4jConfigure.LogBaseFolder);

        // Without shared storage there is no external files folder.
        Log4jConfigure.LogBaseFolder = "";
        // The wrapper answers null for getExternalFilesDir, so configure must fall back to the
        // internal files folder.
        Log4jConfigure.configure(new ContextWrapper(app) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        }, false);
        assertEquals(app.getFilesDir().toString(), Log4jConfigure.LogBaseFolder);
    }
}
