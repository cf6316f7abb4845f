/*
 * Swaps the toggle's arrow drawable for a subclass that can paint a badge. Three setters change
 * that drawable's paints or flag and then invalidate it, so the icon redraws with the change.
 * Colours live on the drawable's Paint objects, so they persist across redraws. Nothing is painted
 * until setBadgeEnabled(true) is called.
 */
package com.ixrilor.randomvideochat;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;

/**
 * Drawer toggle whose arrow icon can carry a badge: while enabled, a dot in the badge colour with a
 * ring in the badge text colour is drawn on the icon's top right corner.
 */
public class BadgeDrawerToggle extends ActionBarDrawerToggle {

    /**
     * The same object is handed to setDrawerArrowDrawable, so the setters below reach the icon
     * that is actually drawn.
     */
    private final BadgeDrawerArrowDrawable badgeDrawable;

    public BadgeDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        badgeDrawable = new BadgeDrawerArrowDrawable(activity);
        setDrawerArrowDrawable(badgeDrawable);
    }

    public void setBadgeColor(int color) {
        badgeDrawable.backgroundPaint.setColor(color);
        badgeDrawable.invalidateSelf();
    }

    public void setBadgeTextColor(int color) {
        badgeDrawable.textPaint.setColor(color);
        badgeDrawable.invalidateSelf();
    }

    public void setBadgeEnabled(boolean enabled) {
        badgeDrawable.enabled = enabled;
        badgeDrawable.invalidateSelf();
    }

    private static class BadgeDrawerArrowDrawable extends DrawerArrowDrawable {

        final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean enabled = false;

        BadgeDrawerArrowDrawable(Activity activity) {
            super(activity);
            // STROKE turns the second circle into an outline only; the fill comes from
            // backgroundPaint, which keeps the default FILL style.
            textPaint.setStyle(Paint.Style.STROKE);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            if (enabled) {
                // The radius is a fifth of the width. For example, a 40 px wide icon gives 8 px,
                // centred 8 px in from the right and top edges, so the dot touches both edges.
                float radius = getBounds().width() / 5f;
                float x = getBounds().right - radius;
                float y = getBounds().top + radius;
                // The fill is drawn first and the outline on top, so the ring stays visible over
                // the dot.
                canvas.drawCircle(x, y, radius, backgroundPaint);
                canvas.drawCircle(x, y, radius, textPaint);
            }
        }
    }
}
