package net.zenvalin.android.client.view;

import java.util.ArrayList;
import java.util.List;

import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.WaitSendInfo;

/**
 * Loads up to pageSize recipients of the send-file job msgId from its record, after the rows the
 * list already holds (or from the first one when first is set), and posts them like a sub-job page.
 */
class SendFileLoadThread extends Thread {

    final SFLSubJobHistoryActivity activity;
    private final short msgId;
    private final WaitSendInfo sendInfo;
    private final int searchType;
    private final int pageSize;
    private final boolean first;

    SendFileLoadThread(SFLSubJobHistoryActivity activity, short msgId, WaitSendInfo sendInfo, int searchType, int pageSize,
            boolean first) {
        super();
        this.activity = activity;
        this.msgId = msgId;
        this.sendInfo = sendInfo;
        this.searchType = searchType;
        this.pageSize = pageSize;
        this.first = first;
    }

    @Override
    public void run() {
        List items = new ArrayList();
        int start = 0;
        int total = 0;

        try {
            if (null != sendInfo && msgId == activity.taskId) {
                if (!first && null != activity.historyAdapter) {
                    start = activity.historyAdapter.getItemCount();
                }
                MessageInfo info = activity.taskManager.newInfo();
                int current = searchType;
                sendInfo.loadPagesSync(current, true);
                try {
                    int index = 0;
                    while (items.size() < pageSize && sendInfo.fetchPageWith(info, false, true, false)) {
                        if (index >= start) {
                            items.add(SFLSubJobHistoryActivity.packLongs(info.getPageCount(), current));
                        }
                        index++;
                        current++;
                    }
                } finally {
                    sendInfo.releasePages();
                }
                total = (int) sendInfo.getSentBytes();
                if (total < start + items.size()) {
                    total = start + items.size();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        activity.getHandler().post(new HistoryPageUpdateRunnable(activity, start, items.size(), total, items));
    }
}
