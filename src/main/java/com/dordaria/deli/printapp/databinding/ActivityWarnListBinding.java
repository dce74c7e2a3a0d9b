/*
 * Gives typed access to the activity_warn_list layout: a RelativeLayout root holding a ListView
 * and one text view. Inflation always goes through bind, which resolves listView before textView1
 * and builds the holder only when both are present.
 */
package com.dordaria.deli.printapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordaria.deli.printapp.R;

public final class ActivityWarnListBinding implements ViewBinding {
    private final RelativeLayout rootView;

    public final ListView listView;

    public final TextView textView1;

    private ActivityWarnListBinding(RelativeLayout rootView, ListView listView,
            TextView textView1) {
        this.rootView = rootView;
        this.listView = listView;
        this.textView1 = textView1;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ActivityWarnListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityWarnListBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_warn_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityWarnListBinding bind(View rootView) {
        // Each lookup records its id first so the failure message can name the missing view.
        int id;
        // The labeled block lets any failed lookup skip the constructor call and fall through to
        // the error path with id still set to that lookup's id.
        missingId: {
            id = R.id.listView;
            ListView listView = (ListView) rootView.findViewById(id);
            if (listView == null) {
                break missingId;
            }

            id = R.id.textView1;
            TextView textView1 = (TextView) rootView.findViewById(id);
            if (textView1 == null) {
                break missingId;
            }

            return new ActivityWarnListBinding((RelativeLayout) rootView, listView, textView1);
        }
        // getResourceName turns the numeric id into its full package:type/entry name, so the
        // message ends in id/textView1, for example, when that view is missing, rather than
        // showing a bare integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
