package com.privolor.keyboard.theme.supercolor.helper.image;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

/**
 * Loads a preview image as a Bitmap through Picasso, for Single.create: the URL when there is
 * one, otherwise the fallback image. Subscribe on the main thread.
 */
public class PreviewFetcherSingle implements SingleOnSubscribe<Bitmap> {

    private final Picasso picasso;
    private final String url;
    private final int fallbackImage;

    private PreviewFetcherSingle(Builder builder) {
        picasso = builder.picasso;
        url = builder.url;
        fallbackImage = builder.fallbackImage;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void subscribe(SingleEmitter<Bitmap> emitter) {
        RequestCreator request = TextUtils.isEmpty(url) ? picasso.load(fallbackImage) : picasso.load(toPicassoPath(url));
        // Picasso keeps only a weak reference to the target; the emitter's cancellable holds it
        // until the load ends or the subscriber disposes.
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                emitter.onSuccess(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                emitter.tryOnError(e);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        emitter.setCancellable(() -> picasso.cancelRequest(target));
        request.into(target);
    }

    /**
     * Callers without a preview URL pass a resource name ("package:type/entry", as
     * Resources.getResourceName gives it); Picasso loads that as an android.resource URI.
     */
    private static String toPicassoPath(String url) {
        if (url.contains("://") || !url.contains(":")) {
            return url;
        }
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + url.replaceFirst(":", "/");
    }

    public static final class Builder {
        private Picasso picasso;
        private String url;
        private int fallbackImage;

        private Builder() {
        }

        public Builder picasso(Picasso picasso) {
            this.picasso = picasso;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Drawable resource loaded when no URL is given.
         */
        public Builder fallbackImage(int fallbackImage) {
            this.fallbackImage = fallbackImage;
            return this;
        }

        public PreviewFetcherSingle build() {
            return new PreviewFetcherSingle(this);
        }
    }
}
