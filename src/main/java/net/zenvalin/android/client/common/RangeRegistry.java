/*
 * Stores one short value for each chunk and size pair in a single shared table. Every call needs a
 * positive length, which only gates the call, and a negative size counts as 0.
 */
package net.zenvalin.android.client.common;

import java.util.Hashtable;

/**
 * singleton registry of short values keyed by chunk and size; entries need a positive length
 *
 */
public class RangeRegistry {
	
	Hashtable ranges;
	/**
	 * One reusable probe key; each method sets it and uses it only while holding its own lock.
	 */
	RangeKey lookupKey;
	static RangeRegistry instance = new RangeRegistry();
	
	private RangeRegistry()
	{
		ranges = new Hashtable();
		lookupKey = new RangeKey();
	}

	static public RangeRegistry getInstance() { return instance; }

	public boolean removeRange(short chunk, short length, int size)
	{
		boolean bret = false;
		
		if (length > 0) {
			
			if (size < 0) size = 0;
			
			synchronized(lookupKey)
			{
				lookupKey.set(chunk, length, size, (short) 0);
				if (ranges.remove(lookupKey) != null) bret = true;
			}
			
		}
		
		return bret;
		
	}

	public boolean addRange(short chunk, short length, int size, short type)
	{
		boolean bret = false;
		if (length > 0)
		{
			if (size < 0) size = 0;
			
			synchronized(lookupKey)
			{
				lookupKey.set(chunk, length, size, type);
				// contains searches the values, which are the keys themselves, so an existing pair
				// is not replaced and its first type is kept.
				if (!ranges.contains(lookupKey))
				{
					RangeKey rangeKey = new RangeKey(chunk, length, size, type);
					ranges.put(rangeKey, rangeKey);
					bret = true;
				}
			}
		}
		
		return bret;
		
	}

	public short findRangeValue(short chunk, short length, int size)
	{
		// -1 is returned both when length is not positive and when the pair is not stored.
		short sret = -1;
		
		if (length > 0)
		{
			if (size < 0) size = 0;
			
			synchronized(lookupKey)
			{
				lookupKey.set(chunk, length, size, (short) 0);
				RangeKey rangeKey = (RangeKey) ranges.get(lookupKey);
				if (rangeKey != null) sret = rangeKey.value;
			}
		}
		
		return sret;
		
	}

}
