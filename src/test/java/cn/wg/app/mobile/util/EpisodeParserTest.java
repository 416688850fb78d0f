/*
 * Checks how EpisodeParser pairs "$$$"-separated source names with "$$$"-separated episode lists,
 * which entries and groups it drops, and which group it picks as best.
 */
package cn.wg.app.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.wg.app.mobile.model.EpisodeInfo;
import cn.wg.app.mobile.model.PlaySourceGroup;

import java.util.List;

import org.junit.Test;

public class EpisodeParserTest {

    @Test
    public void pairsNamesWithListsAndDropsEmptyGroupsAndUrlLessEntries() {
        // Names split into "A", "" and "C". The lists split into "e1$u1#e2$u2", "x" and "$u3# $
        // #z". The group "x" has no URL and is dropped, which is why the third name moves to index
        // 1. In the last group only "$u3" survives, with an empty name; " $ " has a blank URL and
        // "z" has none.
        List<PlaySourceGroup> g = EpisodeParser.parseAll("A$$$$$$C", "e1$u1#e2$u2$$$x$$$$u3# $ #z");
        assertEquals(2, g.size());
        assertEquals("A", g.get(0).sourceName);
        assertEquals(2, g.get(0).episodes.size());
        assertEquals("u2", g.get(0).episodes.get(1).url);
        // The second group has no URL at all and is dropped; the third keeps its name.
        assertEquals("C", g.get(1).sourceName);
        assertEquals(1, g.get(1).episodes.size());
        assertEquals("", g.get(1).episodes.get(0).name);
        assertEquals("u3", g.get(1).episodes.get(0).url);

        List<PlaySourceGroup> unnamed = EpisodeParser.parseAll("A", "a$1$$$b$2");
        // The second group has no name, so it gets a default one numbered by its position, here 2.
        assertEquals("线路2", unnamed.get(1).sourceName);
        assertTrue(EpisodeParser.parseAll(null, null).isEmpty());
    }

    @Test
    public void picksTheFirstM3u8SourceElseTheLast() {
        // Both "HLS_M3U8" and "m3u8b" name m3u8, so matching ignores case and the first such
        // group, at index 1, wins.
        List<PlaySourceGroup> g = EpisodeParser.parseAll("mp4$$$HLS_M3U8$$$m3u8b$$$flv", "a$1$$$b$2$$$c$3$$$d$4");
        List<EpisodeInfo> best = EpisodeParser.pickBest(g);
        assertSame(g.get(1).episodes, best);
        // With no m3u8 source, the last group, "d$4", is chosen.
        assertEquals("4", EpisodeParser.pickBest(EpisodeParser.parseAll("mp4$$$flv", "a$1#b$2$$$d$4")).get(0).url);
        assertTrue(EpisodeParser.pickBest(null).isEmpty());
    }
}
