package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;

import net.zenvalin.android.clnt.R;

/**
 * Shows the transfer-done notice, notification and dialog for a {@link TransferTask},
 * using its source file path as the message.
 */
class CompleteNotifyTask
        implements Runnable
{
    final TransferTask task;

    CompleteNotifyTask(final TransferTask _parent)
    {
        this.task = _parent;
    }

    @Override
    public void run()
    {
        // With no host context, nothing is shown at all.
        if (this.task.getHost().getContext() != null)
        {
            // The destination device's key, as the file lists name themselves, is read when this
            // runs, unlike LogFlushTask, which copies it at creation.
            this.task.getHost().showNotice(task.dstKey, task.destDirectory);

            // The dialog renders the message as HTML with the path escaped, so markup in the path
            // shows as text.
            final String msgString = this.task.getHost().getContext().getResources().getString(R.string.transferdone_msg_f, this.task.sourceFilePath);
            this.task.showNotification(this.task.getHost().getContext(), this.task.getHost().getContext(), this.task.getHost().getContext().getResources()
                    .getString(R.string.transferdone), msgString, true);

            new AlertDialog.Builder(this.task.getHost().getContext())
                    .setTitle(R.string.transferdone)
                    .setMessage(Html.fromHtml(this.task.getHost().getContext().getResources().getString(R.string.transferdone_msg_f, TextUtils.htmlEncode(this.task.sourceFilePath))))
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }
}
