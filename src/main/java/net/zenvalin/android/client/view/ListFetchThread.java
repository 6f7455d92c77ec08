/*
 * Worker thread that fetches the received-message list through the client session and posts a
 * ListLoadTask to the activity's handler, so the UI thread applies the result.
 */
package net.zenvalin.android.client.view;

import java.util.ArrayList;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.ClientSession;

class ListFetchThread extends Thread {
    final SFLRecvMsgListActivity activity;

    ListFetchThread(final SFLRecvMsgListActivity parent) {
        activity = parent;
    }

    @Override
    public void run() {

        int k;

        ArrayList l = new ArrayList();

        do {
            // 수신리스트를 가져온다.
            k = 0;

            // On any result other than MRET_SUCCESS, total stays 0, but whatever fetchList put
            // into the list is still passed on as count and items.
            if (ResultCode.MRET_SUCCESS == ClientSession.getInstance().fetchList(l, true)) {
                k = l.size();
            }

        } while (false);

        ListLoadTask t = new ListLoadTask(activity, 0, l.size(), k, l);
        activity.getHandler().post(t);
    }

}
