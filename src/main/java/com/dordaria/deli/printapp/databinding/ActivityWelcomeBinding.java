/*
 * Holds typed references to the six child views of the activity_welcome layout: two buttons, a
 * check box, an image view and two text views under a RelativeLayout root. The two inflate methods
 * both delegate to bind, which resolves the children in declaration order and returns a holder
 * only when all six are found. A missing child ends binding with a NullPointerException naming the
 * first absent id, so later children are never looked up.
 */
package com.dordaria.deli.printapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordaria.deli.printapp.R;

public final class ActivityWelcomeBinding implements ViewBinding {
    private final RelativeLayout rootView;

    public final Button button2;

    public final CheckBox checkBox;

    public final Button imageButton;

    public final TextView txtVersion;

    public final ImageView welcomeIcon;

    public final TextView welcomeLink;

    private ActivityWelcomeBinding(RelativeLayout rootView, Button button2,
            CheckBox checkBox, Button imageButton, TextView txtVersion,
            ImageView welcomeIcon, TextView welcomeLink) {
        this.rootView = rootView;
        this.button2 = button2;
        this.checkBox = checkBox;
        this.imageButton = imageButton;
        this.txtVersion = txtVersion;
        this.welcomeIcon = welcomeIcon;
        this.welcomeLink = welcomeLink;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ActivityWelcomeBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityWelcomeBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // A non-null parent is used here only to resolve the root's layout params. addView below
        // performs the attach, so a null parent with attachToParent true throws there.
        View root = inflater.inflate(R.layout.activity_welcome, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityWelcomeBinding bind(View rootView) {
        // Each lookup records its id first so the failure message can name the missing view.
        int id;
        missingId: {
            id = R.id.button2;
            Button button2 = (Button) rootView.findViewById(id);
            if (button2 == null) {
                break missingId;
            }

            id = R.id.checkBox;
            CheckBox checkBox = (CheckBox) rootView.findViewById(id);
            if (checkBox == null) {
                break missingId;
            }

            id = R.id.imageButton;
            // imageButton is looked up and cast as a plain Button, so the view under this id must
            // be a Button or a subclass of it.
            Button imageButton = (Button) rootView.findViewById(id);
            if (imageButton == null) {
                break missingId;
            }

            id = R.id.txtVersion;
            TextView txtVersion = (TextView) rootView.findViewById(id);
            if (txtVersion == null) {
                break missingId;
            }

            id = R.id.welcome_icon;
            ImageView welcomeIcon = (ImageView) rootView.findViewById(id);
            if (welcomeIcon == null) {
                break missingId;
            }

            id = R.id.welcome_link;
            TextView welcomeLink = (TextView) rootView.findViewById(id);
            if (welcomeLink == null) {
                break missingId;
            }

            // Every reference passed here is non-null, so the public fields of a returned holder
            // can be used without null checks.
            return new ActivityWelcomeBinding((RelativeLayout) rootView, button2, checkBox,
                    imageButton, txtVersion, welcomeIcon, welcomeLink);
        }
        // Example: if welcome_icon is absent, id still holds R.id.welcome_icon, the message names
        // it, and welcome_link is never searched.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
