/*
 * Runnable that shows a long toast from the fail_dst_noexist_msg_f format, filled with the owning
 * TransferThread's selectedPath via TextUtil.nonNullOrDefault. It does nothing when the owner has
 * no context.
 */
package net.zenvalin.android.clnt.transfer;

import android.widget.Toast;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;

class DstMissingToast implements Runnable {
    final TransferThread owner;

    DstMissingToast(TransferThread outer) {
        owner = outer;
    }

    @Override
    public void run() {
        if (owner.context != null) {
            // Toast.makeText needs a thread with a Looper, so this runnable has to be posted to
            // such a thread, for example the main thread.
            Toast.makeText(owner.context, owner.context.getString(R.string.fail_dst_noexist_msg_f, TextUtil.nonNullOrDefault(owner.selectedPath, "", false)), Toast.LENGTH_LONG).show();
        }
    }
}
