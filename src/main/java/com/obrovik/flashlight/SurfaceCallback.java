/*
 * Keeps the activity's preview holder current. When the surface is created, the holder is stored
 * and attached to any open camera. When the surface is destroyed, the stored holder is cleared.
 */
package com.obrovik.flashlight;

import android.view.SurfaceHolder;

class SurfaceCallback implements SurfaceHolder.Callback {

    final MainActivity activity;

    SurfaceCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // no-op
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        activity.previewHolder = holder;
        activity.attachPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        activity.previewHolder = null;
    }
}
