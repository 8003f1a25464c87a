/*
 * Robolectric tests that drive MainActivity through touch input and lifecycle changes and check
 * the torch, the switch, the strobe strip, the sounds and the camera permission flow. Each test
 * calls start() first, because every other helper reads the activity it builds. Assertions read
 * the activity's fields (camera, switchFg, strobeScroll, soundPlayer, switchOn) and Robolectric
 * shadows. A test gets a Camera only after openCamera() drains the held task work, and it sees
 * playbacks only after loadSounds() marks the sounds loaded.
 */
package com.obrovik.flashlight;

import static android.hardware.Camera.Parameters.FLASH_MODE_OFF;
import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.OverScroller;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts MainActivity as the system would. CameraOpenTask's background work waits in a queue until
 * openCamera() runs it, and frame() does for the strip what each drawn frame does.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Filled by the executor installed in queueBackgroundTasks; JUnit builds a new test instance
     * per test, so no task carries over between tests.
     */
    private final List<Runnable> backgroundTasks = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void queueBackgroundTasks() {
        // Installed in @Before so it is already in place when start() builds the activity, and any
        // task launched during setup lands in the list instead of running.
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks::add);
    }

    private void start(boolean permission) {
        // The grant must come before setup(), since the activity checks the permission while it is
        // created and resumed.
        if (permission) {
            grantCamera();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        frame();
    }

    private static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private Camera openCamera() {
        // Runs tasks in the order they were queued; the loop also picks up any task added while
        // another runs.
        while (!backgroundTasks.isEmpty()) {
            backgroundTasks.remove(0).run();
        }
        // Runs main-looper work that is already due, such as a task's result posted back from its
        // background work, without advancing time. The return is null when the open failed or the
        // activity no longer keeps the camera.
        idle(0);
        return activity.camera;
    }

    private void frame() {
        // dispatchOnScrollChanged is hidden API, so it is reached by reflection; it fires the
        // observer's scroll-changed listeners without a draw pass.
        ReflectionHelpers.callInstanceMethod(activity.strobeScroll.getViewTreeObserver(),
                "dispatchOnScrollChanged");
    }

    private void idle(long millis) {
        // Advances the paused main looper's clock and runs every message due by then, so idle(0)
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Pointer i has the id firstId + i and the height ys[i].
    private static void touch(View view, int action, int firstId, float... ys) {
        // For pointer actions the caller passes the pointer index already shifted into the action
        // bits (see the second-finger test); x is left at 0.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ys.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ys.length];
        for (int i = 0; i < ys.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = firstId + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].y = ys[i];
        }
        // Times, meta and button state, device, edge flags, source and flags are all 0; x and y
        // precision are 1.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ys.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    // Grabs the switch at y 0 and moves the finger by y: the switch's margin follows by -y.
    private void dragSwitch(float y, boolean release) {
        // Example: dragSwitch(-200) would move the margin from 40 to 240, but the tests read 160,
        // the clamped top end.
        touch(activity.switchFg, ACTION_DOWN, 0, 0);
        touch(activity.switchFg, ACTION_MOVE, 0, y);
        // Without ACTION_UP the switch stays where it was dragged, so tests can read the margin
        // and torch mid-drag.
        if (release) {
            touch(activity.switchFg, ACTION_UP, 0, y);
        }
    }

    private int switchMargin() {
        // Assumes switchFg sits in a RelativeLayout.
        return ((RelativeLayout.LayoutParams)activity.switchFg.getLayoutParams()).bottomMargin;
    }

    // Moves the strip to a level's position with a finger on it.
    private void scrollToLevel(double level) {
        // The finger goes down first so the strip counts as held, which changes how out-of-range
        // positions are handled.
        touch(activity.strobeScroll, ACTION_DOWN, 0, 0);
        activity.strobeScroll.scrollTo(position(level), 0);
        frame();
    }

    // Level 0 sits at scrollMargin (48) and level 9 at maxScroll (strip 816 - screen 320 + 48).
    private int position(double level) {
        // Rounding up keeps the pixel at or past the exact level point, so the level reads whole:
        // level 3 gives 48 + 165.33, ceil 214; level 0.99 gives 102.56, ceil 103, still shown as
        // "0".
        return (int)Math.ceil(48 + level * (816 - 320) / 9);
    }

    private void releaseStrip() {
        touch(activity.strobeScroll, ACTION_UP, 0, 0);
        // The frame applies the release, so a strip left past its range snaps back.
        frame();
    }

    private String label() {
        return ((TextView)activity.findViewById(R.id.strobeNum)).getText().toString();
    }

    private static int imageOf(View view) {
        // Compares drawables by the resource id they were created from.
        return shadowOf(((ImageView)view).getDrawable()).getCreatedFromResId();
    }

    private ShadowSoundPool sounds() {
        // Reads the private pool field; it is null after destroy, so this helper fails after that
        // point.
        return shadowOf((SoundPool)ReflectionHelpers.getField(activity.soundPlayer, "pool"));
    }

    private int played(int sound) {
        return sounds().getResourcePlaybacks(sound).size();
    }

    private void loadSounds() {
        // Playbacks are recorded only for loaded sounds, so tests that count them call this first.
        for (int sound : new int[] {R.raw.switch_sound, R.raw.strobe, R.raw.strobe_end}) {
            sounds().notifyResourceLoaded(sound, true);
        }
    }

    private static String flashMode(Camera camera) {
        return camera.getParameters().getFlashMode();
    }

    private ShadowActivity.PermissionsRequest lastRequest() {
        // Tests compare this object by identity to tell whether a new request was made.
        return shadowOf(activity).getLastRequestedPermission();
    }

    // Job 1.
    @Test
    public void launchShowsStripAtLevelZeroWithSwitchOff() {
        start(false);

        assertEquals(R.drawable.bg, imageOf(activity.findViewById(R.id.bg)));
        // 2.5 screen widths of 320 px are 25 whole bars of 32 px; half a bar is added.
        assertEquals(816, activity.findViewById(R.id.strobeBars).getWidth());
        assertEquals(48, activity.strobeScroll.getScrollX());
        assertEquals("0", label());
        assertEquals(R.drawable.switch_inactive, imageOf(activity.switchFg));

        // The immersive flags are checked only after window focus; the mask ignores any other
        // visibility bits.
        controller.windowFocusChanged(true);
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(immersive, activity.decorView.getSystemUiVisibility() & immersive);
    }

    @Test
    @Config(qualifiers = "w400dp-h2000dp")
    public void tallScreenGetsLargeBackground() {
        start(false);
        // The 2000dp-tall qualifier selects bg2560 instead of bg.
        assertEquals(R.drawable.bg2560, imageOf(activity.findViewById(R.id.bg)));
    }

    // Job 2.
    @Test
    public void draggingSwitchUpLightsTorchAndDownTurnsItOff() {
        start(true);
        Camera camera = openCamera();
        loadSounds();

        dragSwitch(-200, false);
        // The torch, images and sound follow the margin while the finger is still down, not only
        // on release.
        assertEquals(160, switchMargin());
        assertEquals(FLASH_MODE_TORCH, flashMode(camera));
        assertEquals(R.drawable.switch_active, imageOf(activity.switchFg));
        assertEquals(R.drawable.strobe_bar_active_a, imageOf(activity.findViewById(R.id.strobeBars)));
        assertEquals(0.5f, sounds().getResourcePlaybacks(R.raw.switch_sound).get(0).leftVolume, 0);

        // y 200 from the down at 0 would take the margin to -160, clamped to 40; the flip back
        // plays the switch sound a second time.
        touch(activity.switchFg, ACTION_MOVE, 0, 200);
        assertEquals(40, switchMargin());
        assertEquals(FLASH_MODE_OFF, flashMode(camera));
        assertEquals(R.drawable.switch_inactive, imageOf(activity.switchFg));
        assertEquals(2, played(R.raw.switch_sound));
    }

    @Test
    public void switchFlipsPastMidpointAndSettlesAtItsEnd() {
        start(true);
        // Read from resources so idle() covers the whole settle animation.
        int duration = activity.getResources().getInteger(R.integer.switch_anim_dur);

        // Margins 40 and 160 give a midpoint of 100.
        dragSwitch(-61, true);
        assertTrue(activity.switchOn);
        idle(duration);
        assertEquals(160, switchMargin());

        dragSwitch(60, true);
        assertFalse(activity.switchOn);
        idle(duration);
        assertEquals(40, switchMargin());
    }

    @Test
    public void switchWithoutPermissionAsksForCamera() {
        start(false);

        dragSwitch(-200, true);
        // The switch still reads on although no camera is open yet.
        assertTrue(activity.switchOn);
        assertNull(activity.camera);
        assertEquals(Manifest.permission.CAMERA, lastRequest().requestedPermissions[0]);
    }

    @Test
    public void liftingTrackingFingerHandsOverToTheOther() {
        start(true);

        touch(activity.switchFg, ACTION_DOWN, 0, 50);
        // Second finger, id 1 at y 80, goes down at pointer index 1.
        touch(activity.switchFg, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 50, 80);
        // No index bits means index 0, so finger id 0 lifts and tracking moves to id 1 at y 80.
        touch(activity.switchFg, MotionEvent.ACTION_POINTER_UP, 0, 50, 80);
        // This event carries only pointer id 1: 80 to 30 is a move of -50, so the margin goes from
        // 40 to 90.
        touch(activity.switchFg, ACTION_MOVE, 1, 30);
        assertEquals(40 + 80 - 30, switchMargin());
    }

    // Job 3.
    @Test
    public void resumeWithPermissionOpensCameraAndStartsPreview() {
        start(true);
        SurfaceView surface = activity.findViewById(R.id.cameraSurface);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The surface's creation is delivered by calling each callback the activity registered,
        // before the camera opens.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        Camera camera = openCamera();
        assertSame(holder, shadowOf(camera).getPreviewDisplay());
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void grantAfterRequestOpensCameraAndLightsTorch() {
        start(false);
        dragSwitch(-200, true);

        // Granted before the result arrives, so a permission check made while handling it passes.
        grantCamera();
        activity.onRequestPermissionsResult(lastRequest().requestCode,
                lastRequest().requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Camera camera = openCamera();
        assertEquals(FLASH_MODE_TORCH, flashMode(camera));

        // Later drags light the torch without asking again.
        dragSwitch(200, true);
        dragSwitch(-200, true);
        assertEquals(FLASH_MODE_TORCH, flashMode(camera));
    }

    @Test
    public void denialOrEmptyResultLeavesItDark() {
        start(false);
        dragSwitch(-200, true);

        // A denial and an empty result array both leave no camera, so openCamera() returns null.
        activity.onRequestPermissionsResult(lastRequest().requestCode,
                lastRequest().requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(lastRequest().requestCode,
                lastRequest().requestedPermissions, new int[0]);
        assertNull(openCamera());
    }

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class CameraInUse extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Makes every open() fail as when another client holds the camera, so the activity's
            // failure path runs.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = CameraInUse.class)
    public void noCameraShowsToast() {
        start(true);
        assertNull(openCamera());
        assertEquals("Couldn't open camera. Is it already in use?", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void returningFromStopWithSwitchOnAsksAgain() {
        start(false);
        dragSwitch(-200, true);
        ShadowActivity.PermissionsRequest request = lastRequest();

        // A pause and resume alone makes no new request; only a return through stop and restart
        // does.
        controller.pause().resume();
        assertSame(request, lastRequest());
        controller.pause().stop().restart().start().resume();
        assertNotSame(request, lastRequest());
    }

    // Job 4.
    @Test
    public void scrollingStripPicksLevelWithTick() {
        start(false);
        loadSounds();

        scrollToLevel(3);
        assertEquals("3", label());
        assertEquals(1, played(R.raw.strobe));
        // 3.5 is still level 3, so no second tick: the tick plays only when the level changes.
        scrollToLevel(3.5);
        assertEquals(1, played(R.raw.strobe));
        scrollToLevel(9);
        assertEquals("9", label());
        scrollToLevel(0.99);
        assertEquals("0", label());
    }

    @Test
    public void leavingRangePlaysEdgeSoundOnceAndClamps() {
        start(false);
        loadSounds();

        // position(9.5) is 572, past level 9's 544; the label stays 9 while the held strip keeps
        // its overscroll.
        scrollToLevel(9.5);
        assertEquals("9", label());
        activity.strobeScroll.scrollBy(10, 0);
        // A second out-of-range frame still counts one edge sound.
        frame();
        assertEquals(1, played(R.raw.strobe_end));
        assertEquals(position(9.5) + 10, activity.strobeScroll.getScrollX());
        releaseStrip();
        // Release snaps to 544.
        assertEquals(position(9), activity.strobeScroll.getScrollX());

        // Without a finger, e.g. in a fling, the strip snaps back at once.
        activity.strobeScroll.scrollTo(0, 0);
        // A new exit from range plays the edge sound again.
        frame();
        assertEquals(2, played(R.raw.strobe_end));
        assertEquals(48, activity.strobeScroll.getScrollX());
    }

    @Test
    public void flingRunsAtAQuarterOfItsVelocity() {
        start(false);

        // fling(4000) is expected to leave the OverScroller at 1000 px/s, give or take 1.
        activity.strobeScroll.fling(4000);
        OverScroller scroller = ReflectionHelpers.getField(activity.strobeScroll, "mScroller");
        assertEquals(1000, scroller.getCurrVelocity(), 1);
    }

    // Job 5. Each restart comes at once, so a tick left queued would toggle twice with the new one.
    @Test
    public void strobeTogglesTorchAtLevelRateAndGoesSteadyAtZero() {
        start(true);
        Camera camera = openCamera();
        // Level 2 gives the 500 ms period that the idles below step across.
        scrollToLevel(2);

        dragSwitch(-200, true);
        assertEquals(FLASH_MODE_TORCH, flashMode(camera));
        idle(499);
        assertEquals(FLASH_MODE_TORCH, flashMode(camera));
        idle(1);
        assertEquals(FLASH_MODE_OFF, flashMode(camera));

        scrollToLevel(0);
        assertEquals(FLASH_MODE_TORCH, flashMode(camera));
        scrollToLevel(2);
        idle(500);
        assertEquals(FLASH_MODE_TORCH, flashMode(camera));

        dragSwitch(200, true);
        assertEquals(FLASH_MODE_OFF, flashMode(camera));
        dragSwitch(-200, true);
        assertEquals(FLASH_MODE_TORCH, flashMode(camera));
        idle(500);
        assertEquals(FLASH_MODE_OFF, flashMode(camera));
        // Off, then 500 ms later still off: no tick stays queued after the switch goes off.
        dragSwitch(200, true);
        idle(500);
        assertEquals(FLASH_MODE_OFF, flashMode(camera));
    }

    // Job 6.
    @Test
    public void pauseReleasesCameraAlsoFromLateTask() {
        start(true);
        Camera camera = openCamera();
        dragSwitch(-200, true);

        // Pause both releases the camera and leaves its flash off.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(FLASH_MODE_OFF, flashMode(camera));

        // Resumed and paused again before its task runs, the activity ends with no camera when the
        // late task finishes.
        controller.resume().pause();
        assertNull(openCamera());
    }

    @Test
    public void stopResetsStripWithoutTickAndDestroyReleasesSounds() {
        start(false);
        loadSounds();
        scrollToLevel(3);
        releaseStrip();

        // Stop puts the strip back at level 0 without a tick; the strobe count stays at the 1 from
        // level 3.
        controller.pause().stop();
        frame();
        assertEquals(48, activity.strobeScroll.getScrollX());
        assertEquals("0", label());
        assertEquals(1, played(R.raw.strobe));

        controller.destroy();
        assertNull(ReflectionHelpers.getField(activity.soundPlayer, "pool"));
    }

    // Job 7.
    @Test
    public void soundPlaysOnlyAfterSuccessfulLoad() {
        start(false);

        // Nothing is loaded yet, so the level change plays nothing.
        scrollToLevel(1);
        assertFalse(sounds().wasResourcePlayed(R.raw.strobe));
        sounds().notifyResourceLoaded(R.raw.strobe, true);
        // strobe_end fails to load, so going out of range at level 10 stays silent.
        sounds().notifyResourceLoaded(R.raw.strobe_end, false);
        scrollToLevel(2);
        scrollToLevel(10);
        assertTrue(sounds().wasResourcePlayed(R.raw.strobe));
        assertFalse(sounds().wasResourcePlayed(R.raw.strobe_end));
    }
}
