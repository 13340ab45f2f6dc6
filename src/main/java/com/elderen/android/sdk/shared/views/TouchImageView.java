/*
 * Shows an image scaled to fit the view and lets the user pinch to zoom between fit and maxZoom,
 * drag while zoomed, and double-tap to fit again. The gesture listeners only change zoom and
 * zoomMatrix, which hold the user's scale and pan. apply then combines the fit matrix with them,
 * pushes the image back so no gap opens at an edge, stores that correction in zoomMatrix and sets
 * the result as the image matrix. A new drawable, a size change or a double tap each lead to
 * apply.
 */
package com.elderen.android.sdk.shared.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image fitted into the view that the user zooms with two fingers (up to the maximum zoom),
 * moves with one while zoomed, and fits again with a double tap.
 */
public class TouchImageView extends AppCompatImageView {
    /**
     * The user's zoom and pan, applied on top of the fit in view coordinates. apply adds its edge
     * correction here too, so later drags start from where the image really is.
     */
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Total user zoom, 1 at fit; onScale keeps it between 1 and maxZoom.
     */
    private float zoom = 1f;
    private float maxZoom = 3f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so zoom stays in range. At zoom 2.5 with maxZoom 3, a gesture
                // factor of 1.5 becomes 1.2, giving 3; at zoom 2, a factor of 0.3 becomes 0.5,
                // giving 1.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), maxZoom / zoom));
                zoom *= factor;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY are the previous position minus the current one, so they
                // are negated to move the image with the finger.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                apply();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoom = 1f;
                zoomMatrix.reset();
                apply();
                return true;
            }
        });
    }

    /**
     * Applies to later pinches; the current zoom is left as it is.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Drags are skipped during a pinch so that two fingers don't also pan; returning true
        // keeps the rest of each gesture coming to this view.
        if (!scaleDetector.isInProgress())
            gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set a drawable from the layout before this class's fields are
        // set, so the reset waits until the detectors exist.
        if (gestureDetector != null) {
            zoom = 1f;
            zoomMatrix.reset();
            apply();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refits on the new size, since the fit matrix depends on the width and height.
        apply();
    }

    /** The fitted image, zoomed and moved, kept over the view's whole width or height. */
    private void apply() {
        Drawable drawable = getDrawable();
        // Nothing can be fitted yet when there is no drawable, no view size, or a drawable without
        // an intrinsic size, such as a colour.
        if (drawable == null || getWidth() == 0 || getHeight() == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
            return;
        Matrix matrix = new Matrix();
        RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF view = new RectF(0, 0, getWidth(), getHeight());
        matrix.setRectToRect(source, view, Matrix.ScaleToFit.CENTER);
        matrix.postConcat(zoomMatrix);
        RectF shown = new RectF(source);
        matrix.mapRect(shown);
        float dx = shift(shown.left, shown.right, view.right);
        float dy = shift(shown.top, shown.bottom, view.bottom);
        // The correction goes into zoomMatrix as well, so the kept pan never drifts beyond the
        // edges.
        zoomMatrix.postTranslate(dx, dy);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    /** How far to move the image along one axis: centred when it is smaller, else no gap at an edge. */
    private static float shift(float start, float end, float size) {
        // With a view 1000 wide: an image from 100 to 700 is 600 wide, so a shift of 100 centres
        // it at 200..800. An image from 50 to 1550 shifts by -50 to close the left gap, and one
        // from -700 to 800 shifts by 200 to close the right gap.
        if (end - start <= size)
            return (size - start - end) / 2;
        if (start > 0)
            return -start;
        return end < size ? size - end : 0;
    }
}
