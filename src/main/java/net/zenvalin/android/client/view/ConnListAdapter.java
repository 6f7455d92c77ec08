package net.zenvalin.android.client.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.zenvalin.android.client.common.StoredEntry;

/**
 * One row per connection the file server reports (name, then description).
 */
class ConnListAdapter extends BaseAdapter {

    final SFLConnListActivity activity;
    private final LayoutInflater inflater;
    private StoredEntry[] items = new StoredEntry[0];

    ConnListAdapter(SFLConnListActivity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    /**
     * Replaces the rows; null clears them.
     */
    void setItems(StoredEntry[] entries) {
        items = (null == entries) ? new StoredEntry[0] : entries;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return (position >= 0 && position < items.length) ? items[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (null == row) {
            row = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        StoredEntry entry = (StoredEntry) getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(null == entry ? "" : entry.name);
        ((TextView) row.findViewById(android.R.id.text2)).setText(null == entry ? "" : entry.description);
        return row;
    }
}
