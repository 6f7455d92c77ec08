package net.zenvalin.android.client.common;

/**
 * Interface definition for a callback to be invoked when the TouchImageView image
 * matrix has changed (transformation, zoom, etc).
 */
public interface OnChangeListener {
	
	/**
     * Callback invoked when the matrix in TouchImageView has changed.
     */
    void onMatrixChanged();	
}
