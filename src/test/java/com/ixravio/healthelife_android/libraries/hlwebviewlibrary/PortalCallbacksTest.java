/*
 * Runs the portal API callbacks over Retrofit against a ServerReplacement. The EAF navigation
 * callback stores the primary and profile menus in preferences, and EAFNavMenuUtil parses them
 * back. The notification callback hands per-group counts to its listener. The wellness token
 * callback yields a map from service base URLs to tokens, which are then sent as bearer tokens to
 * the challenges and PHA services. Each test gets a fresh server and session. Calls are enqueued,
 * and the test polls the main looper until a listener records an answer. Unknown sessions and
 * mismatched tokens are checked to end in failure.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNav;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.EAFNavItems;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.NotificareResponse;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.NotificareValues;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.RetrofitClient;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.NativeNavApi;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.WellnessTokenServiceApi;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.ChallengesApiCallback;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.EAFNavResponseCallBack;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.NotificareResponseCallback;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.PhaApiCallback;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.api.callbacks.WellnessTokenServiceCallback;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.EAFNavApiListener;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.NotificareApiListener;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.service.interfaces.WellnessTokenServiceListener;
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.EAFNavMenuUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import server.PortalEndpoints;
import server.ServerReplacement;

@RunWith(RobolectricTestRunner.class)
public class PortalCallbacksTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ServerReplacement server;
    private PortalEndpoints portal;
    /**
     * A session id created on the portal for each test; requests carry it as the cloud-session
     * cookie.
     */
    private String session;

    @Before
    public void startServer() throws Exception {
        server = ServerReplacement.start();
        portal = server.area(PortalEndpoints.class);
        session = portal.newSession();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    private <T> T api(Class<T> type, Map<String, String> headers) {
        // Builds a Retrofit service for the given interface against the server root, sending the
        // given headers on each request.
        return RetrofitClient.getRetrofitInstance(server.url("/"), headers).create(type);
    }

    private Map<String, String> sessionHeaders(String cookieSession) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", "cloud-session=" + cookieSession);
        return headers;
    }

    /**
     * Polls up to 500 times, sleeping 10 ms and draining the main looper each round. That allows
     * about five seconds before failing with "no answer". Sleeping gives the network thread time,
     * and idling runs the callbacks Retrofit posts to the main thread.
     */
    private static void awaitMain(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer", done.getAsBoolean());
    }

    /**
     * Builds one navigation entry as a plain map with the label, uri, isRemote and children keys
     * the portal returns.
     */
    private static Map<String, Object> item(String label, String uri, boolean remote, List<Map<String, Object>> children) {
        Map<String, Object> item = new HashMap<>();
        item.put("label", label);
        item.put("uri", uri);
        item.put("isRemote", remote);
        item.put("children", children);
        return item;
    }

    @Test
    public void eafNavCallbackStoresTheItemsTheNavUtilReadsBack() throws Exception {
        List<Map<String, Object>> children = new ArrayList<>();
        children.add(item("Results", "/results", false, null));
        // A parent with no uri whose only child is Results, so the stored tree must keep its
        // nesting.
        portal.eafPrimaryNavigation.add(item("Health record", null, false, children));
        // A remote entry, read back later through isRemote.
        portal.eafPrimaryNavigation.add(item("Pharmacy", "https://pharmacy.example/", true, null));
        portal.eafProfileNavigation.add(item("Profile", "/profile", false, null));

        AtomicReference<String> result = new AtomicReference<>();
        // The callback takes the context because on success it writes the menus into preferences.
        EAFNavResponseCallBack callback = new EAFNavResponseCallBack(context);
        callback.setListener(new EAFNavApiListener() {
            @Override public void onEAFServiceCallSuccess(EAFNav eafNav) { result.set("success"); }
            @Override public void onEAFServiceCallFailure() { result.set("failure"); }
        });
        api(NativeNavApi.class, sessionHeaders(session)).getEAFNavResponse().enqueue(callback);
        awaitMain(() -> result.get() != null);

        assertEquals("success", result.get());
        // The items are read from preferences, not from the listener's argument, which shows the
        // callback saved them.
        ArrayList<EAFNavItems> primary = EAFNavMenuUtil.getNavItemsFromJsonString(HLSharePreference.getPrimaryNavItems(context));
        assertEquals(2, primary.size());
        assertEquals("/results", primary.get(0).getChildren().get(0).getUri());
        assertTrue(primary.get(1).isRemote());
        assertEquals("/profile", EAFNavMenuUtil.getNavItemsFromJsonString(HLSharePreference.getProfileNavItems(context)).get(0).getUri());
        // nothing stored or a broken store reads back as no items
        assertEquals(0, EAFNavMenuUtil.getNavItemsFromJsonString("").size());
        assertEquals(0, EAFNavMenuUtil.getNavItemsFromJsonString("{broken").size());

        // an unknown session gets no menus: failure, the stored items stay
        result.set(null);
        EAFNavResponseCallBack rejected = new EAFNavResponseCallBack(context);
        rejected.setListener(new EAFNavApiListener() {
            @Override public void onEAFServiceCallSuccess(EAFNav eafNav) { result.set("success"); }
            @Override public void onEAFServiceCallFailure() { result.set("failure"); }
        });
        // The same request, sent with a session the portal does not know.
        api(NativeNavApi.class, sessionHeaders("unknown")).getEAFNavResponse().enqueue(rejected);
        awaitMain(() -> result.get() != null);
        assertEquals("failure", result.get());
        // The two items from the first call are still there.
        assertEquals(2, EAFNavMenuUtil.getNavItemsFromJsonString(HLSharePreference.getPrimaryNavItems(context)).size());
    }

    @Test
    public void notificationCountsReachTheListenerAndAFailedCallReportsFailure() throws Exception {
        Map<String, Object> messages = new HashMap<>();
        messages.put("label", "Messages");
        // Forms is given no notificationCount, so its value must read back as null rather than 0.
        messages.put("notificationCount", 3);
        messages.put("pathToRedirectTo", "/messaging");
        Map<String, Object> forms = new HashMap<>();
        forms.put("label", "Forms");
        forms.put("pathToRedirectTo", "/forms");
        portal.notificationGroups.add(messages);
        portal.notificationGroups.add(forms);

        // Holds either the response or the string "failure", hence Object.
        AtomicReference<Object> result = new AtomicReference<>();
        NotificareApiListener listener = new NotificareApiListener() {
            @Override public void onNotificareCallSuccess(NotificareResponse response) { result.set(response); }
            @Override public void onNotificareCallFailure() { result.set("failure"); }
        };
        api(NativeNavApi.class, sessionHeaders(session)).getNotificareResponse().enqueue(new NotificareResponseCallback(listener));
        awaitMain(() -> result.get() != null);
        // Groups keep the portal's order: Messages first, Forms second.
        List<NotificareValues> values = ((NotificareResponse) result.get()).getNotificareValues();
        assertEquals(Integer.valueOf(3), values.get(0).getNotificationCount());
        assertEquals("/messaging", values.get(0).getPathToRedirectTo());
        assertNull(values.get(1).getNotificationCount());

        result.set(null);
        // With an unknown session, the same listener receives onNotificareCallFailure.
        api(NativeNavApi.class, sessionHeaders("unknown")).getNotificareResponse().enqueue(new NotificareResponseCallback(listener));
        awaitMain(() -> result.get() != null);
        assertEquals("failure", result.get());
    }

    @Test
    public void wellnessTokensParseIntoServiceUrlsThatOpenChallengesAndPha() throws Exception {
        Map<String, String> headers = sessionHeaders(session);
        // The token request carries the session's CSRF token as well as its cookie.
        headers.put("X-Csrf-Token", portal.csrfToken(session));
        AtomicReference<HashMap<String, String>> tokens = new AtomicReference<>();
        // Keyed by service; each challenges or PHA callback stores whether its call succeeded.
        Map<String, Boolean> results = new HashMap<>();
        WellnessTokenServiceListener listener = new WellnessTokenServiceListener() {
            @Override public void onSessionTokensApiCallSuccess(HashMap<String, String> map) { tokens.set(map); }
            @Override public void onChallengesApiCallSuccess(boolean ok) { results.put("challenges", ok); }
            @Override public void onPHAApiCallSuccess(boolean ok) { results.put("pha", ok); }
        };
        WellnessTokenServiceCallback tokenCallback = new WellnessTokenServiceCallback();
        tokenCallback.setListener(listener);
        api(WellnessTokenServiceApi.class, headers).getWellnessSessionTokens().enqueue(tokenCallback);
        awaitMain(() -> tokens.get() != null);
        // Two entries, one per wellness service, each mapping a service base URL to its token.
        assertEquals(2, tokens.get().size());

        for (Map.Entry<String, String> token : tokens.get().entrySet()) {
            Map<String, String> bearer = new HashMap<>();
            bearer.put("Authorization", "Bearer " + token.getValue());
            // Each key is a service's base URL, so a separate Retrofit instance is built per
            // service with that token as the bearer.
            WellnessTokenServiceApi service = RetrofitClient.getRetrofitInstance(token.getKey(), bearer).create(WellnessTokenServiceApi.class);
            // The call to make is chosen by a substring of the URL: challenges or pha.
            if (token.getKey().contains("challenges")) {
                ChallengesApiCallback callback = new ChallengesApiCallback();
                callback.setListener(listener);
                service.getChallenges().enqueue(callback);
            } else if (token.getKey().contains("pha")) {
                PhaApiCallback callback = new PhaApiCallback();
                callback.setListener(listener);
                service.getPHA().enqueue(callback);
            }
        }
        // Both service calls run at once, so the wait lasts until both have reported.
        awaitMain(() -> results.size() == 2);
        assertTrue(results.get("challenges"));
        assertTrue(results.get("pha"));

        // a token for another service is refused
        results.clear();
        Map<String, String> wrong = new HashMap<>();
        // The PHA token, looked up by its base URL, is sent to the challenges service.
        wrong.put("Authorization", "Bearer " + tokens.get().get(server.url("/wellness/pha/")));
        ChallengesApiCallback refused = new ChallengesApiCallback();
        refused.setListener(listener);
        RetrofitClient.getRetrofitInstance(server.url("/wellness/challenges/"), wrong).create(WellnessTokenServiceApi.class)
                .getChallenges().enqueue(refused);
        awaitMain(() -> results.containsKey("challenges"));
        // The refused call is reported through the same success method, with ok set to false.
        assertFalse(results.get("challenges"));
    }
}
