/*
 * Wraps the activity_set_overlay layout, whose only exposed view is its ConstraintLayout root,
 * with the same inflate and bind entry points as the other layouts but no child lookups.
 */
package com.dordaria.deli.printapp.databinding;

import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;

import com.dordaria.deli.printapp.R;

public final class ActivitySetOverlayBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    private ActivitySetOverlayBinding(ConstraintLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ActivitySetOverlayBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivitySetOverlayBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_set_overlay, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivitySetOverlayBinding bind(View rootView) {
        // With no child lookups to fail, a null root is the only case checked, and the message
        // names the argument rather than a resource id.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // The cast fails if the view passed in is not a ConstraintLayout.
        return new ActivitySetOverlayBinding((ConstraintLayout) rootView);
    }
}
