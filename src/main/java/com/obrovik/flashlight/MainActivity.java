/*
 * Runs the flashlight screen. It sizes the strobe strip, wires the touch, scroll, layout and
 * surface listeners that share its package-visible fields, and holds the camera only between
 * resume and pause. Once permission is held, CameraOpenTask opens the camera on resume. setTorch
 * sets the flash mode and swaps the strip and switch images. Strobing is run reposting itself on
 * the decor view, and it stops when that callback is removed and strobing is cleared.
 */
package com.obrovik.flashlight;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

public class MainActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback, Runnable {
    private static final int CAMERA_REQUEST = 10;
    static final float dimFactor = 0.3f;
    static final float halfFactor = 0.5f;
    private static final float fadeFactor = 0.3f;

    private ImageView strobeBars;
    private BitmapDrawable strobeBarsInactive;
    private BitmapDrawable strobeBarsActive;

    private Drawable switchOffDrawable;
    private Drawable switchOnDrawable;

    private Point screenSize;

    ImageView switchFg;
    HorizontalScrollView strobeScroll;
    View decorView;

    /**
     * Scroll X that counts as level 0; level 9 sits at scrollRange plus this value.
     */
    int scrollMargin;
    /**
     * 0 means a steady torch; 1 to 9 is the number of torch toggles per second while strobing.
     */
    int strobeLevel;

    SurfaceHolder previewHolder;
    Camera camera;
    private CameraOpenTask cameraTask;

    boolean hasPermission;
    /**
     * The last flash mode this activity set, which lets setTorch skip calls that would change
     * nothing.
     */
    private boolean torchOn;
    /**
     * Set on restart, so that resuming with the switch on and no permission asks once more.
     */
    private boolean pendingPermission;
    boolean paused;
    boolean switchOn;
    boolean strobing;
    boolean touching;

    SoundPlayer soundPlayer;
    /**
     * Set in onStop so that the scroll back to level 0 plays no tick sound.
     */
    boolean stopped;

    private void applyBackground() {
        ImageView background = (ImageView)findViewById(R.id.bg);

        if (screenSize.y > 1920) {
            background.setImageResource(R.drawable.bg2560);
        } else {
            background.setImageResource(R.drawable.bg);
        }
    }

    /**
     * Positions already inside minScroll to maxScroll are left alone; anything outside snaps to
     * the nearer bound without animation.
     */
    final void clampScroll(int minScroll, int maxScroll) {
        int scrollX = strobeScroll.getScrollX();

        if (scrollX < minScroll) {
            strobeScroll.scrollTo(minScroll, 0);
        } else if (scrollX > maxScroll) {
            strobeScroll.scrollTo(maxScroll, 0);
        }
    }

    final void setTorch(boolean on) {
        // Does nothing when there is no camera or the torch is already in the requested state, so
        // the images always follow the actual flash mode.
        if (camera != null && on != torchOn) {
            Camera.Parameters camParams = camera.getParameters();
            if (on) {
                camParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                camParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(camParams);

            strobeBars.setImageDrawable(on ? strobeBarsActive : strobeBarsInactive);
            switchFg.setImageDrawable(on ? switchOnDrawable : switchOffDrawable);
            torchOn = on;
        }
    }

    // Sizes the strobe bar strip to about 2.5 screen widths; returns how far it can scroll.
    private int setupStrobeBars() {
        strobeBars = (ImageView)findViewById(R.id.strobeBars);
        strobeBarsInactive = (BitmapDrawable)strobeBars.getDrawable();
        strobeBarsActive = (BitmapDrawable)ContextCompat.getDrawable(this, R.drawable.strobe_bar_active_a);

        int singleBarWidth = strobeBarsInactive.getBitmap().getWidth();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)strobeBars.getLayoutParams();
        double elegibleWidth = screenSize.x * 2.5;
        // The width is 2.5 screens cut to whole bars, plus half a bar, then rounded. With a
        // 1080-pixel screen and 100-pixel bars, 2700 stays 2700 and becomes 2750, so the returned
        // scroll range is 2750 - 1080 = 1670.
        params.width = (int)(elegibleWidth - (elegibleWidth % singleBarWidth) + singleBarWidth / 2d + 0.5);
        strobeBars.setLayoutParams(params);

        return params.width - screenSize.x;
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    final void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA},
                CAMERA_REQUEST);
    }

    /**
     * A RuntimeException from Camera.open becomes null, which CameraOpenTask reports with a toast.
     */
    final Camera openCamera() {
        Camera camera = null;
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
        }
        return camera;
    }

    /**
     * Called both when the camera opens and when the surface is created, because either can happen
     * first.
     */
    final void attachPreview() {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(previewHolder);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    final void releaseCamera() {
        // The torch is switched off before release so that torchOn and the images match a closed
        // camera.
        if (camera != null) {
            camera.stopPreview();
            setTorch(false);
            camera.release();
            camera = null;
        }
    }

    final void startStrobe() {
        // Level 0 lights a steady torch. Otherwise the run loop starts only if it is not already
        // going, so repeated calls never post a second loop.
        if (strobeLevel != 0) {
            if (!strobing) {
                strobing = true;
                this.run();
            }
        } else {
            setTorch(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        screenSize = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(screenSize);

        soundPlayer = new SoundPlayer(this, 4);
        applyBackground();

        int scrollRange = setupStrobeBars();

        Window window = getWindow();
        window.setBackgroundDrawable(null);
        decorView = window.getDecorView();

        switchFg = (ImageView)findViewById(R.id.switchFg);
        TextView strobeNum = (TextView)findViewById(R.id.strobeNum);

        final SurfaceView cameraSurface = (SurfaceView)findViewById(R.id.cameraSurface);
        cameraSurface.getHolder().addCallback(new SurfaceCallback(this));

        scrollMargin = (int)(getResources().getDimension(R.dimen.strobe_scrollMargin) + 0.5f);
        final int maxScroll = scrollRange + scrollMargin;

        strobeScroll = (HorizontalScrollView)findViewById(R.id.strobeScroll);
        // The initial scroll to scrollMargin has to wait for layout, because until then the strip
        // has no width to scroll.
        strobeScroll.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutScrollListener(this));
        strobeScroll.setOnTouchListener(new ScrollTouchListener(this, maxScroll));
        strobeScroll.getViewTreeObserver().addOnScrollChangedListener(new StrobeScrollListener(
                this, scrollRange, maxScroll, strobeNum));

        switchOffDrawable = switchFg.getDrawable();
        switchOnDrawable = ContextCompat.getDrawable(this, R.drawable.switch_active);
        switchFg.setOnTouchListener(new SwitchTouchListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        soundPlayer.release();
    }

    @Override
    protected void onPause() {
        super.onPause();

        releaseCamera();
        paused = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CAMERA_REQUEST: {

                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasPermission = true;
                    cameraTask = new CameraOpenTask(MainActivity.this);
                    cameraTask.execute();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        pendingPermission = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;

        hasPermission = hasCameraPermission();

        if (hasPermission) {
            // Avoids starting a second open while one started by an earlier resume is still
            // running.
            if (cameraTask == null || cameraTask.getStatus() != AsyncTask.Status.RUNNING) {
                cameraTask = new CameraOpenTask(MainActivity.this);
                cameraTask.execute();
            }
        } else if (switchOn && pendingPermission) {
            pendingPermission = false;
            requestCameraPermission();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        strobeScroll.scrollTo(scrollMargin, 0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Sticky immersive mode is reapplied on every focus gain, because the system can clear
            // these flags.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    public void run() {
        // Each pass flips the torch and reposts itself; at level 4 that is one toggle every 250
        // ms.
        if (strobing) {
            setTorch(!torchOn);
            decorView.postDelayed(this, 1000 / strobeLevel);
        }
    }
}
