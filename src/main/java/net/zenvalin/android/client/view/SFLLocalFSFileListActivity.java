/*
 * Drives a file browser over the device's own storage, where each listing, compression,
 * extraction, rename, paste and refresh runs on its own daemon thread started by fetchPage or one
 * of the start methods. Before the rename, paste and listing threads start, scrollToCurrent asks
 * to bind SFLFileSvrService, and waitForService lets a caller block on bindLock until a binder is
 * held, ten seconds pass, or isSingleMode cancels pending work and wakes it. Opening an entry goes
 * through acceptEntry, which browses into archives, plays audio, shows images, opens other files,
 * or first downloads an archive member to a temp file. Multi-select actions load TaskHolder's
 * shared task, and handleFileOperation turns a pending FileOperation into a compress or uncompress
 * dialog or a TransferTask, ExtractTaskAction or FolderTransferTask. The fileHandleMode read in
 * onCreate decides which toolbar flags, buttons, status text and custom-button behaviour apply.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import app.archive.ArchiveType;
import app.archive.ArchiveUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.DeviceInfoCache;
import net.zenvalin.android.client.common.FileInfoDatabaseManager;
import net.zenvalin.android.client.common.FileOperation;
import net.zenvalin.android.client.common.FileOperationType;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.FileSystemType;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.IPTPFileSvrService;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.MenuDialog;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.PathInputDialog;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.android.client.common.TaskHolder;
import net.zenvalin.android.client.common.TempFileManager;
import net.zenvalin.android.client.common.UncompressDialog;
import net.zenvalin.android.clnt.transfer.ExtractTaskAction;
import net.zenvalin.android.clnt.transfer.TransferTask;
import net.zenvalin.android.clnt.transfer.FolderTransferTask;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.android.clnt.service.SFLFileSvrService;
import net.zenvalin.response.DeviceInfo;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.BooleanHolder;
import net.zenvalin.store.FileInfo;
import net.zenvalin.store.FileType;
import net.zenvalin.store.KeyValueEntry;
import net.zenvalin.store.SortOrder;
import net.zenvalin.store.Subtask;

/**
 * Fills in the SFLBaseFileListActivity hooks for local paths: paging, entry acceptance, item
 * flags, multi-select actions and thumbnails. Most fields are package-private, and each helper
 * listener and thread class here is constructed with this activity.
 */
public class SFLLocalFSFileListActivity extends SFLBaseFileListActivity {

    /**
     * transferManager is read and cancelled only while holding transferLock.
     */
    CancellableRequest transferManager = null;
    Object transferLock = new Object();

    private Dialog dialog = null;
    /**
     * Read by scrollToCurrent and waitForService and cleared by unbindFileService. A non-null
     * value makes scrollToCurrent skip binding and makes waitForService return at once.
     */
    IPTPFileSvrService fileSvrBinder = null;
    /**
     * bindLock guards fileSvrBinder, bound and fileSvrIntent. It is also the monitor that
     * waitForService waits on and that isSingleMode notifies.
     */
    Object bindLock = new Object();
    /**
     * unbindFileService unbinds only while this is true and then clears it, so a second call does
     * nothing.
     */
    boolean bound = false;
    /**
     * Created on the first bind and then reused, so every bindService call passes the same Intent.
     */
    private Intent fileSvrIntent = null;
    /**
     * readData starts from this one shared zero-length array, and the apk branch returns it
     * whenever no icon bytes are produced, so that branch never returns null.
     */
    byte[] emptyBytes = new byte[]{};

    /**
     * The same instance is handed to setupPager in onCreate and returned from
     * createPageChangeAdapter, so both refer to one pager state.
     */
    private LocalFSPagerAdapter pagerAdapter = new LocalFSPagerAdapter(this);
    /**
     * bindService and unbindService must get this same connection object, because Android
     * identifies the binding by that instance.
     */
    private ServiceConnection fileSvrConnection = new LocalFSServiceConnection(this);

    @Override
    protected android.support.v4.view.PagerAdapter createPageChangeAdapter() {
        return pagerAdapter;
    }

    /**
     * isSingleMode cancels both of these together with transferManager.
     */
    ProcessingProgressReporter downloadTask = new ProcessingProgressReporter(this);
    FetchListStatus uploadTask = new FetchListStatus(this);
    FileInfo fileInfo = new FileInfo();
    TransferClickListener transferClickListener = new TransferClickListener(this);
    /**
     * handleFileOperation reconfigures it with the pending compress operation and the new dialog
     * before that dialog opens.
     */
    ZipClickListener zipClickListener = new ZipClickListener(this);
    /**
     * A second TransferClickListener, separate from transferClickListener, which
     * handleFileOperation configures for the uncompress dialog.
     */
    TransferClickListener uncompressListener = new TransferClickListener(this);
    /**
     * Reused for every create-folder dialog; showCreateFolderDialog attaches it to each new dialog
     * through setItem.
     */
    OpenPathClickListener createFolderAction = new OpenPathClickListener(this);
    ItemClickListener selectAction = new ItemClickListener(this);
    /**
     * The single BackgroundTask that createRequest returns. updateBrowseHistory overwrites its
     * parameters in place instead of building a new one.
     */
    FileHandleOperation browseHistory = new FileHandleOperation();

    /**
     * Copies the current location into browseHistory: the base path, server id, user name, query
     * path and filter, plus fileHandleMode. With no current query the previous parameters stay.
     * acceptEntry calls this just before it opens the image viewer.
     */
    final void updateBrowseHistory() {
        FileQuery query = getCurrentQuery();
        if (query != null) {
            browseHistory.setParams(getBasePath(), getServerId(), getQueryName(), query.getPath(), query.getFilter(), fileHandleMode);
        }
    }

    @Override
    public BackgroundTask createRequest() {
        return browseHistory;
    }

    /**
     * After the base class sets up the paste menu, this changes the enabled state only when this
     * screen has the paste menu layout and TaskHolder holds a pending task. Otherwise the base
     * result stands.
     */
    @Override
    protected void updatePasteMenu() {
        super.updatePasteMenu();
        if ((LinearLayout) findViewById(net.zenvalin.android.clnt.R.id.sflfilelist_filepastemenu) != null) {
            FileOperation pending = TaskHolder.getInstance().getTask();
            if (pending != null) {
                // pasting is only possible outside of an archive
                setPasteEnabled(ArchiveUtils.resolveArchiveFile(pending.getDescription()) == null);
            }
        }
    }

    /**
     * Runs a CompressThread that archives items into dst in format fmt. A null items or dst does
     * nothing. Unlike the rename, delete, paste and refresh starters, this method has no
     * isFetching check and no markFetching call.
     */
    public void startCopyTask(ArchiveType fmt, String task, String dst, List items, boolean forceProcess, File addonFile, String encoding) {
        if (items != null && dst != null) {
            Thread thread = new CompressThread(this, dst, task, forceProcess, items, fmt, addonFile, encoding);
            this.setRequestMessage(getResources().getString(net.zenvalin.android.clnt.R.string.processing));
            this.onDirectoryReady();
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Starts a CreateFileThread for the path in task, passing the dialog through. A null or empty
     * task does nothing, and while isFetching reports true the call is dropped, not queued.
     * markFetching runs before the thread starts. This starter opens its progress display with
     * showRequestDialog(0L), where most others call onDirectoryReady.
     */
    public void startDeleteTask(String task, Dialog dialog) {
        if (task != null && !task.isEmpty()) {
            if (!this.isFetching()) {
                this.markFetching();
                Thread thread = new CreateFileThread(this, task, dialog);
                this.setRequestMessage(getResources().getString(net.zenvalin.android.clnt.R.string.processing));

                this.showRequestDialog(0L);

                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    /**
     * Starts a DownloadThread that writes task into file, after navigateRoot and with progress
     * reset to 0. The call is dropped while isFetching reports true. acceptEntry passes the
     * archive entry's getDeadline value as writeFlags.
     */
    public void startDownloadTask(String task, File file, long writeFlags, boolean onlyWifi) {
        if (!this.isFetching()) {
            this.markFetching();
            Thread thread = new DownloadThread(this, task, file);
            this.navigateRoot();
            // Values above 0xffffffff (4294967295) are shifted right by 32 bits before the int
            // cast. For example 8589934592 becomes 2, and 6000 stays 6000.
            this.setProgressMax((int) (writeFlags > 0xffffffffL ? writeFlags >> 32 : writeFlags));
            this.setProgressValue(0);
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Needs both src and dst non-empty, and is dropped while a fetch is active. scrollToCurrent
     * runs first, so the service binding request goes out before RenameThread starts.
     */
    public void startRenameTask(String src, String dst, Dialog dialog) {
        if (src != null && !src.isEmpty()
                && dst != null && !dst.isEmpty()) {
            if (!this.isFetching()) {
                this.markFetching();
                this.scrollToCurrent();
                Thread thread = new RenameThread(this, src, dst, dialog);
                this.setRequestMessage(getResources().getString(net.zenvalin.android.clnt.R.string.processing));

                this.showRequestDialog(0L);

                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    /**
     * Opens SFLLocalFSSearchResultActivity rooted at the current query path. The argument roles
     * cross over: dst is sent as SEARCHKEYWORD, path as SEARCHORGKEYWORD and show as
     * ADVANCESEARCH. Without a current query nothing starts.
     */
    @Override
    protected void onKeywordSubmitted(String path, String dst, boolean show) {
        FileQuery query = getCurrentQuery();
        if (query != null) {
            Intent intent = new Intent(this, SFLLocalFSSearchResultActivity.class);
            intent.putExtra("SEARCHPATH", query.getPath());
            intent.putExtra("SEARCHKEYWORD", dst);
            intent.putExtra("SEARCHORGKEYWORD", path);
            intent.putExtra("ADVANCESEARCH", show);
            intent.putExtra("USERID", this.getServerId());
            intent.putExtra("USERNAME", this.getQueryName());
            intent.putExtra("DEVINFO", devInfo);
            startActivity(intent);
        }
    }

    /**
     * Extracts the archive named by subTask inside folder path into folder task with an
     * UncompressThread. A missing subTask name, a null path, or a null or empty task shows the
     * uncompressfail alert. A null current query shows the folder-not-exist alert instead.
     */
    public void startUncompressTask(String path, Subtask subTask, String task, boolean useFolder, String encoding) {
        if (subTask != null && !subTask.getName().isEmpty()
                && path != null && task != null && !task.isEmpty()) {
            File outDir = new File(task);
            FileQuery query = getCurrentQuery();
            if (query == null) {
                Resources resources = getResources();
                showAlert(resources.getString(net.zenvalin.android.clnt.R.string.uncompressfail),
                        resources.getString(
                                net.zenvalin.android.clnt.R.string.foldernotexist_msg_f, task), 0, true);
            } else {
                // With useFolder the output goes into a subfolder named after the archive without
                // its last extension: photos.zip gives photos, and data.tar.gz gives data.tar. A
                // name such as .zip strips to an empty string, so no subfolder is made and output
                // goes straight into task.
                if (useFolder) {
                    String baseName = subTask.getName();
                    int p = baseName.lastIndexOf('.');
                    if (p >= 0) {
                        baseName = baseName.substring(0, p);
                    }
                    if (!baseName.isEmpty()) {
                        outDir = new File(outDir, baseName);
                        // The subfolder is created only when it is absent. An existing folder of
                        // that name is reused as it is.
                        if (!outDir.exists()) {
                            outDir.mkdir();
                        }
                    }
                }
                String zipPath = TextUtil.joinPath(path, subTask.getName());
                String outputPath = outDir.getAbsolutePath();
                Thread thread = new UncompressThread(this, useFolder, outputPath, zipPath, encoding);
                this.setRequestMessage(getResources().getString(net.zenvalin.android.clnt.R.string.processing));
                this.onDirectoryReady();
                thread.setDaemon(true);
                thread.start();
            }
        } else {
            Resources resources = getResources();
            showAlert(resources.getString(net.zenvalin.android.clnt.R.string.uncompressfail),
                    resources.getString(
                            net.zenvalin.android.clnt.R.string.uncompressfail_msg_f, task), 0, true);
        }
    }

    /**
     * The device cache for userId is invalidated on every call, before any checks. A null type or
     * PLAY_ATONCE opens only the first item, with an external app, and never a directory. Any
     * other type runs MusicScanThread; its last argument is true for every type except
     * PLAY_ADDLIST.
     */
    @Override
    protected void playItems(List items, boolean debugmode, PlayMode type) {
        DeviceInfoCache.getInstance().invalidate(userId);
        if (items != null && !this.isFetching()) {
            if (type != null && PlayMode.PLAY_ATONCE != type) {
                this.markFetching();
                Thread thread = new MusicScanThread(this, items, debugmode, PlayMode.PLAY_ADDLIST != type);
                this.setRequestMessage(getResources().getString(net.zenvalin.android.clnt.R.string.processing));
                this.onDirectoryReady();
                thread.setDaemon(true);
                thread.start();
            } else if (items.size() >= 1) {
                FileQuery query = getCurrentQuery();
                // The cast expects every item in the list to be a FileEntryResponse.
                FileEntryResponse entry = (FileEntryResponse) items.get(0);
                if (query != null && entry != null && FileType.TYPE_DIR != entry.getState()) {
                    FileUtils.openFileWith(new File(query.getPath(), entry.getName()), this, entry.getName());
                }
            }
        }
    }

    /**
     * Runs a DeleteThread over items with the remove and parallel flags. Null items or an active
     * fetch does nothing. The service binding is requested through scrollToCurrent before the
     * thread starts.
     */
    public void startPasteTask(List items, boolean remove, boolean parallel) {
        if (items != null) {
            if (!this.isFetching()) {
                this.markFetching();
                this.scrollToCurrent();
                Thread thread = new DeleteThread(this, items, remove, parallel);
                this.setRequestMessage(getResources().getString(net.zenvalin.android.clnt.R.string.processing));
                this.onDirectoryReady();
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    /**
     * Records clientData as selectedItem and opens the item menu. A null clears selectedItem and
     * shows nothing, which matters because showItemMenu reads selectedItem without a null check.
     */
    @Override
    protected void bindAdapter(DirectoryEntryResponse clientData) {
        selectedItem = clientData;
        if (clientData != null) {
            showItemMenu();
        }
    }

    /**
     * Sets the toolbar flags on item from fileHandleMode and, in plain browsing, from whether the
     * current path lies inside an archive. PASTE keeps only new folder and refresh on, and it is
     * the only mode that touches backEnabled. The send and pick modes turn editing off and search
     * on, with MUSIC swapping select for play.
     */
    @Override
    protected void applyItemFlags(ConfirmListener item) {
        String filter = getFilter();
        if (SendType.PASTE == fileHandleMode) {
            item.backEnabled = false;
            item.homeEnabled = false;
            item.bookmarkEnabled = false;
            setEditFlags(item, false);
            item.newFolderEnabled = true;
            item.searchEnabled = false;
            item.charsetEnabled = false;
            item.selectEnabled = false;
            item.playEnabled = false;
            item.compressEnabled = false;
            item.imageEnabled = false;
            item.audioEnabled = false;
            item.videoEnabled = false;
            item.refreshEnabled = true;
        } else if (SendType.NEARSEND == fileHandleMode
                || SendType.DOWNLOAD == fileHandleMode
                || SendType.FILESEND == fileHandleMode
                || SendType.MUSIC == fileHandleMode
                || SendType.UPLOAD == fileHandleMode
                || SendType.CPPC2PC == fileHandleMode
                || SendType.VIDEO == fileHandleMode) {
            item.homeEnabled = false;
            item.bookmarkEnabled = false;
            setEditFlags(item, false);
            item.searchEnabled = true;
            item.charsetEnabled = false;
            if (SendType.MUSIC == fileHandleMode) {
                item.selectEnabled = false;
                item.playEnabled = true;
            } else {
                item.selectEnabled = true;
                item.playEnabled = false;
            }
            item.compressEnabled = false;
            setMediaFlags(item, filter);
        } else {
            // Reached for a null fileHandleMode and for any mode not listed above. Inside an
            // archive, editing, search, play and compress go off, charset goes on only for a zip
            // extension, and the early return leaves the media and refresh flags as they were.
            item.homeEnabled = false;
            FileQuery query = getCurrentQuery();
            if (query != null) {
                File f = ArchiveUtils.resolveArchiveFile(query.getPath());
                if (f != null) {
                    setEditFlags(item, false);
                    item.searchEnabled = false;
                    String ext = ArchiveUtils.getExtension(f.getName());
                    if (ext != null && ext.equals("zip")) {
                        item.charsetEnabled = true;
                    } else {
                        item.charsetEnabled = false;
                    }
                    item.playEnabled = false;
                    item.compressEnabled = false;

                    return;
                }
            }
            setEditFlags(item, true);
            item.searchEnabled = true;
            item.charsetEnabled = false;
            item.playEnabled = true;
            item.compressEnabled = true;
            setMediaFlags(item, filter);
        }
    }

    /** The folder-editing buttons: new folder, copy, cut, delete and rename. */
    private static void setEditFlags(ConfirmListener item, boolean enabled) {
        item.newFolderEnabled = enabled;
        item.copyEnabled = enabled;
        item.cutEnabled = enabled;
        item.deleteEnabled = enabled;
        item.renameEnabled = enabled;
    }

    /**
     * A null filter shows all three media buttons. A filter of "image", in any letter case, shows
     * only the image button. Refresh shows too.
     */
    private static void setMediaFlags(ConfirmListener item, String filter) {
        item.imageEnabled = filter == null || filter.compareToIgnoreCase("image") == 0;
        item.audioEnabled = filter == null || filter.compareToIgnoreCase("audio") == 0;
        item.videoEnabled = filter == null || filter.compareToIgnoreCase("video") == 0;
        item.refreshEnabled = true;
    }

    /**
     * Wraps one named entry in a list and hands it to startPasteTask with remove and parallel both
     * false. A null item or an empty name does nothing.
     */
    public void runSingleItemAction(FileEntryResponse item) {
        if (item != null && !item.getName().isEmpty()) {
            List items = new LinkedList<Subtask>();
            items.add(item);

            startPasteTask(items, false, false);
        }
    }

    /**
     * Decides what opening a non-directory entry does. Directories and a null query return false
     * and are left to the caller. The result is true when the entry was opened, played, shown or
     * queued for download. Browsing into an archive returns false even though it starts fetchList.
     * selectedItem is set to entry in every case.
     */
    @Override
    protected boolean acceptEntry(FileQuery query, FileEntryResponse entry) {
        boolean handled = false;
        selectedItem = entry;
        if (FileType.TYPE_DIR != entry.getState() && query != null) {
            File f = new File(query.getPath(), entry.getName());
            File outFile = ArchiveUtils.resolveArchiveFile(f.getAbsolutePath());
            // A real file that resolves as an archive is listed like a folder from offset 0,
            // unless file-open mode is on. In file-open mode it falls to the next branch and is
            // opened like any other file.
            if (f.exists() && f.isFile() && outFile != null && !isFileOpenMode()) {
                fetchList(f.getAbsolutePath(), 0, SFLBaseFileListActivity.pageSize, query.getSortOrder(), query.isAscending(), query.getFilter());
            } else if (f.exists() && f.isFile()) {
                String dst = f.getAbsolutePath();
                handled = true;
                if (FileUtils.isAudioFile(dst)) {
                    List list = new ArrayList<Subtask>();
                    list.add(entry);
                    this.playSelected(list, false);
                } else if (FileUtils.isImageFile(dst)) {

                    // The viewer gets the listing's sort order and direction, the query path in
                    // filter, the base path in searchText, the server id in folderPath, and a hash
                    // from the entry's mtime, deadline and name. updateBrowseHistory runs before
                    // startActivity, so browseHistory holds this folder's location when the viewer
                    // opens.
                    Intent intent = new Intent(this, SFLImageViewActivity.class);
                    BrowseOptions opt = new BrowseOptions();
                    opt.ascending = query.isAscending();
                    opt.sortMode = query.getSortOrder();
                    opt.filter = query.getPath();
                    opt.updateHash(entry.getMtime(), entry.getDeadline(), entry.getName());
                    opt.searchText = this.getBasePath();
                    opt.folderPath = this.getServerId();
                    opt.showHidden = false;

                    intent.putExtra("IMAGEVIEWINFO", opt);
                    try {
                        updateBrowseHistory();
                        startActivity(intent);
                    } catch (Exception ex) {
                        Resources resources = getResources();
                        showAlert(resources.getString(net.zenvalin.android.clnt.R.string.notify),
                                resources.getString(net.zenvalin.android.clnt.R.string.viewfile_fail_msg), 0, true);
                    }
                } else {
                    FileUtils.openFileWith(f, this, entry.getName());
                }
            } else if (outFile != null && !outFile.equals(f)) {
                String fileName = TempFileManager.getInstance().buildTempFileName(this.getBasePath(), entry.getName(),
                        entry.getMtime(), entry.getDeadline());
                File tmpFile = AppPrefs.getInstance().getTempFile(this, fileName);
                if (!tmpFile.exists() || !tmpFile.isFile() || tmpFile.length() != entry.getDeadline()) {
                    startDownloadTask(TextUtil.joinPath(query.getPath(), entry.getName()), tmpFile, entry.getDeadline(), !AppPrefs.getInstance().isUseMobileNetwork());
                } else {
                    FileUtils.openFileWith(tmpFile, this, null);
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Turns a pending FileOperation into work at the current folder. It returns false and does
     * nothing without a current query or items, or when checkExternalPermission returns true for
     * the folder. COMPRESS and UNCOMPRESS only open a dialog whose listener does the work. Every
     * other operation is routed at once to a TransferTask, ExtractTaskAction or FolderTransferTask
     * where one applies. The command is CP when src.isChecked() and MV otherwise.
     */
    @Override
    protected boolean handleFileOperation(FileOperation src) {

        List paths = new LinkedList<String>();
        List subTasks = new LinkedList<Long>();
        List dirPaths = null;

        List inputItems = src.getItems();
        boolean handled = false;
        FileQuery query = getCurrentQuery();
        if (query != null && inputItems != null) {
            Resources resources = getResources();
            String text = resources == null ? null : resources.getString(
                    net.zenvalin.android.clnt.R.string.noti_external_perm_write);
            if (!checkExternalPermission(query.getPath(), text)) {
                if (FileOperationType.COMPRESS == src.getOperation()) {
                    // Compress needs followLinks set or at least one item. So when followLinks is
                    // false the list is non-empty, and get(0) below is valid.
                    if (src.isFollowLinks() || inputItems.size() > 0) {
                        PathInputDialog dlg = new PathInputDialog(this);
                        zipClickListener.configure(src.getName(), src.getDescription(), inputItems, src.isFollowLinks(), query.getPath(), dlg);

                        // With no name given, the default archive name is the sole item's base
                        // name when there is one item and followLinks is off. With two or more
                        // items, or followLinks on, it is the base name of the operation's
                        // description.
                        String zipName = src.getName();
                        if (zipName == null || zipName.isEmpty()) {
                            if (!src.isFollowLinks() && inputItems.size() <= 1) {
                                zipName = TextUtil.baseName(((Subtask) inputItems.get(0)).getName());
                            } else {
                                zipName = TextUtil.baseName(src.getDescription());
                            }
                        }

                        dlg.setTitleText(resources.getString(net.zenvalin.android.clnt.R.string.compress)).
                                setBasePath(resources.getString(net.zenvalin.android.clnt.R.string.compresspath, query.getPath())).
                                setExtension("zip").
                                setInitialPath(zipName).
                                setLeftClickListener(zipClickListener).
                                show();
                        handled = true;
                    }
                } else if (FileOperationType.UNCOMPRESS == src.getOperation()) {
                    if (inputItems.size() > 0) {
                        // The first item's base name is cut at its last dot to give the initial
                        // folder name; for example backup.zip gives backup.
                        String fileName = TextUtil.baseName(((Subtask) inputItems.get(0)).getName());
                        int p = fileName.lastIndexOf('.');
                        if (p >= 0) {
                            fileName = fileName.substring(0, p);
                        }
                        resources = getResources();

                        UncompressDialog dlg = new UncompressDialog(this);
                        dlg.setInitialInput(fileName);

                        // check if input encoding is relevant
                        File f = new File(TextUtil.joinPath(src.getDescription(), ((Subtask) inputItems.get(0)).getName()));
                        // For a zip, the charset stored against the archive's absolute path is
                        // preset in the dialog, and a failed lookup presets an empty string. Any
                        // other extension hides the charset spinner.
                        KeyValueEntry entry = FileInfoDatabaseManager.getInstance().newEntry();
                        String ext = ArchiveUtils.getExtension(f.getName());
                        entry.setKey(f.getAbsolutePath());
                        if (ext != null && ext.equals(ArchiveType.ZIP.getExtension())) {
                            dlg.setPath(ResultCode.MRET_SUCCESS == FileInfoDatabaseManager.getInstance().lookup(entry.getKey(), entry) ? entry.getValue() : "");
                        } else {
                            dlg.setSpinnerHidden(true);
                        }
                        uncompressListener.configure(src.getDescription(), inputItems, query.getPath(), dlg);

                        String basePath = resources.getString(
                                net.zenvalin.android.clnt.R.string.uncompresspath, query.getPath());

                        dlg.setTitle(resources.getString(net.zenvalin.android.clnt.R.string.uncompress)).
                                setContents(basePath).setLeftClickListener(uncompressListener).show();
                        handled = true;
                    }
                } else {
                    File archiveFile = ArchiveUtils.resolveArchiveFile(src.getDescription());
                    // A non-empty src.getName() selects this first routing scheme. Here item names
                    // are used as complete paths and are not joined with the description.
                    if (src.getName() != null && !src.getName().isEmpty()) {
                        if (!src.isFollowLinks()) {
                            // Only regular files that exist on disk are collected, each with its
                            // deadline value in subTasks. Directories and missing files drop out
                            // without notice.
                            for (Object obj : inputItems) {
                                Subtask f = (Subtask) obj;
                                if (f != null && FileType.TYPE_FILE == f.getState() && new File(f.getName()).exists()) {
                                    paths.add(f.getName());
                                    subTasks.add(f.getDeadline());
                                }
                            }
                            // One file goes through a TransferTask targeting a file of the same
                            // base name in the current folder. Several files go through an
                            // ExtractTaskAction with no directory list. No file shows the
                            // pastefile_not_exist toast. A single empty path starts nothing.
                            if (paths.size() == 1) {
                                String path = (String) paths.get(0);
                                if (path != null && !path.isEmpty()) {
                                    TransferTask action = new TransferTask(this.getApp(), src.getTargetDir(), src.getTargetName(), path, src.getComment(), TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()), devInfo.getUpId(), TextUtil.joinPath(query.getPath(), TextUtil.baseName(path)), userId, (src.isChecked() ? CommandType.CP : CommandType.MV));
                                    action.setMediaId(src.getStartTime());
                                    action.setTransferOptions(src.getPriority(), src.getQuality(), src.getDeadline());
                                    action.start();
                                }
                            } else if (paths.size() > 0) {
                                ExtractTaskAction action = new ExtractTaskAction(this.getApp(), src.getTargetDir(), src.getTargetName(), "", src.getComment(), paths, subTasks, null, src.isIncludeHidden(), src.isKeepOriginal(), TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()), devInfo.getUpId(), query.getPath(), userId, (src.isChecked() ? CommandType.CP : CommandType.MV));
                                action.setMediaId(src.getStartTime());
                                action.setTransferOptions(src.getPriority(), src.getQuality(), src.getDeadline());
                                action.start();
                            } else {
                                Toast.makeText(this,
                                        resources.getString(net.zenvalin.android.clnt.R.string.pastefile_not_exist_msg), Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            // With followLinks set, the item names form an exclude set, lowercased
                            // when keepOriginal is set, so names that differ only in case become
                            // one entry. This FolderTransferTask also receives src.getName(). A
                            // failure to build or start it is only printed.
                            HashSet<String> excludePaths = new HashSet<String>();
                            boolean keep_o = src.isKeepOriginal();
                            for (Object curItem : inputItems) {
                                if (keep_o) {
                                    excludePaths.add(((Subtask) curItem).getName().toLowerCase());
                                } else {
                                    excludePaths.add(((Subtask) curItem).getName());
                                }

                            }
                            try {
                                FolderTransferTask action = new FolderTransferTask(this.getApp(), src.getName(), src.getTargetDir(), src.getTargetName(), src.getDescription(), src.getComment(), TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()), devInfo.getUpId(), query.getPath(), userId, src.isKeepOriginal(), (src.isChecked() ? CommandType.CP : CommandType.MV));
                                action.setFolderOptions(src.isFollowLinks(), src.isIncludeHidden(), excludePaths, src.isKeepOriginal());
                                action.setMediaId(src.getStartTime());
                                action.setTransferOptions(src.getPriority(), src.getQuality(), src.getDeadline());
                                action.start();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else if (!src.isFollowLinks() && (src.getDescription().isEmpty() || inputItems.size() < 2)) {

                        for (Object obj : inputItems) {
                            Subtask f = (Subtask) obj;
                            if (FileType.TYPE_FILE == f.getState()) {
                                paths.add(TextUtil.joinPath(src.getDescription(), f.getName()));
                                subTasks.add(f.getDeadline());
                            } else if (FileType.TYPE_DIR == f.getState()) {
                                if (dirPaths == null) {
                                    dirPaths = new LinkedList<String>();
                                }
                                dirPaths.add(TextUtil.joinPath(src.getDescription(), f.getName()));
                            }
                        }
                        // Exactly one file and no directories uses TransferTask. No files and
                        // exactly one directory uses FolderTransferTask with a final flag of
                        // false. Any other non-empty mix uses ExtractTaskAction with both lists.
                        // If nothing was collected, no task starts.
                        if (paths.size() == 1
                                && (dirPaths == null || dirPaths.size() <= 0)) {
                            String path = (String) paths.get(0);
                            if (path != null && !path.isEmpty()) {
                                TransferTask action = new TransferTask(this.getApp(), src.getTargetDir(), src.getTargetName(), path, src.getComment(), TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()), devInfo.getUpId(), TextUtil.joinPath(query.getPath(), TextUtil.baseName(path)), userId, (src.isChecked() ? CommandType.CP : CommandType.MV));
                                action.setMediaId(src.getStartTime());
                                action.setTransferOptions(src.getPriority(), src.getQuality(), src.getDeadline());
                                action.start();
                            }
                        } else if (paths.size() <= 0
                                && dirPaths != null && dirPaths.size() == 1) {
                            String path = (String) dirPaths.get(0);
                            FolderTransferTask action = new FolderTransferTask(this.getApp(), src.getTargetDir(), src.getTargetName(), path, src.getComment(), TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()), devInfo.getUpId(), TextUtil.joinPath(query.getPath(), TextUtil.baseName(path)), userId, src.isKeepOriginal(), (src.isChecked() ? CommandType.CP : CommandType.MV), false);
                            action.setMediaId(src.getStartTime());
                            action.setTransferOptions(src.getPriority(), src.getQuality(), src.getDeadline());
                            action.start();
                        } else if (paths.size() > 0
                                || dirPaths != null && dirPaths.size() > 0) {
                            ExtractTaskAction action = new ExtractTaskAction(this.getApp(), src.getTargetDir(), src.getTargetName(), "", src.getComment(), paths, subTasks, dirPaths, src.isIncludeHidden(), src.isKeepOriginal(), TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()), devInfo.getUpId(), query.getPath(), userId, (src.isChecked() ? CommandType.CP : CommandType.MV));
                            action.setMediaId(src.getStartTime());
                            action.setTransferOptions(src.getPriority(), src.getQuality(), src.getDeadline());
                            action.start();
                        }
                    } else {
                        // The remaining case is followLinks set, or a non-empty description with
                        // two or more items. The exclude set is built the same way as in the
                        // earlier followLinks branch.
                        HashSet<String> excludePaths = new HashSet<String>();
                        boolean keep_o = src.isKeepOriginal();
                        for (Object curItem : inputItems) {
                            if (keep_o) {
                                excludePaths.add(((Subtask) curItem).getName().toLowerCase());
                            } else {
                                excludePaths.add(((Subtask) curItem).getName());
                            }

                        }

                        // Both outcomes of this test build a FolderTransferTask with the same
                        // arguments and a final flag of true.
                        if (src.getTargetName().isEmpty() && archiveFile == null) {
                            try {
                                FolderTransferTask action = new FolderTransferTask(this.getApp(), src.getTargetDir(), src.getTargetName(), src.getDescription(), src.getComment(), TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()), devInfo.getUpId(), query.getPath(), userId, src.isKeepOriginal(), (src.isChecked() ? CommandType.CP : CommandType.MV), true);
                                action.setFolderOptions(src.isFollowLinks(), src.isIncludeHidden(), excludePaths, src.isKeepOriginal());
                                action.setMediaId(src.getStartTime());
                                action.setTransferOptions(src.getPriority(), src.getQuality(), src.getDeadline());
                                action.start();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            try {
                                FolderTransferTask action = new FolderTransferTask(this.getApp(), src.getTargetDir(), src.getTargetName(), src.getDescription(), src.getComment(), TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()), devInfo.getUpId(), query.getPath(), userId, src.isKeepOriginal(), (src.isChecked() ? CommandType.CP : CommandType.MV), true);
                                action.setFolderOptions(src.isFollowLinks(), src.isIncludeHidden(), excludePaths, src.isKeepOriginal());
                                action.setMediaId(src.getStartTime());
                                action.setTransferOptions(src.getPriority(), src.getQuality(), src.getDeadline());
                                action.start();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Set for every operation other than compress and uncompress, including the
                    // toast case and the cases where no task started.
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * Opens the create-folder dialog rooted at the current folder and returns whether it opened.
     * With no current query dirPath stays empty, the permission check is skipped and the dialog
     * still opens. Otherwise it opens only when checkExternalPermission returns false.
     */
    @Override
    protected boolean showCreateFolderDialog() {
        boolean handled = false;
        String dirPath = "";
        FileQuery query = getCurrentQuery();
        if (query != null) {
            dirPath = query.getPath();
        }

        Resources resources = getResources();
        String text = resources == null ? null : resources.getString(
                net.zenvalin.android.clnt.R.string.noti_external_perm_create);
        if (dirPath.isEmpty() || !checkExternalPermission(dirPath, text)) {
            PathInputDialog dlg = new PathInputDialog(this);
            createFolderAction.setItem(dlg);
            dlg.setTitleText(resources.getString(net.zenvalin.android.clnt.R.string.createfolder)).
                    setBasePath(dirPath).
                    setLeftClickListener(createFolderAction).show();
            handled = true;
        }
        return handled;
    }

    @Override
    protected boolean canCreateFile() {
        return true;
    }

    @Override
    protected boolean isSearchAllowed() {
        return true;
    }

    @Override
    protected boolean canMultiSelect() {
        return true;
    }

    /**
     * Each page request starts a FileListFetchThread with the given offset, limit, sort and search
     * filter. There is no isFetching check here. scrollToCurrent requests the service binding
     * before the thread starts.
     */
    @Override
    protected void fetchPage(String src, int off, int limit, SortOrder order, boolean ascending, String search) {
        Resources resources = getResources();
        Thread thread = new FileListFetchThread(this, src, off, limit, order, ascending, search);
        this.scrollToCurrent();
        this.setRequestMessage(resources.getString(net.zenvalin.android.clnt.R.string.requesting));
        this.onDirectoryReady();
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    protected String getRootPath() {
        // The device label comes from defaultIfEmpty over the display name and the device name. It
        // is null while devInfo is null.
        return devInfo != null ? TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()) : null;
    }

    @Override
    protected String getServerId() {
        return userId;
    }

    @Override
    protected String getQueryName() {
        return userName;
    }

    @Override
    protected String getBasePath() {
        // For local browsing this empty value goes into browseHistory, temp file names, message
        // refreshes and the UPID extra.
        return "";
    }

    /**
     * Cancels all three kinds of pending work: downloadTask, uploadTask and, under transferLock,
     * transferManager. All three cancel() calls run before any result is checked, so one success
     * never skips the others. If anything was cancelled, every thread waiting in waitForService is
     * woken so it stops waiting for the binder. Returns true only when at least one cancel
     * succeeded.
     */
    @Override
    protected boolean isSingleMode() {
        boolean isValid = false;
        boolean v_tmp = this.downloadTask.cancel();
        boolean v_tmp2 = this.uploadTask.cancel();
        synchronized (transferLock) {
            if (this.transferManager != null) {
                isValid = this.transferManager.cancel();
            }
        }
        if (isValid || v_tmp || v_tmp2) {
            synchronized (this.bindLock) {
                this.bindLock.notifyAll();
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * Requests a binding to SFLFileSvrService with BIND_AUTO_CREATE whenever no binder is held,
     * and returns without waiting for the connection. Calls made before the connection arrives
     * each call bindService again with the same intent and connection.
     */
    protected void scrollToCurrent() {
        synchronized (bindLock) {
            if (this.fileSvrBinder == null) {
                if (this.fileSvrIntent == null) {
                    this.fileSvrIntent = new Intent(this, SFLFileSvrService.class);
                }
                this.bindService(this.fileSvrIntent, this.fileSvrConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Returns the held binder at once if there is one. Otherwise it waits on bindLock once, for at
     * most 10000 ms, and returns whatever is held after that, which is null on timeout. A
     * notifyAll from isSingleMode ends the wait early. On the UI thread this blocks that thread
     * for up to the full timeout.
     */
    protected IPTPFileSvrService waitForService() {
        synchronized (
                this.bindLock) {
            if (this.fileSvrBinder != null) {
                return this.fileSvrBinder;
            }
            try {
                // Every exception, including InterruptedException, is swallowed, so an interrupted
                // caller also gets the current binder, possibly null, and its interrupt status is
                // cleared.
                this.bindLock.wait(10000);
            } catch (Exception c) {
            }
            return this.fileSvrBinder;
        }

    }

    /**
     * Clearing fileSvrBinder makes the next scrollToCurrent bind again and the next waitForService
     * wait.
     */
    protected void unbindFileService() {
        synchronized (this.bindLock) {
            if (this.bound) {
                this.unbindService(this.fileSvrConnection);
                this.bound = false;
                this.fileSvrBinder = null;
            }
        }
    }

    /**
     * Created by the first showItemMenu and reused afterwards. Its items are cleared and rebuilt
     * on every show.
     */
    MenuDialog contextMenu = null;
    /**
     * Each menu item is built once with an icon, a fixed id from 1 to 15 and an action that
     * receives this activity. Its label is filled from resources the first time the menu is
     * created.
     */
    MenuDialogItem folderShareItem = new MenuDialogItem(net.zenvalin.android.clnt.R.drawable.menu_share_icon,
            1, null, null, new ShareMenuAction(this));
    MenuDialogItem removeShareItem = new MenuDialogItem(net.zenvalin.android.clnt.R.drawable.menu_share_del_icon,
            2, null, null, new RemoveShareAction(this));
    MenuDialogItem sendItem = new MenuDialogItem(net.zenvalin.android.clnt.R.drawable.menu_send_icon,
            3, null, null, new SendFileAction(this));
    MenuDialogItem copyItem = new MenuDialogItem(net.zenvalin.android.clnt.R.drawable.menu_copy_icon,
            4, null, null, new CopyAction(this));
    MenuDialogItem cutItem = new MenuDialogItem(net.zenvalin.android.clnt.R.drawable.menu_cut_icon,
            5, null, null, new PasteAction(this));
    MenuDialogItem deleteItem = new MenuDialogItem(net.zenvalin.android.clnt.R.drawable.menu_delete_icon,
            6, null, null, new DeleteAction(this));
    MenuDialogItem compressItem = new MenuDialogItem(net.zenvalin.android.clnt.R.drawable.menu_compress_icon,
            7, null, null, new CompressAction(this));
    MenuDialogItem uncompressItem = new MenuDialogItem(net.zenvalin.android.clnt.R.drawable.menu_uncompress_icon,
            8, null, null, new UncompressAction(this));
    MenuDialogItem renameItem = new MenuDialogItem(net.zenvalin.android.clnt.R.drawable.menu_rename_icon,
            9, null, null, new RenameItemAction(this));
    MenuDialogItem addBookmarkItem = new MenuDialogItem(net.zenvalin.android.clnt.R.drawable.menu_addbookmark_icon,
            10, null, null, new NewItemAction(this));
    MenuDialogItem setDownloadPathItem = new MenuDialogItem(net.zenvalin.android.clnt.R.drawable.menu_downsetting_icon,
            11, null, null, new WritePermissionAction(this));
    MenuDialogItem removeDownloadPathItem = new MenuDialogItem(net.zenvalin.android.clnt.R.drawable.menu_downsetting_del_icon,
            12, null, null, new RemoveDownloadPathAction(this));
    MenuDialogItem deleteBookmarkItem = new MenuDialogItem(net.zenvalin.android.clnt.R.drawable.menu_addbookmark_icon,
            13, null, null, new ClearSelectionAction(this));
    MenuDialogItem playMusicItem = new MenuDialogItem(net.zenvalin.android.clnt.R.drawable.pop_play_ic,
            14, null, null, new OpenFileAction(this));
    MenuDialogItem shareFileItem = new MenuDialogItem(net.zenvalin.android.clnt.R.drawable.menu_share_icon,
            15, null, null, new ShareFileAction(this));

    /**
     * Rebuilds the menu for selectedItem, which must be non-null. Inside an archive the menu holds
     * only copy. Elsewhere it holds send when the feature flag is on, then copy, cut, rename and
     * delete. Directories also get a download-path item and possibly a bookmark item. Every entry
     * gets compress or uncompress by extension. Directories on disk get the two share items, and
     * regular files get share, plus play for audio.
     */
    void showItemMenu() {
        Resources resources = getResources();
        if (contextMenu == null) {
            contextMenu = new MenuDialog(this);
            folderShareItem.setLabel(resources.getString(net.zenvalin.android.clnt.R.string.foldershare));
            removeShareItem.setLabel(resources.getString(net.zenvalin.android.clnt.R.string.rmallshare));
            sendItem.setLabel(resources.getString(net.zenvalin.android.clnt.R.string.sendfile));
            copyItem.setLabel(resources.getString(net.zenvalin.android.clnt.R.string.copy));
            cutItem.setLabel(resources.getString(net.zenvalin.android.clnt.R.string.cut));
            deleteItem.setLabel(resources.getString(net.zenvalin.android.clnt.R.string.delete));
            compressItem.setLabel(resources.getString(net.zenvalin.android.clnt.R.string.compress));
            uncompressItem.setLabel(resources.getString(net.zenvalin.android.clnt.R.string.uncompress));
            renameItem.setLabel(resources.getString(net.zenvalin.android.clnt.R.string.rename));
            addBookmarkItem.setLabel(resources.getString(net.zenvalin.android.clnt.R.string.addbookmark));
            setDownloadPathItem.setLabel(resources.getString(net.zenvalin.android.clnt.R.string.moddownloadpath));
            removeDownloadPathItem.setLabel(resources.getString(net.zenvalin.android.clnt.R.string.rmdownloadpath));
            deleteBookmarkItem.setLabel(resources.getString(net.zenvalin.android.clnt.R.string.deletebookmark));
            playMusicItem.setLabel(resources.getString(net.zenvalin.android.clnt.R.string.play_music));
            shareFileItem.setLabel(resources.getString(net.zenvalin.android.clnt.R.string.share));
        }

        contextMenu.setTitle(selectedItem.getName()).clearItems();

        File f = null;
        FileQuery query = getCurrentQuery();
        if (query != null) {
            f = ArchiveUtils.resolveArchiveFile(query.getPath());
        }
        if (f != null) {
            contextMenu.addMenuItem(copyItem);
        } else {
            if (AppPrefs.isFeatureEnabled()) {
                contextMenu.addMenuItem(sendItem);
            }
            contextMenu.addMenuItem(copyItem).addMenuItem(cutItem).addMenuItem(renameItem).addMenuItem(deleteItem);

            if (selectedItem.getState() == FileType.TYPE_DIR) {
                // The record loaded under key 1073741883 is compared with this directory's full
                // path. A match offers removal, and anything else, including a failed load, offers
                // setting it.
                FileInfo downloadPath = StorageLocations.getInstance().newRecord();
                if (ResultCode.MRET_SUCCESS == StorageLocations.getInstance().load(
                        1073741883, downloadPath)
                        && downloadPath.getName().equals(
                        TextUtil.joinPath(query.getPath(), selectedItem.getName()))) {
                    contextMenu.addMenuItem(removeDownloadPathItem);
                } else {
                    contextMenu.addMenuItem(setDownloadPathItem);
                }
                // The entry's position picks the bookmark item. The value 1073741883 offers
                // neither, a positive position offers deletion, and zero or a negative value
                // offers adding. onFileCreated writes this position.
                if (selectedItem instanceof DirectoryEntryResponse) {
                    int idx = ((DirectoryEntryResponse) selectedItem).getPosition();
                    if (1073741883 != idx) {
                        if (idx > 0) {
                            contextMenu.addMenuItem(deleteBookmarkItem);
                        } else {
                            contextMenu.addMenuItem(addBookmarkItem);
                        }
                    }
                }
            }
            // An entry with no extension offers compress, and any extension, archive or not,
            // offers uncompress.
            if (ArchiveUtils.getExtension(selectedItem.getName()).isEmpty()) {
                contextMenu.addMenuItem(compressItem);
            } else {
                contextMenu.addMenuItem(uncompressItem);
            }
            // if it's folder, enable folder share option
            // files get the share option, audio files the play option as well
            File file = new File(query.getPath(), selectedItem.getName());
            // These checks read the file system, so a name that is listed but gone from disk gets
            // neither share option.
            if (file.isDirectory()) {
                contextMenu.addMenuItem(folderShareItem);
                contextMenu.addMenuItem(removeShareItem);
            }
            if (file.exists() && file.isFile()) {
                contextMenu.addMenuItem(shareFileItem);
                if (FileUtils.isAudioFile(file.getAbsolutePath())) {
                    contextMenu.addMenuItem(playMusicItem);
                }
            }
        }

        contextMenu.setCancelable(true);
        contextMenu.setCanceledOnTouchOutside(true);
        contextMenu.show();
    }

    /**
     * Does nothing when the menu was never built or is not showing.
     */
    public void dismissItemMenu() {
        if (contextMenu != null && contextMenu.isShowing()) {
            contextMenu.dismiss();
        }
    }

    /**
     * Produces thumbnail bytes for src. An apk, with the extension matched in any case, yields its
     * package icon as PNG bytes. Any Exception or Error is printed and leaves the empty array,
     * including a null PackageInfo from an unparsable file. Other files try the media thumbnail,
     * then an MP3 cover, then a generated thumbnail. The last two are 60 by 60, and the chain
     * stops at the first non-empty result.
     */
    @Override
    protected byte[] readData(String src, String op) {
        byte[] clear = emptyBytes;
        String ext = src == null ? "" : FileUtils.getFileExtension(src);
        if (ext.compareToIgnoreCase("apk") == 0) {
            try {
                PackageManager pm = getPackageManager();
                PackageInfo info = pm.getPackageArchiveInfo(src, 0);
                // Pointing sourceDir and publicSourceDir at the file lets loadIcon read the icon
                // from the apk file itself, not from an installed package.
                info.applicationInfo.sourceDir = src;
                info.applicationInfo.publicSourceDir = src;
                Drawable icon = info.applicationInfo.loadIcon(pm);
                // Only a BitmapDrawable icon is converted; any other drawable type leaves the
                // empty array.
                if (icon instanceof BitmapDrawable) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
                    if (bitmap != null) {
                        // PNG is lossless, so the quality value of 50 has no effect on the output.
                        if (bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream)) {
                            clear = stream.toByteArray();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Error err) {
                err.printStackTrace();
            }

        } else {
            clear = MediaUtils.getFileThumbnailBytes(this, src);
            if (clear.length <= 0) {
                clear = MediaUtils.getMp3CoverBytes(src, 60, 60);
                if (clear.length <= 0) {
                    clear = MediaUtils.createThumbnailBytes(src, 60, 60);
                }
            }
        }
        return clear;
    }

    /**
     * Only src 1 refreshes the folder message. Other values do nothing. getCurrentQuery() must be
     * non-null here.
     */
    @Override
    protected void onFetchStart(int src) {
        if (1 == src) {
            showMessage(getBasePath(), getCurrentQuery().getPath());
        }
    }

    /**
     * Applies the charset choice desc to the current folder. Inside a zip, a non-empty desc other
     * than UTF-8 (any case) is stored against the archive's absolute path. UTF-8, empty or null
     * removes the stored value. On success onMessageReceived is called and true returned.
     * Elsewhere, including non-zip archives, UTF-8 is applied and any stored value is dropped. An
     * empty path returns false.
     */
    @Override
    protected boolean isValidPath(String desc) {
        boolean handled = false;
        String dirPath = getCurrentQuery().getPath();
        ResultCode ret_value = ResultCode.MRET_SUCCESS;
        if (dirPath != null && !dirPath.isEmpty()) {
            File f = ArchiveUtils.resolveArchiveFile(dirPath);
            if (f != null
                    && ArchiveUtils.getExtension(f.getName()).equals(ArchiveType.ZIP.getExtension())) {
                // For example, ISO-8859-1 is saved for the archive, while utf-8 deletes the stored
                // entry.
                if (desc != null && !desc.isEmpty() && desc.compareToIgnoreCase("UTF-8") != 0) {
                    // store charset in database for this zip file
                    KeyValueEntry entry = FileInfoDatabaseManager.getInstance().newEntry();
                    entry.setKey(f.getAbsolutePath());
                    entry.setValue(desc);
                    ret_value = FileInfoDatabaseManager.getInstance().save(entry);
                } else {
                    ret_value = FileInfoDatabaseManager.getInstance().remove(f.getAbsolutePath());
                }
                if (ResultCode.MRET_SUCCESS == ret_value) {
                    onMessageReceived(getBasePath(), dirPath);
                    handled = true;
                }
            } else {
                applyCharset("UTF-8", false);
                if (f != null) {
                    FileInfoDatabaseManager.getInstance().remove(f.getAbsolutePath());
                }
                handled = true;
            }
        }

        return handled;
    }

    /**
     * For request code 1 with an item selected, its share flag becomes resultCode > 0 and the list
     * redraws. With no item selected, a resultCode of 0 or more refreshes the folder message.
     * Android's RESULT_OK is -1, so it marks the item unshared and refreshes nothing. Request code
     * 2 from onMultiSelectSendFile, and every other code, only reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (selectedItem != null) {
                FileListAdapter adapter = this.getAdapter();
                selectedItem.setShare(resultCode > 0);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if (resultCode >= 0) {
                    showMessage(getBasePath(), getCurrentQuery().getPath());
                }
            }
        }
    }

    /**
     * Leaves this screen for the audio content list. It pops the app's task, forwards user,
     * device, filter and mode with HISTORYKEEP false, then finishes this activity.
     */
    @Override
    public void onAudioContentBtnClick(View v) {
        this.getApp().popTask();

        Intent intent = new Intent(this, SFLLocalContentListActivity.class);
        intent.putExtra("USERID", userId);
        intent.putExtra("USERNAME", userName);
        intent.putExtra("DEVINFO", devInfo);
        intent.putExtra("MEDIATYPE", "audio");
        intent.putExtra("FILTER", getFilter());
        intent.putExtra("HISTORYKEEP", false);
        intent.putExtra("FILEHANDLEMODE", fileHandleMode);

        this.startActivity(intent);
        this.finish();
    }

    /**
     * onCreate restores these fields and onSaveInstanceState writes them back under the same keys.
     * An absent string extra replaces these empty defaults with null.
     */
    String userId = "";
    String userName = "";
    DeviceInfo devInfo = null;
    /**
     * The entry last chosen through acceptEntry or bindAdapter. showItemMenu, onActivityResult and
     * onFileCreated act on it.
     */
    FileEntryResponse selectedItem = null;
    boolean historyKeep = true;
    /**
     * Null means plain browsing, and every mode check then falls through to its default branch.
     */
    SendType fileHandleMode = null;

    /**
     * Saved state is used instead of the launching intent only when it holds USERID. The fields
     * are assigned before super.onCreate, so they are already set while the base class sets up.
     * After paging is set up, fileHandleMode chooses the multi-select buttons and status text.
     * PASTE uses the paste buttons, MUSIC and VIDEO leave the text unchanged, and plain browsing
     * sets neither.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = this.getIntent();
        if (savedInstanceState != null && savedInstanceState.containsKey("USERID")) {
            userId = savedInstanceState.getString("USERID");
            userName = savedInstanceState.getString("USERNAME");
            devInfo = (DeviceInfo) savedInstanceState.getSerializable("DEVINFO");
            historyKeep = savedInstanceState.getBoolean("HISTORYKEEP", true);
            fileHandleMode = (SendType) savedInstanceState.getSerializable("FILEHANDLEMODE");
        } else {
            userId = intent.getStringExtra("USERID");
            userName = intent.getStringExtra("USERNAME");
            devInfo = (DeviceInfo) intent.getSerializableExtra("DEVINFO");
            historyKeep = intent.getBooleanExtra("HISTORYKEEP", true);
            fileHandleMode = (SendType) intent.getSerializableExtra("FILEHANDLEMODE");
        }
        super.onCreate(savedInstanceState);

        setupPager(this.pagerAdapter, -1, 1);
        highlightContentButton(null);
        if (SendType.NEARSEND == fileHandleMode) {
            setMultiSelectButtons(true, false, false, true, false, true);
            this.getSearchStatusText().setText(net.zenvalin.android.clnt.R.string.multibtn_send);
        } else if (SendType.DOWNLOAD == fileHandleMode) {
            setMultiSelectButtons(true, false, false, true, false, false);
            this.getSearchStatusText().setText(net.zenvalin.android.clnt.R.string.multibtn_down);
        } else if (SendType.FILESEND == fileHandleMode) {
            setMultiSelectButtons(true, false, false, true, true, false);
            this.getSearchStatusText().setText(net.zenvalin.android.clnt.R.string.multibtn_send);
        } else if (SendType.MUSIC == fileHandleMode) {
            setMultiSelectButtons(true, true, false, true, false, true);
        } else if (SendType.VIDEO == fileHandleMode) {
            setMultiSelectButtons(true, true, true, true, false, true);
        } else if (SendType.UPLOAD == fileHandleMode) {
            setMultiSelectButtons(true, false, false, true, false, false);
            this.getSearchStatusText().setText(net.zenvalin.android.clnt.R.string.multibtn_upload);
        } else if (SendType.CPPC2PC == fileHandleMode) {
            setMultiSelectButtons(true, false, false, true, false, false);
            this.getSearchStatusText().setText(net.zenvalin.android.clnt.R.string.multibtn_copy);
        } else if (SendType.PASTE == fileHandleMode) {
            setPasteButtons(true, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Same as the audio button, with the media type image.
     */
    @Override
    public void onImageContentBtnClick(View v) {
        this.getApp().popTask();

        Intent intent = new Intent(this, SFLLocalContentListActivity.class);
        intent.putExtra("USERID", userId);
        intent.putExtra("USERNAME", userName);
        intent.putExtra("DEVINFO", devInfo);
        intent.putExtra("MEDIATYPE", "image");
        intent.putExtra("FILTER", getFilter());
        intent.putExtra("HISTORYKEEP", false);
        intent.putExtra("FILEHANDLEMODE", fileHandleMode);

        this.startActivity(intent);
        this.finish();
    }

    /**
     * Stores files from the current folder as the shared TaskHolder task and marks it for
     * compression with an empty name. The internal flag passed to configure is true when the
     * show-hidden preference is off. Returns false only without a query or files.
     */
    @Override
    protected boolean onMultiSelectCompress(List files, boolean folders) {
        boolean handled = true;
        FileQuery query = getCurrentQuery();
        if (query != null && files != null) {
            boolean not_f = !AppPrefs.getInstance().isShowHiddenFile();
            boolean internal = not_f;
            TaskHolder.getInstance().newTask().configure(FileSystemType.LOCALFS, TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()), "", query.getPath(), userId, files, folders, internal, AppPrefs.isDebugMode()).compress("");
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Same setup as onMultiSelectCompress, ending in copy(). The upload and PC-to-PC branches of
     * onMultiSelectCustomBtn act on its true result.
     */
    @Override
    protected boolean onMultiSelectCopy(List files, boolean folders) {
        boolean handled = true;
        FileQuery query = getCurrentQuery();
        if (query != null && files != null) {
            boolean not_f = !AppPrefs.getInstance().isShowHiddenFile();
            boolean internal = not_f;
            TaskHolder.getInstance().newTask().configure(FileSystemType.LOCALFS, TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()), "", query.getPath(), userId, files, folders, internal, AppPrefs.isDebugMode()).copy();
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Runs the mode-specific custom button for the selection. Without a query or files, and for
     * MUSIC and DOWNLOAD, nothing happens and false is returned.
     */
    @Override
    protected boolean onMultiSelectCustomBtn(List files, boolean folders) {
        boolean handled = false;
        FileQuery query = getCurrentQuery();
        if (query != null && files != null) {
            // FILESEND is refused with the member-only alert when the app name equals the stored
            // user id, the same test that onMultiSelectSendFile makes.
            if (SendType.FILESEND == fileHandleMode && AppPrefs.getAppName().equals(AppPrefs.getInstance().getUserId())) {
                handled = false;
                Resources resources = getResources();
                showAlert(resources.getString(net.zenvalin.android.clnt.R.string.notify),
                        resources.getString(net.zenvalin.android.clnt.R.string.function_for_member_msg), 0, true);
            } else if (SendType.FILESEND == fileHandleMode) {
                handled = onMultiSelectSendFile(files, folders);
            } else if (SendType.DOWNLOAD == fileHandleMode) {
                handled = onMultiSelectDownload(files, folders);
            } else if (SendType.UPLOAD == fileHandleMode) {
                // Upload and PC-to-PC copy store the selection as a copy task. If TaskHolder then
                // holds a task, they refresh the paste menu and start the log-on flow. The two
                // differ only in message id and one flag.
                if (onMultiSelectCopy(files, folders)) {
                    if (TaskHolder.getInstance().getTask() != null) {
                        updatePasteMenu();
                        startLogOnWithMessageId(net.zenvalin.android.clnt.R.string.select_upload_paste_dev_msg, false, true, false, true, fetchListener);
                    }
                    handled = true;
                }
            } else if (SendType.CPPC2PC == fileHandleMode) {
                if (onMultiSelectCopy(files, folders)) {
                    if (TaskHolder.getInstance().getTask() != null) {
                        updatePasteMenu();
                        startLogOnWithMessageId(net.zenvalin.android.clnt.R.string.select_pc2pc_paste_dev_msg, false, false, false, true, fetchListener);
                    }
                    handled = true;
                }
            } else if (SendType.MUSIC == fileHandleMode) {
                handled = false;
            } else {
                // Remaining modes are NEARSEND, VIDEO, PASTE and plain browsing; they clip the
                // selection. Only NEARSEND then opens SFLNearDevSendActivity, and the result is
                // true either way.
                boolean not_f = !AppPrefs.getInstance().isShowHiddenFile();
                boolean internal = not_f;
                TaskHolder.getInstance().newTask().configure(FileSystemType.LOCALFS, TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()), "", query.getPath(), userId, files, folders, internal, AppPrefs.isDebugMode()).clip();

                Intent intent = new Intent(this, SFLNearDevSendActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (SendType.NEARSEND == fileHandleMode) {
                    try {
                        startActivity(intent);
                        this.finish();
                        // This screen leaves the browse history only after startActivity succeeds. A missing
                        // activity leaves it in place.
                        this.getApp().popTask();
                    } catch (android.content.ActivityNotFoundException e) {
                    }
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Same setup as onMultiSelectCopy, ending in prepare().
     */
    @Override
    protected boolean onMultiSelectCut(List files, boolean folders) {
        boolean handled = true;
        FileQuery query = getCurrentQuery();
        if (query != null && files != null) {
            boolean not_f = !AppPrefs.getInstance().isShowHiddenFile();
            boolean internal = not_f;
            TaskHolder.getInstance().newTask().configure(FileSystemType.LOCALFS, TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()), "", query.getPath(), userId, files, folders, internal, AppPrefs.isDebugMode()).prepare();
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Asks for confirmation first. TransferConfirmListener gets the files and two holders: one
     * carries the folders flag, the other is true when the show-hidden preference is off. With no
     * query the permission check is skipped and the dialog still shows. Returns true once the
     * dialog is shown.
     */
    @Override
    protected boolean onMultiSelectDelete(List files, boolean folders) {
        boolean handled = false;
        FileQuery query = getCurrentQuery();
        Resources resources = getResources();
        String text = resources == null ? null : resources.getString(
                net.zenvalin.android.clnt.R.string.noti_external_perm_delete);
        if (query == null || !checkExternalPermission(query.getPath(), text)) {
            BooleanHolder deleteHolder = new BooleanHolder();
            BooleanHolder ignoreHiddenHolder = new BooleanHolder();
            deleteHolder.flag = folders;
            ignoreHiddenHolder.flag = !AppPrefs.getInstance().isShowHiddenFile();
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(net.zenvalin.android.clnt.R.string.confirm).setMessage(net.zenvalin.android.clnt.R.string.deletemultifile_confirm_msg).setPositiveButton(net.zenvalin.android.clnt.R.string.ok, new TransferConfirmListener(this, files, deleteHolder, ignoreHiddenHolder)).setCancelable(true).setNegativeButton(net.zenvalin.android.clnt.R.string.cancel, null);
            builder.show();
            handled = true;
        }
        return handled;
    }

    /**
     * Always false, so the DOWNLOAD custom button always reports unhandled.
     */
    @Override
    protected boolean onMultiSelectDownload(List files, boolean hide) {
        boolean handled = false;
        return handled;
    }

    /**
     * Refuses with the member-only alert when the app name equals the stored user id. Otherwise it
     * clips the selection and opens SFLSendFileActivity with SINGLE_TOP for request code 2. A
     * missing activity is ignored, and true is still returned.
     */
    @Override
    protected boolean onMultiSelectSendFile(List files, boolean folders) {
        boolean handled = false;
        FileQuery query = getCurrentQuery();
        if (query != null && files != null) {
            if (AppPrefs.getAppName().equals(AppPrefs.getInstance().getUserId())) {
                Resources resources = getResources();
                showAlert(resources.getString(net.zenvalin.android.clnt.R.string.notify),
                        resources.getString(net.zenvalin.android.clnt.R.string.function_for_member_msg), 0, true);
            } else {
                TaskHolder.getInstance().newTask().configure(FileSystemType.LOCALFS, TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()), "", query.getPath(), userId, files, folders, !AppPrefs.getInstance().isShowHiddenFile(), AppPrefs.isDebugMode()).clip();
                Intent intent = new Intent(this, SFLSendFileActivity.class);
                intent.putExtra("UPID", this.getBasePath());
                intent.putExtra("USERID", this.getServerId());
                intent.putExtra("DEVNM", this.getRootPath());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                try {
                    startActivityForResult(intent, 2);
                } catch (android.content.ActivityNotFoundException e) {
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Only regular files are shared, as paths in the current folder. None returns false, one goes
     * to shareFile with its name, and several go to shareFiles together.
     */
    @Override
    protected boolean onMultiSelectShareFile(List files) {
        boolean handled = false;
        if (files == null) {
            return handled;
        }
        FileQuery query = getCurrentQuery();
        if (query != null) {
            List list = new ArrayList<File>();
            for (Object item : files) {
                Subtask info = (Subtask) item;
                if (info != null && FileType.TYPE_FILE == info.getState()) {
                    list.add(new File(query.getPath(), info.getName()));
                }
            }
            int count = list.size();
            if (count < 1) {
                return handled;
            } else if (count == 1) {
                File f = (File) list.get(0);
                FileUtils.shareFile(f, this, f.getName());
                handled = true;
                return handled;
            }
            FileUtils.shareFiles(list, this, null);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putString("USERID", userId);
            outState.putString("USERNAME", userName);
            outState.putSerializable("DEVINFO", devInfo);
            outState.putBoolean("HISTORYKEEP", historyKeep);
            outState.putSerializable("FILEHANDLEMODE", fileHandleMode);
        }
    }

    /**
     * Same as the audio button, with the media type video.
     */
    @Override
    public void onVideoContentBtnClick(View v) {
        this.getApp().popTask();

        Intent intent = new Intent(this, SFLLocalContentListActivity.class);
        intent.putExtra("USERID", userId);
        intent.putExtra("USERNAME", userName);
        intent.putExtra("DEVINFO", devInfo);
        intent.putExtra("MEDIATYPE", "video");
        intent.putExtra("FILTER", getFilter());
        intent.putExtra("HISTORYKEEP", false);
        intent.putExtra("FILEHANDLEMODE", fileHandleMode);

        this.startActivity(intent);
        this.finish();
    }

    /**
     * Rewrites the multi-select status text with a count rather than scrolling anything. A
     * negative pos shows the plain label, and zero or more uses the formatted variant filled with
     * pos; for example 3 in DOWNLOAD mode gives multibtn_down_f with 3. Plain browsing, MUSIC,
     * VIDEO and PASTE leave the text unchanged.
     */
    @Override
    protected void scrollToPosition(int pos) {
        int resourceId = net.zenvalin.android.clnt.R.string.multibtn_send;
        TextView button = this.getSearchStatusText();
        Resources resources = this.getResources();
        if (button != null && resources != null) {
            if (SendType.NEARSEND == fileHandleMode) {
                button.setText(resources.getString(pos >= 0 ? net.zenvalin.android.clnt.R.string.multibtn_send_f : resourceId, pos));
            } else if (SendType.DOWNLOAD == fileHandleMode) {
                button.setText(resources.getString(pos < 0 ? net.zenvalin.android.clnt.R.string.multibtn_down : net.zenvalin.android.clnt.R.string.multibtn_down_f, pos));
            } else if (SendType.FILESEND == fileHandleMode) {
                button.setText(resources.getString(pos >= 0 ? net.zenvalin.android.clnt.R.string.multibtn_send_f : resourceId, pos));
            } else if (SendType.UPLOAD == fileHandleMode) {
                button.setText(resources.getString(pos < 0 ? net.zenvalin.android.clnt.R.string.multibtn_upload : net.zenvalin.android.clnt.R.string.multibtn_upload_f, pos));
            } else if (SendType.CPPC2PC == fileHandleMode) {
                button.setText(resources.getString(pos < 0 ? net.zenvalin.android.clnt.R.string.multibtn_copy : net.zenvalin.android.clnt.R.string.multibtn_copy_f, pos));
            }
        }
    }

    /**
     * Starts a ConnectThread for perm under the same guard as the other starters: the argument
     * must be non-empty and no fetch may be active.
     */
    public void startRefreshTask(String perm) {
        if (perm != null && !perm.isEmpty()) {
            if (!this.isFetching()) {
                this.markFetching();
                Thread thread = new ConnectThread(this, perm);
                this.setRequestMessage(getResources().getString(net.zenvalin.android.clnt.R.string.processing));
                this.onDirectoryReady();
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    /**
     * Stores pos on the selected entry when it is a DirectoryEntryResponse. showItemMenu reads it
     * back to choose between adding and deleting a bookmark.
     */
    @Override
    protected void onFileCreated(int pos) {
        if (selectedItem instanceof DirectoryEntryResponse) {
            ((DirectoryEntryResponse) selectedItem).setPosition(pos);
        }
    }

    @Override
    public boolean shouldAutoBind() {
        return true;
    }
}
