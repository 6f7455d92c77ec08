/*
 * Click listener for the per-row menu button. It reads the row position from the button's tag,
 * fetches that entry from the adapter's current source into a new object, and hands it to the
 * activity for processing.
 */
package net.zenvalin.android.client.view;

import android.view.View;
import android.view.View.OnClickListener;

import app.archive.ResultCode;
import net.zenvalin.android.response.DirectoryEntryResponse;

class MenuButtonClickListener implements OnClickListener {
  
  final LocalContentListAdapter adapter;
  
  MenuButtonClickListener(LocalContentListAdapter listAdapter) {
    this.adapter = listAdapter;
  }
  
  @Override
  public void onClick(View view) {
    if (view != null) {
      try {
        // A null tag means the button was hidden. A tag that is not an Integer, or any exception
        // during the lookup, is swallowed and the click does nothing.
        Integer pos = (Integer)view.getTag();
        if (pos != null && adapter.fileSource != null) {
          DirectoryEntryResponse openitem = new DirectoryEntryResponse();
          if (ResultCode.MRET_SUCCESS == adapter.fileSource.processItem(pos.intValue(), openitem))
            adapter.activity.addItemToProcess(openitem);
        }
      } catch (Exception ex) {}
    }
  }
}
