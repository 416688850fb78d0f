/*
 * Tests CastManager's discovery and cast calls against fake TVs on loopback. answerDiscovery binds
 * the discovery UDP port and answers every packet it gets with a fixed list of replies. answerCast
 * accepts one TCP connection, stores the first line it reads and may answer with one line. Each
 * CastManager call reports through a TestUtil.Result, and the test awaits it before asserting.
 */
package cn.wg.app.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.wg.app.mobile.TestUtil.Result;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastManagerTest {

    @Test
    public void scanKeepsNamedRepliesWithDefaultPortOncePerDevice() throws Exception {
        System.setProperty(CastManager.DISCOVERY_ADDRESS_PROPERTY, "127.0.0.1");
        // Five replies go out, and two devices are expected. The "HELLO" reply and the nameless
        // reply are dropped. "A" is kept with the default port. "B|6000" is kept, and "B2|6000" is
        // dropped as a second answer from the same address and port.
        try (DatagramSocket tv = answerDiscovery("WG_CAST_REPLY", "HELLO|x|1", "WG_CAST_REPLY|A",
                "WG_CAST_REPLY|B|6000", "WG_CAST_REPLY|B2|6000")) {
            Result<List<CastManager.DeviceInfo>> r = new Result<>();
            CastManager.scanDevices(r);
            List<CastManager.DeviceInfo> devs = r.await();
            assertEquals(2, devs.size());
            // A carried no port, so the label shows 52719, the default cast port.
            assertEquals("A   (127.0.0.1:52719)", devs.get(0).label());
            assertEquals("B", devs.get(1).deviceName);
            assertEquals(6000, devs.get(1).port);
        }
    }

    /** A TV on loopback that answers each discovery broadcast with the given replies. */
    public static DatagramSocket answerDiscovery(String... replies) throws Exception {
        // Binding fails if anything else already holds the discovery port on loopback.
        DatagramSocket tv = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), CastManager.UDP_DISCOVERY_PORT));
        new Thread(() -> {
            // One buffer is reused for every packet, because each receive gets a new
            // DatagramPacket over it.
            byte[] buf = new byte[256];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    tv.receive(p);
                    for (String r : replies) {
                        byte[] b = r.getBytes(StandardCharsets.UTF_8);
                        tv.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                    }
                }
            } catch (Exception closed) {}
        }).start();
        return tv;
    }

    /** A TV that takes one line into line[0] and answers with the given reply, or with none. */
    public static ServerSocket answerCast(String reply, String[] line) throws Exception {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single connection.
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Only one connection is served, and then the thread ends.
            try (Socket s = ss.accept()) {
                line[0] = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                // A null reply closes the socket without answering, which is the no-response case.
                if (reply != null) s.getOutputStream().write((reply + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {}
        }).start();
        return ss;
    }

    /**
     * Casts a fixed episode to a fresh one-shot TV and checks the exact line that was sent. It
     * returns the Result so the caller can read data or err.
     */
    private static Result<Boolean> castTo(String reply) throws Exception {
        String[] line = new String[1];
        try (ServerSocket ss = answerCast(reply, line)) {
            Result<Boolean> r = new Result<>();
            CastManager.castDevice(new CastManager.DeviceInfo("127.0.0.1", ss.getLocalPort(), "TV"),
                    7, "片", null, 1, "第02集", "http://media/2.mp4", null, r);
            r.await();
            // The two null arguments give no keys in the expected JSON, so null fields are left
            // out of the message.
            assertEquals("{\"type\":\"cast\",\"vodId\":7,\"vodName\":\"片\",\"epIdx\":1,\"epName\":\"第02集\",\"playUrl\":\"http://media/2.mp4\"}", line[0]);
            return r;
        }
    }

    @Test
    public void castSucceedsOnlyOnAnOkReply() throws Exception {
        Result<Boolean> ok = castTo("OK playing");
        assertNull(ok.err);
        assertEquals(Boolean.TRUE, ok.data);
        // Any reply other than an OK one becomes an error whose message carries that reply. No
        // reply at all gives a fixed no-response text after the same prefix.
        assertEquals("TV端返回错误：ERR busy", castTo("ERR busy").err.getMessage());
        assertEquals("TV端返回错误：无响应", castTo(null).err.getMessage());
    }

    @Test
    public void castToAClosedPortFails() throws Exception {
        int port;
        // Binding and then closing at once leaves a port that nothing listens on, so the connect
        // is refused.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = ss.getLocalPort(); }
        Result<Boolean> r = new Result<>();
        CastManager.castDevice(new CastManager.DeviceInfo("127.0.0.1", port, "TV"), 1, "x", null, 0, "e", "u", null, r);
        // On failure the data is null and the error is the ConnectException itself, with no
        // wrapper.
        assertEquals(null, r.await());
        assertEquals(java.net.ConnectException.class, r.err.getClass());
    }
}
