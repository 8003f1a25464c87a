/*
 * Drives the vertical light switch by dragging. The tracked finger moves the switch image's bottom
 * margin between its resting and maximum values, and crossing the midpoint toggles the activity's
 * switch state with a click. Turning on either requests camera permission or starts the light,
 * while turning off cancels the strobe and the torch. On release the switch animates to the end
 * that matches its state.
 */
package com.obrovik.flashlight;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

class SwitchTouchListener implements View.OnTouchListener {
    final MainActivity activity;
    private int pointerId;
    private float lastY;

    private float minMargin;
    private float midMargin;
    private float maxMargin;
    long animDuration;

    RelativeLayout.LayoutParams params;
    private ValueAnimator animator;

    SwitchTouchListener(MainActivity activity) {
        this.activity = activity;
        pointerId = MotionEvent.INVALID_POINTER_ID;

        // The layout's initial bottom margin serves as the off position, so this must run after
        // the view is inflated.
        minMargin = ((RelativeLayout.LayoutParams)activity.switchFg.getLayoutParams()).bottomMargin;
        maxMargin = activity.getResources().getDimension(R.dimen.switch_max_bottomMargin);
        // With a minimum of 20 and a maximum of 120 the midpoint is 70, and any margin above 70
        // counts as on.
        midMargin = (minMargin + maxMargin) / 2;

        animDuration = activity.getResources().getInteger(R.integer.switch_anim_dur);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int actionMasked = event.getActionMasked();
        int pointerIndex;
        int clampedY;

        switch (actionMasked & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                pointerId = event.getPointerId(0);
                // Stops a release animation that would still move the switch under the finger.
                if (animator != null) {
                    animator.cancel();
                }
                lastY = event.getY(0);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float rawY = event.getY(event.findPointerIndex(pointerId));
                float curMargin;

                params = (RelativeLayout.LayoutParams)v.getLayoutParams();
                // getY is relative to the view, which moves with the margin. So lastY - rawY is
                // how far the finger has drifted from the point it first grabbed, and adding that
                // to the current margin keeps that point under the finger.
                curMargin = params.bottomMargin + lastY - rawY;

                if (curMargin < minMargin) {
                    clampedY = (int)(minMargin + 0.5f);
                } else if (curMargin > maxMargin) {
                    clampedY = (int)(maxMargin + 0.5f);
                } else {
                    clampedY = (int)(curMargin + 0.5f);
                }

                params.bottomMargin = clampedY;
                v.setLayoutParams(params);

                if (params.bottomMargin > midMargin) {
                    if (!activity.switchOn) {
                        activity.switchOn = true;
                        activity.soundPlayer.play(R.raw.switch_sound, MainActivity.halfFactor);

                        // Without permission the light starts later, once
                        // onRequestPermissionsResult opens the camera and CameraOpenTask sees
                        // switchOn.
                        if (!activity.hasPermission) {
                            activity.requestCameraPermission();
                        } else {
                            activity.startStrobe();
                        }
                    }
                } else {
                    if (activity.switchOn) {
                        activity.switchOn = false;
                        activity.soundPlayer.play(R.raw.switch_sound, MainActivity.halfFactor);

                        // Removing the queued run stops the strobe loop, and clearing strobing
                        // lets a later startStrobe begin a new one.
                        activity.decorView.removeCallbacks(activity);
                        activity.strobing = false;
                        activity.setTorch(false);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                params = (RelativeLayout.LayoutParams)v.getLayoutParams();
                // A switch let go halfway settles at the end for the side of the midpoint it was
                // on.
                animator = ValueAnimator.ofFloat(params.bottomMargin,
                        activity.switchOn ? maxMargin : minMargin);
                animator.setDuration(animDuration);
                animator.addUpdateListener(new SwitchAnimListener(this));
                animator.start();

                pointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // Hand tracking over to the remaining pointer.
                pointerIndex = event.getActionIndex();
                if (event.getPointerId(pointerIndex) == pointerId) {
                    // The lifted pointer was the tracked one, so the other of indices 0 and 1
                    // takes over, and lastY restarts from its position to avoid a jump.
                    pointerIndex = pointerIndex == 0 ? 1 : 0;
                    pointerId = event.getPointerId(pointerIndex);
                    lastY = event.getY(pointerIndex);
                }
                break;
            }
        }
        return true;
    }
}
