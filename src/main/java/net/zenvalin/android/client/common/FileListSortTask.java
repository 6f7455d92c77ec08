/*
 * Lists and sorts a folder's entries on a background thread for the host dialog. onPreExecute
 * shows progress. doInBackground reads the path, sort order and direction from positional params
 * and sorts the entries with one of the host's comparators. onPostExecute hides progress and
 * passes the array and settings to host.showFiles. A missing or null param keeps the current field
 * value, which starts as "", by name, ascending.
 */
package net.zenvalin.android.client.common;

import android.os.AsyncTask;

import java.io.File;
import java.util.Arrays;

import net.zenvalin.store.SortOrder;

class FileListSortTask extends AsyncTask
{
	final FileListDialog host;
	String path = "";
	SortOrder sortOrder = SortOrder.SortByName;
	boolean ascending = true;

	FileListSortTask(FileListDialog host)
	{
		this.host = host;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		applyResult((File[]) result);
	}

	@Override
	protected void onPreExecute()
	{
		host.showProgress();
	}

	protected void applyResult(File[] files)
	{
		host.hideProgress();
		host.showFiles(path, files, sortOrder, ascending);
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		return loadFiles((Object[]) params);
	}

	protected File[] loadFiles(Object... params)
	{
		File[] files = null;

		// With null params no listing happens and the host's EMPTY_FILES is returned unsorted.
		if (null == params) {
			files = FileListDialog.EMPTY_FILES;
		} else {
			if (params.length > 0 && null != params[0]) {
				path = (String) params[0];
			}

			if (1 < params.length && null != params[1]) {
				sortOrder = (SortOrder) params[1];
			}

			if (2 < params.length && null != params[2]) {
				ascending = (Boolean) params[2];
			}

			// The host's comparators are shared objects, so setAscending changes their direction
			// for every later use. Both date orders use dateSorter, and any unmatched order falls
			// back to name.
			files = host.listEntries(path, host.dirsOnly, sortOrder, ascending);

			if (SortOrder.SortByCDate == sortOrder || SortOrder.SortByMDate == sortOrder) {
				host.dateSorter.setAscending(ascending);
				Arrays.sort(files, host.dateSorter);
			} else if (SortOrder.SortByType == sortOrder) {
				host.typeSorter.setAscending(ascending);
				Arrays.sort(files, host.typeSorter);
			} else if (SortOrder.SortBySize == sortOrder) {
				host.sizeSorter.setAscending(ascending);
				Arrays.sort(files, host.sizeSorter);
			} else {
				host.nameSorter.setAscending(ascending);
				Arrays.sort(files, host.nameSorter);	
			}
		}

		return files;
	}
}
