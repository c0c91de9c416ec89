/*
 * The live wallpaper service. Each subclass names, through setDiskPath, the preference key that
 * holds the folder of the wallpaper it plays (WallpaperHelper writes it before opening the system
 * picker). The folder is rendered by a GenericAppListener, with the motion sensors off.
 */
package com.privolor.livewallpaper.libgdx;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.privolor.livewallpaper.WallpaperPlaybackManager;

public abstract class WaveLiveWallpaper extends AndroidLiveWallpaperService {

    private String diskPathKey;

    protected abstract void useDiskPathPreference();

    /**
     * prefKey is the WallpaperPlaybackManager key of the folder, not the folder itself.
     */
    protected void setDiskPath(String prefKey) {
        diskPathKey = prefKey;
    }

    @Override
    public void onCreateApplication() {
        super.onCreateApplication();
        useDiskPathPreference();
        String wallpaperDir = WallpaperPlaybackManager.getString(this, diskPathKey);

        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        config.useAccelerometer = false;
        config.useGyroscope = false;
        config.useCompass = false;
        initialize(new GenericAppListener(this, wallpaperDir), config);
    }
}
