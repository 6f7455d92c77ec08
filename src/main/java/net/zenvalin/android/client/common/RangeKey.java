/*
 * Key type for RangeRegistry. Equality and hash use only chunk and size, so the stored value does
 * not affect lookups and length is never kept.
 */
package net.zenvalin.android.client.common;

class RangeKey {
	long packedKey;
	int offset;
	short value;
	
	public RangeKey() { packedKey = 0; offset = 0; value = 0; }
	public RangeKey(short chunk, short length, int size, short type) { set(chunk, length, size, type); }
	
	public void set(short chunk, short length, int size, short type) 
	{ 
		// chunk in the high 32 bits, size in the low 32 bits
		packedKey = ((long) chunk << 32) | (size & 0xFFFFFFFFL); 
		offset = size; 
		value = type;
		
	}
	
	@Override
	public boolean equals(Object b)
	{
		if (b == null) return false;
		
		if (b instanceof RangeKey)
		
			return ((((RangeKey) b).packedKey == packedKey && ((RangeKey) b).offset == offset));
		
		else
		
			return false;

	}
	
	@Override
	public int hashCode()
	{
		// Adds the packed key and the offset and keeps the low 32 bits; e.g. chunk 1, size 4 gives
		// 2^32 + 8, which becomes 8.
		return (int) (packedKey + offset);
		
	}
}
