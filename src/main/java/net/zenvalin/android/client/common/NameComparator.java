/*
 * Raw Comparator over FileEntryResponse items. compare casts both arguments, and compareEntries
 * delegates to FileUtils.compareItemsByName with the direction fixed in the constructor.
 */
package net.zenvalin.android.client.common;

import net.zenvalin.response.FileEntryResponse;

import java.util.Comparator;

//================================================================================
public class NameComparator implements Comparator {

    //--------------------------------------------------------------------------------
    private boolean ascending = false;

    //--------------------------------------------------------------------------------
    public NameComparator(boolean ascending) {
        this.ascending = ascending;
    }

    //--------------------------------------------------------------------------------
    public int compareEntries(FileEntryResponse lhs, FileEntryResponse rhs) {
        // The ascending flag is passed through unchanged, so FileUtils decides how direction
        // affects the result.
        return FileUtils.compareItemsByName(lhs, rhs, ascending);
    }

    //--------------------------------------------------------------------------------
    @Override
    public int compare(Object o1, Object o2) {
        // An argument that is not a FileEntryResponse throws ClassCastException here.
        return compareEntries((FileEntryResponse) o1, (FileEntryResponse) o2);
    }

} //NameComparator
