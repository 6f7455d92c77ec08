package net.zenvalin.android.clnt.transfer;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.Connector;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.TextFileWriter;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.PathResponse;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.WaitSendInfo;

/**
 * Background worker for a task's directory transfer.
 *
 * <p>It first records the task's pending file names that are not yet listed,
 * then walks the requested directories, maps each source directory to a
 * destination name, stores that mapping and hands every directory to the
 * owning {@link ExtractTaskAction} for transfer.
 */

@SuppressWarnings("unchecked")
class DirectoryTransferThread extends Thread
{
    /** Parent task that owns options and cancellation. */
    final ExtractTaskAction task;
    /** Source session for copying data out of the channel. */
    private Session sourceHandle = null;
    /** Target session used to ask for destination paths. */
    private Session targetHandle = null;
    /** Root remote directory to transfer from. */
    private String remoteDir = "";
    /** Destination path prefix for created directories. */
    private String remotePath = "";
    /** Prefix joined to each listed name. */
    private String localRoot = "";
    /** Directories to transfer. */
    private java.util.List pendingFiles = null;
    /** Remaining counter for progress tracking. */
    private int remainingCount = -1;
    /** Root path used by the remote target. */
    private String destRoot = "";
    /** Primary cache path. */
    private String cacheName = "";
    /** Secondary cache path. */
    private String altCacheName = "";
    /** Flag passed through to each directory transfer. */
    private boolean overwriteFlag = false;
    /** Connector for the primary cache. */
    private Connector primaryCache = null;
    /** Connector for the secondary cache. */
    private Connector secondaryCache = null;
    /** Source directory to destination name mapping. */
    Hashtable dirMap   = new Hashtable();
    /**
     * Destination names already given out in this run; a new directory takes the first name not in
     * this set.
     */
    HashSet usedNames = new HashSet();
    /**
     * Writer for the task's directory-mapping file; opened in run() before the directory loop and
     * closed in its finally block.
     */
    TextFileWriter session    = new TextFileWriter();

    private int taskId       = 0;

    /**
     * Null string arguments become "" through nonNullOrDefault; recDirs and dirCount are kept as
     * passed.
     */
    DirectoryTransferThread( ExtractTaskAction taskAction, Session source, Session target,
            String srcRoot,
            String destLocal,
            java.util.List recDirs,
            int dirCount,
            String cachePath,
            int taskNum,
            String destPath,
            String transRoot,
            String altCache,
            boolean overwrite )
    {
        task = taskAction;
        sourceHandle  = source;
        targetHandle  = target;

        remoteDir   = TextUtil.nonNullOrDefault( srcRoot, "", true );
        localRoot   = TextUtil.nonNullOrDefault( destLocal, "", true );
        cacheName   = TextUtil.nonNullOrDefault( cachePath, "", true );
        taskId         = taskNum;

        pendingFiles         = recDirs;
        remainingCount       = dirCount;
        overwriteFlag               = overwrite;

        remotePath     = TextUtil.nonNullOrDefault( destPath, "", true );
        destRoot     = TextUtil.nonNullOrDefault( transRoot, "", true );
        altCacheName   = TextUtil.nonNullOrDefault( altCache, "", true );

        // Only a positive task id hands dirMap to the task; a zero or negative id leaves the map
        // private to this thread.
        if( taskId > 0 )
        {
            task.registerDirMap( taskId, dirMap );
        }
    }

    /**
     * Phase one records pending names not yet listed; phase two maps and transfers each directory.
     * The finally block always releases both sessions and clears the running flag, even on the
     * early return.
     */
    @Override
    public void run()
    {
        ResultCode opResult = ResultCode.MRET_SUCCESS;
        WaitSendInfo rmwResult = DownloadManager.getInstance().newRecord();

        try
        {
            IoUtils.reportMessage( ">>>>>>>>>>>>>>>>>>>>RecLsDirThread start......." );

            int nTimeOutDelayCount = 0;
            List recLsNms   = task.pendingNames;
            List lsFileSzs = task.pendingSizes;

            // With nothing in either list there is no work; returning here still runs the finally
            // block.
            if( ( (null == recLsNms) || recLsNms.isEmpty() )
                    && ( (null == pendingFiles) || pendingFiles.isEmpty() ) )
            {
                return;
            }

            // Retry loading the task record
            while( true )
            {
                ResultCode nRefRslt = DownloadManager.getInstance().loadRecord( (short)taskId, rmwResult );

                if( nRefRslt == ResultCode.MRET_SUCCESS )
                {
                    break;
                }

                // Post-increment gives at most 12 load attempts with 11 sleeps of 200 ms, about
                // 2.2 s. The loop then goes on whether or not the load succeeded.
                if( 10 < nTimeOutDelayCount++ )
                {
                    break;
                }

                try
                {
                    Thread.sleep( 200L );
                }
                catch (Exception ex)
                {

                }
            }

            MessageInfo recInfo = DownloadManager.getInstance().newInfo();

            if( null != recLsNms )
            {
                rmwResult.loadPages( 0 );
                // Only the last 100 listed entries are collected
                int nSkipCnt = rmwResult.getTotalCount() - 100;

                try
                {
                    for( int nRcnt = 0; rmwResult.fetchNext( recInfo ); nRcnt++ )
                    {
                        if( nRcnt < nSkipCnt )
                        {
                            continue;
                        }

                        // Lower-casing here must match the lower-casing in the lookup below, or
                        // every name looks new.
                        if ( task.caseInsensitive )
                        {
                            task.existingNames.add(recInfo.getPath().toLowerCase() );
                        }
                        else
                        {
                            task.existingNames.add(recInfo.getPath() );
                        }
                    }
                }
                finally
                {
                    rmwResult.releasePages();
                }

                Iterator fileIt = null;
                if( null != lsFileSzs )
                {
                    fileIt = lsFileSzs.iterator();
                }

                // Names and sizes are paired by position; a name with no matching size is stored
                // with size 0.
                for( Object recLsNms1 : recLsNms )
                {
                    long nTmpSize  		= 0;

                    if( null != fileIt && fileIt.hasNext() )
                    {
                        nTmpSize = (Long) fileIt.next();
                    }

                    String szTmp 	= (String) recLsNms1;
                    // Empty names and names with no index each lower remainingCount, so the count
                    // tracks only entries that can still be sent.
                    if( null == szTmp || szTmp.isEmpty() )
                    {
                        remainingCount--;
                    }
                    else
                    {
                        // 이미 존재하면 FILE DOWN Message 는 보내지 않는다
                        int nIndx = DownloadManager.getInstance().allocateLongIndex( taskId );
                        if( 0 >= nIndx )
                        {
                            remainingCount--;
                            continue;
                        }

                        if( null != localRoot && 0 < localRoot.length() )
                            szTmp = TextUtil.joinPath( localRoot, szTmp );

                        // Only names missing from the existing set get a new record; listed names
                        // keep their old one.
                        if( false == task.existingNames.contains( task.caseInsensitive ? szTmp.toLowerCase() : szTmp ) )
                        {
                            recInfo.setPath( szTmp );
                            boolean cancelled = task.cancelled;
                            recInfo.setName( TextUtil.baseName( szTmp ) );
                            recInfo.setFirstPacked( nTmpSize );
                            // The cancel flag is sampled once per entry, so status and label agree
                            // for that record.
                            recInfo.setStatus( cancelled ? ResultCode.MRET_ERR_CANCELED : ResultCode.MRET_PENDING );
                            recInfo.setPageCount( nIndx );
                            recInfo.setSecondPacked( 0L );
                            recInfo.setReady( false );
                            recInfo.setLabel( cancelled ? "" : TextUtil.formatCalendar( (Calendar) null ) );
                            ResultCode setNmRslt = ResultCode.MRET_SUCCESS;
                            DownloadManager.getInstance().saveInfo( (short)taskId, recInfo, false );
                        }
                    }
                }

                // The lowered count is saved only when it differs from the number of names.
                if( recLsNms.size() != remainingCount )
                {
                    task.setRemainingCount( taskId, remainingCount );
                    rmwResult.setSentBytes( (long) remainingCount );

                    if( ResultCode.MRET_SUCCESS != DownloadManager.getInstance().saveRecord( rmwResult ) )
                    {
                        IoUtils.reportMessage( "$$$$$$$$$$$$$$$$$$$$$$$$$ DirTransferWork FileTaskMgr.setTask Fail " + (int) rmwResult.getFileId() );
                    }
                }

                recLsNms.clear();
                lsFileSzs.clear();
                // Nulling the task's lists means a later run sees no pending names.
                task.pendingNames = null;
                task.pendingSizes = null;

                // temp file 을 지움
                try
                {
                    // If the temp file cannot be deleted now, removal is deferred to JVM exit;
                    // errors here are ignored.
                    File tmpFile = task.getTempFile(taskId);
                    if( null != tmpFile )
                    {
                        if( false == tmpFile.delete() )
                            tmpFile.deleteOnExit();
                    }
                }
                catch (Exception ex)
                {

                }
            }

            // Cleared so phase two compares only against entries from the start index on.
            task.existingNames.clear();

            if( null != pendingFiles && false == pendingFiles.isEmpty() )
            {
                // A negative remaining count is treated as 0 for the page start.
                int nStartIndx = ( 0 > remainingCount ) ? 0 : remainingCount;

                rmwResult.loadPages( nStartIndx );

                try
                {
                    // Only the last 100 entries after the start index are collected
                    int nSkipCnt = rmwResult.getTotalCount() - nStartIndx - 100;

                    for( int nRcnt = 0; rmwResult.fetchNext( recInfo ); nRcnt++ )
                    {
                        if( nRcnt < nSkipCnt )
                        {
                            continue;
                        }

                        if ( task.caseInsensitive )
                        {
                            task.existingNames.add(recInfo.getPath().toLowerCase() );
                        }
                        else
                        {
                            task.existingNames.add(recInfo.getPath() );
                        }
                    }
                }
                finally
                {
                    rmwResult.releasePages();
                }

                FileTransferChannel dstChannel = null;
                FileTransferChannel channel = (sourceHandle != null) ? sourceHandle.getConnection() : null;

                if (targetHandle != null) dstChannel = targetHandle.getConnection();

                boolean mobileEnabled = AppPrefs.getInstance().isUseMobileNetwork();

                // Each cache connector is built at most once and only for a non-empty path. Only
                // the primary one is connected here.
                if( null == primaryCache && false == cacheName.isEmpty() )
                {
                    primaryCache = new Connector( cacheName, false );
                    primaryCache.setMobileAllowed( mobileEnabled );
                    primaryCache.setTimeout( task.transferOptions, task.connectOptions );
                }

                if( null == secondaryCache && false == altCacheName.isEmpty() )
                {
                    secondaryCache = new Connector( altCacheName, false );
                    secondaryCache.setMobileAllowed( mobileEnabled );
                }

                session.open( task.getDirMapFile(taskId), true );

                try
                {
                    for( Object pn : pendingFiles )
                    {
                        String szSrcDirNm = (String)pn;
                        // Any positive errorLimit skips every remaining directory, as do null or
                        // empty names.
                        if( (0 < task.errorLimit) || (null == szSrcDirNm) || (true == szSrcDirNm.isEmpty()) )
                            continue;

                        if( null != localRoot && 0 < localRoot.length() )
                            szSrcDirNm = TextUtil.joinPath( localRoot, szSrcDirNm );

                        String szSrcNm = TextUtil.baseName(szSrcDirNm);

                        // Per-directory choices reset to defaults, because the wait below may
                        // change them.
                        task.reuseDirs = task.defaultReuse;
                        task.overwrite = task.defaultOverwrite;

                        boolean cancelHint = task.cancelled;

                        String szDstFileNm;

                        // An empty base name maps to "" with no path request.
                        if( szSrcNm.isEmpty() )
                        {
                            szDstFileNm = "";
                        }
                        else
                        {
                            // A source directory already in dirMap reuses its mapping without
                            // another request.
                            szDstFileNm = (String) dirMap.get(szSrcDirNm);

                            if( null == szDstFileNm )
                            {
                                if (!task.reuseDirs)
                                {
                                    // 중복 디렉토리명의 경우 수정
                                    int nIndx = 1;
                                    // Tries "docs", then appendIndexSuffix("docs", 1), then 2, and
                                    // so on, until the name is not in usedNames.
                                    String szTryNm = szSrcNm;
                                    while (usedNames.contains(szTryNm))
                                    {
                                        szTryNm = TextUtil.appendIndexSuffix(szSrcNm, nIndx);
                                        nIndx++;
                                    }

                                    // The cache path uses the original name, not the suffixed one.
                                    String szCachePth = TextUtil.joinPath( destRoot, szSrcNm );

                                    // A null response ends the loop with MRET_ERR_FAIL. A
                                    // non-success response ends it with that response's code.
                                    PathResponse copyResult = task.requestPath( dstChannel, secondaryCache, remotePath, TextUtil.joinPath( destRoot, szTryNm ) );
                                    if( null == copyResult || ResultCode.MRET_SUCCESS.getCode() != copyResult.getResCode() )
                                    {
                                        if( null == copyResult )
                                        {
                                            opResult = ResultCode.MRET_ERR_FAIL;
                                            break;
                                        }

                                        opResult = ResultCode.fromCode( copyResult.getResCode() );
                                        break;
                                    }

                                    // The offset skips destRoot plus one separator character. With
                                    // destRoot "/dst" and path "/dst/docs_1" this gives "docs_1".
                                    szDstFileNm = TextUtil.substringFrom( copyResult.getPath(), this.destRoot.length() + 1 );

                                    IoUtils.reportMessage("$$$$$$$$$$$$$$$$$$$$$$$ altName : " + szDstFileNm );

                                    // A renamed target, with overwrite off and no cancel, waits
                                    // for the task to decide through dirReady.
                                    if( false == szDstFileNm.equals(szSrcNm) && !task.overwrite && !cancelHint )
                                    {
                                        // dirReady is cleared before prepareCache, so a signal set
                                        // in response to it is not wiped out afterwards.
                                        synchronized (task.dirLock)
                                        {
                                            task.dirReady = false;
                                        }

                                        task.prepareCache( szCachePth );

                                        // Wait until dirReady is set or the task is cancelled
                                        while (!task.cancelCallback.isCancelled3())
                                        {
                                            try
                                            {
                                                // Waits at most 3 s at a time so the cancel check is
                                                // re-run; exceptions, including interrupts, are
                                                // ignored.
                                                synchronized (task.dirLock)
                                                {
                                                    if (!task.dirReady)
                                                    {
                                                        task.dirLock.wait(3000L);
                                                    }
                                                    else break;
                                                }
                                            } catch (Exception ex)
                                            {

                                            }
                                        }

                                        if (task.cancelCallback.isCancelled3())
                                        {

                                        }

                                        // A decision to reuse the directory keeps the source name.
                                        // Declining overwrite stores "" in the map.
                                        if( task.reuseDirs )
                                        {
                                            szDstFileNm = szSrcNm;
                                        }
                                        else if( false == task.overwrite )  // overwrite 금지
                                        {
                                            szDstFileNm = "";
                                        }
                                    }
                                    else if( cancelHint )
                                    {
                                        szDstFileNm = "";
                                    }
                                }
                                else
                                {
                                    // When reusing directories, the source name is used as-is and
                                    // no path is requested.
                                    szDstFileNm = szSrcNm;
                                }

                                // Each new mapping is flushed to the file right away, so the file
                                // matches dirMap after every directory.
                                dirMap.put( szSrcDirNm, szDstFileNm );
                                task.recordDirMapping(session, szSrcDirNm, szDstFileNm);
                                session.flush();

                                IoUtils.reportMessage( "$$$$$$$$$$$$$$$$$$$$$$ New Directory : " + szSrcDirNm );
                            }

                            // An empty destination is not reserved; the transfer then uses the
                            // source name, while dirMap keeps "".
                            if( false == szDstFileNm.isEmpty() )
                                usedNames.add(szDstFileNm);
                            else
                                szDstFileNm = szSrcNm;
                        }

                        IoUtils.reportMessage( " $$$$$$$$$$$$$$$$$$$$$$$$$$$$ szDstFileNm : " + szDstFileNm );
                        // Each transfer's result replaces opResult, so after the loop it holds the
                        // last transfer's result or the failure that ended it.
                        opResult = task.transferEntry(channel, remoteDir, szSrcDirNm, null, true, false, overwriteFlag, task.transferOptions, primaryCache, task.cancelCallback,
                                new SyncTask( task, dstChannel, secondaryCache, remotePath, TextUtil.joinPath(destRoot, szDstFileNm), szSrcDirNm, taskId ) );

                    } // end of for( Object pn : pendingFiles )
                }
                finally
                {
                    session.close();
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception in either phase ends the run as MRET_ERR_FAIL.
            opResult = ResultCode.MRET_ERR_FAIL;
        }
        finally
        {
            if (sourceHandle != null)
            {
                sourceHandle.release();
                sourceHandle = null;
            }

            if (targetHandle != null)
            {
                targetHandle.release();
                targetHandle = null;
            }

            // Only results other than pending or success are stored, so a success never replaces a
            // stored error. The result lock is taken inside the task lock.
            synchronized (task.taskLock)
            {
                task.running = false;
                task.existingNames.clear();
                if( ResultCode.MRET_PENDING != opResult && ResultCode.MRET_SUCCESS != opResult )
                {
                    synchronized( task.resultLock )
                    {
                        task.finalResultCode = opResult;
                    }
                }
            }

            synchronized( ExtractTaskAction.activeTasks )
            {
                // The key is boxed as a Short from the int task id.
                ExtractTaskAction.activeTasks.remove((short)taskId);
            }
        }
    }
}
