/*
 * Binds the views of the activity_main layout to typed fields so callers can reach them without
 * looking them up again. Both inflate overloads build the layout and hand its root to bind. bind
 * finds eight child views by id, stops at the first one missing, casts the root to LinearLayout
 * and passes everything to the private constructor, so every field of a returned binding is set.
 */
package store.cloudiva.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import store.cloudiva.android.R;

/**
 * View binding for activity_main.xml.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * bind casts the inflated root to LinearLayout, so a layout whose root is any other view type
     * fails with a ClassCastException.
     */
    private final LinearLayout rootView;

    /**
     * Each reference is checked non-null in bind before construction, so callers need no null
     * checks on these fields.
     */
    public final Button            btnToggleSync;
    public final Button            btnViewFolders;
    public final ProgressBar       progressBar;
    public final LinearLayout      syncBanner;
    public final TextView          syncBannerText;
    public final View              syncIndicatorDot;
    public final MaterialToolbar   topAppBar;
    public final WebView           webView;

    /**
     * Private so that the only way to get an instance is through bind, which has already checked
     * each child view.
     */
    private ActivityMainBinding(LinearLayout rootView,
                                Button btnToggleSync, Button btnViewFolders,
                                ProgressBar progressBar, LinearLayout syncBanner,
                                TextView syncBannerText, View syncIndicatorDot,
                                MaterialToolbar topAppBar, WebView webView) {
        this.rootView = rootView;
        this.btnToggleSync     = btnToggleSync;
        this.btnViewFolders    = btnViewFolders;
        this.progressBar       = progressBar;
        this.syncBanner        = syncBanner;
        this.syncBannerText    = syncBannerText;
        this.syncIndicatorDot  = syncIndicatorDot;
        this.topAppBar         = topAppBar;
        this.webView           = webView;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() { return rootView; }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and stays
        // detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                               @Nullable ViewGroup parent,
                                               boolean attachToParent) {
        // The parent is passed with attach set to false so the inflater can build layout params
        // from it without attaching. Attaching is done by hand below, so bind sees the same root
        // either way. With attachToParent true, parent must be non-null because addView is called
        // on it.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View view) {
        // id is assigned inside each lookup call, so when a view is absent throwMissingView
        // reports the id of that same lookup. Only the first missing view in this order is named.
        int id;
        Button btnToggleSync    = ViewBindings.findChildViewById(view, id = R.id.btnToggleSync);
        if (btnToggleSync == null) throwMissingView(view, id);
        Button btnViewFolders   = ViewBindings.findChildViewById(view, id = R.id.btnViewFolders);
        if (btnViewFolders == null) throwMissingView(view, id);
        ProgressBar progressBar = ViewBindings.findChildViewById(view, id = R.id.progressBar);
        if (progressBar == null) throwMissingView(view, id);
        LinearLayout syncBanner = ViewBindings.findChildViewById(view, id = R.id.syncBanner);
        if (syncBanner == null) throwMissingView(view, id);
        TextView syncBannerText = ViewBindings.findChildViewById(view, id = R.id.syncBannerText);
        if (syncBannerText == null) throwMissingView(view, id);
        View syncIndicatorDot   = ViewBindings.findChildViewById(view, id = R.id.syncIndicatorDot);
        if (syncIndicatorDot == null) throwMissingView(view, id);
        MaterialToolbar topAppBar = ViewBindings.findChildViewById(view, id = R.id.topAppBar);
        if (topAppBar == null) throwMissingView(view, id);
        WebView webView         = ViewBindings.findChildViewById(view, id = R.id.webView);
        if (webView == null) throwMissingView(view, id);

        return new ActivityMainBinding((LinearLayout) view,
                btnToggleSync, btnViewFolders, progressBar,
                syncBanner, syncBannerText, syncIndicatorDot,
                topAppBar, webView);
    }

    private static void throwMissingView(@NonNull View view, int id) {
        // getResourceName turns the numeric id into its readable resource name for the message.
        String name = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + name);
    }
}
