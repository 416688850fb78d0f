/*
 * Opens the home page against a VodApiStub server and checks that it merges the section lists into
 * one grid. It then checks that each entry point starts the right activity: a category tab,
 * search, history and a card. Started intents are taken from the shadow queue one at a time with
 * openNext, so each click is read back before the next one.
 */
package cn.wg.app.mobile.ui;

import static cn.wg.app.mobile.TestUtil.clickItem;
import static cn.wg.app.mobile.TestUtil.count;
import static cn.wg.app.mobile.TestUtil.openNext;
import static cn.wg.app.mobile.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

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
public class MainActivityTest {
    private static VodApiStub api;

    @BeforeClass public static void up() throws Exception { api = TestUtil.startApi(); }
    @AfterClass public static void down() { api.stop(); }

    @Test
    public void homeMergesFourSectionsAndOpensTabsSearchHistoryAndDetail() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = home.findViewById(R.id.rv_content);
        // Sections tid 1..4, at most 10 each: 10 movies, 6 series, 4 variety, 4 anime.
        waitFor("sections", () -> count(grid) == 24);
        // The loading indicator must be hidden once the merged 24 items show.
        assertEquals(View.GONE, home.findViewById(R.id.loading).getVisibility());

        LinearLayout tabs = home.findViewById(R.id.tab_container);
        tabs.getChildAt(2).performClick();
        ListActivity list = openNext(home, ListActivity.class).get();
        // Tab index 2 passes type 2 in the "t" extra.
        assertEquals(2, list.getIntent().getIntExtra("t", 0));
        // Opening a list from a tab leaves the home strip selected on the first tab.
        assertTrue("recommend stays selected", tabs.getChildAt(0).isSelected());
        assertTrue(!tabs.getChildAt(2).isSelected());

        home.findViewById(R.id.btn_search).performClick();
        openNext(home, SearchActivity.class);
        home.findViewById(R.id.btn_history).performClick();
        openNext(home, HistoryActivity.class);

        // The first card of the merged grid opens its detail page with a positive id.
        clickItem(grid, 0);
        DetailActivity detail = openNext(home, DetailActivity.class).get();
        assertTrue(detail.getIntent().getIntExtra("id", 0) > 0);
    }
}
