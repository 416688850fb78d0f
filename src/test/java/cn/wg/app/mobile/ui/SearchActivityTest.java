/*
 * Drives the search screen under Robolectric against one VodApiStub, which is started before the
 * first test and stopped after the last. The tests check the trending list shown on open and the
 * blank-keyword guard. They also check searching by button and by the keyboard action, and the
 * count text, load-more paging and opening a detail page. A separate test checks that a result
 * page still in flight from the previous search cannot leak into a new one. Each wait polls until
 * its condition holds.
 */
package cn.wg.app.mobile.ui;

import static cn.wg.app.mobile.TestUtil.clickItem;
import static cn.wg.app.mobile.TestUtil.count;
import static cn.wg.app.mobile.TestUtil.openNext;
import static cn.wg.app.mobile.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.mobile.App;
import cn.wg.app.mobile.R;
import cn.wg.app.mobile.TestUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.VodApiStub;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * Shared by every test in the class, so the catalogue and its counts are the same in each
     * test.
     */
    private static VodApiStub api;

    @BeforeClass public static void up() throws Exception { api = TestUtil.startApi(); }
    @AfterClass public static void down() { api.stop(); }

    @Test
    public void trendingThenSearchByImeWithCountPagingAndDetail() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btn_search).performClick();
        SearchActivity a = openNext(home, SearchActivity.class).get();
        RecyclerView grid = a.findViewById(R.id.grid);
        TextView empty = a.findViewById(R.id.empty_view);
        EditText keyword = a.findViewById(R.id.keyword);

        // Before any keyword is typed, the screen fills one page of 12 titles, which is
        // VodApiStub.PAGE_SIZE, and hides the empty view.
        waitFor("trending", () -> count(grid) == 12 && empty.getVisibility() == View.GONE);

        keyword.setText("   ");
        a.findViewById(R.id.btn_go).performClick();
        // The always-true wait only lets pending work run, so the check below sees the state after
        // any search the click might have started.
        waitFor("idle", () -> true);
        assertEquals("blank input is ignored", View.GONE, empty.getVisibility());

        keyword.setText("星");
        // The keyboard's search action must start a search just as the button does, and it shows
        // the loading text at once, before any reply.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(a.getString(R.string.loading), empty.getText().toString());
        waitFor("results", () -> empty.getText().toString().equals("共找到 16 条结果"));
        // All 16 titles match, but only the first page of 12 is bound at first.
        assertEquals(12, count(grid));

        // Scrolling needs a measured layout, so the grid is laid out first; the large scroll then
        // reaches the end and asks for page 2, which holds the other 4 of the 16.
        TestUtil.layout(grid);
        grid.scrollBy(0, 20000);
        waitFor("second page appended", () -> count(grid) == 16);

        // Position 13 only exists once the second page has been appended.
        clickItem(grid, 13);
        DetailActivity d = openNext(a, DetailActivity.class).get();
        assertTrue(d.getIntent().getIntExtra("id", 0) > 0);
    }

    @Test
    public void aNewSearchWhileTheNextPageLoadsStartsAgainFromItsFirstPage() {
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        RecyclerView grid = a.findViewById(R.id.grid);
        EditText keyword = a.findViewById(R.id.keyword);
        keyword.setText("星");
        a.findViewById(R.id.btn_go).performClick();
        waitFor("results", () -> a.<TextView>findViewById(R.id.empty_view).getText().toString().equals("共找到 16 条结果"));
        TestUtil.layout(grid);
        grid.scrollBy(0, 20000);
        keyword.setText("星");
        a.findViewById(R.id.btn_go).performClick();
        // No running calls on the app's OkHttp dispatcher means both the old page-2 call and the
        // new page-1 call have finished.
        waitFor("both replies", () -> App.http().dispatcher().runningCallsCount() == 0);
        TestUtil.waitFor("idle", () -> true);
        assertEquals(12, count(grid));
        TestUtil.layout(grid);
        // Moves off the bottom first, so the next scroll reaches the end again and asks for more.
        grid.scrollBy(0, -100);
        grid.scrollBy(0, 20000);
        waitFor("its own second page", () -> count(grid) == 16);
    }

    @Test
    public void searchWithNoMatchShowsZeroCount() {
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        TextView empty = a.findViewById(R.id.empty_view);
        ((EditText) a.findViewById(R.id.keyword)).setText("不存在的片名");
        a.findViewById(R.id.btn_go).performClick();
        waitFor("zero results", () -> empty.getText().toString().equals("共找到 0 条结果"));
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(0, count(a.findViewById(R.id.grid)));
    }
}
