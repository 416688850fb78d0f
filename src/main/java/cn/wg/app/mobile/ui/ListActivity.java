/*
 * Shows one top-level category of videos as a three-column grid, with sub-category chips and two
 * ways to page. The prev/next buttons replace the grid with a single page through loadFirstPage,
 * while scrolling near the bottom appends the following page through loadMoreNext. Both paths
 * share page, pagecount and total. Both request activeCat when a sub-category chip is chosen and
 * typeId otherwise. loadSeq ties replies to the latest first-page load, loadingMore and endOfList
 * gate the scroll trigger, and chips appear only once loadClasses gets a non-null reply.
 */
package cn.wg.app.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.mobile.R;
import cn.wg.app.mobile.adapter.VodAdapter;
import cn.wg.app.mobile.api.ApiClient;
import cn.wg.app.mobile.model.Vod;
import cn.wg.app.mobile.model.VodClass;

import java.util.ArrayList;
import java.util.List;

public class ListActivity extends AppCompatActivity {

    private TextView breadcrumb;
    private LinearLayout subFilter;
    private RecyclerView grid;
    private TextView emptyView;
    private TextView pageInfo;
    private VodAdapter adapter;

    /**
     * Top-level category id taken from the "t" extra; it picks the breadcrumb title and decides
     * which classes become chips.
     */
    private int typeId = 1;
    /**
     * Selected sub-category id from the "c" extra; 0 means the all chip, in which case requests
     * use typeId instead.
     */
    private int activeCat = 0;
    /**
     * Last page shown or appended; after scroll appends it is the highest page in the grid, so
     * prev/next step from there.
     */
    private int page = 1;
    /**
     * Page count from the latest reply; the next button and the scroll trigger stop once page
     * reaches it.
     */
    private int pagecount = 1;
    private int total = 0;
    private final List<VodClass> subCats = new ArrayList<>();
    private boolean loadingMore = false;   // 防止重复触发 loadMoreNext
    private boolean endOfList = false;     // 已无更多
    /** Bumped by each first-page load, so replies to an earlier category or page are dropped. */
    private int loadSeq = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        // Missing extras fall back to type 1 and the all chip.
        typeId = getIntent() != null ? getIntent().getIntExtra("t", 1) : 1;
        activeCat = getIntent() != null ? getIntent().getIntExtra("c", 0) : 0;
        page = 1;

        breadcrumb = findViewById(R.id.breadcrumb);
        emptyView = findViewById(R.id.empty_view);
        pageInfo = findViewById(R.id.page_info);
        subFilter = findViewById(R.id.sub_filter);
        grid = findViewById(R.id.grid);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        // Prev and next reload a single page in place rather than appending, so afterwards the
        // grid holds just that page.
        findViewById(R.id.btn_prev).setOnClickListener(v -> { if (page > 1) { page--; loadFirstPage(); } });
        findViewById(R.id.btn_next).setOnClickListener(v -> { if (page < pagecount) { page++; loadFirstPage(); } });

        final GridLayoutManager layout = new GridLayoutManager(this, 3);
        grid.setLayoutManager(layout);
        adapter = new VodAdapter(this, false);
        adapter.setOnVodClicked((item, position) -> {
            Intent intent = new Intent(ListActivity.this, DetailActivity.class);
            intent.putExtra("id", item.vod_id);
            startActivity(intent);
        });
        grid.setAdapter(adapter);

        // 监听底部，自动加载下一页
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Only downward scrolls count, and only while no append is running and more pages
                // remain.
                if (dy <= 0 || loadingMore || endOfList) return;
                int itemCount = layout.getItemCount();
                int lastVisible = layout.findLastVisibleItemPosition();
                // Fires once the last visible item is within six of the end: with 30 items,
                // position 24 triggers since 24 + 6 >= 30. The itemCount check keeps an empty grid
                // from paging.
                if (lastVisible + 6 >= itemCount && itemCount > 0 && page < pagecount) {
                    loadMoreNext();
                }
            }
            @Override public void onScrollStateChanged(RecyclerView rv, int newState) {}
        });

        // The title is set before any reply so it shows while loading; ids outside 1 to 4 get a
        // fixed fallback label.
        breadcrumb.setText(getCategoryName());
        loadClasses();
        loadFirstPage();
    }

    private String getCategoryName() {
        switch (typeId) {
            case 1: return getString(R.string.tab_movies);
            case 2: return getString(R.string.tab_series);
            case 3: return getString(R.string.tab_variety);
            case 4: return getString(R.string.tab_anime);
            default: return "影视";
        }
    }

    /**
     * Rebuilds every chip from scratch so the selected state follows activeCat; the all chip with
     * id 0 always comes first.
     */
    private void buildSubTabs() {
        subFilter.removeAllViews();
        addSubFilter("全部", 0, activeCat == 0);
        for (final VodClass vc : subCats) {
            addSubFilter(vc.type_name, vc.type_id, activeCat == vc.type_id);
        }
    }

    private void addSubFilter(String label, final int cid, boolean selected) {
        TextView chip = new TextView(this);
        chip.setText(label);
        chip.setBackgroundResource(R.drawable.bg_tab);
        chip.setTextColor(getResources().getColor(R.color.text_primary));
        chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_body));
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(16), dp(10), dp(16), dp(10));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.rightMargin = dp(8);
        chip.setLayoutParams(params);
        chip.setSelected(selected);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the current chip does nothing; another chip resets to page 1, redraws
                // the chips to move the highlight, then reloads.
                if (activeCat == cid) return;
                activeCat = cid;
                page = 1;
                buildSubTabs();
                loadFirstPage();
            }
        });
        subFilter.addView(chip);
    }

    private int dp(int dp) {
        // Converts dp to pixels rounded to nearest: at density 1.75, dp(10) is 17.5 + 0.5 = 18.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5F);
    }

    private void loadClasses() {
        ApiClient.getClasses(new ApiClient.Callback2<List<VodClass>>() {
            @Override
            public void onSuccess(List<VodClass> data) {
                // The list is cleared before the null check, so a null reply leaves no
                // sub-categories and builds no chips; errors are ignored and keep what was there.
                subCats.clear();
                if (data == null) return;
                // Only classes whose parent id equals typeId become chips.
                for (VodClass c : data) if (c.type_pid == typeId) subCats.add(c);
                buildSubTabs();
            }
            @Override public void onError(Exception e) {}
        });
    }

    // ==================== 第一页加载：全量替换列表 ====================
    private void loadFirstPage() {
        final int tid = activeCat > 0 ? activeCat : typeId;
        if (page < 1) page = 1;

        emptyView.setText(R.string.loading);
        emptyView.setVisibility(View.VISIBLE);
        // Resetting both flags lets scrolling resume on the new list; an append still in flight is
        // then dropped by its sequence check because loadSeq moves on.
        endOfList = false;
        loadingMore = false;
        final int seq = ++loadSeq;

        ApiClient.getList(tid, page, new ApiClient.Callback2<ApiClient.ListResult>() {
            @Override
            public void onSuccess(ApiClient.ListResult result) {
                // A newer first-page load has started, so this reply would overwrite the newer
                // list.
                if (seq != loadSeq) return;
                // 全量替换
                adapter.setData(result.list);
                total = result.total;
                // A pagecount of zero or less is treated as one page, which disables next and ends
                // scroll loading.
                pagecount = result.pagecount > 0 ? result.pagecount : 1;
                if (result.list.isEmpty()) {
                    emptyView.setText(R.string.search_empty);
                    emptyView.setVisibility(View.VISIBLE);
                    endOfList = true;
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                pageInfo.setText(page + " / " + pagecount + "   (总数 " + total + ")");
                findViewById(R.id.btn_prev).setEnabled(page > 1);
                // On page 2 of 5 both buttons are enabled; on page 5 next is disabled and
                // endOfList stops scroll loading.
                findViewById(R.id.btn_next).setEnabled(page < pagecount);
                if (page >= pagecount) endOfList = true;
            }

            @Override
            public void onError(Exception e) {
                if (seq != loadSeq) return;
                // On failure the grid is emptied and the page label keeps the old pagecount,
                // without the total.
                adapter.setData(new ArrayList<Vod>());
                emptyView.setText(R.string.load_error);
                emptyView.setVisibility(View.VISIBLE);
                pageInfo.setText(page + " / " + pagecount);
            }
        });
    }

    // ==================== 滚动加载下一页：追加到列表尾部 ====================
    private void loadMoreNext() {
        if (loadingMore) return;
        // The request is for the page after the current one; page itself only advances when the
        // reply arrives, so a failed request can be retried by scrolling again.
        final int next = page + 1;
        if (next > pagecount) {
            endOfList = true;
            return;
        }
        loadingMore = true;
        final int tid = activeCat > 0 ? activeCat : typeId;
        // Captures loadSeq without bumping it, so a first-page load started meanwhile makes this
        // reply stale.
        final int seq = loadSeq;

        ApiClient.getList(tid, next, new ApiClient.Callback2<ApiClient.ListResult>() {
            @Override
            public void onSuccess(ApiClient.ListResult result) {
                if (seq != loadSeq) return;
                loadingMore = false;
                page = next;
                // An empty appended page marks the end even if pagecount claims more.
                if (result.list != null && !result.list.isEmpty()) {
                    adapter.appendData(result.list);
                } else {
                    endOfList = true;
                }
                // 更新页码信息
                total = result.total;
                // Unlike the first-page path, a missing pagecount keeps the previous value instead
                // of dropping to one.
                pagecount = result.pagecount > 0 ? result.pagecount : pagecount;
                pageInfo.setText(page + " / " + pagecount + "   (总数 " + total + ")");
                findViewById(R.id.btn_prev).setEnabled(page > 1);
                findViewById(R.id.btn_next).setEnabled(page < pagecount);
                if (page >= pagecount) endOfList = true;
            }

            @Override
            public void onError(Exception e) {
                // Only the current load clears the flag; for a stale one, loadFirstPage has
                // already reset it.
                if (seq == loadSeq) loadingMore = false;
            }
        });
    }
}
