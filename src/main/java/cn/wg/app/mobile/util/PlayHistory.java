/*
 * Keeps a watch-progress list of Entry records, keyed by vodId and capped at 50, as one JSON
 * string in a private SharedPreferences file. Every operation reloads and filters the whole list
 * through getAll, changes it, and writes it back with Gson via apply, all under the instance lock.
 * init must run before get returns non-null, and each init replaces the instance. Entries that
 * count as finished are dropped both on read and on upsert, so the list holds only partly watched
 * titles, newest first.
 */
package cn.wg.app.mobile.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class PlayHistory {
    private static final String SP_NAME = "wgtv_history_sp";
    private static final String KEY = "wgtv_history";
    /**
     * Applied in upsert by cutting the list's tail, which getAll orders oldest last.
     */
    private static final int MAX = 50;
    private static PlayHistory sInstance;
    private final SharedPreferences sp;
    private final Gson gson = new Gson();

    private PlayHistory(Context ctx) { sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE); }

    public static void init(Context ctx) { sInstance = new PlayHistory(ctx); }
    public static PlayHistory get() { return sInstance; }

    /**
     * Gson fills these public fields by name; updatedAt is epoch milliseconds, set by upsert.
     */
    public static class Entry {
        public int vodId;
        public String vodName;
        public String vodPic;
        public String epName;
        public int epIdx;
        public int currentTime;      // seconds
        public int duration;         // seconds
        public long updatedAt;

        /**
         * Integer percent clamped to 0..100; for example, 90 of 3600 seconds gives 2.
         */
        public int progressPct() {
            if (duration <= 0) return 0;
            int p = currentTime * 100 / duration;
            if (p < 0) return 0; if (p > 100) return 100;
            return p;
        }
        /**
         * Finished within 5 seconds of the end or at 98% or more. For 3600 s, 3528 already counts;
         * for 100 s, the 95 threshold applies first.
         */
        public boolean isFinished() {
            if (duration <= 0) return false;
            return currentTime >= duration - 5 || currentTime >= (int)(duration * 0.98f);
        }
        /**
         * Resume is offered only past the first 15 seconds of an unfinished title.
         */
        public boolean shouldResume() {
            return !isFinished() && currentTime > 15;
        }
    }

    public synchronized List<Entry> getAll() {
        List<Entry> raw = null;
        try {
            String json = sp.getString(KEY, null);
            Type t = new TypeToken<List<Entry>>(){}.getType();
            // A missing key yields null JSON, which Gson maps to null; parse errors are swallowed,
            // and either case gives an empty list.
            raw = gson.fromJson(json, t);
        } catch (Throwable ignored) {}
        if (raw == null) raw = new ArrayList<Entry>();
        List<Entry> safe = new ArrayList<Entry>();
        for (Entry e : raw) {
            if (e == null) continue;
            // Entries without a positive vodId or a name are dropped. Negative times become 0 and
            // a missing timestamp becomes now, which persists only when a later write saves the
            // list.
            if (e.vodId <= 0 || e.vodName == null) continue;
            if (e.currentTime < 0) e.currentTime = 0;
            if (e.duration < 0) e.duration = 0;
            if (e.updatedAt <= 0) e.updatedAt = System.currentTimeMillis();
            if (e.isFinished()) continue;
            safe.add(e);
        }
        Collections.sort(safe, new Comparator<Entry>() {
            @Override public int compare(Entry a, Entry b) {
                // Newest first; the sign comes from the long difference rather than from casting
                // it to int.
                long d = b.updatedAt - a.updatedAt;
                return d > 0 ? 1 : d < 0 ? -1 : 0;
            }
        });
        return safe;
    }

    public Entry find(int vodId) {
        synchronized (this) {
            // getAll takes the same monitor that is already held here, which Java locks allow.
            for (Entry e : getAll()) if (e.vodId == vodId) return e;
            return null;
        }
    }

    public synchronized void upsert(Entry e) {
        if (e == null || e.vodId <= 0) return;
        List<Entry> list = getAll();
        int idx = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).vodId == e.vodId) { idx = i; break; }
        }
        // Overrides any timestamp the caller set.
        e.updatedAt = System.currentTimeMillis();
        if (e.isFinished()) {
            if (idx >= 0) list.remove(idx);
        } else if (idx >= 0) {
            // Replaced in place; the next getAll re-sorts it to the front.
            list.set(idx, e);
        } else {
            list.add(0, e);
        }
        if (list.size() > MAX) list = new ArrayList<Entry>(list.subList(0, MAX));
        sp.edit().putString(KEY, gson.toJson(list)).apply();
    }

    public synchronized void delete(int vodId) {
        List<Entry> list = getAll();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).vodId == vodId) { list.remove(i); break; }
        }
        // Rewrites even when vodId was absent, which also saves getAll's filtering and fixes.
        sp.edit().putString(KEY, gson.toJson(list)).apply();
    }

    public synchronized void clearAll() {
        sp.edit().remove(KEY).apply();
    }
}
