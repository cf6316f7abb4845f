/*
 * Paints the source through a clamped shader into a new ARGB_8888 bitmap of the same size, as a
 * rectangle with RADIUS-pixel corners, so the pixels outside the arcs stay transparent. The source
 * is then recycled, as Picasso expects when a transformation returns a new bitmap.
 */
package com.ixrilor.randomvideochat;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the corners of a bitmap.
 */
public class RoundRectTransform implements Transformation {

    /**
     * Corner radius in raw pixels, applied the same way whatever the bitmap's size or the screen
     * density.
     */
    private static final float RADIUS = 20f;

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        new Canvas(bitmap).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), RADIUS, RADIUS, paint);
        source.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        // A fixed key, so Picasso's cache does not tell results apart by RADIUS.
        return "roundrect";
    }
}
