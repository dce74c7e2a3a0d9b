package com.dordaria.deli.printapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dordaria.deli.printapp.model.PaperModel;
import com.dordaria.deli.printapp.standins.StandInPrintSystem;
import com.dordaria.deli.printapp.standins.StandInPrinter;
import com.dordaria.deli.printapp.standins.UpdateServer;
import com.dordaria.deli.printapp.util.Const;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReceiversAndScreensTest extends AppTestBase {

    private JSONObject requestStatus() throws Exception {
        List<String> answers = new ArrayList<>();
        // Answers are delivered on the main looper, so the list only fills while waitUntil idles
        // it; only the first answer is parsed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getStringExtra("Result"));
            }
        }, new IntentFilter("com.deli.printapp.intent.ResponseStatus"));
        app.sendBroadcast(new Intent("com.deli.printapp.intent.RequestStatus"));
        waitUntil(() -> !answers.isEmpty());
        return JSON.parseObject(answers.get(0));
    }

    @Test
    public void statusRequestAnswersNoDeviceWithoutSavedPrinter() throws Exception {
        JSONObject answer = requestStatus();
        assertEquals(-1, answer.getIntValue("result"));
        assertEquals("No device", answer.getString("message"));
    }

    @Test
    public void statusRequestAnswersWithConnectedSavedPrinter() throws Exception {
        addPrinter();
        StandInPrinter.status = 2;
        JSONObject answer = requestStatus();
        assertEquals(0, answer.getIntValue("result"));
        assertEquals("DL" + StandInPrinter.SERIAL, answer.getJSONObject("data").getString("id"));
        assertEquals(2, answer.getJSONObject("data").getIntValue("status"));
    }

    @Test
    public void newerVersionIsDownloadedAndOpensInstaller() throws Exception {
        byte[] apk = "apk bytes".getBytes();
        UpdateServer server = new UpdateServer(0, "1.1", apk);
        try {
            // Set inside try so the server is stopped even if building the screen or any wait
            // fails.
            Const.CHECK_VERSION_URL = server.versionUrl();
            VersionActivity screen = Robolectric.buildActivity(VersionActivity.class).setup().get();
            assertEquals("1.0", ((TextView) screen.findViewById(R.id.txt_version)).getText().toString());
            // OnClick is called directly with a null view, as the check button's handler would be.
            screen.OnClick(null);
            // The version answer arrives in the background, so waitUntil keeps idling until the
            // update dialog shows.
            waitUntil(() -> ShadowDialog.getLatestDialog() != null);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Positive starts the download; the installer intent appears only after the file is
            // saved.
            waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        } finally {
            server.stop();
        }
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The download's path is kept under apkUrl, and the file must hold exactly the served
        // bytes.
        String path = app.getSharedPreferences("DELISP", Context.MODE_PRIVATE).getString("apkUrl", "");
        assertArrayEquals(apk, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void sameVersionSaysNoNewVersionAndTenTapsToggleDebug() throws Exception {
        // The server reports the same version as the installed 1.0, so no update dialog should
        // follow.
        UpdateServer server = new UpdateServer(0, "1.0", new byte[1]);
        VersionActivity screen = Robolectric.buildActivity(VersionActivity.class).setup().get();
        try {
            Const.CHECK_VERSION_URL = server.versionUrl();
            screen.OnClick(null);
            waitUntil(() -> screen.getString(R.string.msg_no_new_version).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.stop();
        }
        TextView version = screen.findViewById(R.id.txt_version);
        // Nine taps must leave debug off and the tenth turns it on, so the tap count is exact.
        for (int i = 0; i < 9; i++) {
            version.performClick();
        }
        assertEquals(false, Const.debug);
        version.performClick();
        assertEquals(true, Const.debug);
        assertEquals("On debug mode", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customPaperIsAddedOfferedByPrintServiceAndDeletedAfterConfirm() throws Exception {
        PaperSettingActivity screen = Robolectric.buildActivity(PaperSettingActivity.class).setup().get();
        screen.OnAdd(null);
        assertEquals(screen.getString(R.string.msg_paper_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.editName)).setText("Card");
        ((EditText) screen.findViewById(R.id.editWidth)).setText("100");
        ((EditText) screen.findViewById(R.id.editHeight)).setText("150");
        screen.OnAdd(null);
        // Papers are stored as a JSON array of PaperModel under CustomizePaper.
        String saved = app.getSharedPreferences("DELISP", Context.MODE_PRIVATE).getString("CustomizePaper", "");
        PaperModel paper = JSON.parseArray(saved, PaperModel.class).get(0);
        assertEquals("Card", paper.getName());
        assertEquals(150, paper.getHeight());

        addPrinter();
        PrintTextActivity text = Robolectric.buildActivity(PrintTextActivity.class).setup().get();
        ((EditText) text.findViewById(R.id.editText)).setText("paper");
        // Printing a text job makes the print service build its printer's capabilities, which is
        // where the custom size must appear.
        text.findViewById(R.id.btn).performClick();
        assertEquals(1, printedPages());
        boolean offered = false;
        for (android.print.PrintAttributes.MediaSize size : StandInPrintSystem.lastPrinter.getCapabilities().getMediaSizes()) {
            // The custom paper's media id is "CUS_" followed by its name.
            offered |= size.getId().equals("CUS_Card");
        }
        assertTrue(offered);

        ListView list = screen.findViewById(R.id.listView);
        screen.OnDelete(list.getAdapter().getView(0, null, list).findViewById(R.id.btn));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Unlike the printer list, deleting the last paper keeps the key with an empty JSON array.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("[]", app.getSharedPreferences("DELISP", Context.MODE_PRIVATE).getString("CustomizePaper", ""));
    }
}
