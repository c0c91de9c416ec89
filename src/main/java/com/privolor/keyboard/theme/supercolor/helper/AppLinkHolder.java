package com.privolor.keyboard.theme.supercolor.helper;

import android.net.Uri;

import com.facebook.applinks.AppLinkData;

/**
 * The parts of a Facebook app link that the app keeps: the deep link it points at and the ref
 * naming where it came from.
 */
public class AppLinkHolder {

    public final Uri targetUri;
    public final String ref;

    private AppLinkHolder(Uri targetUri, String ref) {
        this.targetUri = targetUri;
        this.ref = ref;
    }

    public static AppLinkHolder from(AppLinkData appLinkData) {
        return new AppLinkHolder(appLinkData.getTargetUri(), appLinkData.getRef());
    }
}
