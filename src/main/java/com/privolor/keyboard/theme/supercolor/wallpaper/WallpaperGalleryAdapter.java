/*
 * Binds each entry of a raw list, cast to AppAttrib, to a cell with its image and title, and sends
 * taps to the single listener the owner sets. The list is held by reference, so the owner must
 * call a notify method after changing it.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.data.AppAttrib;

import java.util.List;

/**
 * Horizontal list of wallpapers under the gallery preview: each cell shows the wallpaper's preview
 * image and title, and a tap reports the position.
 */
public class WallpaperGalleryAdapter extends RecyclerView.Adapter<WallpaperGalleryAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Raw list; each element must be an AppAttrib, or binding throws ClassCastException.
     */
    private final List wallpapers;
    private OnItemClickListener onItemClickListener;

    public WallpaperGalleryAdapter(List wallpapers) {
        this.wallpapers = wallpapers;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        // Can be set or replaced at any time, because a tap checks for a listener only when it
        // happens.
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallpaper_gallery, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AppAttrib wallpaper = (AppAttrib) wallpapers.get(position);
        holder.title.setText(wallpaper.title);
        // An empty or missing preview_img shows the bundled thumbnail instead of loading.
        if (StringUtils.isNotEmpty(wallpaper.preview_img)) {
            Picasso.get().load(wallpaper.preview_img).placeholder(R.drawable.image_loading_placeholder).into(holder.image);
        } else {
            holder.image.setImageResource(R.drawable.wallpaper_thumb);
        }
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                // The position is read at tap time, not bind time, so it follows items that moved;
                // it is NO_POSITION (-1) while the item is being removed.
                onItemClickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        return wallpapers == null ? 0 : wallpapers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.item_wallpaper_gallery_image);
            title = itemView.findViewById(R.id.item_wallpaper_gallery_title);
        }
    }
}
