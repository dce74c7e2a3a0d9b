/*
 * The app's start under Robolectric, as a tap on its launcher icon: PrintApplication, then
 * MainActivity, which opens Welcome on the first run. The stand-in printer is plugged in first.
 * Saves a PNG of each screen shown under target/. Run by the README's start command.
 */
package com.dordaria.deli.printapp.standins;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dordaria.deli.printapp.MainActivity;
import com.dordaria.deli.printapp.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws IOException {
        StandInPrinter.plugIn(RuntimeEnvironment.getApplication());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        save(main.getWindow().getDecorView(), "target/screen-main.png");

        Intent next = shadowOf(main).getNextStartedActivity();
        Activity welcome = Robolectric.buildActivity(Welcome.class, next).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        save(welcome.getWindow().getDecorView(), "target/screen-welcome.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            save(dialog.getWindow().getDecorView(), "target/screen-agreement.png");
        }
    }

    static void save(View view, String path) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }
}
