/*
 * Shows a sliding window of search results for picking a user and requests more pages as the list
 * scrolls. items holds the loaded rows starting at list position startIndex. Rows before the
 * window are counted but drawn blank. onScroll asks the activity for the adjacent page of up to
 * 100 rows, and the activity hands the page back through updateItems, which trims and merges the
 * window. A long click either returns the user to the caller or opens a share dialog wired to the
 * shared ShareAddClickListener.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.BaseListAdapter;
import net.zenvalin.android.client.common.ShareEditDialog;
import net.zenvalin.response.UserInfo;

class UserListAdapter extends BaseListAdapter implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    
    
    final SFLPickUserActivity activity;
    LayoutInflater inflater = null;

    int totalCount = 0;
    /**
     * startIndex is the list position of items.get(0). The initial -1 values for startIndex and
     * loadedCount mean nothing is loaded, and getCount turns that into 0.
     */
    int startIndex = -1;
    int loadedCount = -1;
    List<UserInfo> items = null;
    /**
     * This flag is set when a page request is sent and cleared in updateItems, so scrolling sends
     * at most one request at a time.
     */
    boolean loading = false;

    /**
     * One listener is reused for every dialog, and setTarget retargets it on each long click.
     */
    ShareAddClickListener addClickListener = new ShareAddClickListener(this);
    
    
    UserListAdapter(SFLPickUserActivity activity) { 
        super();
        this.activity = activity;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rtn = convertView;

        if (rtn == null) {
            rtn = inflater.inflate(R.layout.sflshareadduserlistcell, parent, false);
        }
        
        // Positions outside the loaded window fall through to blank text, including those before
        // startIndex that getCount still counts.
        int index = position - startIndex;
        if (items != null && index >= 0 && index < items.size()) {
            UserInfo info = items.get(index);
            if (info != null) {
                ((TextView)rtn.findViewById(R.id.sflshareadduserlistcell_loginid)).setText(info.getUserId());
                ((TextView)rtn.findViewById(R.id.sflshareadduserlistcell_username)).setText(info.getUserName());
                return rtn;
            }
        }

        // 아직 로드되지 않은 위치는 빈 값으로 표시한다.
        ((TextView)rtn.findViewById(R.id.sflshareadduserlistcell_loginid)).setText("");
        ((TextView)rtn.findViewById(R.id.sflshareadduserlistcell_username)).setText("");

        return rtn;
    }
    
    
    /**
     * An incoming page whose start lies after the window is appended directly behind the current
     * items, whatever its start value.
     */
    void updateItems(int start, int count, int totalCount, List<UserInfo> items, boolean force) {

        if (items != null) {
            if (this.items == null) {
                this.totalCount = totalCount;
                this.startIndex = start;
                this.loadedCount = count;
                this.items = items;
            } else {
                // Trims the current window to 100 items on the side away from the incoming page
                // before merging. Example: with a window at 0 holding 150 and a page at 150, 50
                // rows are dropped from the front and startIndex becomes 50. After appending 100
                // rows, the window covers positions 50 to 249.
                if (this.items.size() > 100) {
                    int clear = this.items.size() - 100;
                    if (start < this.startIndex) {
                        // 요청한 데이터가 현재 데이터보다 적은 index에 위치하는 경우 뒤쪽을 잘라낸다.
                        for (int i = 0; i < clear; i++) {
                            this.items.remove(100);
                        }
                        this.loadedCount -= clear;
                    } else {
                        // 현재 데이터가 요청한 데이터보다 적은 index에 위치하는 경우 앞쪽을 잘라낸다.
                        for (int i = 0; i < clear; i++) {
                            this.items.remove(0);
                        }
                        this.startIndex += clear;
                    }
                }
                if (start < this.startIndex) {
                    // The incoming list itself is extended with the old window and becomes the new
                    // window.
                    items.addAll(this.items);
                    this.items = items;
                    this.startIndex = start;
                    this.loadedCount = this.items.size();
                } else if (start == this.startIndex) {
                    this.items = items;
                    this.startIndex = start;
                    this.loadedCount = this.items.size();
                } else {
                    this.items.addAll(items);
                    this.loadedCount = this.items.size();
                }
                this.totalCount = totalCount;
            }
        } else {
            // A null page empties the window but leaves startIndex as it was, so getCount then
            // reports startIndex, or 0 if it is negative.
            this.totalCount = 0;
            this.loadedCount = 0;
            this.items = null;
        }
        onItemsUpdated();

        // Cleared after every update, including an empty one, so the next scroll can request
        // again.
        loading = false;
        
        // Without force, the list view is not notified by this method.
        if (force) {
            notifyDataSetChanged();
        }
    }
    

    public void setListView(ListView listView) {
        super.setListView(listView);
        if (listView != null) {
            listView.setAdapter(this);
            listView.setOnItemClickListener(this);
            listView.setOnScrollListener(this);
            listView.setOnItemLongClickListener(this);
        }
    }

    
    @Override
    public Object getItem(int position) {

        UserInfo info = null;
        int index = position - startIndex;
        if (items != null && index >= 0 && index < items.size()) {
            info = items.get(index);
        }
        return info;
    }

    
    @Override
    public int getCount() {
        // Example: startIndex 50 with 200 loaded gives 250 rows. The initial -1 and -1 sum to -2,
        // which is clamped to 0.
        int count = startIndex + loadedCount;
        return (count < 0) ? 0 : count;
    }

    
    @Override
    public long getItemId(int position) {
        return (long)position;
    }

    
    /**
     * The loading flag is not reset here.
     */
    void clear() {
        totalCount = 0;
        startIndex = -1;
        loadedCount = -1;
        items = null;
    }
    

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {

        int index = position - startIndex;
        if (items != null && index >= 0 && index < items.size()) {
            // 단순 클릭 시에는 별도로 처리하지 않는다.
        }

    }

    
    @Override
    public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {

        boolean rtn = true;

        UserInfo info = null;
        int index = position - startIndex;
        if (items != null && index >= 0 && index < items.size()) {
            info = items.get(index);

            // In pick-user mode a long click returns the UserInfo to the caller with result 1 and
            // closes the activity instead of opening the share dialog.
            if (ShareMode.PICKUSER == activity.shareMode) {
                Intent intent = new Intent();
                intent.putExtra("USERINFO", info);
                activity.setResult(1, intent);
                activity.finish();
            } else {
                // Comparing with the stored user id blocks sharing with oneself. Returning false
                // reports the long click as unhandled.
                if (AppPrefs.getInstance().getUserId().equals(info.getUserId())) {
                    // 자기 자신을 추가하는 것인 경우는 불가능하다.
                    Resources res = activity.getResources();
                    activity.showAlert(res.getString(R.string.notify), 
                            res.getString(R.string.shareadd_self_add_fail_msg_f, info.getUserId()),
                            0, true);
                    rtn = false;
                } else {
                    ShareEditDialog shareDialog = new ShareEditDialog(activity);
                    // The mobile permission option is hidden when the activity is not on a mobile
                    // network.
                    shareDialog.hideMobilePermission(!activity.mobileNetwork);
                    addClickListener.setTarget(activity.sharePath, info.getUserId(), shareDialog);
                    shareDialog.setTitleText(info.getUserId() + "(" + info.getUserName() + ")")
                       .setContentsText(activity.sharePath)
                       .setRightClickListener(addClickListener)
                       .show();
                }
            }
        } else {
            rtn = false;
        }
        return rtn;
    }
    
    
    @Override
    public void onScroll(AbsListView absList, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        int length = 100;
        int loaded = loadedCount;

        // A call with both the first visible position and the visible count at 0 is skipped.
        if (firstVisibleItem != 0 || visibleItemCount != 0) {

            //  이전 리스트 (scrolldown) 선로딩
            if (startIndex > 0 && firstVisibleItem < startIndex) {
                setLoadingPosition(startIndex);
                if (loading == false) {
                    loading = true;

                    if (startIndex < length) {
                        length = startIndex;
                    }

                    activity.startSearch(startIndex - length, length, activity.queryBy, activity.queryKeyword);
                }

            //  다음 리스트 (scrollup) 선로딩
            } else if (startIndex + loaded < totalCount) {
                // Once the last visible row reaches the end of the counted rows, the next 100 rows
                // from startIndex + loadedCount are requested.
                if (firstVisibleItem + visibleItemCount >= getCount()) {
                    if (loading == false) {
                        loading = true;


                        activity.startSearch(loaded + startIndex, length, activity.queryBy, activity.queryKeyword);
                    }
                }
            }
        } 
    }

    
    @Override
    public void onScrollStateChanged(AbsListView absList, int scrollState) {
    }
    
}
