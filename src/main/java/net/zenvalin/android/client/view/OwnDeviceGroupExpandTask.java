package net.zenvalin.android.client.view;

class OwnDeviceGroupExpandTask implements Runnable {
    final DeviceListResultTask updater;

    OwnDeviceGroupExpandTask(DeviceListResultTask updater) {
        this.updater = updater;
    }

    @Override
    public void run() {
        // The expandOwnDevicesPending flag is cleared only when group 1 actually gets expanded by this
        // task.
        if (!updater.fetcher.owner.activity.isPaused()) {
            if (!updater.fetcher.owner.expandableList.isGroupExpanded(1)) {
                updater.fetcher.owner.expandableList.expandGroup(1);
                updater.fetcher.owner.activity.expandOwnDevicesPending = false;
            }
        }
    }
}
