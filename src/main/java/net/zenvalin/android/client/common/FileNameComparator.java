/*
 * Raw Comparator over File objects. compare casts both arguments and delegates to
 * FileUtils.compareByName with the ascending flag, which the constructor sets and the
 * package-private setAscending can change.
 */
package net.zenvalin.android.client.common;

import java.io.File;
import java.util.Comparator;

public class FileNameComparator implements Comparator
{
	private boolean ascending = false;

	public FileNameComparator (boolean ascending)
	{
		this.ascending = ascending;
	}

	public int compareFiles (File lhs, File rhs)
	{
		return FileUtils.compareByName(lhs, rhs, ascending);
	}

	void setAscending (boolean value)
	{
		ascending = value;
	}

	@Override
	public int compare (Object o1, Object o2)
	{
		return compareFiles((File)o1, (File)o2);
	}

}
