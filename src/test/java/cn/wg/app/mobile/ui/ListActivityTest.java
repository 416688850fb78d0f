/*
 * Tests ListActivity's paging, category chips and scroll-to-load against a VodApiStub server. On
 * that server the movie type has 14 titles shown 12 per page, 5 of them under the fourth chip.
 * Most tests arrive through the home page's movie tab, so the intent is the one MainActivity
 * builds. Replies only change the grid and the page text while the main looper runs, which is why
 * every check is preceded by a waitFor.
 */
package cn.wg.app.mobile.ui;

import static cn.wg.app.mobile.TestUtil.count;
import static cn.wg.app.mobile.TestUtil.openNext;
import static cn.wg.app.mobile.TestUtil.text;
import static cn.wg.app.mobile.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.mobile.App;
import cn.wg.app.mobile.R;
import cn.wg.app.mobile.TestUtil;
import cn.wg.app.mobile.api.ApiClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.VodApiStub;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {
    private static VodApiStub api;

    @BeforeClass public static void up() throws Exception { api = TestUtil.startApi(); }
    @AfterClass public static void down() { api.stop(); }

    /** Opens the movies tab from the home page, as the app does. */
    private static ListActivity openMovies() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((LinearLayout) home.findViewById(R.id.tab_container)).getChildAt(1).performClick();
        return openNext(home, ListActivity.class).get();
    }

    @Test
    public void movieListShowsChipsAndPagesWithButtonsAndChips() {
        ListActivity a = openMovies();
        RecyclerView grid = a.findViewById(R.id.grid);
        LinearLayout chips = a.findViewById(R.id.sub_filter);
        // Waits for both the 12-item first page and the four chips before reading either.
        waitFor("first page and chips", () -> count(grid) == 12 && chips.getChildCount() == 4);
        assertEquals("电影", text(a, R.id.breadcrumb));
        assertEquals("全部", ((TextView) chips.getChildAt(0)).getText().toString());
        assertEquals("科幻片", ((TextView) chips.getChildAt(3)).getText().toString());
        assertTrue(chips.getChildAt(0).isSelected());
        // The page text shows current / total pages and the count: 14 titles at 12 per page make 2
        // pages.
        assertEquals("1 / 2   (总数 14)", text(a, R.id.page_info));
        assertFalse(a.findViewById(R.id.btn_prev).isEnabled());

        a.findViewById(R.id.btn_next).performClick();
        waitFor("page 2", () -> count(grid) == 2);
        assertEquals("2 / 2   (总数 14)", text(a, R.id.page_info));
        assertFalse(a.findViewById(R.id.btn_next).isEnabled());
        // A click on the disabled next button must leave page 2 in place; the prev click after it
        // returns to page 1 with 12 items.
        a.findViewById(R.id.btn_next).performClick();
        a.findViewById(R.id.btn_prev).performClick();
        waitFor("back on page 1", () -> count(grid) == 12);
        assertEquals("1 / 2   (总数 14)", text(a, R.id.page_info));

        chips.getChildAt(3).performClick();
        // A chip restarts at page 1 of its sub-type; its 5 titles fit on one page.
        waitFor("sci-fi only", () -> count(grid) == 5);
        assertEquals("1 / 1   (总数 5)", text(a, R.id.page_info));
        assertTrue(((LinearLayout) a.findViewById(R.id.sub_filter)).getChildAt(3).isSelected());
        assertFalse(((LinearLayout) a.findViewById(R.id.sub_filter)).getChildAt(0).isSelected());
    }

    @Test
    public void scrollingNearTheEndAppendsTheNextPageOnce() {
        ListActivity a = openMovies();
        RecyclerView grid = a.findViewById(R.id.grid);
        waitFor("first page", () -> count(grid) == 12);
        // A real measure and layout gives the RecyclerView bounds, without which scrolling would
        // not reach the end.
        TestUtil.layout(grid);
        // Scrolling far past the last of 12 items appends page 2, giving 14 items and "2 / 2".
        grid.scrollBy(0, 20000);
        waitFor("appended page 2", () -> count(grid) == 14);
        assertEquals("2 / 2   (总数 14)", text(a, R.id.page_info));
        // Scrolling away and back at the last page must not load anything more; one looper pass
        // lets any extra reply land before the count is checked.
        grid.scrollBy(0, -100);
        grid.scrollBy(0, 20000);
        TestUtil.waitFor("idle", () -> true);
        assertEquals(14, count(grid));
    }

    @Test
    public void aChipTappedWhileTheNextPageLoadsShowsOnlyItsOwnFirstPage() {
        ListActivity a = openMovies();
        RecyclerView grid = a.findViewById(R.id.grid);
        LinearLayout chips = a.findViewById(R.id.sub_filter);
        waitFor("first page and chips", () -> count(grid) == 12 && chips.getChildCount() == 4);
        TestUtil.layout(grid);
        // The scroll starts loading page 2, and the sci-fi chip is tapped before that reply is
        // handled.
        grid.scrollBy(0, 20000);
        chips.getChildAt(3).performClick();
        // Waits until the shared OkHttp dispatcher has no running calls, so both the page 2 reply
        // and the chip reply have come back.
        waitFor("both replies", () -> App.http().dispatcher().runningCallsCount() == 0);
        TestUtil.waitFor("idle", () -> true);
        // The late page 2 reply must be dropped: the grid holds only the chip's 5 titles, not 5
        // plus 2.
        assertEquals(5, count(grid));
        assertEquals("1 / 1   (总数 5)", text(a, R.id.page_info));
    }

    @Test
    public void unreachableApiShowsLoadError() throws Exception {
        // Starting and stopping a stub gives a base URL on a port that nothing listens on any
        // more, so requests fail.
        VodApiStub gone = VodApiStub.start(0);
        gone.stop();
        System.setProperty(ApiClient.API_BASE_PROPERTY, gone.base());
        try {
            Intent in = new Intent(RuntimeEnvironment.getApplication(), ListActivity.class).putExtra("t", 3);
            ListActivity a = Robolectric.buildActivity(ListActivity.class, in).setup().get();
            String err = a.getString(R.string.load_error);
            waitFor("error text", () -> err.equals(text(a, R.id.empty_view)));
            // The breadcrumb still shows the type name after the failure, and no chips are built.
            assertEquals("综艺", text(a, R.id.breadcrumb));
            assertEquals(0, ((LinearLayout) a.findViewById(R.id.sub_filter)).getChildCount());
        } finally {
            // The property is global, so the class server's base is put back for the other tests.
            System.setProperty(ApiClient.API_BASE_PROPERTY, api.base());
        }
    }
}
