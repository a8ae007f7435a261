// Server replacement (not the real portal): the portal's feature switches, GET /api/portal-features, answered from
// this class's own state to a caller with a session cookie.
package server;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class PortalFeaturesEndpoints implements ServerReplacement.Endpoints {
    private final Map<String, Boolean> messagingFeatures = new LinkedHashMap<>();

    /** Turns one of the portal's messaging features on or off, e.g. "attachmentsEnabled". */
    public synchronized void setMessagingFeature(String name, boolean enabled) {
        messagingFeatures.put(name, enabled);
    }

    @Override
    public synchronized MockResponse serve(RecordedRequest request, ServerReplacement server) {
        if (!"GET".equals(request.getMethod()) || !"/api/portal-features".equals(request.getRequestUrl().encodedPath())) {
            return null;
        }
        String cookie = request.getHeader("Cookie");
        if (cookie == null || cookie.isEmpty()) {
            return new MockResponse().setResponseCode(401);
        }
        return new MockResponse().setHeader("Content-Type", "application/json")
                .setBody(new Gson().toJson(Map.of("messagingFeatures", messagingFeatures)));
    }
}
