package net.zenvalin.android.client.view;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import net.zenvalin.android.client.common.IPTPFileSvrService;
import net.zenvalin.android.client.common.PTPFileSvrStub;

/**
 * Publishes the bound file service to the search activity under bindLock.
 */
class FileServiceConnection implements ServiceConnection {
	final SFLLocalFSSearchResultActivity activity;
	
	FileServiceConnection(final SFLLocalFSSearchResultActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onServiceConnected(ComponentName className,
			IBinder service) {
		// This is called when the connection with the service has been
		// established, giving us the service object we can
		// use to interact with the service.
		final IPTPFileSvrService fileService = PTPFileSvrStub.asInterface(service);

		synchronized(this.activity.bindLock) {
			this.activity.bound = true;
			// A null stub still marks the service bound but keeps any earlier fileService.
			if (null != fileService)
				this.activity.fileService = fileService;
			// Wakes every thread waiting on bindLock for the binding.
			this.activity.bindLock.notifyAll();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// Cleared under the same lock, so waiters never see bound true with a dropped service.
		synchronized(this.activity.bindLock) {
			this.activity.bound = false;
			this.activity.fileService = null;
		}
	}
}
