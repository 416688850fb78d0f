/*
 * Turns raw playlist strings into play-source groups. Groups are separated by "$$$", episodes by
 * "#", and each episode splits into name and URL at the first "$". parseAll pairs names with
 * playlists by position and drops groups with no playable episode. pickBest then chooses one
 * group's episodes for the player.
 */
package cn.wg.app.mobile.util;

import cn.wg.app.mobile.model.EpisodeInfo;
import cn.wg.app.mobile.model.PlaySourceGroup;

import java.util.ArrayList;
import java.util.List;

/** 播放源解析工具 */
public class EpisodeParser {

    /**
     * String.split takes a regex, so "$" must be escaped.
     */
    private static final String SPLIT_SRC = "\\$\\$\\$";
    private static final String SPLIT_EP  = "#";
    private static final String SPLIT_NU  = "\\$";

    /** 把播放源名列表与剧集列表（多组均用 $$$ 分隔）按序配对拆分 */
    public static List<PlaySourceGroup> parseAll(String fromRaw, String playRaw) {
        List<PlaySourceGroup> groups = new ArrayList<>();
        if (playRaw == null) playRaw = "";
        if (fromRaw == null) fromRaw = "";

        String[] fromArr = fromRaw.split(SPLIT_SRC);
        String[] playArr = playRaw.split(SPLIT_SRC);
        // The longer array wins, so a mismatch in counts still produces groups. Example: fromRaw
        // "a$$$b" and playRaw "x$$$y$$$z" give a third group named "线路3".
        int max = Math.max(fromArr.length, playArr.length);

        for (int i = 0; i < max; i++) {
            String name = (i < fromArr.length) ? fromArr[i].trim() : ("线路" + (i + 1));
            String play = (i < playArr.length) ? playArr[i].trim() : "";
            if (name.length() == 0) name = "线路" + (i + 1);

            PlaySourceGroup group = new PlaySourceGroup();
            group.sourceName = name;
            group.episodes = parseOne(play);
            // Empty groups are dropped, so the result's indices can differ from the positions in
            // the raw strings.
            if (!group.episodes.isEmpty()) groups.add(group);
        }
        return groups;
    }

    /** 从多组中挑一组进入播放器（优先源名含 m3u8 的，否则取最后一组） */
    public static List<EpisodeInfo> pickBest(List<PlaySourceGroup> groups) {
        if (groups == null || groups.isEmpty()) return new ArrayList<>();
        // The default is the last group; the first name containing "m3u8" in any letter case
        // overrides it.
        int best = groups.size() - 1;
        for (int i = 0; i < groups.size(); i++) {
            String n = groups.get(i).sourceName == null ? "" : groups.get(i).sourceName.toLowerCase();
            if (n.contains("m3u8")) { best = i; break; }
        }
        return groups.get(best).episodes;
    }

    private static List<EpisodeInfo> parseOne(String play) {
        List<EpisodeInfo> list = new ArrayList<>();
        if (play == null || play.length() == 0) return list;
        String[] items = play.split(SPLIT_EP);
        for (String it : items) {
            if (it == null) continue;
            String t = it.trim();
            if (t.length() == 0) continue;
            String[] nu = t.split(SPLIT_NU, 2);
            String name = nu.length > 0 ? nu[0].trim() : "";
            String url  = nu.length > 1 ? nu[1].trim() : "";
            if (name.length() == 0 && url.length() == 0) continue;
            if (url.length() > 0) {
                list.add(new EpisodeInfo(name, url));
            }
        }
        return list;
    }
}
