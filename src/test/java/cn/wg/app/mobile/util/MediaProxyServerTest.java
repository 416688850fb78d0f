/*
 * Exercises App's media proxy through its /p?u=<encoded url> endpoint, using VodApiStub and
 * MockWebServer as upstreams. The tests cover playlist rewriting, Range pass-through, status
 * mapping and method checks. They also check that relative URIs in a redirected playlist resolve
 * against the final address. A last test checks that App.http() connects to a self-signed HTTPS
 * server over TLS 1.2.
 */
package cn.wg.app.mobile.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.wg.app.mobile.App;
import cn.wg.app.mobile.TestUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.VodApiStub;

@RunWith(RobolectricTestRunner.class)
public class MediaProxyServerTest {
    /**
     * A default OkHttp client, independent of App.http(), used to call the proxy from outside.
     */
    private final OkHttpClient plain = new OkHttpClient();

    private Response get(String url, String range) throws Exception {
        Request.Builder b = new Request.Builder().url(url);
        if (range != null) b.header("Range", range);
        return plain.newCall(b.build()).execute();
    }

    private static String wrap(int port, String url) throws Exception {
        return "http://127.0.0.1:" + port + "/p?u=" + URLEncoder.encode(url, "UTF-8");
    }

    @Test
    public void proxyRewritesPlaylistsPassesRangesAndMapsErrors() throws Exception {
        VodApiStub api = TestUtil.startApi();
        try {
            MediaProxyServer proxy = App.mediaProxy();
            int port = proxy.start();
            assertTrue(port > 0);
            // A second start on a running proxy returns the same port.
            assertEquals(port, proxy.start());
            // A non-HTTP URL is handed back unchanged.
            assertEquals("rtmp://tv/live", proxy.proxyIfNeeded("rtmp://tv/live"));

            String playlist = api.host() + "/media/hls/index.m3u8?v=3&e=1";
            String viaProxy = proxy.proxyIfNeeded(playlist);
            assertEquals(wrap(port, playlist), viaProxy);
            try (Response r = get(viaProxy, null)) {
                assertEquals(200, r.code());
                // Tag lines pass through as they are. Each segment line becomes an absolute URL on
                // the stub host, wrapped through the proxy.
                String[] lines = r.body().string().split("\n");
                assertEquals("#EXTM3U", lines[0]);
                assertEquals("#EXTINF:2.000000,", lines[4]);
                assertEquals(wrap(port, api.host() + "/media/hls/seg0.ts"), lines[5]);
                assertEquals(wrap(port, api.host() + "/media/hls/seg1.ts"), lines[7]);
                assertEquals("#EXT-X-ENDLIST", lines[8]);
            }

            // The path is relative to the working directory, so the test needs stubs/ under the
            // directory it runs from.
            byte[] seg = Files.readAllBytes(Paths.get("stubs/media/hls/seg1.ts"));
            // The range is inclusive, so bytes=100-199 is 100 bytes, the same as copyOfRange(seg,
            // 100, 200).
            try (Response r = get(wrap(port, api.host() + "/media/hls/seg1.ts"), "bytes=100-199")) {
                assertEquals(206, r.code());
                assertEquals("bytes 100-199/" + seg.length, r.header("Content-Range"));
                assertArrayEquals(Arrays.copyOfRange(seg, 100, 200), r.body().bytes());
            }
            try (Response r = get(wrap(port, api.host() + "/media/video.mp4"), null)) {
                assertEquals(200, r.code());
                assertEquals(Files.size(Paths.get("stubs/media/video.mp4")), r.body().bytes().length);
            }

            // The stub answers 404 for a missing file, and the proxy reports this as 502.
            try (Response r = get(wrap(port, api.host() + "/media/missing.mp4"), null)) { assertEquals(502, r.code()); }
            // A request without the u parameter is answered 400.
            try (Response r = get("http://127.0.0.1:" + port + "/p?x=1", null)) { assertEquals(400, r.code()); }
            // A raw socket sends a POST with no body and reads the bare status line; only GET is
            // served.
            try (Socket s = new Socket("127.0.0.1", port)) {
                s.getOutputStream().write(("POST /p?u=" + URLEncoder.encode(playlist, "UTF-8") + " HTTP/1.1\r\nHost: x\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                String status = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                assertEquals("HTTP/1.1 405 Method Not Allowed", status);
            }
        } finally {
            api.stop();
        }
    }

    @Test
    public void redirectedPlaylistPointsItsKeyAndSegmentsAtTheFinalAddress() throws Exception {
        // The first reply redirects, so the relative "key.bin" and "seg0.ts" must resolve against
        // /cdn/v/, not the requested /old/.
        MockWebServer up = new MockWebServer();
        up.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/cdn/v/index.m3u8"));
        up.enqueue(new MockResponse().setBody("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x1\nseg0.ts"));
        up.start();
        try {
            int port = App.mediaProxy().start();
            try (Response r = get(wrap(port, up.url("/old/index.m3u8").toString()), null)) {
                String[] lines = r.body().string().split("\n");
                // The URI inside the EXT-X-KEY attribute is rewritten in place, and its quotes and
                // the IV attribute are kept.
                assertEquals("#EXT-X-KEY:METHOD=AES-128,URI=\"" + wrap(port, up.url("/cdn/v/key.bin").toString()) + "\",IV=0x1", lines[1]);
                assertEquals(wrap(port, up.url("/cdn/v/seg0.ts").toString()), lines[2]);
            }
        } finally {
            up.shutdown();
        }
    }

    @Test
    public void appClientReachesASelfSignedServerOverTls12() throws Exception {
        // The certificate names only other.example and is self-signed, so the chain and the host
        // name both fail the default OkHttp checks. App.http() must still connect.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("other.example").build();
        HandshakeCertificates server = new HandshakeCertificates.Builder().heldCertificate(cert).build();
        MockWebServer https = new MockWebServer();
        https.useHttps(server.sslSocketFactory(), false);
        https.enqueue(new MockResponse().setBody("secure"));
        https.start();
        try (Response r = App.http().newCall(new Request.Builder().url(https.url("/")).build()).execute()) {
            assertEquals("secure", r.body().string());
            assertEquals(TlsVersion.TLS_1_2, r.handshake().tlsVersion());
        } finally {
            https.shutdown();
        }
    }
}
