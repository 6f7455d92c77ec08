/*
 * Feeds file search results into a ListView or GridView. Every row is built from the activity's
 * sorter results, read afresh on each call, so the adapter keeps no copy and notifyDataSetChanged
 * is enough to redraw once the activity changes them. getView picks a grid or list cell by the
 * parent's type; each cell shows a checkbox in multi-select mode or a menu button otherwise, loads
 * a thumbnail or falls back to a type icon, and colors the name by selection. Clicks toggle
 * selection or open a directory listing through the activity's fileListLauncher, and long clicks
 * toggle selection and can switch edit mode on.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.ProxyUrlManager;
import net.zenvalin.android.client.common.TempFileManager;
import net.zenvalin.android.response.NamedTarget;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;
import net.zenvalin.store.SortOrder;

class SearchResultListAdapter extends BaseAdapter implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    final SFLBaseFileSearchResultActivity activity;
    LayoutInflater inflater = null;
    int maxItems = 100;
    /**
     * Prefix joined with each entry name to build the paths used for thumbnails and for opening a
     * directory; nothing in this class changes it.
     */
    String currentPath = "";
    SortOrder sortOrder = SortOrder.SortNone;
    boolean ascending = true;

    /**
     * Screen density from the display metrics; 0 means it could not be read, and the cells then
     * scale icons by 1.0 instead.
     */
    float density = 0.0f;
    /**
     * One shared listener serves every row's menu button; it finds its entry through the button's
     * tag.
     */
    View.OnClickListener itemMenuClickListener = new FileItemClickListener(this);

    SearchResultListAdapter(SFLBaseFileSearchResultActivity activity) {
        this.activity = activity;

        // A failure reading the density is ignored, leaving it at 0.
        try {
            density = activity.getResources().getDisplayMetrics().density;
        } catch (Exception ignored) {
        }
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Fills a grid cell for position, reusing convertView when one is given; a position outside
     * the current results gives a blank cell showing the noimage picture.
     */
    public View buildGridCell(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (null == view) {
            // attachToRoot is false because the AdapterView adds the returned view itself.
            view = inflater.inflate(R.layout.sflfilelistgridcell, parent, false);
        }

        // Results are read from the sorter on each call, so the range check below uses their
        // current size.
        final List items = activity.sorter.getResults();

        if (position >= 0 && position < items.size()) {
            FileEntryResponse target = ((NamedTarget) items.get(position)).getTarget();
            boolean selected = activity.isSelected(target.getName());
            ImageView mark_checkbox = (ImageView) view.findViewById(R.id.sflfilelistcell_chkbox);
            View btnview = view.findViewById(R.id.sflfilelistcell_menubtn);
            // The checkbox and menu button setup only runs when the layout has a checkbox view.
            if (null != mark_checkbox) {
                if (activity.isMultiSelectOn()) {
                    mark_checkbox.setVisibility(View.VISIBLE);
                    mark_checkbox.setImageResource(selected ? R.drawable.checkbox_check_pop : R.drawable.checkbox_uncheck_pop);
                    btnview.setVisibility(View.GONE);
                    // The tag is cleared so a hidden button on a recycled row carries no stale
                    // entry; FileItemClickListener ignores a null tag.
                    btnview.setTag(null);
                } else {
                    mark_checkbox.setVisibility(View.GONE);
                    // Without multi-select, the menu button is hidden while the paste menu is
                    // visible, and is otherwise shown with this row's entry as its tag.
                    if (activity.isPasteMenuVisible()) {
                        btnview.setVisibility(View.GONE);
                        btnview.setTag(null);
                    } else {
                        btnview.setVisibility(View.VISIBLE);
                        btnview.setTag(target);
                        btnview.setOnClickListener(itemMenuClickListener);
                    }
                }
            }

            ImageView thumbnailImg = (ImageView) view.findViewById(R.id.sflfilelistcell_thumbnail);
            String tempName = FileUtils.getFileExtension(target.getName());
            // The image comes from the first of four cases that matches: entries flagged as
            // thumbnails; mp3 files by extension, ignoring case; audio, video or large-volume
            // files when there is no keyword; and everything else, which gets a fixed-size type
            // icon.
            if (target.isThumbnail()) {
                String path = TextUtil.joinPath(currentPath, target.getName());
                // Audio files load with an empty mtime, other files with the entry's mtime.
                String mtime = FileUtils.isAudioFile(target.getName())? "" : target.getMtime();
                activity.loadThumbnail(activity.getKeywordText(), activity.getSearchRoot(),
                        path, mtime, target.getDeadline(), thumbnailImg);
            } else {
                if (null != tempName && 0 == tempName.compareToIgnoreCase("mp3")){
                    String path = TextUtil.joinPath(currentPath, target.getName());
                    String mtime = "";
                    // mp3 files always load with an empty mtime. When the load returns true and a
                    // keyword is set, the cached file named from keyword, name, mtime and deadline
                    // plus .id3 is looked up and deleted once it is older than the limit below.
                    if(activity.loadThumbnail(activity.getKeywordText(), activity.getSearchRoot(),
                            path, mtime, target.getDeadline(), thumbnailImg) && !activity.getKeywordText().isEmpty()){
                        String id3File = TempFileManager.getInstance().buildTempFileName(activity.getKeywordText(),
                                target.getName(), target.getMtime(), target.getDeadline());
                        File ff = ProxyUrlManager.getInstance().resolveFile(id3File+".id3");
                        if(null != ff && ff.exists()){
         // 30 * 60 * 1000 = 1,800,000 ms, or thirty minutes: a file last modified 40 minutes ago
         // is 2,400,000 ms old and gets deleted, while one from 10 minutes ago is kept.
         long expireMillis = 30 * 60 * 1000;
                            if(expireMillis < System.currentTimeMillis() - ff.lastModified()){
                                ff.delete();
                            }
                        }
                    }
                }  else if(activity.getKeywordText().isEmpty() && (FileUtils.isAudioFile(target.getName()) ||
                        FileUtils.isVideoFile(target.getName()) || FileUtils.isLargeVolume(target.getName()))){


                    String path = TextUtil.joinPath(currentPath, target.getName());
                    String mtime = FileUtils.isAudioFile(target.getName())? "" : target.getMtime();
                    activity.loadThumbnail(activity.getKeywordText(), activity.getSearchRoot(),
                            path, mtime, target.getDeadline(), thumbnailImg);

                } else {
                    // Any thumbnail still bound to the recycled view is released before the icon
                    // is set.
                    activity.releaseThumbnail(thumbnailImg);
                    // 50 density-independent units: at density 2.0 this is 100 px, and with an
                    // unread density of 0 it stays at 50 px.
                    int iconSize = (int) (50f * (0.0f == density ? 1.0f : density));
                    ViewGroup.LayoutParams redParam = thumbnailImg.getLayoutParams();
                    redParam.height = iconSize;
                    redParam.width = iconSize;
                    thumbnailImg.setLayoutParams(redParam);
                    thumbnailImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    thumbnailImg.setImageResource(activity.getThumbnailType(target, tempName));
                }
            }

            TextView filename = (TextView) view.findViewById(R.id.sflfilelistcell_filename);
            // The label shows TextUtil.baseName of the name followed by the full name in
            // parentheses.
            filename.setText(TextUtil.baseName(target.getName()) + "(" + target.getName() + ")");
            if (selected) {
                // Opaque ARGB colors: the first marks selected entries, the second is the normal
                // text color.
                filename.setTextColor(0xFF6200EA);
            } else {
                filename.setTextColor(0xFF111111);
            }
        } else {
            // For an out-of-range cell the thumbnail is released and replaced by noimage and both
            // texts are cleared, so a recycled view shows nothing from its last entry.
            ImageView thumbnailImg = (ImageView) view.findViewById(R.id.sflfilelistcell_thumbnail);
            activity.releaseThumbnail(thumbnailImg);
            thumbnailImg.setScaleType(ImageView.ScaleType.CENTER);
            thumbnailImg.setImageResource(R.drawable.noimage);

            TextView filename = (TextView) view.findViewById(R.id.sflfilelistcell_filename);
            filename.setText("");

            TextView filesize = (TextView) view.findViewById(R.id.sflfilelistcell_filesize);
            filesize.setText("");
        }
        return view;
    }

    /**
     * Makes this adapter the data source and the click, long-click and scroll listener of a
     * ListView or GridView; a null view or any other ViewGroup is left untouched.
     */
    public void bindList(ViewGroup targetView) {
        if (null != targetView) {
            if (targetView instanceof ListView) {
                ((ListView) targetView).setAdapter(this);
                ((ListView) targetView).setOnItemClickListener(this);
                ((ListView) targetView).setOnItemLongClickListener(this);
                ((ListView) targetView).setOnScrollListener(this);
            } else if (targetView instanceof GridView) {
                ((GridView) targetView).setAdapter(this);
                ((GridView) targetView).setOnItemClickListener(this);
                ((GridView) targetView).setOnItemLongClickListener(this);
                ((GridView) targetView).setOnScrollListener(this);
            }
        }
    }

    /**
     * Fills a list row with the same selection, menu and thumbnail rules as buildGridCell, but
     * with a 40-unit icon drawn unscaled and a size and date line under the name.
     */
    public View buildListCell(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (null == view) {
            view = inflater.inflate(R.layout.sflfilelistcell, parent, false);
        }
        // Backgrounds alternate by position: rows 0, 2 and 4 get filelist_odd_item, and rows 1, 3
        // and 5 get filelist_even_item.
        if (0 == position % 2) {
            view.setBackgroundResource(R.drawable.filelist_odd_item);
        } else {
            view.setBackgroundResource(R.drawable.filelist_even_item);
        }

        final List items = activity.sorter.getResults();
        if (position >= 0 && position < items.size()) {
            boolean selected;
            FileEntryResponse target = ((NamedTarget) items.get(position)).getTarget();
            selected = activity.isSelected(target.getName());
            ImageView mark_checkbox = (ImageView) view.findViewById(R.id.sflfilelistcell_chkbox);
            View btnview = view.findViewById(R.id.sflfilelistcell_menubtn);
            if (null != mark_checkbox) {
                if (activity.isMultiSelectOn()) {
                    mark_checkbox.setVisibility(View.VISIBLE);
                    mark_checkbox.setImageResource(selected ? R.drawable.checkbox_check_pop : R.drawable.checkbox_uncheck_pop);
                    btnview.setVisibility(View.GONE);
                    btnview.setTag(null);
                } else {
                    mark_checkbox.setVisibility(View.GONE);
                    if (activity.isPasteMenuVisible()) {
                        btnview.setVisibility(View.GONE);
                        btnview.setTag(null);
                    } else {
                        btnview.setVisibility(View.VISIBLE);
                        btnview.setTag(target);
                        btnview.setOnClickListener(itemMenuClickListener);
                    }
                }
            }
            ImageView thumbnailImg = (ImageView) view.findViewById(R.id.sflfilelistcell_thumbnail);
            String tempName = FileUtils.getFileExtension(target.getName());
            if (target.isThumbnail()) {
                String path = TextUtil.joinPath(currentPath, target.getName());
                String mtime = FileUtils.isAudioFile(target.getName())? "" : target.getMtime();
                activity.loadThumbnail(activity.getKeywordText(), activity.getSearchRoot(),
                        path, mtime, target.getDeadline(), thumbnailImg);
            } else {
                if (null != tempName && 0 == tempName.compareToIgnoreCase("mp3")) {
                    String path = TextUtil.joinPath(currentPath, target.getName());
                    String mtime = "";
                    if(activity.loadThumbnail(activity.getKeywordText(), activity.getSearchRoot(),
                            path, mtime, target.getDeadline(), thumbnailImg) && !activity.getKeywordText().isEmpty()) {
                        String id3File = TempFileManager.getInstance().buildTempFileName(activity.getKeywordText(),
                                target.getName(), target.getMtime(), target.getDeadline());
                        File ff = ProxyUrlManager.getInstance().resolveFile(id3File + ".id3");
                        if(null != ff && ff.exists()){
         long expireMillis = 30 * 60 * 1000;
                            if(expireMillis < System.currentTimeMillis() - ff.lastModified()) {
                                ff.delete();
                            }
                        }
                    }
                }
                else if(activity.getKeywordText().isEmpty() && (FileUtils.isAudioFile(target.getName()) ||
                        FileUtils.isVideoFile(target.getName()) || FileUtils.isLargeVolume(target.getName()))){
                    String path = TextUtil.joinPath(currentPath, target.getName());
                    String mtime = FileUtils.isAudioFile(target.getName())? "" : target.getMtime();
                    activity.loadThumbnail(activity.getKeywordText(), activity.getSearchRoot(),
                            path, mtime, target.getDeadline(), thumbnailImg);

                } else {
                    // 40 density-independent units, e.g. 120 px at density 3.0; CENTER scaling
                    // below centers the icon without resizing it to the view.
                    int iconSize = (int) (40f * (0.0f == density ? 1.0f : density));
                    activity.releaseThumbnail(thumbnailImg);
                    ViewGroup.LayoutParams redParam = thumbnailImg.getLayoutParams();
                    redParam.height = iconSize;
                    redParam.width = iconSize;
                    thumbnailImg.setLayoutParams(redParam);
                    thumbnailImg.setScaleType(ImageView.ScaleType.CENTER);
                    thumbnailImg.setImageResource(activity.getThumbnailType(target, tempName));
                }
            }

            TextView filename = (TextView) view.findViewById(R.id.sflfilelistcell_filename);
            filename.setText(TextUtil.baseName(target.getName()) + "(" + target.getName() + ")");

            if (selected) {
                filename.setTextColor(0xFF6200EA);
            } else {
                filename.setTextColor(0xFF111111);
            }

            TextView filesize = (TextView) view.findViewById(R.id.sflfilelistcell_filesize);
            // The number shown comes from getDeadline. For a directory it is printed as a count,
            // with a negative value shown as " - " and 12 shown as "12Items"; for any other entry
            // it goes through MediaUtils.formatFileSize.
            long size = target.getDeadline();
            if (FileType.TYPE_DIR == target.getState()) {
                if (size < 0) {
                    filesize.setText(" - ");
                } else {
                    filesize.setText(String.valueOf(size) + "Items");
                }
            } else {
                filesize.setText(MediaUtils.formatFileSize(size));
            }
            // The size is followed by " / " and the date, so a directory of 12 items with an empty
            // mtime reads "12Items / -".
            filesize.append(" / ");

            if (target.getMtime().isEmpty()) {
                filesize.append("-");
            } else
            {
                // The mtime is split with splitEightChars; the first token is formatted as a date
                // with ",", "." and "." separators and the second as a time with ":", joined by
                // two spaces.
                String[] tokens = TextUtil.splitEightChars(target.getMtime());
                filesize.append(TextUtil.formatKoreanDate(tokens[0], ",", ".", "."));
                filesize.append("  ");
                filesize.append(TextUtil.formatShortDate(tokens[1], ":"));
            }
        }
        else {
            // An out-of-range row is blanked like the grid cell: thumbnail released, noimage shown
            // and both texts cleared.
            ImageView thumbnailImg = (ImageView) view.findViewById(R.id.sflfilelistcell_thumbnail);
            activity.releaseThumbnail(thumbnailImg);
            thumbnailImg.setImageResource(R.drawable.noimage);

            TextView filename = (TextView) view.findViewById(R.id.sflfilelistcell_filename);
            filename.setText("");

            TextView filesize = (TextView) view.findViewById(R.id.sflfilelistcell_filesize);
            filesize.setText("");
        }
        return view;
    }

    @Override
    public int getCount() {
        // Count and items come straight from the sorter, so they change as soon as its results do.
        return activity.sorter.getResults().size();
    }

    @Override
    public Object getItem(int i) {
        return activity.sorter.getResults().get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are plain positions and stay tied to the position, not the entry, when the results
        // change.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Grid parents get grid cells; any other parent, including a ListView, gets list cells.
        if(parent instanceof GridView) {
            return buildGridCell(position, convertView, parent);
        }  else {
            return buildListCell(position, convertView, parent);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
           // Stores the first visible position in activity.savedScrollPos on each scroll callback.
           activity.savedScrollPos = i;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        final List items = activity.sorter.getResults();
        if (position >= 0 && position < items.size()) {
            FileEntryResponse target = ((NamedTarget) items.get(position)).getTarget();
            if (null != target) {
                // In multi-select mode a tap toggles the entry's selection and redraws all rows so
                // checkboxes and name colors update.
                if (activity.isMultiSelectOn()) {
                    if (activity.isSelected(target.getName())) {
                        activity.removeSelection(target.getName(), target);
                    } else {
                        activity.addSelection(target.getName(), target);
                    }
                    notifyDataSetChanged();
                } else {
                    // Otherwise only directories open, and only when checkEntry returns false; the
                    // listing is for currentPath joined with the name, with
                    // ShowFailureDialogRunnable handed over to startListing.
                    if (!activity.checkEntry(target) && FileType.TYPE_DIR == target.getState()) {
                        boolean bRet;
                        String path = TextUtil.joinPath(currentPath, target.getName());
                        bRet = activity.fileListLauncher.startListing(activity.getKeywordText(), activity.getSearchRoot(),
                                activity.getSearchPattern(), path, new ShowFailureDialogRunnable(this));
                        // onDirectoryReady runs only when startListing returns true.
                        if (bRet) {
                            activity.onDirectoryReady();
                        }
                    }
                }
            }
        }

    }

    /**
     * Returning true consumes the long press, so no normal click follows; returning false leaves
     * it unhandled.
     */
    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        final List items = activity.sorter.getResults();
        if (position >= 0 && position < items.size()) {
            FileEntryResponse target = ((NamedTarget) items.get(position)).getTarget();
            if (null != target) {
                if (activity.isMultiSelectOn()) {
                    if (activity.isSelected(target.getName())) {
                        activity.removeSelection(target.getName(), target);
                    } else {
                        activity.addSelection(target.getName(), target);
                    }
                    notifyDataSetChanged();
                    return true;
                }

                // Outside multi-select, a long press switches edit mode on unless it is locked,
                // and toggles this entry, so an unselected entry becomes the first selection.
                if (!activity.isEditModeLocked()) {
                    activity.setEditMode(true);
                    if (activity.isSelected(target.getName())) {
                        activity.removeSelection(target.getName(), target);
                    } else {
                        activity.addSelection(target.getName(), target);
                    }
                    notifyDataSetChanged();
                    return true;
                }
            }
        }
        // Reached for out-of-range positions, null targets, or a locked edit mode.
        return false;
    }
}
