/*
 * Sends GET requests to a single endpoint that selects its operation by the do query parameter. It
 * decodes the JSON replies with Gson into category lists, Vod lists, paged ListResult objects or a
 * single Vod. Each public method builds a URL with build, pairs it with a Parser, and hands both
 * to call. call runs the request on OkHttp's background threads and posts either the parsed value
 * or the error to the main thread. init must run before any request, since call uses the shared
 * client that init stores.
 */
package cn.wg.app.mobile.api;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.wg.app.mobile.model.Vod;
import cn.wg.app.mobile.model.VodClass;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * VOD REST 客户端：
 *
 *   - 同一个 BASE（API_BASE），客户端带 do=xxx 指定 action。
 *   - GET 返回 JSON 字符串，本类用 Gson 把 List&lt;VodClass&gt; / List&lt;Vod&gt; / Vod 解码。
 *   - 分页响应（{list, total, pagecount}）由 ListResult 解包。
 *   - 所有回调在主线程，方便 UI 直接更新；错误通过 Callback2.onError 抛给调用方。
 */
public class ApiClient {

    /**
     * Default endpoint, used whenever the system property named by API_BASE_PROPERTY is unset.
     */
    public static final String API_BASE = "https://api.example/api_proxy";
    /** System property that points the client at another server; API_BASE is the default. */
    public static final String API_BASE_PROPERTY = "wg.api.base";

    private static OkHttpClient sHttp;
    private static final Gson sGson = new Gson();
    /**
     * Handler on the main looper; every success and error callback is posted through it.
     */
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    public static void init(Context ctx, OkHttpClient http) {
        sHttp = http;
    }

    // ===== 一级回调 =====
    public interface Callback2<T> {
        void onSuccess(T data);
        void onError(Exception err);
    }

    // ===== 内部泛型 GET =====
    private static String build(String action, String... kv) {
        // The base is resolved on every call, so setting the property redirects later requests
        // without re-initialising.
        Uri.Builder b = Uri.parse(System.getProperty(API_BASE_PROPERTY, API_BASE)).buildUpon().appendQueryParameter("do", action);
        // Arguments are read as key, value pairs, and an unpaired trailing key is dropped. For
        // example, build("list", "tid", "3", "page", "2") adds do=list&tid=3&page=2, with values
        // encoded by Uri.Builder.
        for (int i = 0; i + 1 < kv.length; i += 2) b.appendQueryParameter(kv[i], kv[i + 1]);
        return b.build().toString();
    }

    /**
     * Turns a raw response body into the result type; anything it throws is routed to onError by
     * call.
     */
    private interface Parser<T> { T parse(String body) throws Exception; }

    private static <T> void call(String url, final Parser<T> p, final Callback2<T> cb) {
        Request req = new Request.Builder()
                .url(url)
                .header("User-Agent", "WGTV/1.0 (Android TV)")
                .header("Accept", "application/json")
                .build();
        sHttp.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call c, final IOException e) {
                sMain.post(new Runnable() { @Override public void run() { cb.onError(e); } });
            }
            @Override public void onResponse(Call c, Response res) throws IOException {
                try {
                    // A missing body is parsed as an empty string, so the parser decides what an
                    // empty reply means.
                    String body = res.body() != null ? res.body().string() : "";
                    final T data = p.parse(body);
                    sMain.post(new Runnable() { @Override public void run() { cb.onSuccess(data); } });
                } catch (final Throwable t) {
                    sMain.post(new Runnable() {
                        @Override public void run() {
                            cb.onError(t instanceof Exception ? (Exception) t : new RuntimeException(t));
                        }
                    });
                }
            }
        });
    }

    // ===== 分类 =====
    public static void getClasses(Callback2<List<VodClass>> cb) {
        call(build("classes"),
                new Parser<List<VodClass>>() {
                    @Override public List<VodClass> parse(String body) {
                        Type t = new TypeToken<List<VodClass>>() {}.getType();
                        List<VodClass> out = sGson.fromJson(body, t);
                        // Gson returns null for an empty body, which becomes an empty list rather
                        // than a null result.
                        return out != null ? out : new ArrayList<VodClass>();
                    }
                }, cb);
    }

    // ===== 首页 section =====
    public static void getSection(int tid, int limit, Callback2<List<Vod>> cb) {
        call(build("section", "tid", String.valueOf(tid), "limit", String.valueOf(limit)),
                new Parser<List<Vod>>() {
                    @Override public List<Vod> parse(String body) {
                        // Only the list is kept; total and pagecount are discarded for sections.
                        return parseListResult(body).list;
                    }
                }, cb);
    }

    // ===== 分类列表 =====
    public static void getList(int tid, int page, Callback2<ListResult> cb) {
        call(build("list", "tid", String.valueOf(tid), "page", String.valueOf(page)),
                new Parser<ListResult>() {
                    @Override public ListResult parse(String body) { return parseListResult(body); }
                }, cb);
    }

    // ===== 搜索 =====
    public static void search(String keyword, int page, Callback2<ListResult> cb) {
        call(build("search", "wd", keyword, "page", String.valueOf(page)),
                new Parser<ListResult>() {
                    @Override public ListResult parse(String body) { return parseListResult(body); }
                }, cb);
    }

    // ===== 详情 =====
    public static void getDetail(int id, Callback2<Vod> cb) {
        call(build("detail", "id", String.valueOf(id)),
                new Parser<Vod>() {
                    @Override public Vod parse(String body) {
                        // Empty or literal null bodies yield a null Vod through onSuccess, not an
                        // error.
                        if (body == null || body.length() == 0 || "null".equals(body)) return null;
                        // vod_actor 可能是数组或字符串，统一拼成 vod_actor_string。
                        JsonElement jsonEl = new JsonParser().parse(body);
                        if (jsonEl == null || !jsonEl.isJsonObject()) return null;
                        JsonObject obj = jsonEl.getAsJsonObject();
                        Vod v = sGson.fromJson(obj, Vod.class);
                        // vod_actor may be an array or a single value, and both end up in
                        // vod_actor_string. Any other shape leaves that field as Gson decoded it.
                        if (obj.has("vod_actor") && obj.get("vod_actor") != null) {
                            JsonElement act = obj.get("vod_actor");
                            if (act.isJsonArray()) {
                                StringBuilder sb = new StringBuilder();
                                JsonArray arr = act.getAsJsonArray();
                                for (int i = 0; i < arr.size(); i++) {
                                    if (sb.length() > 0) sb.append(",");
                                    JsonElement e = arr.get(i);
                                    // Non-primitive elements add an empty slot, so ["A", {}, "B"]
                                    // becomes "A,,B".
                                    sb.append(e.isJsonPrimitive() ? e.getAsString() : "");
                                }
                                v.vod_actor_string = sb.toString();
                            } else if (act.isJsonPrimitive()) {
                                v.vod_actor_string = act.getAsString();
                            }
                        }
                        return v;
                    }
                }, cb);
    }

    // ===== 解析分页响应 =====
    private static ListResult parseListResult(String body) {
        ListResult r = new ListResult();
        try {
            JsonElement root = new JsonParser().parse(body);
            // A JSON value that is not an object yields an empty ListResult: an empty list, and
            // zero for total and pagecount.
            if (root == null || !root.isJsonObject()) return r;
            JsonObject obj = root.getAsJsonObject();
            if (obj.has("list") && obj.get("list").isJsonArray()) {
                Type t = new TypeToken<List<Vod>>() {}.getType();
                List<Vod> list = sGson.fromJson(obj.getAsJsonArray("list"), t);
                r.list = list != null ? list : new ArrayList<Vod>();
            }
            // total has its own guard, so a non-numeric total is left at 0 while parsing
            // continues.
            if (obj.has("total"))     try { r.total = obj.get("total").getAsInt(); } catch (Throwable ignored){}
            // A failing pagecount is caught by the outer catch below. The result keeps the list
            // and total already read, and pagecount stays 0.
            if (obj.has("pagecount")) r.pagecount = obj.get("pagecount").getAsInt();
        } catch (JsonParseException e) {
            // A body that is not JSON, such as an error page, reaches the caller's onError.
            throw e;
        } catch (Throwable ignored) {}
        return r;
    }

    /**
     * Paged reply. Fields default to an empty list and zeros, so callers can read them without
     * null checks when keys are absent.
     */
    public static class ListResult {
        public List<Vod> list = new ArrayList<>();
        public int total, pagecount;
    }
}
