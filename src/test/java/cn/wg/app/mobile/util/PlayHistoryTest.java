/*
 * Tests PlayHistory.Entry's finished, resume and percent rules. It also tests how the shared
 * PlayHistory from get() orders, caps, updates and removes entries on upsert, delete and clearAll.
 */
package cn.wg.app.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayHistoryTest {

    /**
     * Builds an entry whose name is derived from its id; only the id and the two times matter to
     * the tests.
     */
    static PlayHistory.Entry entry(int id, int cur, int dur) {
        PlayHistory.Entry e = new PlayHistory.Entry();
        e.vodId = id; e.vodName = "v" + id; e.currentTime = cur; e.duration = dur;
        return e;
    }

    @Test
    public void finishedResumeAndPercentRules() {
        // Finished starts at 95 percent: 95/100 is finished and 94/100 is not, and 4900/5000 is 98
        // percent. A zero duration is never finished.
        assertTrue(entry(1, 95, 100).isFinished());
        assertFalse(entry(1, 94, 100).isFinished());
        assertTrue("98% of a long title", entry(1, 4900, 5000).isFinished());
        assertFalse(entry(1, 10, 0).isFinished());
        // Resume needs more than 15 percent, so 16 resumes and 15 does not. It also stops once the
        // entry is finished, as at 96.
        assertTrue(entry(1, 16, 100).shouldResume());
        assertFalse(entry(1, 15, 100).shouldResume());
        assertFalse(entry(1, 96, 100).shouldResume());
        assertEquals(33, entry(1, 33, 100).progressPct());
        // Progress is capped at 100, and a zero duration gives 0 instead of dividing.
        assertEquals(100, entry(1, 150, 100).progressPct());
        assertEquals(0, entry(1, 50, 0).progressPct());
    }

    @Test
    public void upsertOrdersNewestFirstCapsAt50AndDropsFinished() throws Exception {
        PlayHistory h = PlayHistory.get();
        // There are 52 upserts into a cap of 50, so the newest, 52, leads, and ids 1 and 2 are
        // pushed out.
        for (int i = 1; i <= 52; i++) h.upsert(entry(i, 20, 100));
        List<PlayHistory.Entry> all = h.getAll();
        assertEquals(50, all.size());
        assertEquals(52, all.get(0).vodId);
        assertNull("oldest fell off", h.find(2));

        // Order follows updatedAt, which is wall-clock time, so the pause makes this upsert
        // strictly newer than entry 52.
        Thread.sleep(5); // updatedAt is wall-clock time
        h.upsert(entry(10, 30, 100));
        assertEquals(10, h.getAll().get(0).vodId);
        assertEquals(30, h.find(10).currentTime);
        assertEquals(50, h.getAll().size());

        // Reaching 100 percent removes the entry instead of updating it, so the size goes from 50
        // to 49.
        h.upsert(entry(10, 100, 100));
        assertNull("a finished entry leaves the history", h.find(10));
        // vodId 0 is not stored, so the size stays at 49.
        h.upsert(entry(0, 30, 100));
        assertEquals(49, h.getAll().size());

        h.delete(52);
        assertNull(h.find(52));
        assertEquals(48, h.getAll().size());
        h.clearAll();
        assertTrue(h.getAll().isEmpty());
    }
}
