/*
 * Scrolls the strobe strip to scrollMargin, which is level 0, once the first layout is done. It
 * then unregisters itself so that later layouts keep the user's scroll position.
 */
package com.obrovik.flashlight;

import android.view.ViewTreeObserver;

class LayoutScrollListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final MainActivity activity;

    LayoutScrollListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        activity.strobeScroll.scrollTo(activity.scrollMargin, 0);
        activity.strobeScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
