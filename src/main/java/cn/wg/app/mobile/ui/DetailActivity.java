/*
 * Shows one title's detail page for the id passed in the "id" extra. onCreate wires views and
 * click handlers, then loadDetail asks ApiClient for the record; on success it fills text, tags
 * and poster, builds the episode list through EpisodeParser and, when PlayHistory holds an
 * in-range episode index, labels the play button to resume there. The episodes field starts empty
 * and is replaced once the detail loads, so play requests made before then do nothing. A non-zero
 * type id then triggers loadRelated, which fills a grid with up to nine other titles of that type.
 */
package cn.wg.app.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.mobile.R;
import cn.wg.app.mobile.adapter.EpisodesAdapter;
import cn.wg.app.mobile.adapter.VodAdapter;
import cn.wg.app.mobile.api.ApiClient;
import cn.wg.app.mobile.model.EpisodeInfo;
import cn.wg.app.mobile.model.PlaySourceGroup;
import cn.wg.app.mobile.model.Vod;
import cn.wg.app.mobile.util.EpisodeParser;
import cn.wg.app.mobile.util.PlayHistory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;
import java.util.List;

public class DetailActivity extends AppCompatActivity {
  private TextView title, subtitle, metaGrid, synopsis, breadcrumb, btnPlay, relatedTitle;
  private ImageView poster;
  private LinearLayout tagsBar;
  private RecyclerView epGrid, relatedGrid;
  private EpisodesAdapter epAdapter;
  private VodAdapter relatedAdapter;
  /**
   * play and both resume checks index into whatever list is current, so they must read this field
   * rather than keep their own copy.
   */
  private List<EpisodeInfo> episodes = new ArrayList<EpisodeInfo>();
  /**
   * Null until a detail response arrives; play then sends empty name and picture extras.
   */
  private Vod vod;
  private int vodId;

  @Override protected void onCreate(Bundle s) {
    super.onCreate(s);
    setContentView(R.layout.activity_detail);
    // A missing intent or extra gives id 0, which is still sent to ApiClient.getDetail.
    vodId = getIntent() != null ? getIntent().getIntExtra("id", 0) : 0;
    poster = findViewById(R.id.poster);
    title = findViewById(R.id.title);
    subtitle = findViewById(R.id.subtitle);
    metaGrid = findViewById(R.id.meta_grid);
    synopsis = findViewById(R.id.synopsis);
    breadcrumb = findViewById(R.id.breadcrumb);
    btnPlay = findViewById(R.id.btn_play);
    relatedTitle = findViewById(R.id.related_title);
    tagsBar = findViewById(R.id.tags_bar);
    epGrid = findViewById(R.id.ep_grid);
    relatedGrid = findViewById(R.id.related_grid);

    findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener(){public void onClick(View v){finish();}});
    epGrid.setLayoutManager(new GridLayoutManager(this, 4));
    epGrid.setNestedScrollingEnabled(false);
    epAdapter = new EpisodesAdapter(this);
    epAdapter.setOnEpClicked(new EpisodesAdapter.OnEpClicked(){public void onEpisodeClicked(int i, EpisodeInfo ep){play(i);}});
    epGrid.setAdapter(epAdapter);

    relatedGrid.setLayoutManager(new GridLayoutManager(this, 3));
    relatedGrid.setNestedScrollingEnabled(false);
    relatedAdapter = new VodAdapter(this, false);
    relatedAdapter.setOnVodClicked(new VodAdapter.OnItemClicked(){public void onVodClicked(Vod v, int i){
      // Opens the related title in a new DetailActivity and closes this one, so back does not
      // return to this page.
      Intent in = new Intent(DetailActivity.this, DetailActivity.class); in.putExtra("id", v.vod_id); startActivity(in); finish();
    }});
    relatedGrid.setAdapter(relatedAdapter);

    btnPlay.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
      PlayHistory.Entry h = PlayHistory.get().find(vodId);
      // Resumes at the saved episode only when its index fits the current list; a saved index 5
      // with 3 episodes starts at 0.
      int idx = (h != null && h.epIdx >= 0 && h.epIdx < episodes.size()) ? h.epIdx : 0;
      play(idx);
    }});

    breadcrumb.setText("加载中…");
    loadDetail();
  }

  private void play(int index) {
    // Out-of-range indices, including any index while the list is empty, return without starting
    // playback.
    if (index < 0 || index >= episodes.size()) return;
    EpisodeInfo ep = episodes.get(index);
    Intent intent = new Intent(this, PlayActivity.class);
    intent.putExtra("id", vodId);
    intent.putExtra("name", vod != null ? vod.vod_name : "");
    intent.putExtra("pic", vod != null ? vod.vod_pic : "");
    intent.putExtra("epIdx", index);
    intent.putExtra("epName", ep.name);
    intent.putExtra("playUrl", ep.url);
    // EpisodeInfo is not Parcelable, so the whole list travels as Bundles built by toParcel
    // alongside the chosen index.
    intent.putParcelableArrayListExtra("eps", toParcel(episodes));
    startActivity(intent);
  }

  private static ArrayList<Parcelable> toParcel(List<EpisodeInfo> eps){
    ArrayList<Parcelable> a = new ArrayList<Parcelable>();
    // Each episode becomes a Bundle with the name under "n" and the URL under "u"; the receiver
    // must read these keys, and order is kept so epIdx still matches.
    for(EpisodeInfo e:eps){Bundle b=new Bundle();b.putString("n",e.name);b.putString("u",e.url);a.add(b);}
    return a;
  }

  private void addTag(String label) {
    if (TextUtils.isEmpty(label)) return;
    TextView t = new TextView(this);
    t.setText(label);
    t.setTextColor(getResources().getColor(R.color.text_primary));
    t.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_small));
    t.setBackgroundResource(R.drawable.bg_tab);
    t.setPadding(dp(10), dp(4), dp(10), dp(4));
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    p.rightMargin = dp(6);
    tagsBar.addView(t, p);
  }

  /**
   * Converts dp to pixels rounded to nearest; at density 2.75, dp(10) gives 27.5 + 0.5 = 28.
   */
  private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density + 0.5f); }

  private void loadDetail() {
    ApiClient.getDetail(vodId, new ApiClient.Callback2<Vod>() {
      @Override public void onSuccess(Vod v) {
        vod = v;
        // vod is assigned before this check, so a null result leaves it null and the page shows
        // only the failure text.
        if (v == null) { breadcrumb.setText("加载失败"); return; }
        title.setText(v.vod_name != null ? v.vod_name : "");
        subtitle.setText(v.vod_en != null ? v.vod_en : "");
        if (!TextUtils.isEmpty(v.vod_pic)) {
          // Any Glide error is swallowed, leaving the poster blank instead of failing the page.
          try { Glide.with(DetailActivity.this).load(v.vod_pic).placeholder(R.color.bg_panel).centerCrop().into(poster); } catch(Throwable e){}
        }
        // Cleared first so tags never accumulate if this callback runs again; addTag skips empty
        // values.
        tagsBar.removeAllViews();
        addTag(v.type_name); addTag(v.vod_year); addTag(v.vod_area); addTag(v.vod_remarks);

        // 四行网格
        metaGrid.setText(v.getMetaGridStr());

        synopsis.setText(clean(v.vod_content));
        // Type "Movie" and name "X" give "Movie / X"; a null type drops the prefix and separator.
        breadcrumb.setText((v.type_name != null ? v.type_name + " / " : "") + (v.vod_name != null ? v.vod_name : ""));

        // 剧集
        List<PlaySourceGroup> groups = EpisodeParser.parseAll(v.vod_play_from, v.vod_play_url);
        episodes = EpisodeParser.pickBest(groups);
        epAdapter.setData(episodes);

        if (episodes.isEmpty()) {
          btnPlay.setEnabled(false);
          btnPlay.setText("暂无播放源");
        } else {
          PlayHistory.Entry h = PlayHistory.get().find(vodId);
          if (h != null && h.epIdx >= 0 && h.epIdx < episodes.size()) {
            // A null episode name falls back to a 1-based label, so saved index 2 shows "第3集".
            String epName = episodes.get(h.epIdx).name != null ? episodes.get(h.epIdx).name : "第" + (h.epIdx + 1) + "集";
            String time = fmt(h.currentTime);
            String resumeTitle = String.format(getString(R.string.resume_title), epName, time);
            btnPlay.setText(getString(R.string.btn_continue_play) + " · " + resumeTitle);
            epAdapter.setSelected(h.epIdx);
          }
        }

        // 相关推荐
        if (v.type_id != 0) loadRelated(v.type_id);
      }
      @Override public void onError(Exception e) {
        breadcrumb.setText(R.string.load_error);
      }
    });
  }

  private String fmt(int s) {
    // Splits seconds for the resume label: 3725 gives 01:02:05 and 125 gives 02:05, with hours
    // only when non-zero.
    int h=s/3600, m=s%3600/60, ss=s%60;
    return h>0 ? String.format("%02d:%02d:%02d", h,m,ss) : String.format("%02d:%02d", m,ss);
  }

  private static String clean(String s) {
    if (s == null) return "";
    // Removes every tag, unlike Vod.clean, but decodes only "&nbsp;". Null becomes an empty
    // string.
    return s.replaceAll("<[^>]+>", "").replace("&nbsp;", " ").trim();
  }

  private void loadRelated(int typeId) {
    ApiClient.getList(typeId, 1, new ApiClient.Callback2<ApiClient.ListResult>() {
      @Override public void onSuccess(ApiClient.ListResult r) {
        List<Vod> list = new ArrayList<Vod>();
        for (Vod x : r.list) {
          // Skips the current title and stops at nine entries, three full rows of the three-column
          // grid.
          if (x.vod_id == vodId) continue;
          list.add(x);
          if (list.size() >= 9) break;
        }
        // With no entries, or on error below, the related title is never made visible.
        if (list.isEmpty()) return;
        relatedAdapter.setData(list);
        relatedTitle.setVisibility(View.VISIBLE);
      }
      @Override public void onError(Exception e) {}
    });
  }
}
