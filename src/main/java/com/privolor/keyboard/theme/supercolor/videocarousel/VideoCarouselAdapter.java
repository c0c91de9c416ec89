/*
 * Feeds a RecyclerView carousel in which each row shows an image loaded with Picasso and a looping
 * video bound through Kohii. Binding loads the image first. When that load succeeds or fails, the
 * row's video is set up and the ResourceLoadedListener, if given, learns the outcome. Image mode
 * loads the full image directly. Otherwise a thumbnail loads first, with a premium badge and a
 * progress bar, and the full image follows at low priority. The ViewHolder also receives Kohii's
 * artwork hints to swap between still image and video.
 */
package com.privolor.keyboard.theme.supercolor.videocarousel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.privolor.keyboard.theme.supercolor.R;

import java.util.ArrayList;
import java.util.List;

import kohii.v1.core.Binder;
import kohii.v1.core.Playback;
import kohii.v1.exoplayer.Kohii;

import kotlin.Unit;

public class VideoCarouselAdapter extends RecyclerView.Adapter<VideoCarouselAdapter.ViewHolder> {

    private List<VideoCarouselItem> items = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    int itemLayoutId;
    private int shutterColor;
    private Kohii kohii;
    private boolean imageMode;
    private ResourceLoadedListener resourceListener;
    private boolean premiumEnabled;

    public VideoCarouselAdapter(Context context, int itemLayoutId, Kohii kohii,
                                boolean imageMode, ResourceLoadedListener resourceListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.itemLayoutId = itemLayoutId;
        shutterColor = ContextCompat.getColor(context, R.color.almost_white);
        this.kohii = kohii;
        this.imageMode = imageMode;
        this.resourceListener = resourceListener;
        // Only a resource string exactly equal to "true" turns premium badges on; any other value,
        // including "True", leaves them off.
        this.premiumEnabled = context.getString(R.string.premium_wallpapers_enabled).equals("true");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(itemLayoutId, parent, false);
        return new ViewHolder(itemView);
    }

    /**
     * Holds one row's views and acts as Kohii's artwork hint listener. progressBar, line1 and
     * line2 may be absent from the layout, which is why every use null-checks them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements Playback.ArtworkHintListener {

        PlayerView playerView;

        ImageView thumbnail;
        ImageView premiumBadge;

        TextView nameText;
        TextView priceText;
        View progressBar;
        View line1;
        View line2;

        ViewHolder(View v) {
            super(v);
            playerView = v.findViewById(R.id.item_gallery_video);
            thumbnail = v.findViewById(R.id.item_gallery_image);
            nameText = v.findViewById(R.id.item_gallery_name);
            priceText = v.findViewById(R.id.item_gallery_price);
            progressBar = v.findViewById(R.id.progressBar);
            premiumBadge = v.findViewById(R.id.premiumIv);
            line1 = v.findViewById(R.id._line1);
            line2 = v.findViewById(R.id._line2);

            playerView.setUseController(false);
            playerView.setVisibility(View.VISIBLE);
            AspectRatioFrameLayout frame = playerView.findViewById(R.id.exo_content_frame);
            // Fixed-height resizing keeps the video as tall as the frame and lets its width follow
            // the video's aspect ratio.
            frame.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
        }

        @Override
        public void onArtworkHint(Playback playback, boolean show, long position, int state) {
            // When Kohii asks for artwork, the thumbnail covers the player. Once playback is
            // ready, the thumbnail and spinner hide and the lines show. Hints for any other state
            // change nothing.
            if (show) {
                thumbnail.setVisibility(View.VISIBLE);
                if (line1 != null && line2 != null) {
                    line1.setVisibility(View.GONE);
                    line2.setVisibility(View.GONE);
                }
            } else if (state == Player.STATE_READY) {
                thumbnail.setVisibility(View.GONE);
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                if (line1 != null && line2 != null) {
                    line1.setVisibility(View.VISIBLE);
                    line2.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        VideoCarouselItem item = items.get(position);

        holder.playerView.setShutterBackgroundColor(shutterColor);
        if (imageMode) {
            Picasso.get().load(item.getImageUrl()).into(holder.thumbnail, new Callback() {
                @Override
                public void onSuccess() {
                    startPlayback(holder, item);
                    if (resourceListener != null) {
                        // The position is read when the load finishes, so it is the holder's
                        // position at that moment, which may be NO_POSITION if the row is no
                        // longer bound.
                        resourceListener.onResourceLoaded(holder.getAdapterPosition(), ResourceLoadedState.Loaded);
                    }
                }

                @Override
                public void onError(Exception e) {
                    // Playback starts even when the image fails, so a broken image URL does not
                    // stop the video.
                    startPlayback(holder, item);
                    if (resourceListener != null) {
                        resourceListener.onResourceLoaded(holder.getAdapterPosition(), ResourceLoadedState.Error);
                    }
                }
            });
        } else {
            if (item.isPremium() && premiumEnabled) {
                holder.premiumBadge.setVisibility(View.VISIBLE);
            } else {
                holder.premiumBadge.setVisibility(View.GONE);
            }
            // The spinner is shown only while the thumbnail holds no drawable; a recycled holder
            // keeps showing its previous image instead.
            if (holder.thumbnail.getDrawable() == null) {
                if (holder.progressBar != null) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                }
            }
            // The "VideoCarousel" tag groups this request with the full-image one below, so
            // Picasso can pause or cancel both together by tag.
            Picasso.get().load(item.getThumbnailUrl()).tag("VideoCarousel").into(holder.thumbnail, new Callback() {
                @Override
                public void onSuccess() {
                    if (holder.progressBar != null) {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                    startPlayback(holder, item);
                    // With the thumbnail as placeholder, the row keeps showing it until the larger
                    // image arrives; low priority lets other rows' thumbnails load first.
                    Picasso.get().load(item.getImageUrl()).priority(Picasso.Priority.LOW).placeholder(holder.thumbnail.getDrawable()).tag("VideoCarousel").into(holder.thumbnail);
                    if (resourceListener != null) {
                        resourceListener.onResourceLoaded(holder.getAdapterPosition(), ResourceLoadedState.Loaded);
                    }
                }

                @Override
                public void onError(Exception e) {
                    startPlayback(holder, item);
                    if (holder.progressBar != null) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }
                    if (resourceListener != null) {
                        resourceListener.onResourceLoaded(holder.getAdapterPosition(), ResourceLoadedState.Error);
                    }
                }
            });
        }
    }

    /**
     * Loops the single video with REPEAT_MODE_ONE and routes Kohii's artwork hints to the holder;
     * the Kotlin-typed lambda expects a Unit result and gets null.
     */
    private static Unit configureBinderOptions(ViewHolder holder, Binder.Options options) {
        options.setRepeatMode(Player.REPEAT_MODE_ONE);
        options.setArtworkHintListener(holder);
        return null;
    }

    private void startPlayback(ViewHolder holder, VideoCarouselItem item) {
        // Sets up the item's video URL with the options above and binds it to this holder's
        // PlayerView, passing null as the second bind argument.
        kohii.setUp(item.getVideoUrl(),
                options -> configureBinderOptions(holder, options))
                .bind(holder.playerView, null);
    }

    public void setItems(List<VideoCarouselItem> items) {
        // The caller's elements are copied, so later changes to that list do not reach the
        // adapter. A null list throws from addAll, and notifyDataSetChanged rebinds every visible
        // row.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
}
