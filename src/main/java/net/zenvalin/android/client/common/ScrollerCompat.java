package net.zenvalin.android.client.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;
import android.widget.Scroller;

/**
 * Class uses either a Scroller (below API 9) or an OverScroller
 * (API 9 and later).
 */
@TargetApi(9)
class ScrollerCompat {

	/**
	 * Chosen once in the constructor. True means only scroller is set and false means only
	 * overScroller is set; every method branches on it.
	 */
	boolean useCompat;

	Scroller scroller;

	final TouchImageView view;
	
	/**
	 * Contructs the ScrollerCompat
	 * @param view View that owns this
	 * @param ctxt Context
	 */
	public ScrollerCompat(TouchImageView view, Context ctxt) {
		this.view= view;
        // Scroller below API 9 and OverScroller from API 9 on. @TargetApi(9) keeps lint from
        // flagging the OverScroller calls.
        if (Build.VERSION.SDK_INT < 9) {
            useCompat = true;
            scroller = new Scroller(ctxt);
		} 
        else {
            useCompat = false;
            overScroller = new OverScroller(ctxt);
		}
	}

	public void forceFinished(boolean finished) {
		if (useCompat)
			scroller.forceFinished(finished);
		else
			overScroller.forceFinished(finished);
	}
	
	public boolean isFinished() {
		if (useCompat)
			return scroller.isFinished();
		else
			return overScroller.isFinished();
	}

 	OverScroller overScroller;

	/**
	 * Fling the view
	 * @param startX Start X
	 * @param startY Start Y
	 * @param velocityX Fling horiz velocity
	 * @param velocityY Fling vert velocity
	 * @param minX minX fling limit
	 * @param maxX maxX fling limit
	 * @param minY minY fling limit
	 * @param maxY maxY fling limit
	 */
	public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
		if (useCompat)
			scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
		else
			overScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
	}

	/**
	 * Compute next scrolling offset. Required to loop over the compute
	 * method, and to get the next offset with getCurrXY-methods.
	 * @return true if new offsets available
	 */
	public boolean computeScrollOffset() {
		boolean ret = false;
		if (useCompat)
			ret = scroller.computeScrollOffset();
		else {
			overScroller.computeScrollOffset();
			ret = overScroller.computeScrollOffset();
		}
		return ret;
	}

	/**
	 * Gets the current X offset, for the calculated offset
	 * @return Current offset
	 */
	public int getCurrX() {
		// Meaningful only after computeScrollOffset has returned true.
		return useCompat ? scroller.getCurrX() : overScroller.getCurrX();
	}

	/**
	 * Gets the current Y offset, for the calculated offset
	 * @return Current offset
	 */
	public int getCurrY() {
		return useCompat ? scroller.getCurrY() : overScroller.getCurrY();
	}
}
