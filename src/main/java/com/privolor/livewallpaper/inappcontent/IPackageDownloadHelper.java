package com.privolor.livewallpaper.inappcontent;

/**
 * Marks the component that downloads and unpacks content packages (DownloadPackageService). Its
 * requests go through the service's static starters.
 */
public interface IPackageDownloadHelper {
}
