/*
 * Posts the device id, app id and platform as JSON to the push registration host read from shared
 * preferences, sending the given cookie so the call runs in the web session. The static
 * deviceRegisteredPushNotifications flag on HLBaseWebViewClient is set before the call and cleared
 * again on a non-2xx status or a network failure.
 */
package com.ixravio.healthelife_android.util;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference;
import com.ixravio.healthelife_android.libraries.hlcommonslib.util.Logger;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.webclients.HLBaseWebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Registers this device for the portal's push notifications at the push registration host, in the web session
 * given by its cloud-session cookie.
 */
public class TokenRegistrationUtil {
    /**
     * One client is shared by every instance, so all registrations reuse its connection pool and
     * threads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final Context context;
    private final Logger logger = new Logger();

    public TokenRegistrationUtil(Context context) {
        this.context = context;
    }

    /** Registers once: pages loading meanwhile don't register again; a failed registration is retried by the next page. */
    public void callConsumerPushRegisterApi(String sessionCookie) {
        HLBaseWebViewClient.deviceRegisteredPushNotifications = true;
        JSONObject body = new JSONObject();
        try {
            body.put("deviceId", HLSharePreference.getDeviceId(context));
            body.put("appId", HLSharePreference.getIxravioAppID(context));
            body.put("platform", "android");
        } catch (JSONException e) {
            // Rethrown unchecked so the method needs no throws clause.
            throw new IllegalStateException(e);
        }
        Request request = new Request.Builder()
                .url(HLSharePreference.getPushRegistrationHost(context))
                .header("Cookie", sessionCookie)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json")))
                .build();
        // enqueue returns at once; both callbacks run later on an OkHttp background thread.
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Closing first releases the connection; isSuccessful reads the already parsed
                // status code, so it still works after close.
                response.close();
                // Example: a 500 answer clears the flag and logs error; a 201 keeps it set and
                // logs success.
                if (!response.isSuccessful()) HLBaseWebViewClient.deviceRegisteredPushNotifications = false;
                logger.logUserAction("push_registration", response.isSuccessful() ? "success" : "error", null);
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                HLBaseWebViewClient.deviceRegisteredPushNotifications = false;
                logger.logUserAction("push_registration", "error", null);
            }
        });
    }
}
