package com.privolor.livewallpaper.data;

import android.content.Context;

import java.util.List;

/**
 * Repository of the wallpapers found on disk. The context must be set before the first fetch,
 * because the folders are resolved from it.
 */
public abstract class BaseInstalledAppRepository {
    protected Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public abstract void fetchInstalledApps(String caller);

    public abstract List<AppAttrib> getAppsToRemove(List<AppAttrib> appsOnServer);
}
