/*
 * Lists play history as a grid of title cards and opens a title's detail page on tap. load turns
 * each PlayHistory entry into a Vod built only for display, then shows an empty message when there
 * are none. load runs in onCreate and again in every onResume, so progress saved while away
 * appears on return; the clear button asks for confirmation before clearAll.
 */
package cn.wg.app.mobile.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.mobile.R;
import cn.wg.app.mobile.adapter.VodAdapter;
import cn.wg.app.mobile.model.Vod;
import cn.wg.app.mobile.util.PlayHistory;

import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends AppCompatActivity {
  private RecyclerView grid;
  private TextView emptyView;
  private VodAdapter adapter;

  @Override protected void onCreate(Bundle s) {
    super.onCreate(s);
    setContentView(R.layout.activity_history);
    grid = findViewById(R.id.grid);
    emptyView = findViewById(R.id.empty_view);
    findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener(){public void onClick(View v){finish();}});
    findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener(){public void onClick(View v){
      new AlertDialog.Builder(HistoryActivity.this)
        .setTitle("清空播放记录")
        .setMessage("确定要清空全部播放记录吗？")
        .setPositiveButton("确定", new DialogInterface.OnClickListener(){public void onClick(DialogInterface d, int w){
          // Reloads right after clearing so the grid and empty message update in place.
          PlayHistory.get().clearAll(); load();
        }})
        .setNegativeButton("取消", null)
        .show();
    }});
    grid.setLayoutManager(new GridLayoutManager(this, 3));
    adapter = new VodAdapter(this, false);
    adapter.setOnVodClicked(new VodAdapter.OnItemClicked(){public void onVodClicked(Vod v, int i){
      Intent in = new Intent(HistoryActivity.this, DetailActivity.class); in.putExtra("id", v.vod_id);
      // This activity stays open, so back returns to the history list.
      startActivity(in);
    }});
    grid.setAdapter(adapter);
    load();
  }

  /**
   * On first display this follows onCreate's own load, so the list is built twice.
   */
  @Override protected void onResume() { super.onResume(); load(); }

  private void load() {
    List<PlayHistory.Entry> list = PlayHistory.get().getAll();
    List<Vod> vods = new ArrayList<Vod>();
    for (PlayHistory.Entry e : list) {
      Vod v = new Vod();
      v.vod_id = e.vodId;
      v.vod_name = e.vodName;
      v.vod_pic = e.vodPic;
      // vod_remarks and type_name serve as display slots for episode name and progress; these Vod
      // objects are not full records.
      v.vod_remarks = e.epName;
      v.type_name = fmtTime(e.currentTime, e.duration);
      vods.add(v);
    }
    adapter.setData(vods);
    if (vods.isEmpty()) { emptyView.setVisibility(View.VISIBLE); emptyView.setText(R.string.history_empty); }
    else emptyView.setVisibility(View.GONE);
  }

  /**
   * Shows minutes and seconds with no hour field: cur 3725 and dur 0 give "已看 62:05", and both
   * zero give an empty string.
   */
  private static String fmtTime(int cur, int dur) {
    String s = "";
    if (cur > 0) s += String.format("已看 %d:%02d", cur/60, cur%60);
    if (dur > 0) { if (s.length()>0) s += " / "; s += String.format("总 %d:%02d", dur/60, dur%60); }
    return s;
  }
}
