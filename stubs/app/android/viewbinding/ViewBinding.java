/*
 * Stand-in for androidx.databinding:viewbinding's ViewBinding, which no registry here serves:
 * the one member that the binding classes implement.
 */
package android.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
