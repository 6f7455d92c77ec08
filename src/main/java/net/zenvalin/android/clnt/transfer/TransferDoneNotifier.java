/*
 * Runnable that announces a finished transfer. It shows a notice with the file's parent path,
 * posts a notification and opens a dialog with only an OK button that names the file.
 */
package net.zenvalin.android.clnt.transfer;

import android.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;

class TransferDoneNotifier implements Runnable {

    final TransferJob owner;

    TransferDoneNotifier(TransferJob owner) {
        this.owner = owner;
    }

    @Override public void run() {
        // Nothing is shown when the host has no context.
        if (owner.getHost().getContext() == null) { return; }
        owner.getHost().showNotice("", TextUtil.parentPath(owner.filePath));
        final String bodyMessage = owner.getHost().getContext().getResources().getString(R.string.transferdone_msg_f, owner.filePath);
        owner.showNotification(owner.getHost().getContext(), owner.getHost().getContext(),
                owner.getHost().getContext().getResources().getString(R.string.transferdone),
                bodyMessage, true);
        // The dialog text is parsed by Html.fromHtml, so the path is HTML-escaped before it is
        // formatted in; the notification uses the raw path.
        new AlertDialog.Builder(owner.getHost().getContext())
                .setTitle(R.string.transferdone).setMessage(Html.fromHtml(owner.getHost().getContext().getResources().getString(R.string.transferdone_msg_f, TextUtils.htmlEncode(owner.filePath))))
                .setPositiveButton(R.string.ok, null).show();
    }
}
