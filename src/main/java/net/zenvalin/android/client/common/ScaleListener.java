/*
 * Turns pinch gestures into zoom on the TouchImageView. onScaleBegin sets ZOOM, and onScale
 * applies each incremental factor at the pinch focus. onScaleEnd returns to NONE, then animates
 * back into range if the pinch went past the scale limits.
 */
package net.zenvalin.android.client.common;

import android.view.ScaleGestureDetector;

/**
 * The scale listener, used for handling multi-finger scale gestures.
 */
class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

	final TouchImageView view;
	
	ScaleListener(TouchImageView view) {
		this.view= view;
	}
	
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        view.scaleImage(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), true);
        if (view.changeListener != null)
            view.changeListener.onMatrixChanged();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
    	view.setState(TouchState.ZOOM);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        super.onScaleEnd(detector);
    	view.setState(TouchState.NONE); 
        float targetZoom = view.currentZoom;
        boolean animateToZoomBound = false;
        // Overshoot is allowed during the pinch and corrected afterwards: with maxScale 3 and a
        // final zoom of 3.4, a ZoomAnimation eases back to 3 about the view center.
        if (view.currentZoom > view.maxScale) {
            targetZoom = view.maxScale;
            animateToZoomBound = true;
        } 
        else if (view.currentZoom < view.minScale) {
            targetZoom = view.minScale;
            animateToZoomBound = true;
        } 
        if (animateToZoomBound) {
            ZoomAnimation doubleTap = new ZoomAnimation(view, targetZoom, view.viewWidth / 2,  view.viewHeight / 2, true);
            view.compatPostOnAnimation(doubleTap);
        }
    }
}
