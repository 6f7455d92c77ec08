package net.zenvalin.android.client.view;

import android.os.Bundle;

import net.zenvalin.android.client.common.IPTPFileSvrService;
import net.zenvalin.android.client.common.StoredEntry;

/**
 * While the connection list is resumed, reads the file server's connections once a second.
 */
class ConnListPoller implements Runnable {

    final SFLConnListActivity activity;

    ConnListPoller(SFLConnListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.destroyed) {
            return;
        }
        IPTPFileSvrService binder = activity.getServiceBinder();
        if (null != binder) {
            try {
                Bundle stats = binder.getStats();
                Object list = (null == stats) ? null : stats.getSerializable("LIST");
                if (list instanceof Object[]) {
                    Object[] raw = (Object[]) list;
                    StoredEntry[] entries = new StoredEntry[raw.length];
                    for (int i = 0; i < raw.length; i++) {
                        entries[i] = (raw[i] instanceof StoredEntry) ? (StoredEntry) raw[i] : null;
                    }
                    activity.listAdapter.setItems(entries);
                } else {
                    activity.listAdapter.setItems(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        activity.getHandler().postDelayed(this, 1000);
    }
}
