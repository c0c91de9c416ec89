package com.privolor.testing;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * A GL surface view with no GL device behind it (Robolectric has no EGL): a surface handed to it, as Android hands one
 * to a live wallpaper's engine, is not passed on to its GL thread, which would start EGL. Nothing renders; the rest
 * is Robolectric's own shadow.
 */
@Implements(GLSurfaceView.class)
public class ShadowEglFreeGLSurfaceView extends ShadowGLSurfaceView {

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
    }
}
