/*
 * A wallpaper backed by a folder, where init derives both names and the folder from the folder
 * itself. The movie and config paths are fixed names inside that folder. Type and minimum app
 * version are read from config.json on demand and cached, and each type check also accepts a
 * matching word in the short name. Selection state is asked of WallpaperPlaybackManager, and
 * previews load through Picasso from the URI that App resolves.
 */
package com.privolor.livewallpaper.data;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.privolor.keyboard.IOnResult;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.WallpaperPlaybackManager;

import java.io.File;

public class LiveWallpaper extends App implements IPreviewLoader, ISelectableCard {
    private boolean isCustom = false;
    private CustomType customType = CustomType.Video;

    private String minAppVersionInConfigFile;
    private String typeInConfigFile;

    /**
     * A missing, unreadable or malformed file yields an empty string.
     */
    private String readMinAppVersionFromConfig() {
        LiveWallpaperConfig config = LiveWallpaperConfigReader.read(getConfigFile());
        if (config != null && StringUtils.isNotEmpty(config.minAppVersion)) {
            return config.minAppVersion;
        }

        return "";
    }

    private String readType() {
        // An empty cache means "not read yet", so a config without a type is read again from disk
        // on every call.
        if (StringUtils.isEmpty(typeInConfigFile)) {
            String type = readTypeFromConfig();
            if (StringUtils.isEmpty(type)) {
                typeInConfigFile = "";
            } else {
                typeInConfigFile = type;
            }
        }
        return typeInConfigFile;
    }

    private String readTypeFromConfig() {
        LiveWallpaperConfig config = LiveWallpaperConfigReader.read(getConfigFile());
        if (config != null && StringUtils.isNotEmpty(config.type)) {
            return config.type;
        }

        return "";
    }

    public File getConfigFile() {
        return new File(appDirectory, "config.json");
    }

    public CustomType getCustomType() {
        return customType;
    }

    public File getMovieFile() {
        return new File(appDirectory, "movie.mp4");
    }

    public String getPath() {
        return appDirectory.getAbsolutePath();
    }

    /**
     * Must be called before getPath, which dereferences the folder. For example, folder
     * "com.privolor.livewallpaper.rain" gives shortName "rain".
     */
    public void init(File themeDirectory) {
        packageName = themeDirectory.getName();
        shortName = App.getShortName(packageName, "com.privolor.livewallpaper.");
        appDirectory = themeDirectory;
    }

    public boolean isCustom() {
        return isCustom;
    }

    public boolean isEmpty() {
        return StringUtils.isEmpty(shortName);
    }

    /**
     * Selected if the short name is the active default, the active alternate or the last set
     * wallpaper.
     */
    @Override
    public boolean isSelected(Context context) {
        if (shortName == null) {
            return false;
        }

        return WallpaperPlaybackManager.isActiveDefault(context, shortName)
                || WallpaperPlaybackManager.isActiveAlternate(context, shortName)
                || WallpaperPlaybackManager.isLastSet(context, shortName);
    }

    /**
     * A name match wins regardless of config; for example, short name "rain_camera" is a camera
     * type even if the config says "unity".
     */
    public boolean isTypeCamera() {
        return "camera".equals(readType()) || shortName.contains("camera");
    }

    public boolean isTypeLibGdx3D() {
        return "3dscene".equals(readType()) || shortName.contains("3dscene");
    }

    public boolean isTypeUnity() {
        return "unity".equals(readType()) || shortName.contains("unity");
    }

    @Override
    public void loadPreviewInto(ImageView imgView, IOnResult<Boolean> onFinishedLoading) {
        Picasso.get().load(previewImageUri()).into(imgView, new Callback() {
            @Override
            public void onError(Exception e) {
                if (onFinishedLoading != null)
                    onFinishedLoading.finish(false);
            }

            @Override
            public void onSuccess() {
                if (onFinishedLoading != null)
                    onFinishedLoading.finish(true);
            }
        });
    }

    public String readMinAppVersion() {
        // Uses the same empty-means-unread cache as readType, so a missing version is re-read on
        // every call.
        if (StringUtils.isEmpty(minAppVersionInConfigFile)) {
            String minAppVersion = readMinAppVersionFromConfig();
            if (StringUtils.isEmpty(minAppVersion)) {
                minAppVersionInConfigFile = "";
            } else {
                minAppVersionInConfigFile = minAppVersion;
            }
        }
        return minAppVersionInConfigFile;
    }

    /**
     * Clearing the flag leaves customType as it was.
     */
    public void setCustom(boolean custom) {
        isCustom = custom;
    }

    /**
     * Sets the custom type and marks the wallpaper as custom.
     */
    public void setCustomType(CustomType customType) {
        this.isCustom = true;
        this.customType = customType;
    }

    public enum CustomType {
        Video, Slideshow, Parallax2D, Image
    }

}
