/*
 * Runs the sign-in landing screen, which offers a regular login and a biometric login that unlocks
 * a stored refresh token. When the screen is created and each time it resumes, it checks whether
 * the site's onboarding alert is still pending, resets the biometric state for the selected realm,
 * and may show the biometric prompt at once. A successful unlock stores the refresh token,
 * exchanges it for an access token through a Retrofit call, and then hands that grant to the login
 * flow, whose result arrives in the token-service and SDK callbacks. Network errors appear as
 * error views, and the static prompt flag turns off the automatic prompt after an error is
 * dismissed.
 */
package com.ixravio.healthelife_android.presenter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.ixravio.consumer_mobile_sdk.publicfacing.ConsumerSDKListener;
import com.ixravio.healthelife_android.R;
import com.ixravio.healthelife_android.interfaces.TokenServiceListener;
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.BiometricCryptoManager;
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricCryptoStore;
import com.ixravio.healthelife_android.libraries.hlbiometriccryptography.utils.BiometricStateHelper;
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference;
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.HLThemingUtil;
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog.NativeAlertView;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.application.ApplicationActivity;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.error.ErrorView;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.interfaces.HLConnectivityCheck;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.presenter.HLCheckConnectivityImpl;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.RetrofitClient;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLWebViewUtil;
import com.ixravio.healthelife_android.model.SiteModel;
import com.ixravio.healthelife_android.model.TokenServiceResponseModel;
import com.ixravio.healthelife_android.restful.MobileServerApi;
import com.ixravio.healthelife_android.retrofitApiCallbacks.TokenServiceApiCallBack;
import com.ixravio.healthelife_android.util.AuthenticationSession;
import com.ixravio.healthelife_android.util.CustomTabsUtil;
import com.ixravio.healthelife_android.util.HealtheLifeUtil;
import com.ixravio.healthelife_android.util.SiteChangeUtil;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import retrofit2.Call;

/**
 * This class renders the Quick Start page where we give user ability to sign in or use fingerprint to sign in.
 * */

public class QuickStartViewActivity extends ApplicationActivity implements
        ErrorView.OnErrorPageItemSelectedListener,
        TokenServiceListener,
        BiometricCryptoManager.BiometricCryptographicResult,
        ConsumerSDKListener,
        HLConnectivityCheck,
        NativeAlertView.NativeAlertListener {
    protected CustomTabsUtil learnMoreCustomTab;
    protected final Logger logger = new Logger();
    protected Button loginButton;
    protected Button learnMoreButton;
    protected TextView changeSiteButton;
    protected Button loginWithFingerPrintButton;
    private BiometricCryptoManager biometricCryptoManager;
    protected ConstraintLayout constraintLayout;
    protected ConstraintLayout quickStartConstraintLayout;

    /**
     * Static, so the value is shared by every instance of this activity and persists while the
     * process lives.
     */
    public static String challenge_code;
    protected ImageView logoImageView;
    /**
     * Static and read in onResume, so it controls whether each return to this screen pops the
     * biometric dialog. It is set to false once an error view's end button is pressed.
     */
    public static boolean shouldPromptForBiometrics = true;

    public static boolean hasCalledFeatureFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the enter animation so the screen appears without a transition.
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_quick_start_view);
        learnMoreCustomTab = new CustomTabsUtil(this);
        setUpQuickStartLayout();
        biometricCryptoManager = new BiometricCryptoManager(this);
        // Resets the stored biometric state before the state check below reads it, so that check
        // uses the updated value.
        biometricCryptoManager.resetBiometricStateAndShowDialogIfNeeded(SiteChangeUtil.getSelectedRealmID(this));

        // A pending intent URL with no usable biometrics skips this screen and goes straight to
        // login. The View argument is a throwaway, because loadLoginWebView does not read its
        // parameter.
        if (!BiometricStateHelper.userCanUseBiometricAuth(this,
                SiteChangeUtil.getSelectedRealmID(this))
                && !HLSharePreference.getIntentUrl(this).isEmpty()) {
            loadLoginWebView(new View(this));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the biometric prompt can reappear each time the user comes
        // back, unless the static flag has been cleared.
        setUpFingerprint(shouldPromptForBiometrics);
        logger.setGlobalAttribute("hl_biometric_state",
                BiometricCryptoStore.Companion.getAuthPref(getBaseContext(), SiteChangeUtil.getSelectedRealmID(this)).toString());
    }

    protected void setUpQuickStartLayout() {
        loginButton = findViewById(R.id.login_button_id);
        learnMoreButton = findViewById(R.id.learn_more_button_id);
        constraintLayout = findViewById(R.id.activity_layout_id);
        quickStartConstraintLayout = findViewById(R.id.quickStartLayout);
        loginWithFingerPrintButton = findViewById(R.id.login_with_fingerprint_button_id);
        changeSiteButton = findViewById(R.id.change_site_button_id);
        logoImageView = findViewById(R.id.imageView);

        // A single-site app has no other site to choose, so the change-site link is hidden.
        // INVISIBLE keeps its space in the layout.
        if (HLSharePreference.getIsSingleSiteApp(this)) {
            changeSiteButton.setVisibility(View.INVISIBLE);
        }

        // Waits until the first draw, when the logo has a measured width, and then makes it square
        // by setting its height to that width.
        logoImageView.getViewTreeObserver().addOnPreDrawListener (new ViewTreeObserver.OnPreDrawListener () {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself first so it runs only once. Otherwise it
                        // would fire on every frame.
                        logoImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                        logoImageView.requestLayout();
                        int logoImageViewWidth = logoImageView.getMeasuredWidth();
                        logoImageView.getLayoutParams().height = logoImageViewWidth;
                        // Saves the measured width so other screens can reuse it. Returning true
                        // lets the current draw go ahead.
                        HLSharePreference.setQuickStartImageViewWidth(logoImageViewWidth, QuickStartViewActivity.this);
                        return true;
                    }
                });

        // isLearnMoreUrlEmpty returns true in this class, so the Learn More button is hidden
        // unless a subclass overrides that method.
        if (isLearnMoreUrlEmpty()) {
            learnMoreButton.setVisibility(View.GONE);
        }
        Drawable border = ContextCompat.getDrawable(this, R.drawable.custom_border_quick_start);
        // The one tinted border drawable is set on both buttons below, so they share the same
        // instance and the same tint.
        border.setColorFilter(HLThemingUtil.getBrandedSecondaryColor(this), PorterDuff.Mode.SRC_ATOP);
        constraintLayout.setBackgroundColor(HLThemingUtil.getBrandedQuickStartColor(this));

        changeSiteButton.setTextColor(HLThemingUtil.getBrandedQuickStartContrastingColor(this));
        loginWithFingerPrintButton.setBackground(border);
        loginWithFingerPrintButton.setTextColor(HLThemingUtil.getBrandedSecondaryContrastingColor(this));
        loginButton.setBackground(border);
        loginButton.setTextColor(HLThemingUtil.getBrandedSecondaryContrastingColor(this));
        learnMoreButton.setTextColor(HLThemingUtil.getBrandedQuickStartContrastingColor(this));
    }

    public void changeSiteToView(View changeSiteButton) {
        HealtheLifeUtil.startSiteChangeActivity(this);
    }

    /**
     * The onboarding alert is shown only if it has not yet been shown for this site's base URL,
     * the site has a non-empty onboarding URL, and the device is online. This activity is the
     * alert's listener: the positive button starts onboarding and the negative button continues to
     * login.
     */
    public void loadLoginWebView(View view) {
        SiteModel selectedSite = SiteChangeUtil.getSelectedSiteModel(this);
        if (!HLSharePreference.getHasOnboardingAlertShown(selectedSite.getBaseUrl(), this) && !selectedSite.getOnboardingUrl().isEmpty() && isNetworkConnected(getBaseContext())) {
            NativeAlertView onboardingAlert = HealtheLifeUtil.buildOnboardingAlert(this, this);
            onboardingAlert.showAllowingStateLoss(getSupportFragmentManager(), "ONBOARDING_DIALOG");
        } else if (isNetworkConnected(getBaseContext())) {
            performLoginLogic();
        } else {
            displayErrorView(getString(R.string.NOT_CONNECTED_TITLE), getString(R.string.NOT_CONNECTED_MESSAGE),
                    getString(android.R.string.ok), "SIGN_IN_INTERNET_ERROR");
        }
    }

    /**
     * An empty stored site model means no site has been chosen yet, so the user goes to site
     * search first. Otherwise the SSO login screen opens when the app can use biometric login, and
     * the main web view opens when it cannot.
     */
    protected void performLoginLogic() {
        if (HLSharePreference.getSelectedSiteModel(this).isEmpty()) {
            HealtheLifeUtil.startSiteSearchActivity(this);
        } else if (HealtheLifeUtil.appCanUseBiometricLogin(this)) {
            logger.logUserAction("login_process", "sso_sign_in", null);
            HealtheLifeUtil.startLoginWebViewActivity(this, false);
            overridePendingTransition(0, 0);
        } else {
            logger.logUserAction("login_process", "third_party_idp", null);
            HealtheLifeUtil.startMainWebViewActivity(false, this);
        }
    }

    public void loadLearnMoreCustomTab(View view) {
        if (isNetworkConnected(getBaseContext())) {
            logger.logUserAction("login_process", "learn_more", null);
            learnMoreCustomTab.setToUseBackArrow();
            learnMoreCustomTab.openCustomTab("");
        } else {
            displayErrorView(getString(R.string.NOT_CONNECTED_TITLE), getString(R.string.NOT_CONNECTED_MESSAGE),
                    getString(android.R.string.ok), "LEARN_MORE_INTERNET_ERROR");
        }
    }

    @Override
    public boolean isNetworkConnected(Context context) {
        // A new connectivity checker is created on every call, and it reports the network state at
        // that moment.
        return new HLCheckConnectivityImpl().isNetworkConnected(context);
    }

    protected boolean isLearnMoreUrlEmpty() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // need to disable back button if user is still authenticated
        if (HealtheLifeUtil.isStringPresent(AuthenticationSession.getInstance().getConsumerAccessToken())) {
            // While an access token is present, Back only moves the task to the background. The
            // activity stays alive and is not finished.
            moveTaskToBack(true);
            return;
        }

        // If an error view is showing, Back dismisses it instead of leaving the screen.
        if (getSupportFragmentManager().findFragmentById(R.id.error_view_frame_layout) != null) {
            HLWebViewUtil.resetErrorView(this);
            return;
        }

        // In every other case Back sends the user to the home screen, and this activity is not
        // finished.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void signInWithFingerPrint(View view) {
        if (isNetworkConnected(getBaseContext())) {
            // If biometrics can be enabled but are not yet, the user is asked first. "Later" has
            // no listener and just closes the dialog.
            if (HealtheLifeUtil.shouldPromptToEnableBiometrics(this)) {
                AlertDialog enableFingerprintAlert = new AlertDialog.Builder(this)
                        .setTitle(R.string.enable_fingerprint)
                        .setMessage(R.string.enable_fp_message)
                        .setPositiveButton(R.string.enable, (dialog, which) -> {
                            enableFingerprintAndLogin(dialog, which);
                        })
                        .setNegativeButton(R.string.later, null)
                        .create();
                enableFingerprintAlert.show();
            } else {
                // Passing true forces the unlock prompt no matter what the static flag says,
                // because the user asked for it.
                setUpFingerprint(true);
            }
        } else {
            displayErrorView(getString(R.string.NOT_CONNECTED_TITLE), getString(R.string.NOT_CONNECTED_MESSAGE),
                    getString(android.R.string.ok), "USE_FINGERPRINT_INTERNET_ERROR");
        }
    }

    private void enableFingerprintAndLogin(DialogInterface dialog, int which) {
        // Records the fingerprint preference for the current realm before login starts, so the
        // login screen opened next runs with biometrics enabled.
        BiometricCryptoStore.saveAuthPref(this, BiometricCryptoStore.Companion.AUTH_PREF.FP_ENABLED,
                SiteChangeUtil.getSelectedRealmID(this));
        HealtheLifeUtil.startLoginWebViewActivity(this, false, true);
        overridePendingTransition(0, 0);
    }

    protected void setUpFingerprint(boolean shouldPromptForBiometrics) {
        SiteModel selectedSite = SiteChangeUtil.getSelectedSiteModel(this);
        // The check matches loadLoginWebView but leaves out the network test, so the onboarding
        // alert can appear on resume even when offline. While that alert is pending, the biometric
        // setup below is skipped.
        if (!HLSharePreference.getHasOnboardingAlertShown(selectedSite.getBaseUrl(), this) && !selectedSite.getOnboardingUrl().isEmpty()) {
            NativeAlertView onboardingAlert = HealtheLifeUtil.buildOnboardingAlert(this, this);
            onboardingAlert.showAllowingStateLoss(getSupportFragmentManager(), "ONBOARDING_DIALOG");
        } else {
            biometricCryptoManager.resetBiometricStateAndShowDialogIfNeeded(
                    SiteChangeUtil.getSelectedRealmID(this));
            if (BiometricStateHelper.userCanUseBiometricAuth(this,
                    SiteChangeUtil.getSelectedRealmID(this))) {
                loginWithFingerPrintButton.setVisibility(View.VISIBLE);
                // The button stays visible whenever biometrics are usable. Only the automatic
                // dialog depends on the flag.
                if (shouldPromptForBiometrics) {
                    logger.logUserAction("login_process", "sign_in_with_biometrics", null);
                    biometricCryptoManager.showBiometricUnlockDialogForString(SiteChangeUtil.getSelectedRealmID(this));
                }
            } else {
                // When biometric auth is not usable yet, the button still shows if the app would
                // offer to enable it, so tapping it opens the enable dialog in
                // signInWithFingerPrint.
                if (HealtheLifeUtil.shouldPromptToEnableBiometrics(this)) {
                    loginWithFingerPrintButton.setVisibility(View.VISIBLE);
                } else {
                    loginWithFingerPrintButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void cryptoResultCallback(@NotNull String result, boolean isFailure) {
        HashMap<String, String> eventAttributes = new HashMap<String, String>(){{
            put("hl_location", QuickStartViewActivity.this.getClass().getSimpleName());
        }};
        // Refreshes the logged biometric state, because the unlock attempt may have changed it.
        logger.setGlobalAttribute("hl_biometric_state",
                BiometricCryptoStore.Companion.getAuthPref(getBaseContext(), SiteChangeUtil.getSelectedRealmID(this)).toString());

        if (!isFailure) {
            logger.logUserAction("login_process", "biometric_state_change", eventAttributes);

            // Hides the quick-start controls behind a loading view until the token exchange
            // reports back.
            quickStartConstraintLayout.setVisibility(View.INVISIBLE);
            HLWebViewUtil.startQuickStartLoadingView(this, getString(R.string.LOGGING_IN_STATUS));
            // The refresh token must be stored before refreshAccessToken, which reads it back from
            // the session.
            AuthenticationSession.getInstance().setRefreshToken(result);
            refreshAccessToken();
        } else {
            eventAttributes.put("param_result", result);
            logger.logUserAction("login_process", "biometric_state_change", eventAttributes);
            // Passing false updates the button without prompting again, so a failed unlock does
            // not loop straight back into the dialog.
            setUpFingerprint(false);
        }
    }

    /**
     * Requests a new access token from the auth server using the stored refresh token.
     */
    private void refreshAccessToken() {
        // The URL and client ID come from the selected site, so the token request goes to that
        // site's auth server.
        String authServerUrl = SiteChangeUtil.getAuthServerUrl(SiteChangeUtil.getSelectedSiteModel(this), this);
        String authClientId = SiteChangeUtil.getAuthClientId(SiteChangeUtil.getSelectedSiteModel(this), this);

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/x-www-form-urlencoded");
        headerMap.put("Ixravio-App-ID", "APP_ID_PLACEHOLDER");
        MobileServerApi mobileServerApi = RetrofitClient.getRetrofitInstance(authServerUrl, headerMap).create(MobileServerApi.class);

        // A standard refresh-token grant: the refresh token, the client ID and the grant type
        // "refresh_token" are sent as form fields. The callback is given this activity and reports
        // back through onTokenServiceCallSuccess or onTokenServiceCallFailure.
        Call<TokenServiceResponseModel> getNewGrantCall = mobileServerApi.getAccessToken(AuthenticationSession.getInstance().getRefreshToken(), authClientId, "refresh_token");
        getNewGrantCall.enqueue(new TokenServiceApiCallBack(this));
    }

    @Override
    public void onSuccess() {
        Intent mainWebIntent = new Intent(QuickStartViewActivity.this, MainWebViewActivity.class);
        startActivity(mainWebIntent);
    }

    @Override
    public void onFailure(String error) {
        // Always passes true, so this path is shown the same way as a failure that did receive a
        // server response.
        HealtheLifeUtil.displayTokenServiceFailureError(true, this);
    }

    @Override
    public void onTokenServiceCallFailure(boolean hasResponse) {
        HealtheLifeUtil.displayTokenServiceFailureError(hasResponse, this);
    }

    @Override
    public void onTokenServiceCallSuccess(TokenServiceResponseModel tokenServiceResponseModel) {
        // The new access token becomes the session grant, and the login flow is then started with
        // that grant and this activity.
        AuthenticationSession.getInstance().setGrant(tokenServiceResponseModel.getAccessToken());
        HealtheLifeUtil.initiateLoginFlow(this, AuthenticationSession.getInstance().getGrant());
    }

    /**
     * Builds and displays an error view for specific use cases.
     * @param title The title of the error view.
     * @param message The message body of the error view.
     * @param positiveButtonText The text for the only button available on the error view.
     * @param errorListenerKey The listener used to handle button selections for an error view.
     */
    protected void displayErrorView(String title, String message, String positiveButtonText, String errorListenerKey) {
        HLWebViewUtil.displayErrorView(this, title, message, positiveButtonText, errorListenerKey);
    }

    @Override
    public void onButtonSelected(@NotNull String listenerKey, String errorViewKey) {
        // Only the end button acts. Any other listener key is ignored.
        switch (listenerKey) {
            case ErrorView.ERROR_BUTTON_END_KEY:
                // Cleared before the reset so that later resumes, and the setUpFingerprint call
                // inside the reset, do not pop the biometric dialog again.
                shouldPromptForBiometrics = false;
                clearSessionAfterErrorButton(errorViewKey);
                break;
            default:
                break;
        }
    }

    private void clearSessionAfterErrorButton(String errorViewKey) {
        // Every key takes the same path, including keys not listed, because all cases fall through
        // to default.
        switch (errorViewKey) {
            case "LEARN_MORE_INTERNET_ERROR":
            case "SIGN_IN_INTERNET_ERROR":
            case "USE_FINGERPRINT_INTERNET_ERROR":
            default:
                // Drops the refresh token and removes the error and loading views. It then
                // restores the quick-start controls and updates the fingerprint button without
                // prompting.
                AuthenticationSession.getInstance().setRefreshToken(null);
                HLWebViewUtil.resetErrorView(this);
                HLWebViewUtil.resetQuickStartLoaderView(this);
                quickStartConstraintLayout.setVisibility(View.VISIBLE);
                setUpFingerprint(false);
        }
    }

    @Override
    public void onNegativeButtonSelected() {
        performLoginLogic();
    }

    @Override
    public void onPositiveButtonSelected() {
        startOnboardingFlow();
    }

    @Override
    public void onNeutralButtonSelected() {
        //Flow not implemented
    }

    @Override
    public void onCanceled() {
        //Flow not implemented
    }

    public void startOnboardingFlow() {
        Intent loginWebViewIntent = new Intent(this, LoginWebViewActivity.class);
        loginWebViewIntent.putExtra(LoginWebViewActivity.SHOW_ONBOARDING, true);
        // Opens the login web view with its onboarding argument set to true. The
        // loginWebViewIntent built above is not passed to this call.
        HealtheLifeUtil.startLoginWebViewActivity(this, true);
    }
}
