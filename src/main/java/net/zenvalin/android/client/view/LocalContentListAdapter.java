/*
 * Adapter that binds entries from a TransferHandler to either a list or a grid of local files, and
 * turns taps into open, select or menu actions on the owning activity. A source arrives through
 * setSource, which finishes the previous one. getView picks a grid cell or a list row by parent
 * type and fills it from the source one position at a time. Selection, edit mode and paste mode
 * live in the activity and decide which controls each row shows. The first visible position is
 * written back to activity.scrollPosition so a later refresh can restore it.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.ProxyUrlManager;
import net.zenvalin.android.client.common.TempFileManager;
import net.zenvalin.android.client.common.TransferHandler;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;

class LocalContentListAdapter extends BaseAdapter
  implements OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    
  final SFLLocalContentListActivity activity;
  
  /**
   * Field initializers below run before this constructor body, so the inflater and density set
   * here are not overwritten. If reading the display metrics throws, density stays 0 and icon
   * sizing treats it as 1.
   */
  protected LocalContentListAdapter(SFLLocalContentListActivity activity) {
    this.activity = activity;
    this.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    try {
      DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
      this.density = metrics.density;
    } catch (Exception ex) {}
  }
  
  LayoutInflater inflater = null;
  float density = 0.0f;
  TransferHandler fileSource = null;
  ViewGroup parentView = null;
  /**
   * Scratch buffer refilled for each row that is bound, valid only until the next getView call.
   */
  FileEntryResponse selectedItem = new DirectoryEntryResponse();
  /**
   * getItem returns this one shared instance and refills it on every call, so a caller that keeps
   * an item must copy it before calling again.
   */
  FileEntryResponse reusableItem = new DirectoryEntryResponse();
  /**
   * One listener serves every row's menu button, and the row position it needs travels in the
   * button's tag.
   */
  OnClickListener menuClickListener = new MenuButtonClickListener(this);
  
  /**
   * Ends the current source and drops it, so getCount falls to 0.
   */
  public void releaseSource() {
    if (fileSource != null) {
      fileSource.finish();
      fileSource = null;
    }
  }
  
  /**
   * Only ListView and GridView receive the adapter and listeners. Any other group is just
   * remembered, and null clears the reference.
   */
  public void attachToView(ViewGroup newView) {
    parentView = newView;
    if (newView != null) {
      if (newView instanceof ListView) {
        ((ListView)newView).setAdapter(this);
        ((ListView)newView).setOnItemClickListener(this);
        ((ListView)newView).setOnScrollListener(this);
        ((ListView)newView).setOnItemLongClickListener(this);
      } else if (newView instanceof GridView) {
        ((GridView)newView).setAdapter(this);
        ((GridView)newView).setOnItemClickListener(this);
        ((GridView)newView).setOnScrollListener(this);
        ((GridView)newView).setOnItemLongClickListener(this);
      }
    }
  }
  
  void setSource(TransferHandler filesrc) {
    // A null source is ignored and the current one stays in place.
    if (filesrc != null) {
      if (fileSource != null) {
        // The old source is finished before it is replaced.
        fileSource.finish();
        fileSource = null;
      }
      fileSource = filesrc;
      // The activity's file list model is reset before the views are told to rebind.
      activity.initFileListModel();
      notifyDataSetChanged();
    }
  }
  
  @Override
  public int getCount() {
    if (fileSource == null)
      return 0;
    return fileSource.getCount();
  }
  
  @Override
  public Object getItem(int position) {
    // If there is no source or the read fails, the shared item is reset to an empty directory of
    // size 0 instead of returning null.
    if (fileSource == null || ResultCode.MRET_SUCCESS != fileSource.processItem(position, reusableItem)) {
      reusableItem.setFileType(FileType.TYPE_DIR);
      reusableItem.setDispName("");
      reusableItem.setPath("");
      reusableItem.setSize(0L);
    }
    return reusableItem;
  }
  
  @Override
  public long getItemId(int position) {
    // Positions serve as ids, so ids shift whenever the source changes.
    return position;
  }
  
  private View buildGridCell(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    // A recycled cell is reused, and only a missing one is inflated from the grid layout.
    if (row == null) {
      row = this.inflater.inflate(R.layout.sflfilelistgridcell, parent, false);
    }
    
    if (fileSource != null && ResultCode.MRET_SUCCESS == fileSource.processItem(position, selectedItem)) {
      FileEntryResponse fitem = selectedItem;
      
      boolean bSelected = activity.isSelected(fitem.getName());
      
      ImageView status = (ImageView)row.findViewById(R.id.sflfilelistcell_chkbox);
      View button = row.findViewById(R.id.sflfilelistcell_menubtn);
      if (status != null) {
        // Paste mode hides both the checkbox and the menu button. Edit mode shows the checkbox
        // with the selection state. Otherwise the menu button shows unless the activity hides
        // menus. The tag is cleared whenever the button is hidden, so MenuButtonClickListener
        // ignores a recycled view.
        if (activity.isPasteMenuVisible()) {
          status.setVisibility(View.GONE);
          button.setVisibility(View.GONE);
          button.setTag(null);
        } else if (activity.isEditMode()) {
          status.setVisibility(View.VISIBLE);
          status.setImageResource((bSelected) ? R.drawable.checkbox_check_pop : R.drawable.checkbox_uncheck_pop);
          button.setVisibility(View.GONE);
          button.setTag(null);
        } else {
          status.setVisibility(View.GONE);
          if (activity.isMenuHidden()) {
            button.setVisibility(View.GONE);
            button.setTag(null);
          } else {
            button.setVisibility(View.VISIBLE);
            // MenuButtonClickListener reads this position back to fetch the entry.
            button.setTag(position);
            button.setOnClickListener(menuClickListener);
          }
        }
      }
      
      ImageView stype = (ImageView)row.findViewById(R.id.sflfilelistcell_thumbnail);
      String extension = FileUtils.getFileExtension(fitem.getName());
      
      // Entries flagged as thumbnails load one keyed on name and mtime, but audio files pass an
      // empty mtime.
      if (fitem.isThumbnail()) {
        activity.loadThumbnail(activity.getUpId(), activity.getOwnerId(), fitem.getName(),
            FileUtils.isAudioFile(fitem.getName()) ? "" : fitem.getMtime(), fitem.getDeadline(), stype);
      } else if (null != extension && extension.compareToIgnoreCase("mp3") == 0) {
        // mp3 files always load with an empty mtime. When that succeeds and upId is set, the
        // cached .id3 file beside this entry's temp file is deleted once it is older than
        // 1,800,000 ms (30 × 60 × 1000).
        boolean bSucc = activity.loadThumbnail(activity.getUpId(), activity.getOwnerId(), fitem.getName(), "", fitem.getDeadline(),
            stype);
        if (true == bSucc && !activity.getUpId().isEmpty()) {
          String lPath = TempFileManager.getInstance().buildTempFileName(activity.getUpId(), fitem.getName(), fitem.getMtime(),
              fitem.getDeadline());
          File lfile = ProxyUrlManager.getInstance().resolveFile(lPath + ".id3");
          if (null != lfile && lfile.exists()) {
            long tdiff = System.currentTimeMillis() - lfile.lastModified();
            if (1800000L < tdiff) { // 30분 이상
              lfile.delete();
            }
          }
        }
      } else if (activity.getUpId().isEmpty() && (FileUtils.isAudioFile(fitem.getName()) || FileUtils.isVideoFile(fitem.getName())
        || FileUtils.isImageFile(fitem.getName()))) {
        // Without an upId, any audio, video or image file loads a thumbnail as well.
        activity.loadThumbnail(activity.getUpId(), activity.getOwnerId(), fitem.getName(),
            FileUtils.isAudioFile(fitem.getName()) ? "" : fitem.getMtime(), fitem.getDeadline(), stype);
      } else {
        // Other entries get a static type icon 50 density-independent pixels square. At density
        // 2.0 that is 100 px, and a density of 0 is treated as 1, giving 50 px.
        int iconSize = (int)(((0.0f == density) ? 1.0f : density) * 50);
        // Any thumbnail bound to the recycled view is released before the static icon is set.
        activity.releaseThumbnail(stype);
        ViewGroup.LayoutParams params = stype.getLayoutParams();
        params.height = iconSize;
        params.width = iconSize;
        stype.setLayoutParams(params);
        stype.setScaleType(ScaleType.FIT_CENTER);
        stype.setImageResource(activity.getThumbnailType(fitem, extension));
      }
      
      TextView filename = (TextView)row.findViewById(R.id.sflfilelistcell_filename);
      // The display name wins when non-empty; otherwise the raw name is shown.
      filename.setText((fitem.getDispName().isEmpty()) ? fitem.getName() : fitem.getDispName());
      
      // The name is used as a file path. The text color is one of four values, chosen by whether
      // the entry is selected and whether that path exists on disk.
      File file_ = new File(fitem.getName());
      if (bSelected) {
        if (file_.exists())
          filename.setTextColor(0xFF6200EA);
        else
          filename.setTextColor(0xFFA0A0FF);
      } else {
        if (file_.exists())
          filename.setTextColor(0xFF111111);
        else
          filename.setTextColor(0xFFA00000);
      }
      
    } else {
      // If the entry cannot be read, the cell shows the no-image placeholder and an empty name.
      ImageView stype = (ImageView)row.findViewById(R.id.sflfilelistcell_thumbnail);
      activity.releaseThumbnail(stype);
      stype.setScaleType(ScaleType.CENTER);
      stype.setImageResource(R.drawable.noimage);
      TextView filename = (TextView)row.findViewById(R.id.sflfilelistcell_filename);
      filename.setText("");
    }
    
    return row;
  }
  
  private View buildListRow(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    if (row == null) {
      row = this.inflater.inflate(R.layout.sflfilelistcell, parent, false);
    }
    
    // Backgrounds alternate by position, and position 0 uses the odd-item drawable.
    if (position % 2 == 0)
      row.setBackgroundResource(R.drawable.filelist_odd_item);
    else
      row.setBackgroundResource(R.drawable.filelist_even_item);
    
    if (fileSource != null && ResultCode.MRET_SUCCESS == fileSource.processItem(position, selectedItem)) {
      FileEntryResponse fitem = selectedItem;
      
      boolean bSelected = activity.isSelected(fitem.getName());
      String extension = FileUtils.getFileExtension(fitem.getName());
      
      ImageView status = (ImageView)row.findViewById(R.id.sflfilelistcell_chkbox);
      View button = row.findViewById(R.id.sflfilelistcell_menubtn);
      if (status != null) {
        if (activity.isPasteMenuVisible()) {
          status.setVisibility(View.GONE);
          button.setVisibility(View.GONE);
          button.setTag(null);
        } else if (activity.isEditMode()) {
          status.setVisibility(View.VISIBLE);
          status.setImageResource((bSelected) ? R.drawable.checkbox_check_pop : R.drawable.checkbox_uncheck_pop);
          button.setVisibility(View.GONE);
          button.setTag(null);
        } else {
          status.setVisibility(View.GONE);
          if (activity.isMenuHidden()) {
            button.setVisibility(View.GONE);
            button.setTag(null);
          } else {
            button.setVisibility(View.VISIBLE);
            button.setTag(position);
            button.setOnClickListener(menuClickListener);
          }
        }
      }
      
      ImageView stype = (ImageView)row.findViewById(R.id.sflfilelistcell_thumbnail);
      
      if (fitem.isThumbnail()) {
        activity.loadThumbnail(activity.getUpId(), activity.getOwnerId(), fitem.getName(),
            FileUtils.isAudioFile(fitem.getName()) ? "" : fitem.getMtime(), fitem.getDeadline(), stype);
        
      } else if (null != extension && extension.compareToIgnoreCase("mp3") == 0) {
        boolean bSucc = activity.loadThumbnail(activity.getUpId(), activity.getOwnerId(), fitem.getName(), "", fitem.getDeadline(),
            stype);
        if (true == bSucc && !activity.getUpId().isEmpty()) {
          String lPath = TempFileManager.getInstance().buildTempFileName(activity.getUpId(), fitem.getName(), fitem.getMtime(),
              fitem.getDeadline());
          File lfile = ProxyUrlManager.getInstance().resolveFile(lPath + ".id3");
          if (null != lfile && lfile.exists()) {
            long tdiff = System.currentTimeMillis() - lfile.lastModified();
            if (1800000L < tdiff) { // 30분 이상
              lfile.delete();
            }
          }
        }
      } else if (activity.getUpId().isEmpty() && (FileUtils.isAudioFile(fitem.getName()) || FileUtils.isVideoFile(fitem.getName())
        || FileUtils.isImageFile(fitem.getName()))) {
        activity.loadThumbnail(activity.getUpId(), activity.getOwnerId(), fitem.getName(),
            FileUtils.isAudioFile(fitem.getName()) ? "" : fitem.getMtime(), fitem.getDeadline(), stype);
      } else {
        // List icons are 40 density-independent pixels square, so density 1.5 gives 60 px. They
        // are centered without scaling rather than fitted.
        int iconSize = (int)(((0.0f == density) ? 1.0f : density) * 40);
        
        activity.releaseThumbnail(stype);
        ViewGroup.LayoutParams params = stype.getLayoutParams();
        params.height = iconSize;
        params.width = iconSize;
        stype.setLayoutParams(params);
        stype.setScaleType(ScaleType.CENTER);
        stype.setImageResource(activity.getThumbnailType(fitem, extension));
      }
      
      TextView filename = (TextView)row.findViewById(R.id.sflfilelistcell_filename);
      File file_ = new File(fitem.getName());
      // With a display name, the parent directory of the entry's path is added in parentheses. It
      // comes from the canonical path, or from the raw name if canonicalization throws.
      if (!fitem.getDispName().isEmpty()) {
        filename.setText(fitem.getDispName());
        String parpath_ = fitem.getName();
        if (!parpath_.isEmpty()) {
          filename.append(" (");
          try {
            String cpath = file_.getCanonicalPath();
            filename.append(TextUtil.parentPath(cpath));
          } catch (Exception ex) {
            filename.append(TextUtil.parentPath(parpath_));
          }
          filename.append(")");
        }
        
      } else
        filename.setText(fitem.getName());
      
      if (bSelected) {
        if (file_.exists())
          filename.setTextColor(0xFF6200EA);
        else
          filename.setTextColor(0xFFA0A0FF);
      } else {
        if (file_.exists())
          filename.setTextColor(0xFF111111);
        else
          filename.setTextColor(0xFFA00000);
      }
      
      TextView filesize = (TextView)row.findViewById(R.id.sflfilelistcell_filesize);
      
      // The number shown comes from getDeadline. For directories it is an item count, shown as " -
      // " when negative, so 12 reads "12 Items". For files it is formatted as a size.
      long size = fitem.getDeadline();
      if (FileType.TYPE_DIR == fitem.getState()) {
        if (size < 0)
          filesize.setText(" - ");
        else
          filesize.setText(String.valueOf(size) + " Items");
      } else
        filesize.setText(MediaUtils.formatFileSize(size));
      
      filesize.append(" / ");
      // An empty mtime prints "-", so a directory with count 3 and no mtime reads "3 Items / -".
      // Otherwise the mtime is split into a date part and a time part, each formatted separately.
      if (fitem.getMtime().isEmpty())
        filesize.append("-");
      else {
        String[] dt = TextUtil.splitEightChars(fitem.getMtime());
        filesize.append(TextUtil.formatKoreanDate(dt[0], ",", ".", "."));
        filesize.append("  ");
        filesize.append(TextUtil.formatShortDate(dt[1], ":"));
      }
    } else {
      // A failed read clears the thumbnail, name and size fields.
      ImageView stype = (ImageView)row.findViewById(R.id.sflfilelistcell_thumbnail);
      activity.releaseThumbnail(stype);
      stype.setScaleType(ScaleType.CENTER);
      stype.setImageResource(R.drawable.noimage);
      TextView filename = (TextView)row.findViewById(R.id.sflfilelistcell_filename);
      filename.setText("");
      TextView filesize = (TextView)row.findViewById(R.id.sflfilelistcell_filesize);
      filesize.setText("");
    }
    
    return row;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // GridView parents get grid cells, and every other parent gets list rows.
    if (parent instanceof GridView)
      return buildGridCell(position, convertView, parent);
    return buildListRow(position, convertView, parent);
  }
  
  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    // Clicks outside the source's range, or on entries that cannot be read, do nothing.
    if (fileSource != null && 0 <= position && position < fileSource.getCount()) {
      // A fresh entry is used instead of the shared buffers because it is handed to the activity,
      // which may keep it in its selection.
      FileEntryResponse fitem = new DirectoryEntryResponse();
      if (ResultCode.MRET_SUCCESS == fileSource.processItem(position, fitem)) {
        // In edit mode outside paste mode, a tap toggles selection. In file-open mode it opens the
        // item. Otherwise it opens only when menus are shown and paste mode is off, so in paste
        // mode a plain tap opens nothing.
        if (activity.isEditMode() && !activity.isPasteMenuVisible()) {
          if (activity.isSelected(fitem.getName())) {
            activity.removeSelection(fitem.getName(), fitem);
            notifyDataSetChanged();
          } else {
            activity.addSelection(fitem.getName(), fitem);
            notifyDataSetChanged();
          }
        } else if (activity.isFileOpenMode()) {
          activity.openItem(fitem);
        } else if (!activity.isMenuHidden() && !activity.isPasteMenuVisible()) {
          activity.openItem(fitem);
        }
        
        // The selection title is refreshed after any readable tap, whichever branch ran.
        activity.updateSelectionTitle();
      }
    }
  }
  
  @Override
  public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
    // Returning false leaves the long press unconsumed, so the view's normal handling goes on.
    if (fileSource == null || position < 0 || position >= fileSource.getCount())
      return false;
    
    FileEntryResponse fitem = new DirectoryEntryResponse();
    if (ResultCode.MRET_SUCCESS != fileSource.processItem(position, fitem))
      return false;
    // currentItem is set before the paste-mode check, so it changes even when the long press is
    // then declined. The menu handlers read it.
    this.activity.currentItem = fitem;
    if (fitem == null || activity.isPasteMenuVisible())
      return false;
    // Already in edit mode, the press toggles selection. When edit mode is locked, the press is
    // declined.
    if (activity.isEditMode()) {
      if (activity.isSelected(fitem.getName())) {
        activity.removeSelection(fitem.getName(), fitem);
      } else {
        activity.addSelection(fitem.getName(), fitem);
      }
      activity.updateSelectionTitle();
      notifyDataSetChanged();
      return true;
    } else if (activity.isEditModeLocked()) {
      return false;
    }
    
    // Otherwise the press enters edit mode and toggles the item, which leaves it selected unless
    // it already was.
    activity.setEditMode(true);
    if (activity.isSelected(fitem.getName())) {
      activity.removeSelection(fitem.getName(), fitem);
    } else {
      activity.addSelection(fitem.getName(), fitem);
    }
    
    activity.updateSelectionTitle();
    notifyDataSetChanged();
    return true;
  }
  
  @Override
  public void onScroll(AbsListView view, int first, int visibleitem, int total) {
    // RefreshListTask restores this first visible position after a reload.
    activity.scrollPosition = first;
  }
  
  @Override
  public void onScrollStateChanged(AbsListView listview, int newstate) {
  }
}
