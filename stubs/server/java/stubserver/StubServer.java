/*
 * Backend stand-in (stubs/server, not part of the app): a small working replacement for the StoryHub
 * REST backend (api.storyhub.example and the picture host storage.example, which can't be had). A
 * separate Java program on the JDK's HttpServer and Gson, listening on 127.0.0.1:8080 (through Front).
 * It implements the 43 endpoints that the app calls, as it calls them: OAuth client-credential tokens
 * (visitor and per-user clients, Bearer checks with a JSON 401), registration, login, profiles and
 * pictures, follows, blocks, devices, messages, stories with filters, sort and paging, library and
 * reading positions, reading lists, comments, categories, genres and search. Data lives in memory
 * (Store), seeded from stubs/server/seed.json. Every answer is a JSON object; errors carry "code".
 *
 * Run: java -cp <gson.jar>:<classes> stubserver.StubServer   (from the repository root; -Dstubserver.seed=<file>)
 * Tests: StubServer.start(), StubServer.reset(), StubServer.store(), StubServer.stop().
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8080;
    /** Where pictures are served: the app's picture base points here. */
    public static final String PICTURES_PATH = "/pictures/";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static StubServer sInstance;
    private static boolean sLog;

    public final Store store = new Store();
    private final HttpServer mServer;
    private final Front mFront;
    private final ExecutorService mExecutor;
    private final SecureRandom mRandom = new SecureRandom();

    public static void main(String[] args) throws Exception {
        sLog = true;
        start();
        System.out.println("StoryHub backend stand-in on http://" + HOST + ":" + PORT + "/ (seed " + seedPath().toAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    /** Starts the server on 127.0.0.1:8080 with the seed data, or returns the running one. */
    public static synchronized StubServer start() {
        if (sInstance == null) {
            try {
                sInstance = new StubServer();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot start the backend stand-in on " + HOST + ":" + PORT, e);
            }
        }
        return sInstance;
    }

    public static synchronized void stop() {
        if (sInstance != null) {
            sInstance.mFront.close();
            sInstance.mServer.stop(0);
            sInstance.mExecutor.shutdownNow();
            sInstance = null;
        }
    }

    /** Puts the running server's data back to the seed (starting the server if needed). */
    public static synchronized void reset() {
        start().store.reset(seedPath());
    }

    /** The running server's data, for tests to read. */
    public static synchronized Store store() {
        return start().store;
    }

    private StubServer() throws IOException {
        store.reset(seedPath());
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
        try {
            mFront = new Front(HOST, PORT, mServer.getAddress().getPort(), mExecutor);
        } catch (IOException e) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            throw e;
        }
    }

    static Path seedPath() {
        return Paths.get(System.getProperty("stubserver.seed", "stubs/server/seed.json"));
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    /** One request: method, path segments under /api/v1/, query and body parameters, the caller. */
    static class Req {
        String method;
        String[] seg = new String[0];
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final Map<String, String> body = new LinkedHashMap<>();
        /** The caller's user id, 0 for the visitor client, null without a valid token. */
        Integer userId;
        int status = 200;

        String q(String key) {
            List<String> v = query.get(key);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> qs(String key) {
            return query.getOrDefault(key, Collections.emptyList());
        }

        int qi(String key, int def) {
            try {
                return Integer.parseInt(q(key));
            } catch (Exception e) {
                return def;
            }
        }

        String p(String key) {
            return body.get(key);
        }

        boolean is(String m, int segments) {
            return method.equals(m) && seg.length == segments;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        String type = "application/json; charset=utf-8";
        Req r = new Req();
        try {
            r.method = ex.getRequestMethod().toUpperCase();
            parse(ex.getRequestURI().getRawQuery(), r.query);
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (contentType.contains("json") || raw.trim().startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(raw).getAsJsonObject().entrySet()) {
                    if (e.getValue().isJsonPrimitive()) r.body.put(e.getKey(), e.getValue().getAsString());
                }
            } else {
                Map<String, List<String>> form = new LinkedHashMap<>();
                parse(raw, form);
                for (Map.Entry<String, List<String>> e : form.entrySet()) r.body.put(e.getKey(), e.getValue().get(0));
            }
            byte[] picture = null;
            JsonObject result = null;
            synchronized (store) {
                if (path.startsWith(PICTURES_PATH) && r.method.equals("GET")) {
                    picture = store.pictures.get(path.substring(PICTURES_PATH.length()));
                    if (picture == null) result = error(r, 404, "No such picture");
                } else {
                    String auth = ex.getRequestHeaders().getFirst("Authorization");
                    if (auth != null && auth.startsWith("Bearer ")) r.userId = store.tokens.get(auth.substring(7).trim());
                    result = route(r, path);
                }
            }
            if (picture != null) {
                out = picture;
                type = path.endsWith(".png") ? "image/png" : path.endsWith(".gif") ? "image/gif" : path.endsWith(".webp") ? "image/webp" : "image/jpeg";
            } else {
                out = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            r.status = 500;
            out = GSON.toJson(message(500, "Server error: " + e)).getBytes(StandardCharsets.UTF_8);
        }
        if (sLog) System.out.println(r.method + " " + ex.getRequestURI() + " -> " + r.status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(r.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Parses a query or form string; keys lose a trailing "[]" (genres_id[] and genres_id are one key). */
    private static void parse(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (key.endsWith("[]")) key = key.substring(0, key.length() - 2);
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    static JsonObject message(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    /** An error body; HTTP status 401 is kept for token failures, so a 401 code answers with 403. */
    static JsonObject error(Req r, int code, String message) {
        r.status = code == 401 ? 403 : code;
        return message(code, message);
    }

    static JsonObject ok() {
        return message(200, "OK");
    }

    private JsonObject route(Req r, String path) {
        if (path.equals("/")) return message(200, "StoryHub backend stand-in");
        if (path.equals("/oauth/v2/token")) return token(r);
        if (!path.startsWith("/api/v1/")) return error(r, 404, "No route for " + path);
        List<String> seg = new ArrayList<>();
        for (String s : path.substring(8).split("/")) if (!s.isEmpty()) seg.add(s);
        r.seg = seg.toArray(new String[0]);
        if (r.userId == null) {
            r.status = 401;
            return message(401, "A valid access token is required");
        }
        boolean visitorCall = r.is("POST", 1) && seg.get(0).equals("users")
                || r.is("POST", 2) && seg.get(0).equals("users") && (seg.get(1).equals("login") || seg.get(1).equals("request_password"));
        if (r.userId == 0 && !visitorCall) {
            r.status = 401;
            return message(401, "This call needs a user token");
        }
        if (r.seg.length == 0) return error(r, 404, "No route");
        switch (r.seg[0]) {
            case "users": return Api.users(this, r);
            case "stories": return Api.stories(this, r);
            case "library": return Api.library(this, r);
            case "reading-lists": return Api.readingLists(this, r);
            case "categories": return Api.categories(this, r);
            case "genres": return Api.genres(this, r);
            case "search": return Api.search(this, r);
            default: return error(r, 404, "No route for " + path);
        }
    }

    /** GET (or POST) oauth/v2/token: client credentials of the visitor client or of a user's client. */
    private JsonObject token(Req r) {
        Map<String, String> p = new HashMap<>(r.body);
        for (String k : new String[] {"client_id", "client_secret", "grant_type"}) if (r.q(k) != null) p.put(k, r.q(k));
        if (!"client_credentials".equals(p.get("grant_type"))) {
            JsonObject o = error(r, 400, "grant_type must be client_credentials");
            o.addProperty("error", "unsupported_grant_type");
            return o;
        }
        Integer who = null;
        String id = p.get("client_id"), secret = p.get("client_secret");
        if (store.visitorClientId.equals(id) && store.visitorClientSecret.equals(secret)) {
            who = 0;
        } else {
            for (Store.User u : store.users.values()) {
                if (u.enabled && u.oauthPublicId != null && u.oauthPublicId.equals(id) && u.oauthSecret.equals(secret)) who = u.id;
            }
        }
        if (who == null) {
            JsonObject o = error(r, 400, "Unknown client or wrong secret");
            o.addProperty("error", "invalid_client");
            return o;
        }
        String token = randomHex(20);
        store.tokens.put(token, who);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "bearer");
        return o;
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Lists: sort on a JSON key, page with offset and limit, wrap as {count, results}

    /** Other keys to sort on when an item lacks the asked one (search sort fields differ per type). */
    private static final Map<String, String[]> SORT_ALIASES = Map.of("nb_views", new String[] {"viewsCount"},
            "views", new String[] {"viewsCount"}, "nb_comments", new String[] {"commentCount"},
            "name", new String[] {"username", "title"}, "title", new String[] {"name", "username"},
            "username", new String[] {"name", "title"});

    /** Sorts on a JSON key (numbers as numbers, text ignoring case), ties by id in the same order. */
    static void sort(List<JsonObject> items, String field, String order) {
        if (field == null || field.isEmpty()) return;
        Comparator<JsonObject> c = (a, b) -> compare(sortValue(a, field), sortValue(b, field));
        c = c.thenComparing((a, b) -> compare(a.get("id"), b.get("id")));
        items.sort("desc".equalsIgnoreCase(order) ? c.reversed() : c);
    }

    private static JsonElement sortValue(JsonObject o, String field) {
        if (o.has(field)) return o.get(field);
        for (String alias : SORT_ALIASES.getOrDefault(field, new String[0])) if (o.has(alias)) return o.get(alias);
        return null;
    }

    private static int compare(JsonElement a, JsonElement b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : 1) : -1;
        if (a.isJsonPrimitive() && b.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber()) {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        String x = a.isJsonPrimitive() ? a.getAsString() : a.toString(), y = b.isJsonPrimitive() ? b.getAsString() : b.toString();
        return x.compareToIgnoreCase(y);
    }

    /** offset and limit from the query; a missing or 0 limit means no limit. */
    static List<JsonObject> page(Req r, List<JsonObject> items) {
        int offset = Math.max(0, r.qi("offset", 0)), limit = r.qi("limit", 0);
        int from = Math.min(offset, items.size()), to = limit > 0 ? Math.min(items.size(), from + limit) : items.size();
        return new ArrayList<>(items.subList(from, to));
    }

    static JsonArray array(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) a.add(o);
        return a;
    }

    /** Sorts by sort_field/sort_order (when given), pages, and wraps as {count: total, results: page}. */
    static JsonObject envelope(Req r, List<JsonObject> items) {
        sort(items, r.q("sort_field"), r.q("sort_order"));
        JsonObject o = new JsonObject();
        o.addProperty("count", items.size());
        o.add("results", array(page(r, items)));
        return o;
    }

    // ---------------------------------------------------------------------------------------------
    // Pictures

    /** Decodes a base64 picture (plain or URL-safe, line breaks allowed, or a data: URI); null unless an image. */
    static byte[] decodePicture(String base64) {
        if (base64 == null) return null;
        try {
            String data = (base64.contains("base64,") ? base64.substring(base64.indexOf("base64,") + 7) : base64).replaceAll("\\s", "");
            byte[] bytes = (data.contains("-") || data.contains("_") ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(data);
            return pictureType(bytes) == null ? null : bytes;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String pictureType(byte[] b) {
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "png";
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "jpg";
        if (b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "gif";
        if (b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "webp";
        return null;
    }

    /** Stores a user's new profile picture, served under /pictures/user_profile_images/. */
    void savePicture(Store.User u, byte[] bytes) {
        if (u.picture != null) store.pictures.remove("user_profile_images/" + u.picture);
        u.picture = "user_" + u.id + "_" + store.newId() + "." + pictureType(bytes);
        store.pictures.put("user_profile_images/" + u.picture, bytes);
    }
}
