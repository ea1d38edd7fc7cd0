/*
 * An image view that turns about its own centre once a second, without end, from startLoading
 * until stopLoading.
 */
package com.commonlib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

// the loading page's spinner: its image turns while loading
public class CommonLoadingView extends ImageView {

    public CommonLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startLoading() {
        // Pivoting at half the view's own width and height makes it turn in place.
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        // It repeats until stopLoading clears it, and a new startLoading replaces any running
        // turn.
        rotate.setRepeatCount(Animation.INFINITE);
        // A linear pace keeps the speed steady instead of slowing at the end of each turn.
        rotate.setInterpolator(new LinearInterpolator());
        startAnimation(rotate);
    }

    public void stopLoading() {
        clearAnimation();
    }
}
