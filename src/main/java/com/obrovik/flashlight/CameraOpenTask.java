/*
 * Opens the camera off the main thread, then on the main thread either releases it if the activity
 * paused meanwhile, or starts the preview and resumes the light if the switch is on.
 */
package com.obrovik.flashlight;

import android.hardware.Camera;
import android.os.AsyncTask;
import android.widget.Toast;

class CameraOpenTask extends AsyncTask<Void, Void, Camera> {
    final MainActivity activity;

    CameraOpenTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Camera doInBackground(Void... params) {
        return activity.openCamera();
    }

    @Override
    protected void onPostExecute(Camera camera) {
        activity.camera = camera;
        // onPause's own release may have run before this camera existed, so the release must
        // happen here.
        if (activity.paused) {
            activity.releaseCamera();
        } else {
            if (activity.camera != null) {
                activity.attachPreview();
                activity.camera.startPreview();

                if (activity.switchOn) {
                    activity.startStrobe();
                }
            } else {
                Toast.makeText(activity, "Couldn't open camera. Is it already in use?",
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
