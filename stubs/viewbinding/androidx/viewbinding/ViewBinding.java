// Stand-in for androidx.viewbinding's ViewBinding, which no registry here serves: only what the
// app's bindings use.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A binding of one inflated layout. */
public interface ViewBinding {
    @NonNull
    View getRoot();
}
