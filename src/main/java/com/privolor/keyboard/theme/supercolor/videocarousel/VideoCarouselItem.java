package com.privolor.keyboard.theme.supercolor.videocarousel;

import android.content.Context;

import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.livewallpaper.data.AppAttrib;

/**
 * One page of a video carousel: the image shown until the video plays, a quick thumbnail loaded
 * before that image, the looping video and the premium flag.
 */
public class VideoCarouselItem {

    private final String imageUrl;
    private final String thumbnailUrl;
    private final String videoUrl;
    private final boolean premium;

    private VideoCarouselItem(String imageUrl, String thumbnailUrl, String videoUrl, boolean premium) {
        this.imageUrl = imageUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.videoUrl = videoUrl;
        this.premium = premium;
    }

    public static VideoCarouselItem from(Context context, AppAttrib app) {
        return create(context, app, app.isPremium);
    }

    /**
     * preview_img and preview_video are full URLs; the thumbnail is the portrait preview stored
     * under images/ of the content base URL. Any non-zero isPremium marks the item premium.
     */
    public static VideoCarouselItem create(Context context, AppAttrib app, int isPremium) {
        String thumbnailUrl = AppSettings.getBaseUrl(context) + "images/" + app.preview_por;
        return new VideoCarouselItem(app.preview_img, thumbnailUrl, app.preview_video, isPremium != 0);
    }

    /**
     * A keyboard theme has one preview image, used as both image and thumbnail, and is never
     * premium.
     */
    public static VideoCarouselItem fromTheme(Context context, ThemeAttrib theme) {
        return new VideoCarouselItem(theme.previewImage, theme.previewImage, theme.previewVideo, false);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean isPremium() {
        return premium;
    }
}
