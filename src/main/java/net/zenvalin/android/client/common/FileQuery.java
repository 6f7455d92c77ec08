/*
 * Serializable listing request for one folder. The constructor normalizes the path and takes its
 * last segment as name, and the setters hold the mode, filter, sort order, direction and a paging
 * window. startIndex and length default to -1, which means no window. Once both are non-negative,
 * selectedIndex is kept inside [startIndex, startIndex + length). Only setStartIndex and
 * setSelectedIndex enforce that range, so setLength alone never moves the selection.
 */
package net.zenvalin.android.client.common;

import app.archive.TextUtil;
import net.zenvalin.store.SortOrder;

import java.io.File;
import java.io.Serializable;

//================================================================================
public class FileQuery implements Serializable {

    //--------------------------------------------------------------------------------
    private int mode = 0;

    //--------------------------------------------------------------------------------
    private String path = "";

    public String getName() {
        return name;
    }

    private String name = "";

    private String filter = null;
    private int startIndex = -1;
    private int length = -1;
    private int selectedIndex = 0;
    private SortOrder sortOrder  = SortOrder.SortNone;
    private boolean ascending    = true;

    //--------------------------------------------------------------------------------
    public FileQuery(String path) {
        this.path = TextUtil.nonNullOrDefault(path, "", false);

        int start = 0;
        int end = this.path.length();

        if (end > 0) {
            // Searches backward from the last character for the final separator.
            int last = this.path.lastIndexOf(File.separatorChar, end - 1);

            // a trailing separator is dropped from the path
            if ((last > 0) && (last == end - 1)) {
                // For example, "/a/b/" becomes "/a/b" with end 4, and the repeated search finds
                // the separator at index 2, so name is "b". last > 0 leaves a lone "/" unstripped.
                this.path = this.path.substring(0, last);
                end = last;
                last = this.path.lastIndexOf(File.separatorChar, end - 1);
            } // if

            // A path without a separator, such as "docs", keeps start 0, so the whole path is the
            // name. For "/", start becomes 1, which gives an empty name.
            if (last >= 0)
                start = last + 1;
        } // if

        String name = this.path.substring(start, end);
        this.name = name;
    }

    //--------------------------------------------------------------------------------
    public int getMode() {
        return mode;
    }

    //--------------------------------------------------------------------------------
    public void setMode(int mode) {
        this.mode = mode;
    }

    //--------------------------------------------------------------------------------
    public SortOrder getSortOrder() {
        return sortOrder;
    }

    //--------------------------------------------------------------------------------
    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    //--------------------------------------------------------------------------------
    public boolean isAscending() {
        return ascending;
    }

    //--------------------------------------------------------------------------------
    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    //--------------------------------------------------------------------------------
    public int getStartIndex() {
        return startIndex;
    }

    //--------------------------------------------------------------------------------
    public void setStartIndex(int startIndex) {
        // Moving the window drags the selection with it. With length 10, setStartIndex(20) raises
        // a selection of 5 to 20 and lowers a selection of 35 to 29.
        this.startIndex = startIndex;

        if ((this.startIndex >= 0) && (length >= 0))
            if (selectedIndex < this.startIndex)
                selectedIndex = this.startIndex;
            else
            if (this.startIndex + length <= selectedIndex)
                selectedIndex = this.startIndex + length - 1;
    }

    //--------------------------------------------------------------------------------
    public int getLength() {
        return length;
    }

    //--------------------------------------------------------------------------------
    public void setLength(int length) {
        // This does not clamp selectedIndex; calling setStartIndex afterwards brings the selection
        // inside the changed window.
        this.length = length;
    }

    //--------------------------------------------------------------------------------
    public String getPath() {
        return path;
    }

    //--------------------------------------------------------------------------------
    public String getFilter() {
        return filter;
    }

    //--------------------------------------------------------------------------------
    public void setFilter(String filter) {
        this.filter = filter;
    }

    //--------------------------------------------------------------------------------
    public int getSelectedIndex() {
        return selectedIndex;
    }

    //--------------------------------------------------------------------------------
    public void setSelectedIndex(int selectedIndex) {
        // Values outside the window are ignored rather than clamped. With window 20..29,
        // setSelectedIndex(30) leaves the selection unchanged. When either bound is negative, any
        // value is accepted, negative ones included.
        if ((startIndex < 0) || (length < 0) || ((selectedIndex >= startIndex) && (startIndex + length > selectedIndex)) )
            this.selectedIndex = selectedIndex;
    }

    //--------------------------------------------------------------------------------
    public void setName(String name) {
        // Replaces the name that the constructor derived from the path, without changing path.
        this.name = TextUtil.nonNullOrDefault(name, "", false);
    }

} //FileQuery
