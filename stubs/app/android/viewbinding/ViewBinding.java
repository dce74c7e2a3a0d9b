/*
 * Stand-in for view binding's ViewBinding in its support-library package, android.viewbinding,
 * which no registry here serves: the one member that the binding classes implement.
 */
package android.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
