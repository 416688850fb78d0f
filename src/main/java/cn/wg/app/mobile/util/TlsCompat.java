/*
 * Configures an OkHttpClient.Builder so its TLS connections accept any server certificate chain
 * and any hostname, and so each socket gets TLS 1.0 to 1.2 enabled when the platform supports 1.2.
 * apply builds an SSLContext around a trust manager whose checks never throw. It wraps that
 * context's socket factory in a delegate that sets the enabled protocols of each socket it
 * creates, and installs both with a verifier that always returns true.
 */
package cn.wg.app.mobile.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * TLS 兼容配置. {@link #apply(OkHttpClient.Builder)} 给 Builder 设上信任全部证书的 TrustManager,
 * 不校验主机名的 HostnameVerifier, 以及启用 TLS 1.0-1.2 的 SocketFactory.
 */
public class TlsCompat {

    /**
     * Returns true for every hostname and session, so no host check rejects a connection.
     */
    private static final HostnameVerifier ALLOW_ALL_HOSTNAME = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /** 只含 TLSv1.2. */
    private static final String[] TLS_V12_ONLY = {"TLSv1.2"};

    /** TLS 1.0/1.1/1.2, 支持 TLSv1.2 时按此列表启用协议. */
    private static final String[] TLS_V10_TO_V12 = {"TLSv1", "TLSv1.1", "TLSv1.2"};

    /**
     * 设置 TLS 兼容项后返回同一个 Builder; 创建 SSLContext 失败时 Builder 保持原样.
     */
    public static OkHttpClient.Builder apply(OkHttpClient.Builder b) {
        try {
            X509TrustManager trust = new PermissiveTrust();
            // null key managers mean no client certificate is offered, and null randomness selects
            // the default source.
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{trust}, null);
            // OkHttp receives the same trust manager that the context was built from, together
            // with the wrapping factory.
            b.sslSocketFactory(new Tls12SocketFactory(ctx.getSocketFactory()), trust);
            b.hostnameVerifier(ALLOW_ALL_HOSTNAME);
        } catch (Exception ignored) {}
        // On any exception the Builder comes back with only what had been set before the failure.
        return b;
    }

    // ------------------------------------------------------------------
    // Trust-all
    // ------------------------------------------------------------------
    private static final class PermissiveTrust implements X509TrustManager {
        /**
         * Neither check throws, so every chain is accepted; getAcceptedIssuers lists no issuers.
         */
        public void checkClientTrusted(X509Certificate[] chain, String authType) {}
        public void checkServerTrusted(X509Certificate[] chain, String authType) {}
        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }

    // ------------------------------------------------------------------
    // TLS versions: enable TLS 1.0-1.2 when TLSv1.2 is supported
    // ------------------------------------------------------------------
    private static final class Tls12SocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory delegate;
        Tls12SocketFactory(SSLSocketFactory delegate) { this.delegate = delegate; }
        @Override public String[] getDefaultCipherSuites()     { return delegate.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites()   { return delegate.getSupportedCipherSuites(); }

        /**
         * Non-SSL sockets pass through untouched; SSL sockets get their enabled protocol list
         * replaced before the caller uses them.
         */
        private Socket patch(Socket s) {
            if (!(s instanceof SSLSocket)) return s;
            SSLSocket ss = (SSLSocket) s;

            // 读 socket 支持的协议列表
            String[] supported = ss.getSupportedProtocols();
            if (!contains(supported, "TLSv1.2")) {
                // 不支持 TLS1.2: 仅当没有启用任何协议时启用全部支持的协议
                String[] cur = ss.getEnabledProtocols();
                if (cur == null || cur.length == 0) ss.setEnabledProtocols(supported);
                return s;
            }
            // 有 1.2 就启用 TLS_V10_TO_V12 中 socket 支持的全部版本
            List<String> prefer = new ArrayList<String>();
            // Keeps TLSv1, TLSv1.1, TLSv1.2 in that order, filtered to what the socket supports; a
            // socket supporting TLSv1.1 to TLSv1.3 ends up with TLSv1.1 and TLSv1.2. Protocols
            // outside this list are disabled.
            for (String p : TLS_V10_TO_V12) if (contains(supported, p)) prefer.add(p);
            if (!prefer.isEmpty())
                ss.setEnabledProtocols(prefer.toArray(new String[0]));
            return s;
        }

        private static boolean contains(String[] arr, String s) {
            // A null array counts as containing nothing.
            if (arr == null) return false;
            for (String a : arr) if (s.equals(a)) return true;
            return false;
        }

        /**
         * Each createSocket overload delegates and then patches, so the protocol settings apply
         * whichever overload OkHttp calls.
         */
        @Override public Socket createSocket() throws IOException {
            return patch(delegate.createSocket());
        }
        @Override public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            return patch(delegate.createSocket(host, port));
        }
        @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
            return patch(delegate.createSocket(host, port, localHost, localPort));
        }
        @Override public Socket createSocket(InetAddress host, int port) throws IOException {
            return patch(delegate.createSocket(host, port));
        }
        @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return patch(delegate.createSocket(address, port, localAddress, localPort));
        }
        /**
         * Layers TLS over an already connected socket; autoClose passes through unchanged.
         */
        @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return patch(delegate.createSocket(s, host, port, autoClose));
        }
    }
}
