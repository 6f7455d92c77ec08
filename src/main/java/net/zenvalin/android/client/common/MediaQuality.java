/*
 * Lists media quality levels, each carrying an integer code from getValue; ORIGINAL uses 9999.
 */
package net.zenvalin.android.client.common;

public enum MediaQuality
{
    LOW (1),
    MEDIUM (2),
    HIGH (3),
    ORIGINAL (9999);

    private int value = 0;

    MediaQuality (int code)
    {
    	this.value = code;
    }

    public int getValue ()
    {
    	return this.value;
    }
}
