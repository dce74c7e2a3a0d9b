/*
 * Wraps the user_guide layout, whose root must be a LinearLayout holding a WebView with id
 * webView. Callers either inflate the layout through inflate, which ends in bind, or pass an
 * existing view to bind. bind looks up the WebView once and keeps both references, so later code
 * reaches them without further lookups.
 */
package com.dordaria.deli.printapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dordaria.deli.printapp.R;

public final class UserGuideBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final WebView webView;

    private UserGuideBinding(
            @NonNull LinearLayout rootView,
            @NonNull WebView webView
    ) {
        this.rootView = rootView;
        this.webView = webView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static UserGuideBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static UserGuideBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflated without attaching, so parent only supplies layout parameters; the view is
        // attached explicitly just below when attachToParent is true.
        View root = inflater.inflate(R.layout.user_guide, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static UserGuideBinding bind(@NonNull View rootView) {
        int id;
        missingId:
        {
            id = R.id.webView;
            WebView webView = rootView.findViewById(id);
            if (webView == null) {
                // A missing WebView jumps out of the labeled block to the code that names the
                // absent id and throws.
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a LinearLayout.
            return new UserGuideBinding(
                    (LinearLayout) rootView,
                    webView
            );
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
