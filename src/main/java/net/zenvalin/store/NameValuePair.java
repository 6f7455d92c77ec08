/*
 * Holds one name and value, both starting empty; setPair, also used by the constructor, ignores a
 * null argument and keeps the earlier string.
 */
package net.zenvalin.store;

public class NameValuePair {

	private String[] values = { "", "" };

	public NameValuePair( String key, String value ) {
		setPair( key, value );
	}
	
	public String getName() {
		return values[0];
	}

	public void setPair( String key, String value ) {
		if( null != key )
		    values[0] = key;
		if( null != value )
		    values[1] = value;
	}

	public String getValue() {
		return values[1];
	}
}
