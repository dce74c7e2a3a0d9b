/*
 * Binds the item_setting layout, exposing two text views, name and value, under a RelativeLayout
 * root. The inflate overloads both funnel into bind, which requires both views to be present and
 * otherwise throws naming the first missing id.
 */
package com.dordaria.deli.printapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordaria.deli.printapp.R;

public final class ItemSettingBinding implements ViewBinding {
    private final RelativeLayout rootView;

    public final TextView name;

    public final TextView value;

    private ItemSettingBinding(RelativeLayout rootView, TextView name,
            TextView value) {
        this.rootView = rootView;
        this.name = name;
        this.value = value;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ItemSettingBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * A non-null parent only supplies layout params unless attachToParent is true, in which case
     * the root is also added through addView.
     */
    public static ItemSettingBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_setting, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemSettingBinding bind(View rootView) {
        // Each lookup records its id first so the failure message can name the missing view.
        int id;
        missingId: {
            id = R.id.name;
            TextView name = (TextView) rootView.findViewById(id);
            if (name == null) {
                break missingId;
            }

            id = R.id.value;
            TextView value = (TextView) rootView.findViewById(id);
            if (value == null) {
                break missingId;
            }

            // Both lookups succeeded here; the cast fails if the root passed to bind is not a
            // RelativeLayout.
            return new ItemSettingBinding((RelativeLayout) rootView, name, value);
        }
        // Only reached by a break, with id naming the failed lookup, for example R.id.value if
        // name was found but value was not.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
