/*
 * The EGL 1.4 variant of SXRenderThread. glInit() builds an EglCore and a window surface over the
 * SurfaceTexture. The surface is made current and swapped after each frame, and glRelease() tears
 * both down.
 */
package com.meltatia.androidbridge.rendering;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.os.Build;

import com.meltatia.androidbridge.gles.EglCore;
import com.meltatia.androidbridge.gles.WindowSurface;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class SXRenderThreadEGL14 extends SXRenderThread {
    private EglCore eglCore;
    private WindowSurface windowSurface;

    public SXRenderThreadEGL14(double fps, SurfaceTexture surface, int width, int height) {
        super(fps, surface, width, height);
    }

    @Override
    protected void glInit() {
        this.eglCore = new EglCore();
        this.windowSurface = new WindowSurface(eglCore, this.surfaceTexture);
    }

    @Override
    protected void glMakeCurrentContext() {
        windowSurface.makeCurrent();
    }

    @Override
    protected void glSwapBuffers() {
        windowSurface.swapBuffers();
    }

    @Override
    protected void glRelease() {
        // The window surface is released before the EglCore it was created from.
        if (windowSurface != null) {
            this.windowSurface.release();
            this.windowSurface = null;
        }

        eglCore.release();
    }

    @Override
    public String getEglVersion() {
        return "EGL v14";
    }
}
