/*
 * List adapter that draws one cell per entry of a plain List of Subtask objects supplied through
 * setList. getView inflates or reuses a sflfilelistpastelistcell row and fills in its thumbnail,
 * name and size. The thumbnail icon comes from the activity's getThumbnailType, which is given the
 * entry itself when it is a DirectoryEntryResponse, or otherwise a shared scratch
 * FileEntryResponse filled from the entry. getItem and getItemId carry no data.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.Subtask;

class PastelistAdapter extends BaseAdapter {
    final SFLBaseExplorerActivity activity;
    
    LayoutInflater inflater = null;
    
    private MessageInfo messageInfo = null;
    /**
     * A raw list expected to hold Subtask elements; null means an empty adapter, because getCount
     * then returns 0.
     */
    private List items = null;
    
    // reused to pick thumbnails for entries that are not directory entries
    private FileEntryResponse fileEntry = new DirectoryEntryResponse();
    
    public void setList(List list) {
        // Stores the reference without copying it; by the usual BaseAdapter contract, the list
        // redraws only after notifyDataSetChanged.
        items = list;
    }
    
    PastelistAdapter(SFLBaseExplorerActivity parent) {
        super();
        this.activity = parent;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public int getCount() {
        return (items == null) ? 0 : items.size();
    }
    
    @Override
    public Object getItem(int position) {
        return null;
    }
    
    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.sflfilelistpastelistcell, parent, false);
        }
        ImageView thumbnail = (ImageView)v.findViewById(R.id.sflfilelistpastelistcell_thumbnail);
        TextView fileName = (TextView)v.findViewById(R.id.sflfilelistpastelistcell_filename);
        TextView fileSize = (TextView)v.findViewById(R.id.sflfilelistpastelistcell_filesize);
        // A position beyond the list or a null entry falls to the blank-cell branches below, which
        // show the noimage background and empty texts.
        if (null != items && position < items.size()) {
            Subtask item = (Subtask)items.get(position);
            if (null != item) {
                String path = item.getName();
                String extension = FileUtils.getFileExtension(path);
                // getDeadline supplies the size value and getState the file type for this entry.
                long size = item.getDeadline();
                
                if (item instanceof DirectoryEntryResponse) {
                    DirectoryEntryResponse itemDir = (DirectoryEntryResponse)item;
                    thumbnail.setImageResource(activity.getThumbnailType(itemDir, extension));
                } else {
                    // The shared fileEntry is overwritten for each such row, so getThumbnailType
                    // sees only the current entry's path, type and size, with share set to false.
                    fileEntry.setPath(path);
                    fileEntry.setFileType(item.getState());
                    fileEntry.setSize(size);
                    fileEntry.setShare(false);
                    thumbnail.setImageResource(activity.getThumbnailType(fileEntry, extension));
                }
                fileName.setText(path);
                if (FileType.TYPE_DIR == item.getState()) {
                    // For directories the size is an item count: a negative value shows " - ",
                    // while 5, for example, shows "5 Items". Other types go through
                    // MediaUtils.formatFileSize.
                    if (size < 0) {
                        fileSize.setText(" - ");
                    } else {
                        fileSize.setText(String.valueOf(size) + " Items");
                    }
                } else {
                    fileSize.setText(MediaUtils.formatFileSize(size));
                }
            } else {
                thumbnail.setImageDrawable(null);
                thumbnail.setBackgroundResource(R.drawable.noimage);
                fileName.setText("");
                fileSize.setText("");
            }
        } else {
            thumbnail.setImageDrawable(null);
            thumbnail.setBackgroundResource(R.drawable.noimage);
            fileName.setText("");
            fileSize.setText("");
        }
        return v;
    }
}
