/*
 * Vertical seek bar that ignores taps away from its thumb. A drag changes the value only if it
 * starts on the thumb, and a release elsewhere moves the thumb toward the touch with a synthesized
 * D-pad key press. The touching flag is set by an ACTION_DOWN on the thumb and gates the later
 * ACTION_MOVE events. setThumb keeps the last non-null drawable so that hit tests can use its
 * bounds.
 */
package net.zenvalin.android.client.common;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class NoSkipOnTouchSeekBar extends VerticalSeekBar{

    /**
     * True only between an ACTION_DOWN that hit the thumb and the next ACTION_UP or ACTION_CANCEL.
     */
    private boolean touching=false;
    /**
     * Stays null until setThumb receives a non-null drawable; while null, onTouchEvent hands every
     * event straight to the superclass.
     */
    private Drawable thumb=null;

	public NoSkipOnTouchSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NoSkipOnTouchSeekBar(Context context, AttributeSet attrs) {		
		super(context, attrs);
	}
	

	// =================== Helpers ===========================================
	/**
	 * Moves the thumb towards the touch by faking a D-pad key press: right for
	 * a positive distance, left for a negative one.
	 */
	private void nudgeThumb(int distance) {
		// A zero distance sends no key, so a release exactly on the thumb's centre line leaves the
		// value unchanged.
		if (distance != 0) {
			int keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
			if (distance < 0)
				keycode = KeyEvent.KEYCODE_DPAD_LEFT;
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keycode);
			// One key-down event is sent per call, so only the sign of distance matters, not its
			// size.
			onKeyDown(event.getKeyCode(), event);
		}
	}
	
	// A touch counts as a hit on the thumb when it lands within the thumb's bounds.
	private boolean isTouchOnThumb(MotionEvent event)
	{
		boolean touchedThumb=false;
		// Touch coordinates are truncated to int before the bounds test.
		if (null != thumb)
			touchedThumb = thumb.getBounds().contains((int) event.getX(),
				(int) event.getY());
		return touchedThumb;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        if(isEnabled() && thumb!=null)
    	{
    		switch (event.getAction())
    		{
	  	    	case MotionEvent.ACTION_DOWN:
	  	    		// A press that misses the thumb is consumed without reaching the superclass,
	  	    		// so the value does not jump to the touch point.
	  	    		if(isTouchOnThumb(event))
	  	    		{
	  	    			touching=true;
	  	    			return super.onTouchEvent(event);
	  	    		}
	  	    		else return true;
	  	    	case MotionEvent.ACTION_UP:
	  	    		touching=false;
	  	    		
	  	    		// Example: thumb bounds left 40 and right 60 give a centre of 50, so a release
	  	    		// at x 100 gives a distance of 50 and a DPAD_RIGHT step.
	  	    		if(!isTouchOnThumb(event))
	  	    		{
	  	    			Drawable thumbDrawable = thumb;
	    				Rect bounds = thumbDrawable.getBounds();
	    		        nudgeThumb((int)event.getX()-((bounds.right+bounds.left)/2));
	  	    				return true;
	  	    		}
	  	    		else
	  	    			return super.onTouchEvent(event);
	  	    	case MotionEvent.ACTION_MOVE:
					// Moves count only after a press that started on the thumb; all other moves
					// are swallowed.
					if(touching)
						return super.onTouchEvent(event);
					else
						return true;
	  	    	case MotionEvent.ACTION_CANCEL:
	  	    		// Falls through to the default case, so the cancel still reaches the
	  	    		// superclass.
	  	    		touching=false;
	  	    	default:
	  	    		return super.onTouchEvent(event);
    		}
    	}
        // When the bar is disabled or has no thumb, it uses the stock seek bar behaviour.
        return super.onTouchEvent(event);
	}
	
	@Override
	public void setThumb(Drawable thumb) {
    	// A null thumb still goes to the superclass, but the previous drawable is kept for hit
    	// testing.
    	if (thumb != null)
    	{
    		this.thumb=thumb;
    	}
    	super.setThumb(thumb);
    }
	
}
