/*
 * Reads one page of history records on a worker thread and posts the result to the activity's
 * handler. A filter of MRET_ERR or MRET_ERR_CANCELED first tries a dedicated index, opened with
 * openPrimary or openSecondary. If that index cannot be opened, or no filter applies, it falls
 * back to a scan of every record with the filter tested per record. Every path counts matching
 * entries from counter and keeps those numbered from startIndex on, up to limit. The kept items,
 * startIndex and a total go to a HistoryPageUpdateRunnable, which updates the list.
 */
package net.zenvalin.android.client.view;

import java.util.ArrayList;
import java.util.List;

import app.archive.ResultCode;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.ShortHolder;

/**
 * Loads a page of sub job history entries in the background.
 */
class HistoryPageLoadTask extends ActivityWorkerThread {
    final SFLSubJobHistoryActivity activity;
    /**
     * Number of the first matching entry to keep; matches numbered below it are counted but
     * skipped.
     */
    private int startIndex = 0;
    /**
     * Most entries kept in one page; the next match after that stops the loop.
     */
    private int limit = 0;
    /**
     * Number given to the first match read, so numbering can resume from an earlier page instead
     * of 0.
     */
    private int counter = 0;
    /**
     * Record position where reading begins.
     */
    private int offset = 0;

    /**
     * Creates instance of HistoryPageLoadTask.
     * @param activity SFLSubJobHistoryActivity instance.
     * @param startIndex index of the first entry to load.
     * @param limit maximum number of entries to load.
     * @param counter index to start counting from.
     * @param offset record position to start reading from.
     */
    HistoryPageLoadTask(SFLSubJobHistoryActivity activity, int startIndex, int limit, int counter, int offset){
        super(activity);
        this.activity = activity;
        this.startIndex = startIndex;
        this.limit = limit;
        this.counter = counter;
        this.offset = offset;
    }

    @Override
    public void doWork(){

        // Each index fetch fills this with the number of extra records to step over before the
        // next read.
        ShortHolder moreCnt = new ShortHolder();
        // Set once an index path has finished the page, which skips the full scan below.
        boolean done = false;
        int current = offset;
        int index = counter;
        int pos = 0;
        MessageInfo info = activity.taskManager.newInfo();
        List items = new ArrayList();
        ResultCode filter = activity.filterValue;

        if( filter == ResultCode.MRET_ERR ){

            try{
                // If the open fails, done stays false and the full scan runs from the same
                // position.
                if( ResultCode.MRET_SUCCESS == activity.taskSession.openPrimary(current) ){
                    while(true){
                        if( activity.taskSession.fetchPageCounted(info, false, true, false, moreCnt) ){
                            int preIdx = index;
                            index++;
                            // Example: startIndex 50, limit 50, counter 0: matches 0 to 49 are
                            // skipped, 50 to 99 are kept, and the next match sees pos 50 and
                            // stops.
                            if( startIndex <= preIdx ){
                                if( pos >= limit ){
                                    done = true;
                                    break;
                                }
                                // Each item packs the record's page count and its position into
                                // one long value.
                                items.add( SFLSubJobHistoryActivity.packLongs(info.getPageCount(), current) );
                                pos++;
                            }

                            // Example: a record at position 10 with moreCnt.number 3 moves the
                            // next read to position 14.
                            current += moreCnt.number + 1;
                            // Cancellation is checked once per record, so a cancelled task still
                            // posts what it has.
                            if( isCancelled() ){
                                done = true;
                                break;
                            }
                        }else{
                            done = true;
                            break;
                        }
                    }
                }
            }finally{
                // Release runs in finally, so the index is freed even when the open failed or a
                // fetch throws.
                activity.taskSession.releasePrimary();
            }
        }
        else if( filter == ResultCode.MRET_ERR_CANCELED ){
            try{
                if( ResultCode.MRET_SUCCESS == activity.taskSession.openSecondary(current) ){
                    while(true){
                        if( activity.taskSession.fetchSecondary(info, false, true, false, moreCnt) ){
                            int preIdx = index;
                            index++;
                            if( startIndex <= preIdx ){
                                if( pos >= limit ){
                                    done = true;
                                    break;
                                }
                                items.add( SFLSubJobHistoryActivity.packLongs(info.getPageCount(), current) );
                                pos++;
                            }

                            current += moreCnt.number + 1;
                            if( isCancelled() ){
                                done = true;
                                break;
                            }
                        }else{
                            done = true;
                            break;
                        }
                    }
                }
            }finally{
                activity.taskSession.releaseSecondary();
            }
        }

        // No index path finished, so every record from current on is scanned and filtered here.
        if( !done ){
            activity.taskSession.loadPagesSync(current, true);
            try{
                while( activity.taskSession.fetchPageWith(info, false, true, false) ){
                    ResultCode status = info.getStatus();
                    // A null filter keeps all records. Otherwise a record is kept on an exact
                    // status match, or, for MRET_ERR, on any status other than success, pending or
                    // cancelled.
                    if( (null == filter) || (filter == status) ||
                            ( (filter == ResultCode.MRET_ERR) &&
                                    (ResultCode.MRET_SUCCESS != status) &&
                                    (ResultCode.MRET_PENDING != status) &&
                                    (ResultCode.MRET_ERR_CANCELED != status) ) ){

                        int preIdx = index;
                        index++;
                        if( startIndex <= preIdx ){
                            if( pos >= limit ){
                                break;
                            }

                            items.add( SFLSubJobHistoryActivity.packLongs(info.getPageCount(), current) );
                            pos++;
                        }
                    }
                    // The position advances for every record, kept or not, so a stored position
                    // stays the record's real place.
                    current++;
                    if( isCancelled() ){
                        break;
                    }
                }
            }finally{
                activity.taskSession.releasePages();
            }
        }

        // The total comes from the session's getSentBytes value, narrowed to int.
        int total = (int)activity.taskSession.getSentBytes();
        // Example: startIndex 100, no items found, reported total 120: the total drops to 100, so
        // the list does not claim entries beyond what could be read.
        if( (items.size() <= 0) && (total > startIndex) ){
            total = startIndex;
        }

        HistoryPageUpdateRunnable updateTask = new HistoryPageUpdateRunnable(activity, startIndex, items.size(), total, items);
        // The update is posted to the activity's handler; this task builds no views itself.
        activity.getHandler().post(updateTask);
    }
}
