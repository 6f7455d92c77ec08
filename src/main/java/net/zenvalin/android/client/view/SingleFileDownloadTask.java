/*
 * Runs on a worker thread and fetches one remote file into localFile, reporting progress and the
 * outcome through DownloadResultHandler. There are three paths. A local copy of the expected size
 * is reported as success with no network use. Large images, when the cache is not in use, are
 * fetched as a VGA thumbnail with an archive record. Everything else uses a DownloadTask whose
 * listener is the handler. The running command is published in activity.mCurrentTranser under
 * mTransferLock so it can be cancelled, and the finally block gives the session back to a pool or
 * releases it.
 */
package net.zenvalin.android.client.view;

import java.io.File;
import java.io.FileOutputStream;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.ArchiveStore;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.clnt.command.DownloadTask;
import net.zenvalin.android.clnt.command.GetThumbnailCommand;
import net.zenvalin.android.clnt.command.SocketCommand;
import net.zenvalin.android.clnt.command.ThumbnailSize;
import net.zenvalin.android.response.ByteArrayValue;
import net.zenvalin.android.response.FileMetaResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.store.WaitSendInfo;

/**
 * A Runnable that downloads a file from the server and stores it locally.
 * 
 */
class SingleFileDownloadTask extends RequestThread
{
    final SFLPTPFSFileListActivity activity;
    /**
     * Taken from the constructor's dir argument; the path argument goes to the superclass.
     */
    private String remotePath = "";
    private File localFile = null;
    private String remoteTitle = "";
    private long fileSize = 0L;
    private boolean preferFullQuality;
    private boolean useCache;

    /**
     * The preferFull and useCache arguments are the values the fields end up holding, because they
     * are assigned last.
     */
    SingleFileDownloadTask(SFLPTPFSFileListActivity act, String title, String path, String devKey, int port, String dir, File localFile,
            long fileSize, boolean preferFull, boolean useCache)
    {
        super(act, path, devKey, port);
        this.activity = act;
        this.preferFullQuality = act.getApp().isResumeEnabled();
        this.useCache = false;

        this.remoteTitle = TextUtil.nonNullOrDefault(title, "", true);
        this.remotePath = TextUtil.nonNullOrDefault(dir, "", false);
        this.localFile = localFile;
        this.fileSize = fileSize;
        this.preferFullQuality = preferFull;
        this.useCache = useCache;
    }

    @Override
    public void run()
    {
        net.zenvalin.android.client.common.Session curSession = null;
        net.zenvalin.http.FileTransferChannel channel = null;
        DownloadResultHandler handler = null;
        net.zenvalin.response.BaseResponse resp = null;

        try
        {
            new ResultHolder();
            // A cache hit needs a regular file whose length equals fileSize exactly. For example,
            // fileSize 2048 and a 2048-byte local file skip the network. The handler is then
            // called directly on this thread rather than posted.
            if (useCache && localFile.exists() && localFile.isFile() && localFile.length() == fileSize)
            {
                FileMetaResponse mresp = new FileMetaResponse();
                mresp.setResCode(ResultCode.MRET_SUCCESS.getCode());
                mresp.setSize(fileSize);

                handler = new DownloadResultHandler(activity, null, remotePath, localFile, useCache);
                handler.onResult(mresp);
            }
            else
            {
                // clean up old temp files once the temp directory grows too large
                if ((100000000L < net.zenvalin.android.client.common.TempFileManager.getInstance().getTempFilesSize(
                        net.zenvalin.android.client.common.AppPrefs.getInstance().getTmpDir(activity))))
                {
                    // The isCleaning check keeps a second cleanup from starting while one is
                    // running. 10 * 60 * 1000L is 600,000 ms.
                    if (!net.zenvalin.android.client.common.TempFileManager.getInstance().isCleaning())
                    {
                        net.zenvalin.android.client.common.TempFileManager.getInstance().cleanOldTempFiles(
                                net.zenvalin.android.client.common.AppPrefs.getInstance().getTmpDir(activity), 10 * 60 * 1000L);
                    }
                }
                
                resp = new ValueResponse();
                // If connect fails, resp carries the failure to the posted handler. The early
                // return still runs finally, with channel and curSession both null.
                curSession = connect(resp);

                if (curSession != null)
                {
                    channel = curSession.getConnection();
                }
                else
                {
                    handler = new DownloadResultHandler(activity, resp, remotePath, localFile, useCache);
                    activity.getListHandler().post(handler);
                    return;
                }
                // Paired with channel.release in the finally block.
                channel.acquire();
                
                String localFileExt = FileUtils.getFileExtension(localFile.getName());
                String localMimeType = FileUtils.getMimeType(localFileExt);
                
                SocketCommand cmd = null;
                // The threshold is 300 * 1024 = 307,200 bytes, and the image test uses the MIME
                // type of the local file's extension. A 500 KB JPEG without cache goes the
                // thumbnail route; a 200 KB one is downloaded in full.
                if (!useCache && localMimeType != null && localMimeType.startsWith("image") && fileSize >= 300 * 1024)
                {
                    cmd = new GetThumbnailCommand(channel, this.remotePath, ThumbnailSize.VGA);
                    short fileId = ArchiveStore.getInstance().allocateSlot();
                    // An archive record is written only for a positive slot. Otherwise the pending
                    // response below carries that non-positive id as its job id.
                    if (fileId > 0)
                    {
                        WaitSendInfo entry = ArchiveStore.getInstance().newRecord();
                        String fileOp = "get\n" + remotePath + "\t" + remoteTitle;
                        entry.setFileName(fileOp);
                        entry.setFileId(fileId);
                        entry.setLastResult(ResultCode.MRET_PENDING);
                        entry.setOffset(0L);
                        entry.setPaused(false);
                        entry.setSentBytes(fileSize);
                        entry.setFileSize(fileSize);
                        ArchiveStore.getInstance().saveRecord(entry);
                    }
                    FileMetaResponse mresp = new FileMetaResponse();
                    mresp.setName(TextUtil.baseName(remotePath));
                    mresp.setSize(fileSize);
                    mresp.setJobId(fileId);
                    mresp.setResCode(ResultCode.MRET_PENDING.getCode());
                    
                    // The handler hears MRET_PENDING before the transfer starts, and later gets
                    // the final code on the same mresp object.
                    handler = new DownloadResultHandler(activity, null, remotePath, localFile, useCache);
                    handler.onResult(mresp);

                    // Publishing the command under the lock lets other code find and cancel it. If
                    // the activity is already loading, the command is cancelled before it
                    // executes.
                    synchronized (activity.mTransferLock)
                    {
                        if (activity.isLoading())
                        {
                            cmd.cancel();
                        }
                        activity.mCurrentTranser = cmd;
                    }
                    
                    cmd.execute();
                    
                    int errCode = ((net.zenvalin.response.BaseResponse) cmd.getResponse()).getResCode();
                    
                    if (ResultCode.MRET_SUCCESS.getCode() == errCode)
                    {
                        if (fileId > 0)
                        {
                            // Marks progress at half the size once the thumbnail arrives. For
                            // example, fileSize 600,000 records 300,000, and the full size is
                            // recorded only after the bytes are written.
                            ArchiveStore.getInstance().updateShortStats(fileId, fileSize >> 1, 0L, 0, 0, true, 10L);
                        }
                        
                        FileOutputStream fos = null;
                        try
                        {
                            fos = new FileOutputStream(localFile);
                            // The whole payload is written at once; a null payload leaves an empty
                            // file.
                            byte[] data = ((ByteArrayValue) cmd.getResponse()).getPayload();
                            if (data != null)
                            {
                                fos.write(data);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            // A write failure turns the code into MRET_ERR_FAIL, so the record is
                            // not completed and the handler reports failure.
                            errCode = ResultCode.MRET_ERR_FAIL.getCode();
                        }
                        finally
                        {
                            if (fos != null)
                            {
                                try
                                {
                                    fos.close();
                                }
                                catch (Exception e2)
                                {
                                }
                            }
                            
                            if (fileId > 0 && ResultCode.MRET_SUCCESS.getCode() == errCode)
                            {
                                // Inside finally; the record is marked complete only when
                                // writing the file succeeded.
                                ArchiveStore.getInstance().updateShortStats(fileId, fileSize, 0L, 0, 0, true, 10L);
                            }
                        }
                    }

                    mresp.setResCode(errCode);
                    handler.onResult(mresp);
                    
                }
                else
                {
                    // curSession is non-null here, so its use count is always passed. Overwrite is
                    // on so an existing partial file is replaced.
                    cmd = new DownloadTask(channel, this.remotePath, localFile, false, curSession == null ? 0 : curSession.getUseCount(), null, 1, 1, ArchiveStore.getInstance());
                    ((DownloadTask) cmd).setVerifyReply(preferFullQuality);
                    ((DownloadTask) cmd).setOverwrite(true);
                    
                    cmd.setListener(new DownloadResultHandler(activity, null, remotePath, localFile, useCache));
                    
                    synchronized (activity.mTransferLock)
                    {
                        if (activity.isLoading())
                        {
                            cmd.cancel();
                        }
                        activity.mCurrentTranser = cmd;
                    }
                    
                    cmd.execute();
                }
                
                int errCode = ResultCode.MRET_SUCCESS.getCode();
                // Re-reads the command's own result code for both paths.
                errCode = ((net.zenvalin.response.BaseResponse) cmd.getResponse()).getResCode();
                if (errCode != ResultCode.MRET_SUCCESS.getCode())
                {
                    // remove the incomplete local file
                    if (fileSize > localFile.length())
                    {
                        int retryCount = 0;
                        try
                        {
                            final int MAX_RETRY = 5;
                            // Up to seven delete attempts with six 50 ms pauses (about 300 ms)
                            // before giving up, because retryCount is compared before it is
                            // incremented.
                            while (localFile.exists() && !localFile.delete())
                            {
                                if (retryCount++ > MAX_RETRY)
                                {
                                    break;
                                }
                                try
                                {
                                    Thread.sleep(50);
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    // Cancellation, connection, communication and pending codes release the
                    // session here.
                    if (ResultCode.MRET_ERR_CANCELED.getCode() == errCode
                            || ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == errCode
                            || ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == errCode
                            || ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == errCode
                            || ResultCode.MRET_ERR_COMMUNICATION.getCode() == errCode
                            || ResultCode.MRET_ERR_PENDING.getCode() == errCode
                            || ResultCode.MRET_PENDING.getCode() == errCode)
                    {
                        curSession.release();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception releases the session and posts MRET_ERR_FAIL, with the exception
            // message, to the list handler.
            if (curSession != null)
            {
                curSession.release(); // close this session.
            }
            resp = new ValueResponse();
            resp.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
            resp.setResult(e.getMessage());
            activity.getListHandler().post(new DownloadResultHandler(activity, resp, remotePath, localFile, useCache));
        }
        finally
        {
            if (null != channel)
            {
                channel.release();
            }
            
            if (curSession != null)
            {
                // give the session back to its pool, or release it if there is none.
                SessionPool savedPool = null;
                // Only the read of the pool is done under mConnectionLock; giveBack runs outside
                // it.
                synchronized (activity.mConnectionLock)
                {
                    savedPool = activity.mConnection;
                }
                if (null != savedPool)
                {
                    savedPool.giveBack(curSession);
                }
                else
                {
                    // With no pool on the activity, the device's pool is taken out of the
                    // registry, receives the session and is added back. With neither pool, the
                    // session is released.
                    savedPool = SessionPoolRegistry.getInstance().remove(activity.devInfo.getUpId());
                    if (savedPool != null)
                    {
                        savedPool.giveBack(curSession);
                        SessionPoolRegistry.getInstance().add(savedPool);
                    }
                    else
                    {
                        curSession.release();
                    }
                }
            }
        }
    }
}
