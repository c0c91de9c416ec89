/*
 * Describes one theme card and binds it to a card layout. A shared, stateless ViewHelper does the
 * work for GenericAdapter: initView inflates the layout and stores a ViewHolder as the root view's
 * tag, and mapView reads that tag back to fill the card. mapView fills the rating, loads the
 * preview image with Picasso from the app's base URL, and wires the click and press listeners. It
 * then shows or hides the plus marker by comparing the card's position with its count. Each card
 * holds its ThemeAttrib, an optional image path override, the expected image size and the click
 * callback.
 */
package com.privolor.keyboard.data;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.privolor.keyboard.adapter.GenericAdapter;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.ui.view.ResizableImageView;

/**
 * Per-card data. Every instance returns the same static ViewHelper, so no view state may live on
 * the helper itself.
 */
public class ThemeCardData implements GenericAdapter.GenericData {
    private final static String TAG = "ThemeCardData";
    private static final boolean DEBUG_POPULARITY = false;
    private final int screenWidth;
    private String imgUrl;
    /**
     * May be null; when it is null, mapView removes any click listener from the card view.
     */
    ThemeCardData.OnClickTheme onClickTheme;
    /**
     * count and position are compared only in mapView: with count 5, the card at position 5 hides
     * txtPlus and every other position shows it.
     */
    private int count;
    private int position;
    /**
     * Passed to ResizableImageView before loading, so the view can size itself before Picasso
     * delivers the bitmap.
     */
    int imageExpectedWidth, imageExpectedHeight;
    ThemeAttrib themeAttrib;

    /**
     * Created lazily by getViewHelper and then shared by every card.
     */
    private static ViewHelper sViewHelper;

    public interface OnClickCategory {
        void onClickCategory(String category);
    }

    public interface OnClickTheme {
        void onClickTheme(String shortname, int pos);
    }


    public ThemeCardData(Context context, ThemeAttrib themeAttrib, ThemeCardData.OnClickTheme onClickTheme) {
        this.themeAttrib = themeAttrib;
        this.onClickTheme = onClickTheme;
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * An explicit setImageUrl value wins over themeAttrib.preview. The result is a path relative
     * to the "images/" folder on the base URL, or null when neither is set.
     */
    private String getImageUrl() {
        if (imgUrl != null) return imgUrl;
        else return themeAttrib == null ? null : themeAttrib.preview;
    }

    public int getCount() {
        return count;
    }

    /**
     * Falls back to 4.5 when no ThemeAttrib was supplied, so the rating text is never empty.
     */
    public float getRating() {
        return themeAttrib == null ? 4.5f : themeAttrib.rating;
    }

    public String getThemeName() {
        return themeAttrib == null ? null : themeAttrib.shortname;
    }

    public int getThemePosition() {
        return this.position;
    }

    @Override
    public GenericAdapter.GenericViewHelper getViewHelper() {
        if (sViewHelper == null) {
            sViewHelper = new ThemeCardData.ViewHelper();
        }
        return sViewHelper;
    }


    public void setCount(int count) {
        this.count = count;
    }

    public void setImageExpectedSize(int width, int height) {
        imageExpectedWidth = width;
        imageExpectedHeight = height;
    }

    public void setImageUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    /**
     * Returns this so a caller can set the position while building a list of cards.
     */
    public ThemeCardData setPosition(int position) {
        this.position = position;
        return this;
    }

    public static class ViewHelper implements GenericAdapter.GenericViewHelper {

        @Override
        public GenericAdapter.GenericViewHelper.ViewType getViewHolderType() {
            return ViewType.ThemeCard;
        }

        @Override
        public View initView(ViewGroup parent, GenericAdapter.GenericData data) {
            final ThemeCardData themeCardData = (ThemeCardData) data;
            // The ViewHolder inflates the layout and looks up the children once. The tag lets
            // mapView reach them on every rebind without calling findViewById again.
            final ViewHolder viewHolder = new ViewHolder(parent);
            viewHolder.rootView.setTag(viewHolder);
            return viewHolder.rootView;
        }


        @Override
        public void mapView(View v, GenericAdapter.GenericData data) {
            // Precondition: v must come from initView, otherwise the tag is not a ViewHolder and
            // the cast fails.
            final ViewHolder viewHolder = (ViewHolder) v.getTag();
            final Context context = v.getContext();
            final ThemeCardData cardData = (ThemeCardData) data;
            String imageUrl;
            // Example: a path "x.png" becomes the base URL followed by "images/x.png". A null path
            // keeps imageUrl null, and the card is then hidden below.
            if (cardData.getImageUrl() == null) imageUrl = null;
            else imageUrl = AppSettings.getBaseUrl(context) + "images/" + cardData.getImageUrl();

            viewHolder.txtRating.setText(String.valueOf(cardData.getRating()));
            ImageView imageView = viewHolder.imgThumbnailResizable;
            // The instanceof test also fails when the layout has no imgThumbnailResizable, because
            // findViewById then returns null.
            if (imageView instanceof ResizableImageView) {
                ((ResizableImageView) imageView).setExpectedSize(cardData.imageExpectedWidth, cardData.imageExpectedHeight);
            }

            // The progress bar is shown for every load and hidden in both the success and error
            // callbacks, so it never stays up after Picasso answers.
            if (imageUrl != null) {
                viewHolder.cardView.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);

                // Tagging with the context lets Picasso's pause, resume and cancel-by-tag calls
                // act on every card load started from that context at once.
                Picasso.get()
                        .load(imageUrl)
                        .tag(context)
                        .into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                viewHolder.progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Exception e) {
                                viewHolder.progressBar.setVisibility(View.GONE);
                            }
                        });

            } else {
                // INVISIBLE rather than GONE keeps the card's space in the layout, so neighbouring
                // cards do not shift.
                viewHolder.cardView.setVisibility(View.INVISIBLE);
            }


            // The listener is only attached when there is a name to report; on a recycled view
            // without a name the earlier card's listener is removed.
            if (cardData.onClickTheme != null && cardData.getThemeName() != null) {
                viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads onClickTheme again at click time, so the callback that is current
                        // on the card data is the one that runs.
                        if (cardData.onClickTheme != null) {
                            cardData.onClickTheme.onClickTheme(cardData.getThemeName(), cardData.getThemePosition());
                        }
                    }
                });
            } else {
                viewHolder.cardView.setOnClickListener(null);
            }

            // tint the overlay while the card is pressed
            viewHolder.cardView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.d(TAG, "onTouch " + event);

                    // ACTION_UP, ACTION_CANCEL and every other action fall to the default case,
                    // which restores the unpressed colour.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            viewHolder.viewOverlay.setBackgroundColor(v.getContext().getResources().getColor(R.color.overlay_pressed));
                            break;
                        default:
                            viewHolder.viewOverlay.setBackgroundColor(v.getContext().getResources().getColor(R.color.overlay_not_pressed));
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the card's click listener
                    // still receives the tap.
                    return false;
                }
            });

            // btnGetIt exists only in some layouts. When present it is wired without the name
            // check used for the card, so the callback can receive a null name.
            if (viewHolder.btnGetIt != null) {
                viewHolder.btnGetIt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cardData.onClickTheme != null) {
                            cardData.onClickTheme.onClickTheme(cardData.getThemeName(), cardData.getThemePosition());
                        }
                    }
                });
            }

            // Hidden when the position equals the count, as on the last card, and shown again on
            // any other card a recycled view is mapped to.
            if (viewHolder.txtPlus != null) {
                if (cardData.getThemePosition() == cardData.getCount()) {
                    viewHolder.txtPlus.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.txtPlus.setVisibility(View.VISIBLE);
                }
            }
        }


        /**
         * Inner class of the helper, so it inflates whatever getLayoutResourceId returns. Any
         * child missing from that layout stays null, which is why mapView checks btnGetIt and
         * txtPlus before use.
         */
        public class ViewHolder {
            public View rootView;
            public ImageView imgThumbnail;
            public ProgressBar progressBar;
            public View cardView;
            public TextView txtRating;
            public TextView txtPopularity;
            public View viewOverlay;
            public ImageView imgThumbnailResizable;
            public View btnGetIt;
            public View txtPlus;

            public ViewHolder(ViewGroup parent) {
                rootView = LayoutInflater.from(parent.getContext()).inflate(getLayoutResourceId(), parent, false);
                imgThumbnail = rootView.findViewById(R.id.imgThumbnail);
                progressBar = rootView.findViewById(R.id.progressBar);
                cardView = rootView.findViewById(R.id.cardView);
                txtRating = rootView.findViewById(R.id.txtRatingNumber);
                txtPopularity = rootView.findViewById(R.id.txtPopularity);
                viewOverlay = rootView.findViewById(R.id.pressedOverlay);
                imgThumbnailResizable = rootView.findViewById(R.id.imgThumbnailResizable);
                btnGetIt = rootView.findViewById(R.id.btnGetIt);
                txtPlus = rootView.findViewById(R.id.txtPlus);
            }

        }

        /**
         * Overriding this in a subclass changes the layout that every ViewHolder inflates. The
         * layout must still contain the ids mapView uses without a null check.
         */
        public int getLayoutResourceId() {
            return R.layout.home_page_theme_card;
        }


    }
}
