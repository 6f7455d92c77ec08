/*
 * An Android activity that lists local file system search results for one device and user and runs
 * actions on them. Its identity fields (userId, userName, deviceInfo) come from saved state or the
 * launching intent in onCreate, are updated by onNewIntent and are written back in
 * onSaveInstanceState. The base class reads them through getSearchRoot, getSearchPattern and
 * getSearchPath. Tapping an entry goes through checkEntry, and entering a directory opens an
 * action menu built by showItemMenu from currentItem. Longer work runs on worker threads started
 * after markFetching, and the file service is bound by reloadSearch and awaited under bindLock by
 * waitForFileService.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.archive.ArchiveUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.FileListSorter;
import net.zenvalin.android.client.common.FileOperation;
import net.zenvalin.android.client.common.FileOperationType;
import net.zenvalin.android.client.common.FileSystemType;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.IPTPFileSvrService;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.MenuDialog;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.android.client.common.TaskHolder;
import net.zenvalin.android.clnt.service.SFLFileSvrService;
import net.zenvalin.store.Subtask;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.store.FileInfo;
import net.zenvalin.store.FileType;
import net.zenvalin.response.DeviceInfo;
import net.zenvalin.response.FileEntryResponse;

public class SFLLocalFSSearchResultActivity extends SFLBaseFileSearchResultActivity 
{
    /**
     * Pending search request. In this class it is read only inside synchronized(searchLock), by
     * hasPendingWork.
     */
    CancellableRequest searchTask = null;
    Object searchLock = new Object();
    /**
     * Pending scan request. In this class it is read only inside synchronized(scanLock), by
     * isSearchBusy.
     */
    CancellableRequest scanTask = null;
    Object scanLock = new Object();
    
    /**
     * Entry the user last tapped or entered. It is set by checkEntry and onDirectoryEntered, and
     * read by showItemMenu, onActivityResult and onEntryCached.
     */
    FileEntryResponse currentItem = null; 
    MenuDialog actionMenu = null;
    
    /**
     * Used without a null check in executeSearch, onResume and the multi-select actions, so it
     * must be set before those run.
     */
    DeviceInfo deviceInfo = null;
    /**
     * Returned as the search root. It is also passed as the user argument of every TaskHolder task
     * configured here.
     */
    String userId = "";
    String userName = "";
    
    /**
     * fileService and bound are read and written here only under bindLock.
     * waitForFileService() also waits on that lock for the service to appear.
     */
    IPTPFileSvrService fileService = null;
    Object bindLock = new Object();
    boolean bound = false;
    /**
     * Created on the first bind and then reused for every later bindService call.
     */
    private Intent fileSvrIntent = null;
    /**
     * The same connection instance is passed to both bindService and unbindService.
     */
    private ServiceConnection fileSvrConnection = new FileServiceConnection(this);
    
    /**
     * Each menu item gets a fixed id from 1 to 14 and a listener that holds this activity. Labels
     * stay null until the first showItemMenu call fills them in.
     */
    MenuDialogItem shareFolderItem = new MenuDialogItem(R.drawable.menu_share_icon, 1, null, null, new ShareMenuListener(this));
    MenuDialogItem removeAllShareItem = new MenuDialogItem(R.drawable.menu_share_del_icon, 2, null, null, new ShareDeleteListener(this));
    MenuDialogItem sendFileItem = new MenuDialogItem(R.drawable.menu_send_icon, 3, null, null, new SendFileListener(this));
    MenuDialogItem copyItem = new MenuDialogItem(R.drawable.menu_copy_icon, 4, null, null, new CopyListener(this));
    MenuDialogItem cutItem = new MenuDialogItem(R.drawable.menu_cut_icon, 5, null, null, new CutListener(this));
    MenuDialogItem deleteItem = new MenuDialogItem(R.drawable.menu_delete_icon, 6, null, null, new DeleteListener(this));
    MenuDialogItem compressItem = new MenuDialogItem(R.drawable.menu_compress_icon, 7, null, null, new CompressListener(this));
    MenuDialogItem uncompressItem = new MenuDialogItem(R.drawable.menu_uncompress_icon, 8, null, null, new UncompressListener(this));
    MenuDialogItem addBookmarkItem = new MenuDialogItem(R.drawable.menu_addbookmark_icon, 9, null, null, new AddBookmarkListener(this));
    MenuDialogItem deleteBookmarkItem = new MenuDialogItem(R.drawable.menu_addbookmark_icon, 10, null, null, new DeleteBookmarkListener(this));
    MenuDialogItem modDownloadPathItem = new MenuDialogItem(R.drawable.menu_downsetting_icon, 11, null, null, new ModDownloadPathListener(this));
    MenuDialogItem removeDownloadPathItem = new MenuDialogItem(R.drawable.menu_downsetting_del_icon, 12, null, null, new RmDownloadPathListener(this));
    MenuDialogItem playMusicItem = new MenuDialogItem(R.drawable.pop_play_ic, 13, null, null, new PlayMusicListener(this));
    MenuDialogItem shareItem = new MenuDialogItem(R.drawable.menu_share_icon, 14, null, null, new ShareListener(this));

    /**
     * The same launcher is returned by every createRequest call, so its search parameters are
     * shared across requests.
     */
    SearchResultLauncher actionHandler = new SearchResultLauncher();
    /**
     * Copies the current root, pattern, keyword, sorter path filter and deviceInfo into the
     * launcher. executeSearch calls it after starting its thread.
     */
    private void initActionHandler()
    {
        actionHandler.setSearchParams(getSearchRoot(),
                getSearchPattern(),
                getSearchKeyword(),
                sorter.getPathFilter(),
                deviceInfo);
    }

    @Override
    public BackgroundTask createRequest()
    {
        return actionHandler;
    }
    
    /**
     * Ignores a null or empty list and returns early while a fetch is running. Otherwise it marks
     * fetching, requests the service bind, shows a processing message and starts a
     * DeleteFilesThread on the list.
     */
    public void filterHidden(List files)
    {
        if (files==null || files.size()<1) 
            return;
        if (isFetching())
        {
            return;
        }
        // Marking the fetch before the thread starts means a second call made during the work
        // fails the isFetching check.
        markFetching();
        
        // bindService completes asynchronously, so the service may not be connected yet when the
        // worker starts; waitForFileService covers that gap.
        reloadSearch();
        Thread pThread = new DeleteFilesThread(this, files);
        setRequestMessage(getResources().getString(R.string.processing));
        onDirectoryReady();
        // A daemon thread does not keep the JVM alive if it is still running at shutdown.
        pThread.setDaemon(true);
        pThread.start();
    }
    
    /**
     * A null list or a busy fetch returns at once. PLAY_ATONCE opens only the first entry, and
     * only when it is not a directory. Any other mode builds a playlist on a worker. For
     * PLAY_ADDLIST isAppend is true, so the thread gets false as its third argument; every other
     * mode passes true.
     */
    @Override
    protected void populateResults(List files
            , PlayMode playMode)
    {
        if (files==null || isFetching())
            return;
        if (PlayMode.PLAY_ATONCE == playMode)
        {
            if (files.size()<1)
                return;
            final FileEntryResponse fileEntity = (FileEntryResponse) files.get(0);
            
            if (fileEntity == null || FileType.TYPE_DIR == fileEntity.getState())
                return;
            // The entry name is used as the full local path, and its base name becomes the title.
            FileUtils.openFileWith(
                            new File(fileEntity.getName())
                          , this
                          , TextUtil.baseName(fileEntity.getName()));
        }
        else
        {
            boolean isAppend = (PlayMode.PLAY_ADDLIST == playMode);
            markFetching();
            
            Thread pThread = new PlaylistPlayThread(this, files, !isAppend);
            setRequestMessage(getResources().getString(R.string.processing));
            onDirectoryReady();
            pThread.setDaemon(true);
            pThread.start();

        }
        
    }

    @Override
    protected void onDirectoryEntered(DirectoryEntryResponse dirEntity)
    {
        // currentItem is replaced even when dirEntity is null, but the menu is shown only for a
        // non-null entry.
        this.currentItem = dirEntity;
        if (dirEntity!=null)
            showItemMenu();
    }

    @Override
    protected void executeSearch(FileListSorter listSorter)
    {
        // Reads upId before the null check on listSorter, so deviceInfo must already be set.
        String upId = this.deviceInfo.getUpId();
        if (listSorter != null )
        {
            reloadSearch();
            ShareThread openFileThread = new ShareThread(this, upId, listSorter);
            onDirectoryReady();
            // Unlike the other workers in this class, this thread is not a daemon, so it keeps the
            // JVM alive until it finishes.
            openFileThread.setDaemon(false);
            openFileThread.start();
            initActionHandler();
        }
    }

    /**
     * Download and upload are always off and share is always on. The other flags depend on whether
     * the search keyword resolves to an archive. A keyword that resolves to an archive file turns
     * copy, cut, delete, compress, send and rename off; any other keyword, or null, turns them on.
     */
    @Override
    protected void applyItemFlags(ConfirmListener flags)
    {
        flags.downloadEnabled = (false);
        flags.uploadEnabled = (false);
        flags.shareEnabled = (true);
        String path = this.getSearchKeyword();
        boolean archiveFile = (path != null && ArchiveUtils.resolveArchiveFile(path) != null) ? !false : false;
        if(archiveFile)
        {
            flags.copyEnabled = (false);
            flags.cutEnabled = (false);
            flags.deleteEnabled = (false);
            flags.deleteEnabled = (false);
            flags.compressEnabled = (false);
            flags.sendEnabled = (false);
            flags.renameEnabled = (false);
        }
        else
        {
            flags.copyEnabled = (true);
            flags.cutEnabled = (true);
            flags.deleteEnabled = (true);
            flags.deleteEnabled = (true);
            flags.compressEnabled = (true);
            flags.sendEnabled = (true);
            flags.renameEnabled = (true);
        }
    }

    /**
     * Returns true only when an existing, non-archive file was opened: audio is played, images go
     * to the viewer and other files go to the external opener. Directories, archives and missing
     * files return false. currentItem is updated before any check, and the item must not be null.
     */
    @Override
    protected boolean checkEntry(FileEntryResponse item)
    {
        this.currentItem = item;
        
        if (FileType.TYPE_DIR == item.getState())
            return false;
        
        File localeFile = new File(item.getName());
        // A non-null result means the local file is treated as an archive, and its contents are
        // listed instead of the file being opened.
        File archiveFile = ArchiveUtils.resolveArchiveFile(localeFile.getAbsolutePath());
        if (localeFile.exists() 
                && localeFile.isFile()
                && archiveFile != null)
        {
            // Loading is shown only when the listing request was queued.
            if (fileListLauncher.startListing(this.getKeywordText(), 
                    getSearchRoot(), 
                    getSearchPattern(), 
                    localeFile.getAbsolutePath(), new ImageOpenListener(this)))
            {
                onDirectoryReady();
            }
            // Returns false even when the listing was queued.
            return false;
        }
        if (localeFile.exists() && localeFile.isFile())
        {
            String path = localeFile.getAbsolutePath();
            if (FileUtils.isAudioFile(path))
            {
                List<FileEntryResponse> fileList = new ArrayList<FileEntryResponse>();
                fileList.add(item);
                // The single entry is wrapped in a one-item list for playSelected.
                playSelected(fileList, false);
                return true;
            }
            else if(FileUtils.isImageFile(path))
            {
                Intent intent = new Intent(this, SFLImageViewActivity.class);
                BrowseOptions imageViewInfo = new BrowseOptions();
                // The viewer gets the shared sorter's order and mode, an empty filter and hidden
                // files shown. It also gets a hash built from this item's mtime, deadline and
                // name.
                imageViewInfo.ascending = FileListSorter.getInstance().isAscending();
                imageViewInfo.sortMode = FileListSorter.getInstance().getSortMode();
                imageViewInfo.filter = "";
                imageViewInfo.updateHash(item.getMtime(), item.getDeadline(), item.getName());
                imageViewInfo.searchText = this.getKeywordText();
                imageViewInfo.folderPath = this.getSearchRoot();
                imageViewInfo.showHidden = true;
                intent.putExtra("IMAGEVIEWINFO", imageViewInfo);
    
                try
                {
                    this.startActivity(intent);
                }
                catch(Exception e)
                {
                    Resources res = this.getResources();
                    this.showAlert(res.getString(R.string.notify), 
                                    res.getString(R.string.viewfile_fail_msg), 0, true);
                }
            }
            else
            {
                FileUtils.openFileWith(localeFile, this, TextUtil.baseName(localeFile.getName()));
            }
        }
        else
        {
            return false;
        }
        return true;    
    }
    
    @Override
    protected String getSearchPath()
    {
        // Uses the display name, falling back to the device name when the display name is empty;
        // returns null when no deviceInfo is set.
        return deviceInfo!=null ? TextUtil.defaultIfEmpty(deviceInfo.getDispName(), deviceInfo.getDevName()) : null;
    }
    
    @Override
    protected String getSearchRoot()
    {
        return userId;
    }
    
    @Override
    protected String getSearchPattern()
    {
        return userName;
    }
    
    @Override
    protected boolean isSearchAllowed()
    {
        return true;
    }
    
    /**
     * A null entry or one with an empty name is ignored. Otherwise the entry goes through
     * filterHidden as a one-item list, so the same fetch guard applies.
     */
    public void openFileItem(FileEntryResponse fileInfo)
    {
        if (null == fileInfo || fileInfo.getName().isEmpty())
            return;
        List<FileEntryResponse> items = new ArrayList<FileEntryResponse>();
        items.add(fileInfo);
        filterHidden(items);
        
    }
    
    @Override
    protected String getKeywordText()
    {
        // Always empty, so startListing and the UPID extra sent to the send-file screen both
        // receive "".
        return "";
    }

    @Override
    protected boolean isSearchBusy()
    {
        // Calls cancel() on the scan task and returns its result. Returns false when there is no
        // task.
        synchronized(scanLock)
        {
            boolean result = this.scanTask!=null && this.scanTask.cancel(); 
            return result;
        }
    }

    @Override
    protected boolean hasPendingWork()
    {
        // Calls cancel() on the search task and returns its result. Returns false when there is no
        // task.
        synchronized(searchLock)
        {
            boolean result = this.searchTask!=null && this.searchTask.cancel(); 
            return result;
        }
    }

    @Override
    protected boolean isCaseInsensitive()
    {
        AppPrefs.getInstance();
        // Case-insensitive search is on exactly when the app is in debug mode.
        return AppPrefs.isDebugMode() ? true : false;
    }
    
    /**
     * bind the file service if it is not bound yet
     */
    protected void reloadSearch()
    {
        synchronized(bindLock)
        {
            // A bind is requested only while no service is stored, so after unbindFileService
            // clears it, the next call binds again.
            if(fileService == null)
            {
                if(fileSvrIntent == null)
                {
                    fileSvrIntent = new Intent(this, SFLFileSvrService.class);
                }
                this.bindService(fileSvrIntent, fileSvrConnection, 
                                    Context.BIND_AUTO_CREATE);
            }
        }
    }
    
    /**
     * wait for service start
     */
    protected IPTPFileSvrService waitForFileService()
    {
        synchronized(bindLock)
        {
            if(fileService != null)
                return fileService;
            
            try
            {
                // wait() releases bindLock while it sleeps, so other code can take the lock and
                // set fileService. After at most 10000 ms it returns whatever is stored, which can
                // still be null. An interruption is swallowed.
                bindLock.wait(10000); 
            }
            catch (Exception e)
            {   }
            
            return fileService;
        }
    }
    
    /**
     * unbind file manager service
     */
    protected void unbindFileService()
    {
        synchronized(bindLock)
        {
            if(bound)
            {
                // Clearing fileService after the unbind makes waitForFileService block again and
                // lets reloadSearch bind anew.
                this.unbindService(fileSvrConnection);
                bound = false;
                fileService = null;
            }
        }
    }

    /**
     * Builds the dialog and sets labels only on the first call. Each call then clears the items
     * and adds them again from currentItem, which must be non-null. Send, copy, cut and delete are
     * always added. Directories also get the share, download path and bookmark items, and every
     * entry gets either compress or uncompress.
     */
    void showItemMenu()
    {
        Resources res = this.getResources();
        
        if(actionMenu == null)
        {
            actionMenu = new MenuDialog(this);
            
            shareFolderItem.setLabel(res.getString(R.string.foldershare));
            removeAllShareItem.setLabel(res.getString(R.string.rmallshare));
            sendFileItem.setLabel(res.getString(R.string.sendfile));
            copyItem.setLabel(res.getString(R.string.copy));
            cutItem.setLabel(res.getString(R.string.cut));
            deleteItem.setLabel(res.getString(R.string.delete));
            compressItem.setLabel(res.getString(R.string.compress));
            uncompressItem.setLabel(res.getString(R.string.uncompress));
            addBookmarkItem.setLabel(res.getString(R.string.addbookmark));
            deleteBookmarkItem.setLabel(res.getString(R.string.deletebookmark));
            modDownloadPathItem.setLabel(res.getString(R.string.moddownloadpath));
            removeDownloadPathItem.setLabel(res.getString(R.string.rmdownloadpath));
            playMusicItem.setLabel(res.getString(R.string.play_music));
            shareItem.setLabel(res.getString(R.string.share));
        }
        
        actionMenu.setTitle(TextUtil.baseName(currentItem.getName()))
                  .clearItems();
        actionMenu.addMenuItem(sendFileItem);
        actionMenu.addMenuItem(copyItem)
                  .addMenuItem(cutItem)
                  .addMenuItem(deleteItem);
        
        if(currentItem.getState() == FileType.TYPE_DIR)
        {
            if(currentItem.getState() == FileType.TYPE_DIR)
            {
                actionMenu.addMenuItem(shareFolderItem);
                actionMenu.addMenuItem(removeAllShareItem);
            }
            
            // Loads the stored record for that fixed key into a fresh record. If the load succeeds
            // and the record names this directory, the remove-download-path item is offered;
            // otherwise the modify item is.
            FileInfo myInfo = StorageLocations.getInstance().newRecord();
            if(ResultCode.MRET_SUCCESS == 
                StorageLocations.getInstance().load(1073741883, myInfo)
                && myInfo.getName().equals(currentItem.getName()))
                actionMenu.addMenuItem(removeDownloadPathItem);
            else
                actionMenu.addMenuItem(modDownloadPathItem);
            
            // A positive position marks an existing bookmark. See onEntryCached().
            if(currentItem instanceof DirectoryEntryResponse
               && ((DirectoryEntryResponse)currentItem).getPosition() > 0)
                actionMenu.addMenuItem(deleteBookmarkItem);
            else
                actionMenu.addMenuItem(addBookmarkItem);
        }
        
        // An empty extension offers compress, and a non-empty one offers uncompress.
        if(ArchiveUtils.getExtension(currentItem.getName()).isEmpty())
            actionMenu.addMenuItem(compressItem);
        else
            actionMenu.addMenuItem(uncompressItem); 
        
        File item = new File(currentItem.getName());
        // Share and play are offered only for an existing regular file, and play only when it is
        // also audio.
        if(item.exists() && item.isFile())
        {
            actionMenu.addMenuItem(shareItem);
            if(FileUtils.isAudioFile(item.getAbsolutePath()))
            {
                actionMenu.addMenuItem(playMusicItem);
            }
        }
        
        // The menu can be closed with back or by a touch outside it.
        actionMenu.setCancelable(true);
        actionMenu.setCanceledOnTouchOutside(true);
        actionMenu.show();   
    }
    
    
    public void dismissItemMenu()
    {
        // Does nothing when the menu was never built or is already hidden.
        if (this.actionMenu!=null && this.actionMenu.isShowing())
            this.actionMenu.dismiss();
    }
    
    @Override
    protected ResultCode createDirectoryEntry(String scanPath, String name)
    {
        // Returns the base class result unchanged.
        ResultCode ret = super.createDirectoryEntry(scanPath, name);
        
        ResultCode success = ResultCode.MRET_SUCCESS;
        return ret;
    }
    
    @Override
    protected byte[] fetchThumbnailData(String path, String name)
    {
        // Falls back in order: the media thumbnail, then the MP3 cover, then a generated 60x60
        // thumbnail. A result counts as missing when its length is zero, so each source must
        // return an array rather than null.
        byte[] ret = MediaUtils.getFileThumbnailBytes(this, path);
        if (ret.length<=0)
        {   
            ret = MediaUtils.getMp3CoverBytes(path, 60, 60);
            if (ret.length<=0)
                ret = MediaUtils.createThumbnailBytes(path, 60, 60);
        }
        return ret;
    }
    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled, and negative results are ignored. A positive result
        // marks currentItem shared and zero marks it unshared; the list is then redrawn.
        if(requestCode == 1 && resultCode >= 0 && currentItem != null)
        {
            currentItem.setShare(resultCode > 0);
            this.refreshAdapter();
        }
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Intent intent = getIntent();
        
        // Get search info from savedInstanceState first, then intent
        if(savedInstanceState == null || !savedInstanceState.containsKey("USERID"))
        {
            userId = intent.getStringExtra("USERID");
            userName = intent.getStringExtra("USERNAME");
            deviceInfo = (DeviceInfo)intent.getSerializableExtra("DEVINFO");
        }
        else
        {
            userId = savedInstanceState.getString("USERID");
            userName = savedInstanceState.getString("USERNAME");
            deviceInfo = (DeviceInfo)savedInstanceState.getSerializable("DEVINFO");
        }
     
        // clear data
        intent.putExtra("USERID", "");
        intent.putExtra("USERNAME", "");
        intent.putExtra("DEVINFO", (Serializable)null);
        
        // The fields are set before super.onCreate, so any overridden getter called during base
        // setup already sees them.
        super.onCreate(savedInstanceState);
        
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    /**
     * Returns false for null. Otherwise it configures a new LOCALFS task with the device label,
     * this user and the items, and calls compress with an empty argument.
     */
    @Override
    protected boolean onMultiSelectCompress(List items)
    {
        if (items==null) 
            return false;
        TaskHolder.getInstance().newTask()
                .configure(FileSystemType.LOCALFS, 
                        TextUtil.defaultIfEmpty(deviceInfo.getDispName(), deviceInfo.getDevName()), 
                        "", 
                        "", 
                        this.userId, 
                        items, 
                        false, 
                        false, 
                        AppPrefs.isDebugMode())
                .compress("");
        return true;
    }

    @Override
    protected boolean onMultiSelectCopy(List items)
    {
        if (items==null) 
            return false;
        // Same task setup as compress, ending in copy().
        TaskHolder.getInstance().newTask()
                .configure(FileSystemType.LOCALFS, 
                        TextUtil.defaultIfEmpty(deviceInfo.getDispName(), deviceInfo.getDevName()), 
                        "", 
                        "", 
                        this.userId, 
                        items, 
                        false, 
                        false, 
                        AppPrefs.isDebugMode())
                .copy();
        return true;
    }

    @Override
    protected boolean onMultiSelectCut(List items)
    {
        if (items==null) 
            return false;
        // Same task setup as compress, ending in prepare() instead of copy().
        TaskHolder.getInstance().newTask()
                .configure(FileSystemType.LOCALFS, 
                        TextUtil.defaultIfEmpty(deviceInfo.getDispName(), deviceInfo.getDevName()), 
                        "", 
                        "", 
                        this.userId, 
                        items, 
                        false, 
                        false, 
                        AppPrefs.isDebugMode())
                .prepare();
        return true;
    }

    @Override
    protected boolean onMultiSelectDelete(final List items)
    {
        Resources res = getResources();
        // When checkExternalPermission returns true, nothing is deleted and false is returned.
        // Otherwise a confirm dialog opens, and its OK listener gets the items.
        if (checkExternalPermission(this.getSearchKeyword(), 
                (null==res) ? null 
                            : res.getString(R.string.noti_external_perm_delete)))
            return !true;

        new AlertDialog.Builder(this)
            .setTitle(R.string.confirm)
            .setMessage(R.string.deletemultifile_confirm_msg)
            .setPositiveButton(R.string.ok,
                               new SelectionConfirmListener(this, items))
            .setCancelable(true)
            .setNegativeButton(R.string.cancel, null)
            .show();
        
        // Returns true once the dialog is shown. The deletion itself runs only if the user presses
        // OK.
        return !false;
    }
    
    @Override
    protected boolean onMultiSelectDownload(List items)
    {
        // Downloads are not offered here, which matches applyItemFlags turning download off.
        return false;
    }

    @Override
    protected boolean onMultiSelectSendFile(List items)
    {
        if (items==null) 
            return false;
        
        // When the app name equals the current user id, the member-only notice is shown and
        // nothing is sent.
        if (AppPrefs.getAppName().equals(AppPrefs.getInstance().getUserId()))
        {
            Resources res = getResources();
            showAlert( res.getString(R.string.notify), 
                            res.getString(R.string.function_for_member_msg),0, true );
            return false;
        }
        TaskHolder.getInstance().newTask()
                .configure(FileSystemType.LOCALFS, 
                        TextUtil.defaultIfEmpty(deviceInfo.getDispName(), deviceInfo.getDevName()), 
                        "", 
                        "", 
                        this.userId, 
                        items, 
                        false, 
                        !AppPrefs.getInstance().isShowHiddenFile(), 
                        AppPrefs.isDebugMode())
                .clip();
        Intent intent = new Intent(this, SFLSendFileActivity.class);
        intent.putExtra("UPID", this.getKeywordText());
        intent.putExtra("USERID", this.getSearchRoot());
        intent.putExtra("DEVNM", this.getSearchPath());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try
        {
            // Opened with request code 2. onActivityResult handles only code 1, so this result is
            // not acted on here. A missing activity is swallowed and true is still returned.
            this.startActivityForResult(intent, 2);
        }
        catch (ActivityNotFoundException e)
        {   }
        return true;
    }

    @Override
    protected boolean onMultiSelectShareFile(List items)
    {
        if (items!=null)
        {
            List<File> publicFiles = new ArrayList<File>();
            // Only entries whose state is TYPE_FILE are shared. For example, two files and one
            // directory share the two files through shareFiles.
            for (FileEntryResponse fileEntryBean : (List<FileEntryResponse>) items)
            {
                if (fileEntryBean != null
                        && FileType.TYPE_FILE == fileEntryBean.getState())
                {
                    publicFiles.add(new File(fileEntryBean.getName()));
                }
            }
            
            if (publicFiles.size()<1)
                return !true; //with nothing to share
            // A single file goes through shareFile with its own name; two or more go through
            // shareFiles with a null title.
            if (publicFiles.size()==1)
            {
                File sfile = (File) publicFiles.get(0);
                FileUtils.shareFile(sfile, this, sfile.getName());
                return true;
            }
            FileUtils.shareFiles(publicFiles, this, null);
            return true;
        }
        return false;
    }



    /**
     * Only the fields are updated here; no new search is started.
     */
    @Override
    public void onNewIntent(Intent intent) { 
        super.onNewIntent(intent);
        String newId = intent.getStringExtra("USERID");
        String newName = intent.getStringExtra("USERNAME");
        
        // Only non-empty extras replace the current values. A missing DEVINFO closes the screen.
        if (newId != null
                && !TextUtils.isEmpty(newId))
        {
            userId = newId;
        }
        if (newName != null
                && !TextUtils.isEmpty(newName))
        {
            userName = newName;
        }
        DeviceInfo devInfo = (DeviceInfo) intent.getSerializableExtra("DEVINFO");
        if (devInfo != null)
            this.deviceInfo = devInfo;
        else
        {
            this.finish();
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        TextUtil.nonNullOrDefault(deviceInfo.getUpId(), 
                                                    "", false);
       
        super.onResume();
        
        FileOperation task = TaskHolder.getInstance().getTask();
        // A pending LOCALFS uncompress task brings the paste menu back when the screen resumes.
        if ((task!=null) && (FileSystemType.LOCALFS == task.getSource()) && (FileOperationType.UNCOMPRESS == task.getOperation()) )
            showPasteMenu();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Writes the three keys onCreate looks for. The presence of USERID decides whether saved
        // state is used.
        super.onSaveInstanceState(outState);
        if(outState != null)
        {
            outState.putString("USERID", userId);
            outState.putString("USERNAME", userName);
            outState.putSerializable("DEVINFO", deviceInfo);
        }
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Stores the position on the current directory entry; showItemMenu treats a positive value as
     * an existing bookmark. Entries that are not directories are left unchanged.
     */
    @Override
    protected void onEntryCached(int pos)
    {
        if(currentItem instanceof DirectoryEntryResponse)
            ((DirectoryEntryResponse)currentItem).setPosition(pos);
    }

    /**
     * A null or empty path, or a running fetch, returns at once. Otherwise it follows the same
     * mark, message and daemon-thread steps as filterHidden, without requesting the service bind.
     */
    public void openDirectory(String folderPath)
    {
        if (null == folderPath
                || folderPath.isEmpty())
            return;
        if (isFetching())
        {
            return;
        }
        markFetching();
        
        Thread pThread = new OpenDirectoryThread(this, folderPath);
        setRequestMessage(getResources().getString(R.string.processing));
        onDirectoryReady();
        pThread.setDaemon(true);
        pThread.start();

    }
}
