/*
 * Lists file-transfer jobs and lets the user filter them by result status, with one filter spinner
 * for portrait and one for landscape. Loads run on background threads: startJobTask starts a
 * JobListLoader, startTaskByType a TaskRemover and startTaskWithInfo a TransferStarter. Each is
 * guarded by the shared busy flag, so only one of them starts at a time. Transfer callbacks and
 * received messages lead to a fresh load of the rows already shown. The chosen filter and transfer
 * type come from the saved state or the launching intent, and onSaveInstanceState writes them
 * under the same keys. The transfer type also picks which storage singleton backs taskManager.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.ExternalStorage;
import net.zenvalin.android.client.common.FileListLauncher;
import net.zenvalin.android.client.common.InternalStorage;
import net.zenvalin.android.client.common.TransferType;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.service.SFLBGService;
import net.zenvalin.store.WaitSendInfo;

import app.archive.ResultCode;

public class SFLJobHistoryActivity extends SFLBaseLogOnActivity 
{
	// index 0 stands for "no status filter"
	static final ResultCode[] statusFilters = new ResultCode[] { null, 
		ResultCode.MRET_SUCCESS, 
		ResultCode.MRET_PENDING,
		ResultCode.MRET_ERR_CANCELED,
		ResultCode.MRET_ERR };

	JobHistoryAdapter historyAdapter = null;
	RefreshScheduler refreshTimer = new RefreshScheduler(this);
	
	ListView historyList = null;
	int lastItemCount = 0;
	
	private Handler mainHandler = new Handler();
	ResultCode filterStatus = null;
	FileListLauncher taskNotifier = null;
	
	/**
	 * Guards reads of activeTaskCount in startTaskByType.
	 */
	Object busyLock = new Object(); 
	int activeTaskCount = 0;

	/**
	 * Replaced in onCreate according to taskType.
	 */
	DownloadManager taskManager = DownloadManager.getInstance();
	TransferType taskType = TransferType.FILETASK;
	@Override
	public BackgroundTask createRequest()
	{
		// Always hands back the same JobHistoryTask, which updateRequestParams fills with the
		// current filter and type.
		return helper;
	}

	private void updateRequestParams() 
	{
		helper.configure(filterStatus, taskType);
	}

	/**
	 * Loads pageSize rows starting at startPos on a daemon thread; it returns at once if another
	 * request holds busy.
	 */
	protected void startJobTask(int startPos, int pageSize)
	{
		if (busy)
			return;
		
		// The first visible row is only recorded once savedFirstPosition has been set to zero or
		// more; at its start value of -1 it stays -1.
		if (savedFirstPosition >= 0)
			savedFirstPosition = historyList.getFirstVisiblePosition();
		
		busy = true;
		showRequestDialog(0L);
		
		JobListLoader loader = new JobListLoader(this, startPos, pageSize);
		loader.setDaemon(true);
		loader.start();
		
		updateRequestParams();
	}
	
	
	/**
	 * Starts a TaskRemover for the given type, refusing with an alert when five or more tasks are
	 * counted as active.
	 */
	protected void startTaskByType(short taskType)
	{
		if (busy)
			return;

		synchronized(busyLock) {
			if (5 <= activeTaskCount) {
				Resources res = getResources();
				showAlert(res.getString(R.string.notify), res.getString(R.string.taskremove_busy_fail_msg), 0, true);
				return;
			}
		}
		
		busy = true;
		showRequestDialog(0L);
		
		TaskRemover remover = new TaskRemover(this, taskType);
		// A non-daemon thread, unlike the list loader.
		remover.setDaemon(false);
		remover.start();
	}

	/**
	 * Starts a transfer for info on its own thread behind a cancelable progress dialog.
	 */
	protected void startTaskWithInfo(short taskType, WaitSendInfo info, boolean isForAlbum)
	{
		if (busy)
			return;

		busy = true;
		beginCancelableRequest();
		
		TransferStarter transfer = new TransferStarter(this, taskType, info, isForAlbum);

		transfer.setDaemon(false);
		transfer.start();
	}

	@Override
	public void onStepResult(int stepCode, int result, DownloadManager downloadMgr)
	{
		// Every transfer callback only asks for a refresh 500 ms later, so a burst of callbacks
		// goes through refreshTimer instead of each starting a load here.
		refreshTimer.scheduleRefresh(500);
	}


	@Override
	public void onStepError(int stepCode, int result, DownloadManager downloadMgr)
	{
		refreshTimer.scheduleRefresh(500);
	}


	@Override
	public void onStepDone(int stepCode, int result, DownloadManager downloadMgr)
	{
		refreshTimer.scheduleRefresh(500);
	}


	@Override
	public void onMessageReceived(String msgTitle, String message)
	{
		// Reloads the same window of rows the adapter already holds.
		startJobTask(historyAdapter.startIndex, historyAdapter.loadedCount);
	}

	
	/**
	 * Spinner position that onResume reapplies to whichever spinner is visible.
	 */
	int selectedPosition = 0;

	protected void beginCancelableRequest()
	{
		// Cleared so the new request starts as not yet loaded.
		loaded = false;
		super.showCancelableRequest(new JobHistoryCancelListener(this));
	}

	CancelCallback taskListener = new JobHistoryPoller(this);
	boolean loaded = false;
	boolean busy = false;
	int savedFirstPosition = -1;
	Runnable refreshRunnable = new HistoryRefreshRunnable(this);

	Spinner filterSpinner = null;
	Spinner verticalFilterSpinner = null;
	
	TextView noResultView = null;
	
	JobSpinnerListener filterSelectedListener = new JobSpinnerListener(this);

	private boolean playerOpening = false;
	private boolean guideOpening = false;
	private JobHistoryTask helper = new JobHistoryTask();
	private AdView adView = null;
	private AdRequest adRequest = null;
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// The banner is rebuilt for the new configuration; the old one is removed and destroyed
		// first, and the new one goes into the same parent and reuses the stored request.
		if (null != adView) {
			LinearLayout layout = (LinearLayout) adView.getParent();
			if (null != layout) {
				layout.removeView(adView);
				adView.destroy();
				adView = new AdView(this);
				adView.setAdSize(AdSize.SMART_BANNER);
				adView.setAdUnitId(AppPrefs.getAdUnitId());
				layout.addView(adView);
				adView.loadAd(adRequest);
			}
		}

		super.onConfigurationChanged(newConfig);
		
		Configuration config = getResources().getConfiguration();
		boolean isLandScape = Configuration.ORIENTATION_LANDSCAPE == config.orientation;
		LinearLayout menuBar = (LinearLayout) findViewById(R.id.sfljobhistory_menubar); 
		LinearLayout vmenuBar = (LinearLayout) findViewById(R.id.sfljobhistory_vmenubar); 

		// Called before setSelection so the copied position is made through the listener in its
		// suppressed state.
		filterSelectedListener.suppressSelection();
		// Landscape shows the vertical menu bar; only the visible spinner keeps the listener, and
		// it takes over the other spinner's position so the filter carries across the rotation.
		if (isLandScape) 
		{
			menuBar.setVisibility(View.GONE);
			vmenuBar.setVisibility(View.VISIBLE);
			
			filterSpinner.setOnItemSelectedListener(null);
			verticalFilterSpinner.setOnItemSelectedListener(filterSelectedListener);
			verticalFilterSpinner.setSelection(filterSpinner.getSelectedItemPosition());
		}
		else {
			menuBar.setVisibility(View.VISIBLE);
			vmenuBar.setVisibility(View.GONE);

			filterSpinner.setOnItemSelectedListener(filterSelectedListener);
			verticalFilterSpinner.setOnItemSelectedListener(null);
			filterSpinner.setSelection(verticalFilterSpinner.getSelectedItemPosition());
		}
		
		Handler handler = getHandler();
		handler.postDelayed(refreshRunnable, 500);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Intent launcherIntent = getIntent();

		// Stays INVALID_VALUE when neither the saved state nor the intent gives a filter.
		ResultCode newFilter = ResultCode.INVALID_VALUE;
		// Saved state wins over the intent, so a recreated screen keeps the user's last filter and
		// type rather than the launch values.
		if (null != savedInstanceState && savedInstanceState.containsKey("FILTER")) {
			newFilter = ResultCode.fromCode(savedInstanceState.getInt("FILTER", ResultCode.INVALID_VALUE.getCode()));
			taskType = (TransferType) savedInstanceState.getSerializable("FILETASKTYPE");
			if (null == taskType)
				taskType = TransferType.FILETASK;
		}
		else {
			newFilter = ResultCode.fromCode(launcherIntent.getIntExtra("FILTER", ResultCode.INVALID_VALUE.getCode()));
			taskType = (TransferType) launcherIntent.getSerializableExtra("FILETASKTYPE");
			if (null == taskType)
				taskType = TransferType.FILETASK;
		}
		
		// INVALID_VALUE becomes null, which matches index 0 of statusFilters, meaning no status
		// filter.
		if (ResultCode.INVALID_VALUE == newFilter)
			newFilter = null;

		super.onCreate(savedInstanceState);

		// The transfer type picks the storage manager: near-send uses ExternalStorage,
		// near-receive uses InternalStorage, and anything else uses DownloadManager.
		if (TransferType.NEARFILESENDTASK == taskType) {
			taskManager = ExternalStorage.getInstance();
		}
		else if (TransferType.NEARFILERECVTASK == taskType) {
			taskManager = InternalStorage.getInstance();
		}
		else { 
			taskManager = DownloadManager.getInstance();
		}
		
		startService(new Intent(this, SFLBGService.class));
		
		onFetchDone();
		setContentView(R.layout.sfljobhistory);
		
		final AppPrefs config = AppPrefs.getInstance();
		// Logged-out users lose the player, option menu and message alarm buttons; each lookup is
		// null-checked because a layout may lack the view.
		if (!config.isLoggedIn()) {
			View view = findViewById(R.id.playerbtn);
			if (null != view) {
				view.setVisibility(View.GONE);
			}
			
			view = findViewById(R.id.optionmenubtn);
			if (null != view) {
				view.setVisibility(View.GONE);
			}
			
			view = findViewById(R.id.msgalarmbtn);
			if (null != view) {
				view.setVisibility(View.GONE);
			}
		}

		filterSpinner = (Spinner) findViewById(R.id.sfljobhistory_querybystatusspinner);
		verticalFilterSpinner = (Spinner) findViewById(R.id.sfljobhistory_vquerybystatusspinner);
		noResultView = (TextView) findViewById(R.id.sfljobhistory_noresult);
		
		historyAdapter = new JobHistoryAdapter(this);
		historyList = (ListView) findViewById(R.id.sfljobhistory_historylist);
		historyAdapter.attachListView(historyList);
		taskNotifier = new FileListLauncher(mainHandler, this);
		
		// One ArrayAdapter feeds both spinners, so their positions mean the same filter.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.querybytaskstatus, R.layout.topmenu_spinner);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		filterSpinner.setAdapter(adapter);
		filterSpinner.setOnItemSelectedListener(filterSelectedListener);
		
		verticalFilterSpinner.setAdapter(adapter);
		verticalFilterSpinner.setOnItemSelectedListener(filterSelectedListener);
		
		// Searches for the start filter; if nothing matches, i ends at statusFilters.length and
		// filterStatus stays null.
		int i = 0;
		for (; i < statusFilters.length; ++i) {
			if (newFilter == statusFilters[i]) {
				filterStatus = statusFilters[i];
				filterSelectedListener.suppressSelection();
				filterSelectedListener.suppressSelection();
				break;
			}
		}

		// Index 0 leaves the spinner at its default. Other matches are applied 300 ms later
		// through FilterSpinnerSelectionRunnable.
		if (i > 0 && i < statusFilters.length) {
			// For example, a start filter of MRET_PENDING gives i = 2, and the runnable is posted
			// with position 2.
			mainHandler.postDelayed(new FilterSpinnerSelectionRunnable(this, i), 300);
		}

		// 광고요청
		if (AppPrefs.getInstance().isCompressionEnabled()) 
		{
			adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId(AppPrefs.getAdUnitId());
			
			LinearLayout layout = (LinearLayout) findViewById(R.id.sfljobhistory_mainlayout);
		
			layout.addView(adView);
			
			adRequest = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.addTestDevice("69F305F3DD40819348EA6F74DF62E1E1")
			.addTestDevice("94161DD3B60CCA37C2ADCDF671ECAC92")
			.addTestDevice("EC0BEFD2BA8EB338521476D0A29F2ED6")
			.build();
	
			adView.loadAd(adRequest);
		}
	}
	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	super.onCreateOptionsMenu(menu);
    	// The same three listener types are built fresh each time the menu is created.
    	addMenuItems(menu, new SettingsMenuListener(this), new JobHistoryGuidanceMenuListener(this), new JobHistoryLogoutMenuListener(this));
        return true;
    }

    /** The settings, tutorial and logout items, which the message list offers too. */
    static void addMenuItems(Menu menu, MenuItem.OnMenuItemClickListener settings,
    		MenuItem.OnMenuItemClickListener guide, MenuItem.OnMenuItemClickListener logout)
    {
        // Each item uses the same number as its id and its order, so they appear as settings,
        // tutorial, logout.
        MenuItem itemSettings = menu.add(0, 1005, 1005, R.string.setting);
        itemSettings.setOnMenuItemClickListener(settings);

        MenuItem itemGuide = menu.add(0, 1006, 1006, R.string.tutorial);
        itemGuide.setOnMenuItemClickListener(guide);
        
        MenuItem itemLogout = menu.add(0, 1007, 1007, R.string.logout);
        itemLogout.setOnMenuItemClickListener(logout);
    }
        
	@Override
	public void onDestroy() 
	{
		// The banner is destroyed before the base class tears the activity down.
		if (null != adView) {
			adView.destroy();
		}
		
		super.onDestroy();
		// The adapter's rows are dropped after the base teardown.
		historyAdapter.clearItems();
	}


	@SuppressWarnings("deprecation")
	public void onGoBackBtnClick(View view) 
	{
        startRequest(true);
	}

	
	public void onGuideBtnClick(View view) 
	{
		// Ignores repeat taps until onPause or onResume resets the flag, so one tap opens one
		// guide screen.
		if (guideOpening)
			return;
		
		guideOpening = true;
		Intent intent = new Intent(this, SFLGuidanceActivity.class);
		// SINGLE_TOP reuses a guide already at the top instead of stacking another.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	public void onHomeBtnClick(View view) 
	{
		Intent intent = new Intent(this, SFLUserDevListActivity.class);
		// CLEAR_TOP returns to an existing device list and closes the screens above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back is handled like the go-back button and consumed; every other key returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startRequest(true);
			return true;
		}

		return false;
	}

	public void onOptionMenuBtnClick(View view) 
	{
		if (isPopupShown()) {
			dismissPopup();
			return;
		}
		
		showOptionsMenu(view);
	}
	
	@Override
	public void onPause() 
	{
		if (null != adView) {
			adView.pause();
		}
		
		super.onPause();

		// Both open-guard flags are cleared so the buttons work again once the user comes back.
		playerOpening = false;
		guideOpening = false;

		// Clears the adapter's transfer ids while the screen is hidden.
		historyAdapter.clearTransferIds();
	}

	
	public void onPlayerBtnClick(View view) 
	{
		if (playerOpening)
			return;
		
		playerOpening = true;
		Intent intent = new Intent(this, SFLMusicPlayerActivity.class);
		startActivity(intent);
	}

	
	@Override
	public void onResume() 
	{
		if (null != adView) {
			adView.resume();
		}
		
		super.onResume();
		playerOpening = false;
		guideOpening = false;
		
		// Same bar and spinner swap as in onConfigurationChanged, but the position comes from
		// selectedPosition rather than from the other spinner.
		boolean isLandScape = Configuration.ORIENTATION_LANDSCAPE == 
				 getResources().getConfiguration().orientation;
		LinearLayout menuBar = (LinearLayout) findViewById(R.id.sfljobhistory_menubar); 
		LinearLayout vmenuBar = (LinearLayout) findViewById(R.id.sfljobhistory_vmenubar); 

		filterSelectedListener.suppressSelection();
		if (isLandScape) 
		{
			menuBar.setVisibility(View.GONE);
			vmenuBar.setVisibility(View.VISIBLE);
			
			filterSpinner.setOnItemSelectedListener(null);
			verticalFilterSpinner.setOnItemSelectedListener(filterSelectedListener);
			verticalFilterSpinner.setSelection(selectedPosition);
		}
		else {
			menuBar.setVisibility(View.VISIBLE);
			vmenuBar.setVisibility(View.GONE);

			filterSpinner.setOnItemSelectedListener(filterSelectedListener);
			verticalFilterSpinner.setOnItemSelectedListener(null);
			filterSpinner.setSelection(selectedPosition);
		}

		Handler handler = getHandler();
		handler.postDelayed(refreshRunnable, 500);

		// An empty list asks for rows 0 to 499; otherwise the window already held is reloaded.
		if (historyAdapter.getCount() <= 0) {
			startJobTask(0, 500);
		}
		else {
			startJobTask(historyAdapter.getStartIndex(), historyAdapter.getLoadedCount());
			
			// When the row count has changed since the last resume, the list scrolls to its last
			// row, e.g. going from 0 to 12 rows selects row 11.
			final int newItemCount = historyAdapter.getCount();
			if (lastItemCount != newItemCount) {
				historyList.setSelection(newItemCount - 1);
				lastItemCount = newItemCount;
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		if (null != outState) {
			// A null filter is written as the INVALID_VALUE code, which onCreate turns back into
			// null.
			outState.putInt("FILTER", null == filterStatus ? ResultCode.INVALID_VALUE.getCode() : filterStatus.getCode());
			outState.putSerializable("FILETASKTYPE", taskType);
		}
	}
	
	
	@Override
	protected String getScreenTag()
	{
		return "jobhistoryactivity";
	}
}
