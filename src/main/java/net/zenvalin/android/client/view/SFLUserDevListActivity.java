/*
 * Runs the main signed-in screen: a paged view with a three-dot page indicator, a slide-out drawer
 * with the user's profile, an expandable device and bookmark list, an optional ad banner, and
 * button handlers that open the media, transfer, history and setting screens. onCreate starts and
 * binds the background service, resets shared caches and builds the views. onResume refreshes the
 * list groups and profile, and onPause discards the cached dialogs so they are rebuilt with fresh
 * labels. Per-page load state sits in arrays indexed by WorkType code, and onPageLoadStart,
 * onPageLoadDone and onPageLoadError keep the shared progress dialog in step with that state.
 * Static fields keep the device list, the last sync time and the request provider across
 * instances, each guarded by its own lock.
 */
package net.zenvalin.android.client.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.net.util.NetUtil;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.ShareMode;
import net.zenvalin.android.clnt.ZenvaLinApplication;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.GetUpidCommand;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.BookmarkEntry;
import net.zenvalin.android.client.common.CommonInputDialog;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileListLauncher;
import net.zenvalin.android.client.common.ImageLoader;
import net.zenvalin.android.client.common.IntentCallback;
import net.zenvalin.android.client.common.ListCache;
import net.zenvalin.android.client.common.MediaSelectDialog;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.MenuDialog;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.OverlayDialog;
import net.zenvalin.android.client.common.ProxyUrlManager;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.client.common.SourceCache;
import net.zenvalin.android.client.common.SourceRegistry;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.android.client.common.TransferType;
import net.zenvalin.android.clnt.service.SFLBGService;
import net.zenvalin.android.clnt.service.SFLFileSvrService;
import net.zenvalin.android.response.DefaultConnectionSettings;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.AuthResponse;
import net.zenvalin.response.DeviceInfo;
import net.zenvalin.response.UserInfo;
import net.zenvalin.store.FileInfo;

public class SFLUserDevListActivity extends SFLBaseLogOnActivity {
	/**
	 * Static, so one throttle covers every instance; read and written only under syncLock.
	 * onCreate resets it to 0, which makes the next refreshDeviceList run at once.
	 */
	static long lastSyncTime = 0;
	static Object syncLock = new Object();
	/**
	 * Cached once per process; onCreate only reads it from the application when it is still null,
	 * and accesses it under the deviceList lock.
	 */
	static DefaultConnectionSettings deviceInfo = null;
	/**
	 * Holds exactly the single deviceInfo entry after onCreate, which may be null; guarded by
	 * synchronizing on the list itself.
	 */
	static final List deviceList = new ArrayList();
	/**
	 * One indicator dot per pager page; highlightPageDot ignores any page index outside 0..2.
	 */
	private static final int[] pageIndicatorIds = { R.id.userdevlist_pageindicator1,
			R.id.userdevlist_pageindicator2, R.id.userdevlist_pageindicator3, };
	static BookmarkEntry[] dataSources = StorageLocations.getStorageEntries();
	DrawerLayout drawerLayout = null;
	View slideMenu = null;
	ListView slideMenuList = null; // adapterview
	ImageView userPicView = null; // profile photo
	ExpandableListView deviceListView = null; // adapterview & view group
	Handler uiHandler = null;
	UserDevListAdapter deviceListAdapter = null;
	MainMenuAdapter mainMenuAdapter = null;
	FileListLauncher refreshHelper = null;
	boolean pendingPageSwitch = false;
	boolean pendingRefresh = false;
	/**
	 * These four parallel arrays are indexed by WorkType.getCode(), so they assume codes 0..3,
	 * matching the WorkType.fromCode values used to build pageLoaders and pageRunnables.
	 */
	CancellableRequest[] pageTasks = new CancellableRequest[4];
	Object[] pageLocks = { new Object(), new Object(), new Object(), new Object() };
	/**
	 * True while a page load is in progress: onPageLoadStart and onPageLoadError set it, and
	 * onPageLoadDone clears it and hides the progress dialog only once no entry is true.
	 */
	private boolean[] pageDone = new boolean[4];
	boolean[] pageFailed = new boolean[4];
	private String deviceName = "My Phone";
	private AdView adView = null;
	private AdRequest adRequest = null;
	boolean adLoaded = false;
	private Intent serviceIntent = null;
	Intent fileSvrIntent = null;
	/**
	 * Both flags are set back to true in onDestroy so the next instance starts with them pending.
	 */
	boolean expandFavoritesPending = true;
	boolean expandOwnDevicesPending = true;
	/**
	 * Serves the pager's pages and also listens for page changes; onCreate registers it for both
	 * roles.
	 */
	private UserDevPagerAdapter pagerAdapter = new UserDevPagerAdapter(this);
	ImageLoader netHelper = new ImageLoader(); // profile photo loader
	ViewGroup[] pageViews = new ViewGroup[3];
	/**
	 * Static and shared: getDeviceListTask and createRequest both return this same instance.
	 */
	private static LoginRequiredCheck infoProvider = new LoginRequiredCheck();
	private View.OnClickListener clickListener = new AccountSettingOpenListener(this);
	Runnable refreshRunnable = new UserProfileRefreshRunnable(this);
	DialogInterface.OnCancelListener cancelListener = new CancelTasksDialogListener(this);
	ActivityResultRunnable[] pageLoaders = new ActivityResultRunnable[] {
			new ActivityResultRunnable(this, WorkType.fromCode((short) 0)),
			new ActivityResultRunnable(this, WorkType.fromCode((short) 1)),
			new ActivityResultRunnable(this, WorkType.fromCode((short) 2)),
			new ActivityResultRunnable(this, WorkType.fromCode((short) 3)), };
	ActivityCallRunnable[] pageRunnables = new ActivityCallRunnable[] {
			new ActivityCallRunnable(this, WorkType.fromCode((short) 0)),
			new ActivityCallRunnable(this, WorkType.fromCode((short) 1)),
			new ActivityCallRunnable(this, WorkType.fromCode((short) 2)),
			new ActivityCallRunnable(this, WorkType.fromCode((short) 3)), };
	/**
	 * getActivityListener returns the entry at FGWORK's code, so the order of this array must
	 * follow the WorkType codes.
	 */
	CancelCallback[] pageCreators = new CancelCallback[] { new ForegroundWorkCancelCheck(this),
			new DevListFetchCancelCheck(this), new BookmarkFetchCancelCheck(this), new UserListCancelCheck(this),
	};
	ServiceConnection deviceBindConn = new StartServiceConnection(this);
	boolean unbindPending = false;
	ServiceConnection exitBindConn = new StopServiceConnection(this);
	ServiceStopPoller bgReceiver = new ServiceStopPoller(this);
	ServiceConnection fileSvrConn = new FileSvrStopConnection(this);
	ItemActionClickListener menuCallback = new ItemActionClickListener(this);
	private RegisterIdRunnable netCheckTask = new RegisterIdRunnable(this);
	private MenuDialog deviceDialog = null;
	OverlayDialog devConnTestDialog = null;
	private MenuDialog bookmarkDialog = null;
	/**
	 * Group index of the long-pressed list entry; in the device and connection-test dialogs, 1
	 * means the signed-in user's own device group, read from the login id's source cache.
	 */
	int selectedDevice = 0;
	/**
	 * Child index inside the selected group, or the index into favoriteIds for bookmark dialogs;
	 * position 0 of group 1 is the phone itself.
	 */
	int selectedPosition = 0;
	MenuDialogItem filesvrStartItem = new MenuDialogItem(0, 1, null, null, new ServiceStartHandler(this));
	MenuDialogItem filesvrStopItem = new MenuDialogItem(0, 2, null, null, new ServiceBindHandler(this));
	MenuDialogItem modDevInfoItem = new MenuDialogItem(0, 3, null, null, new DeviceInfoHandler(this));
	MenuDialogItem devConnTestItem = new MenuDialogItem(0, 4, null, null, new DeviceSelectHandler(this));
	MenuDialogItem shutdownItem = new MenuDialogItem(0, 5, null, null, new ShutdownConfirmHandler(this));
	MenuDialogItem deleteBookmarkItem = new MenuDialogItem(0, 5, null, null, new DeleteItemAction(this));
	MenuDialogItem modifyBookmarkItem = new MenuDialogItem(0, 6, null, null, new RemoveItemAction(this));
	/**
	 * Shared by the device dialog and the bookmark dialog; each dialog adds it last.
	 */
	MenuDialogItem closeItem = new MenuDialogItem(0, 30, R.string.close, null, new DevListCloseAction(this));
	BookmarkEditClickListener bookmarkListener = new BookmarkEditClickListener(this);
	/**
	 * Also acts as the double-back exit marker: a live toast whose duration is not -1 means the
	 * second back press exits.
	 */
	Toast exitToast = null;
	private boolean playerOpened = false;
	private boolean guideOpened = false;
	private ItemDialogClickListener mediaPicker = new ItemDialogClickListener(this);
	IntentCallback downloadCallback = new DownloadIntentConfigurer(this);
	IntentCallback uploadCallback = new UploadIntentConfigurer(this);
	IntentCallback send2FriendCallback = new FileSendIntentConfigurer(this);
	IntentCallback videoOnPCCallback = new VideoIntentConfigurer(this);
	IntentCallback pc2pcCallback = new CpPc2PcIntentConfigurer(this);
	IntentCallback musicCallback = new MusicIntentConfigurer(this);
	
		
	@Override
	public boolean shouldAutoBind() {
		// Lets the base class bind automatically for this screen.
		return true;
	}

	
	/**
	 * Exposes the same static request object that createRequest returns, so other code can reach
	 * it without an instance.
	 */
	public static BackgroundTask getDeviceListTask() {
		return infoProvider;
	}

	/**
	 * A result of 0 is ConnectionResult.SUCCESS; for any other result the platform error dialog is
	 * shown only when the user can fix it, and false is returned either way. onResume starts
	 * startNetCheck only when this returns true.
	 */
	private boolean checkPlayServices() {
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (result != 0) {
			if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
				GooglePlayServicesUtil.getErrorDialog(result, this, 9000).show();
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Runs netCheckTask on a new daemon thread, which does not keep the VM alive, each time it is
	 * called. It is skipped when the feature is not allowed or the debug flag is set.
	 */
	private void startNetCheck() {
		if(AppPrefs.isFeatureAllowed()&&!AppPrefs.getInstance().isDebugFlag()){	
			Thread bn=new Thread(netCheckTask);
			bn.setDaemon(true);
			bn.start();
		}
	}


	@Override
	public boolean allowsBackground() {
		return false;
	}

	/**
	 * A cancelled log-on ends the foreground load, so the progress dialog can close if no other
	 * page is still loading.
	 */
	@Override
	protected void onLogOnCancel() {
		this.onPageLoadDone(WorkType.FGWORK);
	}

	@Override
	public BackgroundTask createRequest() {
		return infoProvider;
	}

	@Override
	protected CancelCallback getActivityListener() {
		return pageCreators[WorkType.FGWORK.getCode()];
	}

	public void dismissDeviceDialog() {
		if (null != deviceDialog) {
			if (deviceDialog.isShowing()) {
				deviceDialog.dismiss();
			}
		}
	}

	/**
	 * Looks up the selected device in the same way as showDeviceDialog and returns silently when
	 * the group, the source cache or the index does not resolve. The title uses the display name,
	 * or the device name when the display name is empty. The dialog is inflated once and reused
	 * after that; only its first creation sizes the window.
	 */
	@SuppressLint("NewApi")
	public void showDevConnTestDialog() {
		SourceCache cacheFile = null;
		DeviceInfo di = null;
		if (deviceListAdapter.groupDevices != null) {
			if (1 == selectedDevice) {
				cacheFile = SourceRegistry.getInstance().getSource(getApp().getLoginId());
			} else {
				if (selectedDevice >= 0 && selectedDevice < deviceListAdapter.groupDevices.size()) {
					UserInfo ui = (UserInfo) deviceListAdapter.groupDevices.get(selectedDevice);
					cacheFile = SourceRegistry.getInstance().getSource(ui.getUserId());
				}
			}
		}
		if (cacheFile != null && cacheFile.items != null) {
			if (selectedPosition >= 0 && selectedPosition < cacheFile.items.size()) {
				di = (DeviceInfo) cacheFile.items.get(selectedPosition);
			}
		}
		if (di == null) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		sb.append(TextUtil.defaultIfEmpty(di.getDispName(), di.getDevName()));

		if (null != devConnTestDialog) {
			devConnTestDialog.setTitle("");
			TextView tv = (TextView) devConnTestDialog.findViewById(R.id.devconntestdialog_title);
			tv.setText(sb.toString());
			// A transparent background lets the inflated layout draw its own frame when the dialog
			// is shown again.
			devConnTestDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			devConnTestDialog.show();
		} else {
			LayoutInflater factory = this.getLayoutInflater();
			final View textEntryView = factory.inflate(R.layout.devconntestdialog, null);
			Button btn = (Button) textEntryView.findViewById(R.id.devconntestdialog_closebtn);
			btn.setOnClickListener(new ViewClickListener(this));
			devConnTestDialog = new OverlayDialog(this, textEntryView);
			TextView tv = (TextView) textEntryView.findViewById(R.id.devconntestdialog_title);
			tv.setText(sb.toString());
			devConnTestDialog.show();
			WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Configuration config = this.getResources().getConfiguration();
			// Display.getSize exists only from API 13, so older releases read the size through the
			// deprecated getWidth and getHeight.
			if (android.os.Build.VERSION.SDK_INT < 13) {
				// Uses the shorter screen side in either orientation: a 1080x1920 portrait screen
				// and the same screen in landscape both give 1080 * 7 / 8 = 945 pixels of width.
				if (Configuration.ORIENTATION_LANDSCAPE == config.orientation) {
					devConnTestDialog.getWindow()
							.setLayout(display.getHeight() * 7 / 8, LayoutParams.WRAP_CONTENT);
				} else {
					devConnTestDialog.getWindow()
							.setLayout(display.getWidth() * 7 / 8, LayoutParams.WRAP_CONTENT);
				}
			} else {
				Point szDisp = new Point();
				display.getSize(szDisp);
				if (Configuration.ORIENTATION_LANDSCAPE == config.orientation) {
					devConnTestDialog.getWindow()
							.setLayout(szDisp.y * 7 / 8, LayoutParams.WRAP_CONTENT);
				} else {
					devConnTestDialog.getWindow()
							.setLayout(szDisp.x * 7 / 8, LayoutParams.WRAP_CONTENT);
				}
			}
		}
	}

	public void dismissDevConnTestDialog() {
		if (null != devConnTestDialog) {
			if (devConnTestDialog.isShowing()) {
				devConnTestDialog.dismiss();
			}
		}
	}

	/**
	 * Resolves selectedPosition through favoriteIds to a stored bookmark id; an out-of-range
	 * position, an id of 0 or below, or a failed load ends the method without showing anything.
	 */
	public void showBookmarkDialog() {
		int pos = selectedPosition;
		List l = deviceListAdapter.favoriteIds;
		if (l == null || pos >= l.size()) {
			return;
		}
		int rid = ((Integer) l.get(pos)).intValue();
		if (rid <= 0) {
			return;
		}
		FileInfo rec = StorageLocations.getInstance().newRecord();
		ResultCode mret = StorageLocations.getInstance().load(rid, rec);
		if (ResultCode.MRET_SUCCESS != mret) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		// The note wins; with no note, the bookmark name is used only when getFlagsHigh() is 0,
		// otherwise the title starts empty.
		sb.append(TextUtil.defaultIfEmpty(rec.getNote(), rec.getFlagsHigh() != 0 ? "" : StorageLocations.getBookmarkName(this, rec.getFileId())));
		// With an empty title, it is built as "[owner] device >name": the owner is the cached
		// value for the record's mime key (the login id when the mime is empty), falling back to
		// the md5; the device is the source cache item's display or device name, falling back to
		// the url.
		if (sb.length() <= 0) {
			SourceCache cacheFile = SourceRegistry.getInstance().getSource(
					rec.getMime().isEmpty() ? this.getApp().getLoginId() : rec.getMime());
			String frm = "";
			if (cacheFile != null) {
				DeviceInfo di = cacheFile.getItem(rec.getPath());
				if (di != null) {
					frm = TextUtil.defaultIfEmpty(di.getDispName(), di.getDevName());
				}
			}
			sb.append("[")
					.append(TextUtil.defaultIfEmpty(AppPrefs.getInstance()
							.getCacheValue((rec.getMime().isEmpty() ? this.getApp().getLoginId() : rec
									.getMime())), rec.getMd5()))
					.append("] ").append(TextUtil.defaultIfEmpty(frm, rec.getUrl())).append(" >")
					.append(rec.getName());
		}
		// Labels are set only when the dialog is created; onPause nulls it, so a later call
		// creates it and sets the labels again.
		if (null == bookmarkDialog) {
			Resources rs = this.getResources();
			bookmarkDialog = new MenuDialog(this);
			deleteBookmarkItem.setLabel(rs.getString(R.string.deletebookmark));
			modifyBookmarkItem.setLabel(rs.getString(R.string.modifybookmark));
			closeItem.setLabelRes(R.string.close);
		}

		bookmarkDialog.setTitle(sb.toString()).clearItems();
		// The delete entry is offered only for records with non-zero getFlagsHigh(), the same case
		// in which the stored bookmark name is not used for the title.
		if (rec.getFlagsHigh() != 0) {
			bookmarkDialog.addMenuItem(deleteBookmarkItem);
		}
		bookmarkDialog.addMenuItem(modifyBookmarkItem).addMenuItem(closeItem);
		bookmarkDialog.setCancelable(true);
		bookmarkDialog.setCanceledOnTouchOutside(true);
		bookmarkDialog.show();
	}

	public void dismissBookmarkDialog() {
		if (null != bookmarkDialog) {
			if (bookmarkDialog.isShowing()) {
				bookmarkDialog.dismiss();
			}
		}
	}

	/**
	 * Returns for an index outside the indicator array; otherwise shows the hover dot for that
	 * page and the disabled dot for the rest, skipping any dot missing from the layout.
	 */
	protected void highlightPageDot(int page) {
		if (page < 0 || pageIndicatorIds.length <= page) {
			return;
		}
		for (int c = 0; c < pageIndicatorIds.length; c++) {
			ImageView iv = (ImageView) findViewById(pageIndicatorIds[c]);
			if (iv != null) {
				iv.setImageResource((c == page) ? R.drawable.ic_navi_dot_hover
						: R.drawable.ic_navi_dot_disabled);
			}
		}
	}

	/**
	 * Marks the page as loading and shows the progress dialog; a null page changes nothing.
	 */
	protected void onPageLoadStart(WorkType page) {
		if (page != null) {
			pageDone[page.getCode()] = true;
			this.showRequestDialog(0L);
		}
	}

	/**
	 * Clears the page's loading flag and scans every WorkType: with FGWORK and another page
	 * loading, finishing FGWORK keeps the dialog, and finishing the other page then dismisses it.
	 */
	public void onPageLoadDone(WorkType page) {
		boolean f = true;
		if (page != null) {
			pageDone[page.getCode()] = false;
			for (WorkType code : WorkType.values()) {
				boolean ld = pageDone[code.getCode()];
				if (ld) {
					f = false;
					break;
				}
			}
			if (f) {
				this.dismissRequestDialog();
			}
		}
	}

	/**
	 * Clears the page's failure flag, marks it loading again, drops its stored task and shows a
	 * progress dialog that cancelListener can cancel. showRequesting and runBackgroundTask use it
	 * for FGWORK to put that dialog up.
	 */
	public void onPageLoadError(WorkType page) {
		if (page != null) {
			pageFailed[page.getCode()] = false;
			pageDone[page.getCode()] = true;
			pageTasks[page.getCode()] = null;
			super.showCancelableRequest(cancelListener);
		}
	}

	/**
	 * Posts the page's runnable to the UI handler, so it runs on the main thread after the current
	 * message; uiHandler is created in onCreate, so this must not run before that.
	 */
	void postPageLoader(WorkType page) {
		if (page != null) {
			uiHandler.post(pageRunnables[page.getCode()]);
		}
	}

	/**
	 * Results from started activities are ignored here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * runOnUiThread lets a worker thread call this and still have the profile refresh run on the
	 * main thread; the refresh runs only when the download succeeds.
	 */
	public boolean saveSetting(final String userId, final String devId) {
		boolean bret = getApp().downloadToCache(userId, devId);
		if (bret) {
			this.runOnUiThread(refreshRunnable);
		}
		return bret;
	}

	/**
	 * Skips the request when the last successful sync is less than 30 minutes old (1000 * 60 * 30
	 * = 1,800,000 ms): a sync 10 minutes ago gives about 600,000 and returns early. Only a success
	 * response moves lastSyncTime, so a failed call is retried on the next call.
	 */
	public void refreshDeviceList(TransferChannel connection, String userId,
			CancelCallback cancelChecker) {
		synchronized (syncLock) {
			long elapsed = NetUtil.unsignedDiff(lastSyncTime, NetUtil.currentMillis());
			if (1000 * 60 * 30 > elapsed) {
				return;
			}
		}
		// A null userId falls back to the stored user id, which also serves as the alternate id
		// sent with the request.
		userId = (null == userId) ? AppPrefs.getInstance().getUserId() : userId;
		String deviceId = AppPrefs.getDeviceId(this, userId);
		String devName = AppPrefs.getInstance().getDeviceLabel();
		String altId = AppPrefs.getInstance().getUserId();
		CancellableRequest task = new GetUpidCommand(connection, deviceId, devName, altId);
		((GetUpidCommand) task).setMessenger(true);
		((GetUpidCommand) task).setMobileConnectable(true);
		task.setCancelChecker(cancelChecker);
		task.execute();		
		// The response is read directly after execute; the cancel checker passed in is attached
		// before execute so it can stop the request.
		AuthResponse resp = (AuthResponse) task.getResponse();

		if (ResultCode.MRET_SUCCESS.getCode() == resp.getResCode()) {
			String groupName = resp.getDispName();
			// A null or empty group name leaves the stored group name as it is.
			if (groupName != null && !groupName.isEmpty()) {
				AppPrefs.getInstance().setGroupName(groupName);
			}
			synchronized (syncLock) {
				lastSyncTime = NetUtil.currentMillis();
			}			
		}
	}

	/**
	 * Opens the local content list for images; without an app state or with an empty device id
	 * nothing is opened. The keywords and handling mode are passed through as extras and may be
	 * null, as the button handlers pass them.
	 */
	public void openImageList(String currKeywords, SendType sft) {
		DefaultConnectionSettings settings = getApp().getAppState();
		if (settings == null || settings.getDevId().isEmpty()) {
			return ;
		} 
		String ctId = getApp().getLoginId();
		String ctName = ZenvaLinApplication.getDefaultGroupName();
		Intent mIntent = new Intent(this, SFLLocalContentListActivity.class);
		mIntent.putExtra("USERID", ctId);
		mIntent.putExtra("USERNAME", ctName);
		mIntent.putExtra("DEVINFO", settings);		
		mIntent.putExtra("MEDIATYPE", "image");
		mIntent.putExtra("FILTER", currKeywords);		
		mIntent.putExtra("FILEHANDLEMODE", sft);
		this.startActivity(mIntent);
	}

	/**
	 * Same flow as openImageList, with the media type set to video.
	 */
	public void openVideoList(String currKeywords, SendType sft) {
		DefaultConnectionSettings settings = getApp().getAppState();
		if (settings == null || settings.getDevId().isEmpty()) {
			return ;
		} 
		String ctId = getApp().getLoginId();
		String ctName = ZenvaLinApplication.getDefaultGroupName();
		Intent mIntent = new Intent(this, SFLLocalContentListActivity.class);
		mIntent.putExtra("USERID", ctId);
		mIntent.putExtra("USERNAME", ctName);
		mIntent.putExtra("DEVINFO", settings);		
		mIntent.putExtra("MEDIATYPE", "video");
		mIntent.putExtra("FILTER", currKeywords);		
		mIntent.putExtra("FILEHANDLEMODE", sft);
		this.startActivity(mIntent);
	}
	
	/**
	 * Same flow as openImageList, with the media type set to audio.
	 */
	public void openAudioList(String currKeywords, SendType sft) {
		DefaultConnectionSettings settings = getApp().getAppState();
		if (settings == null || settings.getDevId().isEmpty()) {
			return ;
		} 
		String ctId = getApp().getLoginId();
		String ctName = ZenvaLinApplication.getDefaultGroupName();
		Intent mIntent = new Intent(this, SFLLocalContentListActivity.class);
		mIntent.putExtra("USERID", ctId);
		mIntent.putExtra("USERNAME", ctName);
		mIntent.putExtra("DEVINFO", settings);		
		mIntent.putExtra("MEDIATYPE", "audio");
		mIntent.putExtra("FILTER", currKeywords);		
		mIntent.putExtra("FILEHANDLEMODE", sft);
		this.startActivity(mIntent);
	}
	
	/**
	 * Incoming messages are not handled on this screen.
	 */
	@Override
	public void onMessageReceived(String command, String param) {
	}

	/**
	 * Sets the requesting message, then shows the foreground progress dialog through
	 * onPageLoadError.
	 */
	@Override
	protected void showRequesting() {
		Resources rs = this.getResources();
		if (rs != null) {
			this.setRequestMessage(rs.getString(R.string.requesting));
		}
		this.onPageLoadError(WorkType.FGWORK);
	}

	/**
	 * A null funName does nothing; null skipMode or cmdName become empty strings. The progress
	 * message and dialog are set up before the thread starts, so they are already showing while
	 * the work runs.
	 */
	public void runBackgroundTask(String funName, String skipMode, String cmdName, Dialog dialog) {
		if (null != funName) {
			String arg1 = TextUtil.nonNullOrDefault(skipMode, "", false);
			String arg2 = TextUtil.nonNullOrDefault(cmdName, "", false);
			Thread mActThread = new ExchangeThread(this, funName, arg1, arg2, dialog);
			Resources rs = this.getResources();
			if (rs != null) {
				this.setRequestMessage(rs.getString(R.string.processing));
			}
			this.onPageLoadError(WorkType.FGWORK);
			mActThread.setDaemon(true);
			mActThread.start();
		}
	}

	/**
	 * Fills pager slots 0 (main menu list) and 2 (nearby transfer page); slot 1 is not filled by
	 * this method.
	 */
	public void inflateMenuAndNearDevPages() {
		LayoutInflater inflater = LayoutInflater.from(this);
		this.pageViews[0] = (ViewGroup) inflater.inflate(R.layout.sflmainmenupage, null);
		ViewGroup parent = this.pageViews[0];
		mainMenuAdapter = new MainMenuAdapter(this);
		((ListView) parent.findViewById(R.id.sflmainmenupage_list)).setAdapter(mainMenuAdapter);
		this.pageViews[2] = (ViewGroup) inflater.inflate(R.layout.sflneardevtransferpage, null);
	}

	/**
	 * Shows the cached profile picture cropped to a circle, or the default drawable when the file
	 * is missing or the conversion returns null; then always sets the nickname and user id text.
	 */
	public void refreshUserProfile() {
		if (null != userPicView) {
			File pic = getApp().getCacheFile();
			if (pic.exists()) {
				Bitmap b = BitmapFactory.decodeFile(pic.getAbsolutePath());
				Bitmap v = MediaUtils.toCircleBitmap(b);
				if (v != null) {
					userPicView.setImageBitmap(v);
				} else {
					userPicView.setImageResource(R.drawable.profile_photo);
				}
			} else {
				userPicView.setImageResource(R.drawable.profile_photo);
			}
		}
		((TextView) findViewById(R.id.userdevlist_username)).setText(AppPrefs.getInstance().getNickName());
		((TextView) findViewById(R.id.userdevlist_userid)).setText(AppPrefs.getInstance().getUserId());
	}

	/**
	 * Must run after setContentView, since every view is found in the activity layout; the slide
	 * menu adapter also serves as the list's item click listener.
	 */
	public void initViews() {
		drawerLayout = (DrawerLayout) findViewById(R.id.sfluserdevlist_drawerlayout);		
		drawerLayout.setDrawerListener(new DrawerListenerAdapter(this));
		slideMenu = findViewById(R.id.sfluserdevlist_slidemenu);
		userPicView = (ImageView) findViewById(R.id.userdevlist_userpic);
		userPicView.setOnClickListener(clickListener);
		this.refreshUserProfile();		
		Button btn = (Button) findViewById(R.id.userdevlist_profilesetting);
		btn.setOnTouchListener(new ButtonHighlightTouchListener(this));
		btn.setOnClickListener(clickListener);
		slideMenuList = (ListView) findViewById(R.id.sfluserdevlist_slidemenulist);
		UserDevMenuAdapter adapter = new UserDevMenuAdapter(this);
		slideMenuList.setAdapter(adapter);
		slideMenuList.setOnItemClickListener(adapter);
	}

	/**
	 * An id of 0 or a failed load shows nothing. The message is built with the same "[owner]
	 * device >name" rules as the bookmark dialog, and the input starts with the bookmark's note.
	 */
	protected void showBookmarkEditor(int rid) {
		if (0 == rid) {
			return;
		}
		FileInfo rec = StorageLocations.getInstance().newRecord();
		ResultCode mret = StorageLocations.getInstance().load(rid, rec);
		if (ResultCode.MRET_SUCCESS != mret) {
			return;
		}
		Resources rs = this.getResources();
		CommonInputDialog dialog = new CommonInputDialog(this);
		StringBuffer sb = new StringBuffer();
		SourceCache cacheFile = SourceRegistry.getInstance().getSource(
				rec.getMime().isEmpty() ? this.getApp().getLoginId() : rec.getMime());
		String frm = "";
		if (cacheFile != null) {
			DeviceInfo di = cacheFile.getItem(rec.getPath());
			if (di != null) {
				frm = TextUtil.defaultIfEmpty(di.getDispName(), di.getDevName());
			}
		}

		sb.append("[")
				.append(TextUtil.defaultIfEmpty(AppPrefs.getInstance()
						.getCacheValue((rec.getMime().isEmpty() ? this.getApp().getLoginId() : rec
								.getMime())), rec.getMd5()))
				.append("] ").append(TextUtil.defaultIfEmpty(frm, rec.getUrl())).append(" >")
				.append(rec.getName());
		// The listener is bound to this bookmark id and dialog before show, so its left button
		// acts on this record.
		bookmarkListener.setBookmark(rid, dialog);
		dialog.setTitle(rs.getString(R.string.modifybookmark))
				.setMessage(sb.toString())
				.setInputHint(rs.getString(R.string.addbookmark_title_input_msg))
				.setInputText(rec.getNote()).setLeftListener(bookmarkListener).show();
	}

	/**
	 * Creates the banner only when AppPrefs.isCompressionEnabled() is true and no banner exists
	 * yet; it returns true only when it built and requested a new one. The request is kept in
	 * adRequest so onConfigurationChanged can reuse it.
	 */
	protected boolean loadAds() {
		if (!AppPrefs.getInstance().isCompressionEnabled() || adView != null) {
			return false;
		}
		adView = new AdView(this.getApplicationContext());
		AdSize adSize;
		adSize = AdSize.SMART_BANNER;

		adView.setAdSize(adSize);
		adView.setAdUnitId(AppPrefs.getAdUnitId());
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.sfluserdevlist_mainlayout);
		adLayout.addView(adView);
		// Initiate a generic request to load it with an ad
		AdRequest.Builder builder = new AdRequest.Builder();
		// Requests from the emulator and the fixed devices listed next are sent as test requests.
		String deviceId = AdRequest.DEVICE_ID_EMULATOR;
		builder.addTestDevice(deviceId);
		builder.addTestDevice("69F305F3DD40819348EA6F74DF62E1E1");
		builder.addTestDevice("94161DD3B60CCA37C2ADCDF671ECAC92");
		builder.addTestDevice("EC0BEFD2BA8EB338521476D0A29F2ED6");
		adRequest = builder.build();
		adView.loadAd(adRequest);
		return true;
	}

	/**
	 * Finds the long-pressed device in the same way as showDevConnTestDialog and returns silently
	 * when it cannot be resolved. Labels are set only when the dialog is created, which happens
	 * again after onPause has nulled it.
	 */
	public void showDeviceDialog() {
		SourceCache cacheFile = null;
		DeviceInfo di = null;
		if (null != deviceListAdapter.groupDevices) {
			if (1 == selectedDevice) {
				cacheFile = SourceRegistry.getInstance().getSource(getApp().getLoginId());
			} else {
				if (selectedDevice >= 0 && selectedDevice < deviceListAdapter.groupDevices.size()) {
					UserInfo ui = (UserInfo) deviceListAdapter.groupDevices.get(selectedDevice);
					cacheFile = SourceRegistry.getInstance().getSource(ui.getUserId());
				}
			}
		}
		if (cacheFile != null && cacheFile.items != null) {
			if (selectedPosition >= 0 && selectedPosition < cacheFile.items.size()) {
				di = (DeviceInfo) cacheFile.items.get(selectedPosition);
			}
		}
		if (di == null) {
			return;
		}
		StringBuffer sb = new StringBuffer();
		
		sb.append(TextUtil.defaultIfEmpty(di.getDispName(), di.getDevName()));
		if (null == deviceDialog) {
			Resources rs = this.getResources();
			if (rs != null) {
				deviceDialog = new MenuDialog(this);
				filesvrStartItem.setLabelRes(R.string.zenvalin_filesvr_start);
				filesvrStopItem.setLabelRes(R.string.zenvalin_filesvr_stop);
				modDevInfoItem.setLabelRes(R.string.moddevinfo);
				devConnTestItem.setLabelRes(R.string.devconntest);
				shutdownItem.setLabelRes(R.string.shutdowndev);
				closeItem.setLabelRes(R.string.close);
			}
		}
		deviceDialog.setTitle(sb.toString()).clearItems();
		// the own device itself gets no menu
		if (1 != selectedDevice || 0 != selectedPosition) {
			// Only devices in the user's own group get the edit entry, and the shutdown entry is
			// added only when the device's protocol version code is above 1.
			if (1 == selectedDevice) {
				deviceDialog.addMenuItem(modDevInfoItem);
				if (di != null && di.getProtoVerCode() > 1) {
					deviceDialog.addMenuItem(shutdownItem);
				}
			}
			deviceDialog.addMenuItem(devConnTestItem).addMenuItem(closeItem);
			deviceDialog.setCancelable(true);
			deviceDialog.setCanceledOnTouchOutside(true);
			deviceDialog.show();
		}
	}

	/**
	 * A flag of 1 closes this activity; other flags are ignored.
	 */
	@Override
	protected void onFetchStart(int flag) {
		if (1 == flag) {
			this.finish();
		}
	}

	/**
	 * Opening the settings screen also sets the logout count back to 0; an exception from either
	 * step is swallowed.
	 */
	public void onAppLockSettingBtnClick(View view) {
		try {
			Intent mIntent = new Intent(this, SFLSettingActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(mIntent);
			AppPrefs.getInstance().setLogoutCount(0);
		} catch (Exception e) {

		}
	}

	public void onAudioContentBtnClick(View view) {
		this.openAudioList(null, null);
	}

	/**
	 * When the banner is attached, it is destroyed and replaced by a new one with the same size
	 * type and unit id, put back into the same layout and loaded with the stored request, so it is
	 * rebuilt for the new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (adView != null) {
			LinearLayout adLayout = (LinearLayout) adView.getParent();
			if (null != adLayout) {
				adLayout.removeView(adView);
				adView.destroy();
				adView = new AdView(this);
				AdSize adSize;
				adSize = AdSize.SMART_BANNER;
				adView.setAdSize(adSize);
				adView.setAdUnitId(AppPrefs.getAdUnitId());
				adLayout.addView(adView);
				adView.loadAd(adRequest);
			}
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The service start, the sync time reset, the download directory setup, the cache clearing and
	 * the preference init all run before super.onCreate. The rest follows in order: content view,
	 * pages, drawer views, pager, the static device entry, the list view, ads, service binding and
	 * the list adapter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent srv = new Intent(this, SFLBGService.class);
		this.startService(srv);
		unbindPending = false;		
		synchronized (syncLock) {
			lastSyncTime = 0;
		}
		getApp().refreshKeepAwake();
		String cid = getApp().getLoginId();
		// Downloads go to a private directory named after the login id, or "db" when the login id
		// is empty.
		DownloadManager.getInstance().setBaseDir(getDir(TextUtil.defaultIfEmpty(cid, "db"),0));
		ListCache.getInstance().clear();
		ListCache.getInstance().setCurrent(null, null);
		if (!AppPrefs.getInstance().isInitialized()) {
			AppPrefs.getInstance().init(getApplicationContext());
			AppPrefs.getInstance().loadPersonalInfo();
		}
		
		super.onCreate(savedInstanceState);
		this.onFetchDone();
		Resources rs = this.getResources();
		uiHandler = new Handler();
		this.setContentView(R.layout.sfluserdevlist);
		this.inflateMenuAndNearDevPages();
		this.initViews();
		ViewPager pager = (ViewPager) findViewById(R.id.userdevlist_pager);
		if (null != pager) {
			// The dot is set from the pager's current item before the adapter is attached.
			this.highlightPageDot(pager.getCurrentItem());
			pager.setAdapter(pagerAdapter);
			pager.addOnPageChangeListener(pagerAdapter);
		}

		checkPlayServices();

		netHelper.init(AppPrefs.getInstance().getUserPicDir(this), 1,
				new ProfilePhotoCallback(this));

		synchronized (deviceList) {
			if (null == deviceInfo) {
				deviceInfo = this.getApp().getAppState();
			}
			// A missing device id shows a notice but does not stop setup; the null or empty entry
			// is still stored in deviceList.
			if (deviceInfo == null || deviceInfo.getDevId().isEmpty()) {
				this.showAlert(rs.getString(net.zenvalin.android.clnt.R.string.notify), rs
						.getString(net.zenvalin.android.clnt.R.string.deviceid_fail_msg), 1, true);
			}
			deviceList.clear();
			deviceList.add(deviceInfo);
		}

		// Restores the message ids saved by onSaveInstanceState when the activity is recreated.
		if (null != savedInstanceState) {
			AppPrefs.getInstance().restoreDispMsgIds(savedInstanceState);
		}
		this.deviceListView = (ExpandableListView) findViewById(R.id.userdevlist_list);
		this.refreshHelper = new FileListLauncher(uiHandler, this);
		this.deviceName = AppPrefs.getDeviceName(this);
		loadAds();		
		if(null == serviceIntent){
			serviceIntent = new Intent(this, SFLBGService.class);
		}
		// Binding with BIND_AUTO_CREATE creates the service if needed; deviceBindConn receives the
		// connection.
		this.bindService(serviceIntent, deviceBindConn, Context.BIND_AUTO_CREATE);
		deviceListAdapter = new UserDevListAdapter(this, this.deviceListView);
		deviceListView.setAdapter(deviceListAdapter);
		if(null == fileSvrIntent){
			fileSvrIntent = new Intent(this, SFLFileSvrService.class);
		}
	}

	/**
	 * Each item's order matches its id, so items appear as 1000, 1005, 1006, 1007, 1008; the
	 * received-messages item is added only when the feature is enabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (AppPrefs.getInstance().isFeatureEnabled()) {
			menu.add(0, 1000, 1000, R.string.filerecvmsg).setOnMenuItemClickListener(
					new OpenRecvMsgMenuListener(this));
		}
		menu.add(0, 1005, 1005, R.string.jobhistory).setOnMenuItemClickListener(
				new JobHistoryMenuListener(this));
		menu.add(0, 1006, 1006, R.string.setting).setOnMenuItemClickListener(
				new SettingMenuListener(this));
		menu.add(0, 1007, 1007, R.string.tutorial).setOnMenuItemClickListener(
				new GuidanceMenuListener(this));
		menu.add(0, 1008, 1008, R.string.logout).setOnMenuItemClickListener(
				new ActionMenuListener(this));
		return true;
	}

	/**
	 * Resets the expand flags for the next instance, cancels the notification whose id is the
	 * client type, stops the photo queue, the banner and the list loading, then marks every
	 * WorkType done so the progress dialog is dismissed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		AppPrefs.getInstance().checkAppRunning(this, true);
		expandOwnDevicesPending = true;
		expandFavoritesPending = true;
		NotificationManager nMgr = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancel(AppPrefs.getClientType());
		if (netHelper != null) {
			netHelper.stopQueue();

		}
		if (adView != null) {
			adView.destroy();
		}
		if (deviceListAdapter != null) {
			deviceListAdapter.stopLoading();
		}
		for (WorkType task : WorkType.values()) {
			this.onPageLoadDone(task);
		}

		ProxyUrlManager.getInstance().cleanup();
		SessionPoolRegistry.getInstance().clear();
		AppPrefs.getInstance().clearDispMsgIds();
		System.out
				.println("############################### ZenvaLin Exit...................");
	}

	/**
	 * Moves the pager to page 1.
	 */
	public void onFileExplorerBtnClick(View view) {
		ViewPager vp = (ViewPager) findViewById(R.id.userdevlist_pager);
		if (vp != null) {
			vp.setCurrentItem(1);
		}
	}

	/**
	 * Starts the base class request with false.
	 */
	public void onGoBackBtnClick(View view) {
		this.startRequest(false);
	}

	/**
	 * The flag stops a second launch before this screen pauses; onPause and onResume set it back
	 * to false.
	 */
	public void onGuideBtnClick(View view) {
		if (!guideOpened) {
			guideOpened = true;
			Intent intent = new Intent(this, SFLGuidanceActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(intent);
		}
	}

	public void onImageContentBtnClick(View view) {
		this.openImageList(null, null);
	}

	/**
	 * Shares the invitation text through the system chooser; any failure is printed and ignored.
	 */
	public void onInviteBtnClick(View view) {
		try {
			Resources rs=this.getResources();
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_TEXT, rs.getString(R.string.zenvalin_invitation_msg) );
			startActivity(Intent.createChooser(i, rs.getString(R.string.zenvalin_invitation)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Back closes an open drawer first, then returns the pager to page 0. On the first page, the
	 * first press shows the exit toast, and a press while that toast is still marked live exits.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (drawerLayout != null && slideMenu != null && drawerLayout.isDrawerOpen(slideMenu)) {
				drawerLayout.closeDrawer(slideMenu);
				handled = true;
			} else {
				ViewPager pager = (ViewPager) findViewById(R.id.userdevlist_pager);
				if (pager != null && pager.getCurrentItem() != 0) {
					pager.setCurrentItem(0, true);
					handled = true;
				} else {
					// True when there is no toast or its duration has been set to -1, so this
					// branch shows the toast and posts a runnable 3 seconds later.
					if (!(exitToast != null && -1 != exitToast.getDuration())) {
						if (null == exitToast) {
							this.exitToast = Toast.makeText(
									this,
									this.getResources().getString(
											R.string.backkeyexit_msg), Toast.LENGTH_LONG);
						} else {
							this.exitToast.setDuration(Toast.LENGTH_LONG);
						}
						this.exitToast.show();
						uiHandler.postDelayed(new CancelAnimationRunnable(this), 3000);
						handled = true;
					} else {
						if (this.exitToast != null) {
							this.exitToast.setDuration(-1);
							this.exitToast.cancel();
							this.exitToast = null;
						}						
						// When the stored user id equals the app name, the delayed log-on screen
						// is shown instead of exiting; otherwise unbindPending is set before
						// binding with exitBindConn.
						if(AppPrefs.getInstance().getUserId().equals(AppPrefs.getAppName())){
							try {
								this.showLogOnDelay();
							} catch (Exception e) {
							
							}
						}else{
							unbindPending=true;
							this.bindService(serviceIntent, exitBindConn, Context.BIND_AUTO_CREATE);
						}
						handled = true;
					}
				}
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Toggles the drawer; it does nothing until initViews has found both views.
	 */
	public void onLeftSlideMenuBtnClick(View view) {
		if (drawerLayout != null && slideMenu != null) {
			if (drawerLayout.isDrawerOpen(slideMenu)) {
				drawerLayout.closeDrawer(slideMenu);
			} else {
				drawerLayout.openDrawer(slideMenu);
			}
		}
	}

	public void onManagementBtnClick(View view) {
		Intent intent = new Intent(this, SFLJobHistoryActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.startActivity(intent);
	}

	/**
	 * Sets the shared picker for the music flow before the dialog is shown, since all media
	 * dialogs share one mediaPicker.
	 */
	public void onMusicBtnClick(View view) {
		this.mediaPicker.setOptions(R.string.select_music_dev_msg, false, false, "audio",
				SendType.MUSIC, musicCallback);
		MediaSelectDialog dialog = new MediaSelectDialog(this);
		Resources rs = this.getResources();
		if (rs != null) {
			dialog.setTitleText(rs.getString(R.string.select_music_dev_msg));
		}
		dialog.setHiddenButtons(true, false, true, false).setMusicPlayerVisible(true).setItemListener(mediaPicker).show();
	}

	public void onNearReceiveBtnClick(View view) {
		this.startActivity(new Intent(this, SFLNearDevReceiveActivity.class));
	}

	/**
	 * Opens the job history filtered to nearby receive tasks.
	 */
	public void onNearReceiveHistoryBtnClick(View view) {
		Intent intent = new Intent(this, SFLJobHistoryActivity.class);
		intent.putExtra("FILETASKTYPE", TransferType.NEARFILERECVTASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.startActivity(intent);
	}

	/**
	 * Needs an app state with a device id, like openImageList; it also sets the share mode to
	 * NEARSEND, which onResume sets back to null.
	 */
	public void onNearSendBtnClick(View view) {
		DefaultConnectionSettings settings = getApp().getAppState();
		if (settings == null || settings.getDevId().isEmpty()) {
			return ;
		} 		
		String ctId = getApp().getLoginId();
		String ctName = ZenvaLinApplication.getDefaultGroupName();
		getApp().setShareMode(ShareMode.NEARSEND);
		Intent mIntent = new Intent(this, SFLLocalContentListActivity.class);
		mIntent.putExtra("USERID", ctId);
		mIntent.putExtra("USERNAME", ctName);
		mIntent.putExtra("DEVINFO", settings);		
		mIntent.putExtra("MEDIATYPE", "image");
		mIntent.putExtra("FILEHANDLEMODE", SendType.NEARSEND);
		this.startActivity(mIntent);
	}

	public void onNearSendHistoryBtnClick(View view) {
		Intent intent = new Intent(this, SFLJobHistoryActivity.class);
		intent.putExtra("FILETASKTYPE", TransferType.NEARFILESENDTASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.startActivity(intent);
	}

	/**
	 * Only a "logout" command is handled: it opens the login screen with CLEAR_TOP and finishes
	 * this activity. setIntent is not called, so getIntent in onResume still returns the intent
	 * that launched the activity.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			String cmd = TextUtil.nonNullOrDefault(intent.getStringExtra("CMD"),
					"", true);
			if ("logout".equals(cmd)) {
				intent = new Intent(this, SFLLoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(intent);
				this.finish();
			}
		}
	}

	/**
	 * Toggles the options popup: a second tap while it is shown dismisses it.
	 */
	public void onOptionMenuBtnClick(View view) {
		if (this.isPopupShown()) {
			this.dismissPopup();
		} else {
			this.showOptionsMenu(view);
		}

	}

	/**
	 * Sets the shared picker for the PC-to-PC copy flow, with no media type, before showing the
	 * dialog.
	 */
	public void onPC2PCBtnClick(View view) {
		this.mediaPicker.setOptions(R.string.select_pc2pc_dev_msg, false, false, null,
				SendType.CPPC2PC, pc2pcCallback);
		MediaSelectDialog dialog = new MediaSelectDialog(this);
		Resources rs = this.getResources();
		if (rs != null) {
			dialog.setTitleText(rs.getString(R.string.select_pc2pc_dev_msg));
		}
		dialog.setItemListener(mediaPicker).show();
	}

	/**
	 * Starts the log-on flow with the download prompt; downloadCallback receives the chosen
	 * target.
	 */
	public void onPCDownloadBtnClick(View view) {
		this.startLogOnWithMessageId(R.string.select_download_dev_msg, false, true, false, true,
				downloadCallback);
	}

	public void onPCServerDownLinkBtnClick(View view) {
		try {
			Intent mIntent = new Intent(this, SFLSendPCDownLinkActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(mIntent);
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the shared picker for the upload flow before showing the dialog.
	 */
	public void onPCUploadBtnClick(View view) {
		this.mediaPicker.setOptions(R.string.select_upload_dev_msg, true, false, null,
				SendType.UPLOAD, uploadCallback);
		MediaSelectDialog dialog = new MediaSelectDialog(this);
		Resources rs = this.getResources();
		if (rs != null) {
			dialog.setTitleText(rs.getString(R.string.select_upload_dev_msg));
		}
		dialog.setItemListener(mediaPicker).show();
	}

	/**
	 * Pauses the banner and dismisses and discards all three cached dialogs, so each is created
	 * again, with its labels set, on the next show.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
		if (null != deviceListView) {
			UserDevListAdapter adapter = ((UserDevListAdapter) deviceListView
					.getExpandableListAdapter());
			if (adapter != null) {
				adapter.isGroupLoading();
			}
		}
		this.playerOpened = false;
		this.guideOpened = false;
		if (null != deviceDialog) {
			if (deviceDialog.isShowing()) {
				deviceDialog.dismiss();
			}
			deviceDialog = null;
		}
		if (null != devConnTestDialog) {
			if (devConnTestDialog.isShowing()) {
				devConnTestDialog.dismiss();
			}
			devConnTestDialog = null;
		}
		if (null != bookmarkDialog) {
			if (bookmarkDialog.isShowing()) {
				bookmarkDialog.dismiss();
			}
			bookmarkDialog = null;
		}
	}

	/**
	 * Moves the pager to page 2, the nearby transfer page.
	 */
	public void onPhone2PhoneBtnClick(View view) {
		ViewPager vp = (ViewPager) findViewById(R.id.userdevlist_pager);
		if (vp != null) {
			vp.setCurrentItem(2);
		}
	}

	/**
	 * Launches the player once; playerOpened is cleared on pause and resume so it can open again.
	 */
	public void onPlayerBtnClick(View view) {
		if (!playerOpened) {
			playerOpened = true;
			Intent i = new Intent(this, SFLMusicPlayerActivity.class);
			this.startActivity(i);
		}
	}

	/**
	 * Marks the app as running, clears the share mode and starts the network check when Play
	 * Services is available. A pending "GOTONOTILIST" command is cleared so it fires once, then
	 * the method returns early and skips the list and profile refresh below.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!AppPrefs.getInstance().checkAppRunning(this, false)) {
			AppPrefs.getInstance().createAppRunningFlag(this);
		}
		getApp().setShareMode(null);
		if(checkPlayServices()){
			startNetCheck();
		}
		Intent intent = this.getIntent();
		if (intent != null) {
			String cmd = TextUtil.nonNullOrDefault(intent.getStringExtra("CMD"),
					"", true);
			if ("GOTONOTILIST".equals(cmd)) {
				intent.putExtra("CMD", "");
				uiHandler.post(new OpenRecvMsgListRunnable(this));
				return;
			}
		}
		if (adView != null) {
			adView.resume();
		}
		this.playerOpened = false;
		this.guideOpened = false;
		// Resetting lastRefreshTime to 0 forces the first group to refresh now.
		deviceListAdapter.lastRefreshTime = 0;
		deviceListAdapter.refreshGroup(0, true);

		deviceListAdapter.refreshGroup(1, false);
		if (null != deviceListView) {
			UserDevListAdapter adapter = ((UserDevListAdapter) deviceListView
					.getExpandableListAdapter());
			if (adapter != null) {
				ViewPager pager = (ViewPager) findViewById(R.id.userdevlist_pager);
				// While a page switch is pending and the pager is not on page 1, the user list
				// refresh is put off by setting pendingRefresh.
				if (pendingPageSwitch && pager != null && 1 != pager.getCurrentItem()) {
					pendingRefresh = true;
				} else {
					adapter.refreshUserList();
					pendingRefresh = false;
				}
			}
		}
		if (mainMenuAdapter != null) {
			mainMenuAdapter.buildItems();
			mainMenuAdapter.notifyDataSetInvalidated();
		}
		// The urgent message is opened 50 ms later only when salt and alternate address are set
		// and the null id is neither ignored nor already shown.
		if (!AppPrefs.getInstance().getUserSalt().isEmpty()
				&& !AppPrefs.getInstance().isIgnoredUrgentMsgId((String) null)
				&& !AppPrefs.getInstance().getAltAddress().isEmpty()
				&& !AppPrefs.getInstance().containsDispMsgId((String) null)) {
			uiHandler.postDelayed(new OpenUrgentMsgRunnable(this), 50);
		}
		this.refreshUserProfile();
	}

	/**
	 * Opens the job history filtered to the error result code.
	 */
	public void onRetryOnFailListBtnClick(View view) {
		Intent intent = new Intent(this, SFLJobHistoryActivity.class);
		intent.putExtra("FILTER", ResultCode.MRET_ERR.getCode());
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.startActivity(intent);
	}
	

	/**
	 * Persists the value map and stores the shown message ids in the bundle; onCreate restores
	 * them.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		AppPrefs.getInstance().saveValueMap();
		AppPrefs.getInstance().saveDispMsgIds(outState);
	}

	/**
	 * Sets the shared picker for sending files to a friend before showing the dialog.
	 */
	public void onSend2FriendBtnClick(View view) {
		this.mediaPicker.setOptions(R.string.select_send2friend_dev_msg, false, false, null,
				SendType.FILESEND, send2FriendCallback);
		MediaSelectDialog dialog = new MediaSelectDialog(this);
		Resources rs = this.getResources();
		if (rs != null) {
			dialog.setTitleText(rs.getString(R.string.select_send2friend_dev_msg));
		}
		dialog.setItemListener(mediaPicker).show();
	}

	public void onVideoContentBtnClick(View view) {
		this.openVideoList(null, null);
	}

	/**
	 * Sets the shared picker for playing video on a PC, with the video media type, before showing
	 * the dialog.
	 */
	public void onVideoOnPCBtnClick(View view) {
		this.mediaPicker.setOptions(R.string.select_video_dev_msg, false, false, "video",
				SendType.VIDEO, videoOnPCCallback);
		MediaSelectDialog dialog = new MediaSelectDialog(this);
		Resources rs = this.getResources();
		if (rs != null) {
			dialog.setTitleText(rs.getString(R.string.select_video_dev_msg));
		}
		dialog.setHiddenButtons(true, true, false, false).setItemListener(mediaPicker).show();
	}


	/**
	 * Download step results are accepted and ignored on this screen.
	 */
	@Override
	public void onStepResult(int actionId,int resultCode,
			DownloadManager manager) {
	}


	/**
	 * Download step errors are ignored here.
	 */
	@Override
	public void onStepError(int actionId, int resultCode,
			DownloadManager manager) {
	}


	/**
	 * Download completion is ignored here.
	 */
	@Override
	public void onStepDone(int actionId, int resultCode,
			DownloadManager manager) {
	}
}
