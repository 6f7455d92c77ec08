/*
 * Keeps one shared, ordered page of results plus the sort and filter settings behind it. addSorted
 * places each item with the comparator for the current mode and direction, and changing either
 * setting re-sorts the whole list. The keyword, path and type filters are only stored here, with
 * null kept as an empty string.
 */
package net.zenvalin.android.client.common;

import net.zenvalin.android.response.NamedTarget;
import net.zenvalin.store.SortOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileListSorter  {
    private static FileListSorter instance = new FileListSorter();
    /**
     * The page size is only the initial capacity; the synchronized wrapper lets addSorted and
     * clear lock the list itself, and code iterating getResults must hold that lock too.
     */
    private List results = Collections.synchronizedList( new ArrayList(AppPrefs.getInstance().getPageSize()));
    private boolean ascending = true;
	private SortOrder sortMode = SortOrder.SortNone;
    private String keyword = "";
    private String pathFilter = "";
	private String typeFilter = "";

	private FileListSorter() { }

	public static FileListSorter getInstance() {
		return instance;
	}

	/**
	 * SortByType uses MediaItemTypeComparator, SortBySize uses MediaItemSizeComparator,
	 * SortByCDate uses MediaItemCreatedDateComparator and SortByMDate uses
	 * MediaItemModifiedDateComparator.
	 */
	private MediaItemNameComparator  nameComparator = new MediaItemNameComparator(ascending);
	private MediaItemTypeComparator  typeComparator = new MediaItemTypeComparator(ascending);
	private MediaItemSizeComparator  sizeComparator = new MediaItemSizeComparator(ascending);
	private MediaItemCreatedDateComparator  createdComparator = new MediaItemCreatedDateComparator(ascending);
	private MediaItemModifiedDateComparator  modifiedComparator = new MediaItemModifiedDateComparator(ascending);

	/**
	 * Pushes the current direction into the chosen comparator on every call, so the shared
	 * instances never sort with a stale direction; any mode other than type, size, created or
	 * modified date, SortNone included, uses the name comparator.
	 */
	Comparator getComparator() {
		boolean asc = this.ascending;
		SortOrder sortMode = this.sortMode;
		Comparator comparator = this.nameComparator;
		nameComparator.setAscending(asc);
		if( sortMode == SortOrder.SortByType ){
			comparator = this.typeComparator;
			typeComparator.setAscending(asc);
		}else if( sortMode == SortOrder.SortBySize ){
			comparator = this.sizeComparator;
			sizeComparator.setAscending(asc);
		}else if( sortMode == SortOrder.SortByCDate ){
			comparator = this.createdComparator;
			createdComparator.setAscending(asc);
		}else if( sortMode == SortOrder.SortByMDate ){
			comparator = this.modifiedComparator;
			modifiedComparator.setAscending(asc);
		}
		return comparator;
	}

    public void setPathFilter(String value) {
        this.pathFilter = value == null ? "" : value;
    }

    /**
     * Set sort mode and re-sort the results.
     * @param value the sort mode
     */
	public void setSortMode(SortOrder value) {
		sortMode = value;
        // Re-sorting at once matters because addSorted assumes the list is already in comparator
        // order.
        Collections.sort(results,getComparator());
    }
	/**
	 * Set sort direction and re-sort the results.
	 * @param value true for ascending order
	 */
	public void setAscending(boolean value) {
        ascending = value;
		Collections.sort(results,getComparator());
	}

    // return whether the new item actually added.
    public boolean addSorted(NamedTarget item) {
        if( item == null ) return false;
        Comparator comparator = getComparator();
        synchronized(results) {
            // Once the list holds more than the page size, the item is refused and false is
            // returned.
            if (results.size() > AppPrefs.getInstance().getPageSize()) return false;
            int i;
            for (i = 0; i < results.size(); i++) {
                // Inserts before the first element that sorts after the item, so equal items go
                // behind earlier ones: with a, c and new b, only c compares greater and b lands at
                // index 1.
                if (comparator.compare(results.get(i), item) > 0) {
                    results.add(i, item);
                    break;
                }
            }
            // No element sorted after the item, including the empty-list case, so it goes at the
            // end.
            if (i >= results.size()) results.add(item);
            return true;
        }
    }
	/**
	 * Set object type filter
	 * @param value the type filter, null is stored as empty
	 */
	public void setTypeFilter(String value) {
        typeFilter = value == null ? "" : value;
    }
    public boolean isAscending() {
        return ascending;
    }
    public SortOrder getSortMode() {
        return sortMode;
    }
    public void setKeyword(String keyword) {
        this.keyword = keyword == null ? "" : keyword;
    }
    public String getKeyword() {
        return keyword;
    }
    public String getPathFilter() {
	    return pathFilter;
    }
    public String getTypeFilter() {
        return typeFilter;
    }
    public void clear() {
        synchronized(results) {
            results.clear();
        }
    }
    public List getResults() {
        return results;
    }
}
