/*
 * Binds the item_paper layout, a RelativeLayout item with a button and name and size text views.
 * The inflate overloads take an optional parent so an item can be inflated against a container
 * without being attached to it. Both end in bind, which finds btn, name and size in that order and
 * throws naming the first one missing.
 */
package com.dordaria.deli.printapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordaria.deli.printapp.R;

public final class ItemPaperBinding implements ViewBinding {
    private final RelativeLayout rootView;

    public final Button btn;

    public final TextView name;

    public final TextView size;

    private ItemPaperBinding(RelativeLayout rootView, Button btn,
            TextView name, TextView size) {
        this.rootView = rootView;
        this.btn = btn;
        this.name = name;
        this.size = size;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ItemPaperBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing a parent with attachToParent false gives the item its layout params without adding
     * it; true adds it through addView and so needs a non-null parent.
     */
    public static ItemPaperBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_paper, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemPaperBinding bind(View rootView) {
        // Each lookup records its id first so the failure message can name the missing view.
        int id;
        missingId: {
            id = R.id.btn;
            Button btn = (Button) rootView.findViewById(id);
            if (btn == null) {
                break missingId;
            }

            id = R.id.name;
            TextView name = (TextView) rootView.findViewById(id);
            if (name == null) {
                break missingId;
            }

            id = R.id.size;
            TextView size = (TextView) rootView.findViewById(id);
            if (size == null) {
                break missingId;
            }

            // Reached only after all three lookups return non-null views; the root cast requires a
            // RelativeLayout.
            return new ItemPaperBinding((RelativeLayout) rootView, btn, name, size);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
