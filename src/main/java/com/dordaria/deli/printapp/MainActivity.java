/*
 * Shows the main menu: each button starts one screen, and the website button opens the web address
 * in a viewer. The static welcome flag is cleared before Welcome starts, so only the first
 * MainActivity created while the flag is set opens it.
 */
package com.dordaria.deli.printapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dordaria.deli.printapp.databinding.ContentMainBinding;
import com.dordaria.deli.printapp.util.Const;

/**
 * The main screen: a button for each of the app's screens. Its first creation in the process
 * opens Welcome on top.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContentMainBinding binding = ContentMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        if (PrintApplication.isShowWelcome) {
            // Clearing the flag first means a recreated activity, for example after rotation, does
            // not open Welcome again.
            PrintApplication.isShowWelcome = false;
            startActivity(new Intent(this, Welcome.class));
        }
        binding.btnPrinter.setOnClickListener(open(PrinterListActivity.class, false));
        // Only the image and PDF buttons pass true, so only they store "FromMain" before opening.
        binding.btnPrintImg.setOnClickListener(open(PrintImageActivity.class, true));
        binding.btnPrintPdf.setOnClickListener(open(PrintPDFActivity.class, true));
        binding.btnPrintTxt.setOnClickListener(open(PrintTextActivity.class, false));
        binding.btnPrintSet.setOnClickListener(open(PaperSettingActivity.class, false));
        binding.btnHelp.setOnClickListener(open(VersionActivity.class, false));
        binding.btnWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Const.WEBSITE_URL)));
            }
        });
    }

    /**
     * The picker screens close in onResume unless "FromMain" is "Y", which is stored first.
     */
    private View.OnClickListener open(final Class<?> screen, final boolean fromMain) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromMain) {
                    // commit writes synchronously, so the value is stored before the next screen
                    // starts.
                    getSharedPreferences("DELISP", Context.MODE_PRIVATE).edit()
                            .putString("FromMain", "Y").commit();
                }
                startActivity(new Intent(MainActivity.this, screen));
            }
        };
    }
}
