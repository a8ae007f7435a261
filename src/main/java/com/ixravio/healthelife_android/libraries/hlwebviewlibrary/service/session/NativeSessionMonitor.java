package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.session;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.HLCookieUtil;

/**
 * Watches the portal session while a native screen is in front of the portal. The portal page times its
 * session out itself, but not while it is hidden: when another screen of the app starts, the monitor reports it,
 * and once given control it checks the portal's cloud-session cookie every minute; when the cookie is gone the
 * session has expired. Control goes back to the page when the screen returns.
 */
public class NativeSessionMonitor {
    public interface SessionListener {
        void onNativeActivityStarted();

        void onSessionExpired();
    }

    /**
     * One minute: a cookie dropped just after a check is found up to 60 s later.
     */
    static final long CHECK_INTERVAL_MS = 60_000L;

    private final Application application;
    private final WebView webView;
    /**
     * Main looper, so checks run on the same thread as the activity lifecycle callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity owner;
    private SessionListener listener;
    private Uri portalUri;
    private boolean inControl;

    private final Runnable checkSession = new Runnable() {
        @Override
        public void run() {
            // Stops a check still queued after control went back to the page.
            if (!inControl) return;
            // The cookie is read for the URL the page had when control was seized, not the page's
            // current URL.
            if (TextUtils.isEmpty(HLCookieUtil.getCookieHeader("cloud-session", portalUri))) {
                // Cleared before the listener runs and no further check is queued, so a
                // seizeControl from the listener starts a fresh cycle.
                inControl = false;
                listener.onSessionExpired();
            } else {
                // A new check is scheduled only while the cookie exists, one per minute.
                handler.postDelayed(this, CHECK_INTERVAL_MS);
            }
        }
    };

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            // Only screens other than the owner are reported, so the owner's own restarts are not.
            if (activity != owner && listener != null) {
                listener.onNativeActivityStarted();
            }
        }

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    };

    public NativeSessionMonitor(Context context, WebView webView) {
        // The application context, so the callbacks cover every activity of the app; a context
        // whose application context is not an Application throws here.
        this.application = (Application) context.getApplicationContext();
        this.webView = webView;
    }

    public void subscribeToSessionEvents(Activity owner, SessionListener listener) {
        this.owner = owner;
        this.listener = listener;
        // Starts are reported only from here on; stop undoes this.
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /** The native side watches the session from now on (the page is hidden). */
    public void seizeControl() {
        // Repeated calls while in control queue no second check; with no page URL there is no
        // cookie to read, so nothing starts.
        if (inControl || webView.getUrl() == null) return;
        portalUri = Uri.parse(webView.getUrl());
        inControl = true;
        // The first check comes a full interval later, not at once.
        handler.postDelayed(checkSession, CHECK_INTERVAL_MS);
    }

    /** The page watches its session again. */
    public void relinquishControl() {
        inControl = false;
        // Drops any queued check, so a seizeControl within the minute can't leave two checks
        // running.
        handler.removeCallbacks(checkSession);
    }

    public void stop() {
        relinquishControl();
        // After stop nothing reaches the old listener; call subscribeToSessionEvents again to
        // reuse the monitor.
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        listener = null;
    }
}
