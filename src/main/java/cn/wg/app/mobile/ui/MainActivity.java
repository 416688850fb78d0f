/*
 * Home screen with a row of tabs over a three-column grid. The first tab fills the grid in place
 * by requesting a section for each id in SECTION_TIDS in parallel and showing the merged items
 * once every request has answered. Every other tab opens ListActivity for its type id and leaves
 * the first tab highlighted. loadSeq discards replies from an earlier recommend load, and the
 * search and history buttons and grid taps open other screens.
 */
package cn.wg.app.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.mobile.R;
import cn.wg.app.mobile.adapter.VodAdapter;
import cn.wg.app.mobile.api.ApiClient;
import cn.wg.app.mobile.model.Vod;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private LinearLayout tabContainer;
    private HorizontalScrollView tabScroll;
    private RecyclerView rvContent;
    private ProgressBar loading;
    private VodAdapter adapter;

    /**
     * Each row is a type id and its label resource; row 0 is the recommend tab with id 0, rows 1
     * to 4 carry the id passed to ListActivity as the "t" extra.
     */
    private static final int[][] TABS = {
        {0, R.string.tab_recommend},
        {1, R.string.tab_movies},
        {2, R.string.tab_series},
        {3, R.string.tab_variety},
        {4, R.string.tab_anime},
    };

    /**
     * Type ids requested for the recommend grid, one request each; their count sets how many
     * replies loadRecommend waits for.
     */
    private static final int[] SECTION_TIDS = {1, 2, 3, 4};

    /**
     * Holds the merged recommend items; cleared at the start of each recommend load.
     */
    private final List<Vod> dataList = new ArrayList<>();
    private int selectedTab = 0;
    /** Bumped by each recommend load, so replies to an earlier one are dropped. */
    private int loadSeq = 0;
    private TextView[] tabViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tabContainer = findViewById(R.id.tab_container);
        tabScroll = findViewById(R.id.tab_scroll);
        loading = findViewById(R.id.loading);
        rvContent = findViewById(R.id.rv_content);

        findViewById(R.id.btn_search).setOnClickListener(v ->
            startActivity(new Intent(this, SearchActivity.class)));
        findViewById(R.id.btn_history).setOnClickListener(v ->
            startActivity(new Intent(this, HistoryActivity.class)));

        rvContent.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new VodAdapter(this, false);
        adapter.setOnVodClicked((item, position) -> openDetail(item.vod_id));
        rvContent.setAdapter(adapter);

        buildTabs();
        loadRecommend();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 返回时刷新列表显示
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private void buildTabs() {
        tabViews = new TextView[TABS.length];
        for (int i = 0; i < TABS.length; i++) {
            final int tid = TABS[i][0];
            TextView tv = new TextView(this);
            tv.setText(TABS[i][1]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_h3));
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(dp(16), dp(12), dp(16), dp(12));
            tv.setBackgroundResource(R.drawable.bg_tab);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.rightMargin = dp(8);
            tv.setLayoutParams(lp);
            final int idx = i;
            tv.setOnClickListener(v -> selectTab(idx, tid));
            // The first tab starts highlighted to match the recommend load started from onCreate.
            if (i == 0) tv.setSelected(true);
            tabContainer.addView(tv);
            tabViews[i] = tv;
        }
    }

    private void selectTab(int idx, int tid) {
        selectedTab = idx;
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setSelected(i == idx);
        }
        // Only the recommend tab reloads here; other tabs open a separate screen.
        if (idx == 0) {
            loadRecommend();
        } else {
            Intent intent = new Intent(this, ListActivity.class);
            intent.putExtra("t", tid);
            startActivity(intent);
            // 恢复"推荐"tab视觉选中
            tabViews[0].setSelected(true);
            tabViews[idx].setSelected(false);
            selectedTab = 0;
        }
    }

    private void loadRecommend() {
        loading.setVisibility(View.VISIBLE);
        // Clearing the list and handing it to the adapter blanks the grid while the spinner shows.
        dataList.clear();
        adapter.setData(dataList);

        final int expected = SECTION_TIDS.length;
        // A one-element array serves as a counter the callbacks can increment, since captured
        // locals must be effectively final.
        final int[] done = new int[]{0};
        final int seq = ++loadSeq;

        // Requests run in parallel, so items are appended in reply order, not in SECTION_TIDS
        // order.
        for (final int tid : SECTION_TIDS) {
            ApiClient.getSection(tid, 10, new ApiClient.Callback2<List<Vod>>() {
                @Override
                public void onSuccess(List<Vod> data) {
                    // Stale replies return before counting, so they can neither add items nor
                    // finish the newer load early.
                    if (seq != loadSeq) return;
                    if (data != null) dataList.addAll(data);
                    // Successes and failures both count toward expected, so the grid still shows
                    // whatever arrived when some sections fail: with one of four failing, the
                    // fourth reply brings done to 4 and finishes.
                    if (++done[0] >= expected) finishLoad();
                }
                @Override
                public void onError(Exception e) {
                    if (seq != loadSeq) return;
                    if (++done[0] >= expected) finishLoad();
                }
            });
        }
    }

    /**
     * Hides the spinner and hands the merged list to the adapter once all sections have replied.
     */
    private void finishLoad() {
        loading.setVisibility(View.GONE);
        adapter.setData(dataList);
    }

    private void openDetail(int vodId) {
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("id", vodId);
        startActivity(intent);
    }

    private int dp(int dp) {
        return (int)(dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
