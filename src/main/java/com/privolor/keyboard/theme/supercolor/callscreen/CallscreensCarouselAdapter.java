/*
 * Binds call screen items into carousel pages, each showing a preview image and then a looping
 * preview video managed by Kohii. After each image load attempt, successful or failed, it attaches
 * the video and reports Loaded or Error for the holder's position to the listener. The activity
 * uses that state to decide whether to show an ad. The active badge marks the item whose short
 * name matches the one stored in CallerSettings.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.privolor.keyboard.data.CallScreen;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.videocarousel.ResourceLoadedListener;
import com.privolor.keyboard.theme.supercolor.videocarousel.ResourceLoadedState;

import java.util.ArrayList;
import java.util.List;

import kohii.v1.core.Playback;
import kohii.v1.exoplayer.Kohii;

public class CallscreensCarouselAdapter extends RecyclerView.Adapter<CallscreensCarouselAdapter.ViewHolder> {

    /**
     * The adapter's own list; setItems replaces its contents.
     */
    private List<CallScreen> items = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    int itemLayoutRes;
    /**
     * Colour of the player's shutter, drawn before video frames appear.
     */
    private int shutterColor;
    private Kohii kohii;
    private ResourceLoadedListener loadedListener;

    public CallscreensCarouselAdapter(Context context, int layoutRes, Kohii kohii, ResourceLoadedListener loadedListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        itemLayoutRes = layoutRes;
        shutterColor = ContextCompat.getColor(context, R.color.almost_white);
        this.kohii = kohii;
        this.loadedListener = loadedListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(itemLayoutRes, parent, false));
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach the adapter. Every
     * item is then redrawn.
     */
    public void setItems(List<CallScreen> callScreens) {
        items.clear();
        items.addAll(callScreens);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final CallScreen callScreen = items.get(position);

        // Priority by position: 0 is HIGH, 1 and 2 are NORMAL, 3 and up are LOW. The first pages'
        // previews are therefore fetched first.
        Picasso.Priority priority = Picasso.Priority.LOW;
        if (position < 3) {
            priority = Picasso.Priority.NORMAL;
        }
        if (position == 0) {
            priority = Picasso.Priority.HIGH;
        }
        // The reported position is read when the load finishes, so it follows the holder if items
        // have moved in the meantime.
        Picasso.get().load(callScreen.getPreview()).priority(priority).into(holder.previewImage, new Callback() {
            @Override
            public void onSuccess() {
                attachPlayer(holder, callScreen);

                if (loadedListener != null) {
                    loadedListener.onResourceLoaded(holder.getAdapterPosition(), ResourceLoadedState.Loaded);
                }
            }

            @Override
            public void onError(Exception e) {
                attachPlayer(holder, callScreen);

                if (loadedListener != null) {
                    loadedListener.onResourceLoaded(holder.getAdapterPosition(), ResourceLoadedState.Error);
                }
            }
        });

        // Read on each bind, so notifyDataSetChanged after applying moves the badge to the newly
        // stored short name.
        String activeShortname = CallerSettings.getCallScreenShortname(context);
        if (callScreen.getShortname().equals(activeShortname)) {
            holder.activeBadge.setVisibility(View.VISIBLE);
        } else {
            holder.activeBadge.setVisibility(View.GONE);
        }
    }


    /**
     * Sets up the preview video to repeat a single item forever, with the holder as artwork
     * listener so it can swap image and video. It then binds the video to the holder's player
     * view.
     */
    private void attachPlayer(ViewHolder holder, CallScreen callScreen) {
        holder.player.setShutterBackgroundColor(shutterColor);

        kohii.setUp(callScreen.getPreviewVideo(), options -> {
            options.setArtworkHintListener(holder);
            options.setRepeatMode(Player.REPEAT_MODE_ONE);
            return null;
        }).bind(holder.player, null);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements Playback.ArtworkHintListener {

        PlayerView player;
        ImageView previewImage;
        View activeBadge;

        ViewHolder(View itemView) {
            super(itemView);
            player = itemView.findViewById(R.id.item_gallery_video);
            previewImage = itemView.findViewById(R.id.item_gallery_image);
            activeBadge = itemView.findViewById(R.id.active_badge);
            player.setUseController(false);
            // Fixed-height resize keeps the video at the frame's height and lets the width follow
            // the aspect ratio.
            AspectRatioFrameLayout frameLayout = player.findViewById(R.id.exo_content_frame);
            frameLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
        }

        @Override
        public void onArtworkHint(Playback playback, boolean hint, long artworkFrameId, int state) {
            if (hint) {
                previewImage.setVisibility(View.VISIBLE);
                player.setVisibility(View.GONE);
            } else {
                if (state == ExoPlayer.STATE_READY) {
                    previewImage.setVisibility(View.GONE);
                    player.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
