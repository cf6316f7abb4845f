// Stand-in for the AVLoadingIndicatorView library's view: builds the Indicator named by
// app:indicatorName, paints it in app:indicatorColor and animates it while it is on screen.
package com.wang.avi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {

    private Indicator indicator;

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attrs live in the app's own R (stubs/res/values/attrs.xml), so look their ids up by name.
        TypedArray a = obtain(context, attrs, "indicatorName");
        String name = a.getString(0);
        a.recycle();
        // Without app:indicatorName no indicator is made and nothing is drawn, unlike the library,
        // which falls back to a ball-pulse indicator.
        if (name == null) return;
        try {
            // The name must be a full class name, and a bad one throws; the library also takes a
            // bare name from its indicators package and only logs a failure.
            indicator = (Indicator) Class.forName(name).newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("no indicator " + name, e);
        }
        a = obtain(context, attrs, "indicatorColor");
        indicator.setColor(a.getColor(0, Color.WHITE));
        a.recycle();
        indicator.setCallback(this);
    }

    private static TypedArray obtain(Context context, AttributeSet attrs, String attr) {
        int id = context.getResources().getIdentifier(attr, "attr", context.getPackageName());
        return context.obtainStyledAttributes(attrs, new int[]{id});
    }

    private void update() {
        if (indicator == null) return;
        if (isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE) indicator.start();
        else indicator.stop();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (indicator != null) indicator.stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        update();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        update();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (indicator != null) {
            indicator.setBounds(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == indicator || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (indicator != null) indicator.draw(canvas);
    }
}
