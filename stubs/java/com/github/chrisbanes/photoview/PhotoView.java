// Stand-in for the PhotoView library's view: an ImageView that reports taps falling outside the
// rectangle where its picture is drawn (no zoom or pan).
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private OnOutsidePhotoTapListener outsidePhotoTapListener;
    private float downX, downY;

    /**
     * Only this constructor exists, unlike the library's view, which can also be built from layout
     * attributes.
     */
    public PhotoView(Context context) {
        super(context);
    }

    public void setOnOutsidePhotoTapListener(OnOutsidePhotoTapListener listener) {
        outsidePhotoTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            boolean tap = Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop;
            if (tap && outsidePhotoTapListener != null && !onPhoto(event.getX(), event.getY())) {
                outsidePhotoTapListener.onOutsidePhotoTap(this);
            }
        }
        return true;
    }

    // The picture is drawn at its bounds mapped by the image matrix, inside the padding.
    private boolean onPhoto(float x, float y) {
        Drawable drawable = getDrawable();
        if (drawable == null) return false;
        RectF rect = new RectF(drawable.getBounds());
        getImageMatrix().mapRect(rect);
        rect.offset(getPaddingLeft(), getPaddingTop());
        return rect.contains(x, y);
    }
}
