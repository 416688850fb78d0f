/*
 * Binds Vod items to poster cards in a RecyclerView. Each card shows a title, a meta line, a cover
 * loaded with Glide and an optional remarks badge. When the adapter is built with
 * showHistoryProgress, it also shows a watch-progress bar taken from PlayHistory. Data is replaced
 * with setData or extended page by page with appendData, and taps reach OnItemClicked with the Vod
 * and its position.
 */
package cn.wg.app.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.mobile.R;
import cn.wg.app.mobile.model.Vod;
import cn.wg.app.mobile.util.PlayHistory;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频列表/网格 Adapter。
 *
 * showHistoryProgress 为 true 时，按播放历史在封面上显示观看进度条。
 */
public class VodAdapter extends RecyclerView.Adapter<VodAdapter.VH> {

    public interface OnItemClicked {
        void onVodClicked(Vod vod, int position);
    }

    private final Context ctx;
    private final List<Vod> list = new ArrayList<>();
    /**
     * Fixed at construction; when false the progress bar stays hidden and PlayHistory is not
     * consulted.
     */
    private final boolean showHistoryProgress;
    private OnItemClicked cb;

    public VodAdapter(Context ctx, boolean showHistoryProgress) {
        this.ctx = ctx;
        this.showHistoryProgress = showHistoryProgress;
    }

    public void setData(List<Vod> data) {
        list.clear();
        if (data != null) list.addAll(data);
        notifyDataSetChanged();
    }

    public void appendData(List<Vod> data) {
        if (data == null || data.isEmpty()) return;
        int old = list.size();
        list.addAll(data);
        // Only the new tail is announced: with 20 items and 10 appended, rows 20 through 29 are
        // inserted and existing rows are not rebound.
        notifyItemRangeInserted(old, data.size());
    }

    public int getDataSize() { return list.size(); }

    public void setOnVodClicked(OnItemClicked cb) { this.cb = cb; }

    @Override public VH onCreateViewHolder(ViewGroup p, int vt) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.item_vod_card, p, false);
        final VH h = new VH(v);
        // Focus, click handling and the card background are applied in code to every inflated
        // card, whatever the layout itself declares.
        v.setFocusable(true);
        v.setClickable(true);
        v.setBackgroundResource(R.drawable.bg_vod_card);
        v.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            // Resolved at click time and bounds-checked, so clicks on an unbound holder (-1) are
            // ignored.
            int idx = h.getAdapterPosition();
            if (cb != null && idx >= 0 && idx < list.size()) cb.onVodClicked(list.get(idx), idx);
        } });
        return h;
    }

    @Override public void onBindViewHolder(VH h, int pos) {
        Vod v = list.get(pos);
        h.title.setText(v.vod_name != null ? v.vod_name : "");
        h.meta.setText(v.getMetaLine());

        // vod_pic wins when non-empty; otherwise vod_pic_thumb is used. When both are null or
        // empty, the else branch shows the panel color.
        String pic = v.vod_pic != null && v.vod_pic.length() > 0 ? v.vod_pic : v.vod_pic_thumb;
        if (pic != null && pic.length() > 0) {
            try {
                Glide.with(ctx).load(pic)
                        .placeholder(R.color.bg_panel)
                        .centerCrop()
                        .into(h.poster);
            } catch (Throwable t) {
                // 防御：极端情况下 Glide 加载失败时占位，不能让单张封面搞崩整个 RecyclerView。
                h.poster.setImageResource(R.color.bg_panel);
            }
        } else {
            // 没海报就清掉旧图，避免 RecyclerView 复用时显示上一条数据的图。
            h.poster.setImageResource(R.color.bg_panel);
        }

        if (v.vod_remarks != null && v.vod_remarks.length() > 0) {
            h.remarks.setText(v.vod_remarks);
            h.remarks.setVisibility(View.VISIBLE);
        } else h.remarks.setVisibility(View.GONE);

        int pct = 0;
        if (showHistoryProgress) {
            PlayHistory.Entry e = PlayHistory.get().find(v.vod_id);
            // A missing history entry counts as 0, which hides the bar below.
            pct = e != null ? e.progressPct() : 0;
        }
        // Only a positive percentage shows the bar; 0 or a negative value hides it.
        if (pct > 0) {
            h.progress.setProgress(pct);
            h.progress.setVisibility(View.VISIBLE);
        } else h.progress.setVisibility(View.GONE);
    }

    @Override public int getItemCount() { return list.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final ImageView poster;
        final TextView title, meta, remarks;
        final ProgressBar progress;
        VH(View v) {
            super(v);
            poster  = v.findViewById(R.id.poster);
            title   = v.findViewById(R.id.title);
            meta    = v.findViewById(R.id.meta);
            remarks = v.findViewById(R.id.remarks);
            progress = v.findViewById(R.id.progress);
        }
    }
}
