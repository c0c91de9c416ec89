/*
 * The adapter keeps three pieces of state: the caller's item list, a set of positions that show a
 * spinner, and a subject that emits tapped positions. setItems swaps the list and clears every
 * spinner, because old positions no longer name the same effects. setItemLoading changes one
 * position and rebinds only that cell. Binding reads selected and locked from the VfxItem each
 * time, so a change to those fields appears only after the cell is rebound.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.utils.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Grid of effect icons. A cell shows the effect icon (or the "no effect" icon), a frame when it is
 * selected, a lock when it is locked and a spinner while its files download. Taps are published as
 * positions.
 */
public class WallpaperPreviewVfxAdapter extends RecyclerView.Adapter<WallpaperPreviewVfxAdapter.ViewHolder> {
    private final Context context;
    /**
     * May be null, in which case getItemCount reports 0 and nothing is bound.
     */
    private List<VfxItem> items;
    /**
     * Keyed by position, not by item, so a spinner stays on its cell index until it is turned off
     * or setItems runs.
     */
    private final Set<Integer> loadingPositions = new HashSet<>();
    /**
     * A PublishSubject emits only to observers subscribed at the time, so taps made before anyone
     * subscribes are lost.
     */
    private final PublishSubject<Integer> itemClicks = PublishSubject.create();

    public WallpaperPreviewVfxAdapter(Context context, List<VfxItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(List<VfxItem> items) {
        this.items = items;
        loadingPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Adding a position already in the set, or removing one that is absent, leaves the set as it
     * was, but the cell is rebound either way.
     */
    public void setItemLoading(int position, boolean loading) {
        if (loading) {
            loadingPositions.add(position);
        } else {
            loadingPositions.remove(position);
        }
        notifyItemChanged(position);
    }

    public Observable<Integer> getItemClicks() {
        return itemClicks;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_vfx, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        VfxItem item = items.get(position);
        // A null or empty icon URL falls back to the same icon as the NONE entry.
        if (item.isNone || StringUtils.isEmpty(item.iconUrl)) {
            holder.icon.setImageResource(R.drawable.ic_vfx_none);
        } else {
            Picasso.get().load(item.iconUrl).placeholder(R.drawable.image_loading_placeholder).into(holder.icon);
        }
        // INVISIBLE keeps the frame's space in the layout, while GONE removes the lock and spinner
        // entirely.
        holder.selected.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
        holder.lock.setVisibility(item.locked ? View.VISIBLE : View.GONE);
        holder.progress.setVisibility(loadingPositions.contains(position) ? View.VISIBLE : View.GONE);
        // The position is read when the click happens, not when the cell is bound, so a tap after
        // items move reports the current index; it can be NO_POSITION (-1) while the cell is being
        // removed.
        holder.itemView.setOnClickListener(v -> itemClicks.onNext(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Looks up the four child views once per inflated cell, and recycling reuses them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final ImageView lock;
        final View selected;
        final View progress;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.vfx_item_icon);
            lock = itemView.findViewById(R.id.vfx_item_lock);
            selected = itemView.findViewById(R.id.vfx_item_selected);
            progress = itemView.findViewById(R.id.vfx_item_progress);
        }
    }
}
