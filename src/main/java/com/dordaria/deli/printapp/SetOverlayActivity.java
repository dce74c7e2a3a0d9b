/*
 * Shows the overlay-setting layout under its title string, with no logic of its own.
 */
package com.dordaria.deli.printapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SetOverlayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_overlay);
        setTitle(R.string.title_set_overlay);
    }

}
