package net.zenvalin.android.client.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.service.MusicPlayer;
import net.zenvalin.android.clnt.service.SFLBGService;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.CommonInputDialog;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileListLauncher;
import net.zenvalin.android.client.common.FileOperation;
import net.zenvalin.android.client.common.MenuDialog;
import net.zenvalin.android.client.common.PathInputDialog;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.android.client.common.TaskHolder;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileInfo;
import net.zenvalin.store.SortOrder;
import net.zenvalin.store.WaitSendInfo;

/**
 * The shared file-browser screen of the remote, local, media and search screens: breadcrumb bar,
 * search bar, sort, charset and view spinners, list and grid pages, multi-select bar, paste and
 * transfer-status drawers, play-mode dialog and options menu.
 *
 * Hooks the screens override: onDirectoryReady, updatePasteMenu, addFileRecord, reloadWithSort,
 * onContentViewChanged (list shown), onContentViewReset (grid shown), onViewModeChanged,
 * onRefreshRequested, onExitRequested, handleFileOperation, canCreateFile, isSearchAllowed,
 * canMultiSelect, showCreateFolderDialog, onKeywordSubmitted, playItems, applyItemFlags,
 * createPageChangeAdapter, isValidPath, onDirectoryChosen, the content buttons and the
 * onMultiSelectXxx(List, boolean) actions.
 */
public abstract class SFLBaseExplorerActivity extends SFLBaseThumbnailActivity
{
    //**************************************************
    //* static tables (by spinner position)
    //**************************************************

    /** sort key per position of the sort-by spinner */
    static SortOrder[] SORT_BY_ORDERS = { SortOrder.SortByName, SortOrder.SortBySize, SortOrder.SortByType, SortOrder.SortByMDate };

    /** ascending flag per position of the sort-order spinner */
    static boolean[] multiSelectFlags = { true, false };

    /** view mode per position of the view-by spinner */
    static ViewMode[] viewModes = { ViewMode.MODE_LIST, ViewMode.MODE_GRID };

    /** rows fetched per page */
    static int pageSize = 100;

    //**************************************************
    //* views
    //**************************************************

    ListView listView = null;
    GridView gridView = null;
    ViewMode viewMode = ViewMode.MODE_LIST;
    View viewSwitcher = null;
    ViewPager contentPager = null;
    LinearLayout dirLayout = null;
    TextView titleView = null;
    View searchBar = null;
    EditText keywordInput = null;
    Button searchStartButton = null;
    CheckBox searchAdvanceCheck = null;
    TextView searchSummary = null;
    View headerContainer = null;

    SlidingDrawer taskStatusDrawer = null;
    SlidingDrawer pasteDescDrawer = null;
    View taskStatusBar = null;
    Button taskOkButton = null;
    Button taskCancelButton = null;
    private TextView taskTitleText = null;
    private TextView taskText = null;
    private ProgressBar taskProgress = null;
    private TextView subTaskText = null;
    private ProgressBar subTaskProgress = null;
    private ImageView taskIcon = null;
    private ListView taskStatusList = null;
    private ListView pasteFileList = null;

    Spinner sortBySpinner = null;
    Spinner sortOrderSpinner = null;
    Spinner charsetSpinner = null;
    Spinner vSortBySpinner = null;
    Spinner vSortOrderSpinner = null;
    Spinner vCharsetSpinner = null;
    Spinner viewBySpinner = null;

    private View multiSelectMenu = null;
    private View pasteMenu = null;
    private Button pasteButton = null;
    private Button multiSelectButton = null;
    private Button selectAllButton = null;
    private TextView customButton = null;

    //**************************************************
    //* state
    //**************************************************

    int sortBySelection = 3;
    int sortOrderSelection = 1;
    int charsetSelection = 0;
    int viewBySelection = 0;
    String charsetName = "UTF-8";

    /** set when a running request should stop and the list be reloaded */
    boolean pendingRefresh = false;

    boolean serviceBound = false;
    final Object waitLock = new Object();
    MusicPlayer bgService = null;

    SortBySelectListener sortByListener = new SortBySelectListener(this);
    SortOrderListener sortOrderListener = new SortOrderListener(this);
    SortOrderSelectListener charsetListener = new SortOrderSelectListener(this);
    DelayedListRefresher sortSpinnerListener = new DelayedListRefresher(this);
    Runnable configChangeTask = new PanelsUpdater(this);
    Runnable adapterRefresher = new AdapterRefresher(this);
    TransferStatusAdapter taskStatusAdapter = null;
    PastelistAdapter pasteFileAdapter = null;
    FileListLauncher networkMonitor = null;
    ExplorerCancelCallback downloadPathHandler = new ExplorerCancelCallback(this);
    TransferStatusUpdater dirNavHelper = new TransferStatusUpdater(this);
    private ServiceConnectionHandler serviceConnection = new ServiceConnectionHandler(this);

    /** selected entries by name, in selection order */
    private Map<String, FileEntryResponse> selection = new LinkedHashMap<String, FileEntryResponse>();
    private boolean multiSelectOn = false;
    private boolean selectAllOn = false;

    /** picker mode flags set through setMultiSelectButtons */
    private boolean pickerMode = false;
    private boolean fileOpenMode = false;
    private boolean selectAllAllowed = true;
    private boolean menuHidden = false;
    private boolean fileOnlyMode = false;
    private boolean pasteMode = false;

    /** button flags filled by applyItemFlags */
    ConfirmListener toolbarFlags = new ConfirmListener();

    private MenuDialog playModeDialog = null;
    private PlayRequest playRequest = new PlayRequest(this);

    //**************************************************
    //* hooks of the screens
    //**************************************************

    /**
     * Shows the cancelable request dialog of the screen's list request.
     */
    protected abstract void onDirectoryReady();

    /**
     * Adds a bookmark for the named folder.
     */
    protected abstract ResultCode addFileRecord(String name, short type, String info);

    /**
     * Reloads the shown folder with a new sort.
     */
    protected abstract void reloadWithSort(SortOrder order, boolean asc);

    /** called after the list view became the content view */
    protected void onContentViewChanged()
    {
    }

    /** called after the grid view became the content view */
    protected void onContentViewReset()
    {
    }

    /** called after the view mode changed */
    protected void onViewModeChanged()
    {
    }

    /** called when the user asks for a reload */
    protected void onRefreshRequested()
    {
    }

    /** called when the screen should close while a paste or transfer is shown */
    protected void onExitRequested()
    {
    }

    /**
     * Runs the pending paste, compress or uncompress operation in the shown folder.
     */
    protected boolean handleFileOperation(FileOperation operation)
    {
        return false;
    }

    protected boolean canCreateFile()
    {
        return true;
    }

    protected boolean isSearchAllowed()
    {
        return true;
    }

    protected boolean canMultiSelect()
    {
        return true;
    }

    protected boolean showCreateFolderDialog()
    {
        return false;
    }

    /**
     * Starts a search below the shown folder.
     */
    protected void onKeywordSubmitted(String origKeyword, String keyword, boolean advanced)
    {
    }

    /**
     * Plays the given entries in the chosen mode.
     */
    protected void playItems(List items, boolean addToQueue, PlayMode mode)
    {
    }

    /**
     * Opens a remote media file in a player; OpenConfirmListener calls it again once the user
     * allows the mobile network.
     */
    public void openMediaFile(String path, boolean stream, Uri remote, Uri local, File file)
    {
    }

    /**
     * Lets the screen decide which buttons of the tool bars show.
     */
    protected void applyItemFlags(ConfirmListener flags)
    {
    }

    /**
     * A screen with its own pages returns their adapter; null means the single list page.
     */
    protected PagerAdapter createPageChangeAdapter()
    {
        return null;
    }

    /**
     * Called with the charset picked in the charset spinner; true when the screen applied it.
     */
    protected boolean isValidPath(String charset)
    {
        return false;
    }

    /**
     * Marks the chosen folder in the shown list.
     */
    protected void onDirectoryChosen(String path)
    {
    }

    public void onImageContentBtnClick(View v)
    {
    }

    public void onAudioContentBtnClick(View v)
    {
    }

    public void onVideoContentBtnClick(View v)
    {
    }

    public void onFolderContentBtnClick(View v)
    {
    }

    protected boolean onMultiSelectCompress(List items, boolean selectAll)
    {
        return false;
    }

    protected boolean onMultiSelectCopy(List items, boolean selectAll)
    {
        return false;
    }

    protected boolean onMultiSelectCut(List items, boolean selectAll)
    {
        return false;
    }

    protected boolean onMultiSelectDelete(List items, boolean selectAll)
    {
        return false;
    }

    protected boolean onMultiSelectDownload(List items, boolean selectAll)
    {
        return false;
    }

    protected boolean onMultiSelectSendFile(List items, boolean selectAll)
    {
        return false;
    }

    protected boolean onMultiSelectCustomBtn(List items, boolean selectAll)
    {
        return false;
    }

    protected boolean onMultiSelectShareFile(List items)
    {
        return false;
    }

    /**
     * True while a request of the screen runs.
     */
    protected boolean hasActiveOperation()
    {
        return (null != activeRequest) && activeRequest.isRunning();
    }

    /**
     * Closes an open drawer, popup or the multi-select bar; true when the back key was used.
     */
    protected boolean handleBackPressed()
    {
        boolean handled = true;
        if ((null != taskStatusDrawer) && taskStatusDrawer.isOpened())
        {
            taskStatusDrawer.animateClose();
        }
        else if ((null != pasteDescDrawer) && pasteDescDrawer.isOpened())
        {
            pasteDescDrawer.animateClose();
        }
        else if (isPopupShown())
        {
            dismissPopup();
        }
        else if (multiSelectOn && !isEditModeLocked())
        {
            setEditMode(false);
        }
        else
        {
            handled = false;
        }
        return handled;
    }

    /**
     * Shows the cancelable request dialog of a list request.
     */
    protected void showFetchProgress()
    {
        setRequestMessage(getResources().getString(R.string.requesting));
        onDirectoryReady();
    }

    public void onRefreshBtnClick(View v)
    {
        onRefreshRequested();
    }

    public void onExitBtnClick(View v)
    {
        onExitRequested();
    }

    public void onNewFolderBtnClick(View v)
    {
        if (canCreateFile())
        {
            showCreateFolderDialog();
        }
    }

    /**
     * Text style of the last breadcrumb entry.
     */
    protected int getCurrentTextStyle()
    {
        return R.style.navbar_current_text;
    }

    //**************************************************
    //* step callbacks of the transfer host
    //**************************************************

    @Override
    public void onStepResult(int pos, int size, DownloadManager manager)
    {
        refreshTaskStatus();
    }

    @Override
    public void onStepDone(int pos, int size, DownloadManager manager)
    {
        refreshTaskStatus();
        if ((null != taskStatusDrawer) && taskStatusDrawer.isOpened())
        {
            sortSpinnerListener.postRefresh(500L);
        }
    }

    @Override
    public void onStepError(int pos, int size, DownloadManager manager)
    {
        if ((null != taskStatusDrawer) && taskStatusDrawer.isOpened())
        {
            sortSpinnerListener.postRefresh(500L);
        }
    }

    //**************************************************
    //* breadcrumbs and title
    //**************************************************

    /**
     * Shows the title of the screen. A click on it runs the listener; the search bar shows when
     * the screen allows searching and hideSearch is not set.
     */
    protected void setupTitle(String title, View.OnClickListener listener, boolean hideSearch)
    {
        if (null != titleView)
        {
            titleView.setText(TextUtil.nonNullOrDefault(title, "", false));
            titleView.setOnClickListener(listener);
        }
        if (null != searchBar)
        {
            searchBar.setVisibility((!hideSearch && isSearchAllowed()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Appends one breadcrumb entry; a click on it runs the listener.
     */
    protected void addNavigationEntry(String label, View.OnClickListener listener)
    {
        if (null != dirLayout)
        {
            TextView entry = new TextView(this);
            entry.setText(label);
            entry.setPadding(6, 4, 6, 4);
            entry.setTextAppearance(this, R.style.navbar_normal_text);
            entry.setOnClickListener(listener);
            dirLayout.addView(entry);
            getHandler().post(new NavBarScrollRunnable(this));
        }
    }

    protected void clearDirNavigation()
    {
        if (null != dirLayout)
        {
            dirLayout.removeAllViews();
        }
    }

    protected int getDirNavigationCount()
    {
        return (null == dirLayout) ? 0 : dirLayout.getChildCount();
    }

    protected void removeNavViews(int start, int count)
    {
        if ((null != dirLayout) && (count > 0) && (start >= 0) && (start < dirLayout.getChildCount()))
        {
            dirLayout.removeViews(start, Math.min(count, dirLayout.getChildCount() - start));
            getHandler().post(new NavBarScrollRunnable(this));
        }
    }

    /**
     * Shows the summary line below the search bar (e.g. folder and file counts).
     */
    protected void setSearchText(String text)
    {
        if (null != searchSummary)
        {
            searchSummary.setText(TextUtil.nonNullOrDefault(text, "", false));
            searchSummary.setVisibility(View.VISIBLE);
        }
    }

    protected void appendSearchText(String text)
    {
        if ((null != searchSummary) && (null != text))
        {
            searchSummary.append(text);
        }
    }

    protected void hideSearchSummary()
    {
        if (null != searchSummary)
        {
            searchSummary.setVisibility(View.GONE);
        }
    }

    /**
     * Puts a view above the list; null removes the current one.
     */
    protected void setHeaderView(View header)
    {
        if (headerContainer instanceof ViewGroup)
        {
            ((ViewGroup) headerContainer).removeAllViews();
            if (null != header)
            {
                ((ViewGroup) headerContainer).addView(header);
            }
            headerContainer.setVisibility((null == header) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shows the title of the running transfer in the status bar.
     */
    void onNavTitleChanged(String title)
    {
        if (null != taskTitleText)
        {
            taskTitleText.setText(title);
        }
    }

    //**************************************************
    //* content views
    //**************************************************

    protected ViewGroup getCurrentContentView()
    {
        return (ViewMode.MODE_GRID == viewMode) ? (ViewGroup) gridView : (ViewGroup) listView;
    }

    protected ViewMode getSelectedViewMode()
    {
        return viewMode;
    }

    /**
     * Takes the list and grid views of the shown page.
     */
    protected void bindViews(ListView list, GridView grid)
    {
        listView = list;
        gridView = grid;
        // The screen attaches its adapter itself after binding.
        showContentView(false);
    }

    /**
     * Sets the adapter of the pager; currentItem -1 keeps the first page.
     */
    protected void setupPager(PagerAdapter adapter, int offscreenPages, int currentItem)
    {
        if ((null != contentPager) && (null != adapter))
        {
            contentPager.setAdapter(adapter);
            if (adapter instanceof ViewPager.OnPageChangeListener)
            {
                contentPager.setOnPageChangeListener((ViewPager.OnPageChangeListener) adapter);
            }
            if (offscreenPages > 0)
            {
                contentPager.setOffscreenPageLimit(offscreenPages);
            }
            if ((currentItem >= 0) && (currentItem < adapter.getCount()))
            {
                contentPager.setCurrentItem(currentItem, false);
            }
        }
    }

    protected void scrollPagerTo(int page)
    {
        if ((null != contentPager) && (null != contentPager.getAdapter()) && (page >= 0)
                && (page < contentPager.getAdapter().getCount()))
        {
            contentPager.setCurrentItem(page, true);
        }
    }

    /**
     * Marks the content button of the media type; null marks the folder button.
     */
    protected void highlightContentButton(String mediaType)
    {
        // Only the screens that switch between content types mark a button, so the row shows
        // from the first mark on.
        setButtonShown(R.id.sflfilelist_contentbtns, true);
        int[] ids = { R.id.sflfilelist_imagebtn, R.id.sflfilelist_audiobtn, R.id.sflfilelist_videobtn, R.id.sflfilelist_folderbtn };
        String[] types = { "image", "audio", "video", null };
        for (int i = 0; i < ids.length; i++)
        {
            View button = findViewById(ids[i]);
            if (null != button)
            {
                boolean match = (null == types[i]) ? (null == mediaType) : types[i].equalsIgnoreCase(mediaType);
                button.setSelected(match);
            }
        }
    }

    /**
     * The content view slides in from the right, as when a folder opens.
     */
    protected void slideToNextView()
    {
        slideContent(1.0f);
    }

    /**
     * The content view slides in from the left, as when going back to a parent.
     */
    protected void slideToPreviousView()
    {
        slideContent(-1.0f);
    }

    private void slideContent(float from)
    {
        View view = getCurrentContentView();
        if ((null != view) && (View.VISIBLE == view.getVisibility()))
        {
            TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            slide.setDuration(250L);
            view.startAnimation(slide);
        }
    }

    /**
     * Switches between list and grid.
     */
    void setViewMode(ViewMode mode)
    {
        if ((null != mode) && (mode != viewMode))
        {
            viewMode = mode;
            viewBySelection = (ViewMode.MODE_GRID == mode) ? 1 : 0;
            showContentView(true);
            onViewModeChanged();
        }
    }

    /**
     * Shows the list or the grid; notify tells the screen which one became the content view.
     */
    private void showContentView(boolean notify)
    {
        if (null != listView)
        {
            listView.setVisibility((ViewMode.MODE_GRID == viewMode) ? View.GONE : View.VISIBLE);
        }
        if (null != gridView)
        {
            gridView.setVisibility((ViewMode.MODE_GRID == viewMode) ? View.VISIBLE : View.GONE);
        }
        if (!notify)
        {
            return;
        }
        if (ViewMode.MODE_GRID == viewMode)
        {
            onContentViewReset();
        }
        else
        {
            onContentViewChanged();
        }
    }

    /**
     * Redraws the rows of the content view.
     */
    protected void refreshContentView()
    {
        getHandler().post(adapterRefresher);
    }

    //**************************************************
    //* sort and charset
    //**************************************************

    SortOrder getSelectedSortBy()
    {
        int pos = sortBySelection;
        return ((pos >= 0) && (pos < SORT_BY_ORDERS.length)) ? SORT_BY_ORDERS[pos] : SortOrder.SortByMDate;
    }

    boolean isSelectedSortOrderAsc()
    {
        int pos = sortOrderSelection;
        return ((pos >= 0) && (pos < multiSelectFlags.length)) ? multiSelectFlags[pos] : false;
    }

    /**
     * Shows the sort key in both sort-by spinners; notify lets the spinners reload the list.
     */
    protected void setSortBy(SortOrder order, boolean notify)
    {
        for (int i = 0; i < SORT_BY_ORDERS.length; i++)
        {
            if (SORT_BY_ORDERS[i] == order)
            {
                sortBySelection = i;
                if (!notify && (null != sortBySpinner) && (sortBySpinner.getSelectedItemPosition() != i))
                {
                    // the spinner's callback for this change must not reload the list
                    sortByListener.setSuppressNext(false);
                }
                selectQuietly(sortBySpinner, i);
                selectQuietly(vSortBySpinner, i);
                break;
            }
        }
    }

    /**
     * Shows the direction in both sort-order spinners; notify lets the spinners reload the list.
     */
    protected void setSortAscending(boolean asc, boolean notify)
    {
        for (int i = 0; i < multiSelectFlags.length; i++)
        {
            if (multiSelectFlags[i] == asc)
            {
                sortOrderSelection = i;
                if (!notify && (null != sortOrderSpinner) && (sortOrderSpinner.getSelectedItemPosition() != i))
                {
                    sortOrderListener.setSuppressNext(false);
                }
                selectQuietly(sortOrderSpinner, i);
                selectQuietly(vSortOrderSpinner, i);
                break;
            }
        }
    }

    private void selectQuietly(Spinner spinner, int pos)
    {
        if ((null != spinner) && (spinner.getSelectedItemPosition() != pos))
        {
            spinner.setSelection(pos);
        }
    }

    /**
     * The sort key picked in a sort-by spinner.
     */
    void applySortBy(SortOrder order, boolean asc)
    {
        for (int i = 0; i < SORT_BY_ORDERS.length; i++)
        {
            if (SORT_BY_ORDERS[i] == order)
            {
                sortBySelection = i;
                selectQuietly(sortBySpinner, i);
                selectQuietly(vSortBySpinner, i);
            }
        }
        reloadWithSort(order, asc);
    }

    /**
     * The direction picked in a sort-order spinner.
     */
    void applySortOrder(SortOrder order, boolean asc)
    {
        setSortAscending(asc, true);
        reloadWithSort(order, asc);
    }

    /**
     * Shows the charset in both charset spinners; notify lets the spinners apply it.
     */
    void applyCharset(String charset, boolean notify)
    {
        if (null == charset)
        {
            return;
        }
        charsetName = charset;
        String[] names = getResources().getStringArray(R.array.sflfilelist_charsets);
        for (int i = 0; i < names.length; i++)
        {
            if (charset.equalsIgnoreCase(extractDisplayName(names[i])))
            {
                charsetSelection = i;
                if (!notify && (null != charsetSpinner) && (charsetSpinner.getSelectedItemPosition() != i))
                {
                    charsetListener.setSuppressNext(false);
                    // re-armed once the spinner has reported the change
                    getHandler().postDelayed(new SingleUpdater(this), 500L);
                }
                selectQuietly(charsetSpinner, i);
                selectQuietly(vCharsetSpinner, i);
                break;
            }
        }
    }

    /**
     * The charset name of a charset spinner label: the part before " (".
     */
    String extractDisplayName(String label)
    {
        if (null == label)
        {
            return "";
        }
        int pos = label.indexOf(" (");
        return (pos > 0 ? label.substring(0, pos) : label).trim();
    }

    //**************************************************
    //* selection
    //**************************************************

    boolean isMultiSelectOn()
    {
        return multiSelectOn;
    }

    boolean isSelectAllOn()
    {
        return selectAllOn;
    }

    boolean isEditMode()
    {
        return multiSelectOn;
    }

    /**
     * Turns multi-select on or off; leaving it clears the selection.
     */
    void setEditMode(boolean on)
    {
        if (multiSelectOn != on)
        {
            multiSelectOn = on;
            if (!on)
            {
                clearSelection();
            }
            updateToolbar();
            refreshContentView();
        }
    }

    /** multi-select cannot be left in a picker mode */
    boolean isEditModeLocked()
    {
        return pickerMode || isPasteMenuVisible();
    }

    boolean isSelectionDisabled()
    {
        return pasteMode || !toolbarFlags.selectEnabled;
    }

    boolean isMenuHidden()
    {
        return menuHidden || pasteMode || !toolbarFlags.menuEnabled;
    }

    boolean isFileOnlyMode()
    {
        return fileOnlyMode;
    }

    boolean isFileOpenMode()
    {
        return fileOpenMode;
    }

    boolean isSelected(String name)
    {
        return selectAllOn ? !selection.containsKey(name) : selection.containsKey(name);
    }

    /**
     * With select-all on the map holds the excluded entries, otherwise the selected ones.
     */
    void addSelection(String name, FileEntryResponse entry)
    {
        if (null != name)
        {
            if (selectAllOn)
            {
                selection.remove(name);
            }
            else
            {
                selection.put(name, entry);
            }
            updateSelectionTitle();
        }
    }

    void removeSelection(String name, FileEntryResponse entry)
    {
        if (null != name)
        {
            if (selectAllOn)
            {
                selection.put(name, entry);
            }
            else
            {
                selection.remove(name);
            }
            updateSelectionTitle();
        }
    }

    protected int getSelectionCount()
    {
        return selection.size();
    }

    protected void clearSelection()
    {
        selection.clear();
        selectAllOn = false;
        if (null != selectAllButton)
        {
            selectAllButton.setSelected(false);
        }
    }

    /**
     * The selected entries; with select-all on, the entries left out.
     */
    protected List getSelectedItems()
    {
        return new ArrayList(selection.values());
    }

    void updateSelectionTitle()
    {
        if (null != multiSelectButton)
        {
            multiSelectButton.setSelected(multiSelectOn);
        }
    }

    /**
     * Closes the multi-select bar.
     */
    protected void hideActionMenu()
    {
        if (!isEditModeLocked())
        {
            multiSelectOn = false;
        }
        clearSelection();
        updateToolbar();
    }

    protected void resetMultiSelectButtons()
    {
        clearSelection();
        if (!isEditModeLocked())
        {
            multiSelectOn = false;
        }
        updateToolbar();
        refreshContentView();
    }

    public void onSelectAllClick(View v)
    {
        if (multiSelectOn && !isSelectionDisabled() && selectAllAllowed)
        {
            boolean on = !selectAllOn;
            selection.clear();
            selectAllOn = on;
            if (null != selectAllButton)
            {
                selectAllButton.setSelected(on);
            }
            refreshContentView();
        }
    }

    public void onMultiSelectClick(View v)
    {
        if (canMultiSelect() && !isSelectionDisabled())
        {
            if (!multiSelectOn)
            {
                setEditMode(true);
            }
            else if (!isEditModeLocked())
            {
                setEditMode(false);
            }
        }
    }

    /**
     * Runs a multi-select action with the selection and closes the bar when the action started.
     */
    private void runMultiSelectAction(View v)
    {
        if (!multiSelectOn)
        {
            return;
        }
        List items = getSelectedItems();
        boolean all = selectAllOn;
        if (!all && items.isEmpty())
        {
            return;
        }

        boolean started = false;
        int id = v.getId();
        if (R.id.sflfilelist_multicopybtn == id)
            started = onMultiSelectCopy(items, all);
        else if (R.id.sflfilelist_multicutbtn == id)
            started = onMultiSelectCut(items, all);
        else if (R.id.sflfilelist_multideletebtn == id)
            started = onMultiSelectDelete(items, all);
        else if (R.id.sflfilelist_multidownloadbtn == id)
            started = onMultiSelectDownload(items, all);
        else if (R.id.sflfilelist_multisendbtn == id)
            started = onMultiSelectSendFile(items, all);
        else if (R.id.sflfilelist_multicompressbtn == id)
            started = onMultiSelectCompress(items, all);
        else if (R.id.sflfilelist_multicustombtn == id)
            started = onMultiSelectCustomBtn(items, all);
        else if (R.id.sflfilelist_multisharebtn == id)
            started = onMultiSelectShareFile(items);

        if (started)
        {
            hideActionMenu();
            updatePasteMenu();
            refreshContentView();
        }
    }

    public void onMultiSelectActionClick(View v)
    {
        runMultiSelectAction(v);
    }

    /**
     * Picker modes: the multi-select bar shows at once with the custom button, except in the modes
     * whose files open on a tap (openFiles: music and video), where a tap reaches the file's open
     * branch (FileListAdapter.onItemClick). allowFolderSend (the file-send picker) needs nothing
     * else from the bar: folders stay selectable unless filesOnly is set.
     */
    protected void setMultiSelectButtons(boolean lockMultiSelect, boolean openFiles, boolean allowSelectAll,
                                         boolean hideMenu, boolean allowFolderSend, boolean filesOnly)
    {
        pickerMode = lockMultiSelect;
        fileOpenMode = openFiles;
        selectAllAllowed = allowSelectAll || !lockMultiSelect;
        menuHidden = hideMenu;
        fileOnlyMode = filesOnly;
        if (lockMultiSelect && !openFiles)
        {
            multiSelectOn = true;
        }
        updateToolbar();
    }

    /**
     * Paste mode: only the paste bar shows.
     */
    protected void setPasteButtons(boolean paste, boolean multiSelect)
    {
        pasteMode = paste;
        if (paste)
        {
            multiSelectOn = false;
            clearSelection();
        }
        if (null != multiSelectButton)
        {
            multiSelectButton.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
        }
        updatePasteMenu();
        updateToolbar();
    }

    /**
     * Shows the buttons of the multi-select bar that the screen allows.
     */
    protected void updateToolbar()
    {
        toolbarFlags = new ConfirmListener();
        applyItemFlags(toolbarFlags);

        boolean showBar = multiSelectOn && !pasteMode;
        if (null != multiSelectMenu)
        {
            multiSelectMenu.setVisibility(showBar ? View.VISIBLE : View.GONE);
        }
        setButtonShown(R.id.sflfilelist_multicopybtn, !pickerMode && toolbarFlags.copyEnabled);
        setButtonShown(R.id.sflfilelist_multicutbtn, !pickerMode && toolbarFlags.cutEnabled);
        setButtonShown(R.id.sflfilelist_multideletebtn, !pickerMode && toolbarFlags.deleteEnabled);
        setButtonShown(R.id.sflfilelist_multidownloadbtn, !pickerMode && toolbarFlags.downloadEnabled);
        setButtonShown(R.id.sflfilelist_multisendbtn, !pickerMode && toolbarFlags.sendEnabled);
        setButtonShown(R.id.sflfilelist_multisharebtn, !pickerMode && toolbarFlags.shareEnabled);
        setButtonShown(R.id.sflfilelist_multicompressbtn, !pickerMode && toolbarFlags.compressEnabled);
        setButtonShown(R.id.sflfilelist_multicustombtn, pickerMode);
        if (null != selectAllButton)
        {
            selectAllButton.setVisibility(selectAllAllowed ? View.VISIBLE : View.GONE);
        }
        if (null != multiSelectButton)
        {
            multiSelectButton.setSelected(multiSelectOn);
            multiSelectButton.setEnabled(canMultiSelect() && !pasteMode);
        }
        if (null != searchBar)
        {
            searchBar.setVisibility((isSearchAllowed() && toolbarFlags.searchEnabled) ? searchBar.getVisibility() : View.GONE);
        }
        setButtonShown(R.id.sflfilelist_sortpanel, toolbarFlags.sortEnabled);
        setButtonShown(R.id.sflfilelist_charset, toolbarFlags.charsetEnabled);
        setButtonShown(R.id.sflfilelist_refreshbtn, toolbarFlags.refreshEnabled);
        setButtonShown(R.id.sflfilelist_newfolderbtn, toolbarFlags.newFolderEnabled && canCreateFile());
        setButtonShown(R.id.sflfilelist_imagebtn, toolbarFlags.imageEnabled);
        setButtonShown(R.id.sflfilelist_audiobtn, toolbarFlags.audioEnabled);
        setButtonShown(R.id.sflfilelist_videobtn, toolbarFlags.videoEnabled);
        if (null != multiSelectButton)
        {
            multiSelectButton.setVisibility(toolbarFlags.selectEnabled || pickerMode ? View.VISIBLE : View.GONE);
        }
        if (null != pasteButton)
        {
            pasteButton.setVisibility(toolbarFlags.pasteEnabled ? View.VISIBLE : View.GONE);
        }
    }

    private void setButtonShown(int id, boolean shown)
    {
        View view = findViewById(id);
        if (null != view)
        {
            view.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The custom button of the multi-select bar, labelled by the picker mode.
     */
    protected TextView getSearchStatusText()
    {
        return customButton;
    }

    //**************************************************
    //* paste bar
    //**************************************************

    /**
     * Shows the paste bar while a copy, cut, compress or uncompress waits in the task holder.
     */
    protected void updatePasteMenu()
    {
        FileOperation task = TaskHolder.getInstance().getTask();
        if (pasteMode || (null != task))
        {
            showPasteMenu();
        }
        else
        {
            hidePasteMenu();
        }
    }

    protected void showPasteMenu()
    {
        if (null != pasteMenu)
        {
            pasteMenu.setVisibility(View.VISIBLE);
        }
        if (null != pasteDescDrawer)
        {
            pasteDescDrawer.setVisibility(View.VISIBLE);
        }
    }

    protected void hidePasteMenu()
    {
        if (null != pasteMenu)
        {
            pasteMenu.setVisibility(View.GONE);
        }
        if (null != pasteDescDrawer)
        {
            if (pasteDescDrawer.isOpened())
            {
                pasteDescDrawer.close();
            }
            pasteDescDrawer.setVisibility(View.GONE);
        }
    }

    boolean isPasteMenuVisible()
    {
        return (null != pasteMenu) && (View.VISIBLE == pasteMenu.getVisibility());
    }

    protected void setPasteEnabled(boolean enabled)
    {
        if (null != pasteButton)
        {
            pasteButton.setEnabled(enabled);
        }
    }

    public void onPasteBtnClick(View v)
    {
        FileOperation task = TaskHolder.getInstance().getTask();
        if ((null != task) && handleFileOperation(task))
        {
            if (!pasteMode)
            {
                hidePasteMenu();
            }
        }
    }

    public void onPasteCancelBtnClick(View v)
    {
        TaskHolder.getInstance().clearTask();
        if (pasteMode)
        {
            finish();
        }
        else
        {
            hidePasteMenu();
        }
    }

    //**************************************************
    //* transfer status bar and drawer
    //**************************************************

    /** true while the status bar shows a transfer */
    boolean isTaskBusy()
    {
        return (null != taskStatusBar) && (View.VISIBLE == taskStatusBar.getVisibility());
    }

    /** in a picker mode the transfer drawer waits for the paste bar and transfers */
    boolean isExtractMode()
    {
        return pickerMode;
    }

    void hideTaskStatus()
    {
        dirNavHelper.stop();
        if (null != taskStatusBar)
        {
            taskStatusBar.setVisibility(View.GONE);
        }
    }

    void refreshTaskStatus()
    {
        if (null != taskStatusBar)
        {
            if (null == DownloadManager.getInstance().getCurrentEntry())
            {
                hideTaskStatus();
            }
            else
            {
                taskStatusBar.setVisibility(View.VISIBLE);
                dirNavHelper.start();
            }
        }
    }

    /**
     * Called when the paste list holds the fetched entries.
     */
    void resumeRefreshTask()
    {
        dismissRequestDialog();
        refreshTaskStatus();
    }

    /**
     * Pauses or resumes a send in the background.
     */
    void resumeTask(short taskId, WaitSendInfo info, boolean stop)
    {
        setRequestMessage(getResources().getString(R.string.requesting));
        // Cancelling the dialog sets pendingRefresh, which the thread's commands see through
        // downloadPathHandler.
        pendingRefresh = false;
        showCancelableRequest(new CancelListener(this));
        SendFileThread thread = new SendFileThread(this, taskId, info, stop);
        thread.setDaemon(true);
        thread.start();
    }

    void setTaskText(String text)
    {
        if (null != taskText)
            taskText.setText(text);
    }

    void setTaskMax(int max)
    {
        if (null != taskProgress)
            taskProgress.setMax(max);
    }

    void setTaskProgress(int progress)
    {
        if (null != taskProgress)
            taskProgress.setProgress(progress);
    }

    void setTaskProgressVisible(boolean visible)
    {
        if (null != taskProgress)
            taskProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void setTaskStatusVisible(boolean visible)
    {
        if (null != subTaskText)
            subTaskText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the result icon of the transfer; 0 clears it.
     */
    void setTaskBackground(int resId)
    {
        if (null != taskIcon)
        {
            if (0 == resId)
            {
                taskIcon.setImageDrawable(null);
                taskIcon.setVisibility(View.GONE);
            }
            else
            {
                taskIcon.setImageResource(resId);
                taskIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    void setSubTaskText(String text)
    {
        if (null != subTaskText)
            subTaskText.setText(text);
    }

    void setSubTaskMax(int max)
    {
        if (null != subTaskProgress)
            subTaskProgress.setMax(max);
    }

    void setSubTaskProgress(int progress)
    {
        if (null != subTaskProgress)
            subTaskProgress.setProgress(progress);
    }

    void setSubTaskProgressVisible(boolean visible)
    {
        if (null != subTaskProgress)
            subTaskProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Title of a transfer by its command; 0 when there is none.
     */
    int getCommandTitleRes(TransferCommand command)
    {
        return getOperationLabelRes(command);
    }

    int getOperationLabelRes(TransferCommand command)
    {
        int res = 0;
        if (null != command)
        {
            CommandType type = command.getType();
            if ((CommandType.GET == type) || (CommandType.DEVRECV == type))
                res = R.string.download;
            else if (CommandType.PUT == type)
                res = R.string.multibtn_upload;
            else if (CommandType.CP == type)
                res = R.string.copy;
            else if (CommandType.MV == type)
                res = R.string.cut;
            else if (CommandType.MKFILE == type)
                res = R.string.compress;
            else if ((CommandType.SENDFILE == type) || (CommandType.DEVSEND == type))
                res = R.string.sendfile;
        }
        return res;
    }

    /**
     * Label of the destination of a transfer; 0 hides the destination.
     */
    int getTargetLabelRes(TransferCommand command)
    {
        int res = 0;
        if (null != command)
        {
            CommandType type = command.getType();
            if ((CommandType.SENDFILE == type) || (CommandType.DEVSEND == type))
                res = R.string.sendfile_recipient_label;
            else if (CommandType.MKFILE == type)
                res = R.string.sflfilelist_target_archive;
        }
        return res;
    }

    //**************************************************
    //* play-mode dialog, bookmarks and download path
    //**************************************************

    /**
     * Asks how the entries should be played: at once, as a new list or added to the list.
     */
    protected void playSelected(List items, boolean addToQueue)
    {
        if ((null == items) || items.isEmpty())
        {
            return;
        }
        playRequest.setItems(items, addToQueue);
        if (null == playModeDialog)
        {
            playModeDialog = new MenuDialog(this);
        }
        playModeDialog.clearItems();
        playModeDialog.setTitle(getResources().getString(R.string.sflfilelist_playmode_title));
        playModeDialog.addItem(0, 0, getResources().getString(R.string.sflfilelist_play_atonce), playRequest, new PlayAtOnceListener(this));
        playModeDialog.addItem(1, 0, getResources().getString(R.string.sflfilelist_play_newlist), playRequest, new PlayAtOnceListener(this));
        playModeDialog.addItem(2, 0, getResources().getString(R.string.sflfilelist_play_addlist), playRequest, new PlayAddListener(this));
        playModeDialog.setCancelable(true);
        playModeDialog.setCanceledOnTouchOutside(true);
        playModeDialog.show();
    }

    /**
     * Text of the failures that have a message of their own: missing permission, a target that
     * exists already, a missing target folder. Empty for any other code, so callers fall back to
     * their generic message. src names the entry acted on, dst the target.
     */
    String getErrorMessage(ResultCode code, String src, String dst)
    {
        Resources res = getResources();
        if (null == code || null == res)
        {
            return "";
        }
        switch (code)
        {
            case MRET_ERR_PERMISSION:
            case MRET_ERR_PERMISSION_FOR_SRC:
            case MRET_ERR_PERMISSION_FOR_DST:
            case MRET_ERR_PERMISSION_FOR_JOB:
                return res.getString(R.string.fail_nopermission_msg);
            case MRET_ERR_PERMISSION_FOR_MOBILE:
                return res.getString(R.string.fail_nopermission_for_mobile_msg);
            case MRET_ERR_EXIST_ALREADY:
                return res.getString(R.string.fileexistalready_msg_f, TextUtil.baseName(TextUtil.nonNullOrDefault(dst, "", false)));
            case MRET_ERR_DST_NO_EXIST:
                return res.getString(R.string.foldernotexist_msg_f, TextUtil.nonNullOrDefault(dst, "", false));
            default:
                return "";
        }
    }

    /** Same as getErrorMessage(code, name, name). */
    String getErrorMessage(ResultCode code, String name)
    {
        return getErrorMessage(code, name, name);
    }

    /** With several entries (multiple) no single name is given, so only the nameless texts apply. */
    String getErrorMessage(ResultCode code, String name, boolean multiple)
    {
        if (multiple && (ResultCode.MRET_ERR_EXIST_ALREADY == code || ResultCode.MRET_ERR_DST_NO_EXIST == code))
        {
            return "";
        }
        return getErrorMessage(code, name, name);
    }

    /**
     * For the play-list workers: waits up to 10 s for the background service bound in onCreate.
     * With replace, the player's list is emptied first (a new list rather than added songs).
     */
    ResultCode bindAndWaitService(boolean replace)
    {
        long end = System.currentTimeMillis() + 10000L;
        synchronized (waitLock)
        {
            while ((null == bgService) && !isFinishing())
            {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                {
                    break;
                }
                try
                {
                    waitLock.wait(left);
                }
                catch (InterruptedException e)
                {
                    return ResultCode.MRET_ERR_CANCELED;
                }
            }
        }
        MusicPlayer player = bgService;
        if (null == player)
        {
            return isFinishing() ? ResultCode.MRET_ERR_CANCELED : ResultCode.MRET_ERR_TIMEOUT;
        }
        if (replace)
        {
            player.clearPlaylist(true);
        }
        return ResultCode.MRET_SUCCESS;
    }

    /** Adds one file to the player's list (MRET_ERR_EXIST_ALREADY when it is there already). */
    ResultCode queueTaskItem(String path)
    {
        MusicPlayer player = bgService;
        return (null == player) ? ResultCode.MRET_ERR_INVALID_STATE : player.addSong(path);
    }

    /** Ends a play-list update: the player saves its list. */
    void releaseService()
    {
        MusicPlayer player = bgService;
        if (null != player)
        {
            player.startPlaylistUpdater();
        }
    }

    void dismissPlaylistDialog()
    {
        if ((null != playModeDialog) && playModeDialog.isShowing())
        {
            playModeDialog.dismiss();
        }
    }

    /**
     * Asks for the label of a bookmark of the named folder.
     */
    protected void showAddBookmarkDialog(String name, short type)
    {
        CommonInputDialog dialog = new CommonInputDialog(this);
        BookmarkClickListener listener = new BookmarkClickListener(this);
        listener.setBookmark(name, type, dialog);
        dialog.setTitle(getResources().getString(R.string.addbookmark))
                .setInputText(TextUtil.baseName(name))
                .setLeftListener(listener)
                .show();
    }

    /**
     * Asks for the download folder, starting at the given folder.
     */
    protected void showDownloadPathDialog(String name, String path)
    {
        PathInputDialog dialog = new PathInputDialog(this);
        ModDownloadPathClickListener listener = new ModDownloadPathClickListener(this);
        listener.setModPath(name, dialog);
        dialog.setTitleText(getResources().getString(R.string.moddownloadpath))
                .setBasePath(TextUtil.nonNullOrDefault(path, "", false))
                .setInitialPath(path)
                .setLeftClickListener(listener)
                .show();
    }

    /**
     * Stores the folder as the download folder (bookmark record 0x4000003B).
     */
    protected ResultCode createDirectoryEntry(String name, String path)
    {
        String dir = TextUtil.nonNullOrDefault(path, "", false);
        if (dir.isEmpty())
        {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs())
        {
            return ResultCode.MRET_ERR_FAIL;
        }
        FileInfo record = StorageLocations.getInstance().newRecord();
        record.setFileId(0x4000003B);
        record.setName(folder.getAbsolutePath());
        ResultCode result = StorageLocations.getInstance().save(record);
        if (ResultCode.MRET_SUCCESS == result)
        {
            onDirectoryChosen(folder.getAbsolutePath());
        }
        return result;
    }

    //**************************************************
    //* search bar
    //**************************************************

    public void onSearchBtnClick(View v)
    {
        if (null != keywordInput)
        {
            String orig = keywordInput.getText().toString();
            String keyword = orig.trim();
            boolean advanced = (null != searchAdvanceCheck) && searchAdvanceCheck.isChecked();
            if (!keyword.isEmpty() || advanced)
            {
                hideKeyboard();
                onKeywordSubmitted(orig, keyword, advanced);
            }
        }
    }

    //**************************************************
    //* options menu
    //**************************************************

    public void onMenuBtnClick(View v)
    {
        showOptionsMenu(v);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(Menu.NONE, 1, 1, R.string.sflfilelist_menu_guide).setOnMenuItemClickListener(new OpenGuidanceListener(this));
        menu.add(Menu.NONE, 2, 2, R.string.sflfilelist_menu_setting).setOnMenuItemClickListener(new OpenSettingsListener(this));
        menu.add(Menu.NONE, 3, 3, R.string.sflfilelist_menu_jobhistory).setOnMenuItemClickListener(new OpenJobHistoryListener(this));
        menu.add(Menu.NONE, 4, 4, R.string.sflfilelist_menu_messages).setOnMenuItemClickListener(new OpenMessageListListener(this));
        menu.add(Menu.NONE, 5, 5, R.string.sflfilelist_menu_logout).setOnMenuItemClickListener(new ExplorerLogoutMenuListener(this));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Items of the popup carry their own click listeners.
        return false;
    }

    //**************************************************
    //* life cycle
    //**************************************************

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sflfilelist);

        titleView = (TextView) findViewById(R.id.sflfilelist_title);
        dirLayout = (LinearLayout) findViewById(R.id.sflfilelist_dirlayout);
        headerContainer = findViewById(R.id.sflfilelist_header);
        searchBar = findViewById(R.id.sflfilelist_searchbar);
        keywordInput = (EditText) findViewById(R.id.sflfilelist_keywordinput);
        searchStartButton = (Button) findViewById(R.id.sflfilelist_searchbtn);
        searchAdvanceCheck = (CheckBox) findViewById(R.id.sflfilelist_searchadvancecheck);
        searchSummary = (TextView) findViewById(R.id.sflfilelist_searchsummary);
        if (null != keywordInput)
        {
            keywordInput.addTextChangedListener(new SearchTextWatcher(this));
        }
        if (null != searchAdvanceCheck)
        {
            searchAdvanceCheck.setOnCheckedChangeListener(new SearchCheckedListener(this));
        }

        sortBySpinner = setupSpinner(R.id.sflfilelist_sortby, R.array.sflfilelist_sortby, sortByListener, sortBySelection);
        vSortBySpinner = setupSpinner(R.id.sflfilelist_vsortby, R.array.sflfilelist_sortby, sortByListener, sortBySelection);
        sortOrderSpinner = setupSpinner(R.id.sflfilelist_sortorder, R.array.sflfilelist_sortorder, sortOrderListener, sortOrderSelection);
        vSortOrderSpinner = setupSpinner(R.id.sflfilelist_vsortorder, R.array.sflfilelist_sortorder, sortOrderListener, sortOrderSelection);
        charsetSpinner = setupSpinner(R.id.sflfilelist_charset, R.array.sflfilelist_charsets, charsetListener, charsetSelection);
        vCharsetSpinner = setupSpinner(R.id.sflfilelist_vcharset, R.array.sflfilelist_charsets, charsetListener, charsetSelection);
        viewBySpinner = setupSpinner(R.id.sflfilelist_viewby, R.array.sflfilelist_viewby, new ViewModeSelectedListener(this), viewBySelection);
        // A spinner reports its first selection on its first layout; that is no user choice.
        sortByListener.setSuppressNext(false);
        sortOrderListener.setSuppressNext(false);
        charsetListener.setSuppressNext(false);

        multiSelectMenu = findViewById(R.id.sflfilelist_multimenu);
        multiSelectButton = (Button) findViewById(R.id.sflfilelist_multiselectbtn);
        selectAllButton = (Button) findViewById(R.id.sflfilelist_selectallbtn);
        customButton = (TextView) findViewById(R.id.sflfilelist_multicustombtn);
        pasteMenu = findViewById(R.id.sflfilelist_filepastemenu);
        pasteButton = (Button) findViewById(R.id.sflfilelist_pastebtn);

        taskStatusBar = findViewById(R.id.sflfilelist_taskstatusbar);
        taskTitleText = (TextView) findViewById(R.id.sflfilelist_tasktitle);
        taskText = (TextView) findViewById(R.id.sflfilelist_tasktext);
        taskProgress = (ProgressBar) findViewById(R.id.sflfilelist_taskprogress);
        subTaskText = (TextView) findViewById(R.id.sflfilelist_subtasktext);
        subTaskProgress = (ProgressBar) findViewById(R.id.sflfilelist_subtaskprogress);
        taskIcon = (ImageView) findViewById(R.id.sflfilelist_taskicon);
        taskOkButton = (Button) findViewById(R.id.sflfilelist_taskokbtn);
        taskCancelButton = (Button) findViewById(R.id.sflfilelist_taskcancelbtn);
        if (null != taskStatusBar)
        {
            taskStatusBar.setOnClickListener(new TaskStatusClickListener(this));
        }
        if (null != taskOkButton)
        {
            taskOkButton.setOnClickListener(new GridSizeClickListener(this));
        }
        if (null != taskCancelButton)
        {
            taskCancelButton.setOnClickListener(new DrawerClickListener(this));
        }
        View taskOpen = findViewById(R.id.sflfilelist_taskopenbtn);
        if (null != taskOpen)
        {
            taskOpen.setOnClickListener(new DrawerOpenClickListener(this));
        }

        taskStatusAdapter = new TransferStatusAdapter(this);
        taskStatusDrawer = (SlidingDrawer) findViewById(R.id.sflfilelist_taskstatusdrawer);
        if (null != taskStatusDrawer)
        {
            taskStatusDrawer.setOnDrawerOpenListener(new TaskStatusDrawerListener(this));
            taskStatusDrawer.setOnDrawerCloseListener(new TaskStatusDrawerCloseListener(this));
        }
        taskStatusList = (ListView) findViewById(R.id.sflfilelist_taskstatuslist);
        if (null != taskStatusList)
        {
            taskStatusList.setAdapter(taskStatusAdapter);
        }

        pasteFileAdapter = new PastelistAdapter(this);
        pasteDescDrawer = (SlidingDrawer) findViewById(R.id.sflfilelist_pastedescdrawer);
        if (null != pasteDescDrawer)
        {
            pasteDescDrawer.setOnDrawerOpenListener(new PasteDrawerOpenListener(this));
            pasteDescDrawer.setOnDrawerCloseListener(new PasteDrawerCloseListener(this));
        }
        pasteFileList = (ListView) findViewById(R.id.sflfilelist_pastefilelist);
        if (null != pasteFileList)
        {
            pasteFileList.setAdapter(pasteFileAdapter);
        }

        networkMonitor = new FileListLauncher(getHandler(), this);

        // pages: the screen's own pages or the single list page
        contentPager = (ViewPager) findViewById(R.id.sflfilelist_pager);
        viewSwitcher = contentPager;
        PagerAdapter pages = createPageChangeAdapter();
        if (null == pages)
        {
            setupPager(new FileListPagerAdapter(this), -1, 0);
        }
        listView = (ListView) findViewById(R.id.sflfilelist_list);
        gridView = (GridView) findViewById(R.id.sflfilelist_grid);
        // The screens create their adapters after this; they attach them themselves.
        showContentView(false);

        // the background service plays music for the play-mode dialog
        bindService(new Intent(this, SFLBGService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        if (null != savedInstanceState)
        {
            sortBySelection = savedInstanceState.getInt("SORTBY", sortBySelection);
            sortOrderSelection = savedInstanceState.getInt("SORTORDER", sortOrderSelection);
            charsetSelection = savedInstanceState.getInt("CHARSET", charsetSelection);
            viewBySelection = savedInstanceState.getInt("VIEWBY", viewBySelection);
            getHandler().post(new RestoreSelectionRunnable(this));
        }

        updatePasteMenu();
        updateToolbar();
    }

    private Spinner setupSpinner(int id, int entries, AdapterView.OnItemSelectedListener listener, int selection)
    {
        Spinner spinner = (Spinner) findViewById(id);
        if (null != spinner)
        {
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, entries, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(selection, false);
            spinner.setOnItemSelectedListener(listener);
        }
        return spinner;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("SORTBY", sortBySelection);
        outState.putInt("SORTORDER", sortOrderSelection);
        outState.putInt("CHARSET", charsetSelection);
        outState.putInt("VIEWBY", viewBySelection);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updatePasteMenu();
        refreshTaskStatus();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        dirNavHelper.stop();
        dismissPlaylistDialog();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        dirNavHelper.stop();
        if (serviceBound)
        {
            try
            {
                unbindService(serviceConnection);
            }
            catch (Exception e)
            {
            }
            serviceBound = false;
        }
        if (null != networkMonitor)
        {
            networkMonitor.cancel();
        }
    }
}
