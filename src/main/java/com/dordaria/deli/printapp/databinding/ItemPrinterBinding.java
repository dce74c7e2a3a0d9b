/*
 * Binds the item_printer layout: a RelativeLayout root with a delete button, two image views and
 * two text views. Both inflate overloads end in bind, which also accepts a view inflated
 * elsewhere. bind resolves the five children in declaration order, from btnDelete to
 * printerStatus, and creates the holder only when every lookup finds a view; otherwise it throws a
 * NullPointerException naming the first missing id.
 */
package com.dordaria.deli.printapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordaria.deli.printapp.R;

public final class ItemPrinterBinding implements ViewBinding {
    private final RelativeLayout rootView;

    public final Button btnDelete;

    public final ImageView icon;

    public final ImageView printerIcon;

    public final TextView printerName;

    public final TextView printerStatus;

    private ItemPrinterBinding(RelativeLayout rootView, Button btnDelete,
            ImageView icon, ImageView printerIcon, TextView printerName,
            TextView printerStatus) {
        this.rootView = rootView;
        this.btnDelete = btnDelete;
        this.icon = icon;
        this.printerIcon = printerIcon;
        this.printerName = printerName;
        this.printerStatus = printerStatus;
    }

    @Override
    public RelativeLayout getRoot() {
        return rootView;
    }

    public static ItemPrinterBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated with attachToParent false and attached afterwards only on request, so
     * a parent can supply layout params alone. Attaching with a null parent fails at addView.
     */
    public static ItemPrinterBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_printer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemPrinterBinding bind(View rootView) {
        // Each lookup records its id first so the failure message can name the missing view.
        int id;
        missingId: {
            id = R.id.btnDelete;
            Button btnDelete = (Button) rootView.findViewById(id);
            if (btnDelete == null) {
                break missingId;
            }

            // icon and printerIcon are separate ids, both cast to ImageView, so both must be
            // present and of that type.
            id = R.id.icon;
            ImageView icon = (ImageView) rootView.findViewById(id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.printerIcon;
            ImageView printerIcon = (ImageView) rootView.findViewById(id);
            if (printerIcon == null) {
                break missingId;
            }

            id = R.id.printerName;
            TextView printerName = (TextView) rootView.findViewById(id);
            if (printerName == null) {
                break missingId;
            }

            id = R.id.printerStatus;
            TextView printerStatus = (TextView) rootView.findViewById(id);
            if (printerStatus == null) {
                break missingId;
            }

            return new ItemPrinterBinding((RelativeLayout) rootView, btnDelete, icon, printerIcon,
                    printerName, printerStatus);
        }
        // Example: with icon missing, btnDelete has already been found and id is R.id.icon. The
        // exception names icon's resource, and the remaining three ids are not searched.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
