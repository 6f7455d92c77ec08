package net.zenvalin.store;

/**
 * {@link Boolean} structure holder
 */
public class BooleanHolder {
	/** One bool value flag. */
	public boolean flag;
	
	/**
	 * Starts false until a caller stores a value in flag.
	 */
	public BooleanHolder() {
		flag = false;
	}
}
