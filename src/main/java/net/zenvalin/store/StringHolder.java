package net.zenvalin.store;

/**
 * {@link String} structure holder
 * */
public class StringHolder {
	/**
	 * One string value container 
	 */

	public String text;
	
	/**
	 * Starts as an empty string rather than null, until assigned.
	 */
	public StringHolder() {
		text = "";
	}
	
}
