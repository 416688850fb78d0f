/*
 * Keyword search over videos shown in a three-column grid. On open the grid fills with up to
 * twelve items from page 1 of the list with type id 0. doSearch then replaces the grid with page 1
 * of results, and scrolling near the bottom appends following pages through loadMoreSearch. Both
 * search paths share currentWd, page, pagecount and total. searchSeq drops replies from earlier
 * searches and, once above zero, stops the trending reply from overwriting results.
 */
package cn.wg.app.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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

public class SearchActivity extends AppCompatActivity {

    private EditText keyword;
    private RecyclerView grid;
    private TextView emptyView;
    private VodAdapter adapter;

    /**
     * Keyword of the latest search; appends reuse it, so editing the box without searching again
     * does not change what later pages load.
     */
    private String currentWd = "";
    private int page = 1;
    private int pagecount = 1;
    private int total = 0;
    private boolean loadingMore = false;
    private boolean endOfList = false;
    /** Bumped by each new search, so replies to an earlier keyword or the trending list are dropped. */
    private int searchSeq = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        keyword = findViewById(R.id.keyword);
        grid = findViewById(R.id.grid);
        emptyView = findViewById(R.id.empty_view);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        findViewById(R.id.btn_go).setOnClickListener(v -> doSearch());

        final GridLayoutManager layout = new GridLayoutManager(this, 3);
        grid.setLayoutManager(layout);
        adapter = new VodAdapter(this, false);
        adapter.setOnVodClicked((item, position) -> {
            Intent intent = new Intent(SearchActivity.this, DetailActivity.class);
            intent.putExtra("id", item.vod_id);
            startActivity(intent);
        });
        grid.setAdapter(adapter);

        // 监听底部，自动加载下一页搜索结果
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (dy <= 0 || loadingMore || endOfList) return;
                // While no search has run the grid holds trending items, which never page.
                if (currentWd == null || currentWd.isEmpty()) return;
                int itemCount = layout.getItemCount();
                int lastVisible = layout.findLastVisibleItemPosition();
                // Same trigger as in the list screen: within six items of the end, with items
                // present and pages left.
                if (lastVisible + 6 >= itemCount && itemCount > 0 && page < pagecount) {
                    loadMoreSearch();
                }
            }
        });

        keyword.setOnEditorActionListener((v, actionId, event) -> {
            // Either the keyboard's search action or an Enter key event starts the search; any
            // other action returns false and is left to default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                doSearch();
                return true;
            }
            return false;
        });

        // 显示热门：最新内容的前12条
        emptyView.setText(R.string.trending_title);
        emptyView.setVisibility(View.VISIBLE);
        ApiClient.getList(0, 1, new ApiClient.Callback2<ApiClient.ListResult>() {
            @Override
            public void onSuccess(ApiClient.ListResult r) {
                // Once any search has started searchSeq is above zero, so this late reply cannot
                // replace results.
                if (searchSeq > 0) return;
                List<Vod> list = r.list != null ? r.list : new ArrayList<>();
                if (list.size() > 12) {
                    // Copies the first 12 into a new list instead of keeping a subList view of the
                    // reply.
                    list = new ArrayList<>(list.subList(0, 12));
                }
                adapter.setData(list);
                if (list.isEmpty()) {
                    emptyView.setText(R.string.search_empty);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
            @Override public void onError(Exception e) {
                // A failure before any search just empties the grid; the trending title stays
                // visible.
                if (searchSeq == 0) adapter.setData(new ArrayList<>());
            }
        });
    }

    /** 新搜索：全量替换 */
    private void doSearch() {
        // Leading and trailing spaces are trimmed; an empty or all-space keyword does nothing.
        String wd = keyword.getText() != null ? keyword.getText().toString().trim() : "";
        if (TextUtils.isEmpty(wd)) return;

        currentWd = wd;
        // With page and pagecount both 1, the scroll trigger stays idle until this search's reply
        // sets the real page count.
        page = 1;
        pagecount = 1;
        endOfList = false;
        loadingMore = false;
        emptyView.setText(R.string.loading);
        emptyView.setVisibility(View.VISIBLE);
        // Bumping searchSeq invalidates replies to earlier searches, their appends and the
        // trending load.
        final int seq = ++searchSeq;

        ApiClient.search(wd, 1, new ApiClient.Callback2<ApiClient.ListResult>() {
            @Override
            public void onSuccess(ApiClient.ListResult result) {
                if (seq != searchSeq) return;
                // 全量替换
                adapter.setData(result.list);
                total = result.total;
                pagecount = result.pagecount > 0 ? result.pagecount : 1;
                if (result.list == null || result.list.isEmpty()) {
                    // An empty result shows the count format with zero and ends paging.
                    emptyView.setText(String.format(getString(R.string.search_result_fmt), 0));
                    emptyView.setVisibility(View.VISIBLE);
                    endOfList = true;
                } else {
                    emptyView.setText(String.format(getString(R.string.search_result_fmt), total));
                    emptyView.setVisibility(View.GONE);
                }
                // Single-page results end paging right away.
                if (page >= pagecount) endOfList = true;
            }

            @Override
            public void onError(Exception e) {
                if (seq != searchSeq) return;
                adapter.setData(new ArrayList<>());
                emptyView.setText(R.string.load_error);
                emptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    /** 滚动加载下一页搜索结果：追加 */
    private void loadMoreSearch() {
        if (loadingMore) return;
        final int next = page + 1;
        if (next > pagecount) {
            endOfList = true;
            return;
        }
        loadingMore = true;
        // Uses the current searchSeq without bumping it, so a new search started meanwhile makes
        // this reply stale.
        final int seq = searchSeq;

        ApiClient.search(currentWd, next, new ApiClient.Callback2<ApiClient.ListResult>() {
            @Override
            public void onSuccess(ApiClient.ListResult result) {
                if (seq != searchSeq) return;
                loadingMore = false;
                // page advances only on success, so a failed append can be retried by scrolling
                // again.
                page = next;
                if (result.list != null && !result.list.isEmpty()) {
                    adapter.appendData(result.list);
                } else {
                    endOfList = true;
                }
                total = result.total;
                // A missing pagecount keeps the previous value instead of dropping to one.
                pagecount = result.pagecount > 0 ? result.pagecount : pagecount;
                emptyView.setText(String.format(getString(R.string.search_result_fmt), total));
                if (page >= pagecount) endOfList = true;
            }

            @Override
            public void onError(Exception e) {
                // Only the current search clears the flag; for a stale one, doSearch has already
                // reset it.
                if (seq == searchSeq) loadingMore = false;
            }
        });
    }
}
