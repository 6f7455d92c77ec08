/*
 * Background thread that seeds the send work's activeFileSet from a job's stored record and then
 * scans a source path. It loads the WaitSendInfo for the handle and copies the paths of the
 * record's last 100 entries into activeFileSet, lowercased when isOverwrite is set. It then runs
 * runSourceScan with a NearSendFileListHandler. When it ends, under the owner's lock, it clears
 * canStart and activeFileSet and keeps any result other than success or pending as pendingResult.
 * Finally it removes the handle from ACTIVE_TASK_IDS.
 */
package net.zenvalin.android.clnt.transfer;

import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import java.util.Set;
import net.zenvalin.android.client.common.ExternalStorage;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.WaitSendInfo;

class RecursiveDirListingThread extends Thread {

        final SendNearFileWork owner;
        private String path = "";
        private Set names = null;
        /**
         * The constructor never sets followLinks, so the scan always receives false for it.
         */
        private boolean recursive = false, followLinks = false, verbose = false;
        private int handle = 0;

        RecursiveDirListingThread(SendNearFileWork owner, String path, int handle, Set names, boolean recursive, boolean verbose) {
            super();
            this.owner = owner;
            this.path = TextUtil.nonNullOrDefault(path, "", true);
            this.handle     = handle;
            this.names      = names;
            this.recursive  = recursive;
            this.verbose    = verbose;
        }

        @Override public void run() {
            int entryCount = 0;
            ResultCode retval = ResultCode.MRET_SUCCESS;
            WaitSendInfo rec = ExternalStorage.getInstance().newRecord();
            try {
                IoUtils.reportMessage(">>>>>>>>>>>>>>>>>>>>RecLsDirThread start.......");

                // Retry loading the record a few times, then go on regardless
                for(int waitCount = 0;;) {
                    ResultCode loadResult = ExternalStorage.getInstance().loadRecord((short)handle, rec);
                    if (loadResult != ResultCode.MRET_SUCCESS) {
                        // After 12 failed loads and 11 sleeps of 200 ms, which is 2.2 s in all,
                        // the loop gives up and the thread carries on with whatever the record
                        // holds.
                        if (waitCount++ > 10) { break; }
                        try { Thread.sleep(200); } catch(Exception ignored) { }
                        if (ResultCode.MRET_SUCCESS != loadResult) { continue; }
                    }
                    break;
                }

                int pageCount;
                MessageInfo info = ExternalStorage.getInstance().newInfo();
                rec.loadPages(0);
                pageCount = rec.getTotalCount();
                try {
                    for(; rec.fetchNext(info);) {
                        // Only the last 100 entries are registered as active files
                        if (entryCount++ < pageCount - 100)  { continue; }

                        if (owner.isOverwrite) {
                            owner.activeFileSet.add(info.getPath().toLowerCase());
                        } else {
                            owner.activeFileSet.add(info.getPath());
                        }
                    }
                } finally {
                    // Pages loaded by loadPages are released even if fetching throws.
                    rec.releasePages();
                }
                // The scan reports into a NearSendFileListHandler bound to this path and handle,
                // and its result becomes retval.
                retval = owner.runSourceScan(path, names, recursive, followLinks, verbose,
                        owner.progressListener, new NearSendFileListHandler(owner, path, handle));
            } catch(Exception ignore) {
                // Any exception turns the result into MRET_ERR_FAIL, which the finally block then
                // records.
                retval = ResultCode.MRET_ERR_FAIL;
            } finally {
                synchronized (owner.lock) {
                    owner.canStart = false;
                    owner.activeFileSet.clear();
                    // Success and pending are not recorded, so an earlier pendingResult stays as
                    // it is in those cases.
                    if (ResultCode.MRET_PENDING != retval && ResultCode.MRET_SUCCESS != retval) {
                        synchronized (owner.statsLock) { owner.pendingResult = retval; }
                    }
                }
                // The handle is removed from the shared set, synchronizing on the set itself,
                // whatever the outcome.
                synchronized (SendNearFileWork.ACTIVE_TASK_IDS) { SendNearFileWork.ACTIVE_TASK_IDS.remove((short) handle); }
            }
        }
    }
