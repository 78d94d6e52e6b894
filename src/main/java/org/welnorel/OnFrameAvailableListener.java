/*
 * Forwards each SurfaceTexture frame-available callback to native code, along with a pointer that
 * callers store through setNativePtr.
 */
package org.welnorel;

import android.graphics.SurfaceTexture;

public class OnFrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {

    private long nativePtr;

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
       // The pointer is passed as stored when the callback fires, so native code receives 0 if
       // setNativePtr has not yet run.
       nativeOnFrameAvailable(surfaceTexture , nativePtr);
    }

    public native void nativeOnFrameAvailable(SurfaceTexture surfaceTexture , long ptr);


    public long getNativePtr() {
        return nativePtr;
    }

    public void setNativePtr(long nativePtr) {
        this.nativePtr = nativePtr;
    }
}
