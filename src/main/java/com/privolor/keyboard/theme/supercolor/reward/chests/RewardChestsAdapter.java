/*
 * Shows a fixed grid of four treasure chests in a RecyclerView and animates each one open when
 * tapped. Each position maps to the RewardItem at the same index in items: an item with an empty
 * appAttrib opens as an empty chest, otherwise the wallpaper preview is revealed. An open runs a
 * shake animation and then a squash animation; while it runs, readyToOpen blocks other taps. When
 * it ends, the position is recorded in openedPositions and the list is rebound. Once two chests
 * are open, further taps are handed to the listener, and a chest is opened later through
 * setPendingPosition followed by a rebind.
 */
package com.privolor.keyboard.theme.supercolor.reward.chests;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.reward.RewardItem;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class RewardChestsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * onChestSelected replaces a direct open once two chests are open. onRewardResult fires after
     * each open from the second onward.
     */
    interface ChestListener
    {
        void onChestSelected(int chestPosition);
        void onRewardPicked(RewardItem item);
        void onChestOpened();
        void onRewardResult(int index, String prizeText);
    }
    
    /**
     * Positions opened so far. Bound rows check it to show the open state, and its size decides
     * when opening requires a video.
     */
    private Context context;
    private List items;
    private ArrayList openedPositions = new ArrayList();
    /**
     * Fixed at construction. When false, every chest is drawn closed and gray and has no click
     * handler.
     */
    private boolean hasItems = false;
    /**
     * Turns true after the second open. From then on, each further tap goes through onChestSelected
     * instead of opening the chest.
     */
    private boolean videoRequired = false;
    /**
     * Saturation 0 turns the closed chest grayscale when there are no items.
     */
    private ColorMatrixColorFilter grayFilter;
    /**
     * False from the start of an open animation until its squash stage ends, so only one chest
     * animates at a time.
     */
    private boolean readyToOpen = true;
    private ChestListener listener;
    private int prizeIndex = 0;
    /**
     * Set once any revealed chest holds a wallpaper and never cleared, so every later result text
     * reports the wallpaper.
     */
    private boolean prizeShown = false;
    /**
     * Position to open on its next bind, or -1 for none.
     */
    private int pendingPosition = -1;
    
    /**
     * An empty list disables chests for the adapter's lifetime. A non-empty list needs at least
     * four items, because onBindViewHolder reads positions 0 to 3.
     */
    RewardChestsAdapter(Context context, ChestListener listener, List items)
    {
        super();
        this.context = context;
        this.listener = listener;
        hasItems = !items.isEmpty();
        this.items = items;
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0.0f);
        grayFilter = new ColorMatrixColorFilter(matrix);
    }
    
    /**
     * Starts the animation and reports right away, before it ends: onChestOpened for an empty
     * chest, onRewardPicked for a wallpaper.
     */
    private void revealItem(final ItemViewHolder holder, RewardItem item, int position)
    {
        animateOpen(holder, item, position);
        if (item.appAttrib.isEmpty())
        {
            if (listener != null) listener.onChestOpened();
        }
        else
        {
            prizeShown = true;
            if (listener != null) listener.onRewardPicked(item);
        }
    }
    
    /**
     * For example, after a wallpaper has been shown this yields "\n1 Free Wallpaper (check
     * gallery)", and otherwise "Nothing".
     */
    private String buildPrizeText()
    {
        String text = "";
        if (prizeShown) text += "\n1 Free Wallpaper (check gallery)";
        else text = "Nothing";
        return text;
    }


    /**
     * Taps are ignored while an animation runs or on a chest that is already open.
     */
    private void onItemClick(final int position, final ItemViewHolder holder, final RewardItem item, View view)
    {
        if (readyToOpen && !openedPositions.contains(position) )
        {
            if (videoRequired)
            {
                if (listener!=null) listener.onChestSelected(position);
            }
            else
            {
                revealItem(holder, item, position);
            }

        }
    }

    /**
     * Holds the animator sets of the latest open only. Each open replaces the list, so
     * cancelAnimations reaches just that open's sets.
     */
    List animators;
    /**
     * Runs in two chained stages: a shake of six 100 ms rotations (600 ms in all), then a 300 ms
     * squash of whichever view ends up in front. The opened-position bookkeeping happens only when
     * the squash ends.
     */
    private void animateOpen(final ItemViewHolder holder, final RewardItem item, final int position)
    {
        readyToOpen = false;
        animators = new ArrayList();
        final boolean hasPrize = !item.appAttrib.isEmpty();

        // The preview starts loading before the shake, so the image can arrive while the chest is
        // still shaking.
        if (hasPrize)
        {
            String filepath = AppSettings.getBaseUrl(context);
            filepath += "images/" + item.appAttrib.preview_por;
            Picasso.get().load(filepath).into(holder.wallpaperPreview);
        }
        
        // Rotates 0 to 4, then swings between 4 and -4 degrees, and finally returns from 4 to 0,
        // leaving the chest level.
        AnimatorSet shakeSet = new AnimatorSet();
        animators.add(shakeSet);
        Animator shakeLeftA = ObjectAnimator.ofFloat(holder.chestImage, "rotation", 0f,4f).setDuration(100);
        Animator shakeLeftB = ObjectAnimator.ofFloat(holder.chestImage, "rotation", 4f,-4f).setDuration(100);
        Animator shakeRightA = ObjectAnimator.ofFloat(holder.chestImage, "rotation", -4f,4f).setDuration(100);
        Animator shakeRightB = ObjectAnimator.ofFloat(holder.chestImage, "rotation", 4f,-4f).setDuration(100);
        Animator shakeFlatA = ObjectAnimator.ofFloat(holder.chestImage, "rotation", -4f,4f).setDuration(100);
        Animator shakeFlatB = ObjectAnimator.ofFloat(holder.chestImage, "rotation", 4f,0f).setDuration(100);
        shakeSet.playSequentially(shakeLeftA, shakeLeftB, shakeRightA, shakeRightB, shakeFlatA, shakeFlatB);
        shakeSet.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // For a prize, the wallpaper view replaces the chest and becomes the view that
                // squashes. Otherwise the chest itself switches to the empty image and squashes.
                View foreground = holder.chestImage;
                if (hasPrize)
                {
                    holder.chestImage.setVisibility(View.INVISIBLE);
                    holder.wallpaperView.setVisibility(View.VISIBLE);
                    foreground = holder.wallpaperView;
                }
                else
                {
                    holder.chestImage.setImageDrawable(ContextCompat.getDrawable(getContext(),
                            R.drawable.img_chestempty));
                }
                


                // scaleY goes to 0.8 and back to 1.0, 150 ms each. For a prize, the hidden chest's
                // scaleY is also reset to 1.0.
                AnimatorSet scaleSet = new AnimatorSet();
                animators.add((scaleSet));
                List scaleAnimatorList = new ArrayList();
                scaleAnimatorList.add(ObjectAnimator.ofFloat(foreground, "scaleY", 0.8f).setDuration(150));
                scaleAnimatorList.add(ObjectAnimator.ofFloat(foreground, "scaleY", 1.0f).setDuration(150));
                if (hasPrize)
                {
                    scaleAnimatorList.add(ObjectAnimator.ofFloat(holder.chestImage, "scaleY", 1.0f));
                }
                scaleSet.playSequentially(scaleAnimatorList);
    
                scaleSet.addListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // For example, the first open leaves size 1 and reports nothing. The
                        // second reaches 2, switches taps to onChestSelected and reports the
                        // result. Each later open through setPendingPosition reports again.
                        getOpenedPositions().add(position);
                        if (getOpenedPositions().size() >= 2)
                        {
                            setVideoRequired(true);
                            if(getListener()!=null) getListener().onRewardResult(getPrizeIndex(), getPrizeText());
                        }
                        setReady(true);
                        // Rebinding every row redraws opened chests with their labels and
                        // refreshes click handlers against the new state.
                        RewardChestsAdapter.this.notifyDataSetChanged();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation)
                    {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation)
                    {

                    }
                });
                scaleSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        shakeSet.start();
    }
    
        
    private ArrayList getOpenedPositions()
    {
        return openedPositions;
    }
    
    private ChestListener getListener()
    {
        return listener;
    }
    
    private int getPrizeIndex()
    {
        return prizeIndex;
    }
    
    private void setReady(boolean val)
    {
        readyToOpen = val;
    }
    
    private void setVideoRequired(boolean val)
    {
        videoRequired = val;
    }
    
    public static class ItemViewHolder extends RecyclerView.ViewHolder
    {
        ImageView chestImage;
        View wallpaperView;
        ImageView wallpaperPreview;
        TextView prizeText;
         
        ItemViewHolder(View view)
        {
            super(view);
            chestImage = view.findViewById(R.id.chest);
            wallpaperView = view.findViewById(R.id.wallpaperView);
            wallpaperPreview = view.findViewById(R.id.wallpaperPreview);
            prizeText = view.findViewById(R.id.prize);
        }
    }
    
    /**
     * The count is always four, whatever the size of items.
     */
    @Override
    public int getItemCount()
    {
        return 4;
    }

    /**
     * Resets the row, then draws it opened or closed from openedPositions. It also starts a
     * pending reveal if this is the pending position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position)
    {
        final ItemViewHolder holder = (ItemViewHolder) viewHolder;
        // Returns before any click listener is set, so chests in this state cannot be tapped.
        if (!hasItems)
        {
            holder.chestImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_chestclosed));
            holder.chestImage.setColorFilter(grayFilter);
            return;
        }
        // Visibility, the filter and the chest drawable are reset because holders are reused
        // between positions.
        holder.chestImage.setVisibility(View.VISIBLE);
        holder.chestImage.clearColorFilter();
        holder.wallpaperView.setVisibility(View.INVISIBLE);
        holder.prizeText.setVisibility(View.INVISIBLE);
        final RewardItem item = (RewardItem)items.get(position);
         
        // An opened row is redrawn in its final look without animation: the empty chest with
        // "EMPTY", or the wallpaper preview with "WALLPAPER".
        if (openedPositions.contains(position))
        {
            holder.prizeText.setVisibility(View.VISIBLE);
            if(item.appAttrib.isEmpty())
            {
                holder.chestImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_chestempty));
                holder.prizeText.setText("EMPTY");
            }
            else{
                String filepath = AppSettings.getBaseUrl(context);
                filepath += "images/"+item.appAttrib.preview_por;
                Picasso.get().load(filepath).into(holder.wallpaperPreview);
                holder.prizeText.setText("WALLPAPER");
                holder.chestImage.setVisibility(View.INVISIBLE);
                holder.wallpaperView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            holder.chestImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_chestclosed));
        }

        holder.itemView.setOnClickListener((v) -> {
            onItemClick(position, holder, item, v);
        });

        // The pending position is cleared before the reveal, so a later rebind of this row does
        // not start a second open. This path skips the readyToOpen and opened checks done in
        // onItemClick.
        if (pendingPosition  == position)
        {
            pendingPosition = -1;
            revealItem(holder, item, position);
        }
    }

    
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_daily_reward_chest, parent, false);

        return new ItemViewHolder(view);
    }

    /**
     * notifyItemChanged rebinds that row, and onBindViewHolder then starts its reveal.
     */
    void setPendingPosition(int pos)
    {
        pendingPosition = pos;
        notifyItemChanged(pendingPosition);

    }

    /**
     * Stops the current open's running sets, for example when the screen is torn down.
     */
    void cancelAnimations()
    {
        if (animators!=null)
        {
            for (Object o : animators)
            {
                AnimatorSet set = (AnimatorSet) o;
                if (set != null && set.isRunning())
                {
                    // Listeners are removed first because cancel also delivers onAnimationEnd,
                    // which would otherwise start the squash stage or record the position.
                    set.removeAllListeners();
                    set.cancel();
                }
            }

        }
    }

    private Context getContext()
    {
        return context;
    }

    private String getPrizeText()
    {
        return buildPrizeText();
    }
}
