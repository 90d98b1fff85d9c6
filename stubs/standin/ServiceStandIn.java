/*
 * Stand-in for the translation service's HTTP API (a small working replacement, see README):
 * an HTTP server on 127.0.0.1 at a free port that answers in the shapes the SDK's models read
 * (co.rendania.sdk.lingcast.net.model.BaseResponse: code, message, data; code 0 is success).
 * Served so far: token issue (sign-in), which issues a fresh random token for a well-formed
 * request, and licence issue, which always refuses. Paths are the SDK's own constants; each route
 * is a plain handler method registered in the constructor.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ServiceStandIn implements AutoCloseable {
    /** Business code the SDK's readers take as success (they test code == 0 / code != 0). */
    static final int CODE_OK = 0;
    /** The stand-in's own code for a request that lacks a field the service needs. */
    static final int CODE_BAD_REQUEST = 1001;
    /** The stand-in's own code for a refused licence; none of LicenseClient's special codes. */
    static final int CODE_LICENCE_REFUSED = 1006;
    /** Lifetime, in seconds, of the tokens this stand-in issues. */
    static final long TOKEN_LIFETIME_SECONDS = 3600;

    /** One route: reads the parsed JSON body (JsonNull when empty) and gives the reply. */
    private interface Handler {
        Reply handle(JsonElement body);
    }

    /** An HTTP status and the JSON written as the reply's body. */
    private record Reply(int status, JsonObject json) {
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "service-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Handler> routes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private ServiceStandIn() throws IOException {
        post(api.client.AuthTokenClient.baseUrl, this::issueToken);
        post(api.client.LicenseClient.baseUrl, this::issueLicence);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a stand-in on 127.0.0.1 at a free port. */
    public static ServiceStandIn start() {
        try {
            return new ServiceStandIn();
        } catch (IOException e) {
            throw new IllegalStateException("service stand-in could not start", e);
        }
    }

    /** The base URL to hand to the SDK (TmkTransGlobalConfig.Builder.setNetworkBaseURL). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- routes ----

    /**
     * Token issue (AuthTokenClient.issueAuthToken, body AuthTokenIssueRequest): needs the device's
     * key thumbprint and vendor-scoped id hash and the app binding's platform and bundle
     * identifier; answers a fresh random token (AuthTokenIssueResponse's keys).
     */
    private Reply issueToken(JsonElement body) {
        JsonObject device = object(body, "device");
        JsonObject binding = object(body, "app_binding");
        String vendorHash = text(device, "vendor_scoped_id_hash");
        String missing = text(device, "key_thumbprint").isEmpty() ? "device.key_thumbprint"
                : vendorHash.isEmpty() ? "device.vendor_scoped_id_hash"
                : text(binding, "platform").isEmpty() ? "app_binding.platform"
                : text(binding, "bundle_identifier").isEmpty() ? "app_binding.bundle_identifier"
                : null;
        if (missing != null) {
            return error(CODE_BAD_REQUEST, "missing " + missing);
        }
        byte[] token = new byte[32];
        random.nextBytes(token);
        JsonObject data = new JsonObject();
        data.addProperty("user_token", HexFormat.of().formatHex(token));
        data.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
        // One user per device: the id follows from the device's vendor-scoped id hash.
        data.addProperty("user_id", UUID.nameUUIDFromBytes(vendorHash.getBytes(StandardCharsets.UTF_8)).toString());
        // Offline authorisation is allowed, so the SDK's licence request reaches the licence
        // route, which refuses it.
        data.addProperty("offline_auth_enabled", true);
        return ok(data);
    }

    /** Licence issue (LicenseClient.issueLicense): always refused; the licence check stays in force. */
    private Reply issueLicence(JsonElement body) {
        return error(CODE_LICENCE_REFUSED, "licence issue refused");
    }

    // ---- plumbing ----

    private void post(String path, Handler handler) {
        routes.put("POST " + trimSlashes(path), handler);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            Reply reply;
            Handler handler = find(exchange.getRequestMethod(), trimSlashes(exchange.getRequestURI().getPath()));
            if (handler == null) {
                reply = new Reply(404, errorShape(404, "no such route"));
            } else {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonElement body;
                try {
                    body = text.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(text);
                } catch (RuntimeException e) {
                    body = null;
                }
                reply = body == null ? error(CODE_BAD_REQUEST, "body is not JSON") : handler.handle(body);
            }
            byte[] out = reply.json().toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status(), out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        }
    }

    /**
     * The route for a path, tried whole and then without its leading segments, so that a base URL
     * with a prefix (the engine's, for example) reaches the same route.
     */
    private Handler find(String method, String path) {
        for (String p = path; ; p = p.substring(p.indexOf('/') + 1)) {
            Handler handler = routes.get(method + " " + p);
            if (handler != null || p.indexOf('/') < 0) {
                return handler;
            }
        }
    }

    private static String trimSlashes(String path) {
        int start = 0;
        while (start < path.length() && path.charAt(start) == '/') {
            start++;
        }
        return path.substring(start);
    }

    private static Reply ok(JsonElement data) {
        JsonObject json = new JsonObject();
        json.addProperty("code", CODE_OK);
        json.addProperty("message", "ok");
        json.add("data", data);
        return new Reply(200, json);
    }

    /** A business error: HTTP 200 with a non-zero code and data null, the service's error shape. */
    private static Reply error(int code, String message) {
        return new Reply(200, errorShape(code, message));
    }

    private static JsonObject errorShape(int code, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("message", message);
        json.add("data", JsonNull.INSTANCE);
        return json;
    }

    private static JsonObject object(JsonElement parent, String key) {
        JsonElement value = parent != null && parent.isJsonObject() ? parent.getAsJsonObject().get(key) : null;
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    private static String text(JsonObject parent, String key) {
        JsonElement value = parent.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString().trim() : "";
    }
}
