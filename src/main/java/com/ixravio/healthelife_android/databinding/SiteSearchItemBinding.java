/*
 * Gives direct typed access to the views of one site search row, so callers do not repeat
 * findViewById lookups. inflate builds the row from R.layout.site_search_item and passes it to
 * bind, which looks each view up by id once and keeps it in a final field; getRoot returns the
 * row's top view.
 */
package com.ixravio.healthelife_android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixravio.healthelife_android.R;

/**
 * View binding of res/layout/site_search_item.xml, written by hand in the generated form (no Android Gradle
 * plugin here).
 */
public final class SiteSearchItemBinding {
    private final LinearLayout rootView;
    public final TextView title;
    public final TextView baseUrl;
    public final TextView primarySite;
    public final TextView deleteButton;
    public final TextView downloadButton;
    public final TextView arrow;

    private SiteSearchItemBinding(LinearLayout rootView, TextView title, TextView baseUrl, TextView primarySite,
                                  TextView deleteButton, TextView downloadButton, TextView arrow) {
        this.rootView = rootView;
        this.title = title;
        this.baseUrl = baseUrl;
        this.primarySite = primarySite;
        this.deleteButton = deleteButton;
        this.downloadButton = downloadButton;
        this.arrow = arrow;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static SiteSearchItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The row is inflated detached and added afterwards, so the returned view is always the
        // row itself; parent may be null only when attachToParent is false.
        View root = inflater.inflate(R.layout.site_search_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SiteSearchItemBinding bind(View rootView) {
        // The layout's root must be a LinearLayout or this cast throws; an id absent from the
        // layout leaves its field null.
        return new SiteSearchItemBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.title),
                rootView.findViewById(R.id.base_url),
                rootView.findViewById(R.id.primary_site),
                rootView.findViewById(R.id.delete_button),
                rootView.findViewById(R.id.download_button),
                rootView.findViewById(R.id.arrow));
    }
}
