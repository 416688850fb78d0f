/*
 * Stateless formatting helpers for playback time and relative dates, plus an integer clamp.
 */
package cn.wg.app.mobile.util;

public class UiUtils {
    /** 播放进度等, 秒 -> "mm:ss" 或 "hh:mm:ss" */
    public static String fmtTime(int seconds) {
        // Negative input shows as 00:00; 3725 gives 01:02:05 and 125 gives 02:05.
        if (seconds < 0) seconds = 0;
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        int s = seconds % 60;
        if (h > 0) return String.format("%02d:%02d:%02d", h, m, s);
        return String.format("%02d:%02d", m, s);
    }

    /** 相对时间 "3分钟前" / "2小时前" / "1天前" / "1月前" */
    public static String fmtDate(long ms) {
        if (ms <= 0) return "";
        long d = System.currentTimeMillis() - ms;
        // Elapsed time is cut to whole minutes, then divided down, with 30-day months: 150 minutes
        // shows 2 hours and 45 days shows 1 month. A future time gives a negative value and shows
        // the just-now text.
        d /= 60_000;
        if (d < 1) return "刚刚";
        if (d < 60) return d + "分钟前";
        d /= 60;
        if (d < 24) return d + "小时前";
        d /= 24;
        if (d < 30) return d + "天前";
        d /= 30;
        return d + "月前";
    }

    /** 夹到 [lo,hi] */
    public static int clamp(int v, int lo, int hi) { return v < lo ? lo : (v > hi ? hi : v); }
}
