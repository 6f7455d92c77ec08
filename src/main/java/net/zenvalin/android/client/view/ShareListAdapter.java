/*
 * Serves a paged list of share users to a ListView and holds only a window of loaded rows. items
 * covers list positions from firstIndex onward, loadedCount is the size of that window, and
 * totalCount is the full count last reported. onScroll asks the activity for up to 50 rows just
 * above or just below the window. setPage merges each returned page in, first trimming the cache
 * back to 50 entries on the side away from the new page. createView draws each row from the
 * window, or as a blank placeholder, and binds a ShareCellClickHandler kept as the view tag.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.BaseListAdapter;
import net.zenvalin.response.UserInfo;

class ShareListAdapter extends BaseListAdapter implements AbsListView.OnScrollListener,
    AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
  final SFLShareActivity activity;
  LayoutInflater inflater;
  /**
   * Full row count as last given to setPage; onScroll stops asking for rows below the window once
   * firstIndex plus loadedCount reaches it.
   */
  int totalCount;
  /**
   * List position of items.get(0); stays -1 until the first page arrives.
   */
  int firstIndex;
  /**
   * Stays -1 until the first page, so before any page getItemCount computes -2 and clamps it to 0.
   */
  int loadedCount;
  List items;
  /**
   * True while a page request is outstanding; setPage clears it, so onScroll sends one request at
   * a time.
   */
  boolean loading;

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    return;
  }

  ShareListAdapter(SFLShareActivity parent) {
    inflater = null;
    totalCount = 0;
    firstIndex = 0 - 1;
    loadedCount = 0 - 1;
    items = null;
    loading = false;
    activity = parent;
    inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    return;
  }

  @Override
  public View createView(int position, View convertView, ViewGroup parent) {
    int offset2, offset3;
    UserInfo msg;
    TextView tv2;
    // Index into items for this list position; for example, position 75 with firstIndex 50 reads
    // items.get(25).
    offset3 = (offset2 = position - firstIndex);
    ShareCellClickHandler clickHandler2 = null;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.sflsharelistcell, parent, false);
    } else {
      // A recycled row already carries its handler as the tag; a new row, or one without a tag,
      // gets a fresh handler below.
      clickHandler2 = (ShareCellClickHandler) convertView.getTag();
    }
    if (null == clickHandler2) {
      clickHandler2 = new ShareCellClickHandler(activity);
      convertView.setTag(clickHandler2);
    }
    // Positions outside the loaded window, and null entries, get a blank row with the icons hidden
    // and both buttons gone, so nothing on the row can be clicked.
    if ((items == null) || (offset3 < 0) || (offset3 >= items.size())
        || (null == (msg = (UserInfo) items.get(offset2)))) {
      TextView tv3 = (TextView) convertView.findViewById(R.id.sflsharelistcell_loginid);
      tv3.setText("");
      ImageView ic = (ImageView) convertView.findViewById(R.id.sflsharelistcell_readic);
      ic.setVisibility(View.INVISIBLE);
      ImageView ic2 = (ImageView) convertView.findViewById(R.id.sflsharelistcell_writeic);
      ic2.setVisibility(View.INVISIBLE);
      ImageView ic3 = (ImageView) convertView.findViewById(R.id.sflsharelistcell_dataic);
      ic3.setVisibility(View.INVISIBLE);
      View btnEdit = convertView.findViewById(R.id.sflsharelistcell_editbtn);
      View btnDel = convertView.findViewById(R.id.sflsharelistcell_deletebtn);
      btnEdit.setVisibility(View.GONE);
      btnDel.setVisibility(View.GONE);
      return convertView;
    }
    // Permission flags are single characters in the permission string: 'r' shows the read icon,
    // 'w' the write icon, and 'M' the data icon and the mobile permission in the edit dialog.
    boolean hasReadPerms = msg.getPermission().indexOf('r') >= 0;
    boolean hasWritePerms = msg.getPermission().indexOf('w') >= 0;
    boolean hasPerms = msg.getPermission().indexOf('M') >= 0;
    tv2 = (TextView) convertView.findViewById(R.id.sflsharelistcell_loginid);
    tv2.setText(msg.getUserId());
    tv2.append("(");
    tv2.append(msg.getUserName());
    tv2.append(")");
    ImageView ic = (ImageView) convertView.findViewById(R.id.sflsharelistcell_readic);
    ic.setVisibility(hasReadPerms ? View.VISIBLE : View.INVISIBLE);
    ImageView ic2 = (ImageView) convertView.findViewById(R.id.sflsharelistcell_writeic);
    ic2.setVisibility(hasWritePerms ? View.VISIBLE : View.INVISIBLE);
    ImageView ic3 = (ImageView) convertView.findViewById(R.id.sflsharelistcell_dataic);
    ic3.setVisibility(hasPerms ? View.VISIBLE : View.INVISIBLE);
    View btnEdit = convertView.findViewById(R.id.sflsharelistcell_editbtn);
    View btnDel = convertView.findViewById(R.id.sflsharelistcell_deletebtn);
    // Binding on every draw keeps a recycled handler pointed at this row's user, and bind also
    // clears the handler's busy flag.
    clickHandler2.bind(btnEdit, btnDel, msg.getUserId(), msg.getUserName(), hasReadPerms, hasWritePerms, hasPerms);
    btnEdit.setOnClickListener(clickHandler2);
    btnDel.setOnClickListener(clickHandler2);
    return convertView;
  }

  /**
   * Merges a page that starts at list position startOffset into the window, and a null list
   * empties it. Afterwards loading is cleared so onScroll may request again, and the list is
   * redrawn only when refresh is set.
   */
  void setPage(int startOffset, int pageSize, int totalSize, List list, boolean refresh) {
    int offset2, offset3;
    if (list != null) {
      // First page: the window becomes exactly this page, with loadedCount taken from pageSize
      // rather than from the list's size.
      if (items == null) {
        totalCount = totalSize;
        firstIndex = startOffset;
        loadedCount = pageSize;
        items = list;
      } else {
        // Keep at most 50 cached entries, dropping the side away from the new page
        if (items.size() > 50) {
          // Example: 80 cached rows give 30 to drop; a page above the window removes indices 50 to
          // 79 from the end, while any other page removes the first 30 and moves firstIndex
          // forward by 30.
          offset2 = items.size() - 50;
          if (startOffset < firstIndex) {
            for (offset3 = 0; offset3 < offset2; offset3++) {
              items.remove(50);
            }
            loadedCount -= offset2;
          } else {
            for (offset3 = 0; offset3 < offset2; offset3++) {
              items.remove(0);
            }
            firstIndex += offset2;
          }
        }
        // A page before the window is put in front and becomes the new start, a page at the same
        // start replaces the window, and any later page is appended as it is.
        if (startOffset < firstIndex) {
          list.addAll(items);
          items = list;
          firstIndex = startOffset;
          loadedCount = items.size();
        } else if (startOffset == firstIndex) {
          items = list;
          firstIndex = startOffset;
          loadedCount = items.size();
        } else {
          items.addAll(list);
          loadedCount = items.size();
        }
        totalCount = totalSize;
      }
    } else {
      // firstIndex is left as it was, so getItemCount then returns firstIndex, or 0 if that is
      // negative.
      totalCount = 0;
      loadedCount = 0;
      items = null;
    }
    onItemsUpdated();
    loading = false;
    if (refresh) {
      notifyDataSetChanged();
    }
    return;
  }

  
  public void bindListView(ListView list) {
    super.bindListView(list);
    if (list != null) {
      list.setAdapter(this);
      list.setOnItemClickListener(this);
      list.setOnScrollListener(this);
      list.setOnItemLongClickListener(this);
    }
    return;
  }


  @Override
  public Object getItemAt(int position) {
    int offset2 = position - firstIndex;
    Object retObj = null;
    if ((items != null) && (offset2 >= 0) && (offset2 < items.size())) {
      retObj = items.get(offset2);
    }
    return retObj;
  }


  @Override
  public int getItemCount() {
    // Counts every position up to the end of the loaded window, so rows above firstIndex exist as
    // placeholders; for example, firstIndex 100 with 50 loaded gives 150 rows, and rows past the
    // window are not counted until they are loaded.
    int retSize = firstIndex + loadedCount;
    if (retSize < 0) {
      retSize = 0;
    }
    return retSize;
  }


  @Override
  public long getItemIdAt(int position) {
    return position;
  }


  int getFirstIndex() {
    return firstIndex;
  }


  int getLoadedCount() {
    return loadedCount;
  }


  void clearItems() {
    items = null;
  }


  @Override
  public void onItemClick(AdapterView adapter, View view, int position, long id) {
    int offset2 = position - firstIndex;
    if ((items == null) || (offset2 < 0) || (offset2 >= items.size())) {
      return;
    }
    return;
  }


  @Override
  public boolean onItemLongClick(AdapterView adapter, View view, int position, long id) {
    int offset2 = position - firstIndex;
    if ((items == null) || (offset2 < 0) || (offset2 >= items.size())) {
      return false;
    }
    UserInfo selItem = (UserInfo) items.get(offset2);
    return false;
  }


  @Override
  public void onScroll(AbsListView lv, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // numExists holds loadedCount as it was when this call began.
    int preloadSize, blockSize, numExists = loadedCount;
    // A callback with no visible rows at the top, such as one for an empty list, triggers nothing.
    if ((firstVisibleItem == 0) && (0 == visibleItemCount)) {
      return;
    }
    // When a visible position lies above the window, the list calls setAnchorPosition with
    // firstIndex and requests up to 50 rows ending just before it.
    if ((firstIndex > 0) && (firstVisibleItem < firstIndex)) {
      setAnchorPosition(firstIndex);
      // loading is set before the request so that repeated scroll callbacks do not send duplicates
      // until setPage clears it.
      if (!loading) {
        loading = true;
        // Example: firstIndex 120 requests rows 70..119, while firstIndex 30 gives blockSize 30
        // and requests rows 0..29.
        blockSize = (firstIndex >= (preloadSize = 50) ? preloadSize
            : firstIndex);
        activity.startTransfer(firstIndex - blockSize, blockSize);
      }
    } else if ((firstIndex + numExists < totalCount)
        && (firstVisibleItem + visibleItemCount >= getItemCount()) && (!loading)) {
      loading = true;
      activity.startTransfer(firstIndex + numExists, 50);
    }
    return;
  }
}
