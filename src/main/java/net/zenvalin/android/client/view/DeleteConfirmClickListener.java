/*
 * Positive-button listener for the single-file delete confirmation that DeleteFileHandler builds.
 * It reads the activity's currentItem when the button is pressed and passes it on with a false
 * flag.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class DeleteConfirmClickListener implements DialogInterface.OnClickListener {
  
  final DeleteFileHandler handler;
  
  DeleteConfirmClickListener(DeleteFileHandler deleteHandler) {
    handler = deleteHandler;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int whichButton) {
    // The single entry goes through the same background delete as a multi-selection.
    java.util.List<net.zenvalin.response.FileEntryResponse> items = new java.util.LinkedList<net.zenvalin.response.FileEntryResponse>();
    items.add(handler.activity.currentItem);
    handler.activity.processListInBackground(items, false);
  }
}
