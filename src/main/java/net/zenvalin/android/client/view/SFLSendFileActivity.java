/*
 * Lets the user pick recipients and send them either one shared entry or the pending
 * FileOperation. When a share path is given, the source comes from intent extras (SHAREPATH,
 * FILEINFO, UPID, USERID, DEVNM); otherwise it comes from the FileOperation held by TaskHolder.
 * Recipients are added through SFLPickUserActivity and listed in a SendFileListAdapter. A
 * SessionPool for upid is taken out of SessionPoolRegistry on create or resume and refilled from
 * the broker and the cached device address. It is trimmed and handed back on pause, state save or
 * destroy. The send button builds a SendFileWork from these values, runs it and closes the screen.
 */
package net.zenvalin.android.client.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.archive.ResultCode;
import app.archive.TextUtil;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.CachedSession;
import net.zenvalin.android.client.common.DeviceInfoCache;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileInfo;
import net.zenvalin.android.client.common.FileOperation;
import net.zenvalin.android.client.common.FileSystemType;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.client.common.TaskHolder;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.transfer.SendFileWork;
import net.zenvalin.store.FileType;
import net.zenvalin.store.Subtask;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.response.UserInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SFLSendFileActivity extends SFLBaseActivity {

	SendFileListAdapter adapter = null;
	ListView userList = null;

	EditText messageEdit = null;
	CheckBox mobileCheck = null;
	CheckBox multiDevCheck = null;

	String sharePath = "";
	FileEntryResponse fileInfo = null;
	FileType fileType = FileType.TYPE_UNKNOWN;

	String upid = "";
	String userId = "";
	String devName = "";
	boolean enabled = false;

	private CancellableRequest request = null;
	private Object lock = new Object();
	private Object stateLock = new Object();
	/**
	 * Null while the pool is back in the registry; each hand-back path nulls it, so a taken pool
	 * is returned at most once.
	 */
	private SessionPool sessionPool = null;
	/**
	 * Starts true, is cleared before opening the picker and is set again after a picker result, so
	 * onResume checks for a reload only on first resume or after the picker returned result code
	 * 1.
	 */
	boolean needsRefresh = true;

	CompoundButton.OnCheckedChangeListener checkedListener = new SendFileWarningListener(this);

	private boolean active = false;

	/**
	 * Reloads the device cache for the preferences user ID, then returns at once while active is
	 * false.
	 */
	protected void refreshUsers(int retries, int maxRetries)
	{
		DeviceInfoCache.getInstance().load(AppPrefs.getInstance().getUserId());
		if (!active)
		{
			return;
		}
	}

	@Override
	public BackgroundTask createRequest() {
		return null;
	}

	@Override
	public void onStepResult(int taskType, int index, DownloadManager manager) {
	}

	@Override
	public void onStepError(int taskType, int errorCode, DownloadManager manager) {
	}

	@Override
	public void onStepDone(int taskType, int doneAll, DownloadManager manager) {
	}

	@Override
	public void onMessageReceived(String message, String from) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the picker started by onAddBtnClick, and it must answer with result
		// code 1, not RESULT_OK, to be handled.
		if (requestCode == 1)
		{
			if (resultCode == 1)
			{
				if (null != data)
				{
					UserInfo userInfo = (UserInfo)data.getSerializableExtra("USERINFO");

					// The adapter reports a user already in the list with MRET_ERR_EXIST_ALREADY;
					// neither outcome changes anything else here.
					ResultCode ret = adapter.addItem(userInfo, true);

					if (ResultCode.MRET_ERR_EXIST_ALREADY == ret)
					{
						// for duplicated entry
					}
					else
					{
						// for no entry
					}
				}

				// Set even when the result carries no data, so the next onResume may reload users
				// if the list is still empty.
				needsRefresh = true;
			}
		}
	}

	public void onAddBtnClick(View v)
	{
		// The picker gets the pick-user mode code plus the share path and upid. needsRefresh is
		// cleared so that coming back without a result does not trigger a reload.
		Intent i = new Intent(this, SFLPickUserActivity.class);

		i.putExtra("MODE", ShareMode.PICKUSER.getCode());
		i.putExtra("SHAREPATH", this.sharePath);
		i.putExtra("UPID", this.upid);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		this.needsRefresh = false;
		startActivityForResult(i, 1);
	}

	public void onCloseBtnClick(View v)
	{
		finish();
	}

	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Resizes the main layout to 90% of the display width and 80% of its height; integer
		// arithmetic multiplies before dividing, so 1080x1920 gives 972x1536.
		LinearLayout layout = (LinearLayout)this.findViewById(R.id.sflsendfile_mainlayout);
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// Display.getSize exists from API 13 (HONEYCOMB_MR2), so older releases fall back to the
		// deprecated getWidth and getHeight.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			@SuppressWarnings("deprecation")
			int width = display.getWidth();
			@SuppressWarnings("deprecation")
			int height = display.getHeight();

			layout.setLayoutParams(new LinearLayout.LayoutParams(width * 9 / 10, height * 4 / 5));
		}
		else
		{
			Point point = new Point();
			display.getSize(point);

			layout.setLayoutParams(new LinearLayout.LayoutParams(point.x * 9 / 10, point.y * 4 / 5));
		}

		super.onConfigurationChanged(newConfig);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = this.getSupportActionBar();

		if (null != actionBar)
		{
			actionBar.hide();
		}

		Intent intent = this.getIntent();

		// Absent string extras become empty strings, so later isEmpty checks on these fields need
		// no null test.
		this.sharePath = TextUtil.nonNullOrDefault(intent.getStringExtra("SHAREPATH"), "", false);

		Serializable obj = intent.getSerializableExtra("FILEINFO");

		// A FILEINFO extra of any other type is ignored, and fileType stays TYPE_UNKNOWN.
		if (null != obj && obj instanceof FileEntryResponse)
		{
			this.fileInfo = (FileEntryResponse)obj;
			this.fileType = this.fileInfo.getState();
		}

		this.upid = TextUtil.nonNullOrDefault(intent.getStringExtra("UPID"), "", false);
		this.userId = TextUtil.nonNullOrDefault(intent.getStringExtra("USERID"), "", false);
		this.devName = TextUtil.nonNullOrDefault(intent.getStringExtra("DEVNM"), "", false);

		setContentView(R.layout.sflsendfile);

		LinearLayout layout = (LinearLayout)this.findViewById(R.id.sflsendfile_mainlayout);
		TextView fileName = (TextView)this.findViewById(R.id.sflsendfile_filepath);
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			@SuppressWarnings("deprecation")
			int width = display.getWidth();
			@SuppressWarnings("deprecation")
			int height = display.getHeight();

			layout.setLayoutParams(new LinearLayout.LayoutParams(width * 9 / 10, height * 4 / 5));
		}
		else
		{
			Point point = new Point();
			display.getSize(point);

			layout.setLayoutParams(new LinearLayout.LayoutParams(point.x * 9 / 10, point.y * 4 / 5));
		}

		// The label shows the share path's base name; without a share path it is built from the
		// held FileOperation.
		if (null != this.sharePath && !this.sharePath.isEmpty())
		{
			fileName.setText(TextUtil.baseName(this.sharePath));
		}
		else
		{
			TaskHolder taskHolder = TaskHolder.getInstance();
			FileOperation op = taskHolder.getTask();

			if (null != op)
			{
				String usingFile = TextUtil.baseName(op.getDescription());
				boolean followLinks = op.isFollowLinks();

				int counted = 0;
				List<Subtask> items = op.getItems();

				// With no item list, the description's base name is kept. With a list, only the
				// case where links are not followed and there is at least one item names the first
				// item; every other case blanks the label. Example: three items whose first is
				// a.txt give the multipath string with a.txt and 2.
				if (null != items)
				{
					if (!followLinks && 0 < items.size())
					{
						Subtask item = items.get(0);

						if (null != item)
						{
							usingFile = TextUtil.baseName(item.getName());
							counted = items.size() - 1;
						}
						else
						{
							usingFile = "";
						}
					}
					else
					{
						usingFile = "";
					}
				}

				// An empty name leaves the label untouched.
				if (!usingFile.isEmpty())
				{
					if (0 < counted)
					{
						Resources res = this.getResources();

						if (null != res)
						{
							usingFile = res.getString(R.string.multipath, usingFile, counted);
						}
					}

					fileName.setText(usingFile);
				}
			}
		}

		this.adapter = new SendFileListAdapter(this);

		this.userList = (ListView)this.findViewById(R.id.sflsendfile_userlist);
		this.adapter.bindListView(this.userList);

		this.messageEdit = (EditText)this.findViewById(R.id.sendfile_message);
		this.mobileCheck = (CheckBox)this.findViewById(R.id.sflsendfile_perm_mobile);
		this.multiDevCheck = (CheckBox)this.findViewById(R.id.sflsendfile_perm_multidev);

		if (null != this.mobileCheck)
		{
			this.mobileCheck.setOnCheckedChangeListener(this.checkedListener);
		}

		// Removing the pool from the registry makes this activity its holder until it is added
		// back; a new SessionPool(2) is made only when none is registered for upid.
		this.sessionPool = SessionPoolRegistry.getInstance().remove(this.upid);

		if (null == this.sessionPool)
		{
			this.sessionPool = new SessionPool(2);
		}

		String host = "";
		String key = "";
		int port = -1;

		// Without a cached session for the account, host and key stay empty and port stays -1.
		CachedSession cache = DeviceInfoCache.getInstance().load(this.getApp().getAccountId());

		if (null != cache)
		{
			host = TextUtil.nonNullOrDefault(cache.getAddress(), "", false);
			key = TextUtil.nonNullOrDefault(cache.getPassword(), "", false);
			port = cache.getPort();
		}

		this.sessionPool.refill(this.getApp().getBrokerAddress(), this.getApp().getBrokerPort(), this.upid, host, key,
				port, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// trim(1) runs before the pool goes back to the registry, then the field is nulled so
		// later callbacks skip it.
		if (null != this.sessionPool)
		{
			this.sessionPool.trim(1);
			SessionPoolRegistry.getInstance().add(this.sessionPool);
			this.sessionPool = null;
		}
	}

	public void onInviteBtnClick(View v)
	{
		try
		{
			Resources res = this.getResources();
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.zenvalin_invitation_msg));
			startActivity(Intent.createChooser(sendIntent, res.getString(R.string.zenvalin_invitation)));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Hidden while paused and shown again with focus in onResume.
		this.messageEdit.setVisibility(View.GONE);

		if (null != this.sessionPool)
		{
			this.sessionPool.trim(1);
			SessionPoolRegistry.getInstance().add(this.sessionPool);
			this.sessionPool = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		CachedSession cache = DeviceInfoCache.getInstance().load(this.getApp().getAccountId());
		String host = "";
		String key = "";
		int port = -1;

		this.messageEdit.setVisibility(View.VISIBLE);
		this.messageEdit.requestFocus();

		if (null != cache)
		{
			host = TextUtil.nonNullOrDefault(cache.getAddress(), "", false);
			key = TextUtil.nonNullOrDefault(cache.getPassword(), "", false);
			port = cache.getPort();
		}

		// Re-acquires the pool handed back on pause: the one registered for upid if present, else
		// a new SessionPool(1) rather than the 2 used in onCreate.
		if (null == this.sessionPool)
		{
			this.sessionPool = SessionPoolRegistry.getInstance().remove(this.upid);

			if (null == this.sessionPool)
			{
				this.sessionPool = new SessionPool(1);
			}
		}

		this.sessionPool.refill(this.getApp().getBrokerAddress(), this.getApp().getBrokerPort(), this.upid, host, key,
				port, false);

		// The flag is consumed either way, and the user list is reloaded only when it is empty.
		if (this.needsRefresh)
		{
			this.needsRefresh = false;

			if (0 == this.adapter.getCount())
			{
				this.refreshUsers(0, 50);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (null != this.sessionPool)
		{
			this.sessionPool.trim(1);
			SessionPoolRegistry.getInstance().add(this.sessionPool);
			this.sessionPool = null;
		}
	}

	public void onSendFileBtnClick(View v)
	{
		String message = this.messageEdit.getText().toString();
		Set<String> target = new HashSet<String>();

		// Recipients are collected by user ID; null entries are skipped and repeated IDs collapse
		// in the set.
		for (UserInfo user : (List<UserInfo>) this.adapter.users)
		{
			if (null != user)
			{
				target.add(user.getUserId());
			}
		}

		// An empty recipient set only shows an alert and keeps the screen open.
		if (target.isEmpty())
		{
			Resources res = this.getResources();

			if (null != res)
			{
				this.showAlert(res.getString(R.string.notify), res.getString(R.string.sendfilefail_no_recipient), 0, true);
			}
		}
		else
		{
			String share = "";
			String path = "";
			String ownerId = "";
			String ownerName = "";
			String name = null;

			Map<String, String> filter = null;
			boolean followLinks = false;
			boolean deleteOriginal = false;

			// With no share path, the pending FileOperation supplies the share, owner and target
			// directory; if none is held, all of them stay empty and no filter is built.
			if (this.sharePath.isEmpty())
			{
				TaskHolder taskHolder = TaskHolder.getInstance();
				FileOperation op = taskHolder.getTask();

				if (null != op)
				{
					share = op.getDescription();
					ownerId = op.getTargetName();
					ownerName = op.getComment();
					path = op.getTargetDir();

					// A local source clears the owner ID, and deleteOriginal is the inverse of
					// keepOriginal.
					if (FileSystemType.LOCALFS == op.getSource())
					{
						ownerId = "";
					}

					followLinks = op.isFollowLinks();
					deleteOriginal = !op.isKeepOriginal();
					List<Subtask> items = op.getItems();

					if (null != items)
					{
						// A single directory item, with links not followed, is sent by folding its
						// name into the share path, with no filter. Any other item list becomes a
						// filter mapping each named item to its FileInfo description, where a
						// repeated name keeps the last description.
						if (!followLinks && 1 == items.size())
						{
							Subtask item = items.get(0);

							if (null != item && FileType.TYPE_DIR == item.getState())
							{
								share = TextUtil.joinPath(share, item.getName());
							}
							else
							{
								filter = new HashMap<String, String>();

								for (int i = 0; i < items.size(); i++)
								{
									item = items.get(i);

									if (null != item && null != item.getName())
									{
										filter.put(item.getName(), FileInfo.describe(item));
									}
								}
							}
						}
						else
						{
							filter = new HashMap<String, String>();

							for (int i = 0; i < items.size(); i++)
							{
								Subtask item = items.get(i);

								if (null != item && null != item.getName())
								{
									filter.put(item.getName(), FileInfo.describe(item));
								}
							}
						}
					}
				}
			}
			else
			{
				ownerId = this.upid;
				ownerName = this.userId;
				path = this.devName;

				// For a shared entry, a directory is sent whole as the share, and a file is sent
				// as its parent share plus its base name.
				if (FileType.TYPE_DIR == this.fileType)
				{
					share = this.sharePath;
				}
				else
				{
					share = TextUtil.parentPath(this.sharePath);
					name = TextUtil.baseName(this.sharePath);
				}
			}

			// Missing permission checkboxes count as unchecked.
			SendFileWork work = new SendFileWork(this.getApp(), message, target, ownerId, ownerName,
					AppPrefs.getInstance().getNickName(), AppPrefs.getInstance().getUserId(), path, share,
					name, FileInfo.describe(this.fileInfo),
					(null != this.mobileCheck) ? this.mobileCheck.isChecked() : false,
					(null != this.multiDevCheck) ? this.multiDevCheck.isChecked() : false);

			// The filter's third argument is keepOriginal again, since deleteOriginal was its
			// inverse.
			if (null != filter)
			{
				work.setFilter(followLinks, filter, !deleteOriginal);
			}

			// finish runs as soon as execute returns.
			work.execute();
			this.finish();
		}
	}

	@Override
	public boolean shouldAutoBind() {
		return false;
	}

}
