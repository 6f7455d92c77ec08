/*
 * Orders File objects for raw-typed sorts through FileUtils.compareFilesByExtension and a
 * direction flag. compare casts both arguments, so non-File elements throw ClassCastException.
 */
package net.zenvalin.android.client.common;

import java.io.File;
import java.util.Comparator;

public class FileTypeComparator implements Comparator
{
	private boolean ascending = false;

	public FileTypeComparator (boolean ascending)
	{
		this.ascending = ascending;
	}

	public int compareFiles (File lhs, File rhs)
	{
		return FileUtils.compareFilesByExtension(lhs, rhs, ascending);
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
