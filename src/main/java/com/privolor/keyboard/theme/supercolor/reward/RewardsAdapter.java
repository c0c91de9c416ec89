/*
 * Binds reward items to grid cells: onCreateViewHolder inflates item_reward and ItemViewHolder
 * caches its four views, then onBindViewHolder fills them from the item at each position. The
 * adapter keeps the list by reference, so edits to it show only after the caller notifies the
 * adapter. Clicks go to the single listener, which must be set before any cell is tapped.
 */
package com.privolor.keyboard.theme.supercolor.reward;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;

import java.util.List;

/**
 * Cells of the rewards grid: the wallpaper preview with its state, locked, ready to claim or
 * claimed, and a mark on the wallpaper that is applied now.
 */
public class RewardsAdapter extends RecyclerView.Adapter<RewardsAdapter.ItemViewHolder>
{
    public interface OnItemClickListener
    {
        void onItemClick(View view, int position, RewardItem item);
    }

    private List<RewardItem> items;
    private OnItemClickListener listener;

    public RewardsAdapter(List<RewardItem> items)
    {
        this.items = items;
    }

    public List<RewardItem> getItems()
    {
        return items;
    }

    /**
     * Only swaps the list; the caller tells the adapter which range changed.
     */
    public void setItems(List<RewardItem> items)
    {
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.listener = listener;
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder
    {
        ImageView preview;
        View lockedOverlay;
        View selectedMark;
        TextView status;

        ItemViewHolder(View view)
        {
            super(view);
            preview = view.findViewById(R.id.reward_item_preview);
            lockedOverlay = view.findViewById(R.id.reward_item_locked);
            selectedMark = view.findViewById(R.id.reward_item_selected);
            status = view.findViewById(R.id.reward_item_status);
        }
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_reward, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position)
    {
        final RewardItem item = items.get(position);

        // The media CDN base ends with "/", so the portrait preview resolves under its images/
        // folder; the placeholder shows until the image arrives.
        String previewUrl = AppSettings.getBaseUrl(holder.itemView.getContext()) + "images/" + item.appAttrib.preview_por;
        Picasso.get()
                .load(previewUrl)
                .placeholder(R.drawable.image_loading_placeholder)
                .into(holder.preview);

        // Both marks are set on every bind, shown or hidden, because recycled holders would
        // otherwise keep the previous item's state.
        holder.lockedOverlay.setVisibility(item.unlocked ? View.GONE : View.VISIBLE);
        holder.selectedMark.setVisibility(item.selected ? View.VISIBLE : View.GONE);
        // Claimed is tested first, so only an unlocked item that isn't claimed gets the claim
        // text.
        if (item.claimed)
        {
            holder.status.setText(R.string.reward_item_claimed);
        }
        else if (item.unlocked)
        {
            holder.status.setText(R.string.reward_item_claim);
        }
        else
        {
            holder.status.setText(R.string.reward_item_locked);
        }

        // The position is read at click time, since rows may have moved since binding; the item
        // passed is the one bound here.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(v, holder.getAdapterPosition(), item));
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }
}
