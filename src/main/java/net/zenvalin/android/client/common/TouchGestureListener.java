/*
 * Maps gesture-detector callbacks for the TouchImageView. Double tap toggles zoom through a
 * ZoomAnimation, and fling starts a FlingAnimation. Long press and a confirmed single tap fall
 * back to the view's click handling. A user double-tap listener, when set, sees the taps first.
 */
package net.zenvalin.android.client.common;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The Gesture listener, used to handle double taps, flings,
 * long presses and single taps
 */
class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {

	final TouchImageView view;
	
	/**
	 * Creates TouchGestureListener
	 * @param view TouchImageView that owns this
	 */
	TouchGestureListener(TouchImageView view) {
		this.view= view;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		boolean consumed = false;
		if (view.doubleTapListener != null)
			consumed = view.doubleTapListener.onDoubleTap(e);
		if (view.state == TouchState.NONE) {
			// Zoom toggles: exactly at minScale it goes to maxScale, and any other zoom goes back
			// to minScale, centered on the tap.
			float targetZoom = (view.currentZoom == view.minScale) ? view.maxScale : view.minScale;
			ZoomAnimation doubleTap = new ZoomAnimation(view, targetZoom, e.getX(), e.getY(), false);
			view.compatPostOnAnimation(doubleTap);
			consumed = true;
		}
		return consumed;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		boolean consumed = false;
		if (view.doubleTapListener != null)
			consumed = view.doubleTapListener.onDoubleTapEvent(e);
		return consumed;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The previous fling is stopped before the new one is posted, so two flings never move the
		// matrix together.
		if (view.fling != null)
			view.fling.cancel();
		view.fling = new FlingAnimation(view, (int) velocityX, (int) velocityY);
		view.compatPostOnAnimation(view.fling);
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public void onLongPress(MotionEvent e) {
		view.performLongClick();
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
        return view.doubleTapListener != null ? view.doubleTapListener.onSingleTapConfirmed(e) : view.performClick();
	}
}
