/*
 * Keeps the app's settings as static typed getters and setters over one private SharedPreferences
 * file, each pair sharing a key constant declared below. Every call reopens the file through prefs
 * and writes with apply, so a value set is visible to later reads in the process at once while the
 * disk write finishes in the background. Most values are stored as given. Three keys work
 * differently: the device id is created on first read, the onboarding flag is keyed per base URL,
 * and the server URL falls back to the build's value. Removing a key and storing null give the
 * same result on later reads.
 */
package com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixravio.healthelife_android.BuildConfig;

import java.util.Set;
import java.util.UUID;

/**
 * The app's stored settings, all in one SharedPreferences file. Strings read back "" when never
 * stored (callers call isEmpty() on them), booleans false unless noted.
 */
public final class HLSharePreference {

    /**
     * Renaming the file opens a different, empty store, so every setting below would read back as
     * its default.
     */
    private static final String FILE = "hl_shared_preferences";

    /**
     * These key strings are what is on disk; changing one loses the value already stored under the
     * old key.
     */
    private static final String SELECTED_SITE_MODEL = "selected_site_model";
    private static final String SELECTED_SITE_REALM_ID = "selected_site_realm_id";
    /**
     * Stored as a string set, not a string, so only getStringSet and putStringSet may touch this
     * key.
     */
    private static final String VISITED_SITES = "visited_sites";
    private static final String HL_MOBILE_SERVER_URL = "hl_mobile_server_url";
    private static final String DEVICE_ID = "device_id";
    /**
     * A prefix, not a whole key: the site's base URL is appended, so a base URL of "siteA" gives
     * the key "onboarding_alert_shown_siteA" and each site keeps its own flag.
     */
    private static final String ONBOARDING_ALERT_SHOWN = "onboarding_alert_shown_";
    private static final String INTENT_URL = "intent_url";
    private static final String IS_SINGLE_SITE_APP = "is_single_site_app";
    private static final String QUICK_START_IMAGE_VIEW_WIDTH = "quick_start_image_view_width";
    private static final String ZONE_PREFIX = "zone_prefix";
    private static final String REGION = "region";
    private static final String DISABLE_ACCOUNT_DELETION = "disable_account_deletion";
    private static final String BRANDED_PRIMARY_COLOR = "branded_primary_color";
    private static final String BRANDED_SECONDARY_COLOR = "branded_secondary_color";
    private static final String BRANDED_ACCENT_COLOR = "branded_accent_color";
    private static final String BRANDED_QUICK_START_COLOR = "branded_quick_start_color";
    private static final String IS_EAF_NAV_ENABLED = "is_eaf_nav_enabled";
    private static final String IS_NATIVE_NAV_ENABLED = "is_native_nav_enabled";
    private static final String IS_NEW_NAV_DISABLED = "is_new_nav_disabled";
    private static final String QS_BIOMETRIC_ENABLED = "qs_biometric_enabled";
    private static final String CONSUMER_NOTIFICATION_SERVICE_ENABLED = "consumer_notification_service_enabled";
    private static final String BASE_WEB_URL = "base_web_url";
    private static final String SESSION_COOKIE = "session_cookie";
    private static final String MESSAGING_SESSION_COOKIE = "messaging_session_cookie";
    private static final String IQH_CSRF_COOKIE = "iqh_csrf_cookie";
    private static final String SUPPORT_ID = "support_id";
    private static final String IXRAVIO_APP_ID = "ixravio_app_id";
    private static final String IXRAVIO_APP_VERSION = "ixravio_app_version";
    private static final String PUSH_REGISTRATION_HOST = "push_registration_host";
    private static final String MOBILE_SITE_DEF_LOGO_URL = "mobile_site_def_logo_url";
    private static final String MOBILE_SITE_DEF_PROFILE_NAV_ITEMS = "mobile_site_def_profile_nav_items";
    private static final String MOBILE_SITE_DEF_PRIMARY_NAV_ITEMS = "mobile_site_def_primary_nav_items";
    private static final String MOBILE_SITE_DEF_QUICK_NAV_ITEMS = "mobile_site_def_quick_nav_items";
    private static final String MOBILE_SITE_DEF_TENANT_KEY = "mobile_site_def_tenant_key";
    private static final String PRIMARY_NAV_ITEMS = "primary_nav_items";
    private static final String PROFILE_NAV_ITEMS = "profile_nav_items";
    private static final String NOTIFICATION_BADGE_COUNT = "notification_badge_count";
    private static final String ALLOW_PUSH_NOTIFICATION = "allow_push_notification";
    private static final String SENSITIVE_MESSAGING_DIALOG_FLAG = "sensitive_messaging_dialog_flag";

    /**
     * No instances; everything is static and takes the Context on each call.
     */
    private HLSharePreference() {}

    /**
     * getSharedPreferences returns the same shared object for the same name within a process, so
     * calling this on every access costs a lookup, not a file load, and any Context of the app
     * reaches the same file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key) {
        // A key stored as "" and a key never stored both return "", so callers cannot tell them
        // apart.
        return prefs(context).getString(key, "");
    }

    // A null value removes the key, so it reads back as "".
    private static void putString(Context context, String key, String value) {
        // Each setter opens its own editor, so two setters called in a row are two separate
        // writes, not one atomic change.
        prefs(context).edit().putString(key, value).apply();
    }

    private static boolean getBoolean(Context context, String key, boolean defaultValue) {
        // defaultValue is returned only when the key is absent; a key written with another type
        // makes the read throw ClassCastException, so each key must keep one type.
        return prefs(context).getBoolean(key, defaultValue);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static void remove(Context context, String key) {
        // After removal the string getters return "" and the boolean getters their default.
        prefs(context).edit().remove(key).apply();
    }

    /**
     * The value is stored and returned as given; it is not parsed here.
     */
    public static String getSelectedSiteModel(Context context) { return getString(context, SELECTED_SITE_MODEL); }
    public static void setSelectedSiteModel(String json, Context context) { putString(context, SELECTED_SITE_MODEL, json); }

    public static String getSelectedSiteRealmID(Context context) { return getString(context, SELECTED_SITE_REALM_ID); }
    public static void setSelectedSiteRealmId(String realmId, Context context) { putString(context, SELECTED_SITE_REALM_ID, realmId); }

    /** Null when no visited sites were ever stored. */
    public static Set<String> getVisitedSites(Context context) { return prefs(context).getStringSet(VISITED_SITES, null); }
    /**
     * Pass a fresh set rather than changing the one getVisitedSites returned, because
     * SharedPreferences does not allow the returned set to be modified and may not save changes
     * made to it.
     */
    public static void setVisitedSites(Set<String> sites, Context context) { prefs(context).edit().putStringSet(VISITED_SITES, sites).apply(); }

    /** The mobile server the app talks to: the stored one, else the build's. */
    public static String getHLMobileServerUrl(Context context) {
        // Unlike the other strings, a missing key gives BuildConfig.HL_MOBILE_SERVER_URL rather
        // than "", so setHLMobileServerUrl(null, context) removes the key and brings back the
        // build's server.
        return prefs(context).getString(HL_MOBILE_SERVER_URL, BuildConfig.HL_MOBILE_SERVER_URL);
    }
    public static void setHLMobileServerUrl(String url, Context context) { putString(context, HL_MOBILE_SERVER_URL, url); }

    /** A random id made on first read and kept from then on. */
    public static String getDeviceId(Context context) {
        String deviceId = getString(context, DEVICE_ID);
        // Empty means no id was stored yet; the new value is a random UUID in its standard
        // 36-character text form, hex digits grouped 8-4-4-4-12 with hyphens.
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            // Storing it makes every later call return the same id until the preferences file is
            // cleared.
            putString(context, DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    public static boolean getHasOnboardingAlertShown(String baseUrl, Context context) {
        // Default false, so each base URL counts as not yet shown until the setter stores true for
        // it; a null baseUrl yields the key ending in "null".
        return getBoolean(context, ONBOARDING_ALERT_SHOWN + baseUrl, false);
    }
    public static void setHasOnboardingAlertShown(String baseUrl, Context context, boolean shown) {
        putBoolean(context, ONBOARDING_ALERT_SHOWN + baseUrl, shown);
    }

    public static String getIntentUrl(Context context) { return getString(context, INTENT_URL); }
    public static void setIntentUrl(String url, Context context) { putString(context, INTENT_URL, url); }

    /**
     * Reads false until setIsSingleSiteApp stores true, and again after the file is cleared.
     */
    public static boolean getIsSingleSiteApp(Context context) { return getBoolean(context, IS_SINGLE_SITE_APP, false); }
    public static void setIsSingleSiteApp(boolean singleSite, Context context) { putBoolean(context, IS_SINGLE_SITE_APP, singleSite); }

    public static void setQuickStartImageViewWidth(int width, Context context) {
        // Stored as an int under its own key; reading it back as a string or boolean would throw
        // ClassCastException.
        prefs(context).edit().putInt(QUICK_START_IMAGE_VIEW_WIDTH, width).apply();
    }

    public static void setZonePrefix(String zonePrefix, Context context) { putString(context, ZONE_PREFIX, zonePrefix); }

    public static void setRegion(String region, Context context) { putString(context, REGION, region); }

    /**
     * Reads false until true is stored, and again after the file is cleared.
     */
    public static boolean getDisableAccountDeletion(Context context) { return getBoolean(context, DISABLE_ACCOUNT_DELETION, false); }
    public static void setDisableAccountDeletion(Context context, boolean disable) { putBoolean(context, DISABLE_ACCOUNT_DELETION, disable); }

    /**
     * HLThemingUtil treats "" as no branded colour and uses the app's default; any other value
     * goes to Color.parseColor, so it must be a form that accepts, such as "#RRGGBB", or reading
     * the colour throws IllegalArgumentException.
     */
    public static String getBrandedPrimaryColor(Context context) { return getString(context, BRANDED_PRIMARY_COLOR); }
    public static void setBrandedPrimaryColor(String color, Context context) { putString(context, BRANDED_PRIMARY_COLOR, color); }

    public static String getBrandedSecondaryColor(Context context) { return getString(context, BRANDED_SECONDARY_COLOR); }
    public static void setBrandedSecondaryColor(String color, Context context) { putString(context, BRANDED_SECONDARY_COLOR, color); }

    public static String getBrandedAccentColor(Context context) { return getString(context, BRANDED_ACCENT_COLOR); }
    public static void setBrandedAccentColor(String color, Context context) { putString(context, BRANDED_ACCENT_COLOR, color); }

    public static String getBrandedQuickStartColor(Context context) { return getString(context, BRANDED_QUICK_START_COLOR); }
    /**
     * Same rules as the other branded colours; HLThemingUtil reads this one as the quick start
     * colour.
     */
    public static void setBrandedQuickstartColor(String color, Context context) { putString(context, BRANDED_QUICK_START_COLOR, color); }

    public static boolean getIsEAFNavEnabledBoolean(Context context) { return getBoolean(context, IS_EAF_NAV_ENABLED, false); }
    public static void setIsEAFNavEnabledBoolean(boolean enabled, Context context) { putBoolean(context, IS_EAF_NAV_ENABLED, enabled); }

    public static boolean getIsNativeNavEnabledBoolean(Context context) { return getBoolean(context, IS_NATIVE_NAV_ENABLED, false); }
    public static void setIsNativeNavEnabledBoolean(boolean enabled, Context context) { putBoolean(context, IS_NATIVE_NAV_ENABLED, enabled); }

    /**
     * This key is phrased as a disabled flag, so its false default means not disabled, the reverse
     * sense of the two enabled flags above.
     */
    public static boolean getIsNewNavDisabledBoolean(Context context) { return getBoolean(context, IS_NEW_NAV_DISABLED, false); }
    public static void setIsNewNavDisabledBoolean(boolean disabled, Context context) { putBoolean(context, IS_NEW_NAV_DISABLED, disabled); }

    /**
     * Default false like the other feature flags, so an unset flag reads as off.
     */
    public static boolean getQSBiometricEnabledBoolean(Context context) { return getBoolean(context, QS_BIOMETRIC_ENABLED, false); }
    public static void setQSBiometricEnabledBoolean(boolean enabled, Context context) { putBoolean(context, QS_BIOMETRIC_ENABLED, enabled); }

    public static boolean getConsumerNotificationServiceEnabledBoolean(Context context) {
        return getBoolean(context, CONSUMER_NOTIFICATION_SERVICE_ENABLED, false);
    }
    public static void setConsumerNotificationServiceEnabledBoolean(boolean enabled, Context context) {
        putBoolean(context, CONSUMER_NOTIFICATION_SERVICE_ENABLED, enabled);
    }

    /**
     * Stored as given, with no check that it is a URL; "" means none stored.
     */
    public static String getBaseWebUrl(Context context) { return getString(context, BASE_WEB_URL); }
    public static void setBaseWebUrl(String url, Context context) { putString(context, BASE_WEB_URL, url); }

    public static String getSessionCookie(Context context) { return getString(context, SESSION_COOKIE); }
    public static void setSessionCookie(String cookie, Context context) { putString(context, SESSION_COOKIE, cookie); }
    /**
     * Clearing removes the key, so the getter then returns "", the same as never setting it.
     */
    public static void clearSessionCookie(Context context) { remove(context, SESSION_COOKIE); }

    public static String getMessagingSessionCookie(Context context) { return getString(context, MESSAGING_SESSION_COOKIE); }
    public static void setMessagingSessionCookie(String cookie, Context context) { putString(context, MESSAGING_SESSION_COOKIE, cookie); }
    public static void clearMessagingSessionCookie(Context context) { remove(context, MESSAGING_SESSION_COOKIE); }

    public static String getIqhCsrfCookie(Context context) { return getString(context, IQH_CSRF_COOKIE); }
    public static void setIqhCsrfCookie(String cookie, Context context) { putString(context, IQH_CSRF_COOKIE, cookie); }
    public static void clearIqhCsrfCookie(Context context) { remove(context, IQH_CSRF_COOKIE); }

    /**
     * Removes the key entirely rather than storing "".
     */
    public static void clearSupportId(Context context) { remove(context, SUPPORT_ID); }

    public static String getIxravioAppID(Context context) { return getString(context, IXRAVIO_APP_ID); }
    public static void setIxravioAppID(String appId, Context context) { putString(context, IXRAVIO_APP_ID, appId); }

    public static String getIxravioAppVersion(Context context) { return getString(context, IXRAVIO_APP_VERSION); }
    public static void setIxravioAppVersion(String version, Context context) { putString(context, IXRAVIO_APP_VERSION, version); }

    /**
     * Kept as given; "" means no push registration host has been stored.
     */
    public static String getPushRegistrationHost(Context context) { return getString(context, PUSH_REGISTRATION_HOST); }
    public static void setPushRegistrationHost(String host, Context context) { putString(context, PUSH_REGISTRATION_HOST, host); }

    public static String getMobileSiteDefLogoUrl(Context context) { return getString(context, MOBILE_SITE_DEF_LOGO_URL); }
    public static void setMobileSiteDefLogoUrl(String url, Context context) { putString(context, MOBILE_SITE_DEF_LOGO_URL, url); }

    /**
     * The nav item values, like the others, are stored as single strings; any structure inside
     * them is not parsed here.
     */
    public static String getMobileSiteDefProfileNavItems(Context context) { return getString(context, MOBILE_SITE_DEF_PROFILE_NAV_ITEMS); }
    public static void setMobileSiteDefProfileNavItems(String json, Context context) { putString(context, MOBILE_SITE_DEF_PROFILE_NAV_ITEMS, json); }

    public static String getMobileSiteDefPrimaryNavItems(Context context) { return getString(context, MOBILE_SITE_DEF_PRIMARY_NAV_ITEMS); }
    public static void setMobileSiteDefPrimaryNavItems(String json, Context context) { putString(context, MOBILE_SITE_DEF_PRIMARY_NAV_ITEMS, json); }

    public static String getMobileSiteDefQuickNavItems(Context context) { return getString(context, MOBILE_SITE_DEF_QUICK_NAV_ITEMS); }
    public static void setMobileSiteDefQuickNavItems(String json, Context context) { putString(context, MOBILE_SITE_DEF_QUICK_NAV_ITEMS, json); }

    public static String getMobileSiteDefTenantKey(Context context) { return getString(context, MOBILE_SITE_DEF_TENANT_KEY); }
    public static void setMobileSiteDefTenantKey(String tenantKey, Context context) { putString(context, MOBILE_SITE_DEF_TENANT_KEY, tenantKey); }

    public static String getPrimaryNavItems(Context context) { return getString(context, PRIMARY_NAV_ITEMS); }
    public static void setPrimaryNavItems(String json, Context context) { putString(context, PRIMARY_NAV_ITEMS, json); }

    public static String getProfileNavItems(Context context) { return getString(context, PROFILE_NAV_ITEMS); }
    public static void setProfileNavItems(String json, Context context) { putString(context, PROFILE_NAV_ITEMS, json); }

    /**
     * Defaults to 0 when never stored; the count is stored as given, so a negative value is kept.
     */
    public static int getNotificationBadgeCount(Context context) { return prefs(context).getInt(NOTIFICATION_BADGE_COUNT, 0); }
    public static void setNotificationBadgeCount(int count, Context context) {
        prefs(context).edit().putInt(NOTIFICATION_BADGE_COUNT, count).apply();
    }

    /** Allowed unless turned off. */
    public static boolean getAllowPushNotificationBoolean(Context context) { return getBoolean(context, ALLOW_PUSH_NOTIFICATION, true); }

    public static boolean getSensitiveMessagingDialogFlag(Context context) { return getBoolean(context, SENSITIVE_MESSAGING_DIALOG_FLAG, false); }
    /**
     * Default false until the setter stores true; the flag is one for the whole app, not per site,
     * since its key has no suffix.
     */
    public static void setSensitiveMessagingDialogFlag(boolean seen, Context context) { putBoolean(context, SENSITIVE_MESSAGING_DIALOG_FLAG, seen); }
}
