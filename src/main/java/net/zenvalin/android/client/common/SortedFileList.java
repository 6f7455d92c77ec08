/*
 * Process-wide list of file entries, each stored as one string "key\nvalue\nlabel" that
 * encodeEntry builds and decodeEntry splits back into a SortEntry. addEntry appends entries,
 * setSort or setSortType reorders them with the comparator getComparator picks, and getEntry or
 * readEntry reads them by index. The entries list is the lock for adding, reading, sorting and
 * clearing, which also limits the comparators' shared scratch state to one sort at a time. The
 * name and type filters are only stored and returned.
 */
package net.zenvalin.android.client.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.archive.TextUtil;
import net.zenvalin.store.SortOrder;

public class SortedFileList {

	
	static final SortedFileList instance = new SortedFileList();
	/**
	 * Holds only encoded strings, because the comparators cast each element to String.
	 */
	private ArrayList entries =new ArrayList();
	
	/**
	 * Used both to join fields and as the split pattern, where "\n" simply matches a newline.
	 */
	private static String PREFIX_TAG = "\n";
	private String nameFilter="";
	private String typeFilter = "";
	private boolean ascending = true;
	private SortOrder sortType = SortOrder.SortNone;
	private EncodedNameComparator nameComparator = new EncodedNameComparator(ascending);
	private EncodedTypeComparator typeComparator = new EncodedTypeComparator(ascending);
	private EncodedSizeComparator sizeComparator = new EncodedSizeComparator(ascending);
	private EncodedDateComparator dateComparator = new EncodedDateComparator(ascending);


	public void clear() {
	    synchronized (entries) {
            this.nameFilter = "";
            this.typeFilter = "";
            entries.clear();
            ascending = true;
            // null matches no branch in getComparator, so a sort after clear uses the name
            // comparator.
            this.sortType = null;
        }
	}

	public static SortedFileList getInstance() {
		return instance;
	}
	

	
    public String getEntry(int n) {
        synchronized (entries) {
            // An out-of-range index returns null instead of throwing; for example, n equal to
            // size() gives null.
            return ((n < 0) || (n >= entries.size())) ? null : (String) entries.get(n);
        }
	}
	

    /**
     * Name order is the fallback for SortNone, SortByName or null, and both date orders share one
     * comparator. Both callers in this class hold the entries lock.
     */
    Comparator getComparator() {
        boolean asc = ascending;
        SortOrder sType = sortType;
        Comparator comp = nameComparator;

        nameComparator.setAscending(asc);
        if(sType == SortOrder.SortByType) {
            comp = typeComparator;
            typeComparator.setAscending(asc);
        } else if(sType == SortOrder.SortBySize) {
            comp = sizeComparator;
            sizeComparator.setAscending(asc);
        } else if(sType == SortOrder.SortByCDate || sType == SortOrder.SortByMDate) {
            comp = dateComparator;
            dateComparator.setAscending(asc);
        }
        return comp;
    }

    public static String encodeEntry(String key, long value, String label) {
	    // Example: key "1700", value 42 and label "a.txt" encode to "1700\n42\na.txt".
	    String sKey = TextUtil.defaultIfEmpty(key,"0");
	    String sLabel = TextUtil.nonNullOrDefault(label,"",false);
        return sKey.concat(PREFIX_TAG).concat(String.valueOf(value)).concat(PREFIX_TAG).concat(sLabel);
    }

    public void readEntry(int n, SortEntry result) {
	    // An out-of-range index leaves result unchanged rather than cleared.
	    if(result != null) {
	        String sEntry = getEntry(n);
	        if(sEntry != null) {
	            decodeEntry(sEntry, result);
            }
        }
    }

    public static void decodeEntry(String sEntry, SortEntry result) {
	    if(result != null) {
	        result.clear();
            if(sEntry != null) {
                // A limit of 3 keeps later newlines inside the label: "5\n10\na\nb" gives the
                // label "a\nb".
                String[] parts = sEntry.split(PREFIX_TAG, 3);
                // A string without a separator leaves result in its cleared state.
                if((parts != null) && (parts.length > 1)) {
                    result.key = parts[0];
                    try {
                        // A non-numeric middle field leaves value at 0 but still keeps key and
                        // label.
                        result.value = Long.parseLong(parts[1]);
                    } catch(Exception e) {
                        // ignore
                    }
                    if(parts.length > 2) {
                        result.label = parts[2];
                    }
                }
            }
        }
    }


    public void setFilters(String name, String type) {
		nameFilter=TextUtil.nonNullOrDefault(name,"",false);
		typeFilter=TextUtil.nonNullOrDefault(type,"",false);
	}
	
	public void setSortType(SortOrder asType) {
		synchronized (entries) {
			sortType = asType;
			Collections.sort(entries, getComparator());
		}
	}
	
	/**
	 * With sortNow false only the order is recorded; the list keeps its current order until the
	 * next sort.
	 */
	public void setSort(SortOrder sortOrder, boolean ascending,boolean sortNow) {
		synchronized (entries) {
 			this.sortType = sortOrder; 
			this.ascending = ascending;
			if(sortNow) { 
				Collections.sort(entries, getComparator()); 
			} 
		}
	}
	
	public void addEntry(String key, long value, String path) {
        if(path != null) {
            // Null paths are skipped, and an OutOfMemoryError while encoding or adding drops only
            // this entry.
            try {
                synchronized (entries) {
                    entries.add(encodeEntry(key,value,path));
                }
            } catch(OutOfMemoryError e) {
                // ignore
            }
        }
	}
	
	/* passed on to ArrayList */
    public int size() {
        synchronized (entries) {
            return entries.size();
        }
    }

	public String getNameFilter() {
		return nameFilter;
	}
	
	public String getTypeFilter() {
		return typeFilter;
	}
	
	public boolean isAscending() {
		return ascending;
	}
	
	public SortOrder getSortType() {
		return sortType;
	}

	



}
