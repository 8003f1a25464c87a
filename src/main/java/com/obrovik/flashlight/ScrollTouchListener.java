/*
 * Records on the activity whether a finger is on the strobe strip. When the finger lifts or the
 * gesture is cancelled, it snaps any overscroll back between scrollMargin and the scroll limit.
 */
package com.obrovik.flashlight;

import android.view.MotionEvent;
import android.view.View;

class ScrollTouchListener implements View.OnTouchListener {
    final MainActivity activity;
    final int scrollLimit;

    ScrollTouchListener(MainActivity activity, int scrollLimit) {
        this.activity = activity;
        this.scrollLimit = scrollLimit;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int actionMasked = event.getActionMasked();

        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN: {
                activity.touching = true;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                activity.touching = false;
                activity.clampScroll(activity.scrollMargin, scrollLimit);
                break;
            }
        }
        // Returning false leaves the event to the scroll view, so it still scrolls and flings.
        return false;
    }
}
