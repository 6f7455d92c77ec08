package net.zenvalin.android.client.common;

import android.widget.ImageView;

/**
 * Container for the zoom state of a TouchImageView <br>
 * Can be transferred between instances
 */
class SavedState {
	
	final TouchImageView view;
	
	public float zoom;
	public float focusX;
	public float focusY;
	public ImageView.ScaleType scaleType;
    
	/**
	 * Constructs SavedState
	 * @param view TouchImageView that owns this 
	 * @param currentZoom Current zoom at time of object construction
	 * @param x X location of scroll/range
	 * @param y Y location of scroll/range
	 * @param scaleType The image ScaleType
	 */
	public SavedState(TouchImageView view, float currentZoom, float x, float y, ImageView.ScaleType scaleType) {
		// The fields are public, so the values can be read from one view and applied to another.
		this.view= view;
		zoom = currentZoom;
		focusX = x;
		focusY = y;
		this.scaleType = scaleType;
	}
}
