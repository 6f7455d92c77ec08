/*
 * Orders encoded list strings by modification time. compareDates decodes each non-null string into
 * a shared SortEntry, copies its value, key and label into one of two reusable records marked as
 * files, and passes both to FileUtils.compareItemsByModifiedTime with the current direction.
 * compare adapts this to the raw Comparator, so SortedFileList can hand it to Collections.sort.
 */
package net.zenvalin.android.client.common;

import java.util.Comparator;

import net.zenvalin.store.FileType;

public class EncodedDateComparator implements Comparator {	

	private boolean ascending = false;
	/**
	 * This scratch entry and the two records below are reused on every call, so two comparisons
	 * running at once on one instance would overwrite each other's decoded values.
	 */
	private SortEntry entry =  new SortEntry();
	private net.zenvalin.response.FileEntryResponse firstInfo = new net.zenvalin.android.response.DirectoryEntryResponse();
	private net.zenvalin.response.FileEntryResponse secondInfo = new net.zenvalin.android.response.DirectoryEntryResponse();

	public EncodedDateComparator(boolean asc) {
		this.ascending = asc;
		firstInfo.setFileType(FileType.TYPE_FILE);
		secondInfo.setFileType(FileType.TYPE_FILE);
	}

	public int compareDates(String first, String second) {
		net.zenvalin.response.FileEntryResponse firstEntry = null;
		net.zenvalin.response.FileEntryResponse secondEntry = null;
		
		if(first!=null){
            entry.clear();
            SortedFileList.decodeEntry(first,entry);
            firstInfo.setSize(entry.value);
            firstInfo.setMtime(entry.key);
            firstInfo.setPath(entry.label);
            firstEntry = firstInfo;
		}
		if(second!=null){
            entry.clear();
            SortedFileList.decodeEntry(second,entry);
            secondInfo.setSize(entry.value);
            secondInfo.setMtime(entry.key);
            secondInfo.setPath(entry.label);
            secondEntry= secondInfo;
		}		
		// A null argument reaches compareItemsByModifiedTime as null instead of as a decoded entry.
		return FileUtils.compareItemsByModifiedTime(firstEntry, secondEntry,ascending);
	}	
	
	void setAscending(boolean asc) {
		this.ascending = asc;
	}

	@Override
	public int compare(Object o1, Object o2) {
		// An element that is not a String throws ClassCastException here.
		return compareDates((String)o1, (String)o2);
	}
}
