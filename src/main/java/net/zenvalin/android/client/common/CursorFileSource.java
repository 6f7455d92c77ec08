/*
 * Lists files from an Android MediaStore content provider as a TransferHandler. prepare runs a
 * ContentResolver query and keeps the resulting cursor; getCount and processItem read rows from
 * that cursor, and finish closes it. Subclasses supply the content URI, the MIME-type filter, the
 * folder column and the creation-date column. processItem returns data only after a successful
 * prepare. A repeated prepare keeps the cursor while the sort order and direction are unchanged
 * and requeries when either changes.
 */
package net.zenvalin.android.client.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;
import net.zenvalin.store.SortOrder;

import java.util.Calendar;

//================================================================================
public abstract class CursorFileSource implements TransferHandler {

    //--------------------------------------------------------------------------------
    protected String basePath = "";
    /**
     * Null before prepare, after finish and after a failed query; getCount and processItem treat
     * null as having no rows.
     */
    protected Cursor cursor = null;

    /**
     * Sort key and direction of the current cursor, which prepare compares with its arguments to
     * decide whether to query again.
     */
    SortOrder sortOrder = null;
    boolean ascending = true;
    /**
     * One calendar is reused to format both dates of every row, so each processItem call
     * overwrites its state.
     */
    Calendar calendar = Calendar.getInstance();

    /**
     * Null means no MIME filter. Otherwise the array becomes the selection args for a clause with
     * exactly three placeholders.
     */
    protected abstract String[] getMimeTypes();
    protected abstract Uri getContentUri();
    /**
     * When basePath is not empty, this column is compared for equality with basePath.
     */
    protected abstract String getFolderColumn();
    /**
     * Read as projection column 3 and used in the date sort clauses. processItem takes this value
     * as milliseconds, while DATE_MODIFIED is scaled from seconds.
     */
    protected abstract String getDateColumn();

    public CursorFileSource(String path) {
        // An empty basePath turns off the folder condition in prepare's where clause.
        basePath = TextUtil.nonNullOrDefault(path, "", false);
    }

    //--------------------------------------------------------------------------------
    @Override
    public int getCount() {
        return null == cursor ? 0 : cursor.getCount();
    }

    //--------------------------------------------------------------------------------
    @Override
    public ResultCode processItem(int index, FileEntryResponse entry) {
        ResultCode ret = ResultCode.MRET_SUCCESS;

        if (null == cursor)
            return ResultCode.MRET_ERR_NO_EXIST;

        // The index is checked against the cursor's row count before moveToPosition, so
        // out-of-range values return an error instead of reading a bad row.
        if (index < 0 || index >= cursor.getCount())
            return ResultCode.MRET_ERR_OVER_LIMIT;

        // A null entry skips filling, and the call still returns success for a valid index.
        if (null != entry) do {
            cursor.moveToPosition(index);

            // The indexes follow the projection order in prepare: 0 display name, 1 DATA path, 2
            // size, 3 subclass date column, 4 DATE_MODIFIED. DATE_MODIFIED holds seconds, so it is
            // scaled to milliseconds, while column 3 is used as is.
            long cDate = cursor.getLong(3);
            long mDate = cursor.getLong(4) * 1000L;
            // Each date falls back to the other when it is zero. For example, with column 3 = 0
            // and DATE_MODIFIED = 1500, both dates become 1500000 ms. When both are zero, both
            // stay zero.
            if (0 == cDate)
                cDate = mDate;
            else
            if (0 == mDate)
                mDate = cDate;

            entry.setFileType(FileType.TYPE_FILE);
            entry.setSize(cursor.getLong(2));
            entry.setPath(cursor.getString(1));
            entry.setDispName(cursor.getString(0));

            // Each setTimeInMillis and format pair must stay together, because the one shared
            // calendar carries both dates in turn.
            calendar.setTimeInMillis(cDate);
            entry.setCtime(TextUtil.formatCalendar(calendar));

            calendar.setTimeInMillis(mDate);
            entry.setMtime(TextUtil.formatCalendar(calendar));

        } while (false);

        return ret;
    }

    //--------------------------------------------------------------------------------
    @Override
    public void finish() {
        // Nulling the cursor makes getCount return 0 and makes the next prepare run a fresh query.
        if (null != cursor) {
            cursor.close();
            cursor = null;
        }
    }

    //--------------------------------------------------------------------------------
    @Override
    public ResultCode prepare(Context context, SortOrder so, boolean ascending) {
        ResultCode ret = ResultCode.MRET_ERR_FAIL;

        if (null == context)
            return ResultCode.MRET_ERR_INVALID_PARM;

        do {
            String sortby = null;

            // A sort clause is built only when there is no cursor or the order or direction
            // changed. Otherwise sortby stays null, and the null signals below that the current
            // cursor can be kept.
            if ((null == cursor) || (this.sortOrder != so) || (this.ascending != ascending)) {

                // Creation order uses the subclass date column. A null or 0 value falls back to
                // DATE_MODIFIED times 1000, the same fallback that processItem applies.
                if (SortOrder.SortByCDate == so) {
                    sortby = String.format(
                            "case ifnull(%1$s,0) when 0 then %2$s * 1000 else %1$s end %3$s"
                            , getDateColumn()
                            , MediaStore.Files.FileColumns.DATE_MODIFIED
                            , ascending ? "ASC" : "DESC"
                    );
                }
                else
                if (SortOrder.SortByMDate == so) {
                    // Modification order uses DATE_MODIFIED times 1000. A null or 0 value falls
                    // back to the subclass date column, which is already in milliseconds.
                    sortby = String.format(
                            "case ifnull(%1$s,0) when 0 then %2$s else %1$s * 1000 end %3$s"
                            , MediaStore.Files.FileColumns.DATE_MODIFIED
                            , getDateColumn()
                            , ascending ? "ASC" : "DESC"
                    );
                }
                else
                if (SortOrder.SortBySize == so) {
                    sortby = String.format(
                            "ifnull(%1$s, 0) %2$s"
                            , MediaStore.Files.FileColumns.SIZE
                            , ascending ? "ASC" : "DESC"
                    );
                }
                else
                if (SortOrder.SortByType == so) {
                    sortby = String.format(
                            "ifnull(%1$s, '') %2$s"
                            , MediaStore.Files.FileColumns.MIME_TYPE
                            , ascending ? "ASC" : "DESC"
                    );
                }
                else {
                    // Any other order, including SortNone and null, sorts by display name.
                    sortby = String.format(
                            "ifnull(%1$s, '') %2$s"
                            , MediaStore.Files.FileColumns.DISPLAY_NAME
                            , ascending ? "ASC" : "DESC"
                    );
                } // if

            } // if

            // sortby is null only when a cursor exists and nothing changed, so the existing cursor
            // is reported as success.
            if ((null != cursor) && (null == sortby)) {
                ret = ResultCode.MRET_SUCCESS;
                break;
            }
            else
            if (null != so)
                this.sortOrder = so;

            this.ascending = ascending;

            // The old cursor is closed before the new query. If the query then throws, cursor
            // stays null.
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }

            try {
                StringBuffer whereClause = new StringBuffer();
                String[] selArgs = null;
                String[] mimeTypes = getMimeTypes();

                // Parentheses are added only when at least one filter applies. With no filter,
                // selArgs stays null and the query is passed no selection at all.
                if ((null != mimeTypes) || (! basePath.isEmpty()))
                    whereClause.append("(");

                if (null != mimeTypes) {
                    whereClause.append(MediaStore.Files.FileColumns.MIME_TYPE).append(" in(?, ?, ?)");
                    selArgs = mimeTypes;
                }

                if (! basePath.isEmpty()) {

                    if (null != selArgs) {
                        whereClause.append(" and ");

                        // basePath is appended after the three MIME values, so the args follow the
                        // placeholder order in the clause, for example [m1, m2, m3, basePath].
                        String[] saSel = new String[selArgs.length + 1];
                        System.arraycopy(selArgs, 0, saSel, 0, mimeTypes.length);
                        saSel[saSel.length - 1] = basePath;
                        selArgs = saSel;
                    }
                    else
                        selArgs = new String[] {basePath};

                    whereClause.append(getFolderColumn()).append(" = ?");
                }

                if ((null != mimeTypes) || (! basePath.isEmpty()))
                    whereClause.append(")");

                // The projection order fixes the column indexes that processItem reads, and the
                // date column appears here as well as in the sort clause.
                cursor = context.getContentResolver().query(
                        getContentUri(),
                        new String[] {
                                MediaStore.Files.FileColumns.DISPLAY_NAME,
                                MediaStore.Files.FileColumns.DATA,
                                MediaStore.Files.FileColumns.SIZE,
                                getDateColumn(),
                                MediaStore.Files.FileColumns.DATE_MODIFIED,
                        },
                        null == selArgs ? null : whereClause.toString(),
                        selArgs,
                        sortby
                );

                ret = ResultCode.MRET_SUCCESS;

            } catch (Exception all) {
                all.printStackTrace();
                ret = ResultCode.MRET_ERR_FAIL;
            } // try

        } while (false);

        return ret;
    }

} //CursorFileSource
