/*
 * Animates the TouchImageView zoom over 500 ms, with the state ANIMATE_ZOOM throughout. Each run()
 * takes an eased fraction and scales toward the interpolated zoom around a fixed bitmap point. It
 * slides that point from its starting screen position toward the view center, fixes scale and
 * translation, and reposts itself until done.
 */
package net.zenvalin.android.client.common;

import android.graphics.PointF;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * A {@link Runnable} for animating the zooming.
 */
class ZoomAnimation implements Runnable {

    final TouchImageView view;
    
    private long startTime;
    private float endScale;
    private float startScale;
    private PointF startPoint;
    private PointF endPoint;
    private float focusX;
    private float focusY;
    private boolean focusFixed;
    
    private AccelerateDecelerateInterpolator interpolator;
    
    /**
     * Creates a ZoomAnimation
     * @param toScale Scale to animate to
     * @param touchX X for touch point
     * @param touchY Y for touch point
     * @param focus Flag passed on to the image scaling
	 * @param view TouchImageView that owns this
     */
    ZoomAnimation(TouchImageView view, float toScale, float touchX, float touchY, boolean focus) {
    	this.view= view;
        interpolator = new AccelerateDecelerateInterpolator();
        view.setState(TouchState.ANIMATE_ZOOM);
        startTime = System.currentTimeMillis();
        this.startScale = view.currentZoom;
        endScale = toScale;
        focusFixed = focus;

        // The touch point is kept in bitmap coordinates, so the same image point is tracked while
        // the matrix changes.
        final PointF center = view.transformCoordTouchToBitmap(touchX, touchY, false);
        focusX = center.x;
        focusY = center.y;
        
        startPoint = view.transformCoordBitmapToTouch(focusX, focusY);
        endPoint = new PointF(view.viewWidth / 2, view.viewHeight / 2);
    }
    
    private float elapsedFraction() {
        // Animation lasts 500 ms
        final float elapsed = Math.min(1f, (System.currentTimeMillis() - startTime) / 500f);
        return interpolator.getInterpolation(elapsed);
    }
    
    private void interpolateTranslation(float t) {
        final float x = startPoint.x + (endPoint.x - startPoint.x) * t;
        final float y = startPoint.y + (endPoint.y - startPoint.y) * t;
        final PointF current = view.transformCoordBitmapToTouch(focusX, focusY);
        // Shifts the matrix by the gap between where the focus point is now and where it should be
        // at fraction t.
        view.matrix.postTranslate(x - current.x, y - current.y);
    }
    
    private double interpolateScale(float t) {
        final float s = startScale + (endScale - startScale) * t;
        // The interpolated zoom is divided by the current zoom to give the factor handed to
        // scaleImage. For example, from 1 to 3 at t 0.5 the target is 2, and with a current zoom
        // of 1.5 the factor is about 1.33.
        return (double) s / view.currentZoom;
    }
    
    @Override
    public void run() {
        final float t = elapsedFraction();
        final double scale = interpolateScale(t);
        view.scaleImage(scale, focusX, focusY, focusFixed);
        interpolateTranslation(t);
        view.fixScaleTrans();
        view.setImageMatrix(view.matrix);
        if (view.changeListener != null)
            view.changeListener.onMatrixChanged();
        if (t < 1f)
        	view.compatPostOnAnimation(this);
        else
            view.setState(TouchState.NONE);
    }
}
