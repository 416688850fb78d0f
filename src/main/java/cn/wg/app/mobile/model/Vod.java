/*
 * Holds one title's detail record as public fields, nearly all kept as text, and derives display
 * strings from them. getScoreInt turns a score into an integer ten times larger, preferring the
 * Douban score. getMetaLine joins type, year and area on one line, and getMetaGridStr builds
 * labelled lines for the detail grid, passing director and actor text through clean. None of the
 * helpers change any field, so they may be called in any order.
 */
package cn.wg.app.mobile.model;

/**
 * 单部视频影视详情
 */
public class Vod {

    // --- 基础标识 ---
    public int vod_id;
    public int type_id;
    public String type_name;
    public String group_id;

    // --- 名称/封面 ---
    public String vod_name;
    public String vod_en;
    public String vod_pic_thumb;
    public String vod_pic;
    public String vod_pic_slide;
    public String vod_pic_screenshot;

    // --- 演职人员 ---
    public String vod_director;
    public String vod_writer;
    public String vod_author;
    public String vod_actor_string;

    // --- 剧情 ---
    public String vod_remarks;
    public String vod_note;
    public String vod_pubdate;
    public String vod_total;
    /**
     * Scores are stored as text and parsed only on demand by getScoreInt, which tries
     * vod_douban_score first.
     */
    public String vod_score;
    public String vod_score_all;
    public String vod_score_num;
    public String vod_year;
    public String vod_area;
    public String vod_lang;
    public String vod_duration;
    public String vod_tags;
    public String vod_content;

    // --- 豆瓣 ---
    public String vod_douban_id;
    public String vod_douban_score;

    // --- 播放源 ---
    public String vod_play_from;
    public String vod_play_server;
    public String vod_play_note;
    /**
     * Parsed together with vod_play_from by EpisodeParser.parseAll on the detail page to build the
     * episode list.
     */
    public String vod_play_url;

    // --- 下载 ---
    public String vod_down_from;
    public String vod_down_server;
    public String vod_down_note;
    public String vod_down_url;

    // --- 其他 ---
    public String vod_plot;
    public String vod_plot_name;
    public String vod_plot_detail;
    public String vod_isend;
    public String vod_version;
    public String vod_state;
    public String vod_lock;
    public String vod_level;
    public String vod_copyright;
    public String vod_jumpurl;
    public String vod_time;
    public String vod_time_add;
    public String vod_time_make;
    public String vod_time_hits;
    public String vod_reurl;
    public String vod_rel_vod;
    public String vod_hits;
    public String vod_hits_day;
    public String vod_hits_week;
    public String vod_hits_month;
    public String vod_up;
    public String vod_down;
    public String vod_extend;
    public String vod_points;
    public String vod_points_play;
    public String vod_points_down;
    public String vod_pwd_download;
    public String vod_pwd_play;
    public String vod_pwd_url;
    public String vod_tpl;
    public String vod_tpl_play;
    public String vod_tpl_down;
    public String vod_trysee;

    // ---------------------------------------------------------------
    // 辅助方法
    // ---------------------------------------------------------------

    /** 评分 ×10 转 int，优先豆瓣评分，无效返回 0 */
    public int getScoreInt() {
        // A Douban score such as "8.5" gives 85; a zero, negative or unparsable value falls
        // through to vod_score.
        try {
            if (vod_douban_score != null && vod_douban_score.length() > 0) {
                int s = (int) (Float.parseFloat(vod_douban_score) * 10);
                if (s > 0) return s;
            }
        } catch (Throwable ignored) {}
        // vod_score is returned as parsed even when zero or negative; only a missing, empty or
        // unparsable value reaches the final 0.
        try {
            if (vod_score != null && vod_score.length() > 0) {
                return (int) (Float.parseFloat(vod_score) * 10);
            }
        } catch (Throwable ignored) {}
        return 0;
    }

    /** 元数据行：类型 · 年份 · 地区 */
    public String getMetaLine() {
        // The separator is added only after existing text, so a missing type with year "2020" and
        // area "US" gives "2020 · US", and three empty values give an empty string.
        StringBuilder sb = new StringBuilder();
        if (type_name != null && type_name.length() > 0) sb.append(type_name);
        if (vod_year != null && vod_year.length() > 0) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(vod_year);
        }
        if (vod_area != null && vod_area.length() > 0) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(vod_area);
        }
        return sb.toString();
    }

    /** 详情网格文本：导演、主演、年份、地区，每项一行 */
    public String getMetaGridStr() {
        // Each present item ends with a newline, so a non-empty result carries a trailing one;
        // year and area are appended without cleaning.
        StringBuilder sb = new StringBuilder();
        // 导演
        if (vod_director != null && vod_director.length() > 0)
            sb.append("导演：").append(clean(vod_director)).append('\n');
        // 主演
        String actor = vod_actor_string != null && vod_actor_string.length() > 0
                ? vod_actor_string : getActorFromJsonName();
        // actor is never null here because the fallback returns an empty string, so the actor line
        // appears only when vod_actor_string has text.
        if (actor.length() > 0)
            sb.append("主演：").append(clean(actor)).append('\n');
        // 年份、地区
        if (vod_year != null && vod_year.length() > 0)
            sb.append("年份：").append(vod_year).append('\n');
        if (vod_area != null && vod_area.length() > 0)
            sb.append("地区：").append(vod_area).append('\n');
        return sb.toString();
    }

    /**
     * Only the literal forms "<br>", "<br/>" and "&nbsp;" are replaced, and other markup stays.
     * Callers must pass a non-null string.
     */
    private String clean(String s) {
        return s.replace("<br>", " ").replace("<br/>", " ").replace("&nbsp;", " ").trim();
    }

    private String getActorFromJsonName() {
        return "";
    }
}
