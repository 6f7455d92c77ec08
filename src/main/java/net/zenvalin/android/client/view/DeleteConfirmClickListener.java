package net.zenvalin.android.client.view;

import android.content.DialogInterface;

class DeleteConfirmClickListener implements DialogInterface.OnClickListener {
  
  final DeleteFileHandler handler;
  
  DeleteConfirmClickListener(DeleteFileHandler deleteHandler) {
    handler = deleteHandler;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int whichButton) {
    handler.activity.deleteItem(handler.activity.currentItem);
  }
}
