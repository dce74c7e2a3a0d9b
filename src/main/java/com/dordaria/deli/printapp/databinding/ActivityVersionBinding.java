/*
 * Binds the activity_version layout, exposing its RelativeLayout root and the txt_version text
 * view. Both inflate overloads funnel into bind, which also accepts a view inflated elsewhere. It
 * fails with a NullPointerException naming txt_version when that view is absent.
 */
package com.dordaria.deli.printapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordaria.deli.printapp.R;

public final class ActivityVersionBinding implements ViewBinding {
    private final RelativeLayout rootView;

    public final TextView txtVersion;

    private ActivityVersionBinding(RelativeLayout rootView, TextView txtVersion) {
        this.rootView = rootView;
        this.txtVersion = txtVersion;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ActivityVersionBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityVersionBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Passing false and attaching afterwards keeps the parent's layout params on the root
        // while leaving the attach decision to attachToParent. A null parent with attachToParent
        // true fails at addView.
        View root = inflater.inflate(R.layout.activity_version, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityVersionBinding bind(View rootView) {
        // Each lookup records its id first so the failure message can name the missing view.
        int id;
        missingId: {
            id = R.id.txt_version;
            TextView txtVersion = (TextView) rootView.findViewById(id);
            if (txtVersion == null) {
                break missingId;
            }

            // The root must itself be a RelativeLayout, or the cast throws.
            return new ActivityVersionBinding((RelativeLayout) rootView, txtVersion);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
