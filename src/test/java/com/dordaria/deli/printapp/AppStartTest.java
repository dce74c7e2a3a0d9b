/*
 * Robolectric tests of app start, the main menu, the Welcome agreement flow and the asset web
 * page, using the app and helpers inherited from AppTestBase. Each test drives screens through
 * clicks or dialog buttons. It then checks the activity started next, the "DELISP" preferences and
 * whether the screen is finishing. Tests that depend on posted work call idle() before asserting,
 * and the timed Welcome close uses waitUntil.
 */
package com.dordaria.deli.printapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.dordaria.deli.printapp.util.Const;
import com.dordaria.deli.printapp.util.PrinterManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTestBase {

    /**
     * Reads the stored agreement; a missing key counts as not agreed.
     */
    private boolean agreed() {
        return app.getSharedPreferences("DELISP", Context.MODE_PRIVATE).getBoolean("Agreement", false);
    }

    /**
     * Takes the next started activity from the shadow, so each call consumes one start; the class
     * name is turned back into a Class for comparison.
     */
    private Class<?> nextScreen(android.app.Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return Class.forName(next.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void startLoadsSavedPrintersAndOpensWelcomeOverMainOnce() {
        // The saved printer has status 0 and one error code. After onCreate loads it, its status
        // is 0xff and its error list is empty.
        app.getSharedPreferences("DELISP", Context.MODE_PRIVATE).edit().putString("PrinterList",
                "[{\"id\":\"DLSN1\",\"name\":\"Saved\",\"status\":0,\"error\":[4358]}]").commit();
        app.onCreate();
        assertEquals(0xff, PrinterManager.getInstance().findOne("DLSN1").getStatus());
        assertTrue(PrinterManager.getInstance().findOne("DLSN1").getError().isEmpty());

        // The first MainActivity opens Welcome; a second one created afterwards starts nothing,
        // since the flag was cleared.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Welcome.class, nextScreen(main));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void mainButtonsOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains any start made in onCreate, such as Welcome, so that the queue holds only the
        // starts made by the buttons.
        shadowOf(main).getNextStartedActivity();
        Map<Integer, Class<?>> screens = new java.util.LinkedHashMap<>();
        screens.put(R.id.btnPrinter, PrinterListActivity.class);
        screens.put(R.id.btnPrintPdf, PrintPDFActivity.class);
        screens.put(R.id.btnPrintImg, PrintImageActivity.class);
        screens.put(R.id.btnPrintTxt, PrintTextActivity.class);
        screens.put(R.id.btnPrintSet, PaperSettingActivity.class);
        screens.put(R.id.btnHelp, VersionActivity.class);
        for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
            // Removing "FromMain" before each click shows which buttons store it: only the PDF and
            // image pickers leave "Y".
            app.getSharedPreferences("DELISP", Context.MODE_PRIVATE).edit().remove("FromMain").commit();
            main.findViewById(screen.getKey()).performClick();
            assertEquals(screen.getValue(), nextScreen(main));
            boolean picker = screen.getValue() == PrintPDFActivity.class || screen.getValue() == PrintImageActivity.class;
            assertEquals(picker ? "Y" : "", app.getSharedPreferences("DELISP", Context.MODE_PRIVATE).getString("FromMain", ""));
        }
        // The website button starts a view intent on the website address rather than a screen.
        main.findViewById(R.id.btnWebsite).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(Const.WEBSITE_URL), web.getData());
    }

    @Test
    public void agreementDialogAppearsOnceLoadedAndAgreeOpensMain() {
        // The agreement dialog is not shown during creation, only after idle(). Agreeing stores
        // the agreement, starts MainActivity and finishes Welcome.
        Welcome welcome = Robolectric.buildActivity(Welcome.class).create().start().resume().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNull(dialog);
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(agreed());
        assertEquals(MainActivity.class, nextScreen(welcome));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void disagreeRemovesAgreementAndClosesWelcome() {
        // Even when the key is present as false, declining removes it entirely.
        app.getSharedPreferences("DELISP", Context.MODE_PRIVATE).edit().putBoolean("Agreement", false).commit();
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(app.getSharedPreferences("DELISP", Context.MODE_PRIVATE).contains("Agreement"));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void agreementLinksOpenLocalPages() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        idle();
        WebView web = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.webView);
        // Each custom-scheme link is taken over by the web client, which opens WebActivity on the
        // matching asset page instead of navigating.
        for (String link : new String[]{"dazhou://ToAgreement", "dazhou://ToPolicy"}) {
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(link)));
            Intent page = shadowOf(welcome).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(link.endsWith("ToAgreement") ? "agreement.html" : "policy.html", page.getStringExtra("URL"));
        }
        // The link on the Welcome screen itself opens the agreement page.
        welcome.findViewById(R.id.welcome_link).performClick();
        assertEquals("agreement.html", shadowOf(welcome).getNextStartedActivity().getStringExtra("URL"));
    }

    /**
     * A minimal request carrying only the link as its URL, which is all that
     * shouldOverrideUrlLoading is given here.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void onceAgreedWelcomeHidesControlsAndClosesAfterTwoSeconds() throws Exception {
        // With the agreement already stored, the agree button is invisible and no dialog appears.
        // The screen finishes no sooner than two seconds after creation.
        app.getSharedPreferences("DELISP", Context.MODE_PRIVATE).edit().putBoolean("Agreement", true).commit();
        long start = System.currentTimeMillis();
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.imageButton).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Wall-clock time is measured around the wait, so the two-second delay is checked in real
        // milliseconds.
        waitUntil(welcome::isFinishing);
        assertTrue(System.currentTimeMillis() - start >= 2000);
    }

    @Test
    public void agreeButtonSavesOnlyWhenTickedAndClearResets() {
        // Tapping agree with the box unticked shows the agree prompt and stores nothing. Ticked,
        // it stores the agreement and finishes. button2 then clears the agreement and shows
        // "Cleared".
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        welcome.findViewById(R.id.imageButton).performClick();
        assertEquals(welcome.getString(R.string.msg_agree), ShadowToast.getTextOfLatestToast());
        assertFalse(agreed());
        ((CheckBox) welcome.findViewById(R.id.checkBox)).setChecked(true);
        welcome.findViewById(R.id.imageButton).performClick();
        assertTrue(agreed());
        assertTrue(welcome.isFinishing());
        welcome.findViewById(R.id.button2).performClick();
        assertFalse(agreed());
        assertEquals("Cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webPageHidesLoadingOnceLoadedAndUpCloses() {
        // The "URL" extra becomes a file path under the assets folder.
        WebActivity page = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("URL", "policy.html")).setup().get();
        assertEquals("file:///android_asset/policy.html", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        // After idle() the page has finished loading and the loading view is gone; the up item
        // then finishes the activity.
        idle();
        assertEquals(View.GONE, page.findViewById(R.id.loading).getVisibility());
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertTrue(page.isFinishing());
    }
}
