package com.privolor.keyboard.theme.supercolor.wallpaper.dialog;

import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.supercolor.wallpaper.DownloadThemeDialogWithAdBSD;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.data.AppDiskManagerBase;

/**
 * The download sheet for a call screen: the theme's resource path on the resource CDN is unpacked
 * into the callerThemes folder, where the ringing animation reads its frames. The short name is
 * the download id and goes with DialogDissmisedEvent.
 */
public class DownloadCallerThemeBSD extends DownloadThemeDialogWithAdBSD {

    public static DownloadCallerThemeBSD newInstance(String shortName, String resources, String previewUrl) {
        DownloadCallerThemeBSD fragment = new DownloadCallerThemeBSD();
        fragment.setArguments(buildArgs(shortName, resources, previewUrl));
        return fragment;
    }

    @Override
    protected String getUnzipPath() {
        return AppDiskManagerBase.getAppsDir(getContext(), "callerThemes/").getAbsolutePath();
    }

    /**
     * The argument holds the resource path, relative to the resource CDN.
     */
    @Override
    protected String getDownloadUrl() {
        String resources = super.getDownloadUrl();
        if (StringUtils.isEmpty(resources)) {
            return null;
        }
        return AppSettings.getResourceBaseUrl(getContext()) + resources;
    }
}
