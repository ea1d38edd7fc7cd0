/*
 * A text view that counts from one whole number to another over one second. Each animation frame
 * writes the current value as the text, so it moves up or down by whole steps until it rests on
 * the target.
 */
package com.velrozo.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

// a number that scrolls from one whole value to another
public class ScrollingDigitalAnimation extends TextView {

    public ScrollingDigitalAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void scrollNumber(String from, String to) {
        // Both strings must be whole numbers apart from surrounding spaces, or parseInt throws
        // NumberFormatException. For example, " 100" to "200" counts up, and a larger from counts
        // down.
        ValueAnimator animator = ValueAnimator.ofInt(Integer.parseInt(from.trim()), Integer.parseInt(to.trim()));
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setText(String.valueOf(animation.getAnimatedValue()));
            }
        });
        // Each call starts its own animator, with nothing tying it to earlier ones.
        animator.start();
    }
}
