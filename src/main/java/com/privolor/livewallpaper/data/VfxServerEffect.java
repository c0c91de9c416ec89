/*
 * Gson model of one visual effect offered by the server. The premium flag arrives as a string, and
 * the "none" choice is a sentinel marked by its title. The resource URL is formed by prefixing the
 * configured base URL, while the icon is used as given.
 */
package com.privolor.livewallpaper.data;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;

import java.util.List;

public class VfxServerEffect {
    private static final String ASSET_ICON = "icon";
    private static final String ASSET_IMAGE = "image";
    private static final String VFX_TYPE_OVERLAY = "overlay";
    private static final String VFX_TYPE_TOUCH = "touch";
    @SerializedName("category")
    private String category;
    @SerializedName("premium")
    private String premium;
    @SerializedName("tags")
    private List<String> tags;
    @SerializedName("title")
    private String title;
    @SerializedName("vfx_icon")
    private String vfxIcon;
    @SerializedName("vfx_image")
    private String vfxImage;
    @SerializedName("vfx_res")
    private String vfxRes;

    /**
     * A new object is made on each call, so the sentinel must be recognised with isNone rather
     * than by reference; any server effect titled "none" also counts.
     */
    public static VfxServerEffect NONE() {
        VfxServerEffect vfxEffect = new VfxServerEffect();
        vfxEffect.title = "none";
        return vfxEffect;
    }

    public String getCategory() {
        return category;
    }

    public String getPremium() {
        return premium;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getTitle() {
        return title;
    }

    public String getVfxIcon() {
        return vfxIcon;
    }

    /**
     * Unlike getVfxResUrl, the context is not used and no base URL is added.
     */
    public String getVfxIconUrl(Context context) {
        return vfxIcon;
    }

    public String getVfxImage() {
        return vfxImage;
    }

    public String getVfxRes() {
        return vfxRes;
    }

    public String getVfxResUrl(Context context) {
        // The base URL and resource are joined directly, so any separator must come from one of
        // the two parts.
        return AppSettings.getResourceBaseUrl(context) + vfxRes;
    }

    public boolean isNone() {
        return title != null && title.equals("none");
    }

    /**
     * Only the exact string "1" means premium; null or any other value is treated as free.
     */
    public boolean isPremium() {
        return premium != null && premium.equals("1");
    }
}
