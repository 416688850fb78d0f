package stubs;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the VOD REST API (a server that can't be had here), on loopback only. It serves
 * {@code GET /api_proxy?do=ACTION&...} as ApiClient calls it (classes, section, list, search,
 * detail) from stubs/catalogue.json, and the media files under stubs/media that the catalogue's
 * play URLs and posters name, with Range support. "{host}" in the catalogue becomes this server.
 *
 * Run: java -cp gson.jar stubs/VodApiStub.java [port]  (then -Dwg.api.base=the printed base)
 */
public final class VodApiStub {

    public static final int PAGE_SIZE = 12;

    private final HttpServer server;
    private final Path dir;
    private final JsonArray classes;
    private final JsonArray vods;

    private VodApiStub(int port, Path dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        String text = new String(Files.readAllBytes(dir.resolve("catalogue.json")), StandardCharsets.UTF_8)
                .replace("{host}", host());
        JsonObject cat = JsonParser.parseString(text).getAsJsonObject();
        classes = cat.getAsJsonArray("classes");
        vods = cat.getAsJsonArray("vods");
        server.createContext("/api_proxy", this::api);
        server.createContext("/media/", this::media);
        server.start();
    }

    /** Starts on the given loopback port (0 for a free one), serving the files in stubs/. */
    public static VodApiStub start(int port) throws IOException {
        return new VodApiStub(port, Paths.get("stubs"));
    }

    public String host() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public String base() { return host() + "/api_proxy"; }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        VodApiStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("VOD API stand-in: " + s.base());
    }

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String action = q.getOrDefault("do", "");
        JsonElement out;
        switch (action) {
            case "classes":
                out = classes;
                break;
            case "section":
                out = page(ofType(num(q, "tid", 0)), 1, num(q, "limit", PAGE_SIZE));
                break;
            case "list":
                out = page(ofType(num(q, "tid", 0)), num(q, "page", 1), PAGE_SIZE);
                break;
            case "search":
                out = page(named(q.getOrDefault("wd", "")), num(q, "page", 1), PAGE_SIZE);
                break;
            case "detail":
                out = byId(num(q, "id", 0));
                break;
            default:
                send(ex, 400, "application/json", "{\"error\":\"unknown action\"}".getBytes(StandardCharsets.UTF_8));
                return;
        }
        send(ex, 200, "application/json; charset=utf-8", String.valueOf(out).getBytes(StandardCharsets.UTF_8));
    }

    /** tid 0 is every title; a top-level type also takes its sub-categories' titles. */
    private JsonArray ofType(int tid) {
        JsonArray r = new JsonArray();
        for (JsonElement e : vods) {
            int t = e.getAsJsonObject().get("type_id").getAsInt();
            if (tid == 0 || t == tid || parentOf(t) == tid) r.add(e);
        }
        return r;
    }

    private int parentOf(int tid) {
        for (JsonElement c : classes) {
            JsonObject o = c.getAsJsonObject();
            if (o.get("type_id").getAsInt() == tid) return o.get("type_pid").getAsInt();
        }
        return -1;
    }

    private JsonArray named(String wd) {
        JsonArray r = new JsonArray();
        if (wd.isEmpty()) return r;
        for (JsonElement e : vods) {
            if (e.getAsJsonObject().get("vod_name").getAsString().contains(wd)) r.add(e);
        }
        return r;
    }

    private JsonElement byId(int id) {
        for (JsonElement e : vods) {
            if (e.getAsJsonObject().get("vod_id").getAsInt() == id) return e;
        }
        return null;
    }

    private static JsonObject page(JsonArray all, int page, int size) {
        size = Math.max(size, 1);
        JsonArray list = new JsonArray();
        for (int i = (Math.max(page, 1) - 1) * size; i < all.size() && list.size() < size; i++) list.add(all.get(i));
        JsonObject o = new JsonObject();
        o.add("list", list);
        o.addProperty("total", all.size());
        o.addProperty("pagecount", (all.size() + size - 1) / size);
        return o;
    }

    private void media(HttpExchange ex) throws IOException {
        Path f = dir.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
        if (!f.startsWith(dir.resolve("media")) || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] all = Files.readAllBytes(f);
        String name = f.getFileName().toString();
        String type = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".ts") ? "video/mp2t" : name.endsWith(".png") ? "image/png" : "video/mp4";
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] ab = range.substring(6).split("-", 2);
            int from = Integer.parseInt(ab[0].trim());
            int to = ab.length > 1 && !ab[1].trim().isEmpty() ? Math.min(Integer.parseInt(ab[1].trim()), all.length - 1) : all.length - 1;
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
                send(ex, 416, type, new byte[0]);
                return;
            }
            byte[] part = new byte[to - from + 1];
            System.arraycopy(all, from, part, 0, part.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
            send(ex, 206, type, part);
            return;
        }
        send(ex, 200, type, all);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) m.put(URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static int num(Map<String, String> q, String k, int def) {
        try { return Integer.parseInt(q.get(k)); } catch (RuntimeException e) { return def; }
    }
}
