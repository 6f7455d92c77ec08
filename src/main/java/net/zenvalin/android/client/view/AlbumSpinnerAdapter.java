/*
 * Feeds album entries from a TransferHandler into a Spinner and reloads the activity's file list
 * when the user picks an album. setContent installs a new handler and preselects the row whose
 * name matches the activity's albumId. getCount, getItem and getView read rows from that handler
 * by index, and onItemSelected writes the chosen name back to activity.albumId. Every row read
 * goes through the one shared itemHolder, so a returned item holds its values only until the next
 * read. setSpinner must bind a Spinner before the adapter can drive one.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.TransferHandler;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;

/**
 * 音乐专辑分类下拉框列表适配器
 * 
 *
 */
class AlbumSpinnerAdapter extends BaseAdapter implements AdapterView.OnItemSelectedListener {
    /**
     * 创建一个新实例 AlbumSpinnerAdapter.
     */
    protected AlbumSpinnerAdapter(SFLLocalContentListActivity context) {
        activity = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            // Density stays 0.0 if reading the display metrics throws, because the exception is
            // swallowed and construction still completes.
            density = displayMetrics.density;
        } catch (Exception ignored) {
        }
    }

    /**
     * 方法: releaseContent
     */
    public void releaseContent() {
        if (contentList != null) {
            contentList.finish();
            contentList = null;
        }
    }

    /**
     * 方法: setSpinner 设置默认显示列表
     * 
     * @param group 默认显示列表
     * @param forceBind 是否强制绑定spinner控件
     */
    public void setSpinner(ViewGroup group, boolean forceBind) {
        // Rebinding happens when the group changes, when it is null (which only clears the field),
        // or when forceBind asks for it, so passing the same Spinner again without forceBind does
        // nothing.
        if ((group == null) || (group != spinner) || forceBind) {
            spinner = group;
            // Only a real Spinner gets this adapter and selection listener; any other ViewGroup is
            // stored but left unbound.
            if ((spinner != null) && ((spinner instanceof Spinner))) {
                Spinner spinnerView = (Spinner) spinner;
                spinnerView.setAdapter(this);
                spinnerView.setOnItemSelectedListener(this);
            }
        }
    }

    /**
     * 方法: setContent 设置内容
     * 
     * @param handler 文件处理处理器
     */
    void setContent(TransferHandler handler) {
        if (handler != null) {
            // The previous handler is finished before it is replaced; a null handler leaves the
            // current content and views untouched.
            if (contentList != null) {
                contentList.finish();
                contentList = null;
            }
            contentList = handler;
            if ((activity.albumId != null) && (contentList != null) && (spinner != null)) {
                FileEntryResponse entry = new DirectoryEntryResponse();
                // Linear scan for the entry whose name equals albumId; the first match becomes the
                // Spinner selection and ends the loop, e.g. names [Pop, Rock, Rock] with albumId
                // Rock selects index 1.
                for (int i = 0; i < contentList.getCount(); i++) {
                    if ((ResultCode.MRET_SUCCESS == contentList.processItem(i, entry))
                            && (entry.getName().equals(activity.albumId))) {
                        ((Spinner) spinner).setSelection(i);
                        break;
                    }
                }
            }
            // The file list model is rebuilt and the Spinner redrawn after the selection step,
            // whether or not a match was found.
            activity.initFileListModel();
            notifyDataSetChanged();
        }
    }

    /**
     * 方法: getCount 获取档案条数
     * 
     * @return 文件列表条数
     */
    @Override
    public int getCount() {
        if (contentList == null) {
            return 0;
        }
        return contentList.getCount();
    }

    /**
     * 方法: getItem 获取文件条目
     * 
     * @param position 获取文件索引
     * @return 文件条目对象
     */
    @Override
    public Object getItem(int position) {
        // A missing handler or a failed read resets the shared holder to an empty directory entry
        // instead of returning null, so callers get a non-null object.
        if (contentList == null || ResultCode.MRET_SUCCESS != contentList.processItem(position, itemHolder)) {
            itemHolder.setFileType(FileType.TYPE_DIR);
            itemHolder.setDispName("");
            itemHolder.setPath("");
            itemHolder.setSize(0);
        }
        return itemHolder;
    }

    /**
     * 方法: getItemId 获取条目ID
     * 
     * @param index 获取文件索引
     * @return 条目ID
     */
    @Override
    public long getItemId(int index) {
        return index;
    }

    /**
     * 方法: getView 获取自定义View
     * 
     * @param index 条目索引
     * @param convertView 可复用的View
     * @param parent 父容器
     * @return getView对象
     */
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        View cellView = convertView;
        if (cellView == null) {
            cellView = inflater.inflate(R.layout.sflfilelist_albumlist_cell, null);
        }

        // A failed read blanks a reused cell so it does not keep the text of an earlier row.
        if (contentList == null || ResultCode.MRET_SUCCESS != contentList.processItem(index, itemHolder)) {
            ((TextView) cellView).setText("");
        } else {
            FileEntryResponse entry = itemHolder;
            TextView textView = (TextView) cellView;

            String text;
            // The display name wins unless it is empty; a deadline of zero or more is appended,
            // e.g. name Rock with deadline 5 shows "Rock [5]", while a negative deadline shows
            // just "Rock".
            if (entry.getDispName().isEmpty()) {
                text = entry.getName();
            } else {
                text = entry.getDispName();
            }
            textView.setText(text);
            long deadLine = entry.getDeadline();
            if (deadLine >= 0L) {
                textView.append(" [" + deadLine + "]");
            }
        }
        return cellView;
    }

    /** 给spinner绑定select和deselect时的响应事件 */
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        FileEntryResponse entry = (FileEntryResponse) getItem(position);
        // Only directory-state entries count as albums; the chosen name goes into albumId and the
        // list reloads with the current sort settings, passing false as processItem's first
        // argument.
        if (entry != null && FileType.TYPE_DIR == entry.getState()) {
            activity.albumId = entry.getName();
            activity.processItem(false, activity.getSelectedSortBy(), activity.isSelectedSortOrderAsc());
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }

    final SFLLocalContentListActivity activity;
    /** 文件条目 */
    FileEntryResponse itemHolder = new DirectoryEntryResponse();
    LayoutInflater inflater = null;
    float density = 0.0F;
    ViewGroup spinner = null;
    TransferHandler contentList = null;
}
