/*
 * Gives typed access to the views of the layout_error_screen layout. Either inflate overload
 * creates the layout and passes its root to bind. bind finds four child views by id, throws on the
 * first one missing, and uses the root itself as the error screen container.
 */
package store.cloudiva.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import store.cloudiva.android.R;

/**
 * View binding for layout_error_screen.xml.
 */
public final class LayoutErrorScreenBinding implements ViewBinding {
    /**
     * Holds the same object as errorScreen, because bind passes the root for both.
     */
    private final LinearLayout rootView;

    /**
     * Each of these is confirmed non-null in bind before the binding is built.
     */
    public final Button       errorDemoBtn;
    public final Button       errorRetryBtn;
    /**
     * Not found by id; bind assigns the root view here, so R.id.errorScreen is never looked up.
     */
    public final LinearLayout errorScreen;
    public final TextView     errorSubtext;
    public final TextView     errorTitle;

    private LayoutErrorScreenBinding(LinearLayout rootView,
                                      Button errorDemoBtn, Button errorRetryBtn,
                                      LinearLayout errorScreen,
                                      TextView errorSubtext, TextView errorTitle) {
        this.rootView      = rootView;
        this.errorDemoBtn  = errorDemoBtn;
        this.errorRetryBtn = errorRetryBtn;
        this.errorScreen   = errorScreen;
        this.errorSubtext  = errorSubtext;
        this.errorTitle    = errorTitle;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() { return rootView; }

    @NonNull
    public static LayoutErrorScreenBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, leaving the root detached and without container layout
        // params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LayoutErrorScreenBinding inflate(@NonNull LayoutInflater inflater,
                                                    @Nullable ViewGroup parent,
                                                    boolean attachToParent) {
        // Giving the parent with false lets it supply layout params without attaching. A true
        // attachToParent then calls addView, so the parent must be non-null in that case.
        View root = inflater.inflate(R.layout.layout_error_screen, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LayoutErrorScreenBinding bind(@NonNull View view) {
        // Set inside each lookup call so that a failure reports the id that was just searched for.
        int id;
        Button errorDemoBtn   = ViewBindings.findChildViewById(view, id = R.id.errorDemoBtn);
        if (errorDemoBtn == null) throwMissingView(view, id);
        Button errorRetryBtn  = ViewBindings.findChildViewById(view, id = R.id.errorRetryBtn);
        if (errorRetryBtn == null) throwMissingView(view, id);
        // The error screen container is the root view itself
        LinearLayout errorScreen = (LinearLayout) view;
        TextView errorSubtext  = ViewBindings.findChildViewById(view, id = R.id.errorSubtext);
        if (errorSubtext == null) throwMissingView(view, id);
        TextView errorTitle    = ViewBindings.findChildViewById(view, id = R.id.errorTitle);
        if (errorTitle == null) throwMissingView(view, id);

        // The root is passed twice, so getRoot() and errorScreen return the same view. Hiding
        // errorScreen hides the whole screen.
        return new LayoutErrorScreenBinding(errorScreen,
                errorDemoBtn, errorRetryBtn,
                errorScreen, errorSubtext, errorTitle);
    }

    private static void throwMissingView(@NonNull View view, int id) {
        // Converts the numeric id into its resource name so the NullPointerException names the
        // missing view.
        String name = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + name);
    }
}
