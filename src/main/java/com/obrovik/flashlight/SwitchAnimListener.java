/*
 * Applies each value of the switch's release animation as the switch image's bottom margin,
 * rounded to the nearest pixel, through the owning listener's layout params.
 */
package com.obrovik.flashlight;

import android.animation.ValueAnimator;

class SwitchAnimListener implements ValueAnimator.AnimatorUpdateListener {
    final SwitchTouchListener owner;

    SwitchAnimListener(SwitchTouchListener owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = (float)animation.getAnimatedValue();
        owner.params.bottomMargin = (int)(value + 0.5f);
        owner.activity.switchFg.setLayoutParams(owner.params);
    }
}
