/*
 * Shows a list of episode labels, one TextView per row, with at most one highlighted row. Callers
 * load rows with setData, mark the current row with setSelected, and receive taps through
 * OnEpClicked, which gets the row index and its EpisodeInfo.
 */
package cn.wg.app.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.wg.app.mobile.R;
import cn.wg.app.mobile.model.EpisodeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 选集列表 Adapter。
 *
 * 简单的 TextView 列表，选中态高亮。样式由 item_episode.xml 决定。
 */
public class EpisodesAdapter extends RecyclerView.Adapter<EpisodesAdapter.VH> {

    public interface OnEpClicked {
        void onEpisodeClicked(int index, EpisodeInfo ep);
    }

    private final Context ctx;
    private final List<EpisodeInfo> list = new ArrayList<>();
    /**
     * Index of the highlighted row; -1, or any index outside the list, highlights nothing.
     */
    private int selectedIdx = -1;
    private OnEpClicked cb;

    public EpisodesAdapter(Context ctx) { this.ctx = ctx; }

    public void setData(List<EpisodeInfo> eps) {
        list.clear();
        if (eps != null) list.addAll(eps);
        notifyDataSetChanged();
    }

    public void setSelected(int idx) {
        selectedIdx = idx; notifyDataSetChanged();
    }

    public void setOnEpClicked(OnEpClicked cb) { this.cb = cb; }

    @Override public VH onCreateViewHolder(ViewGroup p, int vt) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.item_episode, p, false);
        final VH h = new VH(v);
        v.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) {
            // Read at click time and bounds-checked, so an unbound holder (-1) or a list that has
            // shrunk never reaches the callback.
            int idx = h.getAdapterPosition();
            if (cb != null && idx >= 0 && idx < list.size()) cb.onEpisodeClicked(idx, list.get(idx));
        } });
        return h;
    }

    @Override public void onBindViewHolder(VH h, int pos) {
        EpisodeInfo ep = list.get(pos);
        // A null or empty name falls back to a numbered label built from pos + 1, so the row at
        // position 2 shows episode 3.
        String name = (ep.name != null && ep.name.length() > 0) ? ep.name : ("第" + (pos + 1) + "集");
        h.name.setText(name);
        // Set both ways on every bind, so a recycled view never keeps another row's highlight.
        h.name.setSelected(pos == selectedIdx);
        h.name.setActivated(pos == selectedIdx);
    }

    @Override public int getItemCount() { return list.size(); }

    static class VH extends RecyclerView.ViewHolder {
        final TextView name;
        VH(View v) { super(v); name = v.findViewById(R.id.name); }
    }
}
