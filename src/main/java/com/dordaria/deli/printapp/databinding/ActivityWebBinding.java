/*
 * Binds the activity_web layout, exposing a loading text view and a WebView under a RelativeLayout
 * root. Callers inflate through either overload, both ending in bind, or bind a view they already
 * hold. bind checks loading first, then webView, and throws naming whichever is missing first.
 */
package com.dordaria.deli.printapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordaria.deli.printapp.R;

public final class ActivityWebBinding implements ViewBinding {
    private final RelativeLayout rootView;

    public final TextView loading;

    public final WebView webView;

    private ActivityWebBinding(RelativeLayout rootView, TextView loading,
            WebView webView) {
        this.rootView = rootView;
        this.loading = loading;
        this.webView = webView;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ActivityWebBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent may be null only when attachToParent is false, since attaching calls addView on it.
     */
    public static ActivityWebBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_web, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityWebBinding bind(View rootView) {
        // Each lookup records its id first so the failure message can name the missing view.
        int id;
        missingId: {
            id = R.id.loading;
            TextView loading = (TextView) rootView.findViewById(id);
            if (loading == null) {
                break missingId;
            }

            id = R.id.webView;
            // findViewById searches the whole subtree under rootView, so webView need not be a
            // direct child. A view with this id of another type makes the cast throw.
            WebView webView = (WebView) rootView.findViewById(id);
            if (webView == null) {
                break missingId;
            }

            return new ActivityWebBinding((RelativeLayout) rootView, loading, webView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
