package net.zenvalin.store;

/**
 * {@link Long} structure holder
 */
public class LongHolder {
	/** Integer amount */
	public long amount;

	/**
	 * Starts at zero until a caller stores a value in amount.
	 */
	public LongHolder() {
		amount = 0;
	}
}
