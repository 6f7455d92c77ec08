/*
 * Drives a fling of the TouchImageView image. The constructor starts a scroller from the matrix's
 * current translation and sets the state to FLING. Each run() moves the matrix by the scroller's
 * latest step and reposts itself until the scroller finishes. cancel() resets the state to NONE.
 */
package net.zenvalin.android.client.common;

import android.graphics.Matrix;

/**
 * A {@link Runnable} for animating the the fling gesture.
 */
class FlingAnimation implements Runnable {

	final TouchImageView view;
	
	ScrollerCompat scroller;
	int lastX;
	int lastY;
 
	/**
	 * Construct fling aninmation
	 * @param view TouchImageView that owns this
	 * @param velocityX Horizontal fling velocity
	 * @param velocityY Vertical fling velocity
	 */
	FlingAnimation(TouchImageView view, int velocityX, int velocityY) {
		this.view= view;
		view.setState(TouchState.FLING);
		int startX, startY;
		int minX, maxX, minY, maxY;
		scroller = new ScrollerCompat(view, view.context);
		view.matrix.getValues(view.matrixValues);
		startX = (int) view.matrixValues[Matrix.MTRANS_X];
		startY = (int) view.matrixValues[Matrix.MTRANS_Y];

		// Bounds keep the image edge from leaving the view. A 1600-wide image in a 1080-wide view
		// may translate from -520 to 0, while an image that fits is pinned at its start X.
		if (view.getImageWidth() > view.viewWidth) {
			minX = view.viewWidth - (int) view.getImageWidth();
			maxX = 0;
		} 
		else
			minX = maxX = startX;

		if (view.getImageHeight() > view.viewHeight) {
			minY = view.viewHeight - (int) view.getImageHeight();
			maxY = 0;
		} 
		else
			minY = maxY = startY;
		
		scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
		lastX = startX;
		lastY = startY;
	}

	/**
	 * Cancels fling animation
	 */
	public void cancel() {
		if (scroller != null) {
			view.setState(TouchState.NONE);
			scroller.forceFinished(true);
		}
	}

	@Override
	public void run() {
		if (view.changeListener != null)
			view.changeListener.onMatrixChanged();
		if (scroller.isFinished())
			scroller = null;
		else if (scroller.computeScrollOffset()) {
			int newX = scroller.getCurrX();
			int newY = scroller.getCurrY();
			// The matrix is moved by the difference from the previous position, because
			// postTranslate adds to what is already there.
			int transX = newX - lastX;
			int transY = newY - lastY;
			lastX = newX;
			lastY = newY;
			view.matrix.postTranslate(transX, transY);
			view.fixTrans();
			view.setImageMatrix(view.matrix);
			view.compatPostOnAnimation(this);
		}
	}
}
