/*
 * Binds the item_warn layout, exposing an image view and a text view under a RelativeLayout root.
 * Both inflate methods end in bind, which finds icon and then textView1 and builds the holder only
 * when both exist; otherwise it throws naming the first missing id.
 */
package com.dordaria.deli.printapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordaria.deli.printapp.R;

public final class ItemWarnBinding implements ViewBinding {
    private final RelativeLayout rootView;

    public final ImageView icon;

    public final TextView textView1;

    private ItemWarnBinding(RelativeLayout rootView, ImageView icon,
            TextView textView1) {
        this.rootView = rootView;
        this.icon = icon;
        this.textView1 = textView1;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ItemWarnBinding inflate(LayoutInflater inflater) {
        // With no parent, the root is inflated without container layout params and left
        // unattached.
        return inflate(inflater, null, false);
    }

    public static ItemWarnBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_warn, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemWarnBinding bind(View rootView) {
        // Each lookup records its id first so the failure message can name the missing view.
        int id;
        // A failed lookup breaks out of this block with id set to that lookup's id, skipping the
        // constructor and landing on the error path below.
        missingId: {
            id = R.id.icon;
            ImageView icon = (ImageView) rootView.findViewById(id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.textView1;
            TextView textView1 = (TextView) rootView.findViewById(id);
            if (textView1 == null) {
                break missingId;
            }

            return new ItemWarnBinding((RelativeLayout) rootView, icon, textView1);
        }
        // For example, a layout with icon but no textView1 yields a message naming the textView1
        // resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
