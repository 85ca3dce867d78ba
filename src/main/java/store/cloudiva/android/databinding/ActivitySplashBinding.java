/*
 * Gives typed access to the seven child views of the activity_splash layout. Either inflate
 * overload creates the layout and passes its root to bind. bind finds each view by id in turn,
 * throws on the first one missing, and builds the binding with the root cast to LinearLayout. A
 * binding therefore exists only when every field is set, and getRoot returns the root that was
 * passed in.
 */
package store.cloudiva.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import store.cloudiva.android.R;

/**
 * View binding for activity_splash.xml.
 */
public final class ActivitySplashBinding implements ViewBinding {
    /**
     * Holds the inflated root. The cast in bind means the layout root must be a LinearLayout or
     * binding fails with a ClassCastException.
     */
    private final LinearLayout rootView;

    /**
     * Declared as plain View, so any view type with this id satisfies the lookup.
     */
    public final View       glowRing;
    public final FrameLayout logoContainer;
    public final TextView   splashAiTag;
    public final TextView   splashBrandName;
    public final TextView   splashDotStore;
    public final ImageView  splashIcon;
    public final TextView   splashLoadingText;

    /**
     * Reached only from bind, after each child reference has been checked for null.
     */
    private ActivitySplashBinding(LinearLayout rootView,
                                   View glowRing,
                                   FrameLayout logoContainer,
                                   TextView splashAiTag,
                                   TextView splashBrandName,
                                   TextView splashDotStore,
                                   ImageView splashIcon,
                                   TextView splashLoadingText) {
        this.rootView           = rootView;
        this.glowRing           = glowRing;
        this.logoContainer      = logoContainer;
        this.splashAiTag        = splashAiTag;
        this.splashBrandName    = splashBrandName;
        this.splashDotStore     = splashDotStore;
        this.splashIcon         = splashIcon;
        this.splashLoadingText  = splashLoadingText;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() { return rootView; }

    @NonNull
    public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
        // Shortcut for inflating without a parent; the root is returned detached and without
        // container layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup parent,
                                                 boolean attachToParent) {
        // The parent only supplies layout params here, because false is passed to the inflater.
        // When attachToParent is true, the root is added by hand, which requires a non-null
        // parent.
        View root = inflater.inflate(R.layout.activity_splash, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySplashBinding bind(@NonNull View view) {
        // Holds the id of the current lookup, set inside each call, so a failure message names
        // exactly the view that was not found.
        int id;
        View glowRing          = ViewBindings.findChildViewById(view, id = R.id.glowRing);
        if (glowRing == null) throwMissingView(view, id);
        FrameLayout logoContainer = ViewBindings.findChildViewById(view, id = R.id.logoContainer);
        if (logoContainer == null) throwMissingView(view, id);
        TextView splashAiTag   = ViewBindings.findChildViewById(view, id = R.id.splashAiTag);
        if (splashAiTag == null) throwMissingView(view, id);
        TextView splashBrandName = ViewBindings.findChildViewById(view, id = R.id.splashBrandName);
        if (splashBrandName == null) throwMissingView(view, id);
        TextView splashDotStore  = ViewBindings.findChildViewById(view, id = R.id.splashDotStore);
        if (splashDotStore == null) throwMissingView(view, id);
        ImageView splashIcon   = ViewBindings.findChildViewById(view, id = R.id.splashIcon);
        if (splashIcon == null) throwMissingView(view, id);
        TextView splashLoadingText = ViewBindings.findChildViewById(view, id = R.id.splashLoadingText);
        if (splashLoadingText == null) throwMissingView(view, id);

        // The root is cast rather than looked up, so its own id is never checked.
        return new ActivitySplashBinding((LinearLayout) view,
                glowRing, logoContainer,
                splashAiTag, splashBrandName, splashDotStore,
                splashIcon, splashLoadingText);
    }

    private static void throwMissingView(@NonNull View view, int id) {
        // A missing view is reported as a NullPointerException that carries the readable resource
        // name of its id.
        String name = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + name);
    }
}
