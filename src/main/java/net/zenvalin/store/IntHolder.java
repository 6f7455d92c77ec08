package net.zenvalin.store;

/**
 * {@link Integer} structure holder 
 */
public class IntHolder {
	/** One integer value count */
	public int count;

	/**
	 * Starts at zero until a caller stores a value in count.
	 */
	public IntHolder() {
		count = 0;
	}
}
