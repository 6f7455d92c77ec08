package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileOperation;
import net.zenvalin.android.client.common.TaskHolder;
import net.zenvalin.android.client.common.WifiHelper;
import net.zenvalin.android.clnt.transfer.SendNearFileWork;
import net.zenvalin.store.FileType;
import net.zenvalin.store.Subtask;

/**
 * Sends files to a nearby device over the local network. The files come from the task held in
 * TaskHolder, or from a stored send task (extras TASKID and SUBTASKID, a retry from the job
 * history). The screen scans for the receiver's hotspot (and Wi-Fi Direct peers when useP2p is
 * set), joins it, runs the handshake on the shared port (NearDevSendConnectTask) and then hands the
 * files to SendNearFileWork, whose progress comes back through SendCallback. On exit the Wi-Fi
 * state the screen found is restored (WifiToggleRunnable).
 */
public class SFLNearDevSendActivity extends SFLBaseActivity
{
	// stage of the screen and of the send
	SendStep stage = SendStep.SCAN;
	SendState sendState = SendState.SENDSTOP;

	boolean connectPending = false;
	boolean connectStarted = false;
	boolean destroyed = false;
	boolean peerDiscoveryActive = false;
	/** Wi-Fi Direct peers are looked for besides hotspots */
	boolean useP2p = true;

	int pendingCount = 0;
	int taskId = 0;
	int subTaskId = 0;
	/** the receiver the last send went to, for "send again" */
	private String lastHost = "";
	private int lastPort = 0;
	String ssid = "";

	Handler handler = new Handler();
	Handler handler8 = new Handler();

	NearDeviceAdapter deviceAdapter = null;
	PendingIdTracker fileSendHelper = null;
	SendCallback sendCallback = null;
	SendTaskLoader taskLoader = null;
	View noResultView = null;
	ViewPager subTaskPager = null;
	SubtaskPagerAdapter subTaskPagerAdapter = null;

	WifiHelper peerConnector = null;
	WifiManager wifiManager = null;
	WifiP2pManager wifiP2pManager = null;
	WifiP2pManager.Channel p2pChannel = null;
	private P2pStateReceiver p2pReceiver = null;

	/** the scan loop; stopped on exit and restarted after a failed connection */
	ScanScheduler wifiStateMonitor = null;
	ScanScheduler thumbLoader = null;
	/** restores the Wi-Fi state on exit */
	WifiToggleRunnable wifiStateHandler = null;

	private NearDevSendConnectTask connectTask = null;
	private boolean requestShown = false;
	private final Runnable updateViews = new UpdateViewsRunnable(this);
	private final Runnable refreshPages = new Runnable() {
		@Override
		public void run()
		{
			updateViews.run();
			if (null != subTaskPagerAdapter && 0 < taskId) {
				// the pages follow the task being sent
				subTaskPagerAdapter.setTaskIdForAll(taskId);
				subTaskPagerAdapter.notifyDataSetChanged();
				subTaskPagerAdapter.refreshCurrentPage();
			}
		}
	};

	@Override
	public BackgroundTask createRequest()
	{
		return null;
	}

	@Override
	public void onStepResult(int stepCode, int result, DownloadManager downloadMgr)
	{
		refreshUi();
	}

	@Override
	public void onStepError(int stepCode, int result, DownloadManager downloadMgr)
	{
		refreshUi();
	}

	@Override
	public void onStepDone(int stepCode, int result, DownloadManager downloadMgr)
	{
		refreshUi();
	}

	@Override
	public void onMessageReceived(String title, String message)
	{
	}

	@Override
	protected void showRequestDialog(long extraTimeout)
	{
		requestShown = true;
		super.showRequestDialog(extraTimeout);
	}

	@Override
	protected void dismissRequestDialog()
	{
		requestShown = false;
		super.dismissRequestDialog();
	}

	/**
	 * The progress dialog of a connection attempt, without a timeout.
	 */
	void showRequestDialog()
	{
		connectStarted = true;
		showRequestDialog(0L);
	}

	/**
	 * True while the progress dialog is up.
	 */
	boolean isRequestShown()
	{
		return requestShown;
	}

	/**
	 * Shows that the sender is looking for the receiver's network again.
	 */
	void showConnectingRequest()
	{
		Resources res = getResources();
		if (null != res) {
			setRequestMessage(res.getString(R.string.neardevsend_connecting_msg));
		}
		showRequestDialog(0L);
	}

	/**
	 * Redraws the bars and the result pages for the current stage and send state.
	 */
	void refreshUi()
	{
		runOnUiThread(refreshPages);
	}

	/**
	 * Lays the device list and the result pages side by side in landscape.
	 */
	void updateLayout(boolean landscape)
	{
		LinearLayout main = (LinearLayout) findViewById(R.id.sflneardevsenddevlist_mainlayout);
		if (null != main) {
			main.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		}
		if (null != subTaskPagerAdapter) {
			subTaskPagerAdapter.notifyDataSetChanged();
			subTaskPagerAdapter.refreshCurrentPage();
		}
	}

	void startWifiScan()
	{
		if (null != peerConnector) {
			peerConnector.scanNetworks(true, new DeviceListListener(this));
		}
	}

	void discoverPeers()
	{
		if (null != wifiP2pManager && null != p2pChannel && !peerDiscoveryActive) {
			peerDiscoveryActive = true;
			wifiP2pManager.discoverPeers(p2pChannel, new DiscoverPeersListener(this));
		}
	}

	void connectToPeer(WifiP2pConfig config)
	{
		if (null == wifiP2pManager || null == p2pChannel || null == config) {
			return;
		}
		showRequestDialog();
		wifiP2pManager.connect(p2pChannel, config, new ConnectActionListener(this));
	}

	/**
	 * Starts a connection attempt: through the receiver's hotspot when hotspot is set, otherwise
	 * to host, or by waiting for the peer when host is empty.
	 */
	@SuppressWarnings("unchecked")
	void startScanTask(boolean hotspot, String host, WifiHelper helper)
	{
		if (null != connectTask && connectTask.running) {
			return;
		}
		connectTask = new NearDevSendConnectTask(this);
		connectTask.execute(hotspot, TextUtil.nonNullOrDefault(host, "", true), helper);
	}

	/**
	 * Stops a running connection attempt.
	 */
	void cancelTask()
	{
		if (null != connectTask && connectTask.running) {
			connectTask.cancel(true);
		}
	}

	/**
	 * Hands the files to the receiver at host:port. Runs on the connecting thread. A task id
	 * sends a stored task again; otherwise the files of op are sent.
	 */
	void startSend(String host, int port, int taskId, int subTaskId, FileOperation op)
	{
		SendNearFileWork work = null;
		lastHost = TextUtil.nonNullOrDefault(host, "", true);
		lastPort = port;

		if (0 < taskId) {
			work = new SendNearFileWork(getApp(), lastHost, port, (short) taskId);
		} else if (null != op) {
			String srcDir = op.getDescription();
			List items = op.getItems();
			Subtask single = (null != items && 1 == items.size()) ? (Subtask) items.get(0) : null;
			if (null != single && FileType.TYPE_DIR == single.getState()) {
				// one folder: it is sent with everything under it
				work = new SendNearFileWork(getApp(), lastHost, port, single.getName(), "",
						TextUtil.joinPath(srcDir, single.getName()), false);
			} else {
				// a selection in one folder: the folder, filtered to the selected names
				Set names = new HashSet();
				if (null != items) {
					for (Object o : items) {
						if (o instanceof Subtask && null != ((Subtask) o).getName()) {
							names.add(((Subtask) o).getName());
						}
					}
				}
				work = new SendNearFileWork(getApp(), lastHost, port, TextUtil.baseName(srcDir), "", srcDir, true);
				work.setFilterOptions(false, false, names, false);
			}
		}

		if (null == work) {
			return;
		}
		work.setListener(sendCallback);
		stage = SendStep.SEND;
		sendState = SendState.SENDING;
		refreshUi();
		work.requestUpload();
	}

	/**
	 * Sends task taskId again to the receiver of the last send.
	 */
	boolean resumeSend(int taskId)
	{
		if (0 >= taskId || lastHost.isEmpty()) {
			return false;
		}
		SendNearFileWork work = new SendNearFileWork(getApp(), lastHost, lastPort, (short) taskId);
		work.setListener(sendCallback);
		return work.requestUpload();
	}

	/**
	 * Asks whether to resume sending a failed file or to send it from the start.
	 */
	void showRetryDialog(int taskId, int subTaskId, String name, int flags, DownloadManager transfer, SendSubtaskListAdapter adapter)
	{
		if (isFinishing()) {
			return;
		}
		Resources res = getResources();
		new AlertDialog.Builder(this)
			.setTitle(R.string.notify)
			.setMessage(res.getString(R.string.neardevsend_retry_msg, TextUtil.nonNullOrDefault(name, "", true)))
			.setPositiveButton(R.string.retrycontinue, new SendConfirmListener(this, taskId, subTaskId, name, flags, transfer, adapter))
			.setNeutralButton(R.string.retrynew, new ResendConfirmListener(this, taskId, subTaskId, name, flags, transfer, adapter))
			.setNegativeButton(R.string.cancel, new NoOpDialogClickListener(this))
			.show();
	}

	/**
	 * Asks before stopping the send and leaving.
	 */
	void confirmExit()
	{
		if (isFinishing()) {
			return;
		}
		new AlertDialog.Builder(this)
			.setTitle(R.string.notify)
			.setMessage(R.string.neardevsend_exit_msg)
			.setPositiveButton(R.string.ok, new CancelClickListener(this))
			.setNegativeButton(R.string.cancel, new NoOpDialogClickListener(this))
			.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (null != intent) {
			taskId = intent.getIntExtra("TASKID", 0);
			subTaskId = intent.getIntExtra("SUBTASKID", 0);
		}

		setContentView(R.layout.sflneardevsenddevlist);

		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		peerConnector = new WifiHelper(this);
		if (useP2p) {
			wifiP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
			if (null != wifiP2pManager) {
				p2pChannel = wifiP2pManager.initialize(this, getMainLooper(), null);
				p2pReceiver = new P2pStateReceiver(this);
			}
		}

		sendCallback = new SendCallback(this);
		taskLoader = new SendTaskLoader(this);
		fileSendHelper = new PendingIdTracker(this);
		wifiStateMonitor = new ScanScheduler(this);
		thumbLoader = wifiStateMonitor;
		wifiStateHandler = new WifiToggleRunnable(this);

		// The Wi-Fi state found here is restored on exit; scanning needs Wi-Fi on.
		if (null != wifiManager) {
			boolean enabled = wifiManager.isWifiEnabled();
			wifiStateHandler.setTargetWifiEnabled(enabled);
			if (!enabled) {
				wifiManager.setWifiEnabled(true);
			}
		}

		noResultView = findViewById(R.id.sflneardevsenddevlist_noresult);
		deviceAdapter = new NearDeviceAdapter(this);
		deviceAdapter.attachToListView((ListView) findViewById(R.id.sflneardevsenddevlist_devlist));

		subTaskPager = (ViewPager) findViewById(R.id.sflneardevsenddevlist_subtaskpager);
		subTaskPagerAdapter = new SubtaskPagerAdapter(this);
		subTaskPagerAdapter.createPages();
		subTaskPagerAdapter.setup(subTaskPager, 2, 0);

		View retryBtn = findViewById(R.id.sflneardevsenddevlist_retrybtn);
		if (null != retryBtn) {
			retryBtn.setOnClickListener(new SendClickListener(this));
		}
		View exitBtn = findViewById(R.id.sflneardevsenddevlist_exitbtn);
		if (null != exitBtn) {
			exitBtn.setOnClickListener(new ActionClickListener(this));
		}

		// A stored task (retry from the history) shows its results at once.
		if (0 < taskId && taskLoader.load(taskId)) {
			subTaskPagerAdapter.setTaskIdForAll(taskId);
		} else if (null == TaskHolder.getInstance().getTask()) {
			taskId = 0;
		}
		stage = SendStep.SCAN;
		refreshUi();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		addMenuItems(menu, new SettingsMenuItemListener(this), new GuidanceMenuItemListener(this), new NearDevSendNoOpMenuItemListener(this));
		return true;
	}

	/**
	 * The menu of both near-device screens: settings, the guide and cancel.
	 */
	static void addMenuItems(Menu menu, MenuItem.OnMenuItemClickListener settings,
			MenuItem.OnMenuItemClickListener guide, MenuItem.OnMenuItemClickListener cancel)
	{
		menu.add(0, 1005, 1005, R.string.setting).setOnMenuItemClickListener(settings);
		menu.add(0, 1006, 1006, R.string.tutorial).setOnMenuItemClickListener(guide);
		menu.add(0, 1007, 1007, R.string.cancel).setOnMenuItemClickListener(cancel);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (null != p2pReceiver) {
			registerReceiver(p2pReceiver, P2pStateReceiver.createFilter());
		}
		if (SendStep.SCAN == stage) {
			wifiStateMonitor.start();
		}
		refreshUi();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		wifiStateMonitor.stop();
		if (null != p2pReceiver) {
			try {
				unregisterReceiver(p2pReceiver);
			} catch (IllegalArgumentException e) {
				// not registered
			}
		}
	}

	@Override
	public void onDestroy()
	{
		destroyed = true;
		cancelTask();
		if (null != wifiStateMonitor) {
			wifiStateMonitor.stop();
		}
		if (null != peerConnector) {
			peerConnector.cancelScan();
		}
		// A Wi-Fi Direct group formed for the send is left.
		if (null != wifiP2pManager && null != p2pChannel) {
			wifiP2pManager.removeGroup(p2pChannel, new NoOpWifiActionListener(this));
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		updateLayout(Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean shouldAutoBind()
	{
		return false;
	}

	@Override
	protected String getScreenTag()
	{
		return "neardevsendactivity";
	}
}
