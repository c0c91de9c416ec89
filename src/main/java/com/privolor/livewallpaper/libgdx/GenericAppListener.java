/*
 * The listener both the wallpaper service and the preview run for a wallpaper folder. It reads the
 * folder's config.json and builds the scene for it: a slideshow of the config's images, or, for
 * wallpapers whose scene this app does not render, the folder's preview image. The effects saved
 * for the wallpaper (VfxConfigFile) are put on the scene at once, and the preview can change them.
 */
package com.privolor.livewallpaper.libgdx;

import android.content.Context;
import android.view.MotionEvent;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.android.AndroidWallpaperListener;
import com.privolor.livewallpaper.data.LiveWallpaperConfig;
import com.privolor.livewallpaper.data.LiveWallpaperConfigReader;
import com.privolor.livewallpaper.vfx.VfxConfigFile;
import com.privolor.livewallpaper.vfx.VfxParticle;
import com.privolor.livewallpaper.wallpaperpreview.VfxParticleConfigFile;

import java.io.File;
import java.util.ArrayList;

public class GenericAppListener implements ApplicationListener, AndroidWallpaperListener {

    private final BaseAppListener scene;

    public GenericAppListener(Context context, String wallpaperDir) {
        LiveWallpaperConfig config = LiveWallpaperConfigReader.read(new File(wallpaperDir, "config.json"));
        if (config == null || config.images == null || config.images.isEmpty()) {
            config = previewImageConfig(wallpaperDir, config);
        }
        scene = config.images.isEmpty()
                ? new BaseAppListener(wallpaperDir, config, context)
                : new SceneSlideshowAppListener(wallpaperDir, config, context);

        VfxConfigFile savedVfx = VfxConfigFile.load(wallpaperDir);
        if (savedVfx.hasOverlayVfx() && !savedVfx.overlayVfx.equals("none")) {
            scene.setBackgroundParticle(VfxParticleConfigFile.readVfxParticleConfig(context, savedVfx.overlayVfx, "overlay"));
        }
        if (savedVfx.hasTouchVfx() && !savedVfx.touchVfx.equals("none")) {
            scene.setTouchParticle(VfxParticleConfigFile.readVfxParticleConfig(context, savedVfx.touchVfx, "touch"));
        }
    }

    /**
     * A copy of the config whose only image is previewLW.png or previewLW.jpg, when the folder
     * has one; no image otherwise.
     */
    private static LiveWallpaperConfig previewImageConfig(String wallpaperDir, LiveWallpaperConfig config) {
        LiveWallpaperConfig previewConfig = new LiveWallpaperConfig();
        if (config != null) {
            previewConfig.type = config.type;
            previewConfig.minAppVersion = config.minAppVersion;
        }
        previewConfig.images = new ArrayList<>();
        if (new File(wallpaperDir, "previewLW.png").exists()) {
            previewConfig.images.add("previewLW.png");
        } else if (new File(wallpaperDir, "previewLW.jpg").exists()) {
            previewConfig.images.add("previewLW.jpg");
        }
        return previewConfig;
    }

    public void addBackgroundParticle(VfxParticle particle) {
        scene.setBackgroundParticle(particle);
    }

    public void addTouchParticle(VfxParticle particle) {
        scene.setTouchParticle(particle);
    }

    public void handleTouch(MotionEvent event) {
        scene.handleTouch(event);
    }

    @Override
    public void create() {
        scene.create();
    }

    @Override
    public void resize(int width, int height) {
        scene.resize(width, height);
    }

    @Override
    public void render() {
        scene.render();
    }

    @Override
    public void pause() {
        scene.pause();
    }

    @Override
    public void resume() {
        scene.resume();
    }

    @Override
    public void dispose() {
        scene.dispose();
    }

    @Override
    public void offsetChange(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
        scene.offsetChange(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
    }

    @Override
    public void previewStateChange(boolean isPreview) {
        scene.previewStateChange(isPreview);
    }

    @Override
    public void iconDropped(int x, int y) {
        scene.iconDropped(x, y);
    }
}
