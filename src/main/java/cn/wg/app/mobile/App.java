/*
 * Builds one shared OkHttpClient when the process starts and hands it to the API client and the
 * media proxy, then exposes the application and that client through static accessors. The
 * accessors read sInstance, so they work only after onCreate has run.
 */
package cn.wg.app.mobile;

import android.app.Application;
import android.content.Context;

import cn.wg.app.mobile.api.ApiClient;
import cn.wg.app.mobile.util.MediaProxyServer;
import cn.wg.app.mobile.util.PlayHistory;
import cn.wg.app.mobile.util.TlsCompat;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/** Application entry. */
public class App extends Application {

    private static App sInstance;
    private OkHttpClient mHttpClient;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any setup so the static accessors already work while the clients below
        // initialise.
        sInstance = this;

        OkHttpClient.Builder b = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .followSslRedirects(true);
        TlsCompat.apply(b);
        try {
            File cache = new File(getCacheDir(), "http");
            if (!cache.exists()) cache.mkdirs();
            // 20 × 1024 × 1024 = 20971520 bytes; any failure here leaves the client without a disk
            // cache.
            b.cache(new Cache(cache, 20L * 1024 * 1024));
        } catch (Throwable ignored) {}
        mHttpClient = b.build();

        // Runs after build(), since ApiClient receives the finished client.
        ApiClient.init(this, mHttpClient);
        PlayHistory.init(this);
    }

    public static App get() { return sInstance; }
    public static Context ctx() { return sInstance.getApplicationContext(); }
    public static OkHttpClient http() { return sInstance.mHttpClient; }
    public static MediaProxyServer mediaProxy() {
        return MediaProxyServer.get(sInstance.mHttpClient);
    }
}
