package com.ixravio.healthelife_android.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.healthelife_android.BuildConfig;
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore;
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore.Companion.AUTH_PREF;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLBaseWebViewActivity;
import com.ixravio.healthelife_android.util.AuthenticationSession;
import com.ixravio.healthelife_android.util.BuildVar;
import com.ixravio.healthelife_android.util.HealtheLifeUtil;
import com.ixravio.healthelife_android.util.SiteChangeUtil;

/**
 * The portal screen of the selected site. Its starters pass no configuration, so it fills what
 * HLBaseWebViewActivity reads from its intent itself: the app's id and version, the site's base URL and the
 * push registration host on the site's portal. While it runs it ends the session and opens Quick Start when the
 * portal screen signs out.
 */
public class MainWebViewActivity extends HLBaseWebViewActivity {
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only acts while this screen
     * exists.
     */
    private final BroadcastReceiver portalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All three actions open Quick Start. Only "logoutFinished" clears the session first.
            if ("logoutFinished".equals(intent.getAction())) {
                HealtheLifeUtil.performSessionCleanUp();
            }
            HealtheLifeUtil.startQuickStartActivity(MainWebViewActivity.this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Extras from the starter win; only missing ones are filled.
        putIfAbsent(intent, "ApplicationID", BuildConfig.APPLICATION_ID);
        putIfAbsent(intent, "VersionName", BuildConfig.VERSION_NAME);
        putIfAbsent(intent, "HL_WEB_VIEW_URL", SiteChangeUtil.getSelectedSiteBaseUrl(this));
        String portalUrl = SiteChangeUtil.getSelectedSitePortalUrl(this);
        // The portal URL is used, or the base URL when there is none. Its path is replaced by the
        // push registration path and its query and fragment are dropped, so only scheme, authority
        // and that path remain.
        String pushHost = Uri.parse(TextUtils.isEmpty(portalUrl) ? SiteChangeUtil.getSelectedSiteBaseUrl(this) : portalUrl)
                .buildUpon().encodedPath("/" + new BuildVar().getPushRegisterPath()).clearQuery().fragment(null).build().toString();
        putIfAbsent(intent, "notificationRegisterHost", pushHost);
        // A boolean extra, so putIfAbsent (strings only) doesn't apply.
        if (!intent.hasExtra("isWellnessApp")) {
            intent.putExtra("isWellnessApp", new BuildVar().getIsWellnessApp());
        }

        // After a sign-in the redirect carries the refresh token. When fingerprint sign-in was turned on for this
        // sign-in (enabled, nothing stored yet), the portal screen asks to encrypt that token for the next sign-in.
        Uri redirect = intent.getData();
        // getQueryParameter decodes the value and gives null when the parameter is absent.
        String refreshToken = redirect == null ? null : redirect.getQueryParameter("refresh_token");
        if (!TextUtils.isEmpty(refreshToken)) {
            AuthenticationSession.getInstance().setRefreshToken(refreshToken);
            String realmId = SiteChangeUtil.getSelectedRealmID(this);
            if (BiometricCryptoStore.Companion.getAuthPref(this, realmId) == AUTH_PREF.FP_ENABLED
                    && BiometricCryptoStore.Companion.getEncryptedValue(this, realmId) == null) {
                // Only when fingerprint sign-in is enabled and nothing is stored for this realm
                // yet; an existing encrypted token is never replaced here.
                userBiometricValue = refreshToken;
                intent.putExtra("webViewShowsBiometricDialog", true);
            }
        }
        // Every extra and userBiometricValue must be set before this call, since the base activity
        // reads them while creating.
        super.onCreate(savedInstanceState);
        IntentFilter portalActions = new IntentFilter("logoutFinished");
        portalActions.addAction("loadQuickStart");
        portalActions.addAction("restartApp");
        LocalBroadcastManager.getInstance(this).registerReceiver(portalBroadcastReceiver, portalActions);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(portalBroadcastReceiver);
        super.onDestroy();
    }

    private static void putIfAbsent(Intent intent, String key, String value) {
        if (!intent.hasExtra(key)) {
            intent.putExtra(key, value);
        }
    }
}
