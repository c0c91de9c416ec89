/*
 * Base of the wallpaper scenes. It owns what every scene shares: the wallpaper folder, an asset
 * manager that resolves paths inside that folder, a screen-pixel viewport, and the two effect
 * layers drawn on top of the scene. A scene wraps its own drawing in beginFrame/endFrame and then
 * calls super.render(), which clears the screen when the scene drew nothing (still loading) and
 * draws the overlay effect and the touch effect. Effects are handed over from the UI thread and
 * loaded on the GL thread at the next frame.
 */
package com.privolor.livewallpaper.libgdx;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.backends.android.AndroidWallpaperListener;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.privolor.livewallpaper.data.LiveWallpaperConfig;
import com.privolor.livewallpaper.vfx.VfxParticle;

public class BaseAppListener implements ApplicationListener, AndroidWallpaperListener {
    private static final String TAG = "BaseAppListener";

    protected final String baseDir;
    protected final LiveWallpaperConfig config;
    protected final Context context;
    /**
     * Paths given to it are relative to baseDir, like the image paths of config.json.
     */
    protected AssetManager assets;
    protected Viewport viewport;

    private SpriteBatch effectBatch;
    private OrthographicCamera effectCamera;
    private ParticleEffect backgroundEffect;
    private ParticleEffect touchEffect;
    private volatile VfxParticle pendingBackground;
    private volatile VfxParticle pendingTouch;

    /**
     * Touch position in screen pixels (y down), written by handleTouch on the UI thread.
     */
    private volatile float touchX, touchY;
    private volatile boolean touchMoved, touchStarted;

    /**
     * Set by endFrame; render clears the screen itself when the scene did not draw this frame.
     */
    private boolean frameDrawn;

    public BaseAppListener(String wallpaperFolder, LiveWallpaperConfig config, Context context) {
        this.baseDir = wallpaperFolder;
        this.config = config;
        this.context = context;
    }

    /**
     * The overlay effect, or VfxParticle.EMPTY to remove it.
     */
    public void setBackgroundParticle(VfxParticle particle) {
        pendingBackground = particle;
    }

    /**
     * The effect that follows the finger, or VfxParticle.EMPTY to remove it.
     */
    public void setTouchParticle(VfxParticle particle) {
        pendingTouch = particle;
    }

    /**
     * For views that do not pass their touches to libGDX's input (the preview).
     */
    public void handleTouch(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchStarted = true;
        }
        touchMoved = true;
    }

    protected void beginFrame() {
        frameDrawn = false;
    }

    protected void endFrame() {
        frameDrawn = true;
    }

    @Override
    public void create() {
        assets = new AssetManager(fileName -> Gdx.files.absolute(baseDir + "/" + fileName));
        viewport = new ScreenViewport();
        effectBatch = new SpriteBatch();
        effectCamera = new OrthographicCamera();
        effectCamera.setToOrtho(false, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }

    @Override
    public void resize(int width, int height) {
        effectCamera.setToOrtho(false, width, height);
        if (backgroundEffect != null) {
            backgroundEffect.setPosition(0, height);
        }
    }

    @Override
    public void render() {
        if (!frameDrawn) {
            Gdx.gl.glClearColor(0, 0, 0, 1);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        }
        frameDrawn = false;

        loadPendingEffects();
        readInputTouch();

        float delta = Gdx.graphics.getDeltaTime();
        effectBatch.setProjectionMatrix(effectCamera.combined);
        effectBatch.begin();
        if (backgroundEffect != null) {
            backgroundEffect.draw(effectBatch, delta);
        }
        if (touchEffect != null) {
            if (touchMoved) {
                touchMoved = false;
                touchEffect.setPosition(touchX, Gdx.graphics.getHeight() - touchY);
                if (touchStarted) {
                    touchStarted = false;
                    touchEffect.reset();
                }
            }
            touchEffect.draw(effectBatch, delta);
        }
        effectBatch.end();
    }

    /**
     * The wallpaper service delivers touches through libGDX's input.
     */
    private void readInputTouch() {
        if (Gdx.input == null || !Gdx.input.isTouched()) {
            return;
        }
        touchX = Gdx.input.getX();
        touchY = Gdx.input.getY();
        if (Gdx.input.justTouched()) {
            touchStarted = true;
        }
        touchMoved = true;
    }

    private void loadPendingEffects() {
        VfxParticle background = pendingBackground;
        if (background != null) {
            pendingBackground = null;
            if (backgroundEffect != null) {
                backgroundEffect.dispose();
            }
            backgroundEffect = loadEffect(background);
            if (backgroundEffect != null) {
                // The overlay effects emit along a line from the top-left corner.
                backgroundEffect.setPosition(0, Gdx.graphics.getHeight());
                backgroundEffect.start();
            }
        }
        VfxParticle touch = pendingTouch;
        if (touch != null) {
            pendingTouch = null;
            if (touchEffect != null) {
                touchEffect.dispose();
            }
            touchEffect = loadEffect(touch);
            if (touchEffect != null) {
                touchEffect.setPosition(-1000, -1000);
                touchEffect.start();
            }
        }
    }

    /**
     * Returns null for VfxParticle.EMPTY or an effect that cannot be read.
     */
    private ParticleEffect loadEffect(VfxParticle particle) {
        if (particle.name.equals("")) {
            return null;
        }
        try {
            ParticleEffect effect = new ParticleEffect();
            effect.load(Gdx.files.absolute(particle.effectFile), Gdx.files.absolute(particle.imagesDir));
            return effect;
        } catch (Exception e) {
            Log.e(TAG, "loadEffect " + particle.name, e);
            return null;
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
        if (assets != null) {
            assets.dispose();
        }
        if (effectBatch != null) {
            effectBatch.dispose();
        }
        if (backgroundEffect != null) {
            backgroundEffect.dispose();
        }
        if (touchEffect != null) {
            touchEffect.dispose();
        }
    }

    @Override
    public void offsetChange(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
    }

    @Override
    public void previewStateChange(boolean isPreview) {
    }

    @Override
    public void iconDropped(int x, int y) {
    }
}
