// Server replacement endpoints of site picking and sign-in (not the real servers): the mobile server's sites list
// (the sites stored for the app id asked for), its sign-in page (which keeps the sign-in in a cookie and issues a
// refresh token through the app's redirect) and the auth server's token endpoint (a new access token only for a refresh token issued here).
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class SignInEndpoints implements ServerReplacement.Endpoints {
    private final Map<String, List<JsonObject>> sitesByAppId = new ConcurrentHashMap<>();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    /** Stores a site (its JSON as the sites list answers it) for an app id. */
    public void addSite(String appId, String siteJson) {
        sitesByAppId.computeIfAbsent(appId, id -> new CopyOnWriteArrayList<>())
                .add(new Gson().fromJson(siteJson, JsonObject.class));
    }

    /** Issues a refresh token, as a completed sign-in does. */
    public String issueRefreshToken() {
        String token = UUID.randomUUID().toString();
        refreshTokens.add(token);
        return token;
    }

    @Override
    public MockResponse serve(RecordedRequest request, ServerReplacement server) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath().replaceAll("/+", "/");
        if ("GET".equals(request.getMethod()) && path.equals("/sites")) {
            JsonArray sites = new JsonArray();
            String appId = url.queryParameter("app_id");
            for (JsonObject site : sitesByAppId.getOrDefault(appId == null ? "" : appId, List.of())) {
                sites.add(site);
            }
            return json(200, sites.toString());
        }
        if ("GET".equals(request.getMethod()) && path.startsWith("/oauth/login/")) {
            String realmId = path.substring("/oauth/login/".length());
            boolean knownRealm = sitesByAppId.values().stream().flatMap(List::stream)
                    .anyMatch(site -> site.has("realmId") && realmId.equals(site.get("realmId").getAsString()));
            String challenge = url.queryParameter("code_challenge");
            if (!knownRealm) {
                return json(404, "{\"error\":\"unknown_realm\"}");
            }
            if (challenge == null || challenge.isEmpty() || "null".equals(challenge)) {
                return json(400, "{\"error\":\"invalid_request\"}");
            }
            String refreshToken = issueRefreshToken();
            return new MockResponse().setResponseCode(302)
                    .setHeader("Set-Cookie", "idp-session=" + UUID.randomUUID() + "; Path=/oauth/login/")
                    .setHeader("Location",
                    server.url("/oauth/redirect/" + url.queryParameter("app_id") + "?refresh_token="
                            + URLEncoder.encode(refreshToken, StandardCharsets.UTF_8)));
        }
        if ("POST".equals(request.getMethod()) && path.endsWith("/oauth2/token")) {
            HttpUrl form = HttpUrl.get("http://form/?" + request.getBody().readUtf8());
            String refreshToken = form.queryParameter("refresh_token");
            if (!"refresh_token".equals(form.queryParameter("grant_type")) || refreshToken == null
                    || !refreshTokens.contains(refreshToken)) {
                return json(400, "{\"error\":\"invalid_grant\"}");
            }
            return json(200, "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
        }
        return null;
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }
}
