/*
 * Hosts the portal inside a WebView and builds native chrome around it: action bar, bottom
 * navigation, menu fragments, spinner and error views. onCreate applies the theme before
 * super.onCreate, reads the launch extras, configures the WebView and loads the stored base URL.
 * When onCloudSessionFound fires, it starts the one-time background work: the CSRF token fetch,
 * the tracker user call and portal features. It then calls loadNavigation, which picks the EAF or
 * MobileSiteDef navigation API, and their callbacks fill NavItemsFragment lists and the bottom
 * bar. Many boolean fields, several of them static, make sure each API call starts at most once.
 * signOut cancels the calls still held, clears the stored session and finishes the activity.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.ixravio.healthelife_android.BuildConfig;
import com.ixravio.healthelife_android.R;
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.BiometricCryptoManager;
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore;
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference;
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.HLThemingUtil;
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger;
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.SamsungHealthUtil;
import com.ixravio.healthelife_android.libraries.hldownloadmanagerlib.HLDownLoadListener;
import com.ixravio.healthelife_android.libraries.hldownloadmanagerlib.interfaces.DownloadCallback;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.adapters.NavMenuAdapterTypes;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog.NativeAlertView;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.animators.BouncingViewAnimator;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.animators.FadeVisibilityAnimator;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.animators.FlippingViewAnimator;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.animators.RingingViewAnimator;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.animators.SlideVisibilityAnimator;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.application.ApplicationActivity;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.error.ErrorView;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.DownloadsFragment;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.MenuFragmentBundleArgs;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.NavItemsFragment;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.NotificationsFragment;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments.SamsungHealthPrePrompt;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.HLBaseJavascriptAppInterface;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.HLShowErrorView;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ChallengesModel;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNav;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNavItems;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNav;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.MobileSiteDefNavItem;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.NotificareResponse;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.NotificareValues;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.PHAModel;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.BelnovelUser;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.EAFNavApiListener;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.HLCloudSessionCookieListener;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.MobileSiteDefApiListener;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.NotificareApiListener;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.BelnovelUserListener;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.WellnessTokenServiceListener;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.session.NativeSessionMonitor;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.BottomNavigationUtil;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.EAFNavMenuUtil;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLFileUtil;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLJavascriptUtil;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLServiceUtil;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLWebViewUtil;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.webclients.HLBaseWebViewClient;
import com.ixravio.healthelife_android.model.ChallengeNotificationModel;
import com.ixravio.healthelife_android.svg.GlideApp;
import com.ixravio.healthelife_android.svg.SvgSoftwareLayerSetter;
import com.ixravio.healthelife_android.util.HealtheLifeUtil;
import com.ixravio.healthelife_android.util.LocalNotificationUtil;
import com.ixravio.healthelife_android.util.PermissionsRequestUtil;
import com.ixravio.healthelife_android.util.SiteChangeUtil;
import com.ixravio.healthelife_android.util.TokenRegistrationUtil;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.SessionListener;
import com.belnovel.mobile.User;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.shealth.SHealthManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlinx.coroutines.Job;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Call;

/**
 * Implements the listener interfaces of the WebView client, error view, menu fragments, alert
 * dialog and every service call it starts, so all of their callbacks come back to this one
 * activity and its shared fields.
 */
public class HLBaseWebViewActivity extends ApplicationActivity implements HLBaseJavascriptAppInterface, HLShowErrorView,
        HLBaseWebViewClient.NotificationInterface, BiometricCryptoManager.BiometricCryptographicResult,
        ErrorView.OnErrorPageItemSelectedListener, HLCloudSessionCookieListener, NotificareApiListener, NavItemsFragment.OnMenuItemSelectedListener,
        NavItemsFragment.OnMobileSiteDefMenuItemSelectedListener, EAFNavApiListener, MobileSiteDefApiListener,
        BelnovelUserListener, BottomNavigationView.OnNavigationItemSelectedListener, NotificationsFragment.OnNotificationItemSelected,
        NativeAlertView.NativeAlertListener, WellnessTokenServiceListener {

    /**
     * This is the code for displaying file chooser page to the user.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Request code for an organisation pick result; onActivityResult compares it only inside the
     * file-chooser branch.
     */
    public static final int ORG_PICK_REQUEST_CODE = 2;
    /**
     * Used by openMessagingIfMessagingUrl; a MessagingActivity result of RESULT_LOGGED_OUT under
     * this code signs the user out.
     */
    public static final int MESSAGING_REQUEST_CODE = 3;
    /**
     * Milliseconds to wait before retrying the MobileSiteDef API after
     * onMobileSiteDefApiCallSyntaxException.
     */
    public static final int CALL_MOBILE_SITE_DEF_API_DELAY = 2000;
    /**
     * Minimum gap between accepted bottom-navigation taps. Example: taps at 1000 and 1300 ms give
     * a 300 ms gap, so the second tap is ignored. A tap at 1600 ms is then measured against 1000,
     * the last accepted tap, so the 600 ms gap lets it through.
     */
    public static final long DEBOUNCE_INTERVAL = 500L; // milliseconds
    /**
     * Built from the runtime class, so a subclass logs under its own simple name; also sent as
     * hl_location in the biometric log parameters.
     */
    protected String TAG = this.getClass().getSimpleName();
    /**
     * Starts from the webViewShowsBiometricDialog extra and is cleared by a failed crypto result,
     * so a user who was refused is not prompted again in this activity.
     */
    protected boolean shouldRequestUserBiometric = false;
    protected BiometricCryptoManager biometricCryptoManager = new BiometricCryptoManager(this);
    /**
     * Taken from the isApplinkPresent extra and passed to every HLWebViewUtil.onWebViewBack call.
     */
    protected boolean isConsumerSdkApplinkPresent = false;
    protected Logger logger = new Logger();
    public WebView mWebView;
    public WebView sWebView;
    /**
     * Stops loadNavigation from starting a second EAF call; onNavigationItemSelected and
     * onPrepareOptionsMenu also read it.
     */
    private boolean eafCallStarted = false;
    /**
     * Pending calls are kept so that signOut can cancel them; each one is set back to null when
     * its success or failure callback runs.
     */
    protected Call<EAFNav> eafCall = null;
    /**
     * Static, so callMobileSiteDef can replace it without an instance; the same slot is also
     * written by the timer retry and the default-locale retry.
     */
    protected static Call<MobileSiteDefNav> mobileSiteDefNavCall;
    protected Call<NotificareResponse> notificareCall = null;
    /**
     * Set once loadNavigation requests the MobileSiteDef API; it also decides whether the menu tab
     * shows a spinner and whether settings is visible.
     */
    private boolean hasCalledMobileSiteDefApi = false;
    public ProgressBar mProgressBar;
    protected FrameLayout fragmentLayout;
    protected View badge;
    protected BottomNavigationView navigation;
    protected FragmentManager fragmentManager;
    public ActionBar actionBar;
    protected MenuItem settingsMenuItem;
    protected MenuItem refreshMenuItem;
    protected MenuItem samsungHealthMenuItem;
    protected MenuItem accountDeletionMenuItem;
    protected LoadingUrlPresenterImpl loadingUrlPresenter;
    /**
     * Filled only when the launch bundle carries HL_WEB_VIEW_URL; onOptionsItemSelected compares
     * it with the stored base URL to detect the master site.
     */
    private String baseWebUrl;
    /**
     * The web page's pending file-chooser callback. onShowFileChooser sets it, and
     * onActivityResult answers it once and then clears it.
     */
    protected ValueCallback<Uri[]> mFilePathCallback;
    /**
     * FileProvider URI the camera writes to; it becomes the upload result when the chooser returns
     * without a data URI.
     */
    private Uri cameraImageUri;
    public HLProgressSpinnerImpl hlProgressSpinner;
    /**
     * Names the sources that can share the single progress spinner.
     */
    public enum SpinnerTag {WEBVIEW, EAF, NOTIFICARE};
    /**
     * Set of sources that currently want the spinner; it stays up until the set is empty again,
     * and adding the same tag twice counts it once.
     */
    private Set activeSpinnerTags = new HashSet();
    /**
     * Last Notificare result, kept so the notifications tab can be filled right away; it stays
     * null until the first success.
     */
    public NotificareResponse mNotificareResponse;
    /**
     * Once true, opening the notifications tab no longer shows the NOTIFICARE spinner; a failure
     * also sets it.
     */
    public boolean notificareCallFinished = false;
    /**
     * Sum of the non-null per-entry counts from the last successful Notificare call.
     */
    private int notificationBadgeCount;
    /**
     * Guards the first Notificare call made from loadNavigation; openUrlFromNativeNav starts later
     * calls without this guard.
     */
    private boolean notificareCallStarted = false;

    /**
     * Single slot for the permission request awaiting a result; a newer request replaces an older
     * one, and onRequestPermissionsResult clears it.
     */
    private PermissionsRequestUtil pendingPermissionsRequest;
    /**
     * The page's geolocation origin and callback are held here until LocationPermissionsRequest
     * learns the user's answer.
     */
    private String geolocationOrigin;
    private GeolocationPermissions.Callback geolocationCallback;

    /**
     * belnovelUserCalled keeps the tracker user API to one call; shouldSetUpBelnovel is decided in
     * initiateActivity.
     */
    private boolean belnovelUserCalled = false;
    private boolean shouldSetUpBelnovel = false;

    /**
     * Static value handed to the biometric encrypt dialog in showWebViewUi.
     */
    public static String userBiometricValue = "";
    /**
     * Prefix put in front of a nav path: empty for an absolute URL, otherwise the base URL without
     * its path.
     */
    private String urlPrefix;

    /**
     * Glide builder set up in onCreate that decodes into PictureDrawable, used only for logo URLs
     * ending in svg.
     */
    private RequestBuilder svgRequestBuilder;

    /**
     * Maps custom quick-nav menu item ids to URL paths. It is static, cleared before each
     * MobileSiteDef fetch and replaced by the map that setUpBottomNavigation returns.
     */
    private static HashMap quickNavUrls = new HashMap();

    /**
     * Static flag copied from the is_master_site extra; it skips native navigation in
     * loadNavigation and changes what the settings item does.
     */
    public static boolean isMasterSite = false;

    public static boolean consumerNotificationServiceEnabled = false;

    /**
     * Static; recomputed in initiateActivity. When true the action bar stays hidden behind the
     * quick-start loader until navigation is ready.
     */
    private static boolean isIxravioIdpApp = true;

    /**
     * Static process-wide guards read by onCsrfToken and onSessionTokensApiCallSuccess, so the
     * related APIs are skipped once the flags are set.
     */
    public static boolean hasCalledWellnessSessionTokensApi = false;

    public static boolean hasCalledChallengesApi = false;
    public static boolean hasCalledPhaApi = false;
    /**
     * Set by the tracker user callbacks; onPrepareOptionsMenu shows the health-connect menu item
     * only while it is true.
     */
    public static boolean isValdicCallSuccess = false;

    /**
     * Belnovel listener
     */
    public final SessionListener SESSION_LISTENER = new SessionListener() {
        // Shared by both callbacks. A success removes errorLog so that the message from an earlier
        // failure is not logged with it.
        private final Map recordData = new HashMap();

        private void onRecordSubmitted(Record record) {
            recordData.put("recordType", record.getRecordType().toString());
            recordData.remove("errorLog");
            logger.logUserAction("BelnovelMobile", "success", recordData);
            // trackerNotificationScheduled is an activity field, so the broadcast goes out at most
            // once per activity instance no matter how many records arrive.
            if (!trackerNotificationScheduled) {
                trackerNotificationScheduled = true;
                scheduleTrackerNotification();
            }
        }

        private void onRecordFailed(Record record, Error error) {
            recordData.put("recordType", record.getRecordType().toString());
            recordData.put("errorLog", error.getLocalizedMessage());
            logger.logUserAction("BelnovelMobile", "failed", recordData);
            if (!trackerNotificationScheduled) {
                trackerNotificationScheduled = true;
                scheduleTrackerNotification();
            }
        }

        @Override
        public void didSubmitRecord(@NonNull final Record record) {
            // Both callbacks hop to the UI thread, so the shared map and the flag are only touched
            // on the main thread.
            runOnUiThread(() -> onRecordSubmitted(record));
        }

        @Override
        public void didFailToSubmitRecord(final @NonNull Record record, final @NonNull Error error) {
            runOnUiThread(() -> onRecordFailed(record, error));
        }
    };

    /**
     * Set when loadNavigation takes the web-only branch.
     */
    private boolean nativeNavUsed = false;
    /**
     * Set by the first loadNavigation call; the 30-second fallback in onCreate reveals the UI only
     * if it is still false.
     */
    private boolean initialNavStarted = false;
    /**
     * Keeps initializePortalFeaturesRepository to a single start per activity.
     */
    private boolean portalFeaturesInitialized = false;

    /**
     * Created in onCreate and stopped in onDestroy; it takes control while a native activity is in
     * front and gives it back in onActivityResult.
     */
    private NativeSessionMonitor nativeSessionMonitor = null;

    /**
     * From the IS_TRACKERS_ENABLED extra; tracker setup needs this and the wellness build flag.
     */
    private boolean trackersEnabled = false;
    /**
     * Job returned by the portal features start, kept so that signOut can cancel it.
     */
    private Job portalFeaturesJob = null;

    /**
     * Uptime of the last accepted navigation tap; null until the first tap, so that tap is never
     * debounced.
     */
    private Long lastNavigationClickTime = null;

    /**
     * One-shot guards: the tracker broadcast and the challenge notification are each scheduled at
     * most once per activity.
     */
    private boolean trackerNotificationScheduled = false;
    private boolean challengeNotificationScheduled = false;

    /**
     * Becomes true only after a usable token arrives, so onCloudSessionFound stops asking for it.
     */
    private boolean csrfTokenReceived = false;

    /**
     * Held so that signOut can cancel these calls.
     */
    protected Call<ChallengesModel> challengesCall= null;
    protected Call<PHAModel> phaCall= null;

    /**
     * This method performs initial app theming for native navigation
     */
    private void applyNativeNavTheme() {
        // Runs before super.onCreate in onCreate so that setTheme takes effect before any view is
        // inflated; the theme variant follows whether the action bar should be dark.
        if (HLWebViewUtil.doesAppUseNativeNavigation(this)) {
            if (HLThemingUtil.shouldUseDarkActionBarTheme(this)) {
                setTheme(R.style.NativeNavAppThemeDarkActionBar);
            } else {
                setTheme(R.style.NativeNavAppThemeLightActionBar);
            }

            // The action bar may not exist yet, hence the null check; when it does, its background
            // gets the branded primary colour.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(HLThemingUtil.getBrandedPrimaryColor(this)));
            }
        }
    }

    /**
     * Builds a system chooser whose main intent picks any openable document, with a camera capture
     * added when it is available. The result comes back to onActivityResult under
     * INPUT_FILE_REQUEST_CODE.
     */
    private void launchFileChooser() {
        File imageFile = null;
        // Without the camera permission only files are offered
        Intent takePictureIntent = checkPermissions() ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE) : null;
        // resolveActivity returns null when no installed app handles image capture; in that case
        // the chooser offers files only.
        if (takePictureIntent != null && takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            try {
                imageFile = HLFileUtil.createImageFile(HLBaseWebViewActivity.this);
            } catch (IOException ex) {
                // Error occurred while creating the File
                String cameraErrorLabel = "event_webview";
                String cameraErrorAction = "upload_failure";
                logger.logHandledException(ex, cameraErrorLabel, cameraErrorAction);
            }

            // Continue only if the File was successfully created
            if (imageFile != null) {
                // The FileProvider authority is the app id, a dot and the provider string; it has
                // to equal the authority declared for the provider, or getUriForFile throws.
                String authority = HLSharePreference.getIxravioAppID(getApplicationContext())
                        + "." + getApplicationContext().getString(R.string.file_download_provider);
                this.cameraImageUri = FileProvider.getUriForFile(getApplicationContext(), authority, imageFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            } else {
                // Without a target file the camera entry is dropped and a failure is logged, but
                // the file picker still opens.
                takePictureIntent = null;
                String cameraErrorLabel = "event_webview";
                String cameraErrorAction = "upload_failure";
                logger.logUserAction(cameraErrorLabel, cameraErrorAction, null);
            }
        }

        // choose file Intent
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("*/*");
        String[] mimeTypes = {"image/*", "text/*", "application/*", "audio/*", "video/*"};
        contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.FILE_CHOOSER));
        // EXTRA_INITIAL_INTENTS puts the camera capture next to the document pickers; an empty
        // array adds nothing.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
    }

    /**
     * Turns a javascript routeToPath link into a real page URL by putting the pattern's first
     * capture group after the base URL with its path removed. Example: a capture of /home gives
     * that base plus /home. Non-javascript URLs, and javascript URLs the pattern does not match,
     * come back unchanged.
     */
    private String resolveJavascriptUrl(String url, Pattern pattern) {
        if (url.startsWith("javascript:")) {
            Matcher matcher = pattern.matcher(url);
            String path = null;
            if (matcher.find()) {
                String baseUrl = HLServiceUtil.removePathFromBaseURL(HLSharePreference.getBaseWebUrl(this));
                path = matcher.group(1);
                url = baseUrl + path;
            }
        }
        return url;
    }

    /**
     * Inflates a sign-out text button in the branded contrasting colour and shows it as the action
     * bar's custom view, aligned to the end.
     */
    private void addSignOutButton() {
        View customSignoutButtonView = LayoutInflater.from(this).inflate(R.layout.sign_out_button, null);

        TextView signOutButton = customSignoutButtonView.findViewById(R.id.sign_out_button);
        signOutButton.setTextColor(HLThemingUtil.getBrandedPrimaryContrastingColor(this));
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signOut();
            }
        });

        // WRAP_CONTENT in both directions with END|CENTER_VERTICAL keeps the button at the
        // trailing edge of the bar.
        ActionBar.LayoutParams customViewLayoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL
        );

        setActionBarCustomView(customSignoutButtonView, customViewLayoutParams);
    }

    /**
     * This is a delayed call to invalidate the option menu.
     */
    private void invalidateMenuDelayed() {
        // The 250 ms delay lets the fragment transactions committed just before it run first,
        // because onPrepareOptionsMenu decides visibility from the fragment currently in
        // rl_fl_main.
        final Handler delayedInvalidateHandler = new Handler();
        delayedInvalidateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        }, 250);
    }

    /**
     * evaluateJavascript returns its result as JSON text, so a JavaScript null or undefined
     * arrives as the string "null" and is rejected like null or empty. A valid token marks it
     * received and starts the wellness tokens call unless the static flag says it already ran.
     */
    private void onCsrfToken(String token) {
        if (token != null && !token.isEmpty() && !token.equals("null")) {
            csrfTokenReceived = true;
            if (!hasCalledWellnessSessionTokensApi) {
                HLServiceUtil.callWellnessTokensServiceApi(this, token);
            }
        }
    }

    private void fetchCsrfToken() {
        // WebView methods must run on the UI thread; findCsrfToken wraps this call for
        // runOnUiThread.
        mWebView.evaluateJavascript(HLJavascriptUtil.getCsrfToken(), this::onCsrfToken);
    }

    /**
     * Retries after a connectivity error, but only when the network is back; offline, the error
     * view stays as it is.
     */
    private void handleErrorButton(String buttonTag) {
        HLCheckConnectivityImpl connectivityImpl = new HLCheckConnectivityImpl();
        if(connectivityImpl.isNetworkConnected(this)) {
            switch (buttonTag) {
                case "WEBVIEW_INTERNET_ERROR":
                    // openUrlFromNativeNav stores the failing target as the WebView tag; without a
                    // tag, the WebView's current URL is retried.
                    Object errorTag = mWebView.getTag();
                    String errorUrl = errorTag != null ? errorTag.toString() : null;
                    if (errorUrl == null) {
                        errorUrl = mWebView.getUrl();
                    }

                    // Matches $HL.Framework.routeToPath("...") links and captures the quoted path.
                    Pattern linkPattern = Pattern.compile("^javascript:[$]HL\\.Framework\\.routeToPath\\(\"(.*)\"\\)");

                    String webViewUrlToLoad = resolveJavascriptUrl(errorUrl, linkPattern);
                    if (!HLWebViewUtil.urlIsLoadable(webViewUrlToLoad)) {
                        //We have a bad URL in the error, scan backwards until we find a loadable URL
                        int offset = -1;
                        boolean foundLoadableUrl = false;
                        WebBackForwardList history = mWebView.copyBackForwardList();
                        while (mWebView.canGoBackOrForward(offset) && !foundLoadableUrl) {
                            String nextUrl = history.getItemAtIndex(history.getCurrentIndex() + offset).getUrl();
                            if (HLWebViewUtil.urlIsLoadable(nextUrl)) {
                                webViewUrlToLoad = resolveJavascriptUrl(nextUrl, linkPattern);
                                foundLoadableUrl = !webViewUrlToLoad.startsWith("javascript:");
                            }
                            offset--;
                        }
                    }
                    loadingUrlPresenter.loadUrl(mWebView, webViewUrlToLoad, this);
                    // The WEBVIEW spinner is shown for the reload.
                    showSpinner(SpinnerTag.WEBVIEW);
                    break;
                case "NOTIFICATIONS_INTERNET_ERROR":
                    HLServiceUtil.callNotificareApi(this);
                    break;
            }
            // The error view is cleared only once a retry or refetch has started.
            HLWebViewUtil.resetErrorView(this);
        }
    }

    /**
     * Removes the quick-start loader and shows the action bar and the main layout. The biometric
     * dialog appears only when the launch flag and the caller's argument are both true and
     * fragment state is not saved yet. Callers pass true only after navigation loads successfully
     * or on the web-only path.
     */
    private void showWebViewUi(boolean shouldRequestBiometric) {
        HLWebViewUtil.resetQuickStartLoaderView(HLBaseWebViewActivity.this);
        actionBar.show();
        if (shouldRequestUserBiometric && shouldRequestBiometric && !fragmentManager.isStateSaved()) {
            biometricCryptoManager.showBiometricEncryptDialog(
                    HLSharePreference.getSelectedSiteRealmID(this), userBiometricValue);
        }

        if(findViewById(R.id.web_view_ui_layout_id) != null) {
            findViewById(R.id.web_view_ui_layout_id).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records the request before issuing it, so that onRequestPermissionsResult can hand the
     * answer back to the same object.
     */
    private void requestPermissions(PermissionsRequestUtil permissionsRequestUtil) {
        pendingPermissionsRequest = permissionsRequestUtil;
        permissionsRequestUtil.request(this);
    }

    /**
     * Turning custom display off hides any logo or sign-out button placed as a custom view.
     */
    private void setTitleText(String titleText) {
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setTitle(titleText);
    }

    /**
     * Tints the given icon in the contrasting brand colour and enables the home button; tapping it
     * reaches onOptionsItemSelected, which calls onBackPressed.
     */
    private void setBackArrow(int resource) {
        Drawable upArrow = ContextCompat.getDrawable(getBaseContext(), resource);
        upArrow.setTint(HLThemingUtil.getBrandedPrimaryContrastingColor(this));
        actionBar.setHomeAsUpIndicator(upArrow);
        shouldDisplayHomeButton(true);
    }

    /**
     * Chooses how navigation is set up. Under native navigation and outside the master site, an
     * EAF app starts the EAF and Notificare calls and a MobileSiteDef app starts its definition
     * call, each guarded so it runs at most once. Otherwise the WebView UI is shown immediately
     * with the biometric prompt allowed.
     */
    private void loadNavigation() {
        // Marks that navigation setup began, which cancels the 30-second fallback reveal scheduled
        // in onCreate.
        initialNavStarted = true;

        if (!isMasterSite && (HLWebViewUtil.doesAppUseNativeNavigation(this) || nativeNavUsed)) {
            if (isContextEafApp()) {
                if (!eafCallStarted) {
                    // The quick-start loader stays up until the EAF callback calls showWebViewUi.
                    HLWebViewUtil.startQuickStartLoadingView(this, getString(R.string.SETTING_UP_UI_STATUS));
                    eafCall = HLServiceUtil.callEAFNavApi(this);
                    eafCallStarted = true;
                }

                if (!notificareCallStarted) {
                    notificareCallStarted = true;
                    notificareCall = HLServiceUtil.callNotificareApi(this);
                }
            } else if (isMobileSiteDefApp()) {
                if (!hasCalledMobileSiteDefApi) {
                    // display loading ui
                    HLWebViewUtil.startQuickStartLoadingView(this, getString(R.string.SETTING_UP_UI_STATUS));
                    // Quick-nav URLs from an earlier definition are cleared so that stale entries
                    // cannot be opened while the new request is pending.
                    quickNavUrls.clear();
                    mobileSiteDefNavCall = HLServiceUtil.callMobileSiteDefApi(this);
                    hasCalledMobileSiteDefApi = true;
                }
            }
        } else {
            // the nativeNav path is only reached if the native navigation failed to appear or is not present
            nativeNavUsed = true;
            showWebViewUi(true);
        }
    }

    /**
     * Static entry point that refetches the site definition from any Context; it does not touch
     * hasCalledMobileSiteDefApi.
     */
    public static void callMobileSiteDef(Context context) {
        quickNavUrls.clear();
        mobileSiteDefNavCall = HLServiceUtil.callMobileSiteDefApi(context);
    }

    /**
     * Initialises the tracker SDK. Subscriptions and listeners are attached only when a session
     * user exists and the health connection was made before; otherwise
     * onBelnovelUserServiceCallSuccess starts the session later.
     */
    private void initBelnovel() {
        BelnovelMobile.getInstance().initialize(getApplicationContext());

        if (Session.getInstance().getUser() != null && SamsungHealthPrePrompt.Companion.getHasUserConnectedToSamsungHealth()) {
            SHealthManager.getInstance().observeCurrentSubscriptions();
            Session.getInstance().setSessionListener(SESSION_LISTENER);
            SHealthManager.getInstance().setSHealthListener(SamsungHealthUtil.SHEALTH_LISTENER);
        }
    }

    /**
     * Sends a local broadcast with action trackerNotification; whichever receiver is registered
     * for it does the scheduling.
     */
    private void scheduleTrackerNotification() {
        Intent trackerNotificationIntent = new Intent();
        trackerNotificationIntent.setAction("trackerNotification");
        LocalBroadcastManager.getInstance(this).sendBroadcast(trackerNotificationIntent);
    }

    /**
     * Stacks a fragment on top of the current one and records the title as the breadcrumb, which
     * onBackPressed reads to restore the title. Setting the progress bar to GONE also stops
     * onProgressChanged from showing it while the fragment covers the WebView.
     */
    protected void addFragment(Fragment fragment, String fragmentTag, String title) {
        new FadeVisibilityAnimator(fragmentLayout).show(1);
        new FadeVisibilityAnimator(mWebView).hide(1);
        mProgressBar.setVisibility(View.GONE);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.rl_fl_main, fragment, fragmentTag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.setBreadCrumbTitle(title);
        // commitAllowingStateLoss lets the transaction run even after state is saved, at the cost
        // of losing it if the activity is recreated.
        fragmentTransaction.commitAllowingStateLoss();

        invalidateMenuDelayed();
    }

    /**
     * Check if the camera permission is granted
     */
    protected boolean checkPermissions() {
        // Checks the camera permission only; launchFileChooser relies on it to decide whether to
        // offer the camera.
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Keeps only entries whose count is non-null and non-zero; a null response gives an empty
     * list. Example: counts 3, 0 and null leave just the first entry.
     */
    protected ArrayList<NotificareValues> cleanNotificareResponse(@Nullable NotificareResponse notificareResponse) {
        ArrayList<NotificareValues> cleanNotifications = new ArrayList<>();
        if (notificareResponse != null) {
            for (NotificareValues notificareValues : notificareResponse.getNotificareValues()) {
                if (notificareValues.getNotificationCount() != null && notificareValues.getNotificationCount() != 0) {
                    cleanNotifications.add(notificareValues);
                }
            }
        }

        return cleanNotifications;
    }

    /**
     * Logs the biometric outcome along with the stored auth preference. Both outcomes log the same
     * action, but a failed result also stops later prompts in this activity.
     */
    @Override
    public void cryptoResultCallback(String message, boolean result) {
        final HashMap<String, String> params = new HashMap<String, String>() {{
            put("param_result", message);
            put("hl_location", TAG);
        }};
        logger.setGlobalAttribute("hl_biometric_state", BiometricCryptoStore.Companion.getAuthPref(getBaseContext(), HLSharePreference.getSelectedSiteRealmID(this)).toString());
        if (!result) {
            logger.logUserAction("login_process", "biometric_state_change", params);
            shouldRequestUserBiometric = false;
        } else {
            logger.logUserAction("login_process", "biometric_state_change", params);
        }
    }

    /**
     * Removes the tag and dismisses the spinner only when no other source still wants it. Example:
     * after show(WEBVIEW) and show(NOTIFICARE), dismissing NOTIFICARE keeps the spinner up and
     * dismissing WEBVIEW hides it. Removing a tag that is not present is harmless.
     */
    public void dismissSpinner(SpinnerTag spinnerTag) {
        activeSpinnerTags.remove(spinnerTag);
        if (activeSpinnerTags.size() == 0) {
            hlProgressSpinner.dismiss();
        }
    }

    /**
     * Kept in a field so that a successful navigation load can dismiss it through
     * hideWellnessRegistrationSnackbar.
     */
    private Snackbar wellnessRegistrationSnackbar;
    protected void displaySnackBar() {
        // Shown for 30,000 ms. Its Home action broadcasts restartApp and finishes this activity.
        wellnessRegistrationSnackbar = Snackbar
                .make(findViewById(R.id.parentLayoutID), getString(R.string.unable_to_login_message), 30000 /* 30 seconds */)
                .setAction(getString(R.string.home), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Restart complete app
                        Intent intent = new Intent();
                        intent.setAction("restartApp");
                        LocalBroadcastManager.getInstance(HLBaseWebViewActivity.this).sendBroadcast(intent);
                        finish();
                    }
                });

        TextView tv = wellnessRegistrationSnackbar.getView().findViewById(R.id.snackbar_text);
        tv.setMaxLines(3);  // show multiple line
        wellnessRegistrationSnackbar.show();
    }

    @Override
    public void displayToast(String messageToDisplay) {
        Toast.makeText(getBaseContext(), messageToDisplay, Toast.LENGTH_LONG).show();
    }

    @Override
    public void doNotificationRegistration(String sessionCookie) {
        TokenRegistrationUtil tokenRegistrationUtil = new TokenRegistrationUtil(this);
        tokenRegistrationUtil.callConsumerPushRegisterApi(sessionCookie);
    }

    protected boolean doesAppUseNativeNav() {
        return HLWebViewUtil.doesAppUseNativeNavigation(this);
    }

    /**
     * Example: a cookie string "a=1; iqh=xyz" for the URL gives "iqh-session=xyz". Without an iqh
     * cookie the result is an empty string.
     */
    protected String filterForIQHCookieAndFormIQHSessionCookieValue(String url) {
        String iqhCookieValue = getCookieValueForUrl(url, "iqh");
        if (!"".equals(iqhCookieValue)) {
            return "iqh-session=" + iqhCookieValue;
        } else {
            return "";
        }
    }

    /**
     * Wraps fetchCsrfToken for runOnUiThread in onCloudSessionFound.
     */
    protected Runnable findCsrfToken() {
        return () -> fetchCsrfToken();
    }

    /**
     * Splits the cookie header on ';' and each entry on '='. Entries that do not split into
     * exactly two parts are skipped, and the last matching name wins. Example: with "s=1; iqh=abc;
     * x=a=b", asking for "iqh" gives "abc" and asking for "x" gives "" because that entry has
     * three parts. No cookies gives "".
     */
    public String getCookieValueForUrl(String baseUrl, String cookieName) {
        String cookiesString = CookieManager.getInstance().getCookie(baseUrl);
        String cookieValue = "";
        if (cookiesString != null) {
            String [] cookies = cookiesString.split(";");
            for (String item: cookies) {
                String [] chunks = item.split("=");
                if(chunks.length == 2) {
                    if(chunks[0].trim().equals(cookieName)) {
                        cookieValue = chunks[1].trim();
                    }
                }
            }
        }
        return cookieValue;
    }

    public boolean getHasCalledMobileSiteDefApi() {
        return hasCalledMobileSiteDefApi;
    }

    protected String getMobileSiteDefLogoUrl() {
        return HLSharePreference.getMobileSiteDefLogoUrl(this);
    }

    /**
     * Parses nav items from the JSON strings held in shared preferences; onEAFServiceCallFailure
     * relies on these copies as a fallback.
     */
    protected ArrayList<EAFNavItems> getPrimaryNavItems() {
        return EAFNavMenuUtil.getNavItemsFromJsonString(HLSharePreference.getPrimaryNavItems(this));
    }

    protected ArrayList<EAFNavItems> getProfileNavItems() {
        return EAFNavMenuUtil.getNavItemsFromJsonString(HLSharePreference.getProfileNavItems(this));
    }

    /**
     * Slides the bottom bar away only under native navigation and only after the bar has been
     * looked up.
     */
    protected void hideNativeNavIfEnabled() {
        if(HLWebViewUtil.doesAppUseNativeNavigation(this)) {
            if (navigation != null) {
                new SlideVisibilityAnimator(navigation).hide(1);
            }
        }
    }

    /**
     * Null-safe, and does nothing when the snackbar is not on screen.
     */
    public void hideWellnessRegistrationSnackbar(Snackbar wellnessRegistrationSnackbar) {
        if (wellnessRegistrationSnackbar != null && wellnessRegistrationSnackbar.isShown()) {
            wellnessRegistrationSnackbar.dismiss();
        }
    }

    /**
     * addJavascriptInterface makes the interface object available to page scripts as the global
     * Android.
     */
    @SuppressLint("JavascriptInterface")
    public void initJavaScript() {
        HLBaseJavascriptAppInterfaceImpl appInterface = new HLBaseJavascriptAppInterfaceImpl(this);
        mWebView.addJavascriptInterface(appInterface, "Android");
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public WebView initWebView(int webViewId, int progressBarId) {
        WebView webView = findViewById(webViewId);
        mProgressBar = findViewById(progressBarId);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        HLBaseJavascriptAppInterfaceImpl appInterface = new HLBaseJavascriptAppInterfaceImpl(this);
        webView.addJavascriptInterface(appInterface, "Android");
        webView.setWebChromeClient(new HLBaseWebChromeClient());
        webView.setDownloadListener(new HLDownLoadListener(this, null));
        return webView;
    }

    /**
     * Reads the launch intent and sets up the layout, WebView, fragment container and, for EAF
     * apps, the bottom bar with its badge. setApplicationConfigurations runs first because later
     * reads, such as the user agent and initiateFirstLoad, come from the preferences it writes.
     */
    protected void initiateActivity() {
        setApplicationConfigurations(getIntent().getExtras());

        isIxravioIdpApp = HealtheLifeUtil.isIxravioIdpApp(this);
        actionBar = getSupportActionBar();
        setContentView(R.layout.activity_base_webview);
        isMasterSite = getIntent().getBooleanExtra("is_master_site", false);
        consumerNotificationServiceEnabled = HLSharePreference.getConsumerNotificationServiceEnabledBoolean(this);

        // Apps with this flag keep the action bar hidden behind the loading view until
        // showWebViewUi reveals them; others show the layout at once and may show the wellness
        // snackbar.
        if (isIxravioIdpApp) {
            actionBar.hide();
            HLWebViewUtil.startQuickStartLoadingView(this, getString(R.string.LOADING_SESSION_STATUS));
        } else {
            if (findViewById(R.id.web_view_ui_layout_id) != null) {
                findViewById(R.id.web_view_ui_layout_id).setVisibility(View.VISIBLE);
            }
            if (getIntent().getBooleanExtra("isWellnessApp", false)) {
                displaySnackBar();
            }
        }

        if (actionBar != null) {
            shouldDisplayHomeButton(false);
        }
        // The screen is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mWebView = findViewById(R.id.main_webView);
        mWebView = initWebView(R.id.main_webView, R.id.progress_bar);

        //Enable support for multiple windows (required to handle popups)
        mWebView.getSettings().setSupportMultipleWindows(true);
        // Installs HLBaseWebViewClient with this activity as its listener for page errors,
        // notifications and session cookies.
        mWebView.setWebViewClient(new HLBaseWebViewClient(this));
        fragmentLayout = findViewById(R.id.rl_fl_main);
        fragmentManager = getSupportFragmentManager();
        // Seeds the container with the empty root fragment before any navigation fragment is
        // added.
        insertBaseFragment();

        if (isIxravioIdpApp && isContextEafApp()) {
            setActionBarLogoOrTitle(true, "");
            navigation = findViewById(R.id.btm_navigation_view);
            // The bottom bar is wired up here only for EAF apps; MobileSiteDef apps wire it up in
            // their API callbacks.
            BottomNavigationUtil.setNavMenuItemThemeColors(navigation, this);
            navigation.setOnNavigationItemSelectedListener(this);
            navigation.setSelectedItemId(R.id.btm_navigation_home);

            BottomNavigationItemView notificationBadgeParent = navigation.findViewById(R.id.btm_navigation_notifications);
            Drawable badgeBackground = ContextCompat.getDrawable(this, R.drawable.notifications_badge);
            badgeBackground.setTintList(ColorStateList.valueOf(HLThemingUtil.getBrandedAccentColor(this)));
            // Inflated without attaching to the parent and then added to the notifications item,
            // so the badge sits inside that item's view; showBadge later finds its text view.
            badge = getLayoutInflater().inflate(R.layout.notifications_badge_count, notificationBadgeParent, false);
            notificationBadgeParent.addView(badge);

            navigation.setVisibility(View.VISIBLE);
        }
        shouldRequestUserBiometric = getIntent().getBooleanExtra("webViewShowsBiometricDialog", false);
        isConsumerSdkApplinkPresent = getIntent().getBooleanExtra("isApplinkPresent", false);
        trackersEnabled = getIntent().getBooleanExtra("IS_TRACKERS_ENABLED", false);
        HLSharePreference.setPushRegistrationHost(getIntent().getStringExtra("notificationRegisterHost"), getBaseContext());

        // Tracker setup needs both the wellness build flag and the trackers extra.
        shouldSetUpBelnovel = BuildConfig.IS_WELLNESS_APP && trackersEnabled;

        if (shouldSetUpBelnovel) {
            initBelnovel();
        }
    }

    /**
     * Creates the URL presenter that later retries and nav loads reuse, then loads the stored base
     * URL.
     */
    protected void initiateFirstLoad() {
        loadingUrlPresenter = new LoadingUrlPresenterImpl();
        loadingUrlPresenter.loadUrl(mWebView, HLSharePreference.getBaseWebUrl(getBaseContext()), this);
    }

    /**
     * Replaces the container contents with an empty Fragment tagged empty_fragment_tag under the
     * back-stack name root_fragment. The empty tag tells onBackPressed and onPrepareOptionsMenu
     * that the WebView is showing, and the name is the anchor that replaceFragment and
     * removeAllFragments pop back to.
     */
    protected void insertBaseFragment() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, 0, 0, android.R.animator.fade_out);
        fragmentTransaction.replace(R.id.rl_fl_main, new Fragment(), "empty_fragment_tag");
        fragmentTransaction.addToBackStack("root_fragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    protected boolean isContextEafApp() { return HLWebViewUtil.isContextEafApp(this); }

    protected boolean isMobileSiteDefApp() { return HLWebViewUtil.isMobileSiteDefApp(this); }

    @Override
    public void noConnectivityErrorView(WebView view, String failingUrl) {
        showWebViewUi(false);
        HLWebViewUtil.displayErrorView(
                this, getString(R.string.NOT_CONNECTED_TITLE),
                getString(R.string.NOT_CONNECTED_MESSAGE),
                getString(R.string.retry),
                "WEBVIEW_INTERNET_ERROR"
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Coming back from any started activity hands session control back to the monitor that
        // seized it when the native activity started.
        if (nativeSessionMonitor != null) {
            nativeSessionMonitor.relinquishControl();
        }
        if (requestCode == MESSAGING_REQUEST_CODE && resultCode == MessagingActivity.RESULT_LOGGED_OUT) {
            signOut();
        }

        // Check that the response is a good one
        if (resultCode == Activity.RESULT_OK && requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
            Uri[] results = null;

            // This is where we handle taking a photo or selecting from the file system.
            // If intent is null, we came from camera
            if (intent == null || intent.getData() == null) {
                if (cameraImageUri != null) {
                    results = new Uri[]{cameraImageUri};
                }
            } else {
                String dataString = intent.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }

            // This is where we finish handling the return event
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;

            if (intent != null && resultCode == Activity.RESULT_OK) {
                if (requestCode == ORG_PICK_REQUEST_CODE) {
                    String url = intent.getStringExtra(HLSharePreference.getBaseWebUrl(getBaseContext()));
                    mWebView.clearHistory();
                    loadingUrlPresenter.loadUrl(mWebView, url, this);
                }
            }
        } else if (mFilePathCallback != null) {
            // Otherwise we return an empty set of responses
            mFilePathCallback.onReceiveValue(new Uri[0]);
            mFilePathCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Native navigation follows the fragment back stack; other apps go straight to WebView
        // back handling.
        if (HLWebViewUtil.doesAppUseNativeNavigation(HLBaseWebViewActivity.this)) {
            Fragment prevFragment = fragmentManager.findFragmentById(R.id.rl_fl_main);

            int backStackEntryCount = fragmentManager.getBackStackEntryCount();
            boolean handledNativeBackPress = false;

            // With more than one entry, the top is popped and the UI is rebuilt for the fragment
            // that becomes visible. Unless it is settings, the bottom bar is shown and the home
            // arrow appears only for search results. The empty root restores the logo and the
            // WebView; any other fragment takes the title from the top breadcrumb, or a search
            // query instead.
            if (backStackEntryCount > 1) {
                handledNativeBackPress = fragmentManager.popBackStackImmediate();
                Fragment currentFragment = fragmentManager.findFragmentById(R.id.rl_fl_main);

                if (!"settings_fragment".equalsIgnoreCase(currentFragment.getTag())) {
                    showNativeNavIfEnabled();

                    boolean isCurrentTabSearchResult = currentFragment instanceof DownloadsFragment && ((DownloadsFragment) currentFragment).isSearchResult();
                    boolean isSearchNavMenu = currentFragment instanceof NavItemsFragment && ((NavItemsFragment) currentFragment).getNavMenuType().equalsIgnoreCase(NavMenuAdapterTypes.SEARCH_NAV.name());

                    shouldDisplayHomeButton(isCurrentTabSearchResult || isSearchNavMenu);
                }

                if ("empty_fragment_tag".equalsIgnoreCase(currentFragment.getTag())) {
                    setActionBarLogoOrTitle(true, "");

                    // Leaving settings switches views with zero duration; otherwise the fade uses
                    // 1.
                    boolean shouldAnimateDuration = !"settings_fragment".equalsIgnoreCase(prevFragment.getTag());
                    new FadeVisibilityAnimator(fragmentLayout).hide(shouldAnimateDuration ? 1 : 0);
                    new FadeVisibilityAnimator(mWebView).show(shouldAnimateDuration ? 1 : 0);
                } else {
                    int backStackSize = fragmentManager.getBackStackEntryCount();
                    // The title is the breadcrumb of the top back-stack entry. Example: settings
                    // added over the Downloads tab leaves one entry after the pop, so index 0
                    // gives the Downloads title.
                    String title = fragmentManager.getBackStackEntryAt(backStackSize - 1).getBreadCrumbTitle().toString();

                    if (currentFragment instanceof DownloadsFragment) {
                        DownloadsFragment downloadsFragment = (DownloadsFragment) currentFragment;
                        if (downloadsFragment.isSearchResult()) {
                            title = downloadsFragment.getSearchQuery();
                        }
                    }

                    setActionBarLogoOrTitle(false, title);
                }

                // When settings becomes visible again, its close icon and sign-out button are
                // restored.
                if ("settings_fragment".equalsIgnoreCase(currentFragment.getTag())) {
                    actionBar.setHomeAsUpIndicator(R.drawable.close);
                    addSignOutButton();
                }
            }

            // A single entry that is not the empty root is a tab fragment from replaceFragment.
            // Back selects the home tab, or the downloads tab when a downloads search result is
            // showing, and resets the title.
            if (backStackEntryCount == 1 && !"empty_fragment_tag".equalsIgnoreCase(prevFragment.getTag())) {
                int navItem = R.id.btm_navigation_home;

                if (prevFragment instanceof DownloadsFragment && ((DownloadsFragment) prevFragment).isSearchResult()) {
                    navItem = R.id.btm_navigation_downloads;
                }

                showNativeNavIfEnabled();
                navigation.setSelectedItemId(navItem);
                actionBar.setHomeButtonEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                if (navItem == R.id.btm_navigation_downloads) {
                    setActionBarLogoOrTitle(false, getString(R.string.btm_nav_downloads));
                } else {
                    setActionBarLogoOrTitle(true, "");
                }

                handledNativeBackPress = true;
            }

            // When nothing was handled natively, the WebView navigates back.
            if (!handledNativeBackPress) {
                setActionBarLogoOrTitle(true, "");
                shouldDisplayHomeButton(false);
                mProgressBar.setVisibility(View.INVISIBLE);
                HLWebViewUtil.onWebViewBack(mWebView, false, this, isConsumerSdkApplinkPresent);
            }
        } else {
            HLWebViewUtil.onWebViewBack(mWebView, false, this, isConsumerSdkApplinkPresent);
        }

        // Refreshes the menu after the fragment changes have taken effect.
        invalidateMenuDelayed();
    }

    @Override
    public void onButtonSelected(@NotNull String tag, @NotNull String buttonTag) {
        switch (tag) {
            case ErrorView.ERROR_BUTTON_END_KEY:
                handleErrorButton(buttonTag);
                return;
        }
    }

    @Override
    public void onCanceled() {}

    @Override
    public void onChallengesApiCallSuccess(boolean isSuccess) {
        if (isSuccess && !challengeNotificationScheduled) {
            challengeNotificationScheduled = true;
            boolean isNotificationAllowed = HLSharePreference.getAllowPushNotificationBoolean(this);
            ChallengeNotificationModel challengeNotificationModel = SiteChangeUtil.getSelectedSiteModel(this).getChallengeNotification();
            if (isNotificationAllowed && SiteChangeUtil.getVisitedSites(this).size() != 0
                    && challengeNotificationModel != null) {
                LocalNotificationUtil localNotificationUtil = new LocalNotificationUtil(
                        this,
                        LocalNotificationUtil.NotificationType.CHALLENGE_NOTIFICATION,
                        challengeNotificationModel.getTitle(),
                        challengeNotificationModel.getMessage(),
                        challengeNotificationModel.getDelay(),
                        challengeNotificationModel.getHour(),
                        HLServiceUtil.removePathFromBaseURL(HLSharePreference.getBaseWebUrl(this)) + challengeNotificationModel.getUrlPath(),
                        "challengeNotification");
                boolean isScheduledSuccess = localNotificationUtil.createAndScheduleNotification();
                // When scheduling fails, the notification helper acts as a permission request; if
                // the user grants, its own result handling runs.
                if (!isScheduledSuccess) {
                    requestPermissions(localNotificationUtil);
                }
            }
        }
    }

    @Override
    public void onChildMenuSelected(@NotNull List<EAFNavItems> navItems) {
        setBackArrow(R.drawable.arrow_left);

        ArrayList<EAFNavItems> eafNavItems = new ArrayList<>(navItems);

        String title = getString(R.string.btm_nav_menu);
        addFragment(NavItemsFragment.newInstance(eafNavItems, NavMenuAdapterTypes.SUB_NAV.name()), null, title);
    }

    @Override
    public void onCloudSessionFound() {
        if (BuildConfig.IS_WELLNESS_APP && !csrfTokenReceived) {
            runOnUiThread(findCsrfToken());
        }

        if (!belnovelUserCalled && shouldSetUpBelnovel) {
            HLServiceUtil.callBelnovelUserApi(this);
            belnovelUserCalled = true;
        }

        if (!portalFeaturesInitialized) {
            portalFeaturesJob = HLServiceUtil.initializePortalFeaturesRepository(this);
            portalFeaturesInitialized = true;
        }

        loadNavigation();
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate.
        applyNativeNavTheme();
        super.onCreate(savedInstanceState);

        CookieManager.getInstance().setAcceptCookie(true);
        // Zero for both animation resources turns off the transition into this activity.
        overridePendingTransition(0, 0);
        initiateActivity();
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView.setWebChromeClient(new HLBaseWebChromeClient());

        // Runs after initiateActivity, so the app id and version read here are the ones just
        // stored from the launch extras.
        setUserAgentIdVersion(mWebView);

        initJavaScript();

        initiateFirstLoad();

        // The spinner is created only after the first load starts; showSpinner and dismissSpinner
        // depend on it.
        hlProgressSpinner = new HLProgressSpinnerImpl(this);
        Handler hideShowUiHandler = new Handler();
        // If no session-found event has started navigation after 30 seconds, the UI is revealed
        // anyway without a biometric prompt.
        hideShowUiHandler.postDelayed(new Runnable() {
            public void run() {
                if (!initialNavStarted) {
                    showWebViewUi(false);
                }
            }
        }, 30000);

        // When a native activity starts, the monitor seizes control; an expired session signs the
        // user out.
        nativeSessionMonitor = new NativeSessionMonitor(this, mWebView);
        nativeSessionMonitor.subscribeToSessionEvents(this, new NativeSessionMonitor.SessionListener() {
            @Override
            public void onNativeActivityStarted() {
                nativeSessionMonitor.seizeControl();
            }

            @Override
            public void onSessionExpired() {
                signOut();
            }
        });
        // Used by setActionBarLogoOrTitle for SVG logos; SvgSoftwareLayerSetter is attached as the
        // request listener.
        svgRequestBuilder = GlideApp.with(this)
                .as(PictureDrawable.class)
                .listener(new SvgSoftwareLayerSetter());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        // Menu items are cached here because onPrepareOptionsMenu toggles them without looking
        // them up again.
        settingsMenuItem = menu.findItem(R.id.settings);
        refreshMenuItem = menu.findItem(R.id.refresh);
        samsungHealthMenuItem = menu.findItem(R.id.connectToSamsungHealth);
        accountDeletionMenuItem = menu.findItem(R.id.accountDeletion);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        nativeSessionMonitor.stop();
    }

    @Override
    public void onEAFServiceCallFailure() {
        showWebViewUi(false);
        eafCall = null;

        ArrayList<EAFNavItems> profileNavItems = getProfileNavItems();
        ArrayList<EAFNavItems> primaryNavItems = getPrimaryNavItems();
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof NavItemsFragment) {
                if (fragment.getArguments().getString(MenuFragmentBundleArgs.NAV_TYPE.name(), "").equalsIgnoreCase(NavMenuAdapterTypes.PRIMARY_NAV.name())) {
                    if(primaryNavItems.size() > 0) {
                        ((NavItemsFragment) fragment).updateItemList(primaryNavItems);
                    }
                    dismissSpinner(SpinnerTag.EAF);
                } else if (profileNavItems.size() > 0 && fragment.getArguments().getString(MenuFragmentBundleArgs.NAV_TYPE.name(), "").equalsIgnoreCase(NavMenuAdapterTypes.PROFILE_NAV.name())) {
                    ((NavItemsFragment) fragment).updateItemList(profileNavItems);
                }
            }
        }
    }

    @Override
    public void onEAFServiceCallSuccess(@NotNull EAFNav eafNav) {
        hideWellnessRegistrationSnackbar(wellnessRegistrationSnackbar);
        showWebViewUi(true);
        eafCall = null;

        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof NavItemsFragment) {
                if (fragment.getArguments().getString(MenuFragmentBundleArgs.NAV_TYPE.name(), "").equalsIgnoreCase(NavMenuAdapterTypes.PRIMARY_NAV.name())) {
                    ((NavItemsFragment) fragment).updateItemList(getPrimaryNavItems());
                    dismissSpinner(SpinnerTag.EAF);
                } else if (fragment.getArguments().getString(MenuFragmentBundleArgs.NAV_TYPE.name(), "").equalsIgnoreCase(NavMenuAdapterTypes.PROFILE_NAV.name())) {
                    ((NavItemsFragment) fragment).updateItemList(getProfileNavItems());
                }
            }
        }
    }

    @Override
    public void onMenuUriSelected(@NotNull EAFNavItems navItem) {
        if (!navItem.isRemote()) {
            if(navigation==null){
                navigation = findViewById(R.id.btm_navigation_view);
            }
            navigation.setSelectedItemId(R.id.btm_navigation_home);
        }
        openUrlFromNativeNav(navItem.getUri(), navItem.isRemote());
    }

    @Override
    public void onMobileSiteDefApiCallDefaultLocaleRequest() {
       mobileSiteDefNavCall = HLServiceUtil.callMobileSiteDefApi(this, Locale.US.toLanguageTag());
    }

    @Override
    public void onMobileSiteDefApiCallFailure() {
        if (isDestroyed()) {
            return;
        }

        mobileSiteDefNavCall = null;
        setActionBarLogoOrTitle(true, "");
        ArrayList<MobileSiteDefNavItem> profileList = HLWebViewUtil.getMobileSiteDefProfileNavItems(this);
        ArrayList<MobileSiteDefNavItem> primaryList = HLWebViewUtil.getMobileSiteDefPrimaryNavItems(this);

        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof NavItemsFragment) {
                if (fragment.getArguments().getString(MenuFragmentBundleArgs.NAV_TYPE.name(), "").equalsIgnoreCase(NavMenuAdapterTypes.PRIMARY_NAV.name())) {
                    if (primaryList.size() > 0) {
                        ((NavItemsFragment) fragment).updateMobileSiteDefItemList(primaryList);
                    }
                    dismissSpinner(SpinnerTag.EAF);
                } else if (profileList.size() > 0 && fragment.getArguments().getString(MenuFragmentBundleArgs.NAV_TYPE.name(), "").equalsIgnoreCase(NavMenuAdapterTypes.PROFILE_NAV.name())) {
                    ((NavItemsFragment) fragment).updateMobileSiteDefItemList(profileList);
                }
            }
        }

        navigation = findViewById(R.id.btm_navigation_view);
        BottomNavigationUtil.setNavMenuItemThemeColors(navigation, this);
        quickNavUrls = HLWebViewUtil.setUpBottomNavigation(navigation, HLWebViewUtil.getMobileSiteDefQuickNavItems(this), this);
        navigation.setSelectedItemId(R.id.btm_navigation_home);
        showWebViewUi(false);
    }

    @Override
    public void onMobileSiteDefApiCallSuccess(@NotNull MobileSiteDefNav mobileSiteDefNav) {
        if (isDestroyed()) {
            return;
        }
        hideWellnessRegistrationSnackbar(wellnessRegistrationSnackbar);
        mobileSiteDefNavCall = null;
        setActionBarLogoOrTitle(true, "");

        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof NavItemsFragment) {
                if (fragment.getArguments().getString(MenuFragmentBundleArgs.NAV_TYPE.name(), "").equalsIgnoreCase(NavMenuAdapterTypes.PRIMARY_NAV.name())) {
                    ((NavItemsFragment) fragment).updateMobileSiteDefItemList(HLWebViewUtil.getMobileSiteDefPrimaryNavItems(this));
                    dismissSpinner(SpinnerTag.EAF);
                } else if (fragment.getArguments().getString(MenuFragmentBundleArgs.NAV_TYPE.name(), "").equalsIgnoreCase(NavMenuAdapterTypes.PROFILE_NAV.name())) {
                    ((NavItemsFragment) fragment).updateMobileSiteDefItemList(HLWebViewUtil.getMobileSiteDefProfileNavItems(this));
                }
            }
        }
        navigation = findViewById(R.id.btm_navigation_view);
        BottomNavigationUtil.setNavMenuItemThemeColors(navigation, this);
        quickNavUrls = HLWebViewUtil.setUpBottomNavigation(navigation, HLWebViewUtil.getMobileSiteDefQuickNavItems(this), this);
        navigation.setSelectedItemId(R.id.btm_navigation_home);
        showWebViewUi(true);
    }

    @Override
    public void onMobileSiteDefApiCallSyntaxException() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mobileSiteDefNavCall = HLServiceUtil.callMobileSiteDefApi(HLBaseWebViewActivity.this);
                timer.cancel();
            }
        }, CALL_MOBILE_SITE_DEF_API_DELAY);
    }

    @Override
    public void onMobileSiteDefChildMenuSelected(@NotNull List<MobileSiteDefNavItem> navItems) {
        setBackArrow(R.drawable.arrow_left);

        ArrayList<MobileSiteDefNavItem> mobileSiteDefNavItems = new ArrayList<MobileSiteDefNavItem>(navItems);

        String title = getString(R.string.btm_nav_menu);
        addFragment(NavItemsFragment.newMobileSiteDefInstance(mobileSiteDefNavItems, NavMenuAdapterTypes.SUB_NAV.name()),
                null,
                title);
    }

    @Override
    public void onMobileSiteDefMenuUriSelected(@NotNull MobileSiteDefNavItem navItem) {
        if (!navItem.isRemote()) {
            navigation.setSelectedItemId(R.id.btm_navigation_home);
        }
        openUrlFromNativeNav(navItem.getUri(), navItem.isRemote());
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // If within debounce interval, ignore click event
        long clickTime = SystemClock.uptimeMillis();
        if (lastNavigationClickTime != null && clickTime - lastNavigationClickTime < DEBOUNCE_INTERVAL) {
            return false;
        }

        lastNavigationClickTime = clickTime;
        ImageView selectedImage = BottomNavigationUtil.getIconViewFromMenuItem(navigation, item);
        BottomNavigationUtil.activateButton(navigation, item.getItemId());
        boolean alreadyInHome = navigation.getSelectedItemId() == R.id.btm_navigation_home;
        if (item.getItemId() == R.id.btm_navigation_home) {
            if (selectedImage != null) {
                new FlippingViewAnimator(selectedImage).animate();
            }
            removeAllFragments();
            setActionBarLogoOrTitle(true, "");
            shouldDisplayHomeButton(false);

            if (alreadyInHome) {
                mWebView.loadUrl(HLSharePreference.getBaseWebUrl(getBaseContext()));
            }

            return true;

        } else if (item.getItemId() == R.id.btm_navigation_downloads) {
            if (selectedImage != null) {
                new BouncingViewAnimator(selectedImage).animate();
            }

            String title = getString(R.string.btm_nav_downloads);
            replaceFragment(DownloadsFragment.newInstance(), title);
            setActionBarLogoOrTitle(false, title);
            shouldDisplayHomeButton(false);
            return true;

        } else if (item.getItemId() == R.id.btm_navigation_notifications) {
            if (selectedImage != null) {
                new RingingViewAnimator(selectedImage).animate();
                if (badge != null) {
                    new RingingViewAnimator(badge).animate();
                }
            }

            String title = getString(R.string.btm_nav_notifications);
            // The notifications tab gets the cleaned current response, an empty list while it is
            // still null, and shows a spinner until the Notificare call finishes.
            replaceFragment(NotificationsFragment.newInstance(cleanNotificareResponse(mNotificareResponse)), title);
            if(!notificareCallFinished){
                showSpinner(SpinnerTag.NOTIFICARE);
            }
            setActionBarLogoOrTitle(false, title);
            shouldDisplayHomeButton(false);
            return true;

        } else if (item.getItemId() == R.id.first_custom_quick_nav_item_id) {
            removeAllFragments();
            setActionBarLogoOrTitle(true, "");
            shouldDisplayHomeButton(false);
            // The URL comes from quickNavUrls by item id; a missing entry gives null, which
            // openUrlFromNativeNav ignores.
            openUrlFromNativeNav((String) quickNavUrls.get(R.id.first_custom_quick_nav_item_id), false);
            return true;

        } else if (item.getItemId() == R.id.second_custom_quick_nav_item_id) {
            removeAllFragments();
            setActionBarLogoOrTitle(true, "");
            shouldDisplayHomeButton(false);
            openUrlFromNativeNav((String) quickNavUrls.get(R.id.second_custom_quick_nav_item_id), false);
            return true;
        } else if (item.getItemId() == R.id.btm_navigation_menu) {
            if (isContextEafApp()) {
                // The menu tab lists the stored items and shows the EAF spinner only when the list
                // is empty and no call has started yet.
                ArrayList<EAFNavItems> navItems = getPrimaryNavItems();

                String title = getString(R.string.btm_nav_menu);
                replaceFragment(NavItemsFragment.newInstance(navItems, NavMenuAdapterTypes.PRIMARY_NAV.name()), title);
                setActionBarLogoOrTitle(false, title);

                if (!eafCallStarted && navItems.size() == 0) {
                    showSpinner(SpinnerTag.EAF);
                }

                shouldDisplayHomeButton(false);
            } else if (isMobileSiteDefApp()) {
                ArrayList<MobileSiteDefNavItem> navItems = HLWebViewUtil.getMobileSiteDefPrimaryNavItems(this);

                String title = getString(R.string.btm_nav_menu);
                replaceFragment(NavItemsFragment.newMobileSiteDefInstance(navItems, NavMenuAdapterTypes.PRIMARY_NAV.name()), title);
                setActionBarLogoOrTitle(false, title);

                if (!hasCalledMobileSiteDefApi && navItems.size() == 0) {
                    showSpinner(SpinnerTag.EAF);
                }

                shouldDisplayHomeButton(false);
            }

            return true;
        }

        // Unknown item ids are not selected.
        return false;
    }

    @Override
    public void onNegativeButtonSelected() {
    }

    @Override
    public void onNeutralButtonSelected() {

    }

    @Override
    public void onNotificareCallFailure() {
        notificareCall = null;
        dismissSpinner(SpinnerTag.NOTIFICARE);
        notificareCallFinished = true;
        HLSharePreference.setNotificationBadgeCount(0, this);
    }

    @Override
    public void onNotificareCallSuccess(@NonNull NotificareResponse notificareResponse) {
        notificareCall = null;
        dismissSpinner(SpinnerTag.NOTIFICARE);
        mNotificareResponse = notificareResponse;
        notificareCallFinished = true;
        Fragment f = fragmentManager.findFragmentById(R.id.rl_fl_main);
        if (f instanceof NotificationsFragment) {
            ((NotificationsFragment) f).refreshData(cleanNotificareResponse(notificareResponse));
        }

        notificationBadgeCount = 0;
        for(NotificareValues values : notificareResponse.getNotificareValues()) {
            if (values.getNotificationCount() != null) {
                notificationBadgeCount += values.getNotificationCount();
            }
        }
        showBadge(notificationBadgeCount);
        HLSharePreference.setNotificationBadgeCount(notificationBadgeCount, this);
    }

    @Override
    public void onNotificationItemSelected(@Nullable NotificareValues values) {
        navigation.setSelectedItemId(R.id.btm_navigation_home);
        openUrlFromNativeNav(values.getPathToRedirectTo(), false);
    }

    /**
     * Menu
     * Action Settings Button
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This method activates when a user hits the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Action Settings Button
        if (item.getItemId() == R.id.settings) {
            // On the master site at its launch URL, settings go to the settings library by
            // broadcast. Native navigation instead stacks the profile menu as settings_fragment,
            // hides the bottom bar and shows a close icon, title and sign-out button.
            if (isMasterSite && baseWebUrl.equals(HLSharePreference.getBaseWebUrl(this))) {
                sendSettingsBroadcast(this);
            } else if (doesAppUseNativeNav()) {
                String title = getString(R.string.SETTINGS);
                if (isContextEafApp()) {
                    addFragment(NavItemsFragment.newInstance(getProfileNavItems(), NavMenuAdapterTypes.PROFILE_NAV.name()), "settings_fragment", title);
                } else {
                    addFragment(NavItemsFragment.newMobileSiteDefInstance(HLWebViewUtil.getMobileSiteDefProfileNavItems(this), NavMenuAdapterTypes.PROFILE_NAV.name()), "settings_fragment", title);
                }
                hideNativeNavIfEnabled();

                setBackArrow(R.drawable.close);
                setActionBarLogoOrTitle(false, title);
                addSignOutButton();
            } else {
                sendSettingsBroadcast(this);
            }

            return true;
        }
        // Refresh Button
        else if (item.getItemId() == R.id.refresh) {
            mWebView.reload();
        }
        // SAMSUNG HEALTH
        else if (item.getItemId() == R.id.connectToSamsungHealth) {
            SamsungHealthPrePrompt.newInstance(false).showAllowingStateLoss(getSupportFragmentManager(), "samsung_prompt_fragment");
        }
        // Account Deletion
        else if (item.getItemId() == R.id.accountDeletion) {
            try {
                // URI.resolve with an absolute path keeps the portal's scheme and host and
                // replaces its path with /account-deletion.
                String url = SiteChangeUtil.getSelectedSitePortalUrl(this);
                URI uri = new URI(url);
                url = uri.resolve("/account-deletion").toString();
                openUrlFromNativeNav(url, false);
            } catch (URISyntaxException e) {
                Log.e(this.TAG, Objects.requireNonNull(e.getMessage()));
            }
        }

        // Items not consumed above still reach the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPHAApiCallSuccess(boolean isSuccess) {

    }

    @Override
    public void onPositiveButtonSelected() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * This method is used to show/hide menu items based on which fragment is being displayed to the user.
     * If the user is on the settings menu it hides the items that the settings menu doesn't need.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isValdicCallSuccess) {
            samsungHealthMenuItem.setVisible(true);
        } else {
            samsungHealthMenuItem.setVisible(false);
        }

        // Account deletion is offered only without native navigation and when it is not disabled
        // in preferences.
        if (HLWebViewUtil.doesAppUseNativeNavigation(this) || HLSharePreference.getDisableAccountDeletion(this)) {
            accountDeletionMenuItem.setVisible(false);
        } else {
            accountDeletionMenuItem.setVisible(true);
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.rl_fl_main);
        // Settings and refresh appear only while the empty root fragment shows the WebView.
        // Settings also needs an IDP app, no native navigation, or a navigation API call already
        // started.
        if (fragment != null && "empty_fragment_tag".equalsIgnoreCase(fragment.getTag())) {
            if (isIxravioIdpApp || !doesAppUseNativeNav() || eafCallStarted || hasCalledMobileSiteDefApi) {
                settingsMenuItem.setVisible(true);
            } else {
                settingsMenuItem.setVisible(false);
            }

            refreshMenuItem.setVisible(true);
        } else {
            settingsMenuItem.setVisible(false);
            refreshMenuItem.setVisible(false);
            samsungHealthMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any request code is handed to the single pending request, which is then cleared.
        if (pendingPermissionsRequest != null) {
            pendingPermissionsRequest.onResult(requestCode, permissions, grantResults);
            pendingPermissionsRequest = null;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The WebView's history and state are restored from, and saved to, the same bundle as the
        // activity state.
        mWebView.restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mWebView.saveState(outState);
    }

    @Override
    public void onSessionTokensApiCallSuccess(@NotNull HashMap<String, String> tokensHashMap) {
        for (String key: tokensHashMap.keySet()) {
            if (key.contains("challenges") && !hasCalledChallengesApi) {
                challengesCall = HLServiceUtil.callChallengesApi(this,
                        key,
                        tokensHashMap.get(key));
            }
            if(key.contains("pha") && !hasCalledPhaApi) {
                phaCall = HLServiceUtil.callPHAApi(this,
                        key,
                        tokensHashMap.get(key));
            }
        }
    }

    @Override
    public void onBelnovelUserServiceCallFailure() {
        isValdicCallSuccess = false;
    }

    @Override
    public void onBelnovelUserServiceCallSuccess(@NotNull BelnovelUser belnovelUser) {
        isValdicCallSuccess = true;
        User user = Session.getInstance().getUser();
        boolean startNewSession = false;
        User belnovelUserModel = new User(belnovelUser.getBelnovelOrg(), belnovelUser.getBelnovelUserId(), belnovelUser.getBelnovelMobileAccessToken(), null);

        if (user == null || !user.equals(belnovelUserModel)) {
            startNewSession = true;
        }

        if (startNewSession) {
            Session.getInstance().startSessionWithUser(belnovelUserModel);
            Session.getInstance().setSessionListener(SESSION_LISTENER);
            SamsungHealthPrePrompt.newInstance(true).showAllowingStateLoss(getSupportFragmentManager(), "samsung_prompt_fragment");
        }
    }

    public void openUrlFromNativeNav(@Nullable String urlPath, boolean openInTab) {
        // A path without a scheme, such as /home, is put after the base URL with its path removed;
        // a full URL is used as it is. Tabs open in HLTabViewActivity. Otherwise it loads in the
        // main WebView when online, refreshing Notificare for EAF apps, or stores the target as
        // the tag that a retry reads and shows the offline error.
        if (urlPath == null) return;

        Uri uri = Uri.parse(urlPath);
        if (TextUtils.isEmpty(uri.getScheme())) {
            String baseUrl = HLSharePreference.getBaseWebUrl(this);
            urlPrefix = HLServiceUtil.removePathFromBaseURL(baseUrl);
        } else {
            urlPrefix = "";
        }

        if (openInTab) {
            Intent intent = new Intent(getApplicationContext(), HLTabViewActivity.class);
            intent.putExtra("HL_WEB_VIEW_URL", urlPrefix + urlPath);
            startActivity(intent);
        } else {
            showNativeNavIfEnabled();
            shouldDisplayHomeButton(false);

            HLCheckConnectivityImpl connectivityImpl = new HLCheckConnectivityImpl();
            if (connectivityImpl.isNetworkConnected(this)) {
                //navigate to a portal page
                loadingUrlPresenter.loadUrl(mWebView, urlPrefix + urlPath, this);
                if (isContextEafApp()) {
                    notificareCall = HLServiceUtil.callNotificareApi(this);
                }
            } else {
                mWebView.setTag(Uri.parse(urlPrefix + urlPath));
                noConnectivityErrorView(mWebView, urlPrefix + urlPath);
            }
        }
    }

    /**
     * The portal's messaging page opens the native messaging screens instead; true when it did.
     */
    public boolean openMessagingIfMessagingUrl(String url) {
        URL target = HLWebViewUtil.getURL(url);
        URL portal = HLWebViewUtil.getURL(HLServiceUtil.getPortalUrl(this));
        if (target == null || portal == null || !target.getHost().equals(portal.getHost())
                || !(target.getPath().equals("/messaging") || target.getPath().startsWith("/messaging/"))) {
            return false;
        }
        startActivityForResult(new Intent(this, MessagingActivity.class), MESSAGING_REQUEST_CODE);
        return true;
    }

    /**
     * Fades back to the WebView, pops everything down to and including root_fragment, then inserts
     * a fresh empty root. The pop is skipped after state is saved, but the new root is still
     * committed with state loss allowed.
     */
    protected void removeAllFragments() {
        new FadeVisibilityAnimator(fragmentLayout).hide(1);
        new FadeVisibilityAnimator(mWebView).show(1);
        mProgressBar.setVisibility(View.INVISIBLE);

        if (!fragmentManager.isStateSaved()) {
            fragmentManager.popBackStack("root_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        insertBaseFragment();
        invalidateMenuDelayed();
    }

    /**
     * Used for tab switches: clears the stack through root_fragment and puts the new fragment in
     * as the only root_fragment entry with its title as breadcrumb. onBackPressed treats a single
     * such entry as a tab.
     */
    protected void replaceFragment(Fragment fragment, String title) {
        new FadeVisibilityAnimator(fragmentLayout).show(1);
        new FadeVisibilityAnimator(mWebView).hide(1);
        fragmentManager.popBackStack("root_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        mProgressBar.setVisibility(View.GONE);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, 0, 0, android.R.animator.fade_out);
        fragmentTransaction.replace(R.id.rl_fl_main, fragment);
        fragmentTransaction.addToBackStack("root_fragment");
        fragmentTransaction.setBreadCrumbTitle(title);
        fragmentTransaction.commitAllowingStateLoss();

        invalidateMenuDelayed();
    }

    public void requestAmwellPermissions() {
        // Asks for camera and microphone together; a refusal shows the alert that points to the
        // app's settings.
        requestPermissions(new CameraAndAudioPermissionsRequest());
    }

    protected void sendSettingsBroadcast(Context context) {
        // Local broadcast with action startSettingLibrary for the settings receiver.
        Intent intent = new Intent();
        intent.setAction("startSettingLibrary");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A null view turns custom display off and clears it; without an action bar nothing happens.
     */
    public void setActionBarCustomView(@Nullable View view, @Nullable ActionBar.LayoutParams layoutParams) {
        if(this.actionBar != null) {
            if (view != null) {
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(view, layoutParams);
            } else {
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setCustomView(null);
            }
        }
    }

    @SuppressLint("InflateParams")
    protected void setActionBarLogoOrTitle(boolean showLogo, String title) {
        String logoUrl = getMobileSiteDefLogoUrl();
        boolean noLogoExists = (logoUrl == null || logoUrl.isEmpty());

        if (showLogo && !noLogoExists) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            View logoLayout = getLayoutInflater().inflate(R.layout.top_nav_logo, null);
            ImageView imageView = logoLayout.findViewById(R.id.actionBarLogo);

            if (logoUrl.endsWith("svg")) {
                ((RequestBuilder) svgRequestBuilder.load(Uri.parse(logoUrl))
                        .centerInside())
                        .into(imageView);

            } else {
                Glide.with(this)
                        .load(logoUrl)
                        .centerInside()
                        .into(imageView);

            }

            imageView.setContentDescription("IXRAVIO_APP_NAME_HEADER");

            ActionBar.LayoutParams customViewLayoutParams = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
            );

            setActionBarCustomView(logoLayout, customViewLayoutParams);
        } else if (showLogo && noLogoExists) {

            String appName = getResources().getString(R.string.app_name);
            setTitleText(appName);
        } else {
            setTitleText(title);
        }
    }

    /**
     * Stores the application ID, version name and web URL passed in the bundle.
     */
    public void setApplicationConfigurations(Bundle webViewIntentBundle) {
        // Writes only the values present in the bundle, so earlier stored values stay when a key
        // is missing; a null bundle changes nothing.
        if (webViewIntentBundle != null) {
            if (webViewIntentBundle.getString("ApplicationID") != null) {
                HLSharePreference.setIxravioAppID(webViewIntentBundle.getString("ApplicationID"), getBaseContext());
            }
            if (webViewIntentBundle.getString("VersionName") != null) {
                HLSharePreference.setIxravioAppVersion(webViewIntentBundle.getString("VersionName"), getBaseContext());
            }
            if (webViewIntentBundle.getString("HL_WEB_VIEW_URL") != null) {
                baseWebUrl = webViewIntentBundle.getString("HL_WEB_VIEW_URL");
                HLSharePreference.setBaseWebUrl(baseWebUrl, getBaseContext());
            }
        }
    }

    public void setHasCalledMobileSiteDefApi(boolean hasCalledMobileSiteDefApi) {
        this.hasCalledMobileSiteDefApi = hasCalledMobileSiteDefApi;
    }

    public void setUserAgentIdVersion(WebView webView) {
        // Adds the app id, app version and an embedded-webview download identifier after the
        // existing user agent. Without native navigation the version is the fixed literal instead
        // of the stored version.
        String userAgentValue = webView.getSettings().getUserAgentString();
        String ixravioAppId = HLSharePreference.getIxravioAppID(getBaseContext());
        String ixravioAppVersion = HLWebViewUtil.doesAppUseNativeNavigation(webView.getContext())
                ? HLSharePreference.getIxravioAppVersion(getBaseContext()) : "101.5.99";

        userAgentValue = String.format("%s, ixravio-app-id: %s, ixravio-app-version: %s, download-identifier: %s",
                userAgentValue, ixravioAppId, ixravioAppVersion, "AndroidMobileEmbeddedWebView");
        webView.getSettings().setUserAgentString(userAgentValue);
    }

    protected void shouldDisplayHomeButton(boolean shouldDisplay){
        // Home-button enablement and the up arrow are always switched together.
        if (shouldDisplay) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Creates and sets the notification count message to appear in notification badge.
     */
    protected void showBadge(int numberOfNotifications) {
        // Shows the count as decimal text in the accent contrasting colour when above zero; zero
        // or less hides the badge.
        TextView badgeTextView = findViewById(R.id.badge_text_view);
        if (numberOfNotifications > 0) {
            badgeTextView.setTextColor(HLThemingUtil.getBrandedAccentContrastingColor(this));
            badgeTextView.setVisibility(View.VISIBLE);
            badgeTextView.setText(String.format("%d", numberOfNotifications));
        } else {
            badgeTextView.setVisibility(View.GONE);
        }
    }

    protected void showNativeNavIfEnabled() {
        // Slides the bottom bar in only under native navigation and only once it has been looked
        // up.
        if(HLWebViewUtil.doesAppUseNativeNavigation(this)) {
            if (navigation != null) {
                new SlideVisibilityAnimator(navigation).show(1);
            }
        }
    }

    public void showSpinner(SpinnerTag source) {
        // The spinner is shown only for the first source; later tags just join the set, and a
        // duplicate tag is ignored.
        if (activeSpinnerTags.size() == 0) {
            hlProgressSpinner.show();
        }
        activeSpinnerTags.add(source);
    }

    public void signOut() {
        // Cancel all pending network requests
        if (eafCall != null) {
            eafCall.cancel();
        }

        if (notificareCall != null) {
            notificareCall.cancel();
        }

        if (mobileSiteDefNavCall != null) {
            mobileSiteDefNavCall.cancel();
        }

        if (portalFeaturesJob != null) {
            portalFeaturesJob.cancel(null);
        }

        if(challengesCall != null) {
            challengesCall.cancel();
        }

        if(phaCall != null) {
            phaCall.cancel();
        }

        HLSharePreference.clearSessionCookie(this);
        HLSharePreference.clearSupportId(this);

        Intent logoutBroadcast = new Intent();
        logoutBroadcast.setAction("logoutFinished");
        LocalBroadcastManager.getInstance(this).sendBroadcast(logoutBroadcast);

        finish();
    }

    private class CameraAndAudioPermissionsRequest extends PermissionsRequestUtil {
        /**
         * Camera and microphone request with code 121; nothing happens on grant.
         */
        public CameraAndAudioPermissionsRequest() {
            super(new String[] {
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
            }, 121);
        }

        @Override
        protected void onGranted() {
        }

        @Override
        protected void onNotGranted() {
            // Besides the base handling, a refusal shows an alert whose positive button reaches
            // onPositiveButtonSelected.
            super.onNotGranted();
            new NativeAlertView.Builder(HLBaseWebViewActivity.this)
                    .setTitle(R.string.check_settings)
                    .setMessage(R.string.permissions_message)
                    .setPositiveButton(R.string.settings)
                    .setNegativeButton(R.string.ok_button)
                    .setListener(HLBaseWebViewActivity.this)
                    .create()
                    .show(getSupportFragmentManager(), "dialog");
        }
    }

    private class LocationPermissionsRequest extends PermissionsRequestUtil {
        /**
         * Answers the stored geolocation callback. The third argument false means WebView does not
         * remember the decision for the origin.
         */
        public LocationPermissionsRequest() {
            super(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 1);
        }

        @Override
        protected void onGranted() {
            if (geolocationCallback != null) {
                geolocationCallback.invoke(geolocationOrigin, true, false);
            }
        }

        @Override
        protected void onNotGranted() {
            super.onNotGranted();
            if (geolocationCallback != null) {
                geolocationCallback.invoke(geolocationOrigin, false, false);
            }
        }
    }

    private class CameraPermissionsRequest extends PermissionsRequestUtil {
        /**
         * Both outcomes open the chooser if a web callback is still waiting; checkPermissions
         * inside launchFileChooser decides whether the camera is offered.
         */
        public CameraPermissionsRequest() {
            super(new String[] {
                    Manifest.permission.CAMERA
            }, 101);
        }

        @Override
        protected void onGranted() {
            if (mFilePathCallback != null) {
                launchFileChooser();
            }
        }

        @Override
        protected void onNotGranted() {
            super.onNotGranted();
            if (mFilePathCallback != null) {
                launchFileChooser();
            }
        }
    }

    /**
     * Chrome client shared by the main WebView and its popups; it handles permissions, progress,
     * file choosing and new windows.
     */
    public class HLBaseWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // With neither location permission, the page is refused when a rationale applies to
            // both; otherwise the system request is made and the origin and callback are kept for
            // LocationPermissionsRequest. If either permission is already granted, the page is
            // allowed at once.
            int fineLocationPermissionStatus = ContextCompat.checkSelfPermission(HLBaseWebViewActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);

            int coarseLocationPermissionStatus = ContextCompat.checkSelfPermission(HLBaseWebViewActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (fineLocationPermissionStatus != PackageManager.PERMISSION_GRANTED && coarseLocationPermissionStatus != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(HLBaseWebViewActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) &&
                                ActivityCompat.shouldShowRequestPermissionRationale(HLBaseWebViewActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // don't display a second dialog: the page's request is refused
                    callback.invoke(origin, false, false);
                } else {
                    requestPermissions(new LocationPermissionsRequest());
                    geolocationOrigin = origin;
                    geolocationCallback = callback;
                }
            } else {
                callback.invoke(origin, true, false);
            }
        }


        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Runs on the UI thread and grants every requested resource when the origin host
            // equals the base URL's host; anything else, including a null portal host, is denied.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the portal's own pages get the camera or microphone
                    String portalHost = Uri.parse(HLSharePreference.getBaseWebUrl(HLBaseWebViewActivity.this)).getHost();
                    if (portalHost != null && portalHost.equals(request.getOrigin().getHost())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            });
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // If the progress bar is tagged GONE, do not show the progress bar
            if (mProgressBar.getVisibility() == View.GONE) return;
            // Example: progress 40 while the bar is INVISIBLE makes it VISIBLE, and reaching 100
            // hides it again. A GONE bar is never changed.
            if (newProgress < 100 && mProgressBar.getVisibility() == ProgressBar.INVISIBLE) {
                mProgressBar.setVisibility(ProgressBar.VISIBLE);
            }

            mProgressBar.setProgress(newProgress);
            if (newProgress == 100) {
                mProgressBar.setVisibility(ProgressBar.INVISIBLE);
            }
        }

        /**
         * The message redirects to a file browser for the appropriate file
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            // A still-pending earlier callback gets null, which releases it before the new one is
            // stored; returning true tells WebView this activity will answer.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }

            mFilePathCallback = filePathCallback;
            if (!checkPermissions()) {
                requestPermissions(new CameraPermissionsRequest());
                return true;
            }

            launchFileChooser();

            return true;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Removing the parent's child views clears popups left from earlier windows.
            view.removeAllViews();

            PopupWebView popupWebView = new PopupWebView(view.getContext(), view);
            popupWebView.setVisibility(View.GONE);
            // Downloads in the popup report back to it through DownloadCallback.
            popupWebView.setDownloadListener(new HLDownLoadListener(view.getContext(), popupWebView));
            popupWebView.setWebChromeClient(this);

            view.addView(popupWebView);

            popupWebView.setWebViewClient(new WebViewClient() {
                boolean initialLoad = true;

                @Override
                public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                    if (initialLoad && !url.equals(HLBaseWebViewClient.ABOUT_BLANK)) {
                        openInNewTab(webView, url);
                        initialLoad = false;
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (!initialLoad) {
                        view.removeView(popupWebView);
                        popupWebView.destroy();
                    }
                }
            });

            // The transport in resultMsg carries the popup back to WebView; sending the message
            // completes window creation.
            WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) resultMsg.obj;
            webViewTransport.setWebView(popupWebView);
            resultMsg.sendToTarget();

            return true;
        }

        /**
         * The URL is handed to HLTabViewActivity as HL_WEB_VIEW_URL.
         */
        private void openInNewTab(WebView webView, String url) {
            Intent tabWindowIntent = new Intent(webView.getContext(), HLTabViewActivity.class);
            tabWindowIntent.putExtra("HL_WEB_VIEW_URL", url);
            startActivity(tabWindowIntent);
        }

        /**
         * Popup view that removes itself from its parent and destroys itself when a download
         * finishes. Each step ignores IllegalStateException, so the second step still runs if the
         * first one throws.
         */
        class PopupWebView extends WebView implements DownloadCallback {
            private WebView parentView;

            public PopupWebView(Context context, WebView parentView) {
                super(context);
                this.parentView = parentView;
            }

            @Override
            public void downloadFinished(String filePath) {
                try {
                    parentView.removeView(this);
                }catch (IllegalStateException exception) {}
                try {
                    destroy();
                }catch (IllegalStateException exception) {}

            }
        }
    }
}
