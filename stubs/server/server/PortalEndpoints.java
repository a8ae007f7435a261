// Server replacement, web-portal area (not the real portal): portal sessions, native navigation (EAF menus and
// site definitions), notification counts, wellness session tokens with the challenges and PHA services, tracker
// users, push registrations and downloadable files, all held in memory.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class PortalEndpoints implements ServerReplacement.Endpoints {
    private static final Gson GSON = new Gson();

    /** cloud-session value -> that session's CSRF token. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** wellness bearer token -> the service it opens ("challenges" or "pha"). */
    private final Map<String, String> wellnessTokens = new ConcurrentHashMap<>();
    /** Times each path was asked for. */
    private final Map<String, Integer> calls = new ConcurrentHashMap<>();

    /** The EAF menus: label/uri/isRemote/children items. */
    public final List<Map<String, Object>> eafPrimaryNavigation = new ArrayList<>();
    public final List<Map<String, Object>> eafProfileNavigation = new ArrayList<>();
    /** Site definitions (JSON) by portal host, or by "host|locale" for one locale. */
    public final Map<String, String> siteDefinitions = new ConcurrentHashMap<>();
    /** Notification groups: label, notificationCount, pathToRedirectTo. */
    public final List<Map<String, Object>> notificationGroups = new ArrayList<>();
    /** Tracker users by cloud-session value: belnovelOrg, belnovelUserId, belnovelMobileAccessToken. */
    public final Map<String, Map<String, String>> trackerUsers = new ConcurrentHashMap<>();
    /** Registered devices: device id -> the request body. */
    public final Map<String, String> pushRegistrations = new ConcurrentHashMap<>();
    /** Files served under /files/<name>. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Signs a user in: the cloud-session cookie value of the new session. */
    public String newSession() {
        String session = UUID.randomUUID().toString();
        sessions.put(session, UUID.randomUUID().toString());
        return session;
    }

    public String csrfToken(String session) {
        return sessions.get(session);
    }

    public int calls(String path) {
        return calls.getOrDefault(path, 0);
    }

    @Override
    public MockResponse serve(RecordedRequest request, ServerReplacement server) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String method = request.getMethod();
        calls.merge(path, 1, Integer::sum);
        String session = cookie(request.getHeader("Cookie"), "cloud-session");
        boolean signedIn = session != null && sessions.containsKey(session);

        if (path.startsWith("/files/") && "GET".equals(method)) {
            byte[] file = files.get(path.substring("/files/".length()));
            return file == null ? status(404) : new MockResponse().setBody(new okio.Buffer().write(file))
                    .setHeader("Content-Type", "application/octet-stream");
        }
        if (path.startsWith("/mobile/site-definition/") && "GET".equals(method)) {
            String host = path.substring("/mobile/site-definition/".length());
            String definition = siteDefinitions.getOrDefault(host + "|" + url.queryParameter("locale"), siteDefinitions.get(host));
            return definition == null ? status(404) : json(definition);
        }
        if (path.equals("/navigation/eaf") && "GET".equals(method)) {
            if (!signedIn) return status(401);
            Map<String, Object> nav = new HashMap<>();
            nav.put("primaryNavigation", eafPrimaryNavigation);
            nav.put("profileNavigation", eafProfileNavigation);
            return json(GSON.toJson(nav));
        }
        if (path.equals("/notifications/counts") && "GET".equals(method)) {
            if (!signedIn) return status(401);
            Map<String, Object> counts = new HashMap<>();
            counts.put("notificareValues", notificationGroups);
            return json(GSON.toJson(counts));
        }
        if (path.equals("/wellness/session-tokens") && "POST".equals(method)) {
            if (!signedIn || !sessions.get(session).equals(request.getHeader("X-Csrf-Token"))) return status(403);
            JsonObject tokens = new JsonObject();
            tokens.addProperty(server.url("/wellness/challenges/"), issueWellnessToken("challenges"));
            tokens.addProperty(server.url("/wellness/pha/"), issueWellnessToken("pha"));
            return json(tokens.toString());
        }
        if ((path.equals("/wellness/challenges/") || path.equals("/wellness/pha/")) && "GET".equals(method)) {
            String service = path.contains("challenges") ? "challenges" : "pha";
            String authorization = request.getHeader("Authorization");
            String token = authorization == null ? null : authorization.replaceFirst("^Bearer ", "");
            if (token == null || !service.equals(wellnessTokens.get(token))) return status(401);
            return json(service.equals("challenges") ? "{\"challenges\":[]}" : "{\"status\":\"not_started\"}");
        }
        if (path.equals("/trackers/user") && "POST".equals(method)) {
            if (!signedIn) return status(401);
            JsonObject body = GSON.fromJson(request.getBody().readUtf8(), JsonObject.class);
            Map<String, String> user = trackerUsers.get(session);
            return user == null || body == null || !body.has("baseUri") ? status(404) : json(GSON.toJson(user));
        }
        if (path.equals("/push/register") && "POST".equals(method)) {
            if (!signedIn) return status(401);
            String body = request.getBody().readUtf8();
            pushRegistrations.put(GSON.fromJson(body, JsonObject.class).get("deviceId").getAsString(), body);
            return status(204);
        }
        return null;
    }

    private String issueWellnessToken(String service) {
        String token = UUID.randomUUID().toString();
        wellnessTokens.put(token, service);
        return token;
    }

    private static String cookie(String header, String name) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) return pair[1];
        }
        return null;
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    private static MockResponse status(int code) {
        return new MockResponse().setResponseCode(code);
    }
}
