package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the TV receiver (a device that can't be had here), on loopback only. It answers
 * "WG_CAST_DISCOVER" on UDP 52718 with "WG_CAST_REPLY|name|tcp port", and on that TCP port reads one
 * line per connection: "OK" when it is a cast message (type "cast" with a playUrl), an error line
 * otherwise. It prints what it took.
 *
 * Run: java -cp gson.jar stubs/TvStub.java [name]  (the app then needs -Dwg.cast.discovery=127.0.0.1)
 */
public final class TvStub {

    public static final int DISCOVERY_PORT = 52718;

    private final String name;
    private final DatagramSocket udp;
    private final ServerSocket tcp;
    /** The cast messages taken, oldest first. */
    public final List<JsonObject> received = Collections.synchronizedList(new ArrayList<>());

    public TvStub(String name) throws IOException {
        this.name = name;
        InetAddress lo = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(new InetSocketAddress(lo, DISCOVERY_PORT));
        tcp = new ServerSocket(0, 8, lo);
        new Thread(this::discovery, "tv-discovery").start();
        new Thread(this::casts, "tv-cast").start();
    }

    public static void main(String[] args) throws IOException {
        TvStub tv = new TvStub(args.length > 0 ? args[0] : "客厅电视");
        System.out.println("TV stand-in '" + tv.name + "' on UDP " + DISCOVERY_PORT + ", TCP " + tv.tcp.getLocalPort());
    }

    public void stop() {
        udp.close();
        try { tcp.close(); } catch (IOException ignored) {}
    }

    private void discovery() {
        byte[] buf = new byte[512];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (!new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim().equals("WG_CAST_DISCOVER")) continue;
                byte[] reply = ("WG_CAST_REPLY|" + name + "|" + tcp.getLocalPort()).getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void casts() {
        while (!tcp.isClosed()) {
            try (Socket s = tcp.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                JsonObject msg = parse(line);
                OutputStream out = s.getOutputStream();
                if (msg == null) {
                    out.write("ERR not a cast message\n".getBytes(StandardCharsets.UTF_8));
                    continue;
                }
                received.add(msg);
                int eps = msg.has("episodes") && msg.get("episodes").isJsonArray() ? msg.getAsJsonArray("episodes").size() : 0;
                System.out.println("cast: vod " + msg.get("vodId") + " episode " + msg.get("epIdx") + " "
                        + msg.get("playUrl").getAsString() + " (" + eps + " episodes)");
                out.write("OK\n".getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                if (tcp.isClosed()) return;
            }
        }
    }

    private static JsonObject parse(String line) {
        try {
            JsonElement e = JsonParser.parseString(line == null ? "" : line);
            if (!e.isJsonObject()) return null;
            JsonObject o = e.getAsJsonObject();
            boolean ok = o.has("type") && "cast".equals(o.get("type").getAsString())
                    && o.has("playUrl") && o.get("playUrl").isJsonPrimitive();
            return ok ? o : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
