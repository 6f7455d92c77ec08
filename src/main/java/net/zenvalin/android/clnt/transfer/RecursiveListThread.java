/*
 * Runs a folder task's recursive listing on its own thread. The constructor turns null names,
 * paths and URLs into empty strings and builds a Connector for each non-empty URL using the
 * current mobile-network preference. run loads the queued record for cmdCode and fills
 * owner.pendingPaths from its entries. It then hands the source channel and a FileListHandler for
 * the target to owner.runRecursive. On every exit it releases both sessions, clears active and
 * pendingPaths under pendingLock, stores a failing code in lastResult, and removes cmdCode from
 * SYNC_IDS.
 */
package net.zenvalin.android.clnt.transfer;

import static app.archive.ResultCode.MRET_ERR_FAIL;
import static app.archive.ResultCode.MRET_PENDING;
import static app.archive.ResultCode.MRET_SUCCESS;

import java.util.Set;

import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.Connector;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.WaitSendInfo;

/**
 * Collects the names already present in the queued record, then runs the recursive directory listing.
 */
class RecursiveListThread
        extends Thread {
    final FolderTransferTask owner;
    /**
     * Both sessions may be null; they are released and nulled in run's finally block.
     */
    private Session source = null;
    private Session target = null;
    private String srcName = "";
    private String dstName = "";
    private String srcPath = "";
    private String dstPath = "";
    private String srcUrl = "";
    private String dstUrl = "";
    private Set excludes = null;
    private boolean recursive = false;
    private boolean overwrite = false;
    private boolean silent = false;
    /**
     * These stay null when the matching URL is empty, and are then passed on as null.
     */
    private Connector srcTask = null;
    private Connector dstTask = null;
    private int cmdCode = 0;

    RecursiveListThread(FolderTransferTask owner, Session source, Session target, String srcName,
                        String srcPath, String srcUrl, int cmdCode, String dstName,
                        String dstPath, String dstUrl, Set excludes, boolean recursive,
                        boolean overwrite, boolean silent) {
        this.owner = owner;
        this.source = source;
        this.target = target;
        this.srcName = TextUtil.nonNullOrDefault(srcName, "", true);
        this.srcPath = TextUtil.nonNullOrDefault(srcPath, "", true);
        this.srcUrl = TextUtil.nonNullOrDefault(srcUrl, "", true);
        this.cmdCode = cmdCode;
        this.excludes = excludes;
        this.recursive = recursive;
        this.overwrite = overwrite;
        this.silent = silent;
        this.dstName = TextUtil.nonNullOrDefault(dstName, "", true);
        this.dstPath = TextUtil.nonNullOrDefault(dstPath, "", true);
        this.dstUrl = TextUtil.nonNullOrDefault(dstUrl, "", true);
        // The preference is read once here, so a later change does not affect these connectors.
        boolean useMobile = AppPrefs.getInstance().isUseMobileNetwork();
        if (!this.srcUrl.isEmpty()) {
            srcTask = new Connector(this.srcUrl, false);
            srcTask.setMobileAllowed(useMobile);
            // Only the source connector gets the owner's timeout values.
            srcTask.setTimeout(owner.timeout, owner.timeoutMs);
        }
        if (!this.dstUrl.isEmpty()) {
            dstTask = new Connector(this.dstUrl, false);
            dstTask.setMobileAllowed(useMobile);
        }
    }

    @Override
    public void run() {
        // Stays MRET_SUCCESS unless runRecursive returns another code or an exception occurs.
        ResultCode code = MRET_SUCCESS;
        WaitSendInfo task = DownloadManager.getInstance().newRecord();
        try {
            IoUtils.reportMessage( ">>>>>>>>>>>>>>>>>>>>RecLsDirThread start.......");
            int i = 0;
            // retry loading the record a few times before going on
            for (; ; ) {
                ResultCode loadCode = DownloadManager.getInstance().loadRecord((short) this.cmdCode, task);
                int next = i + 1;
                // Up to 12 loads are tried. For i from 0 to 10, each failure sleeps 200 ms (about
                // 2.2 s in total); a failure at i = 11 breaks out. After that the thread goes on
                // even if the record never loaded.
                if ((loadCode != MRET_SUCCESS) && (i <= 10)) {
                    try {
                        // An interrupted sleep is ignored and the count still advances.
                        Thread.sleep(200L);
                    } catch (Exception ignored) {
                    }
                    i = next;
                    continue;
                }
                break;
            }
            MessageInfo 日志 = DownloadManager.getInstance().newInfo();
            // loadPages and releasePages bracket the fetchNext loop; the finally block releases
            // the pages even if an add throws.
            task.loadPages(0);
            // only the last 100 entries are collected
            int skipCnt = task.getTotalCount() - 100 ;
            // For example, with 250 entries skipCnt is 150, so indexes 0 to 149 are skipped and
            // 100 are added. With 30 entries skipCnt is -70, so all entries are added.
            int index = 0;
            try {
                while (task.fetchNext(日志)) {
                    if (index++ < skipCnt )
                    {
                        continue ;
                    }
                    // For a case-insensitive owner, pendingPaths receives only lower-cased paths.
                    if (owner.caseInsensitive) {
                        owner.pendingPaths.add(日志.getPath().toLowerCase());
                    } else {
                        owner.pendingPaths.add(日志.getPath());
                    }
                }
            } finally {
                task.releasePages();
            }
            // A missing source or target session sends null to runRecursive or FileListHandler.
            Object task1 = null;
            if (source != null) {
                task1 = source.getConnection();
            }
            FileTransferChannel connect2 = null;
            if (target != null) {
                connect2 = target.getConnection();
            }
            // The source channel and srcTask drive the listing. The target channel, dstTask and
            // destination names go only to FileListHandler, together with srcPath and cmdCode.
            code = owner.runRecursive(((FileTransferChannel) task1), srcName , srcPath , excludes , recursive , overwrite , silent , owner.timeout , srcTask , owner.cancelChecker , new FileListHandler(owner, connect2, dstTask, dstName , dstPath , srcPath , this.cmdCode));
        } catch (Exception e1) {
            // Any exception, including one from the record loading above, becomes MRET_ERR_FAIL.
            code = MRET_ERR_FAIL;
        } finally {
            if (source != null) {
                source.release();
                source = null;
            }
            if (target != null) {
                target.release();
                target = null;
            }
            // active and pendingPaths are reset together under pendingLock, so a holder of that
            // lock sees both changes at once.
            synchronized (owner.pendingLock) {
                owner.active = false;
                owner.pendingPaths.clear();
                // Only failing codes are published: MRET_PENDING and MRET_SUCCESS leave lastResult
                // untouched. resultLock is taken while pendingLock is held.
                if ((MRET_PENDING != code) && (MRET_SUCCESS != code)) {
                    synchronized (owner.resultLock) {
                        owner.lastResult = code;
                    }
                }
            }
            // This runs last, after the owner's state has been reset.
            synchronized (FolderTransferTask.SYNC_IDS) {
                FolderTransferTask.SYNC_IDS.remove((short) this.cmdCode);
            }
        }
    }
}
