/*
 * Lists the device's local media as one pager page per media type (image, audio, video), and runs
 * file operations on the entries. onCreate reads the session (user, device, media type, album,
 * filter, handling mode) from the launching intent or from saved state, and hands it to
 * fileListModel before calling super.onCreate. Listing, deleting and play-list scans run on daemon
 * worker threads after a request message is set. Most multi-select actions configure a fresh task
 * in the shared TaskHolder and then clip, copy, prepare or compress it; some also open another
 * screen. fileHandleMode decides which buttons, captions and item flags apply, and currentItem
 * carries the entry the context menu acts on.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.archive.ArchiveUtils;
import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;

/**
 * Lists local media content (image, audio, video) and handles file operations on it.
 */
public class SFLLocalContentListActivity extends SFLBaseContentListActivity {

    /**
     * Shared zero-length result that loadIcon returns when no icon could be produced, so callers
     * can test the length instead of checking for null.
     */
    protected static final byte[] emptyBytes = new byte[0];

    /**
     * Both adapters stay null until onCreate builds them after super.onCreate; onStop, onDestroy
     * and onViewModeChanged check for null before using them.
     */
    LocalContentListAdapter listAdapter = null;
    AlbumSpinnerAdapter contentLoader = null;


    // arguments
    String userId = "";
    /**
     * The session fields from here down to devInfo are written by onSaveInstanceState under the
     * same extra keys that onCreate reads, so a recreated activity restores the same session.
     */
    String userName = "";
    /**
     * Read from the HISTORYKEEP extra with a default of true, and saved back under the same key.
     */
    private boolean historyKeep = true;
    /**
     * When null, applyItemFlags enables all three media kinds; otherwise it enables only the kind
     * that matches case-insensitively.
     */
    String filter = null;              // filter for file list.
    /**
     * Replaced in onCreate; setMediaType changes it only when the new value differs by exact
     * equals.
     */
    String mediaType = "image";
    /**
     * onCreate turns a missing album extra into "", so later task configuration never gets null
     * here.
     */
    String albumId = "";               // album selection.
    /**
     * Must be set before any task-building action runs, because those actions read its display and
     * device names directly.
     */
    net.zenvalin.response.DeviceInfo devInfo = null;

    // self managed data.
    ViewGroup listContainer = null;               // containing list/grid view.
    /**
     * Starts at 0; onViewModeChanged reapplies it as the selection after the adapter is moved to
     * the other view.
     */
    int scrollPosition = 0;


    /**
     * Set by setCurrentItem and openItem; showContextMenu reads its name as the menu title and as
     * a file path.
     */
    net.zenvalin.response.FileEntryResponse currentItem = null; // the current item being processed.

    /**
     * The array order defines the pager page indexes: onCreate and the three media button handlers
     * look up a type here to get its page, e.g. "video" is page 2.
     */
    String[] mediaTypes = {"image", "audio", "video"};           // supported media types.

    /**
     * A null mode falls into the default branch of onMultiSelectCustomBtn and the unrestricted
     * branch of applyItemFlags.
     */
    SendType fileHandleMode = null;

    // helper action for handling selections
    SelectionHelper selectionHelper = new SelectionHelper(this);

    /**
     * Its pages are set up in onCreate, and the same instance is given to the base class through
     * createPageChangeAdapter.
     */
    private FolderPagerAdapter pagerAdapter = new FolderPagerAdapter(this);
    /**
     * Created on the first showContextMenu call and reused after that; dismissContextMenu does
     * nothing while it is null.
     */
    net.zenvalin.android.client.common.MenuDialog contextMenu = null;

    // menu items.
    net.zenvalin.android.client.common.MenuDialogItem sendItem = new net.zenvalin.android.client.common.MenuDialogItem(R.drawable.menu_send_icon, ContextMenu.FIRST + 2, null, null, new ShowSendFileHandler(this));
    /**
     * Each menu item gets an id of ContextMenu.FIRST plus a fixed offset (copy is FIRST + 3, share
     * FIRST + 14) and a handler bound to this activity; the null labels are filled from resources
     * when the menu is first built.
     */
    net.zenvalin.android.client.common.MenuDialogItem copyItem = new net.zenvalin.android.client.common.MenuDialogItem(R.drawable.menu_copy_icon, ContextMenu.FIRST + 3, null, null, new CopyHandler(this));
    net.zenvalin.android.client.common.MenuDialogItem cutItem = new net.zenvalin.android.client.common.MenuDialogItem(R.drawable.menu_cut_icon, ContextMenu.FIRST + 4, null, null, new MoveHandler(this));
    net.zenvalin.android.client.common.MenuDialogItem deleteItem = new net.zenvalin.android.client.common.MenuDialogItem(R.drawable.menu_delete_icon, ContextMenu.FIRST + 5, null, null, new DeleteFileHandler(this));
    net.zenvalin.android.client.common.MenuDialogItem compressItem = new net.zenvalin.android.client.common.MenuDialogItem(R.drawable.menu_compress_icon, ContextMenu.FIRST + 6, null, null, new CompressFileHandler(this));
    net.zenvalin.android.client.common.MenuDialogItem uncompressItem = new net.zenvalin.android.client.common.MenuDialogItem(R.drawable.menu_uncompress_icon, ContextMenu.FIRST + 7, null, null, new UncompressFileHandler(this));
    net.zenvalin.android.client.common.MenuDialogItem playItem = new net.zenvalin.android.client.common.MenuDialogItem(R.drawable.pop_play_ic, ContextMenu.FIRST + 13, null, null, new OpenFileHandler(this));
    net.zenvalin.android.client.common.MenuDialogItem shareItem = new net.zenvalin.android.client.common.MenuDialogItem(R.drawable.menu_share_icon, ContextMenu.FIRST + 14, null, null, new ShareFileHandler(this));


    @Override
    public boolean shouldAutoBind()
    {
        return true;
    }


    @Override
    protected boolean isSearchAllowed()
    {
        return true;
    }


    @Override
    protected byte[] downloadThumbnail(String username, String upId, String fileView, String filePath)
    {
        // The user and upload ids are not used; the file view is treated as the local media path
        // and the file path as the display name.
        return loadIcon(fileView, filePath);
    }

    @Override
    protected void onRefreshRequested()
    {
        // Forces a rescan with the sort field and order currently selected in the UI.
        processItem(true, getSelectedSortBy(), isSelectedSortOrderAsc());
    }

    @Override
    protected void reloadWithSort(net.zenvalin.store.SortOrder so, boolean hidden)
    {
        processItem(true, so, hidden);
    }

    final void initFileListModel()
    {
        // Depends on mediaType and albumId, so onCreate calls it only after both have been read.
        fileListModel.setMediaInfo(mediaType, albumId);
    }

    final void bindListViews()
    {
        // Does nothing until a container has been assigned, because the list and grid are looked
        // up inside it.
        if (listContainer != null)
        {
            this.bindViews((ListView)listContainer.findViewById(R.id.sflfilelist_list), (GridView)listContainer.findViewById(R.id.sflfilelist_grid));
        }
    }

    @Override
    protected void onContentViewChanged()
    {
        // Points the bucket spinner and the list adapter at whichever content view is now current,
        // so both follow the visible list or grid.
        contentLoader.setSpinner(getBucketSpinner(), false);
        listAdapter.attachToView(getCurrentContentView());
    }

    @Override
    protected void onContentViewReset()
    {
        contentLoader.setSpinner(getBucketSpinner(), false);
        listAdapter.attachToView(getCurrentContentView());
    }

    @Override
    protected void onViewModeChanged()
    {
        // scrollPosition is copied first so that reattaching the adapter cannot change the
        // position that gets restored.
        int i = scrollPosition;
        if (listAdapter != null)
        {
            ViewGroup view = getCurrentContentView();
            if (view != null)
            {
                listAdapter.attachToView(view);
                // Only ListView and GridView take the restored selection; any other container just
                // keeps the reattached adapter.
                if (view instanceof ListView) {
                    ((ListView) view).setSelection(i);
                } else if (view instanceof GridView) {
                    ((GridView) view).setSelection(i);
                }
            }
        }
    }

    @Override
    protected boolean canCreateFile()
    {
        return false;
    }

    @Override
    protected boolean onMultiSelectDelete(final List selected, boolean allfiles)
    {
        // The deletion itself happens only when OK is pressed, through ConfirmSelectionListener;
        // the holder passes the all-files flag along. The method returns true as soon as the
        // dialog is shown.
        final Resources rs = this.getResources();
        net.zenvalin.store.BooleanHolder noIOFlagHolder = new net.zenvalin.store.BooleanHolder();
        noIOFlagHolder.flag = allfiles;

        DialogInterface.OnClickListener listener = new ConfirmSelectionListener(this, selected, noIOFlagHolder);
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm)
                .setMessage(R.string.deletemultifile_confirm_msg)
                .setPositiveButton(R.string.ok, listener)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, null)
                .show();
        return true;
    }

    @Override
    protected boolean onMultiSelectCustomBtn(List selected, boolean allfiles)
    {

        // Each handling mode picks its own action. Send, download, music and paste return their
        // own result, and the upload and copy modes return false only when the copy could not be
        // configured.
        if (SendType.FILESEND == fileHandleMode)
        {
            // When the app name equals the current user id, sending is refused with a notice and
            // nothing is configured.
            if (net.zenvalin.android.client.common.AppPrefs.getAppName().equals(net.zenvalin.android.client.common.AppPrefs.getInstance().getUserId()))
            {
                Resources rs = getResources();
                showAlert(rs.getString(R.string.notify), rs.getString(R.string.function_for_member_msg), 0, true);
                return false;
            }
            else
            {
                return onMultiSelectSendFile(selected, allfiles);
            }

        }
        else if (SendType.DOWNLOAD == fileHandleMode)
        {
            return onMultiSelectDownload(selected, allfiles);
        }
        else if (SendType.UPLOAD == fileHandleMode)
        {
            // The selection is first clipped as a copy task; only if TaskHolder then holds a task
            // is the paste menu refreshed and a device logon started to choose the target.
            if (onMultiSelectCopy(selected, allfiles))
            {
                net.zenvalin.android.client.common.FileOperation op = net.zenvalin.android.client.common.TaskHolder.getInstance().getTask();
                if (op != null)
                {
                    updatePasteMenu();
                    startLogOnWithMessageId(R.string.select_upload_paste_dev_msg, false, true, false, true, fetchListener);
                }
            }
            else
            {
                return false;
            }
        }
        else if (SendType.CPPC2PC == fileHandleMode)
        {
            // Same as upload, except the logon prompt and its second flag differ.
            if (onMultiSelectCopy(selected, allfiles))
            {
                net.zenvalin.android.client.common.FileOperation op = net.zenvalin.android.client.common.TaskHolder.getInstance().getTask();
                if (op != null)
                {
                    updatePasteMenu();
                    startLogOnWithMessageId(R.string.select_pc2pc_paste_dev_msg, false, false, false, true, fetchListener);
                }
            }
            else
            {
                return false;
            }
        }
        else if (SendType.MUSIC == fileHandleMode)
        {
            return false;
        }
        else if (SendType.PASTE == fileHandleMode)
        {
            return false;
        }
        else
        {
            // Reached for NEARSEND, VIDEO and a null mode: the selection is clipped as a local
            // file-system task that carries the media type and album.
            if (selected == null) {
                return false;
            }
            net.zenvalin.android.client.common.FileOperation fop = net.zenvalin.android.client.common.TaskHolder.getInstance().newTask();
            fop.configure(net.zenvalin.android.client.common.FileSystemType.LOCALFS, mediaType,
                    TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()),
                    "", albumId, userId,
                    selected, allfiles,
                    !net.zenvalin.android.client.common.AppPrefs.getInstance().isShowHiddenFile(),
                    net.zenvalin.android.client.common.AppPrefs.isDebugMode()
            ).clip();
            // The intent is built in every default-branch case but started only in near-send mode;
            // in the other cases the clipped task stays in TaskHolder.
            Intent nearDeviceIntent = new Intent(this, SFLNearDevSendActivity.class);
            nearDeviceIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (SendType.NEARSEND == fileHandleMode)
            {
                try
                {
                    // Order: start the next screen, finish this one, then drop this screen from the browse history. If the
                    // activity is missing, the exception is swallowed, this screen stays open, and
                    // the clipped task remains.
                    startActivity(nearDeviceIntent);
                    finish();
                    getApp().popTask();
                }
                catch (ActivityNotFoundException e)
                {
                }
            }
        }
        return true;
    }


    /**
     * Prepares the selected files for sending and opens the send screen.
     *
     * @param selected the selected files.
     * @param allfiles when "true" all the files for the selection are collected first.
     * @return true if the send screen was requested, false otherwise.
     */
    @Override
    protected boolean onMultiSelectSendFile(List selected, boolean allfiles)
    {
        if (net.zenvalin.android.client.common.AppPrefs.getAppName().equals(net.zenvalin.android.client.common.AppPrefs.getInstance().getUserId()))
        {
            Resources rs = getResources();
            showAlert(rs.getString(R.string.notify), rs.getString(R.string.function_for_member_msg), 0, true);
            return false;
        }
        // Without allfiles the caller's list is used as it is; with allfiles it is replaced by the
        // expanded list filled in below.
        List<net.zenvalin.store.Subtask> selectedentries = selected;
        if (allfiles)
        {
            // retrieve all the files for the selected.
            selectedentries = new LinkedList<net.zenvalin.store.Subtask>();
            // Expands the selection into individual files for this media type and album; any
            // result other than success cancels the send before a task is created.
            ResultCode res = net.zenvalin.android.client.common.MediaUtils.collectFilesByList(
                    this,
                    mediaType,
                    albumId,
                    true,
                    -1,
                    selected,
                    selectedentries
            );
            if (ResultCode.MRET_SUCCESS != res) {
                return false;
            }
        }

        if (selectedentries == null) {
            return false;
        }
        // The expanded entries already list every file, so the task gets false for its all-files
        // argument.
        net.zenvalin.android.client.common.TaskHolder.getInstance().newTask().configure(net.zenvalin.android.client.common.FileSystemType.LOCALFS,
                TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()),
                "",
                "", userId, selectedentries,
                false,
                !net.zenvalin.android.client.common.AppPrefs.getInstance().isShowHiddenFile(),
                net.zenvalin.android.client.common.AppPrefs.isDebugMode()
        ).clip();
        Intent nearDeviceIntent = new Intent(this, SFLSendFileActivity.class);
        nearDeviceIntent.putExtra("UPID", getUpId());
        nearDeviceIntent.putExtra("USERID", getOwnerId());
        nearDeviceIntent.putExtra("DEVNM", getDevName());

        nearDeviceIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try
        {
            // Started for a result with request code 2; if the screen cannot be found the task
            // stays clipped and true is still returned.
            startActivityForResult(nearDeviceIntent, 2);
        }
        catch (ActivityNotFoundException e)
        {
        }
        return true;
    }


    @Override
    protected boolean onMultiSelectDownload(List selected, boolean allfiles)
    {
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // read our arguments from intent or restore.
        Intent i = getIntent();
        // Saved state is used only when it holds USERID, which onSaveInstanceState always writes;
        // otherwise the intent extras are read.
        if ((savedInstanceState == null) || (!savedInstanceState.containsKey("USERID")))
        {
            userId = i.getStringExtra("USERID");
            userName = i.getStringExtra("USERNAME");
            devInfo = (net.zenvalin.response.DeviceInfo)i.getSerializableExtra("DEVINFO");
            mediaType = i.getStringExtra("MEDIATYPE");
            // The false argument and the "" default come from the intent path; the saved-state
            // path below normalises the album the same way.
            albumId = TextUtil.nonNullOrDefault(i.getStringExtra("ALBUMID"), "", false);
            historyKeep = i.getBooleanExtra("HISTORYKEEP", true);
            fileHandleMode = (SendType)i.getSerializableExtra("FILEHANDLEMODE");
            filter = i.getStringExtra("FILTER");
            // fileListModel is what createRequest returns, so its session and media info are set
            // here, before super.onCreate runs.
            fileListModel.setSession(userId, userName, filter, fileHandleMode, devInfo);
            initFileListModel();
        }
        else
        {
            userId = savedInstanceState.getString("USERID");
            userName = savedInstanceState.getString("USERNAME");
            devInfo = (net.zenvalin.response.DeviceInfo)savedInstanceState.getSerializable("DEVINFO");
            mediaType = savedInstanceState.getString("MEDIATYPE");
            albumId = TextUtil.nonNullOrDefault(savedInstanceState.getString("ALBUMID"), "", false);
            historyKeep = savedInstanceState.getBoolean("HISTORYKEEP", true);

            fileHandleMode = (SendType)savedInstanceState.getSerializable("FILEHANDLEMODE");
            filter = savedInstanceState.getString("FILTER");
            fileListModel.setSession(userId, userName, filter, fileHandleMode, devInfo);
            initFileListModel();

        }

        // call the "super" method.
        super.onCreate(savedInstanceState);

        // create data holders
        contentLoader = new AlbumSpinnerAdapter(this);
        // Created after super.onCreate, which is why the earlier null checks on these adapters
        // matter.
        listAdapter = new LocalContentListAdapter(this);

        pagerAdapter.initPages();

        // find the index of the current media type.
        int i_mediaType = 0;
        // Case-insensitive linear search: mediaType "Audio" stops at index 1, while an unknown
        // type runs to 3, which is passed on as -1 (no start page).
        while ((i_mediaType < mediaTypes.length) && (0 != mediaTypes[i_mediaType].compareToIgnoreCase(mediaType))) {
            i_mediaType++;
        }
        this.highlightContentButton(mediaType);

        this.setupPager(pagerAdapter, -1, i_mediaType >= mediaTypes.length ? -1 : i_mediaType);

        // config different options depending on current mode.
        if (SendType.NEARSEND == fileHandleMode)
        {
            // The mode chooses the multi-select button set and the status caption. PASTE shows
            // paste buttons instead, and a null mode leaves the base class defaults.
            setMultiSelectButtons(true, false, false, true, false, true);
            getSearchStatusText().setText(R.string.multibtn_send);

        }
        else if (SendType.DOWNLOAD == fileHandleMode)
        {
            setMultiSelectButtons(true, false, false, true, false, false);
            getSearchStatusText().setText(R.string.multibtn_down);
        }
        else if (SendType.FILESEND == fileHandleMode)
        {
            setMultiSelectButtons(true, false, false, true, true, false);
            getSearchStatusText().setText(R.string.multibtn_send);

        }
        else if (SendType.MUSIC == fileHandleMode)
        {
            setMultiSelectButtons(true, true, false, true, false, true);
        }
        else if (SendType.VIDEO == fileHandleMode)
        {
            setMultiSelectButtons(true, true, true, true, false, true);
        }
        else if (SendType.UPLOAD == fileHandleMode)
        {
            setMultiSelectButtons(true, false, false, true, false, false);
            getSearchStatusText().setText(R.string.multibtn_upload);

        }
        else if (SendType.CPPC2PC == fileHandleMode)
        {
            setMultiSelectButtons(true, false, false, true, false, false);
            getSearchStatusText().setText(R.string.multibtn_copy);
        }
        else if (SendType.PASTE == fileHandleMode)
        {
            setPasteButtons(true, false);
        }
    }


    /**
     * Initialised with the instance, so it already exists when onCreate sets its session ahead of
     * super.onCreate.
     */
    FileListModel fileListModel = new FileListModel();

    @Override
    public net.zenvalin.android.client.common.BackgroundTask createRequest()
    {
        return fileListModel;
    }

    boolean isDestroyed = false;


    @Override
    public void onDestroy()
    {
        // The flag is raised before the base teardown runs, so anything checking it during
        // teardown sees the activity as destroyed.
        isDestroyed = true;
        super.onDestroy();
        if (contentLoader != null) {
            // The same release as in onStop; calling it again here covers a destroy that happens
            // without a prior stop.
            contentLoader.releaseContent();
        }
        if (listAdapter != null) {
            listAdapter.releaseSource();
        }
    }


    @Override
    protected void onDirectoryChosen(String path)
    {
    }


    @Override
    protected ResultCode addFileRecord(String fileView, short type, String filter)
    {
        // Always null, because this screen never adds file records.
        return null;
    }


    @Override
    protected String getFetchPath()
    {
        // The fetch path is the user name, not a directory path.
        return userName;
    }

    @Override
    public void onSelectAllClick(View v)
    {
        super.onSelectAllClick(v);
        updateButtonLabel();
    }


    @Override
    protected boolean isLoadingPending()
    {
        // Reports pending loading only through the selection helper, which commits a selection if
        // one is armed.
        return selectionHelper.commitIfArmed();
    }


    void showContextMenu()
    {

        // Labels are set only when the dialog is first created, so a change to resources later in
        // this activity's life is not picked up.
        Resources rs = getResources();
        // prepare the menu items.
        if (contextMenu == null)
        {
            // prepare the dialog.
            contextMenu = new net.zenvalin.android.client.common.MenuDialog(this);

            // set the menu item display strings.
            sendItem.setLabel(rs.getString(R.string.sendfile));
            copyItem.setLabel(rs.getString(R.string.copy));
            cutItem.setLabel(rs.getString(R.string.cut));
            deleteItem.setLabel(rs.getString(R.string.delete));
            compressItem.setLabel(rs.getString(R.string.compress));
            uncompressItem.setLabel(rs.getString(R.string.uncompress));
            playItem.setLabel(rs.getString(R.string.play_music));
            shareItem.setLabel(rs.getString(R.string.share));
        }

        // Items are cleared before each build so that entries from the previous item do not
        // remain.
        contextMenu.setTitle(currentItem.getName()).clearItems();

        // add the main menu item "send file".
        if (net.zenvalin.android.client.common.AppPrefs.isFeatureEnabled())
        {
            // Send appears only when the feature check passes; copy, cut and delete are always
            // offered.
            contextMenu.addMenuItem(sendItem);
        }
        contextMenu.addMenuItem(copyItem).addMenuItem(cutItem).addMenuItem(deleteItem);

        String extension = ArchiveUtils.getExtension(currentItem.getName());
        // An item whose name gives an empty extension gets compress, and any other item gets
        // uncompress.
        if (extension.isEmpty())
        {
            contextMenu.addMenuItem(compressItem);
        }
        else
        {
            contextMenu.addMenuItem(uncompressItem);
        }
        // The item name is used as an absolute path; share and play are offered only when it names
        // an existing regular file.
        File selectFile = new File(currentItem.getName());
        if (selectFile.exists() && selectFile.isFile())
        {
            contextMenu.addMenuItem(shareItem);

            if (net.zenvalin.android.client.common.FileUtils.isAudioFile(selectFile.getAbsolutePath()))
            {
                contextMenu.addMenuItem(playItem);
            }
        }

        contextMenu.setCancelable(true);
        contextMenu.setCanceledOnTouchOutside(true);
        contextMenu.show();
    }


    public void dismissContextMenu()
    {

        if ((contextMenu != null) && contextMenu.isShowing())
        {
            contextMenu.dismiss();
        }
    }


    /**
     * Sets the current item and shows its context menu.
     */
    protected void setCurrentItem(net.zenvalin.android.response.DirectoryEntryResponse item)
    {
        // A null item clears the current item without opening the menu.
        currentItem = item;
        if (item != null)
        {
            showContextMenu();
        }
    }


    /**
     * A negative count chooses the plain caption and a count of zero or more chooses the formatted
     * one. For MUSIC, VIDEO, PASTE or a null mode the caption is left unchanged.
     */
    protected void updateButtonText(int cnt)
    {
        TextView searchBox = getSearchStatusText();
        Resources rs = getResources();
        if ((searchBox != null) && (rs != null))
        {
            if (SendType.NEARSEND == fileHandleMode)
            {
                String text = rs.getString((cnt >= 0) ? R.string.multibtn_send_f : R.string.multibtn_send, cnt);
                searchBox.setText(text);
            }
            else if (SendType.DOWNLOAD == fileHandleMode)
            {
                String text = rs.getString((cnt >= 0) ? R.string.multibtn_down_f : R.string.multibtn_down, cnt);
                searchBox.setText(text);
            }
            else if (SendType.FILESEND == fileHandleMode)
            {
                String text = rs.getString((cnt >= 0) ? R.string.multibtn_send_f : R.string.multibtn_send, cnt);
                searchBox.setText(text);
            }
            else if (SendType.UPLOAD == fileHandleMode)
            {
                String text = rs.getString((cnt >= 0) ? R.string.multibtn_upload_f : R.string.multibtn_upload, cnt);
                searchBox.setText(text);
            }
            else if (SendType.CPPC2PC == fileHandleMode)
            {
                String text = rs.getString((cnt >= 0) ? R.string.multibtn_copy_f : R.string.multibtn_copy, cnt);
                searchBox.setText(text);
            }
        }
    }


    @Override
    protected void onThumbnailChanged()
    {
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }


    protected void updateButtonLabel()
    {
        // The count is -1 when there is no adapter, which leads updateButtonText to the plain
        // caption.
        int selected = -1;
        if (isSelectAllOn())
        {
            // With select-all on, the selection is counted as exclusions: 20 listed items with 3
            // marked gives 17.
            selected = (listAdapter != null) ? listAdapter.getCount() : -1;
            if (selected >= 0) {
                selected -= getSelectionCount();
            }
        }
        else
        {
            selected = getSelectionCount();
        }
        updateButtonText(selected);
    }


    protected boolean setMediaType(String mediaTypeArg)
    {
        boolean changed = false;
        // Returns true only for a non-null value that differs from the current type by exact
        // equals; the buttons are reset before the switch.
        if ((mediaTypeArg != null) && ((mediaType == null) || (!mediaType.equals(mediaTypeArg))))
        {
            this.resetMultiSelectButtons();
            mediaType = mediaTypeArg;
            this.highlightContentButton(mediaType);
            changed = true;
        }
        return changed;
    }

    @Override
    protected android.support.v4.view.PagerAdapter createPageChangeAdapter()
    {
        return pagerAdapter;
    }


    @Override
    public void onImageContentBtnClick(View v)
    {
        // The page index is looked up in mediaTypes, so reordering the array moves the pages these
        // buttons scroll to.
        for (int i = 0; i < mediaTypes.length; i++)
        {
            if ("image".equals(mediaTypes[i]))
            {
                scrollPagerTo(i);
                break;
            }
        }
    }


    @Override
    public void onAudioContentBtnClick(View v)
    {
        for (int i = 0; i < mediaTypes.length; i++)
        {
            if ("audio".equals(mediaTypes[i]))
            {
                scrollPagerTo(i);
                break;
            }
        }
    }


    protected String getUpId()
    {
        // always be empty.
        return "";
    }


    protected String getOwnerId()
    {
        return userId;
    }


    protected String getDevName()
    {
        // Returns the display name when it is not empty, otherwise the device name, and null when
        // there is no device info.
        if (devInfo != null)
        {
            return TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName());
        }
        return null;
    }

    @Override
    public void onVideoContentBtnClick(View v)
    {
        for (int i = 0; i < mediaTypes.length; i++)
        {
            if ("video".equals(mediaTypes[i]))
            {
                scrollPagerTo(i);
                break;
            }
        }
    }



    @Override
    public void onFolderContentBtnClick(View v)
    {
        // Switches to the file-system listing with the same user, device, mode and filter; the
        // media type and album are not passed on.
        Intent i = new Intent(this, SFLLocalFSFileListActivity.class);
        i.putExtra("USERID", userId);
        i.putExtra("USERNAME", userName);
        i.putExtra("DEVINFO", devInfo);
        i.putExtra("FILEHANDLEMODE", fileHandleMode);
        i.putExtra("FILTER", filter);

        // Same order as the near-send path: start the next screen, finish this one, then drop this screen from the browse history.
        startActivity(i);
        finish();
        getApp().popTask();
    }


    @Override
    public void onMultiSelectClick(View v)
    {
        super.onMultiSelectClick(v);
        if (isMultiSelectOn())
        {
            updateButtonLabel();
        }
    }


    protected void handleBack()
    {
        // A back press not consumed by handleBackPressed restarts the request instead of leaving
        // the screen.
        startRequest(true);
    }


    public void processItem(boolean scanChanged, net.zenvalin.store.SortOrder so, boolean hidden)
    {
        Resources rs = getResources();
        // scanChanged, the sort order and the third flag go to the loader thread as they are; the
        // request message falls back to a fixed string when no Resources are available.
        Thread t = new ListLoaderThread(this, scanChanged, so, hidden);
        if (rs != null) {
            setRequestMessage(rs.getString(R.string.processing));
        } else {
            setRequestMessage("Processing...");
        }
        // The request dialog is shown before the thread starts, so the user sees it while the list
        // loads.
        showRequestDialog(20000);
        // As a daemon the loader does not keep the process alive after the activity's other
        // threads have ended.
        t.setDaemon(true);
        t.start();
    }


    protected byte[] loadIcon(String mediaFile, String displayName)
    {
        // Stays emptyBytes whenever each step fails, so the result is never null.
        byte[] data = emptyBytes;
        // The APK check is case-insensitive, e.g. "Tool.APK" takes the package-icon path.
        if ((mediaFile != null) && (net.zenvalin.android.client.common.FileUtils.getFileExtension(mediaFile).compareToIgnoreCase("apk") == 0))
        {
            try
            {
                PackageManager packageManager = getPackageManager();
                // Reads the package metadata of an archive that need not be installed.
                PackageInfo packageInfo = packageManager.getPackageArchiveInfo(mediaFile, 0);
                // The source paths are pointed at the archive so that loadIcon can read the icon
                // from that file.
                packageInfo.applicationInfo.sourceDir = mediaFile;
                packageInfo.applicationInfo.publicSourceDir = mediaFile;
                Drawable appIcon = packageInfo.applicationInfo.loadIcon(packageManager);
                if (appIcon instanceof BitmapDrawable)
                {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    Bitmap bmpIcon = ((BitmapDrawable)appIcon).getBitmap();
                    // Only bitmap drawables are encoded, as PNG; any exception or error leaves the
                    // empty result.
                    if ((bmpIcon != null) && (bmpIcon.compress(Bitmap.CompressFormat.PNG, 50, bos)))
                    {
                        data = bos.toByteArray();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            catch (Error err)
            {
                err.printStackTrace();
            }
        }
        else
        {
            // try to load thumbnail first.

            data = net.zenvalin.android.client.common.MediaUtils.getFileThumbnailBytes(this, mediaFile);
            // Fallback chain: the stored thumbnail, then the MP3 cover art, then a generated
            // thumbnail, with both later steps at 60 by 60. Each step runs only when the one
            // before returned zero bytes.
            if (data.length <= 0)
            {
                // try to load meta data.
                data = net.zenvalin.android.client.common.MediaUtils.getMp3CoverBytes(mediaFile, 60, 60);
                if (data.length <= 0)
                {
                    // extract the thumbnail
                    data = net.zenvalin.android.client.common.MediaUtils.createThumbnailBytes(mediaFile, 60, 60);
                }
            }
        }

        return data;
    }


    protected boolean openItem(net.zenvalin.response.FileEntryResponse item)
    {
        boolean handled = false;
        currentItem = item;
        // Directories are not handled here and return false so that the caller can deal with them.
        if (net.zenvalin.store.FileType.TYPE_DIR != item.getState())
        {
            File selectFile = new File(item.getName());
            // Existing regular files are routed by type: audio plays as a one-item list, images
            // open in the image viewer, and anything else goes to the system's open-with.
            if (selectFile.exists() && selectFile.isFile())
            {
                String filePath = selectFile.getAbsolutePath();
                handled = true;
                if (net.zenvalin.android.client.common.FileUtils.isAudioFile(filePath))
                {
                    List<net.zenvalin.response.FileEntryResponse> items = new ArrayList<net.zenvalin.response.FileEntryResponse>();
                    items.add(item);
                    playSelected(items, false);
                }

                else if (net.zenvalin.android.client.common.FileUtils.isImageFile(filePath))
                {
                    Intent fIt = new Intent(this, SFLImageViewActivity.class);
                    // The viewer receives the current sort settings, the album id in filter, the
                    // empty upload id in searchText and the owner id in folderPath, with recursion
                    // on and hidden files off.
                    BrowseOptions browseOptions = new BrowseOptions();
                    browseOptions.ascending = this.isSelectedSortOrderAsc();
                    browseOptions.sortMode = this.getSelectedSortBy();
                    browseOptions.filter = albumId;
                    browseOptions.updateHash(item.getMtime(), item.getDeadline(), item.getName());
                    browseOptions.searchText = getUpId();
                    browseOptions.folderPath = getOwnerId();
                    browseOptions.showHidden = false;
                    browseOptions.recursive = true;

                    // configure the intent
                    fIt.putExtra("IMAGEVIEWINFO", browseOptions);

                    try
                    {
                        startActivity(fIt);
                    }
                    catch (Exception e)
                    {
                        Resources rs = getResources();
                        showAlert(rs.getString(R.string.notify), rs.getString(R.string.viewfile_fail_msg), 0, true);
                    }
                }
                else
                {
                    net.zenvalin.android.client.common.FileUtils.openFileWith(selectFile, this, item.getName());
                }
            }
            else if (!selectFile.exists())
            {
                // A missing file counts as handled once the alert is shown; a path that exists but
                // is not a regular file returns false.
                Resources rs = getResources();
                showAlert(rs.getString(R.string.notify), rs.getString(R.string.content_noexist_msg), 0, true);
                handled = true;
            }
        }
        return handled;
    }


    @Override
    public void onMessageReceived(String what, String arg)
    {
        // Any message triggers a full rescan; the message name and argument are ignored.
        processItem(true, getSelectedSortBy(), isSelectedSortOrderAsc());
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keys match the ones onCreate reads; USERID in particular decides whether restore uses
        // this bundle.
        if (outState != null)
        {
            outState.putString("USERID", userId);
            outState.putString("USERNAME", userName);
            outState.putString("FILTER", filter);

            outState.putSerializable("DEVINFO", devInfo);
            outState.putString("MEDIATYPE", mediaType);
            outState.putString("ALBUMID", albumId);
            outState.putBoolean("HISTORYKEEP", historyKeep);

            outState.putSerializable("FILEHANDLEMODE", fileHandleMode);
        }
    }


    @Override
    public void onStop()
    {
        // Releases the adapters' content on every stop; onResume rebuilds it through processItem.
        super.onStop();

        if (contentLoader != null) {
            contentLoader.releaseContent();
        }
        if (listAdapter != null) {
            listAdapter.releaseSource();
        }
    }


    @Override
    protected boolean onMultiSelectCompress(List selected, boolean allfiles)
    {
        if (selected == null) {
            return false;
        }
        // The selection becomes a new local task that is compressed right away with an empty
        // string argument; a null selection returns false without creating a task.
        net.zenvalin.android.client.common.TaskHolder.getInstance().newTask().configure(
                net.zenvalin.android.client.common.FileSystemType.LOCALFS,
                mediaType, TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()),
                "", albumId,
                userId, selected, allfiles,
                !net.zenvalin.android.client.common.AppPrefs.getInstance().isShowHiddenFile(),
                net.zenvalin.android.client.common.AppPrefs.isDebugMode()
        ).compress("");
        return true;
    }


    @Override
    protected boolean onMultiSelectCopy(List selected, boolean allfiles)
    {
        if (selected == null) {
            return false;
        }
        // Configured like the compress task but ended with copy, which the upload and
        // copy-to-device modes rely on before they look for the held task.
        net.zenvalin.android.client.common.TaskHolder.getInstance().newTask().configure(
                net.zenvalin.android.client.common.FileSystemType.LOCALFS,
                mediaType, TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()),
                "", albumId,
                userId,
                selected, allfiles,
                !net.zenvalin.android.client.common.AppPrefs.getInstance().isShowHiddenFile(),
                net.zenvalin.android.client.common.AppPrefs.isDebugMode()
        ).copy();
        return true;
    }


    @Override
    protected boolean onMultiSelectCut(final List selected, boolean allfiles)
    {
        if (selected == null) {
            return false;
        }
        // Configured like copy but ended with prepare, so a later paste can treat the task as a
        // move.
        net.zenvalin.android.client.common.TaskHolder.getInstance().newTask().configure(
                net.zenvalin.android.client.common.FileSystemType.LOCALFS,
                mediaType, TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()),
                "", albumId,
                userId,
                selected, allfiles,
                !net.zenvalin.android.client.common.AppPrefs.getInstance().isShowHiddenFile(),
                net.zenvalin.android.client.common.AppPrefs.isDebugMode()
        ).prepare();
        return true;
    }


    @Override
    protected void applyItemFlags(final ConfirmListener listener)
    {
        // Every mode except PASTE and null gets the restricted flag set: item operations are off,
        // and sorting and copy-to stay on.
        if ((SendType.NEARSEND == fileHandleMode) || (SendType.DOWNLOAD == fileHandleMode) || (SendType.FILESEND == fileHandleMode) ||
                (SendType.MUSIC == fileHandleMode) || (SendType.UPLOAD == fileHandleMode) || (SendType.CPPC2PC == fileHandleMode) || (SendType.VIDEO == fileHandleMode))
        {
            listener.pasteEnabled = false;
            listener.renameEnabled = false;
            listener.newFolderEnabled = false;
            listener.shareEnabled = false;
            listener.cutEnabled = false;
            listener.copyEnabled = false;
            listener.deleteEnabled = false;
            listener.compressEnabled = false;
            listener.sortEnabled = true;
            listener.hiddenFilesEnabled = false;
            // Music mode turns off selection and turns on play; the other restricted modes do the
            // reverse.
            if (SendType.MUSIC == fileHandleMode)
            {
                listener.selectEnabled = false;
                listener.playEnabled = true;
            }
            else
            {
                listener.selectEnabled = true;
                listener.playEnabled = false;
            }
            // The media kind flags follow the filter: with filter "audio" only audioEnabled is
            // true, and with a null filter all three are.
            listener.imageEnabled = ((filter == null) || (filter.compareToIgnoreCase("image") == 0));
            listener.audioEnabled = ((filter == null) || (filter.compareToIgnoreCase("audio") == 0));
            listener.videoEnabled = ((filter == null) || (filter.compareToIgnoreCase("video") == 0));
            listener.copyToEnabled = true;
        }
        else
        {
            // The unrestricted branch leaves renameEnabled and selectEnabled as the listener had
            // them.
            listener.pasteEnabled = false;
            listener.newFolderEnabled = false;
            listener.shareEnabled = true;
            listener.cutEnabled = true;
            listener.copyEnabled = true;
            listener.deleteEnabled = true;
            listener.compressEnabled = true;
            listener.sortEnabled = true;
            listener.hiddenFilesEnabled = false;

            // Play is offered only on the audio page; mediaType must not be null here.
            listener.playEnabled = (mediaType.compareToIgnoreCase("audio") == 0);
            listener.imageEnabled = ((filter == null) || (filter.compareToIgnoreCase("image") == 0));
            listener.audioEnabled = ((filter == null) || (filter.compareToIgnoreCase("audio") == 0));
            listener.videoEnabled = ((filter == null) || (filter.compareToIgnoreCase("video") == 0));
            listener.copyToEnabled = true;
        }
    }


    @Override
    protected boolean onMultiSelectShareFile(List selected)
    {
        if (selected != null)
        {
            List<File> selectedFiles = new ArrayList<File>();
            for (net.zenvalin.store.Subtask item : (List<net.zenvalin.store.Subtask>) selected)
            {
                // Only file-type entries whose path exists are shared; directories and missing
                // files are skipped without notice.
                if ((item != null) && (net.zenvalin.store.FileType.TYPE_FILE == item.getState()))
                {
                    File selectFile = new File(item.getName());
                    if (selectFile.exists())
                    {
                        selectedFiles.add(selectFile);
                    }
                }
            }
            // An empty result shows a toast and returns false; one file is shared under its own
            // name, and several are shared together.
            if (selectedFiles.size() < 1)
            {
                Toast.makeText(this, this.getResources().getString(R.string.sharefile_not_exist_msg), Toast.LENGTH_LONG).show();
                return false;
            }
            if (selectedFiles.size() == 1)
            {
                File selectFile = selectedFiles.get(0);
                net.zenvalin.android.client.common.FileUtils.shareFile(selectFile, this, selectFile.getName());
            }
            else
            {
                net.zenvalin.android.client.common.FileUtils.shareFiles(selectedFiles, this, null);
            }
            return true;
        }
        return false;
    }


    public void addItemToProcess(net.zenvalin.response.FileEntryResponse item)
    {
        // An entry with an empty name is ignored; otherwise it is processed as a one-item list
        // with isCache false.
        if ((item != null) && (!item.getName().isEmpty()))
        {
            List<net.zenvalin.response.FileEntryResponse> items = new ArrayList<net.zenvalin.response.FileEntryResponse>();
            items.add(item);
            this.processListInBackground(items, false);
        }
    }

    public void onNotify(String what, String params, boolean isError) { }


    @Override
    protected void playItems(List items, boolean allfiles, PlayMode mode)
    {
        if (items == null)
        {
            return;
        }
        // A null mode or PLAY_ATONCE opens the first entry directly; any other mode scans the list
        // on a worker.
        if ((mode != null) && (PlayMode.PLAY_ATONCE != mode))
        {
            // handle the list in a background thread.
            Thread t = new FileScanThread(this, items, allfiles, PlayMode.PLAY_ADDLIST != mode);
            // The worker's last flag is true for every mode except PLAY_ADDLIST.
            setRequestMessage(getResources().getString(R.string.processing));
            onDirectoryReady();
            t.setDaemon(true);
            t.start();
        }
        else if (items.size() >= 1)
        {
            // open the first entry directly.
            net.zenvalin.response.FileEntryResponse item = (net.zenvalin.response.FileEntryResponse) items.get(0);
            // Only the first entry is opened, and only if it is not a directory.
            if ((item != null) && (net.zenvalin.store.FileType.TYPE_DIR != item.getState()))
            {
                net.zenvalin.android.client.common.FileUtils.openFileWith(new File(item.getName()), this, item.getName());
            }
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads on every resume, which rebuilds what onStop released.
        processItem(true, getSelectedSortBy(), isSelectedSortOrderAsc());
    }


    public void processListInBackground(List<net.zenvalin.response.FileEntryResponse> items, boolean isCache)
    {
        if (items == null)
        {
            return;
        }
        // Nothing is processed while a fetch is running. Otherwise the fetch is marked as running
        // first, so that only one worker runs on the items.
        if (isFetching())
        {
            return;
        }
        Resources rs = getResources();
        // beginFetch is called before the thread exists, so a second call made before the worker
        // starts is already turned away by the isFetching check.
        this.beginFetch();
        // The worker gets the current mediaType and albumId as they are at call time.
        Thread t = new FileDeleteThread(this, items, isCache, mediaType, albumId);
        t.setDaemon(true);
        if (rs != null) {
            setRequestMessage(rs.getString(R.string.processing));
        } else {
            setRequestMessage("Processing...");
        }
        onDirectoryReady();
        t.start();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // A back key press is always reported as consumed, whichever path handles it; other keys
        // return the base class result.
        boolean bRet = true;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            IoUtils.reportMessage("SFLBaseFileListActivity : back key pressed");

            // The base class gets the first chance at the back press; only if it declines does
            // handleBack restart the request.
            if (handleBackPressed())
            {
                IoUtils.reportMessage(" onMoveBack() true");
            }
            else
            {
                this.handleBack();
            }
        }
        else
        {
            bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }
}
