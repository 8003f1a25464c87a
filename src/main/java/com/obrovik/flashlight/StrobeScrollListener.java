/*
 * Turns the strobe strip's scroll position into a strobe level from 0 to 9 and shows it in the
 * label. A position past either end plays an edge sound once and, when no finger is down, snaps
 * back. A level change plays a tick unless the activity has just stopped, and then starts or ends
 * the activity's strobe loop.
 */
package com.obrovik.flashlight;

import android.view.ViewTreeObserver;
import android.widget.TextView;

class StrobeScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    final MainActivity activity;
    final int scrollRange;
    final int endOffset;
    final double stepWidth;
    final int maxLevel;
    final TextView label;

    boolean edgeSoundPlayed;

    StrobeScrollListener(MainActivity activity, int scrollRange, int endOffset, TextView label) {
        this.activity = activity;
        this.scrollRange = scrollRange;
        this.endOffset = endOffset;
        this.label = label;

        maxLevel = 9;
        // Splits the scroll range into nine equal steps, so the far end gives exactly level 9.
        stepWidth = scrollRange / (double)maxLevel;

        edgeSoundPlayed = false;
    }

    @Override
    public void onScrollChanged() {
        int scroll = activity.strobeScroll.getScrollX();
        int lvl;

        if (scroll < activity.scrollMargin || scroll > endOffset) {
            if (!edgeSoundPlayed) {
                activity.soundPlayer.play(R.raw.strobe_end, MainActivity.dimFactor);
                edgeSoundPlayed = true;
            }

            // While the finger is still down the overscroll stays put, and the level below is
            // clamped instead.
            if (!activity.touching) {
                activity.clampScroll(activity.scrollMargin, endOffset);
                return;
            }
        } else {
            edgeSoundPlayed = false;
        }

        // Map the scroll position onto a strobe level from 0 to maxLevel.
        lvl = (int)((scroll - activity.scrollMargin) / stepWidth);
        // With scrollMargin 40 and a 900-pixel range, stepWidth is 100, so scroll 390 gives level
        // 3. Overscroll while touching gives values outside 0 to 9, which are clamped here.
        if (lvl < 0) {
            lvl = 0;
        } else if (lvl > maxLevel) {
            lvl = maxLevel;
        }

        // Resetting stopped right after means that only the first scroll event following onStop
        // skips the tick.
        if (!activity.stopped && lvl != activity.strobeLevel) {
            activity.soundPlayer.play(R.raw.strobe, MainActivity.dimFactor);
        }
        activity.stopped = false;

        activity.strobeLevel = lvl;
        label.setText(String.valueOf(lvl));

        if (activity.switchOn && !activity.strobing && lvl != 0) {
            activity.strobing = true;
            activity.run();
        } else if (lvl == 0 && activity.strobing) {
            activity.decorView.removeCallbacks(activity);
            activity.strobing = false;
            activity.setTorch(activity.switchOn);
        }
    }
}
