/*
 * Binds theme entries to card rows, each showing a preview image loaded with Picasso or, for a
 * placeholder entry flagged isAd, the native ad view handed over by the fragment. The adapter
 * shares its list with FragmentMoreThemes, which inserts the ad placeholder at index 1 and then
 * calls setAdView. Tapping a theme card either applies a paired theme through Main or opens its
 * store page, and logs a You_Might_Like analytics event in both cases.
 */
package com.privolor.keyboard.theme.supercolor.morethemes;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.utils.Constants;

import java.util.List;

public class RecThemesAdapter extends RecyclerView.Adapter<RecThemesAdapter.RecThemeViewHolder> {

    /**
     * The very list object the fragment passes in and later edits; it may be null, which
     * getItemCount reports as zero rows.
     */
    List<ThemeAttrib> themes;

    private Activity activity;

    private FirebaseAnalytics analytics;

    /**
     * Kept after binding, so the same ad view is reattached each time the ad row is bound again.
     */
    private View pendingAdView;
    RecThemesAdapter(List<ThemeAttrib> list, Activity activity) {
        themes = list;
        this.activity = activity;

        analytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Row 1 is announced as inserted, because that is where the fragment has just inserted the ad
     * placeholder.
     */
    public void setAdView(View adView) {
        pendingAdView = adView;
        notifyItemInserted(1);
    }

    @NonNull
    @Override
    public RecThemeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_resource, parent, false);
        return new RecThemeViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(@NonNull RecThemeViewHolder holder, int position) {

        ThemeAttrib theme = themes.get(position);
        if (theme.isAd) {
            View theAd;
            // A view can have only one parent, so the ad is first detached from whichever
            // container showed it before, such as another recycled holder.
            if (pendingAdView != null) {
                theAd = pendingAdView;
                ViewParent vp = theAd.getParent();
                if (vp != null) {
                    ((ViewGroup)vp).removeView(theAd);
                }

                holder.adContainer.setVisibility(View.VISIBLE);
                holder.adContainer.removeAllViews();
                holder.adContainer.addView(theAd);
            }

            //the ad item shows no theme image
            holder.imageView.setVisibility(View.GONE);

        } else {
            // coverImage is preferred; previewImage is used when it is null or empty, as for the
            // paired theme the fragment builds, which sets only previewImage.
            String img = theme.coverImage;
            if (img == null || img.isEmpty()) {
                img = theme.previewImage;
            }

            // A recycled holder may last have shown the ad row, so image, ad icon and ad container
            // visibility are all reset for theme rows.
            holder.imageView.setVisibility(View.VISIBLE);
            holder.adIconView.setVisibility(View.VISIBLE);
            holder.adContainer.setVisibility(View.GONE);

            // Position 0 loads at HIGH, positions 1 and 2 at NORMAL, and 3 onward at LOW; the
            // "MoreThemes" tag groups these requests in Picasso.
            Picasso.Priority priority = Picasso.Priority.LOW;
            if (position == 0) {
                priority = Picasso.Priority.HIGH;
            } else if (position < 3) {
                priority = Picasso.Priority.NORMAL;
            }

            Picasso.get()
                    .load(img)
                    .placeholder(R.drawable.image_loading_placeholder)
                    .priority(priority)
                    .tag("MoreThemes")
                    .into(holder.imageView);
            bindClickListener(holder.imageView, theme);
        }
    }

    private void bindClickListener(ImageView cardView, ThemeAttrib theme) {

        // A shortname without a dot is taken as a suffix, for example "neon" becomes
        // "com.privolor.keyboard.theme.neon"; a name with a dot is used as the full package.
        String packageName = theme.shortname;
        if (!packageName.contains(".")) {
            packageName = "com.privolor.keyboard.theme." + theme.shortname;
        }
        final String themePackage = packageName;

        cardView.setOnClickListener((v) -> {onThemeClick(theme, themePackage, v);});
    }

    private void onThemeClick(ThemeAttrib theme, String packageName, View view) {

        // Paired themes are applied directly with their preview video. Others open the store URL
        // for the package, with a referrer carrying this keyboard's package name and utm_medium
        // more_themes, URL-encoded as %3D for '=' and %26 for '&'.
        if (theme.isPaired) { //paired theme
            Main.applyKeyboardThemeWithOption((FragmentActivity)activity, theme.shortname, theme.previewVideo, true);
        } else {
            //Open keyboard in market
            String url = Constants.PLAY_STORE_URL_PREFIX + packageName + "&referrer=utm_source%3D" + ThemeUtils.getKeyboardPackageName() + "%26utm_medium%3Dmore_themes";
            Main.openUrl(activity, url);
        }
        // The logged value always gets the prefix, even when the shortname is already a full
        // package name, so it can differ from packageName.
        Bundle bundle= new Bundle();
        bundle.putString("Preview_Click", "com.privolor.keyboard.theme."+theme.shortname);
        analytics.logEvent("You_Might_Like", bundle);
    }


    @Override
    public int getItemCount() {
        if (themes == null) {
            return 0;
        }
        return themes.size();
    }

    /**
     * The three views are looked up once per inflated cardview_resource row and reused across
     * binds.
     */
    static class RecThemeViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        View adIconView;
        ViewGroup adContainer;

        RecThemeViewHolder(View view) {
            super(view);

            imageView = view.findViewById(R.id.imageViewCard);
            adIconView = view.findViewById(R.id.ad_icon_for_themes);
            adContainer = view.findViewById(R.id.native_ad_container);
        }
    }

}
