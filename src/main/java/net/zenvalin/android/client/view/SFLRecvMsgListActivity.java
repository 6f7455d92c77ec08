package net.zenvalin.android.client.view;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileListLauncher;
import net.zenvalin.android.client.common.FileOperation;
import net.zenvalin.android.client.common.FileSystemType;
import net.zenvalin.android.client.common.ItemInfo;
import net.zenvalin.android.client.common.MenuDialog;
import net.zenvalin.android.client.common.SourceCache;
import net.zenvalin.android.client.common.SourceRegistry;
import net.zenvalin.android.client.common.TaskHolder;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.response.DefaultConnectionSettings;
import net.zenvalin.response.DeviceInfo;
import net.zenvalin.store.FileType;

/**
 * Files other users sent to this user. Each row is one received message and, once a save has
 * started, its transfer task. The list is loaded by ListFetchThread; "save as" asks for the
 * user's devices (MessageListLoader) and opens the chosen device's file list with a copy of the
 * message's files held in TaskHolder.
 */
public class SFLRecvMsgListActivity extends SFLBaseLogOnActivity
{
	ReceivedMessageAdapter adapter = null;
	ListView historyList = null;
	View emptyView = null;

	/** set while a list load or a task removal runs; only one runs at a time */
	boolean busy = false;
	/** set when the user cancels a load; RecvCancelCallback reports it to the running request */
	boolean loading = false;
	int busyCount = 0;
	int firstVisiblePos = -1;
	int lastCount = 0;

	/** the account-server request in flight, published under fileLock */
	CancellableRequest dataSource = null;
	Object fileLock = new Object();
	Object busyCountLock = new Object();

	Handler mainHandler = new Handler();
	FileListLauncher msgLoader = null;
	/** this phone, put first in the device list of "save as" */
	DefaultConnectionSettings query = new DefaultConnectionSettings();
	RecvMsgRefreshScheduler refresher = new RecvMsgRefreshScheduler(this);
	RecvMsgSession session = new RecvMsgSession(this);
	CancelCallback taskListener = new RecvCancelCallback(this);

	ResultCode filterStatus = null;
	private MenuDialog saveAsDialog = null;
	private FilterLauncher launcher = new FilterLauncher();
	private boolean playerOpening = false;

	@Override
	public BackgroundTask createRequest()
	{
		// Reopens this list with the current filter.
		launcher.setFilter(filterStatus);
		return launcher;
	}

	@Override
	public void onStepResult(int stepCode, int result, DownloadManager downloadMgr)
	{
		refresher.scheduleRefresh(500L);
	}

	@Override
	public void onStepError(int stepCode, int result, DownloadManager downloadMgr)
	{
		refresher.scheduleRefresh(500L);
	}

	@Override
	public void onStepDone(int stepCode, int result, DownloadManager downloadMgr)
	{
		refresher.scheduleRefresh(500L);
	}

	@Override
	public void onMessageReceived(String msgTitle, String message)
	{
		// A new message arrived: reload the list and keep the shown position.
		reloadList(0, (null == adapter) ? 500 : Math.max(adapter.getCount(), 500));
	}

	/**
	 * Loads the received messages on a daemon thread. Does nothing while busy.
	 */
	void reloadList(int start, int count)
	{
		if (busy) {
			return;
		}
		busy = true;
		loading = false;
		if (null != historyList && firstVisiblePos >= 0) {
			firstVisiblePos = historyList.getFirstVisiblePosition();
		}
		showRequestDialog(0L);
		ListFetchThread fetcher = new ListFetchThread(this);
		fetcher.setDaemon(true);
		fetcher.start();
	}

	/**
	 * Removes the pending transfer task of a row. Does nothing while busy.
	 */
	void startSyncTask(short taskId)
	{
		if (busy) {
			return;
		}
		busy = true;
		showRequestDialog(0L);
		MsgRemoveThread remover = new MsgRemoveThread(this, taskId);
		remover.setDaemon(false);
		remover.start();
	}

	/**
	 * Shows the cancelable request dialog for a request that the account server answers.
	 */
	void beginCancelableRequest()
	{
		loading = false;
		showCancelableRequest(new RecvCancelListener(this));
	}

	/**
	 * Closes the device menu of "save as" once a device was picked.
	 */
	void dismissSaveAsDialog()
	{
		if (null != saveAsDialog && saveAsDialog.isShowing()) {
			saveAsDialog.dismiss();
		}
	}

	/**
	 * Shows the user's devices (cached by MessageResultPoster) to save message msgId to.
	 */
	void showSaveAsDialog(long msgId)
	{
		String userId = AppPrefs.getInstance().getUserId();
		SourceCache devices = SourceRegistry.getInstance().getSource(userId);
		if (null == devices || null == devices.items || devices.items.isEmpty()) {
			Resources res = getResources();
			showAlert(res.getString(R.string.notify), res.getString(R.string.recvmsg_nodevice_msg), 0, true);
			return;
		}

		FileCallback callback = new FileCallback(this, userId);
		callback.setTaskId(msgId);

		if (null == saveAsDialog) {
			saveAsDialog = new MenuDialog(this);
		}
		saveAsDialog.setTitle(getResources().getString(R.string.recvmsg_saveas_title)).clearItems();
		int id = 0;
		for (Object o : devices.items) {
			if (o instanceof DeviceInfo) {
				DeviceInfo dev = (DeviceInfo) o;
				String label = dev.getDispName();
				if (null == label || label.isEmpty()) {
					label = dev.getDevName();
				}
				saveAsDialog.addItem(id++, R.drawable.ic_send, label, dev, callback);
			}
		}
		saveAsDialog.show();
	}

	/**
	 * Holds a copy of the message's files in TaskHolder, so the device list opened next can
	 * paste them. False when the message was not read into the session.
	 */
	boolean processResult(long msgId, RecvMsgSession msg)
	{
		if (0 >= msgId || null == msg || msg.userName.isEmpty()) {
			return false;
		}

		List<ItemInfo> items = new ArrayList<ItemInfo>();
		if (null != msg.selectedItems && !msg.allFiles) {
			for (String name : msg.selectedItems.keySet()) {
				if (null == name) {
					continue;
				}
				ItemInfo item = new ItemInfo();
				net.zenvalin.android.client.common.FileInfo.parseEntry(msg.selectedItems.get(name), item);
				item.label = name;
				items.add(item);
			}
		} else {
			ItemInfo item = new ItemInfo();
			item.label = app.archive.TextUtil.baseName(msg.saveName);
			item.owner = msg.directDownload ? FileType.TYPE_DIR : FileType.TYPE_FILE;
			items.add(item);
		}

		// As a copy from the sender's device: device, its upid, the source folder, the owner.
		FileOperation op = TaskHolder.getInstance().newTask();
		op.configure(FileSystemType.PTPFS, msg.serverName, msg.serverName,
				msg.allFiles ? app.archive.TextUtil.parentPath(msg.saveName) : msg.saveName,
				msg.userName, items, false, false, msg.keepSource);
		op.copy();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Intent intent = getIntent();
		int filter = ResultCode.INVALID_VALUE.getCode();
		if (null != savedInstanceState && savedInstanceState.containsKey("FILTER")) {
			filter = savedInstanceState.getInt("FILTER", filter);
		} else if (null != intent) {
			filter = intent.getIntExtra("FILTER", filter);
		}
		filterStatus = (ResultCode.INVALID_VALUE.getCode() == filter) ? null : ResultCode.fromCode(filter);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.sflrecvmsglist);

		query.setDevName(AppPrefs.getDeviceName(this));
		query.setDevType(AppPrefs.getDeviceType(this));
		query.setDevId(AppPrefs.getDeviceId(this, AppPrefs.getInstance().getUserId()));

		msgLoader = new FileListLauncher(mainHandler, this);
		emptyView = findViewById(R.id.sflrecvmsglist_noresult);
		historyList = (ListView) findViewById(R.id.sflrecvmsglist_msglist);
		adapter = new ReceivedMessageAdapter(this);
		adapter.bindListView(historyList);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		if (null != intent && intent.hasExtra("FILTER")) {
			int filter = intent.getIntExtra("FILTER", ResultCode.INVALID_VALUE.getCode());
			filterStatus = (ResultCode.INVALID_VALUE.getCode() == filter) ? null : ResultCode.fromCode(filter);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		SFLJobHistoryActivity.addMenuItems(menu, new RecvMsgOpenSettingsListener(this), new RecvMsgOpenGuidanceListener(this), new ReloadListener(this));
		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		playerOpening = false;
		// An empty list loads the first 500 messages, otherwise the shown count is reloaded.
		reloadList(0, (adapter.getCount() <= 0) ? 500 : adapter.getCount());
	}

	@Override
	public void onPause()
	{
		super.onPause();
		playerOpening = false;
		if (null != msgLoader) {
			msgLoader.cancel();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (null != adapter) {
			adapter.clearItems();
			adapter.clearCache();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (null != outState) {
			outState.putInt("FILTER", null == filterStatus ? ResultCode.INVALID_VALUE.getCode() : filterStatus.getCode());
		}
	}

	@SuppressWarnings("deprecation")
	public void onGoBackBtnClick(View view)
	{
		startRequest(true);
	}

	public void onHomeBtnClick(View view)
	{
		Intent intent = new Intent(this, SFLUserDevListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void onPlayerBtnClick(View view)
	{
		if (playerOpening) {
			return;
		}
		playerOpening = true;
		startActivity(new Intent(this, SFLMusicPlayerActivity.class));
	}

	public void onOptionMenuBtnClick(View view)
	{
		if (isPopupShown()) {
			dismissPopup();
			return;
		}
		showOptionsMenu(view);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startRequest(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected String getScreenTag()
	{
		return "recvmsglistactivity";
	}
}
