/*
 * Orders java.io.File objects for raw-typed sorts by passing each pair and a direction flag to
 * FileUtils.compareFilesByDate. compare casts both arguments to File, so a list holding any other
 * element type throws ClassCastException.
 */
package net.zenvalin.android.client.common;

import java.io.File;
import java.util.Comparator;

//================================================================================
public class FileDateComparator implements Comparator {

    //--------------------------------------------------------------------------------
    private boolean ascending = false;

    //--------------------------------------------------------------------------------
    public FileDateComparator(boolean ascending) {
        // The flag can still be changed later through the package-private setAscending, so one
        // shared instance can be reversed between sorts.
        this.ascending = ascending;
    }

    //--------------------------------------------------------------------------------
    public int compareFiles(File lhs, File rhs) {
        return FileUtils.compareFilesByDate(lhs, rhs, ascending);
    }

    //--------------------------------------------------------------------------------
    @Override
    public int compare(Object o1, Object o2) {
        return compareFiles((File) o1, (File) o2);
    }

    //--------------------------------------------------------------------------------
    void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

} //FileDateComparator
