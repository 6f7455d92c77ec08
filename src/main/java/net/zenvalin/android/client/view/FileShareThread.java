/*
 * Queues the audio entries of a search result list for playback on a background thread and reports
 * the outcome to the UI. run first binds the activity's service and waits for it. It then walks
 * the list, turns each audio entry into a proxy URL and passes it to activity.queueTaskItem, and
 * releases the service once it was bound. Whatever the exit path, a PlaylistResultTask carrying
 * one result code and an open-player flag is posted to the activity's handler. That task dismisses
 * the request dialog and either opens the player or shows a message.
 */
package net.zenvalin.android.client.view;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.MediaQuality;
import net.zenvalin.android.client.common.ProxyUrlManager;
import net.zenvalin.android.client.common.TempFileManager;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;

import java.io.File;
import java.util.List;

class FileShareThread extends Thread
{
    final SFLPTPFSSearchResultActivity activity;

    private List files = null;
    /**
     * Passed unchanged to bindAndWaitService, which decides what it means.
     */
    private boolean skipExisting = true;

    FileShareThread(SFLPTPFSSearchResultActivity activity_, List files_, boolean skip)
    { 
        super();
        activity = activity_;
        files = files_;
        skipExisting = skip;
    }

    @Override
    public void run()
    {
        boolean openPlayer = false;
        // Keeps the first failure seen, because later failures only overwrite it while it is still
        // MRET_SUCCESS; an MRET_ERR_EXIST_ALREADY result resets it to success.
        int retCode = ResultCode.MRET_SUCCESS.getCode();
        try
        {
            // A null list reports MRET_ERR_INVALID_STATE, and the early return still reaches the
            // outer finally, so the UI is notified.
            if(files == null)
            {
                retCode = ResultCode.MRET_ERR_INVALID_STATE.getCode();
                return;
            }

            ResultCode res = ResultCode.MRET_SUCCESS;
            res = activity.bindAndWaitService(skipExisting);
            // A bindAndWaitService failure also returns before the inner try, so releaseService is
            // not called here either.
            if(ResultCode.MRET_SUCCESS != res)
            {
                retCode = res.getCode();
                return;
            }

            // The matching finally calls releaseService only after a successful bind, so each bind
            // is paired with one release even if the loop throws.
            try
            {
                String tempFileName = "";
                String strTarget = "";
                String extMimeType = "";
                String extension = "";
                String mimeFromExtension = "";

                for(int idx = 0; idx < files.size(); idx++)
                {
                    FileEntryResponse fileInfo = (FileEntryResponse)files.get(idx);
                    if(fileInfo == null)
                    { continue; }

                    // Directories are never queued, and null entries are skipped the same way.
                    if(FileType.TYPE_DIR == fileInfo.getState()) { continue; }

                    // The temp name is built from the search keyword, the entry's base name, its
                    // mtime and its deadline, and is later placed into the proxy URL.
                    tempFileName = TempFileManager.getInstance().buildTempFileName(activity.getKeywordText(), 
                        TextUtil.baseName(fileInfo.getName()), fileInfo.getMtime(), fileInfo.getDeadline());
                    strTarget = "";
                    extMimeType = TextUtil.nonNullOrDefault(fileInfo.getMimeType(), "", true).toLowerCase();

                    // The extension is taken from a file: URI built from the entry name, and its
                    // MIME type serves as a second guess next to the entry's own type; both are
                    // reduced to empty strings when missing, so the startsWith checks below never
                    // see null.
                    extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(fileInfo.getName())).toString());
                    mimeFromExtension = "";
                    if(extension != null)
                    { mimeFromExtension = FileUtils.getMimeType(extension); }

                    if(mimeFromExtension == null) 
                    { mimeFromExtension = ""; }

                    strTarget = fileInfo.getName();
                    // An entry counts as media if either MIME type starts with video or audio, or
                    // if FileUtils.isAudioFile accepts the name; everything else is skipped.
                    if(extMimeType.startsWith("video") || extMimeType.startsWith("audio") 
                        || mimeFromExtension.startsWith("video") || mimeFromExtension.startsWith("audio")
                        || FileUtils.isAudioFile(fileInfo.getName()))
                    {
                        boolean isVideo = false;
                        if(extMimeType.startsWith("video") || mimeFromExtension.startsWith("video"))
                        { isVideo = true; }

                        // An mp3 extension overrides a video MIME type, e.g. an entry reported as
                        // video/mp4 but named a.mp3 is still queued; remaining video entries are
                        // skipped, so only audio reaches the queue.
                        if(extension != null && 0 == extension.compareToIgnoreCase("mp3"))
                        { isVideo = false; }

                        if(isVideo) { continue; }

                        strTarget = ProxyUrlManager.buildPtpUrl(activity.getSearchRoot(), activity.getKeywordText(), 
                            strTarget, tempFileName, 
                            isVideo, MediaQuality.MEDIUM, "", "", false, 
                            true);

                        res = ResultCode.MRET_SUCCESS;
                        // Both success and an already queued item set openPlayer, while a cancel
                        // stops the loop and keeps MRET_ERR_CANCELED; e.g. the results "fail X"
                        // then "already exists" leave retCode at success with openPlayer true.
                        res = activity.queueTaskItem(strTarget);
                        if(ResultCode.MRET_SUCCESS == res)
                        { openPlayer = true; }
                        else if(ResultCode.MRET_ERR_CANCELED == res)
                        { 
                            retCode = res.getCode(); 
                            break;
                        }
                        else if(ResultCode.MRET_ERR_EXIST_ALREADY == res)
                        {
                            openPlayer = true;
                            retCode = ResultCode.MRET_SUCCESS.getCode();
                        }
                        else if(retCode == ResultCode.MRET_SUCCESS.getCode())
                        { retCode = res.getCode(); }
                    }
                }
            }
            finally
            { activity.releaseService(); }
        }
        catch(Exception ex)
        {
            // An exception only becomes MRET_ERR_FAIL when no earlier code was recorded, so a
            // specific failure is not masked.
            if(ResultCode.MRET_SUCCESS.getCode() == retCode) 
            { retCode = ResultCode.MRET_ERR_FAIL.getCode(); }
        }
        finally
        {
            // Posted from the finally, so every exit of run, including both early returns, hands
            // exactly one result to the UI thread.
            activity.getHandler().post(new PlaylistResultTask(activity, 
                ResultCode.fromCode(retCode), openPlayer));
        }
    }
}
