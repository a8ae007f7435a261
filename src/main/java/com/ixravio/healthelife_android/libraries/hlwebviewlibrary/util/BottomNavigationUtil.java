/*
 * Static helpers for a Material bottom navigation bar. They tint item icons and labels by checked
 * state, find an item's icon by a depth-first search of its view, and re-enable a menu item by id.
 * The class holds no state, and its private constructor stops it being instantiated.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.HLThemingUtil;

public final class BottomNavigationUtil {
    private BottomNavigationUtil() {}

    /** The checked item in the site's primary colour, the others grey. */
    public static void setNavMenuItemThemeColors(BottomNavigationView navigation, Context context) {
        // A ColorStateList picks the first state set that matches. The checked set must come
        // first: the empty set matches every item, so placed first it would make every item grey.
        ColorStateList colors = new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{HLThemingUtil.getBrandedPrimaryColor(context), Color.GRAY});
        navigation.setItemIconTintList(colors);
        // The same list is used for the labels, so each tab's label changes colour together with
        // its icon.
        navigation.setItemTextColor(colors);
    }

    public static ImageView getIconViewFromMenuItem(BottomNavigationView navigation, MenuItem item) {
        // The bar gives each item's view the menu item's id. If no view has that id, the method
        // returns null instead of searching.
        View itemView = navigation.findViewById(item.getItemId());
        return itemView == null ? null : findImageView(itemView);
    }

    /** Enables the item; the selection stays the navigation view's, which its caller reads to learn the tab shown. */
    public static void activateButton(BottomNavigationView navigation, int itemId) {
        MenuItem item = navigation.getMenu().findItem(itemId);
        // An unknown id does nothing.
        if (item != null) {
            item.setEnabled(true);
        }
    }

    /**
     * Searches the children in order, depth first, and returns the first ImageView found. It
     * returns null when the subtree holds none.
     */
    private static ImageView findImageView(View view) {
        if (view instanceof ImageView) return (ImageView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ImageView found = findImageView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
