/*
 * Runs a crossfading photo slideshow as a libGDX listener built on BaseAppListener. The
 * constructor collects image paths from the config, and create queues their textures on the shared
 * asset manager. render polls that manager until loading finishes, then initImages builds the
 * sprites once and corrects them for EXIF orientation. Each frame draws the current image with a
 * random zoom or slide. After seven seconds the next image is drawn over it while the two alphas
 * cross, and the index advances once the old image has faded out. resize keeps the camera in
 * screen-pixel coordinates.
 */
package com.privolor.livewallpaper.libgdx;

import android.content.Context;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.privolor.livewallpaper.data.LiveWallpaperConfig;

import java.util.ArrayList;

public class SceneSlideshowAppListener extends BaseAppListener {

    private OrthographicCamera camera;
    private SpriteBatch spriteBatch;
    /**
     * True from create until the asset manager reports every texture loaded; while it is set,
     * render draws nothing of its own.
     */
    private boolean loading;

    enum ImageAnimType {
        ZOOM_OUT, ZOOM_IN, SLIDE_LEFT, SLIDE_RIGHT;
    }

    class Image {
        int width;
        int height;

        /**
         * elapsed counts the seconds shown, progress grows by 0.125 per second and drives the
         * motion, and alpha drives the fade.
         */
        float elapsed;
        float progress, alpha;
        ImageAnimType animType;

        String path;
        Sprite sprite;

        void reset() {
            // Math.random() is always below 1, so the index stays within 0 to 3.
            animType = ImageAnimType.values()[(int) (Math.random() * ImageAnimType.values().length)];
            elapsed = progress = alpha = 0;
        }
    }

    private ArrayList<Image> images = new ArrayList<>();
    /**
     * Stays at -1 until initImages runs, or for good when there are no images, and render skips
     * drawing while it is negative.
     */
    private int currentIndex = -1;


    public SceneSlideshowAppListener(String wallpaperFolder, LiveWallpaperConfig config, Context context) {
        super(wallpaperFolder, config, context);

        // A failure while reading config.images, such as a null list, is printed and keeps only
        // the images added so far.
        try {
            for (String img : config.images) {
                Image image = new Image();
                image.path = img;
                images.add(image);
            }

            // With a single entry, nextIndex would be (0+1)%1 = 0, the same object, and its alpha
            // changes would cancel out. A second Image with the same path gives the crossfade a
            // separate object to fade into.
            if (images.size() == 1) {
                Image image = new Image();
                image.path = images.get(0).path;
                images.add(image);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void create() {
        super.create();
        Log.d("SceneSlideshow", "gdx  w " + Gdx.graphics.getWidth() + " h " + Gdx.graphics.getHeight());
        spriteBatch = new SpriteBatch();

        camera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        viewport.setCamera(camera);

        for (Image image : images) {
            // This only queues the loads; initImages fetches the textures once update() has
            // returned true.
            assets.load(image.path, Texture.class);
        }
        loading = true;
    }


    @Override
    public void resume() {
        super.resume();
    }

    @Override
    public void offsetChange(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {

    }

    private void initImages() {
        for (Image image : images) {
            Texture texture = assets.get(image.path, Texture.class);

            image.sprite = new Sprite(texture);
            image.reset();
            // width and height hold the upright display size, and the quarter-turn cases below
            // swap them so drawImage fits a rotated photo correctly.
            image.width = texture.getWidth();
            image.height = texture.getHeight();

            try {
                // EXIF is read from the file under baseDir; if it can't be read, the sprite keeps
                // its unrotated orientation.
                ExifInterface exif = new ExifInterface(baseDir + "/" + image.path);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        image.sprite.setFlip(true, false);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        image.sprite.rotate90(true);
                        image.sprite.rotate90(true);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        image.sprite.setFlip(false, true);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        image.sprite.rotate90(true);
                        image.sprite.setFlip(true, false);
                        image.width = texture.getHeight();
                        image.height = texture.getWidth();
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        image.sprite.rotate90(true);
                        image.width = texture.getHeight();
                        image.height = texture.getWidth();
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        image.sprite.rotate90(false);
                        image.sprite.setFlip(true, false);
                        image.width = texture.getHeight();
                        image.height = texture.getWidth();
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        image.sprite.rotate90(false);
                        image.width = texture.getHeight();
                        image.height = texture.getWidth();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Only the first image starts visible; the others stay at alpha 0 until they fade in. With
        // no images, currentIndex stays at -1 and nothing is drawn.
        loading = false;
        if (!images.isEmpty()) {
            currentIndex = 0;
            images.get(currentIndex).alpha = 1;
        }
    }

    private void drawImage(Image image) {
        //draw image
        int w0 = Gdx.graphics.getWidth();
        int h0 = Gdx.graphics.getHeight();

        // The image is fitted by height unless a landscape image meets a portrait screen, where it
        // is fitted by width. For a 4000x3000 photo (ratio 1.333), a 1080x1920 screen gives
        // w=1080, h=810, and a 1920x1080 screen gives w=1440, h=1080.
        float imageRatio = (float) image.width / image.height;
        float screenRatio = (float) w0 / h0;

        float w = w0;
        float h = h0;

        if (imageRatio > 1 && screenRatio < 1) {
            w = w0;
            h = w0 / imageRatio;
        } else {
            w = h0 * imageRatio;
            h = h0;
        }

        float x = 0;
        float y = 0;

        switch (image.animType) {
            // Zooming grows the size by up to 20% as progress goes from 0 to 1, which takes 8
            // seconds at 0.125 per second; ZOOM_OUT runs the same scale in reverse.
            case ZOOM_IN:
                w += w * image.progress * 0.2f;
                h += h * image.progress * 0.2f;

                break;
            case ZOOM_OUT:
                w += w * (1 - image.progress) * 0.2f;
                h += h * (1 - image.progress) * 0.2f;


                break;
            // Slides enlarge the image by a fixed 20% and move it by 20% of its width in total.
            // With the +0.1w start, x runs from +0.1w at progress 0 to -0.1w at progress 1, which
            // stays inside the enlarged margin.
            case SLIDE_LEFT:


                x -= w * image.progress * 0.2f;
                x += ((w * 0.2f) / 2f);
                w += (w * 0.2f);
                h += (h * 0.2f);


                break;
            case SLIDE_RIGHT:


                x += w * image.progress * 0.2f;
                x -= ((w * 0.2f) / 2f);
                w += (w * 0.2f);
                h += (h * 0.2f);

                break;
        }

        image.sprite.setColor(1, 1, 1, image.alpha);
        // The terms (w0 - w)/2 and (h0 - h)/2 centre the image before the animation offset is
        // added.
        image.sprite.setBounds(x + (w0 - w) / 2f, y + (h0 - h) / 2f, w, h);
        image.sprite.draw(spriteBatch);
    }

    @Override
    public synchronized void render() {
        if (loading) {
            if (assets.update()) {
                initImages();
            }
        }

        if (!loading) {
            float delta = Gdx.graphics.getDeltaTime();

            beginFrame();

            viewport.apply();
            Gdx.gl.glClearColor(0, 0, 0, 1);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

            spriteBatch.setProjectionMatrix(camera.combined);
            spriteBatch.begin();

            float alphaAnimationSpeed = 1f;
            int nextIndex;
            float imageSlideSpeed = 0.125f;

            if (currentIndex >= 0) {
                Image current = images.get(currentIndex);

                drawImage(current);

                float wait = 7f;
                current.elapsed += delta;
                current.progress += (delta * imageSlideSpeed);

                // After 7 seconds the next image is drawn on top, and each frame moves the two
                // alphas in opposite directions at 1 per second.
                if (current.elapsed > wait) {
                    nextIndex = (currentIndex + 1) % images.size();

                    Image next = images.get(nextIndex);
                    drawImage(next);

                    next.elapsed += delta;
                    next.progress += (delta * imageSlideSpeed);

                    current.alpha -= alphaAnimationSpeed * delta;
                    next.alpha += alphaAnimationSpeed * delta;
                    // When the old image is fully transparent, the next one becomes current at
                    // full alpha, and the old one gets a new animation type and zeroed timers. The
                    // new current image keeps the roughly 1 second of elapsed time it gained
                    // during the fade, so it stays alone for about 6 more seconds.
                    if (current.alpha < 0) {
                        currentIndex = nextIndex;
                        next.alpha = 1;
                        current.reset();
                    }
                }
            }


            spriteBatch.end();
            endFrame();
        }
        super.render();
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);

        Log.d("SceneSlideshow", "gdx  resize w " + width + " h " + height);

        viewport.update(width, height);
        camera.viewportWidth = width;
        camera.viewportHeight = height;

        // Centring the camera on half the viewport maps world (0,0) to the bottom-left corner,
        // which matches the pixel coordinates drawImage uses.
        camera.position.set(camera.viewportWidth / 2f, camera.viewportHeight / 2f, 0);
        camera.update();
    }

    @Override
    public void previewStateChange(boolean isPreview) {
        super.previewStateChange(isPreview);
    }

    @Override
    public void dispose() {
        super.dispose();
        if (spriteBatch != null) {
            spriteBatch.dispose();
        }
    }

}
