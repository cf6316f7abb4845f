/*
 * Draws 50 rounded vertical bars for the loading-indicator library and animates each bar's scale
 * on its own. onCreateAnimators makes one endlessly repeating animator per bar, going 1 → 0.4 → 1.
 * Each has a random duration of 400–1599 ms and a random start delay of 300–1299 ms. Every update
 * writes the bar's value into scaleFloats and requests a redraw. draw reads scaleFloats to size
 * each bar around its slot centre.
 */
package com.ixrilor.randomvideochat;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.wang.avi.Indicator;

import java.util.ArrayList;

public class CustomIndicatorLinesLong extends Indicator {

    public static final float SCALE = 1.0f;
    final int lines = 50;
    /**
     * Shared state: written by the animator listeners and read by draw, one entry per bar.
     */
    float[] scaleFloats = new float[lines];

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // The width holds the bars and the gaps between and around them, one slot each: with
        // width 101, bar 0 is centred at 1.5 and bar 49 at 99.5.
        float translateX = getWidth()/(2f * lines + 1);
        float translateY = getHeight()/2;
        for (int i = 0; i < lines; i++) {
            canvas.save();
            canvas.translate(translateX * (2 * i + 2) - translateX/2, translateY);
            // Scaling both axes around the bar's centre makes a bar shrink in width as well as
            // height.
            canvas.scale(scaleFloats[i], scaleFloats[i]);
            // Each bar is one slot wide and spans 0.4 of the view height above and below centre,
            // so 80% of the height at full scale.
            RectF rectF = new RectF(-translateX/2, -getHeight()/2.5f, translateX/2, getHeight()/2.5f);
            canvas.drawRoundRect(rectF, 5, 5, paint);
            canvas.restore();
        }

    }

    @Override
    public ArrayList<ValueAnimator> onCreateAnimators() {
        ArrayList<ValueAnimator> animators = new ArrayList<>();
        final long[] durations = new long[lines];
        final long[] delays = new long[lines];
        for (int i = 0; i < lines; i++) {
            durations[i] = (int) (400 + Math.random()*1200);
            delays[i] = (int) (300 + Math.random()*1000);
            final int index = i;
            // Reset to full size so every bar draws at scale 1 while it waits out its start delay.
            scaleFloats[i] = 1;

            ValueAnimator scaleAnim = ValueAnimator.ofFloat(1, 0.4f, 1);
            scaleAnim.setDuration(durations[i]);
            scaleAnim.setRepeatCount(ValueAnimator.INFINITE);
            scaleAnim.setStartDelay(delays[i]);
            addUpdateListener(scaleAnim, new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scaleFloats[index] = (Float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
            animators.add(scaleAnim);
        }
        return animators;
    }
}
