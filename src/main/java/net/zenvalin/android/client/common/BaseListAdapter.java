package net.zenvalin.android.client.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Base of the paged list adapters. A subclass either overrides the BaseAdapter methods itself or
 * the hooks they call: createView, getItemAt, getItemCount and getItemIdAt.
 * <p>
 * The adapters show a window of a longer list and load the page before or after it as the user
 * scrolls. Before a page is put in front of the window, the row to keep in place is marked
 * (setAnchorPosition); once the new items are in (onItemsUpdated or restoreAnchorPosition), the
 * list is scrolled back so that row stands where it stood. While that happens
 * isRestoringPosition is true, so the scroll callbacks can ignore the move.
 */
public abstract class BaseListAdapter extends BaseAdapter {

    /** the list this adapter feeds, or null */
    protected AbsListView listView = null;

    private int anchorPosition = -1;
    private int anchorTop = 0;
    private boolean restoring = false;

    //------------------------------------------------------------------------------------------------
    // the hooks

    /** The row view of a position (the default keeps convertView). */
    public View createView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }

    /** The item at a position, null for a row not loaded (the default has no items). */
    public Object getItemAt(int position) {
        return null;
    }

    /** The number of rows (the default has none). */
    public int getItemCount() {
        return 0;
    }

    /** The id of the row at a position (the default is the position). */
    public long getItemIdAt(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return getItemCount();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return getItemIdAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    //------------------------------------------------------------------------------------------------
    // the list

    /** Remembers the list (a ListView or GridView) this adapter feeds. */
    public void attachToView(ViewGroup view) {
        listView = (view instanceof AbsListView) ? (AbsListView) view : null;
    }

    public void bindListView(ListView list) {
        attachToView(list);
    }

    public void setListView(ListView list) {
        attachToView(list);
    }

    public void attachListView(ListView list) {
        attachToView(list);
    }

    public AbsListView getListView() {
        return listView;
    }

    //------------------------------------------------------------------------------------------------
    // the anchor

    /** Marks the row at position to stay where it is when items are put in front of it. */
    public void setAnchorPosition(int position) {
        anchorPosition = position;
        anchorTop = 0;
        if (listView != null && position >= 0) {
            View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
            if (row != null) {
                anchorTop = row.getTop();
            }
        }
    }

    /** See setAnchorPosition. */
    public void setLoadingPosition(int position) {
        setAnchorPosition(position);
    }

    /** See setAnchorPosition. */
    public void keepPosition(int position) {
        setAnchorPosition(position);
    }

    /** Called once new items are in: scrolls back to the anchor, if one is marked. */
    public void onItemsUpdated() {
        restoreAnchorPosition();
    }

    /** See onItemsUpdated. */
    public void onItemsChanged() {
        restoreAnchorPosition();
    }

    public boolean isRestoringPosition() {
        return restoring;
    }

    /**
     * Scrolls the list so the anchored row stands where it stood, after the pending redraw. The
     * anchor is used once.
     */
    public void restoreAnchorPosition() {
        if (anchorPosition < 0 || listView == null) {
            anchorPosition = -1;
            return;
        }
        int position = anchorPosition;
        anchorPosition = -1;
        restoring = true;
        listView.post(new AnchorRestoreTask(this, position, anchorTop));
    }

    /** Moves the list to the anchor; runs on the list's thread. */
    void moveToAnchor(int position, int top) {
        AbsListView list = listView;
        if (list == null) {
            restoring = false;
            return;
        }
        if (position < getCount()) {
            if (list instanceof ListView) {
                ((ListView) list).setSelectionFromTop(position, top);
            } else {
                list.setSelection(position);
            }
        }
        // the scroll callbacks of this move come with the next layout
        list.post(new AnchorRestoreTask(this, -1, 0));
    }

    void endRestoring() {
        restoring = false;
    }
}
