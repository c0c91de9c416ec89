package com.privolor.testing;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The GL device that Robolectric lacks, as far as libGDX's Android graphics ask for it: the GL 2.0 probe answers yes
 * (there is no EGL here to ask), and pause/destroy return at once, since no GL thread runs to acknowledge them.
 * Nothing renders; the rest of libGDX runs as it is.
 */
@Implements(value = AndroidGraphics.class, isInAndroidSdk = false)
public class ShadowAndroidGraphics {

    @Implementation
    protected boolean checkGL20() {
        return true;
    }

    @Implementation
    protected void pause() {
    }

    @Implementation
    protected void destroy() {
    }
}
