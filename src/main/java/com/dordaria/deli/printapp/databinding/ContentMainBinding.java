/*
 * Binds the content_main layout, whose root is a ScrollView holding seven ImageButtons and a
 * FlexboxLayout from the flexbox library. Both inflate overloads feed the inflated root into bind,
 * which can also take a view inflated elsewhere. Lookups run in a fixed order from btnHelp to
 * gridLayout, and the holder is built only after all eight succeed, so none of its public fields
 * is ever null.
 */
package com.dordaria.deli.printapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.dordaria.deli.printapp.R;
import com.google.android.flexbox.FlexboxLayout;

public final class ContentMainBinding implements ViewBinding {
    private final ScrollView rootView;

    public final ImageButton btnHelp;

    public final ImageButton btnPrintImg;

    public final ImageButton btnPrintPdf;

    public final ImageButton btnPrintSet;

    public final ImageButton btnPrintTxt;

    public final ImageButton btnPrinter;

    public final ImageButton btnWebsite;

    public final FlexboxLayout gridLayout;

    private ContentMainBinding(ScrollView rootView, ImageButton btnHelp,
            ImageButton btnPrintImg, ImageButton btnPrintPdf,
            ImageButton btnPrintSet, ImageButton btnPrintTxt,
            ImageButton btnPrinter, ImageButton btnWebsite,
            FlexboxLayout gridLayout) {
        this.rootView = rootView;
        this.btnHelp = btnHelp;
        this.btnPrintImg = btnPrintImg;
        this.btnPrintPdf = btnPrintPdf;
        this.btnPrintSet = btnPrintSet;
        this.btnPrintTxt = btnPrintTxt;
        this.btnPrinter = btnPrinter;
        this.btnWebsite = btnWebsite;
        this.gridLayout = gridLayout;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout params from a container and is not
     * attached.
     */
    public static ContentMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ContentMainBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The inflater call ignores attachToParent, which is applied by hand below. This keeps the
        // parent's layout params on the root either way and requires a non-null parent when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.content_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ContentMainBinding bind(View rootView) {
        // Each lookup records its id first so the failure message can name the missing view.
        int id;
        missingId: {
            id = R.id.btnHelp;
            ImageButton btnHelp = (ImageButton) rootView.findViewById(id);
            if (btnHelp == null) {
                break missingId;
            }

            id = R.id.btnPrintImg;
            ImageButton btnPrintImg = (ImageButton) rootView.findViewById(id);
            if (btnPrintImg == null) {
                break missingId;
            }

            id = R.id.btnPrintPdf;
            ImageButton btnPrintPdf = (ImageButton) rootView.findViewById(id);
            if (btnPrintPdf == null) {
                break missingId;
            }

            id = R.id.btnPrintSet;
            ImageButton btnPrintSet = (ImageButton) rootView.findViewById(id);
            if (btnPrintSet == null) {
                break missingId;
            }

            id = R.id.btnPrintTxt;
            ImageButton btnPrintTxt = (ImageButton) rootView.findViewById(id);
            if (btnPrintTxt == null) {
                break missingId;
            }

            id = R.id.btnPrinter;
            ImageButton btnPrinter = (ImageButton) rootView.findViewById(id);
            if (btnPrinter == null) {
                break missingId;
            }

            id = R.id.btnWebsite;
            ImageButton btnWebsite = (ImageButton) rootView.findViewById(id);
            if (btnWebsite == null) {
                break missingId;
            }

            // gridLayout is cast to FlexboxLayout, so the view with this id must be of that type,
            // or the cast throws ClassCastException.
            id = R.id.gridLayout;
            FlexboxLayout gridLayout = (FlexboxLayout) rootView.findViewById(id);
            if (gridLayout == null) {
                break missingId;
            }

            // The root must be a ScrollView for this cast to succeed.
            return new ContentMainBinding((ScrollView) rootView, btnHelp, btnPrintImg, btnPrintPdf,
                    btnPrintSet, btnPrintTxt, btnPrinter, btnWebsite, gridLayout);
        }
        // Only reached by a break. For example, a missing btnPrintSet leaves id at
        // R.id.btnPrintSet after three successful lookups, and the message names it instead of a
        // later view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
