/*
 * Seeds PlayHistory directly with three entries. Then it walks home, history, detail and back to
 * check the list order, the progress text, the resume label on the detail page, and clearing.
 * PlayHistory is one shared store, which is what ties the history list to the detail page's
 * continue label.
 */
package cn.wg.app.mobile.ui;

import static cn.wg.app.mobile.TestUtil.count;
import static cn.wg.app.mobile.TestUtil.openNext;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.mobile.R;
import cn.wg.app.mobile.TestUtil;
import cn.wg.app.mobile.util.PlayHistory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.VodApiStub;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    private static VodApiStub api;

    @BeforeClass public static void up() throws Exception { api = TestUtil.startApi(); }
    @AfterClass public static void down() { api.stop(); }

    static void save(int vodId, String name, int epIdx, String ep, int cur, int dur) throws InterruptedException {
        PlayHistory.Entry e = new PlayHistory.Entry();
        e.vodId = vodId; e.vodName = name; e.epIdx = epIdx; e.epName = ep; e.currentTime = cur; e.duration = dur;
        PlayHistory.get().upsert(e);
        Thread.sleep(5); // updatedAt is wall-clock time
    }

    @Test
    public void historyListsNewestFirstOpensDetailAndClears() throws Exception {
        save(15, "长安星夜", 1, "第02集", 30, 2700);
        save(2, "烈焰追击", 0, "正片", 3725, 5400);
        // Saved last, so newest, but watched to its full duration; this entry must not be listed.
        save(3, "星河特工", 0, "正片", 5400, 5400);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btn_history).performClick();
        HistoryActivity h = openNext(home, HistoryActivity.class).get();
        RecyclerView grid = h.findViewById(R.id.grid);
        TestUtil.layout(grid);
        assertEquals("the finished title is left out", 2, count(grid));
        View first = grid.findViewHolderForAdapterPosition(0).itemView;
        // The newest remaining entry, vod 2, comes first, so the list runs from the latest
        // updatedAt down.
        assertEquals("烈焰追击", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // Times are seconds: 3725 is 62 min 5 s and 5400 is 90 min, shown as minutes:seconds with
        // no hour field.
        assertEquals("已看 62:05 / 总 90:00", ((TextView) first.findViewById(R.id.meta)).getText().toString());
        assertEquals(View.GONE, h.findViewById(R.id.empty_view).getVisibility());

        // Position 1 is the oldest entry, vod 15, saved at episode index 1 and 30 s. Its detail
        // page must offer to continue there.
        TestUtil.clickItem(grid, 1);
        DetailActivity d = openNext(h, DetailActivity.class).get();
        assertEquals(15, d.getIntent().getIntExtra("id", 0));
        TestUtil.waitFor("continue label", () ->
                ((TextView) d.findViewById(R.id.btn_play)).getText().toString().equals("继续播放 · 第02集 看到 00:30"));
        d.findViewById(R.id.btn_play).performClick();
        // Continuing starts the saved episode index 1, not the first.
        assertEquals(1, shadowOf(d).getNextStartedActivity().getIntExtra("epIdx", -1));

        h.findViewById(R.id.btn_clear).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog clears the history. The single looper pass below lets the grid and
        // the empty view update before they are read.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtil.waitFor("idle", () -> true);
        assertEquals(0, count(grid));
        TextView empty = h.findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(h.getString(R.string.history_empty), empty.getText().toString());
    }
}
