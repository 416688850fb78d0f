/*
 * Pairs an episode label with its play URL; both fields are public and mutable.
 */
package cn.wg.app.mobile.model;

/**
 * 单集信息
 */
public class EpisodeInfo {
    /** 集标签，如 "第01集" */
    public String name;
    /** 播放地址 */
    public String url;

    public EpisodeInfo(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
