// Backend replacement used for tests and local runs: stands in for the app's HTTP backend
// (spec/server-api.md). Plain JDK HTTP server on 127.0.0.1, state in memory (Store), JSON via Gson.
package com.peltezo.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Server {
    public static final int DEFAULT_PORT = 8642;
    public static final int PAGE_SIZE = 10;
    /** serializeNulls: the app tells a JSON null apart from a missing key (e.g. location.city). */
    public static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** A route handler. It may throw {@link Fail} to answer an error status. */
    public interface Handler {
        Res handle(Req r) throws Exception;
    }

    /** Thrown by handlers (and Store helpers) to answer {@code status} with {"error": message}. */
    public static class Fail extends RuntimeException {
        public final int status;

        public Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: decoded path groups, UTF-8 headers (names case-insensitive), query and body. */
    public static final class Req {
        public final String[] g;
        public final Map<String, String> query;
        public final byte[] bytes;
        final Map<String, String> headers;

        Req(String[] g, Map<String, String> headers, Map<String, String> query, byte[] bytes) {
            this.g = g;
            this.headers = headers;
            this.query = query;
            this.bytes = bytes;
        }

        /** Header value decoded as UTF-8, or null. */
        public String h(String name) {
            return headers.get(name.toLowerCase());
        }

        public int hInt(String name, int def) {
            String v = h(name);
            if (v == null || v.trim().isEmpty()) return def;
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, "bad number in header " + name);
            }
        }

        /** 1-based page from the Page header (spec 0.6). */
        public int page() {
            return Math.max(1, hInt("Page", 1));
        }

        public String body() {
            return new String(bytes, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object (400 if it is not one). */
        public JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(body());
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (JsonParseException ignored) {
            }
            throw new Fail(400, "body is not a JSON object");
        }
    }

    /** A response: status, body bytes, content type and extra headers. */
    public static final class Res {
        public final int status;
        public final byte[] body;
        public final String type;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        /** JSON of {@code o}; a String is taken as JSON text already. */
        public static Res json(int status, Object o) {
            String s = o instanceof String ? (String) o : GSON.toJson(o);
            return new Res(status, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        public static Res ok(Object o) {
            return json(200, o);
        }

        public static Res ok() {
            return json(200, new JsonObject());
        }

        public static Res err(int status, String message) {
            return json(status, obj("error", message));
        }

        public Res header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    public final Store store = new Store();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer http;
    private ExecutorService pool;

    /**
     * Registers a route. {@code regex} is matched against the raw (still encoded) path; "{}" is
     * shorthand for one path segment "([^/]+)". Groups reach the handler URL-decoded in {@code r.g}.
     */
    public void on(String method, String regex, Handler h) {
        routes.add(new Route(method, Pattern.compile(regex.replace("{}", "([^/]+)")), h));
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with every route file registered. */
    public static Server start(int port) throws IOException {
        Server s = new Server();
        AccountRoutes.register(s);
        IndexRoutes.register(s);
        ItemRoutes.register(s);
        FollowRoutes.register(s);
        CoinRoutes.register(s);
        SocialRoutes.register(s);
        TradeRoutes.register(s);
        AfterSaleRoutes.register(s);
        FeedRoutes.register(s);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::serve);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "server-worker");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:port": the app's server_domain. */
    public String base() {
        return "http://127.0.0.1:" + port();
    }

    /** Where uploaded images are served: the app's qiniu_img_domain. */
    public String imgDomain() {
        return base() + "/img";
    }

    /** The last SMS code issued to a phone (spaces and '-' ignored), or null. */
    public String lastCode(String phone) {
        return store.lastCode(phone);
    }

    public static void main(String[] a) throws IOException {
        Server s = start(a.length > 0 ? Integer.parseInt(a[0]) : DEFAULT_PORT);
        System.out.println("Backend replacement listening on " + s.base());
    }

    private void serve(HttpExchange ex) throws IOException {
        Res res;
        try {
            res = dispatch(ex);
        } catch (Fail f) {
            res = Res.err(f.status, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.err(500, String.valueOf(e));
        }
        try {
            res.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.getResponseHeaders().set("Content-Type", res.type);
            ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(res.body);
            }
        } finally {
            ex.close();
        }
    }

    private Res dispatch(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(method)) continue;
            String[] g = new String[m.groupCount()];
            for (int i = 0; i < g.length; i++) g[i] = decode(m.group(i + 1));
            Map<String, String> headers = new HashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), utf8(v.get(0))));
            Req r = new Req(g, headers, query(ex.getRequestURI().getRawQuery()), body);
            synchronized (store) {
                return route.handler.handle(r);
            }
        }
        return pathKnown ? Res.err(405, "method not allowed") : Res.err(404, "no such route");
    }

    /** Form-decodes a path segment or query value ("+" is a space, as URLEncoder wrote it). */
    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            throw new Fail(400, "bad encoding: " + s);
        }
    }

    /** The JDK reads header bytes as ISO-8859-1; the app sends raw UTF-8, so re-decode when valid. */
    static String utf8(String latin1) {
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(latin1.getBytes(StandardCharsets.ISO_8859_1))).toString();
        } catch (CharacterCodingException e) {
            return latin1;
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) q.put(decode(kv), "");
            else q.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
        }
        return q;
    }

    /** A JSON object from key/value pairs: obj("ID", id, "coin", 3, "tags", list). */
    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    /** A JSON array of the given elements (already built JSON, or anything Gson can write). */
    public static JsonArray arr(List<?> items) {
        JsonArray a = new JsonArray();
        for (Object o : items) a.add(GSON.toJsonTree(o));
        return a;
    }

    /** How many pages n items fill (at least one). */
    public static int totalPages(int n) {
        return Math.max(1, (n + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /** The paged answer of spec 0.6: {"total_page", "info_list"} holding page {@code page} of {@code items}. */
    public static JsonObject paged(List<?> items, int page) {
        int total = totalPages(items.size());
        int from = Math.min(items.size(), (page - 1) * PAGE_SIZE);
        int to = Math.min(items.size(), from + PAGE_SIZE);
        return obj("total_page", total, "info_list", arr(items.subList(from, to)));
    }
}
