package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.WifiHelper;

/**
 * Receives files from a nearby device over the local network. The screen turns Wi-Fi off, opens a
 * hotspot named after this device (WifiDisableRetry), answers the sender's handshake on the shared
 * port and runs the receiver (DevRecvTask, through ConnectPeerTask). Received tasks are listed by
 * TaskListAdapter from TaskManager, which ReceiveCallbacks feeds; a tap shows the task's files in
 * a popup. On exit the hotspot is closed and the Wi-Fi state the screen found is restored
 * (WifiRetryRunnable).
 */
public class SFLNearDevReceiveActivity extends SFLBaseActivity
{
	ReceiveState receiveState = ReceiveState.SCAN;

	Handler handler = new Handler();
	Handler handler7 = new Handler();

	WifiManager wifiManager = null;
	/** the hotspot this device opens for the sender */
	WifiHelper nearDevSession = null;
	/** the running connect/listen task */
	ConnectPeerTask player = null;
	/** UI side of the receiver; set finished to end its listen loop */
	ReceiveCallbacks connectionMonitor = null;
	/** closes the hotspot and restores Wi-Fi on exit */
	WifiRetryRunnable receiveController = null;
	/** turns mobile data off while the hotspot is up */
	WifiRetryWatcher wifiWatcher = null;
	TaskIdTracker animationController = null;
	TaskManager scanChecker = null;
	TaskListAdapter deviceAdapter = null;
	SubTaskPanel subTaskPanel = null;
	DialogWaiter dialogWaiter = null;

	boolean mobileNetEnabled = false;
	boolean pendingStop = false;
	boolean stoppedByOom = false;

	private TextView statusView = null;
	private View waitView = null;
	private String hotspotName = "";

	@Override
	public BackgroundTask createRequest()
	{
		return null;
	}

	@Override
	public void onStepResult(int stepCode, int result, DownloadManager downloadMgr)
	{
		postScanUpdate(false);
	}

	@Override
	public void onStepError(int stepCode, int result, DownloadManager downloadMgr)
	{
		postScanUpdate(false);
	}

	@Override
	public void onStepDone(int stepCode, int result, DownloadManager downloadMgr)
	{
		postScanUpdate(false);
	}

	@Override
	public void onMessageReceived(String title, String message)
	{
	}

	/**
	 * Starts (again) the connect/listen task: with receiveMode the handshake is requested from
	 * peerAddress, otherwise this side listens and answers.
	 */
	@SuppressWarnings("unchecked")
	void startConnectTask(boolean receiveMode, String peerAddress, WifiHelper peer)
	{
		if (ReceiveState.FINISH == receiveState || isFinishing()) {
			return;
		}
		if (null != player && player.executing) {
			return;
		}
		player = new ConnectPeerTask(this);
		player.execute(receiveMode, null == peerAddress ? "" : peerAddress, peer);
	}

	/**
	 * Redraws the status line and the task list; receiving switches the wait view off.
	 */
	void postScanUpdate(final boolean receiving)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				Resources res = getResources();
				if (null != statusView && null != res) {
					if (ReceiveState.RECEIVE == receiveState || receiving) {
						statusView.setText(res.getString(R.string.neardevrecv_receiving_msg));
					} else {
						statusView.setText(res.getString(R.string.neardevrecv_waiting_msg, hotspotName));
					}
				}
				if (receiving && null != waitView) {
					waitView.setVisibility(View.GONE);
				}
				if (null != deviceAdapter) {
					deviceAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * The wait view takes less height in landscape.
	 */
	void resetGifTextViewSize(boolean landscape)
	{
		if (null == waitView) {
			return;
		}
		ViewGroup.LayoutParams params = waitView.getLayoutParams();
		if (null != params) {
			float density = getResources().getDisplayMetrics().density;
			params.height = (int) ((landscape ? 60 : 120) * density);
			waitView.setLayoutParams(params);
		}
	}

	/**
	 * Hides the wait view once the receive is over.
	 */
	void hideWaitView()
	{
		if (null != waitView) {
			waitView.setVisibility(View.GONE);
		}
	}

	void updateProgressBar(ProgressBar bar, int done, int total, int taskId)
	{
		if (null == bar) {
			return;
		}
		if (total > 0) {
			bar.setMax(total);
		}
		bar.setProgress(Math.max(0, Math.min(done, total > 0 ? total : done)));
		bar.setTag(taskId);
	}

	/**
	 * Tells the user that file needs write access that the app does not hold yet.
	 */
	void showNotice(String file, int stringRes)
	{
		if (hasUriPermission(file)) {
			return;
		}
		final String text = getResources().getString(stringRes);
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				Toast.makeText(SFLNearDevReceiveActivity.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Shows title and msg for a waiting transfer thread; the thread goes on when the dialog
	 * closes. False when nothing could be shown.
	 */
	boolean showWaitMessage(String title, String msg)
	{
		if (isFinishing()) {
			return false;
		}
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(msg)
			.setPositiveButton(R.string.ok, new NearDevReceiveNoopClickListener(this))
			.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d)
			{
				dialogWaiter.release();
			}
		});
		dialog.show();
		return true;
	}

	/**
	 * Asks before stopping the receive and leaving.
	 */
	void confirmExit()
	{
		if (isFinishing()) {
			return;
		}
		new AlertDialog.Builder(this)
			.setTitle(R.string.notify)
			.setMessage(R.string.neardevrecv_exit_msg)
			.setPositiveButton(R.string.ok, new ReceiveCancelListener(this))
			.setNegativeButton(R.string.cancel, new NearDevReceiveNoopClickListener(this))
			.show();
	}

	public void onStopBtnClick(View view)
	{
		confirmExit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sflneardevreceive);

		statusView = (TextView) findViewById(R.id.sflneardevreceive_status);
		waitView = findViewById(R.id.sflneardevreceive_waitview);
		ListView taskList = (ListView) findViewById(R.id.sflneardevreceive_tasklist);

		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		nearDevSession = new WifiHelper(this);
		connectionMonitor = new ReceiveCallbacks(this);
		receiveController = new WifiRetryRunnable(this);
		wifiWatcher = new WifiRetryWatcher(this);
		animationController = new TaskIdTracker(this);
		scanChecker = new TaskManager(this);
		dialogWaiter = new DialogWaiter(this);

		deviceAdapter = new TaskListAdapter(this);
		if (null != taskList) {
			taskList.setAdapter(deviceAdapter);
			taskList.setOnItemClickListener(deviceAdapter);
		}
		subTaskPanel = new SubTaskPanel(this, this, taskList);

		// The Wi-Fi state found here is restored on exit.
		if (null != wifiManager) {
			receiveController.setTargetWifiEnabled(wifiManager.isWifiEnabled());
		}

		hotspotName = AppPrefs.getDeviceName(this);
		receiveState = ReceiveState.SCAN;
		resetGifTextViewSize(Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation);
		postScanUpdate(false);

		// Wi-Fi goes off first, then the hotspot comes up and the listener starts.
		handler7.post(new WifiDisableRetry(this, hotspotName));
		handler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				startConnectTask(false, "", nearDevSession);
			}
		}, 1500);
		wifiWatcher.scheduleCheck();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		SFLNearDevSendActivity.addMenuItems(menu, new NavigateToSettingsListener(this), new NavigateToGuidanceListener(this),
				new NoOpMenuItemListener(this));
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (null != subTaskPanel) {
			subTaskPanel.onConfigurationChanged(newConfig);
		}
		handler7.post(new OrientationChangeRunnable(this));
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		stoppedByOom = true;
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
	public void onDestroy()
	{
		if (null != connectionMonitor) {
			connectionMonitor.setEnabled(true);
		}
		if (null != player && player.executing) {
			player.cancel(true);
		}
		if (null != subTaskPanel && subTaskPanel.isShowing()) {
			subTaskPanel.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean shouldAutoBind()
	{
		return false;
	}

	@Override
	protected String getScreenTag()
	{
		return "neardevreceiveactivity";
	}
}
