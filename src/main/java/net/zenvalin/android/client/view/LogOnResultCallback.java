/*
 * Forwards a selection made in a UserDevListDialog, with its display text, id, pin and connection
 * description, unchanged to the activity's own onSelected, so the activity serves as the dialog's
 * listener through this small adapter.
 */
package net.zenvalin.android.client.view;

import net.zenvalin.android.client.common.SelectionListener;
import net.zenvalin.android.client.common.UserDevListDialog;

    class LogOnResultCallback implements SelectionListener {
        final SFLBaseLogOnActivity activity;

        LogOnResultCallback(SFLBaseLogOnActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSelected(UserDevListDialog dialog, String displayText, String id, String pin, String connDesc) {
            activity.onSelected(dialog, displayText, id, pin, connDesc);
        }
    }
