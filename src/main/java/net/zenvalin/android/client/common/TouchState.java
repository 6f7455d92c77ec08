package net.zenvalin.android.client.common;

/**
 * Internal states of TouchImageView
 */
enum TouchState {
	/**
	 * TouchEventListener handles dragging only in NONE, DRAG and FLING.
	 */
	NONE, DRAG, ZOOM, FLING, ANIMATE_ZOOM
};
