/*
 * Handles taps on a result row's menu button: the adapter stores the entry in the button's tag,
 * and this listener passes it to the activity's onDirectoryEntered.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import net.zenvalin.android.response.DirectoryEntryResponse;

class FileItemClickListener implements View.OnClickListener {
    final SearchResultListAdapter adapter;

    FileItemClickListener(SearchResultListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        if(null != v) {
            try {
                // Any exception here, such as a tag that is not a DirectoryEntryResponse, is
                // swallowed and the tap does nothing; a null tag, set while the button is hidden,
                // is skipped too.
                DirectoryEntryResponse tag = (DirectoryEntryResponse) v.getTag();
                if (null != tag) {
                    adapter.activity.onDirectoryEntered(tag);
                }
            } catch (Exception ignored) {
            }
        }
    }
}
