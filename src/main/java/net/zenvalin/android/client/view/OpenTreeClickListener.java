/*
 * Dialog button handler that launches the system folder picker (ACTION_OPEN_DOCUMENT_TREE) for a
 * result with request code 7001, at most once per listener instance.
 */
package net.zenvalin.android.client.view;

import android.content.DialogInterface;
import android.content.Intent;

class OpenTreeClickListener implements DialogInterface.OnClickListener {
    final SFLBaseActivity activity;
    boolean opened;
    
    OpenTreeClickListener(SFLBaseActivity parent) {
        this.activity = parent;
        this.opened = false;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!opened) {
            opened = true;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            try {
                activity.startActivityForResult(intent, 7001);
                // Set only after startActivityForResult returns without throwing; on an exception
                // opened stays true, so later clicks do nothing.
                activity.permissionPending = true;
            } catch (Exception e) {
                
            }
        }
    }
}
