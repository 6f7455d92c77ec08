/*
 * Handles a retry button: it reads the task and subtask ids that getView stored as tags, returns
 * if either tag or the adapter's session is missing, and otherwise hands them with the adapter's
 * task name, flags, session and the adapter itself to activity.showRetryDialog.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.DownloadManager;

class SendSubtaskRetryClickListener implements View.OnClickListener {
    final SendSubtaskListAdapter owner;


    SendSubtaskRetryClickListener(SendSubtaskListAdapter owner)
    {
        this.owner = owner;
    }


    public void onClick(View v)
    {
        Integer idObj = (Integer)v.getTag(R.string.key_taskid);
        Integer resultObj = (Integer)v.getTag(R.string.key_subtaskid);
        DownloadManager session = this.owner.taskState.session;

        if ((null == idObj) || (null == resultObj) || (null == session))
            return;

        session.newInfo();
        String name = this.owner.taskState.taskName;
        int taskFlags = this.owner.taskState.flags;

        this.owner.activity.showRetryDialog(idObj, resultObj, name, taskFlags, session, this.owner);
    }
}
