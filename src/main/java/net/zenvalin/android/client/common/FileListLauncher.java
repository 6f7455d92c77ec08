/*
 * Opens a file list activity for local storage or for a remote device, either at once from cached
 * data or after a background thread builds the listing. startListing takes the local path when the
 * device id is empty and the remote path otherwise. Each path first tries a cache shortcut; if
 * that fails it starts LocalListTask or TransferThread. Those threads report back by posting
 * runnables to uiHandler, which clear busy, write the result code into resultSink, start the
 * activity on success and then run the caller's callback. The cancelled and busy flags are shared
 * between the caller's thread and the worker.
 */
package net.zenvalin.android.client.common;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import app.archive.ResultCode;

import java.io.File;
import java.util.List;

import net.zenvalin.android.client.view.SFLLocalFSFileListActivity;
import net.zenvalin.android.client.view.SFLPTPFSFileListActivity;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.response.DefaultConnectionSettings;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.DeviceInfo;

public class FileListLauncher {

	/**
	 * Read once when the class loads; LocalListTask uses it as both the length and the mode of
	 * every FileQuery it builds.
	 */
	public static final int DEFAULT_FILTER = AppPrefs.getBatchSize();

	// handler on which results and callbacks are posted
	Handler uiHandler = null;

	// set when the running listing is cancelled
	boolean cancelled = false;

	// set by cancel(), cleared when a new listing starts
	boolean detached = false;

	// set true while processing
	boolean busy = false;

	// sync access to task
	Object lock = new Object();

	// request cancelled by cancel()
	CancellableRequest task = null;

	// return results here
	ValueResponse resultSink = new ValueResponse();

	// if we need a context from the parent
	Context context = null;

	// device info of this device, passed to the local file list
	DefaultConnectionSettings deviceInfoStore = new DefaultConnectionSettings();

	/**
	 * Optional hook given each Intent just before startActivity, on both the cached and the
	 * background paths.
	 */
	IntentCallback	intentListener	= null;

	public FileListLauncher(Handler uiHandler, Context parentContext) {
		super();
		this.context = parentContext;
		// new Handler() binds to the constructing thread's Looper, so without an explicit handler
		// the launcher must be built on a thread that has one, normally the UI thread.
		if (uiHandler == null)
			this.uiHandler = new Handler();
		else
			this.uiHandler = uiHandler;

		// This device's name, type and id are passed as DEVINFO when the local list is built in
		// the background.
		deviceInfoStore.setDevName(AppPrefs.getDeviceName(context));
		deviceInfoStore.setDevType(AppPrefs.getDeviceType(context));
		deviceInfoStore.setDevId(AppPrefs.getDeviceId(context, AppPrefs.getInstance().getUserId()));
	}

	/**
	 * The same object is reused across requests; its result code is overwritten by each start call
	 * or by the posted completion runnable.
	 */
	public BaseResponse getResult() {
		return resultSink;
	}

	/**
	 * True while a listing started here is still running.
	 */
	public boolean hasPendingRequest() {
		return busy;
	}

	public void setIntentListener(IntentCallback intentListener) {
		this.intentListener = intentListener;
	}

	/**
	 * Returns true when the activity was started from cache or a background task was launched;
	 * returns false only for a null user id or context, after storing MRET_ERR_INVALID_PARM in
	 * resultSink.
	 */
	public boolean startLocalList(String userId, String name, final String goToPath, final Runnable callback) {
		boolean result = false;
		// Clears any earlier cancel so a new worker does not stop immediately.
		cancelled = false;
		if (null == userId) {
			resultSink.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
		}
		else if (null == context) {

			resultSink.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
		}
		else {
			// shortcut: if current cache is for requested user
			// create intent and start activity
			boolean doLater = true;
			// The local listing is cached under an empty device id, and the device info is looked
			// up with the same empty key.
			if (ListCache.getInstance().isCurrent(userId, "")) {

				SourceCache cache = SourceRegistry.getInstance().getSource(userId);
				if (null != cache) {

					DeviceInfo thisDeviceInf = cache.getItem("");
					if (null != thisDeviceInf) {

						doLater = false;

						resultSink.setResCode(ResultCode.MRET_SUCCESS.getCode());
						// implicit callback
						if (callback != null) {
							// The callback is queued on uiHandler, not run inline, so in this
							// branch it does not run before startActivity below.
							uiHandler.post(callback);
						}
						Intent intent = new Intent(context, SFLLocalFSFileListActivity.class);
						intent.putExtra("USERID", userId);
						intent.putExtra("USERNAME", name);
						intent.putExtra("DEVINFO", thisDeviceInf);
						intent.putExtra("GOTOPATH", goToPath);

						// listener to intent
						if (null != intentListener) {
							intentListener.onIntent(intent);
						}

						context.startActivity(intent);

						result = true;
					}
				}
			}
			if (doLater) {
				// Set before the thread starts so cancel() and hasPendingRequest see the request
				// at once; the posted completion runnables clear it again.
				busy = true;
				Thread joba = new LocalListTask(this, userId, name, AppPrefs.getDeviceName(context), goToPath, callback);
				// A daemon thread does not keep the process alive if the listing is still running
				// at exit.
				joba.setDaemon(true);
				joba.start();

				result = true;
			}

		}
		return result;

	}

	/**
	 * Same contract as startLocalList, but both the device id and the user id must be non-empty,
	 * and the goto path is checked against the cached listing before the shortcut is taken.
	 */
	public boolean startPtpList(String DeviceId, String userId, String name, final String goToPath, final Runnable callback) {
		boolean result = false;
		cancelled = false;
		if (DeviceId == null || TextUtils.isEmpty(DeviceId) || userId == null || TextUtils.isEmpty(userId)) {
			resultSink.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
		}
		else if (null == context) {
			resultSink.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
		}
		else {
			// shortcut: if current cache is for requested user and device
			// create intent and start activity
			boolean doLater = true;
			// Starts as the raw argument, possibly null, and is only normalised when the cache is
			// current; the background thread receives whichever value results.
			String fixedGotoPath = goToPath;
			if (ListCache.getInstance().isCurrent(userId, DeviceId)) {
				List<FileQuery> queryList = ListCache.getInstance().getList(userId, DeviceId);

				// a non-empty goto path always ends with a separator
				if (goToPath == null) {
					fixedGotoPath = "";
				}
				else {
					if (!goToPath.isEmpty()) {
						// For example "/DCIM" becomes "/DCIM/", so the prefix test below cannot
						// match a sibling such as "/DCIMX/".
						fixedGotoPath = goToPath + (goToPath.endsWith(File.separator) ? "" : File.separator);
					}
				}

				// the goto path must lie below the cached first level path

				SourceCache cache = SourceRegistry.getInstance().getSource(userId);
				// Index 1 is taken as the first level below the root; with fewer than two cached
				// queries the request always goes to the background thread.
				if (null != queryList && queryList.size() > 1) {

					FileQuery proposedFirstLevel = queryList.get(1);
					if (null != proposedFirstLevel) {

						String localRootPath = proposedFirstLevel.getPath();
						String rootPath = (localRootPath.endsWith(File.separator) ? localRootPath : localRootPath + File.separator);
						// With rootPath "/storage/" the goto path "/storage/DCIM/" passes and the
						// cache is used; an empty goto path never starts with rootPath, so it
						// always triggers a fresh listing.
						boolean isGotoPathBeyondRoot = fixedGotoPath.startsWith(rootPath);
						if (isGotoPathBeyondRoot && null != cache) {

							DeviceInfo thisDeviceInf = cache.getItem(DeviceId);
							if (null != thisDeviceInf) {
								doLater = false;

								resultSink.setResCode(ResultCode.MRET_SUCCESS.getCode());

								// implicit callback
								if (callback != null) {
									uiHandler.post(callback);
								}

								Intent intent = new Intent(context, SFLPTPFSFileListActivity.class);
								intent.putExtra("USERID", userId);
								intent.putExtra("USERNAME", name);
								intent.putExtra("DEVINFO", thisDeviceInf);
								intent.putExtra("GOTOPATH", fixedGotoPath);

								// listener to intent
								if (null != intentListener) {
									intentListener.onIntent(intent);
								}

								context.startActivity(intent);

								result = true;
							}
						}
					}
				}
			}
			if (doLater) {

				busy = true;
				// TransferThread posts PtpList runnables that mirror the local ones for busy,
				// resultSink and the callback.
				Thread joba = new TransferThread(this, DeviceId, userId, name, fixedGotoPath, callback);
				joba.setDaemon(true);
				joba.start();

				result = true;
			}

		}
		return result;

	}

	/**
	 * Returns false when nothing is running, true when a running request was flagged, and
	 * otherwise the result of the request's own cancel. A second call while still busy returns
	 * true without cancelling the request again.
	 */
	public boolean cancel() {
		boolean result = true;
		// Set even when idle; only startListing clears it again.
		detached = true;
		if (busy) {

			if (!cancelled) {
				cancelled = true;
				// task is read under lock, so a worker that sets or clears it under the same lock
				// cannot race this call.
				synchronized (lock) {
					if (null != task) {
						result = task.cancel();
					}
				}
			}
		}
		else {
			result = false;
		}
		return result;
	}

	public boolean startListing(String DeviceId, String userId, String name, final String goToPath, final Runnable callback) {
		boolean result = false;
		// Cleared here but not by startLocalList or startPtpList when they are called directly.
		detached = false; // set when starting
		// A null or empty device id selects the local filesystem; any other value selects a remote
		// device.
		if (DeviceId == null || TextUtils.isEmpty(DeviceId)) {
			result = startLocalList(userId, name, goToPath, callback);
		}
		else {
			result = startPtpList(DeviceId, userId, name, goToPath, callback);
		}
		return result;
	}

}
