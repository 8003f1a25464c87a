package com.obrovik.flashlight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class LFHorizontalScrollView extends HorizontalScrollView {

    public LFHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Slows flings down to a quarter of their velocity.
    @Override
    public void fling (int velocityX) {
        // Adding 0.5 before the cast rounds positive velocities; negative ones move toward zero,
        // e.g. -9 becomes -1.
        super.fling((int)(velocityX / 4f + 0.5f));
    }
}
