/*
 * Checks the values Vod derives for display on a bare instance. getScoreInt turns a decimal score
 * string into tenths, and the two meta helpers join only the fields that are set.
 */
package cn.wg.app.mobile.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VodTest {

    @Test
    public void scorePrefersPositiveDoubanScoreThenVodScore() {
        Vod v = new Vod();
        assertEquals(0, v.getScoreInt());
        v.vod_score = "6.5";
        v.vod_douban_score = "7.5";
        assertEquals(75, v.getScoreInt());
        // A vod_douban_score of 0, or one that will not parse, counts as absent, so vod_score 6.5
        // gives 65. An unparsable vod_score then gives 0.
        v.vod_douban_score = "0";
        assertEquals(65, v.getScoreInt());
        v.vod_douban_score = "n/a";
        assertEquals(65, v.getScoreInt());
        v.vod_score = "bad";
        assertEquals(0, v.getScoreInt());
    }

    @Test
    public void metaLinesJoinOnlyPresentParts() {
        Vod v = new Vod();
        assertEquals("", v.getMetaLine());
        assertEquals("", v.getMetaGridStr());
        v.type_name = "电影";
        v.vod_area = "美国";
        assertEquals("电影 · 美国", v.getMetaLine());
        v.vod_year = "2020";
        assertEquals("电影 · 2020 · 美国", v.getMetaLine());

        // The <br> tags are dropped, &nbsp; becomes a space and the trailing blank is trimmed,
        // giving "甲 乙" in the grid.
        v.vod_director = "<br>甲&nbsp;乙<br/> ";
        v.vod_actor_string = "丙,丁";
        assertEquals("导演：甲 乙\n主演：丙,丁\n年份：2020\n地区：美国\n", v.getMetaGridStr());
    }
}
