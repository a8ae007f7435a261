package com.ixravio.healthelife_android.presenter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixravio.healthelife_android.BuildConfig;
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore;
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore.Companion.AUTH_PREF;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLBaseWebViewActivity;
import com.ixravio.healthelife_android.util.AuthenticationSession;
import com.ixravio.healthelife_android.util.BuildVar;
import com.ixravio.healthelife_android.util.SiteChangeUtil;

/**
 * The portal screen of the selected site. Its starters pass no configuration, so it fills what
 * HLBaseWebViewActivity reads from its intent itself: the app's id and version, the site's base URL and the
 * push registration host on the site's portal.
 */
public class MainWebViewActivity extends HLBaseWebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        putIfAbsent(intent, "ApplicationID", BuildConfig.APPLICATION_ID);
        putIfAbsent(intent, "VersionName", BuildConfig.VERSION_NAME);
        putIfAbsent(intent, "HL_WEB_VIEW_URL", SiteChangeUtil.getSelectedSiteBaseUrl(this));
        String portalUrl = SiteChangeUtil.getSelectedSitePortalUrl(this);
        String pushHost = Uri.parse(TextUtils.isEmpty(portalUrl) ? SiteChangeUtil.getSelectedSiteBaseUrl(this) : portalUrl)
                .buildUpon().encodedPath("/" + new BuildVar().getPushRegisterPath()).clearQuery().fragment(null).build().toString();
        putIfAbsent(intent, "notificationRegisterHost", pushHost);

        // After a sign-in the redirect carries the refresh token. When fingerprint sign-in was turned on for this
        // sign-in (enabled, nothing stored yet), the portal screen asks to encrypt that token for the next sign-in.
        Uri redirect = intent.getData();
        String refreshToken = redirect == null ? null : redirect.getQueryParameter("refresh_token");
        if (!TextUtils.isEmpty(refreshToken)) {
            AuthenticationSession.getInstance().setRefreshToken(refreshToken);
            String realmId = SiteChangeUtil.getSelectedRealmID(this);
            if (BiometricCryptoStore.Companion.getAuthPref(this, realmId) == AUTH_PREF.FP_ENABLED
                    && BiometricCryptoStore.Companion.getEncryptedValue(this, realmId) == null) {
                userBiometricValue = refreshToken;
                intent.putExtra("webViewShowsBiometricDialog", true);
            }
        }
        super.onCreate(savedInstanceState);
    }

    private static void putIfAbsent(Intent intent, String key, String value) {
        if (!intent.hasExtra(key)) {
            intent.putExtra(key, value);
        }
    }
}
