package cn.wg.app.mobile.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放源组
 */
public class PlaySourceGroup {
    /** 源名 */
    public String sourceName;
    /** 该源下的剧集列表 */
    public List<EpisodeInfo> episodes = new ArrayList<>();
}
