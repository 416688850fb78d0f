/*
 * Finds cast receivers on the local network, lets the user choose one, and sends a video to it.
 * scanDevices sends a UDP broadcast and collects replies for about three seconds. scanAndPick
 * wraps that scan in a progress dialog and then a picker dialog. castDevice opens a TCP
 * connection, writes one JSON line and reads one reply line. Each network call runs on its own
 * thread with its own socket, so calls share no mutable state. Results and errors are posted back
 * to the main looper.
 */
package cn.wg.app.mobile.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.wg.app.mobile.model.EpisodeInfo;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 局域网投屏发现与发送
 *
 * 协议说明：
 *   - 局域网广播发现：UDP 52718，广播包 "WG_CAST_DISCOVER"
 *   - TV 端回复："WG_CAST_REPLY|<设备名>|<端口>"，端口缺省为 52719
 *   - 发送：TCP 连接该端口，写入一行 cast 消息（JSON），TV 端回复以 "OK" 开头表示成功
 */
public class CastManager {

    /** UDP 局域网发现端口 */
    public static final int UDP_DISCOVERY_PORT = 52718;
    /** System property that points the discovery broadcast at another address; 255.255.255.255 is the default. */
    public static final String DISCOVERY_ADDRESS_PROPERTY = "wg.cast.discovery";
    /**
     * Sent as the UTF-8 payload of each broadcast; any received datagram that does not start with
     * MAGIC_REPLY is skipped.
     */
    private static final String MAGIC_DISCOVER = "WG_CAST_DISCOVER";
    private static final String MAGIC_REPLY    = "WG_CAST_REPLY";

    /**
     * Immutable result of a scan; scanDevices treats two replies as the same device when ip and
     * port match.
     */
    public static class DeviceInfo {
        public final String  ip;
        public final int     port;
        public final String  deviceName;

        public DeviceInfo(String ip, int port, String name) {
            this.ip = ip;
            this.port = port;
            this.deviceName = name;
        }

        public String label() {
            return String.format(Locale.US,
                "%s   (%s:%d)",
                deviceName != null ? deviceName : "TV",
                ip, port);
        }
    }

    /**
     * scanDevices and castDevice each invoke exactly one of these methods, always on the main
     * thread.
     */
    public interface Callback2<T> {
        void onSuccess(T data);
        void onError(Exception e);
    }

    /**
     * UDP 广播扫描局域网内可投屏设备。回调在主线程。
     * 广播 3 次，随后收集回包约 3 秒。
     *
     * @param cb 回调，结果列表可能为空
     */
    public static void scanDevices(Callback2<List<DeviceInfo>> cb) {
        // The socket work runs on a background thread, and this handler carries the outcome back
        // to the UI thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread("wg-cast-scan") {
            @Override public void run() {
                List<DeviceInfo> results = new ArrayList<>();
                Set<String> seen = new HashSet<>();
                DatagramSocket ds = null;
                try {
                    // Port 0 binds an ephemeral port; devices reply to this same socket.
                    ds = new DatagramSocket(0);
                    ds.setBroadcast(true);
                    // With the 500 ms timeout, receive returns regularly so the deadline loop can
                    // stop; the loop catches and ignores each timeout.
                    ds.setSoTimeout(500);
                    byte[] buf = MAGIC_DISCOVER.getBytes("UTF-8");
                    // The default is the limited broadcast address; an unresolvable property value
                    // throws here and ends in onError.
                    InetAddress addr = InetAddress.getByName(System.getProperty(DISCOVERY_ADDRESS_PROPERTY, "255.255.255.255"));

                    // 连发 3 次广播
                    for (int i = 0; i < 3; i++) {
                        DatagramPacket dp = new DatagramPacket(buf, buf.length, addr, UDP_DISCOVERY_PORT);
                        // Send failures are swallowed, so a scan whose sends all fail still
                        // reports success, with whatever replies arrive.
                        try { ds.send(dp); } catch (Throwable ignore) {}
                        try { Thread.sleep(100); } catch (Throwable ignore) {}
                    }

                    // 收集回包 3 秒
                    long deadline = System.currentTimeMillis() + 3000L;
                    // The buffer is reused for every packet, and a datagram longer than 2048 bytes
                    // is truncated.
                    byte[] rb = new byte[2048];
                    while (System.currentTimeMillis() < deadline) {
                        try {
                            DatagramPacket rp = new DatagramPacket(rb, rb.length);
                            ds.receive(rp);
                            String msg = new String(rp.getData(), 0, rp.getLength(), "UTF-8").trim();
                            if (!msg.startsWith(MAGIC_REPLY)) continue;
                            // Example: "WG_CAST_REPLY|Living Room|52720" gives name "Living Room"
                            // and port 52720. A bare "WG_CAST_REPLY" is dropped by the length
                            // check. A non-numeric port keeps 52719.
                            String[] parts = msg.split("\\|");
                            String ip = rp.getAddress().getHostAddress();
                            String name = "TV " + ip;
                            int port = 52719;
                            if (parts.length < 2) continue;
                            name = parts.length > 1 ? parts[1] : name;
                            if (parts.length > 2) {
                                try { port = Integer.parseInt(parts[2]); } catch (Throwable ignore) {}
                            }
                            // A device usually answers all three broadcasts, and this key keeps
                            // only its first reply.
                            String key = ip + ":" + port;
                            if (seen.add(key)) {
                                results.add(new DeviceInfo(ip, port, name));
                            }
                        } catch (Throwable ignore) { /* timeout / closed */ }
                    }
                } catch (Throwable e) {
                    // Only setup failures reach here (socket creation, name lookup), because
                    // per-packet errors are caught inside the loop; a non-Exception Throwable is
                    // wrapped.
                    main.post(new Runnable() { @Override public void run() {
                        cb.onError(e instanceof Exception ? (Exception) e : new RuntimeException(e));
                    }});
                    return;
                } finally {
                    // The socket is closed before either callback is posted; on the error path,
                    // finally runs before the return.
                    closeQuiet(ds);
                }
                main.post(new Runnable() { @Override public void run() {
                    cb.onSuccess(results);
                } });
            }
        }.start();
    }

    /**
     * 高层封装：扫描设备 + 弹窗选择。
     * @param act 当前 Activity（用于弹窗）
     * @param onPick 选中后回调；用户取消时仅 dismiss
     */
    public static void scanAndPick(final Activity act, final Callback2<DeviceInfo> onPick) {
        // A missing or closing Activity cannot host dialogs, so nothing happens and onPick is
        // never called.
        if (act == null || act.isFinishing()) return;
        final AlertDialog pd = new AlertDialog.Builder(act)
                .setMessage("正在搜索局域网中的TV设备...")
                .setCancelable(true)
                .create();
        // If the progress dialog cannot be shown, the scan never starts.
        try { pd.show(); } catch (Throwable ignore) { return; }

        scanDevices(new Callback2<List<DeviceInfo>>() {
            @Override public void onSuccess(final List<DeviceInfo> data) {
                dismissSafe(pd);
                // An empty scan is passed to onPick as an error, so callers see the same path as a
                // failure.
                if (data == null || data.isEmpty()) {
                    toast(act, "未找到TV设备，请确认手机和TV在同一局域网并已打开TV版APP");
                    onPick.onError(new RuntimeException("未找到设备"));
                    return;
                }
                // The screen may have gone during the scan; no picker on a dead window.
                if (act.isFinishing() || act.isDestroyed()) return;
                // The picker rows keep the list order, so the index of the clicked row maps
                // straight back to data.
                CharSequence[] items = new CharSequence[data.size()];
                for (int i = 0; i < data.size(); i++) {
                    items[i] = data.get(i).label();
                }
                // The negative button has no listener, so cancelling only dismisses the dialog and
                // onPick is not called.
                new AlertDialog.Builder(act)
                        .setTitle("选择投屏设备")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface di, int which) {
                                di.dismiss();
                                onPick.onSuccess(data.get(which));
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }

            @Override public void onError(Exception e) {
                dismissSafe(pd);
                toast(act, "扫描设备失败：" + e.getMessage());
                onPick.onError(e);
            }
        });
    }

    /** 把单个视频发送到 TV 设备：TCP 写入一行 JSON 的 cast 消息，并读取一行回复。 */
    public static void castDevice(final DeviceInfo dev,
                                   final int vodId,
                                   final String vodName,
                                   final String vodPic,
                                   final int epIdx,
                                   final String epName,
                                   final String playUrl,
                                   final List<EpisodeInfo> episodes,
                                   final Callback2<Boolean> cb) {
        // Captured before the thread starts; the connect, write and read below all block.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread("wg-cast-send") {
            @Override public void run() {
                Socket sk = null;
                OutputStream os = null;
                BufferedReader br = null;
                try {
                    sk = new Socket();
                    // Connecting times out after 5 s; waiting for the reply times out after 10 s,
                    // and a timeout surfaces as onError.
                    sk.connect(new InetSocketAddress(dev.ip, dev.port), 5000);
                    sk.setTcpNoDelay(true);
                    sk.setSoTimeout(10000);

                    CastPayload pl = new CastPayload();
                    pl.type     = "cast";
                    pl.vodId    = vodId;
                    pl.vodName  = vodName;
                    pl.vodPic   = vodPic;
                    pl.epIdx    = epIdx;
                    pl.epName   = epName;
                    pl.playUrl  = playUrl;
                    pl.episodes = episodes;
                    // The trailing newline frames the message as one line for the receiver. Gson
                    // omits null fields by default, so null arguments are left out of the JSON.
                    final String json = new Gson().toJson(pl) + "\n";

                    os = sk.getOutputStream();
                    os.write(json.getBytes("UTF-8"));
                    os.flush();

                    br = new BufferedReader(new InputStreamReader(sk.getInputStream(), "UTF-8"));
                    String reply = br.readLine();
                    // "OK" or "OK ready" counts as success. "ERR busy" becomes the error
                    // "TV端返回错误：ERR busy". A connection closed without a line gives "无响应".
                    final boolean ok = reply != null && reply.startsWith("OK");
                    final String errMsg = reply == null ? "无响应" : (ok ? "" : reply);
                    main.post(new Runnable() { @Override public void run() {
                        if (ok) cb.onSuccess(true);
                        else     cb.onError(new RuntimeException("TV端返回错误：" + errMsg));
                    } });
                } catch (Throwable e) {
                    main.post(new Runnable() { @Override public void run() {
                        cb.onError(e instanceof Exception ? (Exception) e : new RuntimeException(e));
                    } });
                } finally {
                    // Closes from the outermost wrapper down to the socket; each close ignores its
                    // own failure.
                    closeQuiet(br);
                    closeQuiet(os);
                    closeQuiet(sk);
                }
            }
        }.start();
    }

    /**
     * Swallows close failures so cleanup in finally never masks the real outcome.
     */
    private static void closeQuiet(Closeable c) {
        try { if (c != null) c.close(); } catch (Throwable ignore) {}
    }
    private static void closeQuiet(DatagramSocket s) {
        try { if (s != null) s.close(); } catch (Throwable ignore) {}
    }
    private static void closeQuiet(Socket s) {
        try { if (s != null) s.close(); } catch (Throwable ignore) {}
    }
    /**
     * Dismissing can fail once the window has gone; that failure is ignored.
     */
    private static void dismissSafe(AlertDialog d) {
        try { if (d != null) d.dismiss(); } catch (Throwable ignore) {}
    }
    /**
     * The toast is best effort; a failure here must not stop the callback that follows it.
     */
    private static void toast(Context ctx, String msg) {
        try { Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show(); } catch (Throwable ignore) {}
    }

    /**
     * Gson serializes these fields by name, so they define the JSON keys the receiver reads.
     */
    private static class CastPayload {
        String type;
        int    vodId;
        String vodName;
        String vodPic;
        int    epIdx;
        String epName;
        String playUrl;
        List<EpisodeInfo> episodes;
    }
}
