// Server replacement (not the real servers): one in-memory HTTP server on 127.0.0.1 with a free port that stands in
// for the mobile server, the web portal's APIs and the auth server. Each area's endpoints are a class
// beside this one, working on their own state; the app reaches the server only through its settings.
package server;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class ServerReplacement implements AutoCloseable {
    /** One area's endpoints: the answer to a request it serves, or null. */
    public interface Endpoints {
        MockResponse serve(RecordedRequest request, ServerReplacement server) throws Exception;
    }

    private final MockWebServer web = new MockWebServer();
    private final List<Endpoints> endpoints = List.of(
            new PortalFeaturesEndpoints(),
            new SignInEndpoints(),
            new PortalEndpoints(),
            new MessagingEndpoints());

    public static ServerReplacement start() throws IOException {
        ServerReplacement server = new ServerReplacement();
        server.web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    for (Endpoints area : server.endpoints) {
                        MockResponse response = area.serve(request, server);
                        if (response != null) return response;
                    }
                    return new MockResponse().setResponseCode(404);
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
                }
            }
        });
        server.web.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    /** The absolute URL of a path on this server, e.g. url("/") for its root. */
    public String url(String path) {
        return web.url(path).newBuilder().host("127.0.0.1").build().toString();
    }

    /** The endpoints of one area, e.g. to put data into its in-memory state. */
    public <T extends Endpoints> T area(Class<T> type) {
        for (Endpoints area : endpoints) {
            if (type.isInstance(area)) return type.cast(area);
        }
        throw new IllegalArgumentException(type.getName());
    }

    @Override
    public void close() throws IOException {
        web.shutdown();
    }
}
