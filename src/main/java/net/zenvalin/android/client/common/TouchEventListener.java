/*
 * Handles raw touches for the TouchImageView. Every event goes to the scale and gesture detectors
 * first. When not zooming, it then drives one-finger dragging. Finally it applies the matrix and
 * notifies the user touch listener and the change listener. lastPoint carries the previous finger
 * position between MOVE events.
 */
package net.zenvalin.android.client.common;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch event listener, made into own class
 */
class TouchEventListener implements View.OnTouchListener {

	final TouchImageView view;
	
	private PointF lastPoint;
	
	TouchEventListener(TouchImageView view) {
		super();
		this.view= view;
		lastPoint = new PointF();		
	}	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		view.scaleDetector.onTouchEvent(event);
		view.gestureDetector.onTouchEvent(event);
		PointF point = new PointF(event.getX(), event.getY());
		// ZOOM and ANIMATE_ZOOM skip drag handling, so translation does not fight a pinch or zoom
		// animation; the detectors above may already have changed the state for this event.
		if ((view.state == TouchState.NONE) || (view.state == TouchState.DRAG)  || (view.state == TouchState.FLING)) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastPoint.set(point);
				// A new touch stops any running fling so the finger takes over.
				if (view.fling != null)
					view.fling.cancel();
				view.setState(TouchState.DRAG);
				break;
			case MotionEvent.ACTION_MOVE:
				if (view.state == TouchState.DRAG) {
					float deltaX = point.x - lastPoint.x;
					float deltaY = point.y - lastPoint.y;
					float fixTransX = view.getFixDragTrans(deltaX, view.viewWidth, view.getImageWidth());
					float fixTransY = view.getFixDragTrans(deltaY, view.viewHeight, view.getImageHeight());
					view.matrix.postTranslate(fixTransX, fixTransY);
					view.fixTrans();
					lastPoint.set(point.x, point.y);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				view.setState(TouchState.NONE);
				break;
			}
		}
		view.setImageMatrix(view.matrix);
		// perform the user-defined OnTouchListener
		if (view.userTouchListener != null)
			view.userTouchListener.onTouch(v, event);
		// notify the change listener
		if (view.changeListener != null)
			view.changeListener.onMatrixChanged();
		// indicate event was handled
		return true;
	}	
}
