/*
 * Orders Long values through LongComparisons.compare with a direction flag; a null element throws
 * NullPointerException when unboxed.
 */
package net.zenvalin.android.client.common;

import java.util.Comparator;

public class LongComparator implements Comparator
{
	private boolean ascending = false;

	public LongComparator (boolean ascending)
	{
		this.ascending = ascending;
	}

	public int compareLongs (Long lhs, Long rhs)
	{
		long diff = LongComparisons.compare (lhs.longValue (), rhs.longValue (), this.ascending);
		// Only the sign of the long result is kept, so a result such as 5000000000 maps to 1
		// rather than being narrowed to int.
		return (0 < diff)?(1):((0 > diff)?(-1) : (0));
	}

	@Override
	public int compare (Object o1, Object o2)
	{
		return compareLongs ((Long)o1, (Long)o2);
	}

}
