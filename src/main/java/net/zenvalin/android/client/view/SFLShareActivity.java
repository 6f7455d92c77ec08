/*
 * Share screen sized to 90% of the display width and 80% of its height, listing share entries for
 * the path passed in SHAREPATH. It holds a SessionPool for the UPID extra: onCreate and onResume
 * take one from SessionPoolRegistry by upid, or make a new one, and refill it with the broker
 * address and the cached session token, provider key and expiration days. onPause,
 * onSaveInstanceState and onDestroy each trim the pool to 1, hand it back to the registry and
 * clear the field. The startTransfer variants use the transferring flag to block a second start,
 * show a cancelable request and run a daemon ShareTask or FolderShareTask. refreshPending decides
 * whether onResume reloads the list.
 */
package net.zenvalin.android.client.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.CachedSession;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.DeviceInfoCache;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;

public class SFLShareActivity extends SFLBaseActivity {

	ShareListAdapter shareAdapter = null;
	ListView userList = null;
	String sharePath = "";
	String upid = "";
	/**
	 * Overwritten in onCreate: it becomes true only when the MOBILENETWORK extra equals "y",
	 * ignoring case.
	 */
	boolean mobileNetwork = true;
	boolean needsReload = false;
	
	CancellableRequest serverConnection = null;
	Object connectionLock = new Object();
	Object listLock = new Object();
	SessionPool mCnnMgr = null;
	boolean resultOk = false;
	/**
	 * Starts true so the first onResume loads the list; a result code of 1 from request 1 sets it
	 * again.
	 */
	boolean refreshPending = true;

	ShareItemClickListener userListener = new ShareItemClickListener(this);

	/**
	 * The startTransfer variants set this and return at once while it is already true.
	 */
	boolean transferring = false;
	
	CancelCallback connectionListener = new ShareCancelCallback(this);

	/**
	 * The cached session is looked up before the transferring check. Without a cached session, the
	 * task gets an empty token, an empty provider key and -1 expiration days.
	 */
	protected void startTransfer(int nPageNo, int nPerPage) {
		String cToken = "";
		String path = "";
		int cExpDays = -1;
		CachedSession cached = DeviceInfoCache.getInstance().find(getApp().getSessionKey());
		if (!transferring) {
			transferring = true;
		}
		else {
			return;
		}
		if (cached != null) {
			cToken = cached.getToken();
			path = cached.getProviderKey();
			cExpDays = cached.getExpirationDays();
		}
		beginCancelableRequest();
		
		Thread thread = new ShareTask(this, cToken, path, cExpDays, nPageNo, nPerPage);
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * Differs from startTransferWithOptions only in its flags: it passes true, followed by false
	 * for the three option flags.
	 */
	protected void startTransfer(final String srcPath, final String dstPath, Dialog connectDialog) {
		String cToken = "";
		String cnProviderKey = "";
		int cExpDays = -1;
		CachedSession cached = DeviceInfoCache.getInstance().find(getApp().getSessionKey());
		if (!transferring) {
			transferring = true;
		}
		else {
			return;
		}
		if (cached != null) {
			cToken = cached.getToken();
			cnProviderKey = cached.getProviderKey();
			cExpDays = cached.getExpirationDays();
		}
		beginCancelableRequest();

		Thread thread = new FolderShareTask(this, cToken, cnProviderKey, cExpDays, srcPath, dstPath, true, false, false, false, connectDialog);
		thread.setDaemon(true);
		thread.start();
	}
	
	protected void startTransferWithOptions(final String srcPath, final String dstPath, final boolean moveFolder, final boolean replaceFiles, final boolean recursive, Dialog connectDialog) {
		String cToken = "";
		String cnProviderKey = "";
		int cExpDays = -1;
		CachedSession cached = DeviceInfoCache.getInstance().find(getApp().getSessionKey());
		if (!transferring) {
			transferring = true;
		}
		else {
			return;
		}
		if (cached != null) {
			cToken = cached.getToken();
			cnProviderKey = cached.getProviderKey();
			cExpDays = cached.getExpirationDays();
		}
		beginCancelableRequest();

		Thread thread = new FolderShareTask(this, cToken, cnProviderKey, cExpDays, srcPath, dstPath, false, moveFolder, replaceFiles, recursive, connectDialog);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Clears needsReload and shows the cancelable request with a new ShareCancelListener.
	 */
	public void beginCancelableRequest() {
		needsReload = false;

		SFLShareActivity.super.showCancelableRequest(new ShareCancelListener(this));
	}
	
	/**
	 * Reads serverConnection under connectionLock; a null connection counts as not busy.
	 */
	protected boolean isConnectionBusy() {
		boolean ret = false;
		synchronized (connectionLock) {
			if (serverConnection != null) {
				ret = serverConnection.isBusy();
			}
		}
		return ret;
	}

	@Override
	public BackgroundTask createRequest() {
		return null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 1 with result code 1 marks the list for reload; any other result leaves
		// refreshPending unchanged.
		if (requestCode == 1 && resultCode == 1) {
			refreshPending = true;
			resultOk = true;
		}
	}
	
	public void onCloseBtnClick(View v) {
		finish();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Recomputes the 90% by 80% size before calling super. A 1080 by 1920 display gives 972 by
		// 1536, because the multiplication happens before the integer division. Display.getSize
		// exists only from HONEYCOMB_MR2; older versions use getWidth and getHeight.
		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.sflshare_mainlayout);
		
		//size the dialog to 90% of width and 80% of height
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(disp.getWidth() * 9 / 10, disp.getHeight() * 4 / 5);
			mainLayout.setLayoutParams(params);
		}
		else {
			Point displaySize = new Point();
			disp.getSize(displaySize);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(displaySize.x * 9 / 10, displaySize.y * 4 / 5);
			mainLayout.setLayoutParams(params);
		}
		
		super.onConfigurationChanged(newConfig);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		// A missing SHAREPATH finishes the activity before any layout is set.
		sharePath = intent.getStringExtra("SHAREPATH");
		upid = TextUtil.nonNullOrDefault(intent.getStringExtra("UPID"), "", false);
		String mobCat = TextUtil.nonNullOrDefault(intent.getStringExtra("MOBILENETWORK"), "n", true);
		mobileNetwork = mobCat.compareToIgnoreCase("y") == 0;
		
		if (sharePath == null || upid == null) {
			finish();
			return;
		}
		
		setContentView(R.layout.sflshare);
		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.sflshare_mainlayout);
		TextView tview = (TextView)findViewById(R.id.sflshare_filepath);
		
		//size the dialog to 90% of width and 80% of height
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(disp.getWidth() * 9 / 10, disp.getHeight() * 4 / 5);
			mainLayout.setLayoutParams(params);
		}
		else {
			Point displaySize = new Point();
			disp.getSize(displaySize);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(displaySize.x * 9 / 10, displaySize.y * 4 / 5);
			mainLayout.setLayoutParams(params);
		}
		
		tview.setText(sharePath);

		shareAdapter = new ShareListAdapter(this);
		userList = (ListView)findViewById(R.id.sflshare_userlist);
		shareAdapter.bindListView(userList);

		// This path creates a pool of size 2 and calls refill with true as its last argument;
		// onResume uses size 1 and false. onResume runs after this with mCnnMgr already set, so it
		// refills the same pool a second time.
		if (upid != null && !upid.isEmpty()) {
			mCnnMgr = SessionPoolRegistry.getInstance().remove(upid);
			if (mCnnMgr == null) {
				mCnnMgr = new SessionPool(2);
			}
			
			String cToken = "";
			String path = "";
			int cExpDays = -1;
			CachedSession cached = DeviceInfoCache.getInstance().find(getApp().getSessionKey());
			if (cached != null) {
				cToken = TextUtil.nonNullOrDefault(cached.getToken(), "", false);
				path = TextUtil.nonNullOrDefault(cached.getProviderKey(), "", false);
				cExpDays = cached.getExpirationDays();
			}
			
			mCnnMgr.refill(getApp().getBrokerAddress(), getApp().getBrokerPort(), upid, cToken, path, cExpDays, true);
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Trimming to 1 and adding the pool back to the registry lets the next onCreate or
		// onResume for the same upid take it with remove.
		if (mCnnMgr != null) {
			//clean up.
			mCnnMgr.trim(1);

			SessionPoolRegistry.getInstance().add(mCnnMgr);
			mCnnMgr = null;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (mCnnMgr != null) {
			mCnnMgr.trim(1);
			
			SessionPoolRegistry.getInstance().add(mCnnMgr);
			mCnnMgr = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		String cToken = "";
		String path = "";
		int cExpDays = -1;
		CachedSession cached = DeviceInfoCache.getInstance().find(getApp().getSessionKey());
		if (cached != null) {
			cToken = TextUtil.nonNullOrDefault(cached.getToken(), "", false);
			path = TextUtil.nonNullOrDefault(cached.getProviderKey(), "", false);
			cExpDays = cached.getExpirationDays();
		}
		
		// upid must be non-null here; an empty upid skips the pool entirely.
		if (!upid.isEmpty()) {
			if (mCnnMgr == null) {
				mCnnMgr = SessionPoolRegistry.getInstance().remove(upid);
				if (mCnnMgr == null) {
					mCnnMgr = new SessionPool(1);
				}
			}

			mCnnMgr.refill(getApp().getBrokerAddress(), getApp().getBrokerPort(), upid, cToken, path, cExpDays, false);
		}
		
		if (refreshPending) {
			refreshPending = false;
			
			// An empty adapter loads with arguments 0 and 50. Otherwise the items are cleared and
			// reloaded using the adapter's first index and loaded count as the two arguments.
			if (shareAdapter.getCount() == 0) {
				startTransfer(0, 50);
			}
			else {
				shareAdapter.clearItems();
				startTransfer(shareAdapter.getFirstIndex(), shareAdapter.getLoadedCount());
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Releases the pool here too, so onResume has to take it back from the registry or create
		// a new one.
		if (mCnnMgr != null) {
			mCnnMgr.trim(1);
			SessionPoolRegistry.getInstance().add(mCnnMgr);
			mCnnMgr = null;
		}
	}
	
	/**
	 * Passes the same three extras on to the picker and clears refreshPending. The list then
	 * reloads only if onActivityResult receives result code 1 for request 1.
	 */
	public void onShareAddBtnClick(View v) {
		Intent intent = new Intent(this, SFLPickUserActivity.class);
		intent.putExtra("SHAREPATH", sharePath);
		intent.putExtra("UPID", upid);
		intent.putExtra("MOBILENETWORK", mobileNetwork ? "y" : "n");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		refreshPending = false;
		startActivityForResult(intent, 1);
	}

	@Override
	public boolean shouldAutoBind() {
		return false;
	}

	@Override
	public void onMessageReceived(String boxName, String message) {
	}

	@Override
	public void onStepDone(int requestType, int processID, DownloadManager obj) {
	}

	@Override
	public void onStepError(int requestType, int processID, DownloadManager obj) {
	}

	@Override
	public void onStepResult(int requestType, int processID, DownloadManager obj) {
	}

};
