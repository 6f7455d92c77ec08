package net.zenvalin.store;

/**
 * {@link Short} structure holder
 * */
public class ShortHolder {
	public short number;
	
	/**
	 * Starts at zero until a caller stores a value in number.
	 */
	public ShortHolder() {
		number = 0;
	}
}
