/*
 * Builds and serves a cached, sorted list of folder-like entries grouped from a content provider
 * query, with a summary "All" entry kept at index 0. prepare must run first: when items is null it
 * queries contentUri() using the subclass's column and MIME hooks, groups rows by the second
 * projected column, counts rows per group and keeps the latest times, and later calls only
 * re-sort. getCount, containsName and processItem read the shared items list, and finish drops it
 * so the next prepare queries again.
 */
package net.zenvalin.android.client.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;
import net.zenvalin.store.SortOrder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class FileListCache implements TransferHandler {

    /**
     * Holds FileEntryResponse objects; null means not yet built, and after a successful prepare
     * index 0 is the "All" summary entry.
     */
    List items = null;
    /**
     * Sort key and direction applied last; prepare compares them with its arguments to skip
     * sorting that would change nothing.
     */
    SortOrder sortType = null;
    boolean ascending = true;

    protected abstract Uri contentUri();

    protected abstract String[] mimeTypes();

    protected abstract String pathColumn();

    protected abstract String mimeColumn();

    protected abstract String createdColumn();

    protected abstract String modifiedColumn();

    @Override
    public int getCount() {
        return null == items ? 0 : items.size();
    }

    /**
     * Returns true only on an exact, case-sensitive match of full against an item's getName(); a
     * null or empty full, or a list not yet built, gives false.
     */
    public boolean containsName(String full) {
        if ((null != items) && (null != full) && (!full.isEmpty())) {
            for ( Object item:items ) {
                FileEntryResponse fTs = (FileEntryResponse) item;
                if ((fTs != null) && (fTs.getName() != null)) {
                    if (0 == fTs.getName().compareTo(full)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the entry at index into output; a missing list gives MRET_ERR_NO_EXIST, an index
     * outside 0 to size-1 gives MRET_ERR_OVER_LIMIT, and a null output still returns success
     * without copying anything.
     */
    @Override
    public ResultCode processItem(int index, FileEntryResponse output) {

        ResultCode iRet = ResultCode.MRET_SUCCESS;
        if (null == items) return ResultCode.MRET_ERR_NO_EXIST;
        if ((index < 0) || (index >= items.size())) return ResultCode.MRET_ERR_OVER_LIMIT;

        if (null != output) {
            FileEntryResponse fRes = (FileEntryResponse) items.get(index);
            output.setFileType(fRes.getState());
            output.setSize(fRes.getDeadline());
            output.setPath(fRes.getName());
            output.setDispName(fRes.getDispName());
            output.setCtime(fRes.getCtime());
            output.setMtime(fRes.getMtime());
        }
        return iRet;
    }

    @Override
    public ResultCode prepare(Context context, SortOrder sortBy, boolean ascending) {

        ResultCode iRet = ResultCode.MRET_SUCCESS;
        if (null == context) return ResultCode.MRET_ERR_INVALID_PARM;

        Comparator comparator = null;

        // A comparator is chosen only when the list must be built or the key or direction changed;
        // a null sortBy falls through to NameComparator.
        if ((null != items) && (sortType == sortBy) && (this.ascending == ascending)) {
            // nothing to do
        } else {
            // re-sort the items
            if (SortOrder.SortByCDate == sortBy) {
                comparator = new CreatedDateComparator(ascending);
            } else if (SortOrder.SortByMDate == sortBy) {
                comparator = new ModifiedDateComparator(ascending);
            } else if (SortOrder.SortBySize == sortBy) {
                comparator = new SizeComparator(ascending);
            } else if (SortOrder.SortByType == sortBy) {
                comparator = new TypeComparator(ascending);
            } else {
                comparator = new NameComparator(ascending);
            }
        }

        // A null sortBy keeps the previously stored key.
        if (null != sortBy) sortType = sortBy;
        this.ascending = ascending;

        Cursor cursor = null;
        if (null == items) {
            // create new list
            HashMap Map = new HashMap();
            try {
                String[] mimes = mimeTypes();
                // The selection has three placeholders, so mimeTypes() must return exactly three
                // values when not null; with null, no filter is applied.
                String mss = (null == mimes) ? null : "(mime_type in(?, ?, ?))";
                cursor = context.getContentResolver().query(contentUri(), new String[]{pathColumn(), mimeColumn(), createdColumn(), modifiedColumn()},
                        mss, mimes,
                        null);
                DirectoryEntryResponse fileEntry;
                String path = "", note = "";
                long meta_mod = 0, temp_mod = 0;
                Calendar calendar = Calendar.getInstance();
                while ( cursor.moveToNext() ) {
                    // The group key is projection column 1, while column 0 supplies the display
                    // name when a group is first created.
                    path = cursor.getString(1); // mimeColumn()
                    // Only the modified value is multiplied by 1000 below; the created value
                    // reaches the Calendar as read.
                    temp_mod = cursor.getLong(2); // createdColumn()
                    meta_mod = cursor.getLong(3); // modifiedColumn()

                    // convert seconds to millis
                    meta_mod = meta_mod * 1000L;

                    // fall back to the other time when one is missing
                    if (0 == temp_mod) {
                        // For example, created 0 and modified 1700 become 1700000 for both.
                        temp_mod = meta_mod;
                    } else if (0 == meta_mod) {
                        meta_mod = temp_mod;
                    }

                    // The first row for a key creates an entry starting at 0 with that row's
                    // times; later rows keep the larger time, compared as formatted text ignoring
                    // case.
                    if (null == (fileEntry = (DirectoryEntryResponse) Map.get(path))) {
                        fileEntry = new DirectoryEntryResponse();
                        fileEntry.setFileType(FileType.TYPE_DIR);
                        fileEntry.setSize(0L);
                        fileEntry.setPath(path);
                        fileEntry.setDispName(cursor.getString(0));

                        calendar.setTimeInMillis(temp_mod);
                        fileEntry.setCtime(TextUtil.formatCalendar(calendar));
                        calendar.setTimeInMillis(meta_mod);
                        fileEntry.setMtime(TextUtil.formatCalendar(calendar));

                        Map.put(path, fileEntry);
                    } else {
                        // keep the latest times seen for this entry
                        calendar.setTimeInMillis(temp_mod);
                        note = TextUtil.nonNullOrDefault(fileEntry.getCtime(), "", false);
                        // The path variable is reused here to hold the formatted time, and the
                        // stored value is replaced only when it sorts before the new one.
                        if (0 > note.compareToIgnoreCase(path = TextUtil.formatCalendar(calendar)))
                        {
                            fileEntry.setCtime(path);
                        }
                        calendar.setTimeInMillis(meta_mod);
                        note = TextUtil.nonNullOrDefault(fileEntry.getMtime(), "", false);
                        if (0 > note.compareToIgnoreCase(path = TextUtil.formatCalendar(calendar)))
                        {
                            fileEntry.setMtime(path);
                        }
                    }
                    // Each row adds one to the value read through getDeadline(), so a key seen on
                    // three rows ends at 3.
                    fileEntry.setSize(fileEntry.getDeadline() + 1L);

                }
                // Closed and nulled here so the finally block does not close it a second time.
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }

                items = new ArrayList (Map.size());

                // Summary entry with an empty path; its size becomes the sum of all group counts
                // and its times the latest among the groups.
                DirectoryEntryResponse All = new DirectoryEntryResponse();
                All.setFileType(FileType.TYPE_DIR);
                All.setPath("");
                All.setDispName("All");
                All.setCtime("");
                All.setMtime("");

                int total = 0;
                // With groups of 3 and 2 rows, total ends at 5 and the list holds two groups
                // before All is added.
                for ( Iterator<DirectoryEntryResponse> iterDE = Map.values().iterator(); iterDE.hasNext(); ) {
                    fileEntry = iterDE.next();
                    if (null != fileEntry) {
                        total += fileEntry.getDeadline();
                        if (0 > TextUtil.nonNullOrDefault(All.getCtime(), "", false).compareToIgnoreCase(fileEntry.getCtime())) {
                            All.setCtime(fileEntry.getCtime());
                        }
                        if (0 > TextUtil.nonNullOrDefault(All.getMtime(), "", false).compareToIgnoreCase(fileEntry.getMtime())) {
                            All.setMtime(fileEntry.getMtime());
                        }
                        items.add(fileEntry);
                    }
                }
                Map.clear();
                // Sorting happens before All is inserted at index 0, so the comparator never moves
                // the summary.
                if (null != comparator) {
                    Collections.sort(items, comparator);
                }
                All.setSize((long) total);
                items.add(0, All);
            } catch ( Exception e ) {
                // Any exception during the query or grouping is printed and reported as
                // MRET_ERR_FAIL.
                e.printStackTrace();
                iRet = ResultCode.MRET_ERR_FAIL;
            } finally {
                if (cursor != null) cursor.close();
            }
        } else if (null != comparator) {
            // The element at index 0 is taken out so only the groups are sorted, then put back
            // first.
            FileEntryResponse x = null;
            if (items.size() > 0) {
                x = (FileEntryResponse) items.remove(0);
            }
            Collections.sort(items, comparator);
            if (null != x) {
                items.add(0, x);
            }
        }

        return iRet;
    }

    @Override
    public void finish() {
        // Dropping the list makes the next prepare query the provider again.
        if (null != items) {
            items.clear();
            items = null;
        }
    }

}
