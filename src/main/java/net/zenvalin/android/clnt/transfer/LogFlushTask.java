package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;

import net.zenvalin.android.clnt.R;

/**
 * Shows the transfer-done notice, notification and dialog for a {@link TransferTask},
 * using its result log as the message.
 * <p>The destination address and directory are captured when this runnable is created.
 */
class LogFlushTask
        implements Runnable
{
    final TransferTask task;
    String destAddress;
    String destDirectory;

    LogFlushTask(final TransferTask _parent)
    {
        this.task = _parent;
        // Both values are copied here, so the notice shows what the task held when this runnable
        // was created, even if the task's fields change before it runs.
        this.destAddress = task.dstKey;
        this.destDirectory = task.destDirectory;
    }

    @Override
    public void run()
    {
        // With no host context, nothing is shown at all: no notice, no notification and no dialog.
        if (this.task.getHost().getContext() != null)
        {
            this.task.getHost().showNotice(destAddress, destDirectory);

            // The result log is read when this runs, not at creation. The dialog renders the
            // message as HTML with the log escaped, so markup in the log shows as text.
            final String msgString = this.task.getHost().getContext().getResources().getString(R.string.transferdone_msg_f, this.task.resultLog.toString());
            this.task.showNotification(this.task.getHost().getContext(), this.task.getHost().getContext(), this.task.getHost().getContext().getResources()
                    .getString(R.string.transferdone), msgString, true);

            new AlertDialog.Builder(this.task.getHost().getContext())
                    .setTitle(R.string.transferdone)
                    .setMessage(Html.fromHtml(this.task.getHost().getContext().getResources().getString(R.string.transferdone_msg_f, TextUtils.htmlEncode(this.task.resultLog.toString()))))
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }
}
