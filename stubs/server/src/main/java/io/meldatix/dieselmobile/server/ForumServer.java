/*
 * Stand-in for the app's forum server (the real one can't be had): an in-memory HTTP server on 127.0.0.1
 * written from the app's API (DieselAPI paths, ApiClient headers, the request/response models). It also
 * serves uploaded files under /uploads/, a stand-in bank payment page under /bank/ and a stand-in for the
 * Mobilnik acquiring API under /mobilnik/. Billing answers unpaid unless a test sets Billing.paid.
 * State is seeded from seed.json on the class path. Every request is logged to stdout as one line.
 */
package io.meldatix.dieselmobile.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForumServer {

    /** The only switch to the paid path of the billing stand-ins. Nothing in main code or data sets it. */
    public static final class Billing {
        public static volatile boolean paid = false;

        private Billing() {
        }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String INVALID_TOKEN = "Не верный токен";
    static final String NEED_LOGIN = "Необходимо авторизоваться";
    static final String END_OF_LIST = "no other items in page";
    static final String NOT_FOUND = "Не найдено";

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private final Store store = new Store(this);
    private final List<Route> routes = new ArrayList<>();
    private final List<String> log = new ArrayList<>();

    public ForumServer(int port) {
        this.requestedPort = port;
        new ForumApi(this, store).register();
        new AccountApi(this, store).register();
        new PayApi(this, store).register();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("forum.port", 8089);
        ForumServer forumServer = new ForumServer(port);
        forumServer.start();
        forumServer.log("Forum stand-in listening on " + forumServer.baseUrl() + " (API " + forumServer.apiUrl() + ")");
    }

    public synchronized ForumServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        store.load(baseUrl());
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
    }

    public int port() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    /** e.g. "http://127.0.0.1:8089/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The base URL the app's Retrofit client uses, e.g. "http://127.0.0.1:8089/api/v1/". */
    public String apiUrl() {
        return baseUrl() + "api/v1/";
    }

    /** The URL the Mobilnik SDK's api_url should hold, e.g. "http://127.0.0.1:8089/mobilnik". */
    public String mobilnikUrl() {
        return baseUrl() + "mobilnik";
    }

    /** The in-memory state, for tests. Lock on it when touching it while the server runs. */
    public Store store() {
        return store;
    }

    /** Last SMS/e-mail code sent to a mobile (any format: "+996 555 000001", "996555000001") or e-mail; null if none. */
    public String lastCode(String mobileOrEmail) {
        synchronized (store) {
            return store.codes.get(Store.codeKey(mobileOrEmail));
        }
    }

    /** A copy of every line logged so far. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    void log(String line) {
        System.out.println(line);
        synchronized (log) {
            if (log.size() > 20000) log.subList(0, 10000).clear();
            log.add(line);
        }
    }

    // ---------------------------------------------------------------- routing

    interface Handler {
        Res handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean anyToken;
        final Handler handler;

        Route(String method, Pattern pattern, boolean anyToken, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.anyToken = anyToken;
            this.handler = handler;
        }
    }

    /** An API route under /api/v1/; a stale token on it is answered with the invalid-token error. */
    void api(String method, String regex, Handler handler) {
        routes.add(new Route(method, Pattern.compile("/api/v1/" + regex + "/?"), false, handler));
    }

    /** An API route that takes a stale token as a guest (sign-in and sign-up steps). */
    void apiOpen(String method, String regex, Handler handler) {
        routes.add(new Route(method, Pattern.compile("/api/v1/" + regex + "/?"), true, handler));
    }

    /** A route outside the API (full path regex). */
    void raw(String method, String regex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(regex), true, handler));
    }

    static final class Req {
        String method;
        String path;
        Matcher m;
        byte[] raw;
        JsonObject body;
        String contentType;
        String token;
        Store.User user;

        int id(int group) {
            return Integer.parseInt(m.group(group));
        }

        String str(String key) {
            return str(body, key);
        }

        int num(String key) {
            return num(body, key);
        }

        static String str(JsonObject o, String key) {
            if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
            JsonElement e = o.get(key);
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        static int num(JsonObject o, String key) {
            try {
                return (int) Double.parseDouble(str(o, key).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** The signed-in user, or an error the app shows as a message. */
        Store.User need() {
            if (user == null) throw new Fail(401, NEED_LOGIN);
            return user;
        }

        /** Form fields of an application/x-www-form-urlencoded body, decoded leniently. */
        Map<String, String> form() {
            Map<String, String> result = new LinkedHashMap<>();
            for (String pair : new String(raw, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) continue;
                result.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
            return result;
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        /** The multipart part named `name`: {filename, type, data}, or null. */
        Part part(String name) {
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
            String boundary = bm.find() ? bm.group(1) : null;
            int firstLine = indexOf(raw, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (boundary == null && raw.length > 2 && raw[0] == '-' && raw[1] == '-' && firstLine > 2) {
                boundary = new String(raw, 2, firstLine - 2, StandardCharsets.ISO_8859_1); // no header: read it off the body
            }
            if (boundary == null) return null;
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(raw, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length + 2;
                int next = indexOf(raw, delimiter, start);
                if (next < 0 || start >= raw.length) break;
                int headerEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd < 0 || headerEnd > next) break;
                String headers = new String(raw, start, headerEnd - start, StandardCharsets.UTF_8);
                Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (nm.find() && nm.group(1).equals(name)) {
                    Part part = new Part();
                    Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                    part.filename = fm.find() ? fm.group(1) : "file";
                    Matcher tm = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
                    part.type = tm.find() ? tm.group(1).trim() : "";
                    int dataEnd = next - 2; // the CRLF before the delimiter
                    part.data = new byte[Math.max(0, dataEnd - (headerEnd + 4))];
                    System.arraycopy(raw, headerEnd + 4, part.data, 0, part.data.length);
                    return part;
                }
                pos = next;
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] what, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
                for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    static final class Part {
        String filename;
        String type;
        byte[] data;
    }

    static final class Res {
        int status = 200;
        byte[] body = new byte[0];
        String type = "application/json; charset=utf-8";
    }

    /** Thrown by handlers for an error answer: {success:false, message, ...extra}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Map<String, Object> extra;

        Fail(int status, String message) {
            this(status, message, null);
        }

        Fail(int status, String message, Map<String, Object> extra) {
            super(message);
            this.status = status;
            this.extra = extra;
        }
    }

    /** A LinkedHashMap from key, value pairs. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Res json(int status, Object body) {
        Res res = new Res();
        res.status = status;
        res.body = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        return res;
    }

    /** 200 {success:true, message, ...kv} */
    static Res ok(String message, Object... kv) {
        Map<String, Object> m = map("success", true, "message", message);
        m.putAll(map(kv));
        return json(200, m);
    }

    /** 200 {success:false, message}: the end-of-list and nothing-found answers the app's lists read. */
    static Res soft(String message) {
        return json(200, map("success", false, "message", message));
    }

    static Res html(int status, String body) {
        Res res = new Res();
        res.status = status;
        res.type = "text/html; charset=utf-8";
        res.body = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">" + body + "</html>").getBytes(StandardCharsets.UTF_8);
        return res;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String who = "";
        try {
            Req req = new Req();
            req.method = method;
            req.path = path;
            req.raw = readAll(ex.getRequestBody());
            req.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            req.token = auth == null ? "" : auth.trim();
            res = null;
            boolean pathKnown = false;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (!route.method.equals(method)) continue;
                req.m = m;
                req.body = parseJson(req);
                synchronized (store) {
                    if (path.startsWith("/api/")) {
                        req.user = store.userByToken(req.token);
                        if (req.user == null && !req.token.isEmpty() && !route.anyToken) {
                            res = json(401, map("success", false, "message", INVALID_TOKEN));
                            break;
                        }
                        if (req.user != null) who = " [" + req.user.username + "]";
                    }
                    try {
                        res = route.handler.handle(req);
                    } catch (Fail f) {
                        Map<String, Object> m2 = map("success", false, "message", f.getMessage());
                        if (f.extra != null) m2.putAll(f.extra);
                        res = json(f.status, m2);
                    }
                }
                break;
            }
            if (res == null) {
                res = json(pathKnown ? 405 : 404, map("success", false,
                        "message", pathKnown ? "Метод не поддерживается" : "Неизвестный адрес: " + path));
            }
        } catch (Fail f) {
            res = json(f.status, map("success", false, "message", f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            res = json(500, map("success", false, "message", "Внутренняя ошибка сервера: " + e));
        }
        log(method + " " + path + who + " -> " + res.status);
        ex.getResponseHeaders().set("Content-Type", res.type);
        boolean noBody = "HEAD".equals(method) || res.status == 204 || res.status == 304;
        ex.sendResponseHeaders(res.status, noBody ? -1 : (res.body.length == 0 ? -1 : res.body.length));
        if (!noBody && res.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(res.body);
            }
        }
        ex.close();
    }

    private static JsonObject parseJson(Req req) {
        String type = req.contentType == null ? "" : req.contentType.toLowerCase();
        boolean multipart = type.startsWith("multipart/") || (req.raw.length > 2 && req.raw[0] == '-' && req.raw[1] == '-');
        if (req.raw.length == 0 || multipart || type.contains("x-www-form-urlencoded")) {
            return new JsonObject();
        }
        try {
            JsonElement e = JsonParser.parseString(new String(req.raw, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            throw new Fail(400, "Неверный формат запроса");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            if (out.size() > 16 * 1024 * 1024) throw new IOException("request too large");
        }
        return out.toByteArray();
    }

    static <T> List<T> page(List<T> all, int offset, int count) {
        if (offset < 0) offset = 0;
        if (count <= 0) count = 10;
        if (offset >= all.size()) return Collections.emptyList();
        return new ArrayList<>(all.subList(offset, Math.min(all.size(), offset + count)));
    }
}
