/*
 * Dialog button listener that hands a captured list of entries to the activity's background
 * processing, together with a flag held in a shared BooleanHolder.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

import java.util.List;

import net.zenvalin.store.BooleanHolder;

class ConfirmSelectionListener implements DialogInterface.OnClickListener {
  final SFLLocalContentListActivity activity;
  private final List selectedItems;
  private final BooleanHolder selection;
  
  ConfirmSelectionListener(SFLLocalContentListActivity activity, List list, BooleanHolder holder) {
    this.activity = activity;
    selectedItems = list;
    selection = holder;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The flag is read when the button is clicked, not when the listener is built, so a change
    // made to the holder while the dialog was open is honored.
    activity.processListInBackground(selectedItems, selection.flag);
  }
}
