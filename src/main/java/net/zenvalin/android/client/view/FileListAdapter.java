/*
 * Adapter for a list or grid of file entries that holds only a window of a longer listing:
 * items.get(0) sits at absolute position firstIndex, and the window holds loadedCount entries.
 * getItemCount reports firstIndex plus loadedCount, so positions before the window show as blank
 * placeholder cells. onScroll asks the activity's fetchList for the page just before or after the
 * window. setItems takes the page that comes back, either replacing the window or merging it in,
 * and clears loadingMore, which stops duplicate requests while one is pending. Taps toggle the
 * activity's selection in edit mode or open directories, and long taps switch edit mode on.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.BaseListAdapter;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.ProxyUrlManager;
import net.zenvalin.android.client.common.TempFileManager;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;
import net.zenvalin.store.SortOrder;

/**
 * @class FileListAdapter
 * @brief 파일 목록 어댑터 (리스트/그리드 공용, 페이지 단위 로딩)
 */
class FileListAdapter extends BaseListAdapter 
	implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    final SFLBaseFileListActivity fileListActivity;
    LayoutInflater inflater = null;
    /**
     * Total number of entries for the current path as last given to setItems; the next-page check
     * in onScroll compares the window's end against it.
     */
    int totalCount = 100;
    /**
     * Starts at -1 until a page is set; every reader treats a negative value as 0.
     */
    int firstIndex = -1;
    /**
     * Starts at -1, so the first getItemCount sums to -1 and is clamped to 0.
     */
    int loadedCount = -1;
    /**
     * Raw list of FileEntryResponse objects, cast on each read; null means nothing is loaded.
     */
    List items = null;
    String currentPath = "";
    SortOrder sortOrder = SortOrder.SortNone;
    boolean sortAscending = true;
    String searchQuery = null;
    /**
     * Set when onScroll issues a page request, and cleared by setItems or resetLoading, so that
     * only one page request is in flight at a time.
     */
    boolean loadingMore = false;
    /**
     * Stays 0 if the display metrics can't be read; the icon sizing then uses a factor of 1.0
     * instead.
     */
    float density = 0;
    /**
     * One listener shared by every cell; it finds the entry through the menu button's tag, so the
     * binders must set or clear that tag on every bind.
     */
    View.OnClickListener menuClickListener = new CellMenuClickListener(this);

    FileListAdapter(SFLBaseFileListActivity activity)
    {
        fileListActivity = activity;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        try
        {
            // Any failure here is swallowed and leaves density at 0.
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            density  = metrics.density;
        }
        catch (Exception ex)
        {
        }
    }
	
    /**
     * Binds one grid cell for an absolute position, reusing cellView when the grid passes one in.
     * The cell's checkbox, menu button, thumbnail and name are all set on every bind, because a
     * recycled cell still holds the last entry's state.
     */
    private View bindGridCell(int itemIndex, View cellView, ViewGroup parent)
    {
    	View cell = cellView;
        if (null == cell)
        {
        	cell = inflater.inflate(R.layout.sflfilelistgridcell, parent, false);
        }
        // Converts the absolute position to a window index; for example, with firstIndex 200,
        // position 215 reads items.get(15). Positions outside the window go to the placeholder
        // branch.
        int start = (firstIndex < 0) ? 0 : firstIndex;
        if ((null != items) && (0 <= (itemIndex - start)) && (items.size() > (itemIndex - start)))
        {
            FileEntryResponse fileEntryResponse = (FileEntryResponse) items.get(itemIndex - start);
            boolean checked = fileListActivity.isSelected(fileEntryResponse.getName());
            ImageView checkIcon = (ImageView) cell.findViewById(R.id.sflfilelistcell_chkbox);
            View menuButton = cell.findViewById(R.id.sflfilelistcell_menubtn);
            if (null != checkIcon)
            {
                // There are three states. With selection disabled, both the checkbox and the menu
                // are hidden. In edit mode, the checkbox shows, except for directories in
                // file-only mode, and the menu hides. Otherwise the checkbox hides and the menu
                // shows unless the activity hides menus.
                if (fileListActivity.isSelectionDisabled())
                {
                    checkIcon.setVisibility(View.GONE);
                    menuButton.setVisibility(View.GONE);
                    // Clearing the tag keeps a recycled cell from carrying the entry of an earlier
                    // row; CellMenuClickListener ignores a null tag.
                    menuButton.setTag(null);
                }
                else if (fileListActivity.isEditMode())
                {
                    if (fileListActivity.isFileOnlyMode() && (FileType.TYPE_DIR == fileEntryResponse.getState()))
                    {
                        checkIcon.setVisibility(View.GONE);
                    }
                    else
                    {
                        checkIcon.setVisibility(View.VISIBLE);
                        checkIcon.setImageResource(checked ? R.drawable.checkbox_check_pop : R.drawable.checkbox_uncheck_pop);
                    }
                    menuButton.setVisibility(View.GONE);
                    menuButton.setTag(null);
                }
                else
                {
                    checkIcon.setVisibility(View.GONE);
                    if (fileListActivity.isMenuHidden())
                    {
                        menuButton.setVisibility(View.GONE);
                        menuButton.setTag(null);
                    }
                    else
                    {
                        menuButton.setVisibility(View.VISIBLE);
                        menuButton.setTag(fileEntryResponse);
                        menuButton.setOnClickListener(menuClickListener);
                    }
                }
            }
            ImageView thumbnail = (ImageView) cell.findViewById(R.id.sflfilelistcell_thumbnail);
            String extension = FileUtils.getFileExtension(fileEntryResponse.getName());
            // The thumbnail source is chosen in order: entries flagged as having a thumbnail are
            // loaded, where audio files pass an empty modification time instead of getMtime. Then
            // mp3 files are loaded with an empty time. Then a static type icon is used when the
            // base path is set or the file is not audio, video or image. Anything left is loaded.
            if (fileEntryResponse.isThumbnail())
            {
                fileListActivity.loadThumbnail(fileListActivity.getBasePath(), fileListActivity.getServerId(), TextUtil.joinPath(currentPath, fileEntryResponse.getName()),
                        FileUtils.isAudioFile(fileEntryResponse.getName()) ? "" : fileEntryResponse.getMtime(), fileEntryResponse.getDeadline(), thumbnail);
            }
            else if ((null != extension) && (0 == extension.compareToIgnoreCase("mp3")))
            {
                boolean loaded = fileListActivity.loadThumbnail(fileListActivity.getBasePath(), fileListActivity.getServerId(), TextUtil.joinPath(currentPath, fileEntryResponse.getName()),
                        "", fileEntryResponse.getDeadline(), thumbnail);
                // The id3 cache cleanup runs only when the load call returns true and a base path
                // is set, since the temp name is built from that base path.
                if (loaded && !fileListActivity.getBasePath().isEmpty())
                {
                    String tempPath = TempFileManager.getInstance().buildTempFileName(fileListActivity.getBasePath(), fileEntryResponse.getName(), fileEntryResponse.getMtime(), fileEntryResponse.getDeadline());
                    File tempFile = ProxyUrlManager.getInstance().resolveFile(tempPath + ".id3");
                    if ((null != tempFile) && tempFile.exists())
                    {
                        // 30분이 지난 id3 캐시 파일은 삭제
                        long deleteInterval = 1800000L;
                        // Strictly greater, so a file exactly at the interval is kept. Deletion
                        // only removes the file that the temp name plus ".id3" resolves to.
                        if (deleteInterval < (System.currentTimeMillis() - tempFile.lastModified()))
                        {
                            tempFile.delete();
                        }
                    }
                }
            }
            else if (!fileListActivity.getBasePath().isEmpty() || (!FileUtils.isAudioFile(fileEntryResponse.getName())
                && !FileUtils.isVideoFile(fileEntryResponse.getName()) && !FileUtils.isImageFile(fileEntryResponse.getName())))
            {
                // The icon is 50 density-independent units square, so at density 2.0 it is 100
                // pixels; with density 0 it stays 50.
                int size = (int) ((0 == density ? 1.0f : density) * 50);
                // Releases any thumbnail held by the recycled view before a static icon replaces
                // it.
                fileListActivity.releaseThumbnail(thumbnail);
                ViewGroup.LayoutParams params = thumbnail.getLayoutParams();
                params.height = size;
                params.width = size;
                thumbnail.setLayoutParams(params);
                thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                thumbnail.setImageResource(fileListActivity.getThumbnailType(fileEntryResponse, extension));
            }
            else
            {
                fileListActivity.loadThumbnail(fileListActivity.getBasePath(), fileListActivity.getServerId(), TextUtil.joinPath(currentPath, fileEntryResponse.getName()),
                        FileUtils.isAudioFile(fileEntryResponse.getName()) ? "" : fileEntryResponse.getMtime(), fileEntryResponse.getDeadline(), thumbnail);
            }
            TextView label = (TextView) cell.findViewById(R.id.sflfilelistcell_filename);
            // An empty display name falls back to the raw file name.
            label.setText(fileEntryResponse.getDispName().isEmpty() ? fileEntryResponse.getName() : fileEntryResponse.getDispName());
            // Highlighted only when checked, except for directories in file-only mode, which
            // cannot be checked there and keep the normal colour.
            if (checked && (!fileListActivity.isFileOnlyMode() || (FileType.TYPE_DIR != fileEntryResponse.getState())))
            {
                label.setTextColor(-10354454);
            }
            else
            {
                label.setTextColor(-15658735);
            }
        }
        else
        {
            // Placeholder for a position counted by getItemCount but not in the loaded window,
            // until its page arrives through setItems.
            ImageView thumbnail = (ImageView) cell.findViewById(R.id.sflfilelistcell_thumbnail);
            fileListActivity.releaseThumbnail(thumbnail);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER);
            thumbnail.setImageResource(R.drawable.noimage);
            ((TextView) cell.findViewById(R.id.sflfilelistcell_filename)).setText("");
        }
        return cell;
    }

    /**
     * Binds one list row. It follows the same selection and thumbnail rules as the grid, but uses
     * a 40-unit icon with CENTER scaling, and adds a size-and-date detail line.
     */
    private View bindListCell(int itemIndex, View cellView, ViewGroup parent)
    {
    	View cell = cellView;
        if (null == cell)
        {
        	cell = inflater.inflate(R.layout.sflfilelistcell, parent, false);
        }
        
        // Background alternates by absolute position, not window index, so rows keep their shading
        // when pages are merged and firstIndex shifts.
        if ((itemIndex % 2) == 0)
        {
        	cell.setBackgroundResource(R.drawable.filelist_odd_item);
        }
        else
        {
        	cell.setBackgroundResource(R.drawable.filelist_even_item);
        }
        
        int start = (firstIndex < 0) ? 0 : firstIndex;
        if ((null != items) && (0 <= (itemIndex - start)) && (items.size() > (itemIndex - start)))
        {
            FileEntryResponse fileEntryResponse = (FileEntryResponse) items.get(itemIndex - start);
            ImageView checkIcon = (ImageView) cell.findViewById(R.id.sflfilelistcell_chkbox);
            View menuButton = cell.findViewById(R.id.sflfilelistcell_menubtn);
            boolean checked = fileListActivity.isSelected(fileEntryResponse.getName());
            if (null != checkIcon)
            {
                if (fileListActivity.isSelectionDisabled())
                {
                    checkIcon.setVisibility(View.GONE);
                    menuButton.setVisibility(View.GONE);
                    menuButton.setTag(null);
                }
                else if (fileListActivity.isEditMode())
                {
                    if (fileListActivity.isFileOnlyMode() && (FileType.TYPE_DIR == fileEntryResponse.getState()))
                    {
                        checkIcon.setVisibility(View.GONE);
                    }
                    else
                    {
                        checkIcon.setVisibility(View.VISIBLE);
                        checkIcon.setImageResource(checked ? R.drawable.checkbox_check_pop : R.drawable.checkbox_uncheck_pop);
                    }
                    menuButton.setVisibility(View.GONE);
                    menuButton.setTag(null);
                }
                else
                {
                    checkIcon.setVisibility(View.GONE);
                    if (fileListActivity.isMenuHidden())
                    {
                        menuButton.setVisibility(View.GONE);
                        menuButton.setTag(null);
                    }
                    else
                    {
                        menuButton.setVisibility(View.VISIBLE);
                        menuButton.setTag(fileEntryResponse);
                        menuButton.setOnClickListener(menuClickListener);
                    }
                }
            }
            String extension = FileUtils.getFileExtension(fileEntryResponse.getName());
            ImageView thumbnail = (ImageView) cell.findViewById(R.id.sflfilelistcell_thumbnail);
            if (fileEntryResponse.isThumbnail())
            {
                fileListActivity.loadThumbnail(fileListActivity.getBasePath(), fileListActivity.getServerId(), TextUtil.joinPath(currentPath, fileEntryResponse.getName()),
                        FileUtils.isAudioFile(fileEntryResponse.getName()) ? "" : fileEntryResponse.getMtime(), fileEntryResponse.getDeadline(), thumbnail);
            }
            else if ((null != extension) && (0 == extension.compareToIgnoreCase("mp3")))
            {
                boolean loaded = fileListActivity.loadThumbnail(fileListActivity.getBasePath(), fileListActivity.getServerId(), TextUtil.joinPath(currentPath, fileEntryResponse.getName()),
                        "", fileEntryResponse.getDeadline(), thumbnail);
                if (loaded && !fileListActivity.getBasePath().isEmpty())
                {
                    String tempPath = TempFileManager.getInstance().buildTempFileName(fileListActivity.getBasePath(), fileEntryResponse.getName(), fileEntryResponse.getMtime(), fileEntryResponse.getDeadline());
                    File tempFile = ProxyUrlManager.getInstance().resolveFile(tempPath + ".id3");
                    if ((null != tempFile) && tempFile.exists())
                    {
                        // 30분이 지난 id3 캐시 파일은 삭제
                        long deleteInterval = 1800000L;
                        if (deleteInterval < (System.currentTimeMillis() - tempFile.lastModified()))
                        {
                            tempFile.delete();
                        }
                    }
                }
            }
            else if (!fileListActivity.getBasePath().isEmpty() || (!FileUtils.isAudioFile(fileEntryResponse.getName())
                && !FileUtils.isVideoFile(fileEntryResponse.getName()) && !FileUtils.isImageFile(fileEntryResponse.getName())))
            {
                // 40 density-independent units square, so at density 1.5 it is 60 pixels.
                int size = (int) ((0 == density ? 1.0f : density) * 40);
                fileListActivity.releaseThumbnail(thumbnail);
                ViewGroup.LayoutParams params = thumbnail.getLayoutParams();
                params.height = size;
                params.width = size;
                thumbnail.setLayoutParams(params);
                thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                thumbnail.setImageResource(fileListActivity.getThumbnailType(fileEntryResponse, extension));
            }
            else
            {
                fileListActivity.loadThumbnail(fileListActivity.getBasePath(), fileListActivity.getServerId(), TextUtil.joinPath(currentPath, fileEntryResponse.getName()),
                        FileUtils.isAudioFile(fileEntryResponse.getName()) ? "" : fileEntryResponse.getMtime(), fileEntryResponse.getDeadline(), thumbnail);
            }
            TextView label = (TextView) cell.findViewById(R.id.sflfilelistcell_filename);
            label.setText(fileEntryResponse.getDispName().isEmpty() ? fileEntryResponse.getName() : fileEntryResponse.getDispName());
            if (checked && (!fileListActivity.isFileOnlyMode() || (FileType.TYPE_DIR != fileEntryResponse.getState())))
            {
                label.setTextColor(-10354454);
            }
            else
            {
                label.setTextColor(-15658735);
            }
            TextView detail = (TextView) cell.findViewById(R.id.sflfilelistcell_filesize);
            // getDeadline supplies the size figure here: for a directory, a negative value shows "
            // - " and otherwise, for example, 12 gives "12 Items". For a file,
            // MediaUtils.formatFileSize formats the value.
            long size = fileEntryResponse.getDeadline();
            if (FileType.TYPE_DIR == fileEntryResponse.getState())
            {
                if (0 > size)
                {
                    detail.setText(" - ");
                }
                else
                {
                    detail.setText(String.valueOf(size) + " Items");
                }
            }
            else
            {
                detail.setText(MediaUtils.formatFileSize(size));
            }
            detail.append(" / ");
            // The date half of the detail: an empty modification time shows "-". Otherwise the
            // string is split by TextUtil.splitEightChars, and the first part is formatted as a
            // date and the second as a time, with two spaces between them.
            if (fileEntryResponse.getMtime().isEmpty())
            {
                detail.append("-");
            }
            else
            {
                String[] parts = TextUtil.splitEightChars(fileEntryResponse.getMtime());
                detail.append(TextUtil.formatKoreanDate(parts[0], ",", ".", "."));
                detail.append("  ");
                detail.append(TextUtil.formatShortDate(parts[1], ":"));
            }
        }
        else
        {
            ImageView thumbnail = (ImageView) cell.findViewById(R.id.sflfilelistcell_thumbnail);
            fileListActivity.releaseThumbnail(thumbnail);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER);
            thumbnail.setImageResource(R.drawable.noimage);
            ((TextView) cell.findViewById(R.id.sflfilelistcell_filename)).setText("");
            ((TextView) cell.findViewById(R.id.sflfilelistcell_filesize)).setText("");
        }
        return cell;
    }

    @Override
    public View createView(int position, View contentView, ViewGroup viewGroup)
    {
        View cellView = null;
        // A GridView parent gets grid cells; any other parent, including a ListView, gets list
        // rows.
        if (viewGroup instanceof GridView)
        {
            cellView = bindGridCell(position, contentView, viewGroup);
        }
        else
        {
            cellView = bindListCell(position, contentView, viewGroup);
        }
        return cellView;
    }
    
    /**
     * Takes a page of results for path starting at absolute index startIndex. A new path, or
     * having no current items, replaces the window; the same path merges the page into the window.
     */
    void setItems(int startIndex, int count, int total, List items, String path, SortOrder order, boolean ascending, String search)
    {
        // A null path becomes an empty string, so the path comparison below and the currentPath
        // assignment never deal with null.
        String normalizedPath = TextUtil.nonNullOrDefault(path, "", false);
        if (null != items)
        {
            // Replacement resets the window to exactly this page along with its sort and search
            // settings. clearItems forces this branch even for the same path.
            if ((null == this.items) || (null == currentPath) || !currentPath.equals(normalizedPath))
            {
                totalCount = total;
                firstIndex = startIndex;
                loadedCount = count;
                this.items = items;
                sortOrder = order;
                sortAscending = ascending;
                searchQuery = search;
            }
            else
            {
                // 같은 경로면 한 페이지 분량만 남기고 새 페이지와 병합
                if (this.items.size() > SFLBaseFileListActivity.pageSize)
                {
                    int removeCount = this.items.size() - SFLBaseFileListActivity.pageSize;
                    if (startIndex < firstIndex)
                    {
                        for (int i = 0; i < removeCount; i++)
                        {
                            this.items.remove(SFLBaseFileListActivity.pageSize);
                        }
                        // This decrement is overwritten by the size-based assignments below, which
                        // all branches reach.
                        loadedCount -= removeCount;
                    }
                    else
                    {
                        for (int i = 0; i < removeCount; i++)
                        {
                            this.items.remove(0);
                        }
                        firstIndex += removeCount;
                    }
                }
                if (startIndex < firstIndex)
                {
                    // The incoming list object is extended with the old window and kept as the new
                    // one, so the caller's list is modified.
                    items.addAll(this.items);
                    this.items = items;
                    firstIndex = startIndex;
                    loadedCount = this.items.size();
                }
                else if (startIndex == firstIndex)
                {
                    // A page at the same start replaces the window outright, and any older entries
                    // past its end are dropped.
                    this.items = items;
                    firstIndex = startIndex;
                    loadedCount = this.items.size();
                }
                else
                {
                    // A later page is appended as is; the code does not check that it starts right
                    // at the window's end.
                    this.items.addAll(items);
                    loadedCount = this.items.size();
                }
                totalCount = total;
                sortOrder = order;
                sortAscending = ascending;
                searchQuery = search;
            }
        }
        else
        {
            totalCount = 0;
            loadedCount = 0;
            this.items = null;
            sortOrder = SortOrder.SortNone;
            sortAscending = true;
            searchQuery = search;
        }
        currentPath = normalizedPath;
        // Restores the scroll anchor set by onScroll before a front-page request, then clears
        // loadingMore so scrolling can request again, then redraws.
        restoreAnchorPosition();
        loadingMore = false;
        notifyDataSetChanged();
    }
    
    @Override
    public void attachToView(ViewGroup view)
    {
    	// Registers this object as the adapter and as the tap, long-tap and scroll listener on a
    	// ListView or GridView; other ViewGroups only get the base class call.
    	super.attachToView(view);
        if (null != view)
        {
            if (view instanceof ListView)
            {
                ((ListView)view).setAdapter(this);
                ((ListView)view).setOnItemClickListener(this);
                ((ListView)view).setOnScrollListener(this);
                ((ListView)view).setOnItemLongClickListener(this);
            }
            else if (view instanceof GridView)
            {
                ((GridView)view).setAdapter(this);
                ((GridView)view).setOnItemClickListener(this);
                ((GridView)view).setOnScrollListener(this);
                ((GridView)view).setOnItemLongClickListener(this);
            }
        }
    }

    @Override
    public Object getItemAt(int position)
    {
        return null;
    }

    @Override
    public int getItemCount()
    {
        // Counts the unloaded positions in front of the window as well; for example, firstIndex
        // 150 with loadedCount 100 gives 250.
        int base = (firstIndex < 0) ? 0 : firstIndex;
        int count = base + loadedCount;
        if (0 > count)
        {
            count = 0;
        }
        return count;
    }

    @Override
    public long getItemIdAt(int position)
    {
        return 0L;
    }

    /**
     * Lets onScroll issue another page request without waiting for setItems.
     */
    void resetLoading()
    {
        loadingMore = false;
    }

    int getFirstIndex()
    {
        return firstIndex;
    }

    int getLoadedCount()
    {
        return loadedCount;
    }

    /**
     * Drops the window so that the next setItems call with items replaces it instead of merging.
     */
    void clearItems()
    {
        items = null;
    }

    @Override
    public void onItemClick(AdapterView view, View clickedView, int position, long id)
    {
        // Converts to a window index as in the binders; taps on placeholder positions do nothing.
        int base = (firstIndex < 0) ? 0 : firstIndex;
        int index = position - base;
        if ((null != items) && (0 <= index) && (items.size() > index))
        {
            FileEntryResponse fileEntryResponse = (FileEntryResponse) items.get(index);
            if (null != fileEntryResponse)
            {
                // In edit mode with selection enabled, a tap toggles the entry's selection by
                // name, except for directories in file-only mode, which fall through to the
                // branches below.
                if (fileListActivity.isEditMode() && !fileListActivity.isSelectionDisabled()
                    && (!fileListActivity.isFileOnlyMode() || (FileType.TYPE_DIR != fileEntryResponse.getState())))
                {
                    if (fileListActivity.isSelected(fileEntryResponse.getName()))
                    {
                        fileListActivity.removeSelection(fileEntryResponse.getName(), fileEntryResponse);
                    }
                    else
                    {
                        fileListActivity.addSelection(fileEntryResponse.getName(), fileEntryResponse);
                    }
                    notifyDataSetChanged();
                }
                else if ((FileType.TYPE_DIR == fileEntryResponse.getState()) || !fileListActivity.isFileOpenMode())
                {
                    // openItem is skipped when the menu is hidden or selection is disabled. Only
                    // then, or when openItem returns false, does a directory open from index 0
                    // outside edit mode, or in the locked edit mode of a pick mode.
                    if (fileListActivity.isMenuHidden() || fileListActivity.isSelectionDisabled()
                        || !fileListActivity.acceptEntry(fileListActivity.getCurrentQuery(), fileEntryResponse))
                    {
                        if ((FileType.TYPE_DIR == fileEntryResponse.getState()) && (!fileListActivity.isEditMode() || fileListActivity.isEditModeLocked()))
                        {
                            String nextPath = TextUtil.joinPath(currentPath, fileEntryResponse.getName());
                            // A directory opens from index 0 with one page, keeping the current
                            // sort order and search query.
                            fileListActivity.fetchList(nextPath, 0, SFLBaseFileListActivity.pageSize, sortOrder, sortAscending, searchQuery);
                        }
                    }
                }
                else
                {
                    // In file-open mode, a tapped file goes straight to acceptEntry, whose result
                    // is ignored here.
                    fileListActivity.acceptEntry(fileListActivity.getCurrentQuery(), fileEntryResponse);
                }
            }
            // Refreshes the selection UI after any tap on a loaded position, even one that only
            // opened a directory.
            SFLBaseFileListActivity.updateSelectionUi(fileListActivity);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView adapterView, View view, int position, long id)
    {
        // Returns true only when a selection was toggled, so the list view treats other long taps
        // as unhandled.
        boolean handled = false;
        int base = (firstIndex < 0) ? 0 : firstIndex;
        int index = position - base;
        if ((null != items) && (0 <= index) && (items.size() > index))
        {
            FileEntryResponse fileEntryResponse = (FileEntryResponse) items.get(index);
            if ((null != fileEntryResponse) && !fileListActivity.isSelectionDisabled()
                && (!fileListActivity.isFileOnlyMode() || (FileType.TYPE_DIR != fileEntryResponse.getState())))
            {
                if (fileListActivity.isEditMode())
                {
                    if (fileListActivity.isSelected(fileEntryResponse.getName()))
                    {
                        fileListActivity.removeSelection(fileEntryResponse.getName(), fileEntryResponse);
                    }
                    else
                    {
                        fileListActivity.addSelection(fileEntryResponse.getName(), fileEntryResponse);
                    }
                    notifyDataSetChanged();
                    SFLBaseFileListActivity.updateSelectionUi(fileListActivity);
                    handled = true;
                }
                else if (!fileListActivity.isEditModeLocked())
                {
                    fileListActivity.setEditMode(true);
                    if (fileListActivity.isSelected(fileEntryResponse.getName()))
                    {
                        fileListActivity.removeSelection(fileEntryResponse.getName(), fileEntryResponse);
                    }
                    else
                    {
                        fileListActivity.addSelection(fileEntryResponse.getName(), fileEntryResponse);
                    }
                    notifyDataSetChanged();
                    SFLBaseFileListActivity.updateSelectionUi(fileListActivity);
                    handled = true;
                }
            }
        }
        return handled;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Scroll callbacks are ignored while the adapter restores a saved position, so that the
        // restore's own scrolling neither records a position nor triggers page loads.
        if (!isRestoringPosition())
        {
            FileQuery query = fileListActivity.getCurrentQuery();
            // A callback reporting position 0 with no visible items is skipped entirely.
            if ((0 != firstVisibleItem) || (0 != visibleItemCount))
            {
                if (null != query)
                {
                    // Records the first visible position in the activity's current query.
                    query.setSelectedIndex(firstVisibleItem);
                }
                // 앞쪽 페이지 요청
                if ((0 < firstIndex) && (firstVisibleItem < firstIndex))
                {
                    if (!loadingMore)
                    {
                        setAnchorPosition(firstIndex);
                        loadingMore = true;
                        int length = SFLBaseFileListActivity.pageSize;
                        // The request length is clamped so the fetch never starts below 0; for
                        // example, with firstIndex 30 and a page size of 50, it fetches 30 entries
                        // from index 0.
                        if (firstIndex < SFLBaseFileListActivity.pageSize)
                        {
                            length = firstIndex;
                        }
                        fileListActivity.fetchList(currentPath, firstIndex - length, length, sortOrder, sortAscending, searchQuery);
                    }
                }
                // 뒤쪽 페이지 요청
                else if (((firstIndex + loadedCount) < totalCount) && ((firstVisibleItem + visibleItemCount) >= getItemCount()) && !loadingMore)
                {
                    loadingMore = true;
                    fileListActivity.fetchList(currentPath, firstIndex + loadedCount, SFLBaseFileListActivity.pageSize, sortOrder, sortAscending, searchQuery);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView arg0, int arg1)
    {
    }
}
