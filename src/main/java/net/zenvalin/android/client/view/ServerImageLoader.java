/*
 * Pages through a directory listing from a server session and adds each image entry to the shared
 * SortedFileList, keyed by modification time, deadline and name. The session comes from
 * createLoader, and its connection is acquired for the whole paging loop. Each page is a
 * ListDirCommand stored as the activity's currentCommand under commandLock. Afterwards the
 * connection is released, and the session goes back to the activity's pool, to the registry's pool
 * for this source, or is released when neither exists. An ImageListUpdater carrying the final
 * result code is always posted.
 */
package net.zenvalin.android.client.view;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Iterator;

import app.archive.ResultCode;
import app.archive.TextUtil;

import net.zenvalin.android.clnt.command.ListDirCommand;
import net.zenvalin.android.clnt.command.SocketCommand;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.client.common.SortedFileList;
import net.zenvalin.android.response.DirectoryListResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;
import net.zenvalin.store.SortOrder;
import net.zenvalin.http.FileTransferChannel;

class ServerImageLoader extends ImageLoadThread {
    String sourceUrl = "";

    /**
     * The path argument is kept as sourceUrl, which later serves as the key for finding a session
     * pool in SessionPoolRegistry.
     */
    ServerImageLoader(SFLImageViewActivity activity, String id, String url, int pos, String path) {
        super(activity, id, url, pos);
        sourceUrl = TextUtil.nonNullOrDefault(path, "", true);
    }

    @Override
    public void run() {
        final String pathName = activity.folderPath;
        final SortOrder sortMode = activity.sortOrder;
        final String ident = sourceUrl;
        // sortAscending can be null, in which case ascending order is used.
        final boolean asc = activity.sortAscending==null?true:activity.sortAscending;
        SessionPool sessionPool = null;
        Session sess = null;
        int result = ResultCode.MRET_SUCCESS.getCode();
        boolean foundItems = false;
        FileTransferChannel io = null;
        try {
            BaseResponse response = new ValueResponse();
            if (null == io) {
                sess = createLoader(response);
                // When no session can be made, the response's code becomes the result. Returning
                // here still runs the outer finally, so the updater is posted with that code.
                if (null == sess) {
                    result = response.getResCode();
                    return;
                }
                io = sess.getConnection();;
            }
            try {
                boolean doRemote = true;
                int offset = 0;
                // Pages of 500 records are requested until offset passes the total the server
                // reports. With 1234 records, offsets 0, 500 and 1000 are fetched: three requests.
                int maxItems = 500;    // get the first 500 records to start
                int totalRecords = 0;
                io.acquire();
                while(doRemote) {
                    doRemote = false;
                    // The last argument is the negation of the show-hidden preference.
                    SocketCommand command = new ListDirCommand(
                        io,
                        pathName,
                        offset,
                        maxItems,
                        sortMode,
                        asc,
                        !(AppPrefs.getInstance().isShowHiddenFile())
                    );
                    ((ListDirCommand)command).setFilter("image");
                    command.setVerifyReply(true);

                    // The command gets the activity's cancel checker and is stored as the
                    // activity's currentCommand under commandLock while it runs.
                    command.setCancelChecker(activity.commandCallback);
                    synchronized (activity.commandLock) {
                        activity.currentCommand = command;
                    }
                    command.execute();
                    int allGood = ResultCode.MRET_SUCCESS.getCode();
                    result = ((BaseResponse)command.getResponse()).getResCode();
                    if (allGood == result) {
                        if (command.getResponse() instanceof DirectoryListResponse) {
                            totalRecords = ((DirectoryListResponse)command.getResponse()).getTotalCnt();
                            Iterator iterator = ((DirectoryListResponse)command.getResponse()).getList().iterator();
                            while (iterator.hasNext()) {
                                FileEntryResponse entry = (FileEntryResponse) iterator.next();
                                // Anything that is not a directory is tested. The server was asked
                                // to filter by "image", but each entry is still checked here by
                                // its MIME type, the type mapped from its extension, or its file
                                // name.
                                if (null != entry && FileType.TYPE_DIR != entry.getState()) {
                                    String name = entry.getName();
                                    String mimeType = TextUtil.nonNullOrDefault(entry.getMimeType(), "", true).toLowerCase();
                                    String tempExt = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(entry.getName())).toString());
                                    String fileExt = "";
                                    if (null != tempExt) {
                                        fileExt = FileUtils.getMimeType(tempExt);
                                    }
                                    if (null == fileExt) {
                                        fileExt = "";
                                    }
                                    if (!mimeType.startsWith("image") && !fileExt.startsWith("image") && !FileUtils.isImageFile(name)) {
                                        continue;
                                    }
                                    SortedFileList.getInstance().addEntry(entry.getMtime(), entry.getDeadline(), name);
                                    foundItems = true;
                                }
                            }
                        }
                    } else if (ResultCode.MRET_ERR_CANCELED.getCode() == result
                        || ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == result
                        || ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == result
                        || ResultCode.MRET_ERR_COMMUNICATION.getCode() == result
                        || ResultCode.MRET_ERR_PENDING.getCode() == result
                        || ResultCode.MRET_PENDING.getCode() == result) {
                        // connection problem: hand the session back and stop paging
                        sess.release();
                        // The activity's pool is read under sessionPoolLock. When it has none, the
                        // registry's pool for this source is removed, given the session and added
                        // back.
                        synchronized (activity.sessionPoolLock) {
                            sessionPool = activity.sessionPool;
                        }
                        if (null == sessionPool) {
                            sessionPool = SessionPoolRegistry.getInstance().remove(ident);
                            if (null != sessionPool) {
                                sessionPool.giveBack(sess);
                                SessionPoolRegistry.getInstance().add(sessionPool);
                            }
                        } else {
                            sessionPool.giveBack(sess);
                        }
                        // Clearing sess stops the outer finally from handing the same session back
                        // a second time.
                        sess = null;
                        break;
                    }
                    // A failing code outside the listed connection errors still reaches this
                    // point. totalRecords then keeps the previous page's total, and on the first
                    // page it is 0, so paging stops.
                    offset += maxItems;
                    // Paging also stops once the result is a cancellation.
                    if (offset < totalRecords && ResultCode.MRET_ERR_CANCELED.getCode() != result) {
                        doRemote = true;
                    }
                } // while(doRemote)
            } finally {
                // cleared only after a successful release, so a failed release is retried below
                io.release();
                io = null;
            }
        } catch (Exception ex) {
            if (sess != null) {
               sess.release();
            }
            // A failure keeps any specific error code already set and only turns a success into
            // MRET_ERR_FAIL.
            if (ResultCode.MRET_SUCCESS.getCode() == result) {
                result = ResultCode.MRET_ERR_FAIL.getCode();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (ResultCode.MRET_SUCCESS.getCode() == result) {
                result = ResultCode.MRET_ERR_FAIL.getCode();
            }
        } finally {
            // foundItems is passed as the reposition flag, and the int result is converted back
            // into a ResultCode.
            activity.uiHandler.post(new ImageListUpdater(activity, ResultCode.fromCode(result), foundItems, true));
            // io is still set here only when the inner release threw, so the release is tried once
            // more.
            if (null != io) {
                io.release();
            }
            if (null != sess) {
                synchronized (activity.sessionPoolLock) {
                    sessionPool = activity.sessionPool;
                }
                // With no pool on the activity or in the registry, the session is released instead
                // of returned.
                if (null == sessionPool) {
                    sessionPool = SessionPoolRegistry.getInstance().remove(ident);
                    if (null != sessionPool) {
                        sessionPool.giveBack(sess);
                        SessionPoolRegistry.getInstance().add(sessionPool);
                    } else {
                        sess.release();
                    }
                } else {
                    sessionPool.giveBack(sess);
                }
            }
        }
    }
}
