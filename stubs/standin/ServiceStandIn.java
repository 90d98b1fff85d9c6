/*
 * Stand-in for the translation service's HTTP API (a small working replacement, see README):
 * an HTTP server on 127.0.0.1 at a free port that answers in the shapes the SDK's models read
 * (co.rendania.sdk.lingcast.net.model.BaseResponse: code, message, data; code 0 is success).
 * Served: token issue (sign-in), which issues a fresh random token for a well-formed
 * request, and licence issue, which always refuses. Paths are the SDK's own constants; each route
 * is a plain handler method registered in the constructor.
 * Rooms (ApiService's dialog, mono-dialog, settings and close calls, paths read from ApiService)
 * are kept in memory with their settings and the RTC/RTM data made up for them; room(roomNo)
 * shows what the stand-in holds for one.
 * Locale lists (online and offline) come from locales.json beside this file.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class ServiceStandIn implements AutoCloseable {
    /** Business code the SDK's readers take as success (they test code == 0 / code != 0). */
    static final int CODE_OK = 0;
    /** The stand-in's own code for a request that lacks a field the service needs. */
    static final int CODE_BAD_REQUEST = 1001;
    /** The stand-in's own code for a refused licence; none of LicenseClient's special codes. */
    static final int CODE_LICENCE_REFUSED = 1006;
    /** The stand-in's code for a request without a token it issued (the SDK reads 1002 as an auth failure). */
    static final int CODE_UNAUTHORIZED = 1002;
    /** The stand-in's own code for a room it does not hold or has closed; none that the SDK maps. */
    static final int CODE_ROOM_NOT_FOUND = 4004;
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
    /** One route with a room number in its path: gets the room (known, not closed) and the body. */
    private interface RoomHandler {
        Reply handle(JsonObject room, JsonElement body, String authorization);
    }
    /** Room routes by "METHOD path" with a {room_no} segment. */
    private final Map<String, RoomHandler> roomRoutes = new HashMap<>();
    /** Rooms by room number, each the JSON of what it holds (guarded by itself). */
    private final Map<String, JsonObject> rooms = new ConcurrentHashMap<>();
    /** The speech stand-in of each room (SpeechStandIn), listening to the room's audio. */
    private final Map<String, SpeechStandIn> speech = new ConcurrentHashMap<>();
    /** Tokens issued by issueToken; a room is closed only with one of them. */
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    /** RTC/RTM app id of this stand-in's rooms, and the counter its room numbers and uids come from. */
    private final String rtcAppId = hex(16);
    private final AtomicInteger serial = new AtomicInteger(10_000 + random.nextInt(80_000));

    private ServiceStandIn() throws IOException {
        post(api.client.AuthTokenClient.baseUrl, this::issueToken);
        post(api.client.LicenseClient.baseUrl, this::issueLicence);
        route("createDialog", body -> openRoom("dialog", body));
        route("createDialogOneChannel", body -> openRoom("mono-dialog", body));
        roomRoute("updateRoomLocale", this::updateRoomLocale);
        roomRoute("updateRoomTts", this::updateRoomTts);
        roomRoute("updateRoomEngine", (room, body, auth) -> setText(room, body, "translate_engine"));
        roomRoute("updateRoomScenario", (room, body, auth) -> setText(room, body, "scenario"));
        roomRoute("closeRoom", this::closeRoom);
        route("getOnlineLocales", query -> localeList("online", query));
        route("getOfflineLocales", query -> localeList("offline", query));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.createContext(ModelPackages.PREFIX, modelPackages::serve);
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

    /** Offline model packages (ModelPackages, stubs/standin/models.json), made before the server starts. */
    private final ModelPackages modelPackages = new ModelPackages();

    /** The offline model base URL to hand to the SDK (TmkTransGlobalConfig.Builder.setOfflineModelBaseURL). */
    public String offlineModelBaseUrl() {
        return baseUrl() + ModelPackages.PREFIX.substring(1);
    }

    /** "METHOD path [range]" of each model package request so far, in order. */
    public java.util.List<String> modelRequests() {
        return java.util.List.copyOf(modelPackages.requests);
    }

    /** The zip the stand-in serves for a package ("asr/en", ...), or null. */
    public byte[] modelPackage(String name) {
        return modelPackages.zip(name);
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
        speech.values().forEach(SpeechStandIn::close);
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
        issuedTokens.add(HexFormat.of().formatHex(token));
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

    // ---- rooms ----

    /**
     * What the stand-in holds, a copy by room number: each room's settings, its RTC/RTM data
     * ("rtc", as answered), "closed" and "revision" (how many changes it has taken).
     */
    public Map<String, JsonObject> rooms() {
        Map<String, JsonObject> copy = new TreeMap<>();
        rooms.forEach((roomNo, room) -> {
            synchronized (room) {
                copy.put(roomNo, room.deepCopy());
            }
        });
        return copy;
    }

    /**
     * Dialog (CreateDialogReq: "locales" source then target, per-channel voice_setting) or
     * mono-dialog (CreateDialogOneChannelReq: recognize/translate locale, one voice_setting):
     * keeps a new room and answers CreateDialogRes's keys with RTC/RTM data made up for it.
     */
    private Reply openRoom(String kind, JsonElement body) {
        JsonObject req = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        boolean dialog = kind.equals("dialog");
        JsonArray locales = array(req, "locales");
        String source = dialog ? localeAt(locales, 0) : text(req, "recognize_locale");
        String target = dialog ? localeAt(locales, 1) : text(req, "translate_locale");
        String missing = source.isEmpty() ? "source locale" : target.isEmpty() ? "target locale"
                : text(req, "scenario").isEmpty() ? "scenario" : text(req, "translate_engine").isEmpty() ? "translate_engine" : null;
        if (missing != null) {
            return error(CODE_BAD_REQUEST, "missing " + missing);
        }
        String roomNo = String.valueOf(serial.incrementAndGet());
        JsonObject data = new JsonObject();
        data.addProperty("room_no", roomNo);
        data.addProperty("rtc_app_id", rtcAppId);
        data.addProperty("region", "local");
        data.addProperty("speaker_identity_no", "spk-" + serial.incrementAndGet());
        JsonObject tokenInfo = new JsonObject();
        tokenInfo.addProperty("token", hex(32));
        tokenInfo.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
        data.add("token_info", tokenInfo);
        JsonArray translations = new JsonArray();
        translations.add(subscription(target));
        JsonObject tts = new JsonObject();
        if (dialog) {
            // One speaker a channel (left speaks the source locale), and a translation each way.
            translations.add(subscription(source));
            JsonArray speakers = new JsonArray();
            for (String[] channel : new String[][] {{"left", source}, {"right", target}}) {
                JsonObject speaker = subscription(channel[1]);
                speaker.addProperty("channel", channel[0]);
                speaker.addProperty("connect_uid", String.valueOf(serial.incrementAndGet()));
                speaker.addProperty("connect_token", hex(32));
                speaker.addProperty("speaker_identity_no", "spk-" + serial.incrementAndGet());
                speakers.add(speaker);
            }
            data.add("speakers", speakers);
            for (JsonElement voice : array(req, "voice_setting")) {
                JsonObject command = object(voice, "command");
                tts.add(text(voice.getAsJsonObject(), "channel"), voiceOf(command));
            }
        } else {
            data.addProperty("connect_uid", String.valueOf(serial.incrementAndGet()));
            data.addProperty("connect_token", hex(32));
            if (req.has("voice_setting")) {
                tts.add("default", voiceOf(object(req, "voice_setting")));
            }
        }
        data.add("translation_list", translations);
        JsonObject room = new JsonObject();
        room.addProperty("room_no", roomNo);
        room.addProperty("kind", kind);
        for (String key : new String[] {"scenario", "translate_engine", "recognize_engine", "translate_mode"}) {
            room.addProperty(key, text(req, key));
        }
        room.add("source_locales", strings(source));
        room.add("target_locales", strings(target));
        room.add("tts", tts);
        room.addProperty("closed", false);
        room.addProperty("revision", 0);
        room.add("rtc", data.deepCopy());
        rooms.put(roomNo, room);
        speech.put(roomNo, new SpeechStandIn(roomNo, uid -> speakerOf(room, uid)));
        return ok(data);
    }

    /**
     * The speaker a uid of the room is, with the room's current locales: a dialog's left speaker
     * speaks the first source locale and is translated to the first target locale, the right one
     * the other way; a mono dialog's uid speaks the source locale. Its TTS goes out under the
     * speaker's (mono: the first translation's) subscribe uid. Null for any other uid.
     */
    private SpeechStandIn.Speaker speakerOf(JsonObject room, int uid) {
        synchronized (room) {
            if (room.get("closed").getAsBoolean()) {
                return null;
            }
            JsonObject rtc = room.getAsJsonObject("rtc");
            String source = room.getAsJsonArray("source_locales").get(0).getAsString();
            String target = room.getAsJsonArray("target_locales").get(0).getAsString();
            for (JsonElement e : array(rtc, "speakers")) {
                JsonObject speaker = e.getAsJsonObject();
                if (text(speaker, "connect_uid").equals(String.valueOf(uid))) {
                    boolean left = text(speaker, "channel").equals(co.rendania.sdk.common.models.SpeakerChannel.LEFT.getValue());
                    return new SpeechStandIn.Speaker(text(speaker, "channel"), left ? source : target, left ? target : source,
                            Integer.parseInt(text(speaker, "subscribe_uid")));
                }
            }
            if (text(rtc, "connect_uid").equals(String.valueOf(uid))) {
                JsonArray translations = array(rtc, "translation_list");
                return new SpeechStandIn.Speaker("", source, target,
                        Integer.parseInt(text(translations.get(0).getAsJsonObject(), "subscribe_uid")));
            }
            return null;
        }
    }

    /** PUT locale (RoomLocaleReq): both lists needed, no blank entry. */
    private Reply updateRoomLocale(JsonObject room, JsonElement body, String authorization) {
        JsonArray source = array(body, "source_locales");
        JsonArray target = array(body, "target_locale");
        for (JsonArray list : List.of(source, target)) {
            if (list.isEmpty() || list.asList().stream().anyMatch(e -> !e.isJsonPrimitive() || e.getAsString().isBlank())) {
                return error(CODE_BAD_REQUEST, "source_locales and target_locale need non-blank locales");
            }
        }
        room.add("source_locales", source);
        room.add("target_locales", target);
        return ok(new JsonObject());
    }

    /** PATCH tts (RoomTtsPatchReq): each update names a channel; its given fields are merged in. */
    private Reply updateRoomTts(JsonObject room, JsonElement body, String authorization) {
        JsonArray updates = array(body, "updates");
        if (updates.isEmpty() || updates.asList().stream().anyMatch(u -> !u.isJsonObject() || text(u.getAsJsonObject(), "channel").isEmpty())) {
            return error(CODE_BAD_REQUEST, "updates need a channel each");
        }
        JsonObject tts = room.getAsJsonObject("tts");
        for (JsonElement update : updates) {
            String channel = text(update.getAsJsonObject(), "channel");
            JsonObject voice = tts.has(channel) ? tts.getAsJsonObject(channel) : new JsonObject();
            update.getAsJsonObject().entrySet().stream().filter(e -> !e.getKey().equals("channel"))
                    .forEach(e -> voice.add(e.getKey(), e.getValue()));
            tts.add(channel, voice);
        }
        return ok(new JsonObject());
    }

    /** PUT engine / scenario: one non-blank text field. */
    private Reply setText(JsonObject room, JsonElement body, String key) {
        String value = text(body.isJsonObject() ? body.getAsJsonObject() : new JsonObject(), key);
        if (value.isEmpty()) {
            return error(CODE_BAD_REQUEST, "missing " + key);
        }
        room.addProperty(key, value);
        return ok(new JsonObject());
    }

    /** DELETE room: with a bearer token this stand-in issued; the room is kept, marked closed. */
    private Reply closeRoom(JsonObject room, JsonElement body, String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")
                || !issuedTokens.contains(authorization.substring("Bearer ".length()))) {
            return error(CODE_UNAUTHORIZED, "close needs an issued token");
        }
        room.addProperty("closed", true);
        return ok(new JsonObject());
    }

    private JsonObject subscription(String locale) {
        JsonObject item = new JsonObject();
        item.addProperty("locale", locale);
        item.addProperty("subscribe_uid", String.valueOf(serial.incrementAndGet()));
        return item;
    }

    private static String localeAt(JsonArray locales, int index) {
        return locales.size() == 2 && locales.get(index).isJsonObject() ? text(locales.get(index).getAsJsonObject(), "locale") : "";
    }

    private static JsonObject voiceOf(JsonObject command) {
        JsonObject voice = new JsonObject();
        voice.addProperty("gender", text(command, "gender"));
        if (command.has("spd")) {
            voice.add("speed", command.get("spd"));
        }
        return voice;
    }

    private static JsonArray strings(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    // ---- locale lists ----

    /** The locale lists served (stubs/standin/locales.json: "online" and "offline", LocaleListRes's keys). */
    private final JsonObject localeLists = readLocaleLists();

    /**
     * GET online-locales / offline-locales (query: version): the whole list with changed=true, or,
     * when the query names the list's own version, changed=false and no languages (the SDK then
     * keeps the copy it cached).
     */
    private Reply localeList(String which, JsonElement query) {
        JsonObject list = localeLists.getAsJsonObject(which).deepCopy();
        boolean changed = !text(list, "version").equals(text(query.getAsJsonObject(), "version"));
        list.addProperty("changed", changed);
        if (!changed) {
            list.remove("languages");
        }
        return ok(list);
    }

    private static JsonObject readLocaleLists() {
        java.nio.file.Path file = java.nio.file.Path.of(System.getProperty("basedir", System.getProperty("user.dir")),
                "stubs", "standin", "locales.json");
        try {
            return JsonParser.parseString(java.nio.file.Files.readString(file)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("locale lists not readable: " + file, e);
        }
    }

    // ---- plumbing ----

    private void post(String path, Handler handler) {
        routes.put("POST " + trimSlashes(path), handler);
    }

    /** A route at an ApiService call's path, its method and path read from the call's annotation. */
    private void route(String call, Handler handler) {
        routes.put(apiRoute(call), handler);
    }

    private void roomRoute(String call, RoomHandler handler) {
        roomRoutes.put(apiRoute(call), handler);
    }

    private static String apiRoute(String call) {
        for (Method method : co.rendania.sdk.lingcast.net.api.ApiService.class.getMethods()) {
            for (Annotation a : method.getAnnotations()) {
                if (method.getName().equals(call) && a.annotationType().getPackageName().equals("retrofit2.http")) {
                    try {
                        return a.annotationType().getSimpleName() + " " + trimSlashes((String) a.annotationType().getMethod("value").invoke(a));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no ApiService call " + call);
    }

    /**
     * The room route whose pattern the path ends with ({room_no} matching one segment), bound to
     * that room; a room not held, or closed, gets CODE_ROOM_NOT_FOUND.
     */
    private Handler findRoomRoute(HttpExchange exchange) {
        String[] path = trimSlashes(exchange.getRequestURI().getPath()).split("/");
        for (Map.Entry<String, RoomHandler> entry : roomRoutes.entrySet()) {
            String[] key = entry.getKey().split(" ", 2);
            String[] pattern = key[1].split("/");
            int offset = path.length - pattern.length;
            String roomNo = null;
            boolean match = offset >= 0 && key[0].equals(exchange.getRequestMethod());
            for (int i = 0; match && i < pattern.length; i++) {
                if (pattern[i].startsWith("{")) {
                    roomNo = path[offset + i];
                } else {
                    match = pattern[i].equals(path[offset + i]);
                }
            }
            if (match) {
                JsonObject room = rooms.get(roomNo);
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                return body -> {
                    if (room == null) {
                        return error(CODE_ROOM_NOT_FOUND, "no such room");
                    }
                    synchronized (room) {
                        if (room.get("closed").getAsBoolean()) {
                            return error(CODE_ROOM_NOT_FOUND, "room closed");
                        }
                        Reply reply = entry.getValue().handle(room, body, authorization);
                        if (reply.json().get("code").getAsInt() == CODE_OK) {
                            room.addProperty("revision", room.get("revision").getAsInt() + 1);
                        }
                        return reply;
                    }
                };
            }
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            Reply reply;
            Handler handler = find(exchange.getRequestMethod(), trimSlashes(exchange.getRequestURI().getPath()));
            if (handler == null) {
                handler = findRoomRoute(exchange);
            }
            if (handler == null) {
                reply = new Reply(404, errorShape(404, "no such route"));
            } else {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonElement body;
                try {
                    body = exchange.getRequestMethod().equals("GET") ? query(exchange.getRequestURI().getRawQuery())
                            : text.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(text);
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

    /** A GET's query as a JSON object of strings, handed to its route as the body. */
    private static JsonObject query(String raw) {
        JsonObject json = new JsonObject();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                json.addProperty(java.net.URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return json;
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

    private static JsonArray array(JsonElement parent, String key) {
        JsonElement value = parent != null && parent.isJsonObject() ? parent.getAsJsonObject().get(key) : null;
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static String text(JsonObject parent, String key) {
        JsonElement value = parent.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString().trim() : "";
    }
}
