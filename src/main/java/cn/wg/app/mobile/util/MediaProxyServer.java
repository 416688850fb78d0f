/*
 * Runs a loopback HTTP server that fetches the address carried in a request's u query parameter
 * through a shared OkHttpClient and relays the result to the local client. start binds a random
 * port and hands each accepted socket to a worker pool. proxyIfNeeded produces local addresses
 * only while port is above zero, and stop sets it back to zero. handleClient parses the request
 * line and headers and forwards Range. A playlist is then rewritten in memory by rewriteM3u8, so
 * every segment, variant and key address points back at this server; any other body is streamed
 * straight through. The one instance and its worker pool persist across start and stop cycles.
 */
package cn.wg.app.mobile.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 纯 Java 本地媒体代理: 在 127.0.0.1 上监听, 把 {@code /p?u=<encoded>} 请求通过 OkHttp
 * 转发到上游, 再把响应写回客户端.
 *
 * <ul>
 *   <li>如果是 m3u8 播放列表, <b>逐行扫描</b>, 把每段/变体流的 URI 行改写成
 *       {@code http://127.0.0.1:PORT/p?u=<encoded>}, {@code #} 开头的标签行只改写其中的
 *       {@code URI="..."} 属性 (KEY / MAP / MEDIA), 其余原样保留</li>
 *   <li><b>单文件流转发</b>: 其余响应作为一个 InputStream 边读边写, 不缓存到磁盘.</li>
 *   <li><b>Range 透传</b>: 客户端发来的 Range header 会原样转发给上游, 状态码 200/206
 *       和 Content-Range 头也透传, 其余状态码一律转 502.</li>
 *   <li><b>本地 only</b>: bind loopback (127.0.0.1), 不暴露给局域网.</li>
 *   <li><b>非阻塞接收</b>: accept() 在独立 thread, 每条连接交给工作线程池处理.</li>
 * </ul>
 *
 * <p>使用方式 (单例):
 * <pre>{@code
 *   MediaProxyServer proxy = MediaProxyServer.get(client);
 *   proxy.start();   // 已启动则直接返回端口
 *   String url = proxy.proxyIfNeeded(originalUrl);  // http(s) 地址改走本地代理
 * }</pre>
 */
public final class MediaProxyServer {

    /**
     * Guarded by the class lock that get holds; set once and never cleared.
     */
    private static MediaProxyServer sInstance;

    /** 上游转发用 OkHttp. */
    private final OkHttpClient http;

    /** 工作线程池. cachedThreadPool 按需创建 thread, 闲置 60s 自动回收. */
    private final ExecutorService workers = Executors.newCachedThreadPool();

    /**
     * port and running are volatile because proxyIfNeeded and the accept loop read them without
     * the instance lock that start and stop hold. port is 0 whenever no socket is bound.
     */
    private volatile int    port    = 0;
    private volatile boolean running = false;
    /**
     * Written only under the instance lock. The accept loop reads this field directly, so stop
     * closing and nulling it also ends that loop.
     */
    private ServerSocket    server;
    private Thread          acceptThread;

    private MediaProxyServer(OkHttpClient http) {
        this.http = http;
    }

    /** 懒加载单例. 首次传入的 OkHttpClient 用于所有上游请求. */
    public static synchronized MediaProxyServer get(OkHttpClient http) {
        if (sInstance == null) sInstance = new MediaProxyServer(http);
        return sInstance;
    }

    /** 启动 loopback 监听. 已启动则直接返回当前端口. 返回值 0 表示失败. */
    public synchronized int start() {
        // Both are needed: a failed start goes through stop, which clears running and port, so a
        // later call retries binding.
        if (running && port > 0) return port;
        try {
            // 绑 127.0.0.1 上随机端口, 只本地可访问.
            server = new ServerSocket(0, 16, Inet4Address.getByName("127.0.0.1"));
            server.setReuseAddress(true);
            port = server.getLocalPort();
            // Set before the accept thread starts so that the loop condition holds on its first
            // check.
            running = true;

            acceptThread = new Thread("MediaProxyAccept") {
                @Override public void run() {
                    // The loop exits once stop clears running or closes and nulls server; an
                    // accept exception is swallowed and these conditions are checked again.
                    while (running && server != null && !server.isClosed()) {
                        try {
                            final Socket sock = server.accept();
                            sock.setSoTimeout(120_000);     // 2 分钟读超时
                            // Nagle is disabled so the small header block is sent without waiting
                            // for more data.
                            sock.setTcpNoDelay(true);
                            // Each connection runs on its own worker, so a slow transfer never
                            // blocks the accept thread from taking the next connection.
                            workers.execute(new Runnable() {
                                @Override public void run() {
                                    handleClient(sock);
                                }
                            });
                        } catch (Throwable ignore) {
                            // close() 时 accept 抛异常是正常的
                        }
                    }
                }
            };
            // Daemon, so this thread does not keep the process alive.
            acceptThread.setDaemon(true);
            acceptThread.start();
            return port;
        } catch (Throwable t) {
            // stop closes any half-open socket and resets running and port, so a failed start
            // leaves the same state as a stopped server.
            stop();
            return 0;
        }
    }

    /** 停服, 释放 socket. 线程池不关, 复用. */
    public synchronized void stop() {
        // Clearing running before closing the socket makes the blocked accept throw and the loop
        // exit on its next check. Connections already handed to workers keep their own sockets and
        // run until their transfer ends.
        running = false;
        try { if (server != null) server.close(); } catch (Throwable ignored) {}
        server = null;
        // With port 0, proxyIfNeeded returns every address unchanged from here on.
        port = 0;
    }

    /** 已启动时把 http(s) URL 包装成本地代理地址, 其余 (未启动, 其他协议) 原样返回. */
    public String proxyIfNeeded(String rawUrl) {
        if (rawUrl == null) return null;
        // Locale.US keeps the scheme test independent of the device locale; the address is wrapped
        // with its original casing.
        String lower = rawUrl.toLowerCase(Locale.US);
        if (port > 0 && (lower.startsWith("http://") || lower.startsWith("https://"))) return wrapLocal(port, rawUrl);
        return rawUrl;
    }

    private static String wrapLocal(int port, String origUrl) {
        try {
            // URLEncoder escapes ':', '/', '?' and '&', so the whole upstream address survives as
            // the single u value that handleClient decodes.
            return "http://127.0.0.1:" + port + "/p?u=" + URLEncoder.encode(origUrl, "UTF-8");
        } catch (Throwable ex) {
            // If encoding throws, the unwrapped address is returned, so the player goes to
            // upstream directly.
            return origUrl;
        }
    }

    // ====================================================================
    // HTTP 连接处理
    // ====================================================================

    private void handleClient(Socket sock) {
        InputStream in = null;
        OutputStream out = null;
        Response resp = null;
        // If stop runs mid-request, rewritten playlist lines still carry the port this connection
        // arrived on rather than 0.
        int localPort = this.port;   // 快照当前端口给 rewrite m3u8 用
        try {
            in = sock.getInputStream();
            out = sock.getOutputStream();

            // ---- 读 HTTP 请求头 (极简: GET 为主) ----
            BufferedReader rd = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8 * 1024);
            // Only the request line and the headers are read; any request body is ignored.
            String requestLine = rd.readLine();
            // A client that closes before sending anything ends here, and the finally block still
            // closes everything.
            if (requestLine == null) return;

            // 读 headers 到 map (大小写归一, 只关注 Range)
            Map<String, String> reqHeaders = new HashMap<String, String>();
            String line;
            // Headers end at the first empty line. A repeated name keeps its last value, and a
            // line with no colon, or one that starts with a colon, is skipped.
            while ((line = rd.readLine()) != null && line.length() > 0) {
                int c = line.indexOf(':');
                if (c > 0) {
                    String k = line.substring(0, c).trim().toLowerCase(Locale.US);
                    String v = line.substring(c + 1).trim();
                    reqHeaders.put(k, v);
                }
            }

            // 解析 request line: GET /p?u=<encoded> HTTP/1.1
            String[] parts = requestLine.split("\\s+");
            // Example: "GET /p?u=http%3A%2F%2Fh%2Fa.ts HTTP/1.1" splits into method, target and
            // version; fewer than two tokens gets 400.
            if (parts.length < 2) { writeError(out, 400, "Bad Request"); return; }
            String method = parts[0].toUpperCase(Locale.US);
            String target = parts[1];

            String origUrl = null;
            int q = target.indexOf('?');
            String qs = q >= 0 ? target.substring(q + 1) : "";
            // Every key=value pair is scanned, so a repeated u keeps its last decodable value. A u
            // whose decoding throws leaves the earlier value, or null.
            for (String kv : qs.split("&")) {
                int e = kv.indexOf('=');
                if (e > 0 && "u".equals(kv.substring(0, e))) {
                    try { origUrl = URLDecoder.decode(kv.substring(e + 1), "UTF-8"); }
                    catch (Throwable ignore) {}
                }
            }
            // The u check comes before the method check, so a non-GET request without u gets 400
            // rather than 405.
            if (origUrl == null) { writeError(out, 400, "Missing 'u' param"); return; }
            if (!"GET".equals(method)) { writeError(out, 405, "Method Not Allowed"); return; }

            // ---- 向上游发请求 ----
            Request.Builder rb = new Request.Builder()
                .url(origUrl)
                .header("User-Agent", "Mozilla/5.0 (Linux;Android;WGTV) AppleWebKit/537")
                .header("Accept", "*/*");
            String range = reqHeaders.get("range");   // 透传 Range 头, 让 seek 正常
            if (range != null && range.length() > 0) rb.header("Range", range);

            // Blocks this worker until upstream replies; redirects are handled according to the
            // shared client's settings.
            resp = http.newCall(rb.build()).execute();
            ResponseBody rbody = resp.body();
            if (rbody == null) { writeError(out, 502, "Bad Gateway"); return; }

            // ---- 构造响应 ----
            int upstreamCode = resp.code();  // 200 / 206 / 204 / 4xx etc.
            // Upstream Content-Type wins, and guess fills in only when it is missing or empty, so
            // respType is never null.
            String respType = firstNonEmpty(resp.header("Content-Type"), guess(origUrl));
            // This is -1 when upstream declares no length, and in that case no Content-Length is
            // sent below.
            long contentLen = rbody.contentLength();

            // 检测是否是 m3u8 - 是的话用 rewrite 版, 逐行替换 URL 指向自己
            boolean isM3u8 = ((upstreamCode == 200) && respType != null) &&
                             (respType.contains("mpegurl") || respType.contains("x-mpegURL") ||
                              origUrl.toLowerCase(Locale.US).contains(".m3u8"));
            // Only a 200 response counts as a playlist, so a 206 playlist is streamed unmodified.
            // It qualifies through a case-sensitive match of mpegurl or x-mpegURL in the type, or
            // .m3u8 in the requested address.
            if (isM3u8) {
                // The whole playlist is read into memory because rewriting changes line lengths,
                // so upstream's Content-Length no longer applies.
                String text = rbody.string();
                // 相对路径以重定向后的最终地址为基准
                String rewritten = rewriteM3u8(text, resp.request().url().toString(), localPort);
                byte[] bytes = rewritten.getBytes("UTF-8");

                StringBuilder hdr = new StringBuilder();
                // Always 200, because the rewritten body is sent in full.
                hdr.append("HTTP/1.1 200 OK\r\n");
                hdr.append("Content-Type: ").append(respType).append("\r\n");
                hdr.append("Content-Length: ").append(bytes.length).append("\r\n");
                hdr.append("Accept-Ranges: none\r\n");   // 改写后长度就是 bytes.length
                hdr.append("Cache-Control: no-store\r\n");
                hdr.append("Connection: close\r\n\r\n");
                out.write(hdr.toString().getBytes("UTF-8"));
                out.write(bytes);
                out.flush();
                return;
            }

            // 非 m3u8, 透传原状态码 + 流式 body
            String statusLine;
            if (upstreamCode == 200 || upstreamCode == 206) {
                statusLine = "HTTP/1.1 " + upstreamCode + " " +
                    (upstreamCode == 200 ? "OK" : "Partial Content");
            } else {
                statusLine = "HTTP/1.1 502 Bad Gateway";  // 非 200/206 一律转 502
            }
            // The header block is built in full and flushed before any body byte. Every response
            // says Connection: close, so the client reads until the socket closes.
            StringBuilder hdr = new StringBuilder();
            hdr.append(statusLine).append("\r\n");
            hdr.append("Content-Type: ").append(respType).append("\r\n");
            // When upstream's length is unknown the header is left out, and the closed connection
            // marks the end of the body.
            if (contentLen >= 0) hdr.append("Content-Length: ").append(contentLen).append("\r\n");

            // 透传上游返回的 Content-Range 头给客户端 (seek / byte range 必须)
            String cr = resp.header("Content-Range");
            if (cr != null) hdr.append("Content-Range: ").append(cr).append("\r\n");

            // Advertised on every streamed response, so a player may send Range next time;
            // handleClient forwards that upstream.
            hdr.append("Accept-Ranges: bytes\r\n");
            hdr.append("Connection: close\r\n\r\n");
            out.write(hdr.toString().getBytes("UTF-8"));
            out.flush();

            // 流式搬运 body (不落盘)
            InputStream body = rbody.byteStream();
            // Copies in 64 KiB chunks until read returns -1. If the client disconnects, write
            // throws, which ends the copy and reaches the cleanup below.
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = body.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.flush();

        } catch (Throwable t) {
            // 吃掉异常, 客户端会感知到连接断开
        } finally {
            // Runs on every path, including the early returns, and releases the upstream
            // connection.
            try { if (resp != null) resp.close(); } catch (Throwable ignore) {}
            // Each close swallows its own error, so one failure does not skip the rest.
            close(out); close(in); try { sock.close(); } catch (Throwable ignore) {}
        }
    }

    /**
     * 改写 m3u8 文本: 所有非 # 开头的非空行, 以及标签里的 URI="..." 属性, 都替换为本地代理地址.
     * 相对路径先 resolve 到 m3u8 的 URL, 否则本地代理无法知道用哪个上游.
     */
    private String rewriteM3u8(String text, String playlistUrl, int localPort) {
        // The -1 limit keeps trailing empty pieces, so blank lines survive; CRLF endings become LF
        // in the output.
        String[] lines = text.split("\\r?\\n", -1);
        StringBuilder out = new StringBuilder(text.length() + lines.length * 32);
        for (String line : lines) {
            String rewritten = line;
            // Non-empty lines that do not start with '#' are addresses. A whitespace-only line
            // trims to empty and is kept as it is.
            if (line.length() > 0 && line.charAt(0) != '#') {
                // URI 行 (变体/分段)
                String uri = line.trim();
                if (uri.length() > 0) {
                    try {
                        URL resolved = new URL(new URL(playlistUrl), uri);   // 相对 → 绝对
                        rewritten = wrapLocal(localPort, resolved.toString());
                    } catch (Throwable ignore) {
                        // 解析失败就原样保留
                    }
                }
            } else if (line.contains("URI=\"")) {
                // 标签行 (#EXT-X-KEY / #EXT-X-MAP / #EXT-X-MEDIA) 的 URI 属性同样 resolve 并改写
                int s = line.indexOf("URI=\"") + 5, e = line.indexOf('"', s);
                // s points just past URI=" and e points at the next quote. Only the first URI
                // attribute in a line is rewritten; an empty value or a missing closing quote
                // leaves e not above s, so the line is unchanged.
                try {
                    if (e > s) rewritten = line.substring(0, s) + wrapLocal(localPort, new URL(new URL(playlistUrl), line.substring(s, e)).toString()) + line.substring(e);
                } catch (Throwable ignore) {
                    // 解析失败就原样保留
                }
            }
            // Every line gets one LF, so the output always ends with a newline, and input that
            // already ends with one gains an extra blank line.
            out.append(rewritten).append("\n");
        }
        return out.toString();
    }

    // ====================================================================
    // 工具
    // ====================================================================

    private static void writeError(OutputStream out, int code, String msg) {
        // Called only before any response bytes have been written, so this status line is the
        // first thing the client receives.
        if (out == null) return;
        try {
            String body = "<html><body>" + code + " " + msg + "</body></html>";
            // body.length() counts chars, which matches the byte count because every caller passes
            // an ASCII message.
            String h = "HTTP/1.1 " + code + " " + msg + "\r\n" +
                "Content-Type: text/html;charset=utf-8\r\n" +
                "Content-Length: " + body.length() + "\r\n" +
                "Connection: close\r\n\r\n" + body;
            out.write(h.getBytes("UTF-8"));
            out.flush();
        } catch (Throwable ignore) {}
    }

    /**
     * Matches are substrings checked in this order, and the first one wins; an address with both
     * .m3u8 and .ts gets the playlist type. Anything unmatched falls back to video/mp4.
     */
    private static String guess(String url) {
        String lower = url.toLowerCase(Locale.US);
        if (lower.contains(".m3u8")) return "application/vnd.apple.mpegurl";
        if (lower.contains(".mp4"))  return "video/mp4";
        if (lower.contains(".ts"))   return "video/MP2T";
        if (lower.contains(".mkv"))  return "video/x-matroska";
        return "video/mp4";
    }

    /**
     * Treats null and empty alike.
     */
    private static String firstNonEmpty(String a, String b) {
        return (a != null && a.length() > 0) ? a : b;
    }

    private static void close(Closeable c) {
        if (c != null) try { c.close(); } catch (Throwable ignore) {}
    }
}
