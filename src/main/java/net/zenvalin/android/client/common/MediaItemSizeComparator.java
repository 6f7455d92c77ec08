/*
 * Orders NamedTarget elements by FileUtils.compareItemsBySize on their targets, using a direction
 * flag. A null element is passed on as a null item, and compare casts both arguments to
 * NamedTarget.
 */
package net.zenvalin.android.client.common;

import java.util.Comparator;
import net.zenvalin.android.response.NamedTarget;
import net.zenvalin.response.FileEntryResponse;

public class MediaItemSizeComparator implements Comparator
{
	private boolean ascending = false;

	public MediaItemSizeComparator (boolean ascending)
	{
		this.ascending = ascending;
	}

	public int compareItems (NamedTarget lhs, NamedTarget rhs)
	{
		FileEntryResponse lval = (null != lhs)?(lhs.getTarget()):(null);
		FileEntryResponse rval = (null != rhs)?(rhs.getTarget()):(null);
		return FileUtils.compareItemsBySize(lval, rval, ascending);
	}

	void setAscending (boolean value)
	{
		ascending = value;
	}

	@Override
	public int compare (Object o1, Object o2)
	{
		return compareItems((NamedTarget)o1, (NamedTarget)o2);
	}

}
