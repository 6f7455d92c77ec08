/*
 * Item filter over a near-send media listing that writes a pending MessageInfo into
 * ExternalStorage, under the owner's task id, for each new file that exists on disk. reset must
 * run before filtering because accept fills the status object that reset allocates. activeFileSet
 * is read under the host lock and makes the filter pass over files until it meets one already
 * registered, so recording resumes after the known entries. accept returns false only when the
 * task id is not positive and true for every other entry.
 */
package net.zenvalin.android.clnt.transfer;

import app.archive.ResultCode;
import app.archive.TextUtil;
import java.io.File;
import java.util.Calendar;
import net.zenvalin.android.client.common.ExternalStorage;
import net.zenvalin.android.client.common.ItemFilter;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.TransferStats;

class FileQueueFilter implements ItemFilter {

        final NearSendMediaThread owner;
        /**
         * Becomes true once a listed file is found in activeFileSet; reset clears it again.
         */
        boolean alreadyQueued;
        MessageInfo status = null;
        ResultCode result;
        TransferStats queue = null;
        FileQueueFilter(NearSendMediaThread mediaThread) {
            owner = mediaThread;
            alreadyQueued = false;
            status = null;
            result = ResultCode.MRET_SUCCESS;
            queue = null;
        }
        /**
         * Allocates the reusable status and stats objects on first use and clears the per-run
         * result and the match flag.
         */
        public void reset() {
            if (status == null) { status = ExternalStorage.getInstance().newInfo(); }
            if (queue == null)  { queue  = new TransferStats(); }
            result = ResultCode.MRET_SUCCESS;
            alreadyQueued = false;
        }
        public void onEmpty() {
        }
        @Override public boolean accept(FileEntryResponse fi) {
            if (owner.taskId <= 0) {
                return false;
            }
            // Entries that are not plain files are passed over without being recorded.
            if (FileType.TYPE_FILE != fi.getState()) {
                return true;
            }
            String filePath = fi.getName();
            if (filePath == null || filePath.isEmpty()) { return true; }

            synchronized (owner.host.lock) {
                // With isOverwrite set, the path is lowercased before lookup, so matching ignores
                // case.
                if (owner.host.activeFileSet.contains(owner.host.isOverwrite ? filePath.toLowerCase() : filePath)) {
                    alreadyQueued = true;
                    return true;
                }
                // Files are skipped until one already registered by the listing thread has been seen
                if (!alreadyQueued && !owner.host.activeFileSet.isEmpty()) {
                    return true;
                }
            }

            File sendFile = new File(filePath);
            if (sendFile.exists()) {
                // An index is allocated among the task's long entries; a non-positive result means
                // none was given and the file is not recorded.
                int allocatedTaskId = ExternalStorage.getInstance().allocateLongIndex(owner.taskId);
                if (allocatedTaskId > 0) {
                    status.setPath(filePath);
                    String baseName = TextUtil.baseName(filePath);
                    status.setName(baseName);
                    status.setFirstPacked(fi.getDeadline());
                    status.setStatus(ResultCode.MRET_PENDING);
                    status.setPageCount(allocatedTaskId);
                    status.setSecondPacked(0L);
                    status.setReady(false);
                    status.setLabel(TextUtil.formatCalendar((Calendar) null));
                    ResultCode storeResult = ResultCode.MRET_SUCCESS;
                    // The record is saved under the task id narrowed to short, and the same status
                    // object is reused for every accepted file.
                    ExternalStorage.getInstance().saveInfo((short) owner.taskId, status, false);
                }
            }
            return true;
        }
    };
