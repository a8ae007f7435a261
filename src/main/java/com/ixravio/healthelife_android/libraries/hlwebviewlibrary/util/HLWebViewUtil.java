package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.ixravio.healthelife_android.R;
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.error.ErrorView;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNavItem;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefQuickNavigation;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Helpers of the portal screens: the site's navigation kind, URLs, the full-screen loader and error view,
 * back navigation and the site definition's stored menus.
 */
public final class HLWebViewUtil {
    /**
     * The quick-nav tab ids, in order. There are two ids, so setUpBottomNavigation adds at most
     * two quick-nav tabs.
     */
    private static final int[] QUICK_NAV_ITEM_IDS = {R.id.first_custom_quick_nav_item_id, R.id.second_custom_quick_nav_item_id};

    private HLWebViewUtil() {}

    public static boolean doesAppUseNativeNavigation(Context context) {
        return HLSharePreference.getIsNativeNavEnabledBoolean(context);
    }

    public static boolean isContextEafApp(Context context) {
        return HLSharePreference.getIsEAFNavEnabledBoolean(context);
    }

    /** Native navigation built from the site definition: native navigation on, not EAF, new navigation not disabled. */
    public static boolean isMobileSiteDefApp(Context context) {
        // An EAF app is never a site definition app, even with native navigation on.
        return doesAppUseNativeNavigation(context) && !isContextEafApp(context)
                && !HLSharePreference.getIsNewNavDisabledBoolean(context);
    }

    /** The URL, or null when it can't be parsed. */
    public static URL getURL(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static boolean urlIsLoadable(String url) {
        // "about:blank" counts as not loadable, like null and "".
        return !TextUtils.isEmpty(url) && !"about:blank".equals(url);
    }

    /** Shows the full-screen loader over the screen with the given status, or updates its status. */
    public static void startQuickStartLoadingView(Activity activity, String statusText) {
        // The loader is looked up first, so repeated calls update the one loader instead of
        // stacking copies.
        View loader = activity.findViewById(R.id.quick_start_loader);
        if (loader == null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            // With attachToRoot false, content only supplies layout params. Adding the loader last
            // to content draws it above the screen's views.
            loader = LayoutInflater.from(activity).inflate(R.layout.quick_start_loader, content, false);
            content.addView(loader);
        }
        ((TextView) loader.findViewById(R.id.quick_start_loader_status)).setText(statusText);
    }

    public static void resetQuickStartLoaderView(Activity activity) {
        // Does nothing when no loader is shown.
        View loader = activity.findViewById(R.id.quick_start_loader);
        if (loader != null) {
            ((ViewGroup) loader.getParent()).removeView(loader);
        }
    }

    /** Shows an ErrorView in R.id.error_view_frame_layout; its button reports errorListenerKey to the activity. */
    public static void displayErrorView(Activity activity, String title, String message, String buttonText,
                                        String errorListenerKey) {
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .replace(R.id.error_view_frame_layout, ErrorView.newInstance(title, message, buttonText, errorListenerKey))
                .commitAllowingStateLoss();
    }

    /**
     * commitNow removes the fragment before this returns, so the frame is already empty for the
     * caller.
     */
    public static void resetErrorView(Activity activity) {
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        Fragment errorView = fragmentManager.findFragmentById(R.id.error_view_frame_layout);
        if (errorView != null) {
            fragmentManager.beginTransaction().remove(errorView).commitNowAllowingStateLoss();
        }
    }

    /**
     * Web back: the previous page when there is one (and leaving is not forced), otherwise leave the screen:
     * back to the app that opened it by an app link, or the task to the background.
     */
    public static void onWebViewBack(WebView webView, boolean forceLeave, Activity activity, boolean isConsumerSdkApplinkPresent) {
        // With forceLeave, the WebView's history is ignored.
        if (!forceLeave && webView.canGoBack()) {
            webView.goBack();
        } else if (isConsumerSdkApplinkPresent) {
            // finish() ends this screen so the app that opened it by app link is shown again.
            activity.finish();
        } else {
            // The whole task goes to the background; this activity and its WebView stay alive.
            activity.moveTaskToBack(true);
        }
    }

    /**
     * Each of these reads returns an empty list for a missing or unparsable menu, never null.
     */
    public static ArrayList<MobileSiteDefNavItem> getMobileSiteDefProfileNavItems(Context context) {
        return fromJson(HLSharePreference.getMobileSiteDefProfileNavItems(context), new TypeToken<ArrayList<MobileSiteDefNavItem>>() {}.getType());
    }

    public static ArrayList<MobileSiteDefNavItem> getMobileSiteDefPrimaryNavItems(Context context) {
        return fromJson(HLSharePreference.getMobileSiteDefPrimaryNavItems(context), new TypeToken<ArrayList<MobileSiteDefNavItem>>() {}.getType());
    }

    public static ArrayList<MobileSiteDefQuickNavigation> getMobileSiteDefQuickNavItems(Context context) {
        return fromJson(HLSharePreference.getMobileSiteDefQuickNavItems(context), new TypeToken<ArrayList<MobileSiteDefQuickNavigation>>() {}.getType());
    }

    /**
     * Builds the site definition's bottom bar: Home, up to two quick-nav tabs, Menu; the screen (context) handles
     * its taps. Returns the quick-nav tabs' item ids with the pages they open.
     */
    public static HashMap<Integer, String> setUpBottomNavigation(BottomNavigationView navigation,
                                                                 List<MobileSiteDefQuickNavigation> quickNavItems, Context context) {
        HashMap<Integer, String> quickNavUrls = new HashMap<>();
        Menu menu = navigation.getMenu();
        // The menu is cleared first so repeated calls don't add items twice.
        menu.clear();
        // The order values are Home 0, quick-nav 1 and 2, Menu 3, so Menu stays last even with
        // fewer quick-nav tabs.
        menu.add(Menu.NONE, R.id.btm_navigation_home, 0, R.string.home).setIcon(R.drawable.nav_home);
        // Quick-nav items beyond the second are dropped. An empty list gives only Home and Menu,
        // and an empty map is returned.
        for (int i = 0; i < quickNavItems.size() && i < QUICK_NAV_ITEM_IDS.length; i++) {
            MobileSiteDefQuickNavigation item = quickNavItems.get(i);
            menu.add(Menu.NONE, QUICK_NAV_ITEM_IDS[i], i + 1, item.getLabel()).setIcon(R.drawable.nav_quick);
            quickNavUrls.put(QUICK_NAV_ITEM_IDS[i], item.getUri());
        }
        menu.add(Menu.NONE, R.id.btm_navigation_menu, 3, R.string.btm_nav_menu).setIcon(R.drawable.nav_menu);
        // When the context doesn't implement the listener, no listener is set, so a tap only
        // changes the selection.
        if (context instanceof BottomNavigationView.OnNavigationItemSelectedListener) {
            navigation.setOnNavigationItemSelectedListener((BottomNavigationView.OnNavigationItemSelectedListener) context);
        }
        navigation.setVisibility(View.VISIBLE);
        return quickNavUrls;
    }

    /**
     * The Type must describe an ArrayList<T>; Gson does not check it against T.
     */
    private static <T> ArrayList<T> fromJson(String json, Type type) {
        try {
            ArrayList<T> items = TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, type);
            return items != null ? items : new ArrayList<>();
        } catch (JsonParseException e) {
            return new ArrayList<>();
        }
    }
}
