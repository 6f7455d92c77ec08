/*
 * Shows search results for one remote device and user, and acts on them over pooled peer-to-peer
 * socket sessions. onCreate and onResume get a SessionPool for the device's id from
 * SessionPoolRegistry, or make a two-session pool and refill it from the broker. onPause, onStop,
 * onSaveInstanceState and onDestroy hand the pool back to the registry. openComm takes a Session
 * from the pool and brings it up through a chain of commands: free-data check, cross-key connect,
 * login, keep-alive and relay open. It stores each running command as the main or aux task so
 * hasPendingWork and isSearchBusy can abort it, while clicks, menus and multi-select handlers pick
 * by mime and entry type whether to stream, play, view, download or start transfer tasks and
 * worker threads.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.CheckFreeDataCommand;
import net.zenvalin.android.clnt.command.CrossKeyConnect;
import net.zenvalin.android.clnt.command.GetThumbnailCommand;
import net.zenvalin.android.clnt.command.KeepAliveCommand;
import net.zenvalin.android.clnt.command.Login;
import net.zenvalin.android.clnt.command.OpenConnCommand;
import net.zenvalin.android.clnt.command.SocketCommand;
import net.zenvalin.android.clnt.command.ThumbnailSize;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.CachedSession;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.DeviceInfoCache;
import net.zenvalin.android.client.common.FileListSorter;
import net.zenvalin.android.client.common.FileOperation;
import net.zenvalin.android.client.common.FileOperationType;
import net.zenvalin.android.client.common.FileSystemType;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.MediaQuality;
import net.zenvalin.android.client.common.MediaQualityDialog;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.MenuDialog;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.ProxyUrlManager;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.client.common.StopCheck;
import net.zenvalin.android.client.common.TaskHolder;
import net.zenvalin.android.client.common.TempFileManager;
import net.zenvalin.android.clnt.transfer.ExtractTaskAction;
import net.zenvalin.android.clnt.transfer.FolderTransferTask;
import net.zenvalin.android.clnt.transfer.TransferTask;
import net.zenvalin.android.clnt.transfer.TransformTask;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.ByteArrayValue;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.store.FileType;
import net.zenvalin.store.Subtask;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.DeviceInfo;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.NetworkType;
import net.zenvalin.http.TransferChannel;
import app.archive.ResultCode;
import app.archive.TextUtil;

/**
 * Most methods dereference devInfo without a null check; they rely on onCreate and onNewIntent
 * having finished the activity when no device info was supplied.
 */
public class SFLPTPFSSearchResultActivity extends SFLBaseFileSearchResultActivity {
	/**
	 * Shared zero-length array that fetchThumbnailData returns for every failure path, so callers
	 * get an empty array rather than null.
	 */
	static final byte[] EMPTY_BYTES3 = new byte[0];
	
	/**
	 * Guards reads and writes of ptpSession. Each user copies the field into a local under this
	 * lock and then works on the copy outside it, so pool calls that may block never run while
	 * holding the lock.
	 */
	Object commLock = new Object();
	/**
	 * Null until onCreate takes a pool from the registry or onResume creates one. While it is set,
	 * openComm takes sessions from it and every exit path gives them back to it.
	 */
	SessionPool ptpSession = null;			// manage the sockets
	
	/**
	 * Holds the request openComm last ran for a main call (aux false, useTransfer false);
	 * hasPendingWork aborts whatever is stored here, and a useTransfer call clears it.
	 */
	CancellableRequest mainTask = null;		// manage the main task
	/**
	 * Lock for mainTask only, kept apart from auxTaskLock so aborting one slot does not wait on
	 * the other.
	 */
	Object mainTaskLock = new Object();    
	
	/**
	 * Same for aux requests; isSearchBusy aborts whatever is stored here.
	 */
	CancellableRequest auxTask = null;		// manage the aux task
	Object auxTaskLock = new Object();    

	/**
	 * Entry the user last clicked or entered. buildContextMenu, onActivityResult and onEntryCached
	 * read or change this object, so it must point at the entry the menu was built for.
	 */
	FileEntryResponse currentItem = null;
	/**
	 * Stream id from newStreamId when a video is opened in checkEntry. onResume passes it to
	 * releaseStream; before any video has been opened it is the empty string.
	 */
	String lastMediaUrl = "";
	/**
	 * isCaseInsensitive returns the negation of this flag, and that negation then feeds the case
	 * flag of folder transfers, copy, cut and send tasks.
	 */
	boolean multiSelectLocked = false;

	/**
	 * Device whose files are listed, taken from the intent, from saved state or from onNewIntent.
	 * Its up id keys the session pool in SessionPoolRegistry and the temp file names.
	 */
	DeviceInfo devInfo = null;
	/**
	 * Remote user whose files are listed and the key into DeviceInfoCache for connection id, key
	 * and port. When null or empty, openComm logs in anonymously.
	 */
	String userId = "";
	String userName = "";
	/**
	 * Set by openMediaFile to the path of the media item it was asked to open, once the path is
	 * known to be non-empty.
	 */
	String pendingMediaName = "";
	
	/**
	 * Cleared by openMediaFile on every call and by onResume.
	 */
	boolean playbackPending = false;
	/**
	 * Set to true as the last step of onDestroy.
	 */
	boolean destroyed = false;
	
	/**
	 * Cancel callback given to every request that openComm, fetchThumbnailData and the transfer
	 * paths run with useTransfer true.
	 */
	CancelCallback transferListener = new SearchStopCheck(this);
	/**
	 * Stop check passed by fetchThumbnailData to openComm, which hands it to SessionPool.take
	 * while waiting for a free session.
	 */
	StopCheck commListener = new ActivityStateProvider(this);
	MediaQualityListener thumbnailListener = new MediaQualityListener(this);
	QualitySelectClickListener fileDoneListener = new QualitySelectClickListener(this);

	ListSelectionClickListener dialogListener = new ListSelectionClickListener(this);
	/**
	 * One listener instance for every temporary-file confirm dialog. showTmpFileConfirm overwrites
	 * its parameters on each call, so only the most recent dialog's values are kept.
	 */
	private FileOptionsClickListener tmpFileListener = new FileOptionsClickListener(this);

	/**
	 * Created lazily by buildContextMenu the first time a menu is shown, then reused; labels are
	 * set only at that point.
	 */
	MenuDialog contextMenu = null;
	/**
	 * Each menu item carries an icon, a numeric id and the action it runs. Labels start as null
	 * and are filled in by buildContextMenu; which items appear depends on the entry type.
	 */
	MenuDialogItem folderShareItem = new MenuDialogItem(R.drawable.menu_share_icon, 1, null, null, new PTPFSSearchShareMenuAction(this));
	MenuDialogItem removeShareItem = new MenuDialogItem(R.drawable.menu_share_del_icon, 2, null, null, new PTPFSSearchRemoveDirAction(this));
	MenuDialogItem streamItem = new MenuDialogItem(R.drawable.menu_mkstreaming_icon, 3, null, null, new StreamItemAction(this));
	MenuDialogItem downloadItem = new MenuDialogItem(R.drawable.menu_download_icon, 4, null, null, new PTPFSSearchDownloadAction(this));
	MenuDialogItem sendItem = new MenuDialogItem(R.drawable.menu_send_icon, 5, null, null, new PTPFSSearchSendFileAction(this));
	MenuDialogItem copyItem = new MenuDialogItem(R.drawable.menu_copy_icon, 6, null, null, new CopyPasteAction(this));
	MenuDialogItem cutItem = new MenuDialogItem(R.drawable.menu_cut_icon, 7, null, null, new MovePasteAction(this));
	MenuDialogItem deleteItem = new MenuDialogItem(R.drawable.menu_delete_icon, 8, null, null, new PTPFSSearchDeleteAction(this));
	MenuDialogItem addBookmarkItem = new MenuDialogItem(R.drawable.menu_addbookmark_icon, 9, null, null, new RenameAction(this));
	MenuDialogItem removeBookmarkItem = new MenuDialogItem(R.drawable.menu_addbookmark_icon, 10, null, null, new MarkSelectedAction(this));
	MenuDialogItem playMusicItem = new MenuDialogItem(R.drawable.pop_play_ic, 11, null, null, new PTPFSSearchPlayMusicAction(this));
	MenuDialogItem shareFileItem = new MenuDialogItem(R.drawable.menu_share_icon, 12, null, null, new ResultOpenAction(this));

	/**
	 * The background request returned by createRequest; initSearchState loads the current search
	 * parameters into it.
	 */
	PTPFSSearchResultLauncher searchHelper = new PTPFSSearchResultLauncher(); 

	/**
	 * passes the current search parameters to the search model
	 */
    private void initSearchState() {
		// Root is userId and pattern is userName, as the overrides below return, together with the
		// sorter's path filter and the device info. executeSearch calls this right after starting
		// its worker thread.
		searchHelper.setParams(this.getSearchRoot(),
				this.getSearchPattern(),
				sorter.getPathFilter(),
				this.getSearchKeyword(),
				devInfo
				);
    }

	@Override
	public BackgroundTask createRequest() {
		// The same searchHelper instance is returned on every call, so parameters set by
		// initSearchState carry over to each request built from it.
		return searchHelper;
	}

    /** open a new communication channel for transfer data
     * @param response used to return error code and error message if open connection failed
     * @param aux indicate if should consume aux task or main task, value is meaningless if useTransfer is true
     * @param connId connection id, taken from the cached session when null
     * @param connKey connection key, taken from the cached session when null
     * @param port connection port, taken from the cached session when null
     * @param listener used to check if should abort the operation 
     * @param useTransfer indicate if the requests get the cancel callback instead of being kept as main or aux task
     * @return communication channel to be used in transfer or null when error
     */
	protected Session openComm(BaseResponse response,
			boolean aux,
			String connId,
			String connKey, 
			Integer port,
			StopCheck listener,
			boolean useTransfer
			) {
		// comm is the pool copied under commLock, ps the session being prepared, channel its
		// control connection and fdata an extra data connection made only inside the current
		// attempt.
		SessionPool comm = null;
		Session ps = null;
		boolean dataReady;
		FileTransferChannel channel = null;
		CancellableRequest req = null;
		BaseResponse tmpResp;
		AppStatusResponse appResp;
		TransferChannel fdata = null;

		// Up to ten attempts. A continue (stale session, network change, failed keep-alive)
		// retries with another session; after the tenth the method returns null with whatever code
		// the last attempt put into response.
		for(int i=0; ; ++i) {
			if(i >= 10) {
				return null;
			}
			
			// ptpSession can be swapped by lifecycle callbacks on another thread, so the field is
			// read only under commLock.
			synchronized(commLock) {
				comm = ptpSession;	
			}
			
			// No pool, or take returning null, leaves the loop; the code after the loop then
			// reports canceled or socket failure.
			if(null == comm) break;			
			ps = comm.take(listener);
			if(null == ps) break;
			
			try {
				// The channel stays locked for the whole setup so no other thread uses it
				// half-initialised; the finally block unlocks it on every path, including
				// continue.
				channel = ps.getConnection();
				channel.lock();
				dataReady = channel.isConnected();

				// A disconnected channel needs a new data check and, when the session was never
				// logged in, a full connect and login.
				if(!dataReady) {
					// A session marked in use whose channel has dropped is stale: it is released
					// and given back, EXPIRED is recorded, and the loop tries another session.
					if(ps.isInUse()) {
						ps.release();
						
						// close socket
						synchronized(commLock) {
							comm = ptpSession;						
						}
						
						if(comm!=null) {
							comm.giveBack(ps);
						}
						else {
							// When the activity holds no pool, the session is returned to the
							// device's pool in the registry. That pool is removed, given the
							// session and added again, so it stays registered.
							comm = SessionPoolRegistry.getInstance().remove(devInfo.getUpId());
							if(comm != null) {
								comm.giveBack(ps);
								SessionPoolRegistry.getInstance().add(comm);
							}
						}

						ps = null;
						
						if(response != null) {
							response.setResCode(ResultCode.MRET_ERR_EXPIRED.getCode());
							response.setResult("");
						}
						
						continue;
					}
					
					// open fdata connection
					fdata = new TransferChannel();
					fdata.setRemoteAddress(getApp().getDataHost(), getApp().getDataPort());
					req = new CheckFreeDataCommand(fdata, 10000000L, 
							getApp().getLoginId(),
							getApp().getPassword(), getApp().getLoginKey());

					// With useTransfer the request gets the transfer cancel callback and both main
					// and aux slots are cleared. hasPendingWork and isSearchBusy then have
					// nothing to abort for this call.
					if(useTransfer) {
						req.setCancelCallback(transferListener);
						synchronized(auxTaskLock) {
							auxTask = null;
						}

						synchronized(mainTaskLock) {
							mainTask = null;		
						}
					}
					else {
						if(aux) {
							synchronized(auxTaskLock) {
								auxTask = req;
							}
						}
						else {
							synchronized(mainTaskLock) {
								// A main request is aborted before it runs when the activity is
								// loading. It is still stored and executed, and its response
								// decides the outcome like any other response.
								if(this.isLoading()) {
									req.abort();
								}
								mainTask = req;
							}
						}
					}
					
					// Runs synchronously on the calling thread, so openComm must not be called
					// from the UI thread.
					req.execute(); 
					tmpResp = (BaseResponse)req.getResponse();
					// Only cancellation aborts at this step. Any other failure of the free-data
					// check just switches the channel to no-relay below.
					if(ResultCode.MRET_ERR_CANCELED.getCode() == tmpResp.getResCode()) {
						ps.release();
						
						// close socket
						synchronized(commLock) {
							comm = ptpSession;
						}
						
						if(comm != null) {
							comm.giveBack(ps);
						}
						else {
							comm = SessionPoolRegistry.getInstance().remove(devInfo.getUpId());
							if(comm != null) {
								comm.giveBack(ps);
								SessionPoolRegistry.getInstance().add(comm);
							}
						}

						ps = null;
						
						if(response != null) {
							response.setResCode(tmpResp.getResCode());
							response.setResult(tmpResp.getResult());
						}
						
						return null;
					}

					// For example, a success code sets noRelay to false, while a server error code
					// sets it to true and setup continues.
					if(ResultCode.MRET_SUCCESS.getCode() != tmpResp.getResCode()) {
						channel.setNoRelay(true);
					}
					else {
						channel.setNoRelay(false);
					}
				}

				// A session not yet in use has no login. It is connected with CrossKeyConnect,
				// then logged in, and only then marked in use.
				if(!ps.isInUse()) {
					// Missing credentials are taken from DeviceInfoCache for userId. On a cache
					// miss they become "", "" and 0, and values the caller passed in are kept.
					if(connId == null || connKey== null || port == null) {
						DeviceInfoCache control = DeviceInfoCache.getInstance();
						CachedSession keys = control.get(userId);
						if(connId == null) connId = (keys != null) ? keys.getConnId() : "";
						if(connKey == null) connKey = (keys != null) ? keys.getConnKey() : "";
						if(port == null) port = (keys != null) ? keys.getPort() : 0;
					}
					
					// The data connection is left out only when devInfo is known and reports no
					// data-channel (multi-connection) support. A null devInfo still passes fdata.
					req = new CrossKeyConnect(channel,
							devInfo != null && !devInfo.isMconnectable() ? null : fdata, 
							connKey,
							port);

					// Same slot handling as for the free-data check: with useTransfer both slots
					// are cleared, otherwise the request goes into the aux or main slot.
					if(useTransfer) {
						req.setCancelCallback(transferListener);
						synchronized(auxTaskLock) {
							auxTask = null;
						}
						
						synchronized(mainTaskLock) {
							mainTask = null;
						}
					}
					else {
						if(aux) {
							synchronized(auxTaskLock) {
								auxTask = req;
							}
						}
						else {
							synchronized(mainTaskLock) {
								if(this.isLoading()) {
									req.abort();
								}
								
								mainTask = req;
							}
						}
					}
					
					req.execute();
					tmpResp = (BaseResponse)req.getResponse();
					// Connect failure ends the call without a retry. The listed transient codes
					// also release the session before it is given back; any other code gives it
					// back without release.
					if(ResultCode.MRET_SUCCESS.getCode() != tmpResp.getResCode()) {
						if(ResultCode.MRET_ERR_CANCELED.getCode() == tmpResp.getResCode() ||
								ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == tmpResp.getResCode() ||
								ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == tmpResp.getResCode() ||
								ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == tmpResp.getResCode() ||
								ResultCode.MRET_ERR_COMMUNICATION.getCode() == tmpResp.getResCode() ||
								ResultCode.MRET_ERR_PENDING.getCode() == tmpResp.getResCode() ||
								ResultCode.MRET_PENDING.getCode() == tmpResp.getResCode()) {
							ps.release();
						}
						
						// close socket
						synchronized(commLock) {
							comm = ptpSession;
						}
						
						if(comm != null) {
							comm.giveBack(ps);
						}
						else {
							comm = SessionPoolRegistry.getInstance().remove(devInfo.getUpId());
							if(comm != null) {
								comm.giveBack(ps);
								SessionPoolRegistry.getInstance().add(comm);
							}
						}

						ps = null;
						
						if(response != null) {
							response.setResCode(tmpResp.getResCode());
							response.setResult(tmpResp.getResult());
						}

						return null;
					}
					// After a successful connect the connection id becomes the channel's session
					// key, before login runs.
					channel.setSessionKey(connId);
					
					// The boolean is true when userId is null or empty or differs from the login
					// id. For example userId "bob" with login "alice" gives true, while userId
					// "alice" gives false; an empty userId also makes the login anonymous.
					req = new Login(channel, getApp().getLoginId(), getApp().getLoginKey(), getApp().getPassword(), null,
							userId != null && !userId.isEmpty() ?
							!userId.equals(getApp().getLoginId()) : true, fdata);
					if(userId == null || userId.isEmpty()) {
						((Login)req).setAnonymous(true);
					}

					((SocketCommand)req).setReuse(true);
					
					if(useTransfer) {
						req.setCancelCallback(transferListener);
						synchronized(auxTaskLock) {
							auxTask = null;
						}
					
						synchronized(mainTaskLock) {
							mainTask = null;
						}
					}
					else {
						if(aux) {
							synchronized(auxTaskLock) {
								auxTask = req;
							}
						}
						else {
							synchronized(mainTaskLock) {
								if(this.isLoading()) {
									req.abort();
								}
								
								mainTask = req;
							}
						}
					}
					
					req.execute();
					appResp = (AppStatusResponse)req.getResponse();
					// Failure codes outside the transient list count as expired keys, so the
					// cached keys for userId are dropped and the next call reads fresh ones.
					// Transient codes release the session instead.
					if(ResultCode.MRET_SUCCESS.getCode() != appResp.getResCode()) {
						if(ResultCode.MRET_ERR_CANCELED.getCode() != appResp.getResCode() &&
								ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() != appResp.getResCode() &&
								ResultCode.MRET_ERR_SERVER_DISABLED.getCode() != appResp.getResCode() &&
								ResultCode.MRET_ERR_CONNECT_FAIL.getCode() != appResp.getResCode() &&
								ResultCode.MRET_ERR_COMMUNICATION.getCode() != appResp.getResCode() &&
								ResultCode.MRET_ERR_PENDING.getCode() != appResp.getResCode() &&
								ResultCode.MRET_PENDING.getCode() != appResp.getResCode()) {
							// expired
							DeviceInfoCache.getInstance().remove(userId);
						}
						else {
							ps.release();
						}
						
						// close socket
						synchronized(commLock) {
							comm = ptpSession;
						}
						
						if(comm != null) {
							comm.giveBack(ps);
						}
						else {
							comm = SessionPoolRegistry.getInstance().remove(devInfo.getUpId());
							if(comm != null) {
								comm.giveBack(ps);
								SessionPoolRegistry.getInstance().add(comm);
							}
						}

						ps = null;
						
						if(response != null) {
							// The login response is read again as a BaseResponse to copy its code
							// and message into the caller's response.
							tmpResp = (BaseResponse)req.getResponse();
							response.setResCode(tmpResp.getResCode());
							response.setResult(tmpResp.getResult());
						}

						return null;
					}
					// Marks the session in use with the login's session key, so later calls that
					// take it skip connect and login and go to the else branch.
					ps.setInUse(true, appResp.getSessionKey());
				}
				else {
					// A reused session opened on another network type (mobile versus otherwise) is
					// discarded, and the loop retries with EXPIRED recorded.
					if(MediaUtils.getNetworkType() != channel.getNetworkType()) {
						// the network changed since the session was opened
						ps.release();
						
						// close socket
						synchronized(commLock) {
							comm = ptpSession;
						}
						
						if(comm != null) {
							comm.giveBack(ps);
						}
						else {
							comm = SessionPoolRegistry.getInstance().remove(devInfo.getUpId());
							if(comm != null) {
								comm.giveBack(ps);
								SessionPoolRegistry.getInstance().add(comm);
							}
						}

						ps = null;
						
						if(response != null) {
							response.setResCode(ResultCode.MRET_ERR_EXPIRED.getCode());
							response.setResult("");
						}
						
						continue;
					}
					
					// A reused channel idle for more than 180000 ms (three minutes) is probed with
					// a keep-alive before it is handed out.
					if(channel.getIdleTime() > 180000L) {
						// check if the connection is still alive
						req = new KeepAliveCommand(channel);
						if(useTransfer) {
							req.setCancelCallback(transferListener);
							synchronized(auxTaskLock) {
								auxTask = null;
							}
							
							synchronized(mainTaskLock) {
								mainTask = null;
							}
						}
						else {
							if(aux) {
								synchronized(auxTaskLock) {
									auxTask = req;
								}
							}
							else {
								synchronized(mainTaskLock) {
									if(this.isLoading()) {
										req.abort();
									}
									
									mainTask = req;
								}
							}
						}
						
						req.execute();
						int code = ((BaseResponse)req.getResponse()).getResCode();
						// A failed keep-alive discards the session. Any code but cancel records
						// EXPIRED and retries; cancel returns null with the cancel code.
						if(ResultCode.MRET_SUCCESS.getCode() != code) {
							ps.release();
							
							// close socket
							synchronized(commLock) {
								comm = ptpSession;
							}
							
							if(comm != null) {
								comm.giveBack(ps);
							}
							else {
								comm = SessionPoolRegistry.getInstance().remove(devInfo.getUpId());
								if(comm != null) {
									comm.giveBack(ps);
									SessionPoolRegistry.getInstance().add(comm);
								}
							}

							ps = null;
							
							if(ResultCode.MRET_ERR_CANCELED.getCode() != code) {
								if(response != null) {
									response.setResCode(ResultCode.MRET_ERR_EXPIRED.getCode());
									response.setResult("");
								}
								
								continue;
							}
							
							if(response != null) {
								response.setResCode(code);
								response.setResult("");
							}
							
							return null;
						}
					}
				}

				// Relay setup applies only to a session that was disconnected when this attempt
				// began and whose channel requires a relay. It reuses this attempt's data
				// connection or opens a new one.
				if(!dataReady && channel.isRelayRequired()) {
					if(fdata == null) {
						fdata = new TransferChannel();
						fdata.setRemoteAddress(getApp().getDataHost(), getApp().getDataPort());
					}
					
					req = new OpenConnCommand(fdata, channel.getRemoteAddress(), 0L,
							getApp().getLoginId(), getApp().getPassword(), getApp().getLoginKey());
					if(useTransfer) {
						req.setCancelCallback(transferListener);
						synchronized(auxTaskLock) {
							auxTask = null;
						}
						
						synchronized(mainTaskLock) {
							mainTask = null;
						}
					}
					else {
						if(aux) {
							synchronized(auxTaskLock) {
								auxTask = req;
							}
						}
						else {
							synchronized(mainTaskLock) {
								if(this.isLoading()) {
									req.abort();
								}
								
								mainTask = req;
							}
						}
					}
					
					req.execute();
					tmpResp = (BaseResponse)req.getResponse();
					// Only cancellation fails the relay step. Any other result falls through and
					// the session is returned.
					if(ResultCode.MRET_ERR_CANCELED.getCode() == tmpResp.getResCode()) {
						ps.release();
						
						// close socket
						synchronized(commLock) {
							comm = ptpSession;
						}
						
						if(comm != null) {
							comm.giveBack(ps);
						}
						else {
							comm = SessionPoolRegistry.getInstance().remove(devInfo.getUpId());
							if(comm != null) {
								comm.giveBack(ps);
								SessionPoolRegistry.getInstance().add(comm);
							}
						}

						ps = null;
						
						if(response != null) {
							response.setResCode(tmpResp.getResCode());
							response.setResult(tmpResp.getResult());
						}
						
						return null;
					}
				}
				
				// The session comes back still taken from the pool. The caller must give it back,
				// as fetchThumbnailData does in its finally block.
				return ps;
			} catch (Exception err2) {
				// Any exception discards the session and reports MRET_ERR_FAIL with the
				// exception's message; there is no retry.
				if(ps != null) {
					ps.release();
					
					// close socket
					synchronized(commLock) {
						comm = ptpSession;
					}
					
					if(comm != null) {
						comm.giveBack(ps);
					}
					else {
						comm = SessionPoolRegistry.getInstance().remove(devInfo.getUpId());
						if(comm != null) {
							comm.giveBack(ps);
							SessionPoolRegistry.getInstance().add(comm);
						}
					}

					ps = null;
				}
				
				if(response != null) {
					response.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
					response.setResult(err2.getMessage());
				}
				
				return null;
			} finally {
				// Runs after every attempt, including the successful one, so the data connection
				// is released and the returned session's channel is unlocked; callers lock it
				// again themselves.
				if(fdata != null) {
					fdata.release();
					fdata = null;
				}
				
				if(channel != null) {
					channel.unlock();
					channel = null;
				}
			}
		}
		
		// Reached only through a break: no pool, or no session from take. isCanceled chooses
		// between the cancel code and the socket-failure code.
		if(response != null) {
			response.setResCode(isCanceled() ? ResultCode.MRET_ERR_CANCELED.getCode() : ResultCode.MRET_ERR_SOCKET_FAIL.getCode());
			response.setResult("fail to careat PTPComm");
		}

		return null;
	}

	/**
	 * downloads a remote file into a local file, asking first when on a mobile network
	 * @param remoteFileName
	 * @param fileItem
	 * @param fileSize
	 * @param thumbnail
	 * @param reload
	 */
	public void startDownload(String remoteFileName, File fileItem, long fileSize,
			boolean thumbnail, boolean reload) {
		// Dereferences devInfo, so this must not run before onCreate has set it.
		final String myKey = this.devInfo.getUpId();
		CachedSession keys = DeviceInfoCache.getInstance().get(userId);
		String connId = "";
		String connKey = "";
		int port = -1;
		
		// Asks first only when all three hold: the size is above the mobile limit, mobile use is
		// turned off in prefs, and the current network is mobile. The confirm listener gets the
		// same arguments.
		if(fileSize > AppPrefs.getInstance().getMobileSizeLimit() &&
				!AppPrefs.getInstance().isUseMobileNetwork() &&
				NetworkType.MOBILE == MediaUtils.getNetworkType()) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setTitle(R.string.notify);
			alertbox.setMessage(R.string.usemobilenetwork_confirm_msg);
			alertbox.setCancelable(true);
			alertbox.setPositiveButton(R.string.ok,
            		new DownloadConfirmListener(this,
            				remoteFileName,
            				fileItem,
            				fileSize,
           					thumbnail,
        					reload));
			alertbox.setNegativeButton(R.string.cancel, null);
			alertbox.show();
		}
		else if(!this.isFetching()){
			this.markFetching();
			// Without cached keys the task gets "", "" and port -1.
			if(keys != null) {
				connId = keys.getConnId();
				connKey = keys.getConnKey();
				port = keys.getPort();
			}

			Thread task = new FileFetchTask(this,
					myKey,
					connId,
					connKey,
					port,
					remoteFileName,
					fileItem,
					fileSize,
					thumbnail,
					reload);
			reloadAll();
			
			// Sizes up to 0xffffffff are used as they are; larger ones are shifted right by 32, so
			// 8589934592 bytes gives a maximum of 2.
			setProgressMax((int)(fileSize > 0xffffffffL ? fileSize>>32 : fileSize));
			setProgressValue(0);
			// Daemon thread, so a running download does not keep the process alive on its own.
			task.setDaemon(true);
			task.start();
		}
	}

	/**
	 * plays a media file, audio with an external player
	 * @param dirName
	 * @param stream
	 * @param remote
	 * @param local
	 * @param thumbnail
	 */
	public void openMediaFile(String dirName,
			boolean stream,
			Uri remote,
			Uri local,
			File thumbnail) {
		final String myKey = this.devInfo.getUpId();
		CachedSession keys = DeviceInfoCache.getInstance().get(userId);
		String connId = "";
		String connKey = "";
		int port = -1;
		playbackPending = false;
		
		// A null or empty path returns early; playbackPending has already been cleared by then.
		if(null == dirName || dirName.isEmpty()) return;
		pendingMediaName = dirName != null ? dirName : "";
		
		// Unlike startDownload there is no size limit here: any media open on a mobile network
		// asks first when mobile use is off.
		if(!AppPrefs.getInstance().isUseMobileNetwork() &&
				NetworkType.MOBILE == MediaUtils.getNetworkType()) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setTitle(R.string.notify);
			alertbox.setMessage(R.string.usemobilenetwork_confirm_msg);
			alertbox.setCancelable(true);
			alertbox.setPositiveButton(R.string.ok,
            		new OpenConfirmListener(this,
            				dirName,
            				stream,
            				remote,
            				local,
            				thumbnail));
			alertbox.setNegativeButton(R.string.cancel, null);
			alertbox.show();
		}
		else if(!stream) {
			Intent send = new Intent(Intent.ACTION_VIEW);
            if(thumbnail.exists()) {
            	thumbnail.delete();
            }
            
            // The remote URL is rewritten to the local proxy form before the external player gets
            // it.
            send.setDataAndType(Uri.parse(ProxyUrlManager.getInstance().toLocalUrl(remote.toString())), stream ? "video/*" : "audio/*");
            try {
        		startActivity(send); 
        	}
        	catch(ActivityNotFoundException err) {
        		Resources res = this.getResources();
        		this.showAlert(res.getString(R.string.notify), res.getString(R.string.viewfile_fail_msg),
        				0, true);
        	}
		}
		else if (!this.isFetching()) {
			this.markFetching();
			if(keys != null) {
				connId = keys.getConnId();
				connKey = keys.getConnKey();
				port = keys.getPort();
			}

			Thread task = new PTPFSSearchMediaViewTaskFactory(this,
					myKey,
					connId,
					connKey,
					port,
					dirName,
					stream,
					remote,
					local,
					thumbnail);

			this.setRequestMessage(this.getResources().getString(R.string.processing));
			this.reloadAll();
			task.setDaemon(true);
			task.start();
		}
	}

	public void filterHidden(List<FileEntryResponse> files) {
		final String myKey = this.devInfo.getUpId();
		CachedSession keys = DeviceInfoCache.getInstance().get(userId);
		String connId = "";
		String connKey = "";
		int port = -1;
		
		// An empty or null list, or a fetch already running, does nothing; otherwise the fetching
		// flag is set before the thread starts.
		if(files == null || files.size() <= 0 || this.isFetching()) return;
		this.markFetching();
		if(keys != null) {
			connId = keys.getConnId();
			connKey = keys.getConnKey();
			port = keys.getPort();
		}
		
		Thread task = new BatchTransferTask(this, myKey, connId, connKey, port, files);

		this.setRequestMessage(this.getResources().getString(R.string.processing));
		this.reloadAll();
		task.setDaemon(true);
		task.start();
	}

	@Override
	protected void onDirectoryEntered(DirectoryEntryResponse newFolder) {
		// Entering a folder makes it the current item and opens its context menu.
		currentItem = newFolder;
		
		if(currentItem != null) {
			buildContextMenu();
		}
	}

	/**
	 * Closes the request dialog that the search showed.
	 */
	void hideSearchProgress() {
		this.dismissRequestDialog();
	}

	@Override
	protected void executeSearch(FileListSorter newFolder) {
		// Reads devInfo before the null check on newFolder, so devInfo must be set even when
		// newFolder is null.
		final String myKey = this.devInfo.getUpId();
		CachedSession keys = DeviceInfoCache.getInstance().get(userId);
		String connId = "";
		String connKey = "";
		int port = -1;
		
		if(newFolder == null) return;
		if(keys != null) {
			connId = keys.getConnId();
			connKey = keys.getConnKey();
			port = keys.getPort();
		}
		
		Thread task = new RetryingFileListTask(this, myKey, connId, connKey, port, newFolder);
		this.getResources();
		onDirectoryReady();
		
		// Unlike the other workers here, the listing thread is not a daemon.
		task.setDaemon(false);
		task.start();
		// Search parameters are loaded after the thread has started; a later createRequest returns
		// the helper with these values.
		initSearchState();
	}

	@Override
	protected void applyItemFlags(ConfirmListener dialog) {
		// Sorting and searching are turned off in the dialog for these results.
		dialog.sortEnabled = false;
		dialog.searchEnabled = false;
	}

	@Override
	protected boolean checkEntry(FileEntryResponse item) {
		// Returns false for directories without acting on them, and true for every other entry
		// after acting on it.
		currentItem = item;
		
		if(FileType.TYPE_DIR == item.getState()) {
			return false;
		}
		else {
			// The temp file name is built from the device up id, the base name, mtime and
			// getDeadline. getDeadline is the value this code passes wherever a file size is
			// expected.
			final String key = TempFileManager.getInstance().buildTempFileName(this.getKeywordText(),
					TextUtil.baseName(item.getName()),
					item.getMtime(),
					item.getDeadline());
			File fileItem = AppPrefs.getInstance().getTempFile(this, key);
			
    		// Two mime sources are checked: the one reported for the entry, lower-cased, and one
    		// looked up from the name's extension; a missing lookup becomes "".
    		String miType = TextUtil.nonNullOrDefault(item.getMimeType(), "", true).toLowerCase();
	        String url = Uri.fromFile(new File(item.getName())).toString();
	        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
	        String realMiType = "";
	        if (extension != null) {
	            realMiType = FileUtils.getMimeType(extension);
	        }
	        
	        if (realMiType == null) {
	            realMiType = "";
	        }
	        
	        String remote = item.getName();
	        // Media is chosen by either mime type or by FileUtils.isMediaFile. Video streams,
	        // except that an mp3 extension always plays as audio: "clip.mp4" with video/mp4
	        // streams, while "song.mp3" does not.
	        if(miType.startsWith("video") || miType.startsWith("audio") ||
	        		realMiType.startsWith("video") || realMiType.startsWith("audio") ||
	        		FileUtils.isMediaFile(remote)) {
	        	boolean stream = false;
	            if(miType.startsWith("video") || realMiType.startsWith("video")) {
	            	stream = true;
	            }
	            
	            if(extension != null && extension.compareToIgnoreCase("mp3") == 0) {
	            	stream = false;
	            }
	            
    			if(stream) {
					// A new stream id goes only into the remote URL; the local URL is built with
					// an empty id and the other flag set to false.
					lastMediaUrl = ProxyUrlManager.getInstance().newStreamId();
		            this.openMediaFile(remote,
		            		stream,
		            		Uri.parse(ProxyUrlManager.buildUrl(this.getSearchRoot(),
				            			this.getKeywordText(),
				            			remote,
				            			key,
				            			stream,
				            			MediaQuality.MEDIUM,
				            			"",
				            			stream ? lastMediaUrl : "", true, false)),
	        				Uri.parse(ProxyUrlManager.buildUrl(this.getSearchRoot(),
			            			this.getKeywordText(),
			            			remote,
			            			key,
			            			stream,
			            			MediaQuality.MEDIUM,
			            			"",
			            			"", false, false)),
			            			ProxyUrlManager.getInstance().getCacheFile(key));
    			}
    			else {
    				// Non-streamed media goes through playSelected as a one-item list.
    				ArrayList<FileEntryResponse> selected = new ArrayList<FileEntryResponse>();
    				selected.add(item);
    				this.playSelected(selected, false);
    			}
	        }
	        else if(miType.startsWith("image") || realMiType.startsWith("image") ||
	        		FileUtils.isImageFile(remote)) {
                // Images open in the image viewer, with the current sort, hash, device id and user
                // root so it can page through the same results.
                Intent send = new Intent(this, SFLImageViewActivity.class);
                BrowseOptions options = new BrowseOptions();
                options.sortMode = FileListSorter.getInstance().getSortMode();
        		options.ascending = FileListSorter.getInstance().isAscending();
                options.updateHash(item.getMtime(), item.getDeadline(), item.getName());
                options.searchText = this.getKeywordText();
                options.folderPath = this.getSearchRoot();
                options.fromSearch = true;
                send.putExtra("IMAGEVIEWINFO", options);
                try {
            		startActivity(send); 
            	}
            	catch(Exception err) {
            		Resources res = this.getResources();
            		this.showAlert(res.getString(R.string.notify), res.getString(R.string.viewfile_fail_msg),
            				0, true);
            	}
	        }
	        else {
				// open local file
				if(fileItem.exists() && fileItem.isFile()) {
					FileUtils.openFile(fileItem, this, null);
				}
				else {
					// download remote file to local
					if(fileItem.isDirectory()) {
						fileItem.delete();
					}
		            
					if(item.getDeadline() > AppPrefs.getMaxFileSize()) {
						showTmpFileConfirm(item.getName(),
								fileItem,
								item.getDeadline(),
								getApp().isResumeEnabled(),
								false);
					}
					else {
						startDownload(item.getName(),
								fileItem,
								item.getDeadline(),
								getApp().isResumeEnabled(),
								false
								);
					}
				}				
	        }
		}
		
		return true;		
	}

	@Override
	protected String getSearchPath() {
		// Display name, or the device name when the display name is empty; null without devInfo.
		return devInfo != null ? TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()) : null;
	}
	
	@Override
	protected String getSearchRoot() {
		return userId;
	}

	@Override
	protected String getSearchPattern() {
		return userName;
	}

	protected void showTmpFileConfirm(String fileName, File thumbnail,
			long fileSize, boolean purgeCache, boolean before) {
    	// The dialog's OK button runs tmpFileListener with these parameters, and the message shows
    	// the formatted size.
    	this.tmpFileListener.setParams(fileName, thumbnail, fileSize, purgeCache, before);
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle(R.string.notify);
		// set dialog message
		alertbox.setMessage(this.getResources().getString(R.string.download_tmpfile_confirm_msg_f,
				MediaUtils.formatFileSize(fileSize)));
	        alertbox.setCancelable(true);
	        alertbox.setPositiveButton(R.string.ok,
	        		this.tmpFileListener);
			alertbox.setNegativeButton(R.string.cancel, null);
			alertbox.show();
	}

	public void showQualityMenu(List<FileEntryResponse> items) {
		// A null list does nothing. An empty list still shows the dialog, with an empty title.
		if(items == null) return;
		FileEntryResponse item = null;
		String title = "";
		
		Resources res = this.getResources();
		if(items.size() > 0) {
			item = items.get(0);
		}
		
		title = item != null ? item.getName() : "";
		this.dialogListener.setItems(items);
		MediaQualityDialog dlg = new MediaQualityDialog(this);
		// The multi-select quality dialog has no original, audio-only or remember option.
		dlg.setContents(res == null ? "" : res.getString(R.string.mediaquality_transform_multiselect_msg))
			.setTitle(title == null ? "" : TextUtil.baseName(title)).setRightListener(this.dialogListener)
			.show();
	}

	@Override
	protected String getKeywordText() {
		// The device up id serves as keyword text, and also as the first part of temp file names
		// and proxy URLs.
		return devInfo != null ? devInfo.getUpId() : null;
	}

	@Override
	protected boolean isSearchBusy() {
		boolean running = false;
		
		synchronized(auxTaskLock) {
			// Aborts the stored aux request and returns what abort returns; with nothing stored it
			// returns false. Either way the stored reference is kept.
			running = auxTask != null && auxTask.abort();
		}
		
		return running;
	}

	@Override
	protected boolean hasPendingWork() {
		boolean running = false;
		
		synchronized(mainTaskLock) {
			// Same as isSearchBusy but for the main request slot.
			running = mainTask != null && mainTask.abort();
		}
		
		return running;
	}

	@Override
	protected boolean isCaseInsensitive() {
		// True unless multiSelectLocked is set.
		return !this.multiSelectLocked;
	}

    /**
     * currentItem must be non-null; onDirectoryEntered only calls this after checking. Labels are
     * set once when the dialog is first made; the item list is rebuilt on every call.
     */
    void buildContextMenu() {
		Resources res = this.getResources();
		if(this.contextMenu == null) {
			this.contextMenu = new MenuDialog(this);
    		this.folderShareItem.setLabel(res.getString(R.string.foldershare));
    		this.removeShareItem.setLabel(res.getString(R.string.rmallshare));
    		this.streamItem.setLabel(res.getString(R.string.mkstreaming));
    		this.downloadItem.setLabel(res.getString(R.string.download));
    		this.sendItem.setLabel(res.getString(R.string.sendfile));
    		this.copyItem.setLabel(res.getString(R.string.copy));
    		this.cutItem.setLabel(res.getString(R.string.cut));
    		this.deleteItem.setLabel(res.getString(R.string.delete));
    		this.addBookmarkItem.setLabel(res.getString(R.string.addbookmark));
    		this.removeBookmarkItem.setLabel(res.getString(R.string.deletebookmark));
    		this.playMusicItem.setLabel(res.getString(R.string.play_music));
    		this.shareFileItem.setLabel(res.getString(R.string.share));
		}

		this.contextMenu.setTitle(this.currentItem.getName()).clearItems();
		
        // lookUp has three states: null for non-media, true for video (streaming item) and false
        // for audio or any mp3 (play item).
        String miType = TextUtil.nonNullOrDefault(currentItem.getMimeType(), "", true).toLowerCase();
        String url = Uri.fromFile(new File(currentItem.getName())).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String realMiType = "";
        Boolean lookUp = null;
        if (extension != null) {
            realMiType = FileUtils.getMimeType(extension);
        }
        
        if (realMiType == null) {
            realMiType = "";
        }
        
        if(miType.startsWith("video") || miType.startsWith("audio") ||
        		realMiType.startsWith("video") || realMiType.startsWith("audio") ||
        		FileUtils.isMediaFile(currentItem.getName())) {

            if(miType.startsWith("video") || realMiType.startsWith("video")) {
            	lookUp = true;
            }
            else {
            	lookUp = false;
            }
            
            if(extension != null && extension.compareToIgnoreCase("mp3") == 0) {
            	lookUp = false;
            }
        }
        
		// Download, send, copy, cut and delete are added for every entry, in that order.
		this.contextMenu.addMenuItem(this.downloadItem).addMenuItem(this.sendItem).addMenuItem(this.copyItem).addMenuItem(this.cutItem).addMenuItem(this.deleteItem);
		if(currentItem.getState() == FileType.TYPE_DIR) {
			// Folder share items appear only when the listed user is the logged-in user.
			if(userId.equals(getApp().getLoginId())) {
				this.contextMenu.addMenuItem(this.folderShareItem);
				this.contextMenu.addMenuItem(this.removeShareItem);
			}
			
			// A folder whose position is above 0 gets the remove-bookmark item and any other
			// folder gets add-bookmark; onEntryCached is what sets that position.
			if(currentItem instanceof DirectoryEntryResponse &&
					((DirectoryEntryResponse)currentItem).getPosition() > 0) {
				this.contextMenu.addMenuItem(this.removeBookmarkItem);
			}
			else {			
				this.contextMenu.addMenuItem(this.addBookmarkItem);
			}
	    }
		else {
			// Files get share, plus stream or play only when lookUp is set; a non-media file gets
			// neither.
			this.contextMenu.addMenuItem(this.shareFileItem);
			if(lookUp != null) {
				if(lookUp) {
					this.contextMenu.addMenuItem(this.streamItem);
				}
				else {
					this.contextMenu.addMenuItem(this.playMusicItem);
				}				
			}
		}

		this.contextMenu.setCancelable(true);
		this.contextMenu.setCanceledOnTouchOutside(true);
		this.contextMenu.show();
    }    

	public void dismissContextMenu() {
		if(this.contextMenu != null) {
			if(this.contextMenu.isShowing()) {
				this.contextMenu.dismiss();
			}
		}		
	}

	public boolean downloadEntry(FileEntryResponse fileItem) {
		boolean started = false;
		
		if(fileItem != null) {
            // Files start a single TransferTask and folders a FolderTransferTask, both saving to
            // the storage path under the base name; any other state starts nothing and returns
            // false.
            if(FileType.TYPE_FILE == fileItem.getState()) {
    			new TransferTask(this.getApp(), TextUtil.defaultIfEmpty(this.devInfo.getDispName(), this.devInfo.getDevName()),
    					this.devInfo.getUpId(),
    					fileItem.getName(),
    					this.userId, "", "", TextUtil.joinPath(this.getStoragePath(),
    							TextUtil.baseName(fileItem.getName())),
    					this.getApp().getLoginId(),
    					CommandType.GET).start();
                started = true;
            }
            else if(FileType.TYPE_DIR == fileItem.getState()) {
    			new FolderTransferTask(this.getApp(), TextUtil.defaultIfEmpty(this.devInfo.getDispName(), this.devInfo.getDevName()),
    					this.devInfo.getUpId(),
    					fileItem.getName(),
    					this.userId, "", "", TextUtil.joinPath(this.getStoragePath(),
    							TextUtil.baseName(fileItem.getName())),
    					this.getApp().getLoginId(),
    					!isCaseInsensitive(),
    					CommandType.GET).start();
                started = true;
            }
		}
		
		return started;
	}

	public void showItemMenu(FileEntryResponse item) {
		// The name is dereferenced, so an item with a null name would throw; an empty name does
		// nothing.
		if(item != null && !item.getName().isEmpty()) {
			ArrayList<FileEntryResponse> selected = new ArrayList<FileEntryResponse>();
			selected.add(item);
			showQualityMenu(selected);
		}
	}

	@Override
	protected byte[] fetchThumbnailData(String qualifiedPath, String thumbKey) {
		byte[] thumbnail = EMPTY_BYTES3;
		FileTransferChannel channel = null;

		// Null or empty paths return the empty array without opening a session.
		if(qualifiedPath==null || TextUtils.isEmpty(qualifiedPath)) {
			return thumbnail;
		}

		ValueResponse response = new ValueResponse();
		Session session = null;

		try {
			// useTransfer is true, so openComm clears both task slots and sets transferListener on
			// its requests; hasPendingWork and isSearchBusy cannot abort this fetch.
			session = this.openComm(response, false, null, null, null, commListener, true);
			if(null == session) return EMPTY_BYTES3;
			channel = session.getConnection();
			if(null == channel) return EMPTY_BYTES3;
			// openComm unlocked the channel when it returned, so it is locked again for the
			// thumbnail request.
			channel.lock();
			
			SocketCommand req = new GetThumbnailCommand(channel, qualifiedPath,
					ThumbnailSize.MEDIUM);
			req.setReuse(true);
			req.setCancelCallback(transferListener);
			req.execute();
			int code = ((BaseResponse)req.getResponse()).getResCode();
			// A failed fetch returns the empty array; the listed transient codes also release the
			// session before the finally block gives it back.
			if(ResultCode.MRET_SUCCESS.getCode() != code) {
				if(ResultCode.MRET_ERR_CANCELED.getCode() == code ||
						ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == code ||
						ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == code ||
						ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == code ||
						ResultCode.MRET_ERR_COMMUNICATION.getCode() == code ||
						ResultCode.MRET_ERR_PENDING.getCode() == code ||
						ResultCode.MRET_PENDING.getCode() == code) {
					session.release();
				}
				
				thumbnail = EMPTY_BYTES3;
			}
			else {
                // On success the response object is a ByteArrayValue carrying the image bytes.
                ByteArrayValue value = (ByteArrayValue)req.getResponse();
                thumbnail = value.getData();
			}
		} catch(Exception err) {
			if(session != null) {
				session.release();
			}
			
			thumbnail = EMPTY_BYTES3;
		} catch(OutOfMemoryError err) {
			err.printStackTrace();
			thumbnail = EMPTY_BYTES3;
		} finally {
			// The session always goes back to a pool: the activity's pool, else the device's pool
			// in the registry, and it is released when neither exists.
			if(null != channel) {
				channel.unlock();
			}
			
			if(session != null) {
				SessionPool comm = null;
				
				synchronized(commLock) {
					comm = ptpSession;
				}

				if(comm != null) {
					comm.giveBack(session);
				}
				else {
					comm = SessionPoolRegistry.getInstance().remove(this.devInfo.getUpId());
					if(comm != null) {
						comm.giveBack(session);
						SessionPoolRegistry.getInstance().add(comm);
					}
					else {
						session.release();
					}
				}
				
				session = null;
			}
		}
		
		return thumbnail;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 carries a share result: a negative code is ignored, above 0 marks the
		// current item shared, and 0 marks it not shared.
		if(requestCode == 1) {
			if(resultCode >= 0) {
				if(this.currentItem != null) {
					this.currentItem.setShare(resultCode>0 ? true : false);
					this.refreshAdapter();
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent i = this.getIntent();
		CachedSession keys;

		// Restoring from saved state also puts the saved key pair back into DeviceInfoCache, so
		// the reads below and in openComm find it.
		if(savedInstanceState != null && savedInstanceState.containsKey("USERID")) {
			this.userId = savedInstanceState.getString("USERID");
			this.userName = savedInstanceState.getString("USERNAME");
			this.devInfo = (DeviceInfo)savedInstanceState.getSerializable("DEVINFO");
			keys = (CachedSession)savedInstanceState.getSerializable("KEYPAIR");
			DeviceInfoCache control = DeviceInfoCache.getInstance();
			control.put(this.userId, keys);
		}
		else {
			this.userId = i.getStringExtra("USERID");
			this.userName = i.getStringExtra("USERNAME");
			this.devInfo = (DeviceInfo)i.getSerializableExtra("DEVINFO");
		}

		DeviceInfoCache control = DeviceInfoCache.getInstance();
		keys = control.get(userId);
		
		// With device info the pool for its up id is taken out of the registry; it may be null,
		// and onResume then makes one.
		if(devInfo != null) {
			final String myKey = TextUtil.nonNullOrDefault(devInfo.getUpId(), "", false);
			String connId = "";
			String connKey = "";
			int port = -1;
			
			if(keys != null) {
				connId = TextUtil.nonNullOrDefault(keys.getConnId(), "", false);
				connKey = TextUtil.nonNullOrDefault(keys.getConnKey(), "", false);
				port = keys.getPort();
			}

			synchronized(commLock) {
				this.ptpSession = SessionPoolRegistry.getInstance().remove(myKey);
			}
			
			super.onCreate(savedInstanceState);
			return;
		}
		
		// Without device info the activity finishes right after the base onCreate.
		super.onCreate(savedInstanceState);
		this.finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		SessionPool comm = null;
		synchronized(commLock) {
			comm = this.ptpSession;
		}

		if(comm != null) {
			// The pool goes back to the registry trimmed to one session, so another activity for the
			// same device can pick it up.
			comm.trim(1);
			SessionPoolRegistry.getInstance().add(comm);
		}
		
		// The pool reference stays in ptpSession after it has been added back to the registry.
		this.destroyed = true;
	}

	@Override
	protected boolean onMultiSelectCompress(List selected) {
		// Compression is not offered here and reports false.
		return false;
	}

	@Override
	protected boolean onMultiSelectCopy(List selected) {
		boolean succeed = false;
		
		if(selected != null && !selected.isEmpty()) {
			// Copy and cut both queue a PTPFS task in TaskHolder: copy calls copy() and cut calls
			// prepare(). An empty or null selection does nothing and returns false.
			TaskHolder.getInstance().newTask().configure(FileSystemType.PTPFS,
					TextUtil.defaultIfEmpty(this.devInfo.getDispName(), this.devInfo.getDevName()),
					this.devInfo.getUpId(), "", this.userId,
					selected, false, false, !this.isCaseInsensitive()).copy();
			succeed = true;
		}
			
		return succeed;
	}

	@Override
	protected boolean onMultiSelectCut(List selected) {
		boolean succeed = false;
		
		if(selected != null && !selected.isEmpty()) {
			TaskHolder.getInstance().newTask().configure(FileSystemType.PTPFS,
					TextUtil.defaultIfEmpty(this.devInfo.getDispName(), this.devInfo.getDevName()),
					this.devInfo.getUpId(), "", this.userId,
					selected, false, false, !this.isCaseInsensitive()).prepare();
			succeed = true;
		}
			
		return succeed;
	}

	@Override
	protected boolean onMultiSelectDelete(List selected) {
        // Deletion runs only from the dialog's OK listener; the method returns true as soon as the
        // dialog is shown.
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setTitle(R.string.confirm);
        alertbox.setMessage(R.string.deletemultifile_confirm_msg);
        alertbox.setPositiveButton(R.string.ok,
        		new DeleteListListener(this, selected));
            alertbox.setCancelable(true);
            alertbox.setNegativeButton(R.string.cancel, null);
        alertbox.show();
        
		return true;
	}

	@Override
	protected boolean onMultiSelectDownload(List selected) {
		boolean succeed = false;
		Resources res = getResources();
		
		// When checkExternalPermission returns true nothing is started and false is returned.
		if(checkExternalPermission(this.getStoragePath(), res == null ? null : res.getString(R.string.noti_external_perm_write))) {
			return false;
		}
		
		List<String> files = new LinkedList<String>();
		List<String> folders = null;
		List<Long> fileSizes = new LinkedList<Long>();

		// Entries are split by state into file paths with sizes (from getDeadline) and folder
		// paths; other states are skipped. The elements are read as Subtask.
		if(selected != null && !selected.isEmpty()) {
			for (Subtask slot : (List<Subtask>)selected) {
				if(FileType.TYPE_FILE == slot.getState()) {
					files.add(slot.getName());
					fileSizes.add(Long.valueOf(slot.getDeadline()));
				}
				else if(FileType.TYPE_DIR == slot.getState()) {
					if(null == folders) {
						folders = new LinkedList<String>();
					}
					
					folders.add(slot.getName());
				}
			}

			// One file goes through a single TransferTask and one folder through
			// FolderTransferTask; any other mix is batched in one ExtractTaskAction.
			if(files.size() == 1 &&	(null == folders || folders.size() <= 0)) {
				String remoteFileName = files.get(0);
				if(remoteFileName != null && !remoteFileName.isEmpty()) {
					new TransferTask(this.getApp(), TextUtil.defaultIfEmpty(this.devInfo.getDispName(), this.devInfo.getDevName()),
							this.devInfo.getUpId(),
							remoteFileName,
							this.userId, "", "", TextUtil.joinPath(this.getStoragePath(),
									TextUtil.baseName(remoteFileName)),
							this.getApp().getLoginId(),
							CommandType.GET).start();
				}
			}
			else if(files.size() <= 0 && folders != null && folders.size() == 1) {
				String remoteFileName = folders.get(0);
				new FolderTransferTask(this.getApp(), TextUtil.defaultIfEmpty(this.devInfo.getDispName(), this.devInfo.getDevName()),
						this.devInfo.getUpId(),
						remoteFileName,
						this.userId, "", "", TextUtil.joinPath(this.getStoragePath(),
								TextUtil.baseName(remoteFileName)),
						this.getApp().getLoginId(),
						!isCaseInsensitive(),
						CommandType.GET, !isCaseInsensitive()).start();
			}
			else if(files.size() > 0 || (folders != null && folders.size() > 0)) {
    			new ExtractTaskAction(this.getApp(), TextUtil.defaultIfEmpty(this.devInfo.getDispName(), this.devInfo.getDevName()),
    					this.devInfo.getUpId(),
    					"",
    					this.userId, files, fileSizes, folders, false, !isCaseInsensitive(), "", "", getStoragePath(),
    					this.getApp().getLoginId(),
    					CommandType.GET).start();
			}
			
			succeed = true;
		}
			
		return succeed;
	}

	@Override
	protected boolean onMultiSelectSendFile(List selected) {
		boolean succeed = false;
		
		// check protocol version 2 to enable send files
    	if(this.devInfo != null && this.devInfo.getProtoVerCode() < 2) {
    		Resources res = getResources();
    		if(res != null) {
    			showAlert(res.getString(R.string.notify), res.getString(R.string.upgrade_svr_msg),
    					0, true);
    		}
    	}
		else if(selected != null) {
	    	// When the stored user id equals the app name, only an alert is shown and nothing is
	    	// queued, though the method still returns true.
	    	if(AppPrefs.getAppName().equals(AppPrefs.getInstance().getUserId())) {
	    		Resources res = getResources();
	    		showAlert(res.getString(R.string.notify),
	    				res.getString(R.string.function_for_member_msg),
	    				0,
	    				true);
	       	}
			else {
				// The selection is clipped into TaskHolder before the send screen opens;
				// compression is the negation of the compression preference.
				TaskHolder.getInstance().newTask().configure(FileSystemType.PTPFS,
						TextUtil.defaultIfEmpty(this.devInfo.getDispName(), this.devInfo.getDevName()),
						this.devInfo.getUpId(), "", this.userId,
						selected, false, !AppPrefs.getInstance().isCompressionEnabled(), !isCaseInsensitive()).clip();

				Intent popup = new Intent(this, SFLSendFileActivity.class);
				popup.putExtra("UPID", this.getKeywordText());
				popup.putExtra("USERID", this.getSearchRoot());
				popup.putExtra("DEVNM", this.getSearchPath());
				popup.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				try {
				   // Opened with request code 2; a missing activity is ignored.
				   startActivityForResult(popup, 2);
				}
				catch(ActivityNotFoundException err) {
				}
			}
	    	
    		succeed = true;
    	}

		return succeed;
	}

	@Override
	protected boolean onMultiSelectShareFile(List selected) {
		return false;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		String id = intent.getStringExtra("USERID");
		String name = intent.getStringExtra("USERNAME");
		// Only non-empty extras replace userId and userName, so an intent without them keeps the
		// current values.
		if(id!=null && !TextUtils.isEmpty(id)) {
			userId = id;
		}
		
		if(name!=null && !TextUtils.isEmpty(name)) {
			userName = name;
		}
		
		DeviceInfo dev = (DeviceInfo)intent.getSerializableExtra("DEVINFO");
		if(dev != null) {
			devInfo = dev;
			return;
		}

		// An intent without device info finishes the activity, even when it updated the ids.
		this.finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		SessionPool comm = null;
		
		synchronized(commLock) {
			comm = ptpSession;
		}

		if(comm != null) {
			// The pool is added to the registry but ptpSession still refers to it; onResume's else
			// branch then removes the registry entry again.
			SessionPoolRegistry.getInstance().add(comm);
		}
	}

	@Override
	public void onResume() {
		// Releases the stream id from the last opened video when playback returns to this screen.
		ProxyUrlManager.getInstance().releaseStream(lastMediaUrl);
		
    	DeviceInfoCache control = DeviceInfoCache.getInstance();
    	CachedSession keys = control.get(userId);

		final String myKey = TextUtil.nonNullOrDefault(this.devInfo.getUpId(), "", false);
		String connId = "";
		String connKey = "";
		int port = -1;
		boolean newSession = false;
		
		if(keys != null) {
			connId = TextUtil.nonNullOrDefault(keys.getConnId(), "", false);
			connKey = TextUtil.nonNullOrDefault(keys.getConnKey(), "", false);
			port = keys.getPort();
		}
		
		// No pool held: take the device's pool from the registry, or make a new two-session pool.
		// Pool held: remove the registry entry and close it only when it is a different pool
		// object.
		synchronized(commLock) {
			if(ptpSession == null) {
				ptpSession = SessionPoolRegistry.getInstance().remove(this.devInfo.getUpId());
				
				if(ptpSession == null) {
					newSession = true;
					this.ptpSession = new SessionPool(2);
				}
			}
			else {
				SessionPool tmpComm = SessionPoolRegistry.getInstance().remove(this.devInfo.getUpId());
				if(tmpComm != null && tmpComm != ptpSession) {
					tmpComm.close();
				}
			}
		}
		
		// refill and refillAll run outside commLock.
		if(newSession) {
			// A new pool is refilled from the broker with the cached keys; without keys this uses
			// "", "" and -1.
			ptpSession.refill(getApp().getBrokerAddress(),
					getApp().getBrokerPort(), myKey, connId, connKey, port, false);
		}
		else if(ptpSession.isClosed()) {
			ptpSession.refillAll();
		}
		
		super.onResume();
		FileOperation head = TaskHolder.getInstance().getTask();
		if(head != null) {
			if(FileSystemType.LOCALFS == head.getSource() &&
					FileOperationType.UNCOMPRESS == head.getOperation()) {
		        this.hidePasteMenu();
			}
		}

		playbackPending = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(outState != null) {
			// These keys, with "KEYPAIR" holding the cached keys, are what onCreate reads back
			// when "USERID" is present.
			outState.putString("USERID", userId);
			outState.putString("USERNAME", userName);
			outState.putSerializable("DEVINFO", devInfo);
			DeviceInfoCache control = DeviceInfoCache.getInstance();
			outState.putSerializable("KEYPAIR", control.get(userId));
		}

		SessionPool comm = null;
		synchronized(commLock) {
			comm = this.ptpSession;
		}

		if(comm != null) {
			// Like onDestroy, the pool is trimmed to one session before being put back in the
			// registry.
			comm.trim(1);
			SessionPoolRegistry.getInstance().add(comm);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		SessionPool comm = null;
		synchronized(commLock) {
			comm = this.ptpSession;
		}
		
		if(comm != null) {
			SessionPoolRegistry.getInstance().add(comm);
		}
	}

	@Override
	protected void onEntryCached(int percentage) {
		// Only folder entries take the percentage, stored as position; buildContextMenu offers
		// remove-bookmark when it is above 0.
		if(this.currentItem instanceof DirectoryEntryResponse) {
			DirectoryEntryResponse item = (DirectoryEntryResponse)this.currentItem;
			item.setPosition(percentage);
		}
	}
	
	public void prepareFile(String remoteFileName) {
		// Null or empty names, or a fetch already running, do nothing.
		if(remoteFileName==null || remoteFileName.isEmpty() || this.isFetching()) return;
		this.markFetching();
		
		// The worker gets the local proxy form of the remote name; unlike the other workers it is
		// started without being made a daemon.
		ConnectionThread task = new ConnectionThread(this,
				ProxyUrlManager.getInstance().toLocalUrl(remoteFileName));
		Resources res = this.getResources();
		if(res != null) {
			this.setRequestMessage(res.getString(R.string.preparing_wait));
		}
		
		this.reloadAll();
		task.start();
	}

	public void syncFile(String remoteFileName) {
		if(remoteFileName == null || remoteFileName.isEmpty()) return;
		final String myKey = this.devInfo.getUpId();
		CachedSession keys = DeviceInfoCache.getInstance().get(userId);
		String connId = "";
		String connKey = "";
		int port = -1;
		
		// Both guards return before markFetching, so a refused call leaves the fetching flag
		// unchanged.
		if(this.isFetching()) return;
		this.markFetching();
		if(keys != null) {
			connId = keys.getConnId();
			connKey = keys.getConnKey();
			port = keys.getPort();
		}
		
		Thread task = new MediaDownloadTask(this, myKey, connId, connKey, port, remoteFileName);
		Resources res = this.getResources();
		this.setRequestMessage(res.getString(R.string.processing));
		this.reloadAll();
		task.setDaemon(true);
		task.start();
	}

	@Override
	protected void populateResults(List files, PlayMode mode) {
		FileEntryResponse item;
		boolean isAddList = false;
		
		this.devInfo.getUpId();
		if(files == null || this.isFetching()) return;
		// Play-at-once (or no mode) acts on the first file only, and only when its mime type is
		// audio or it is an mp3. A video, or a file recognised only by FileUtils.isMediaFile, does
		// nothing here.
		if(mode == null || PlayMode.PLAY_ATONCE == mode) {
			if(files.size() < 1) return;
			item = (FileEntryResponse)files.get(0);
			if(item == null || FileType.TYPE_DIR == item.getState()) return;
			
			final String key = TempFileManager.getInstance().buildTempFileName(this.getKeywordText(),
					TextUtil.baseName(item.getName()),
					item.getMtime(),
					item.getDeadline());

			String miType = TextUtil.nonNullOrDefault(item.getMimeType(), "", true).toLowerCase();
	        String url = Uri.fromFile(new File(item.getName())).toString();
	        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
	        String realMiType = "";
	        if (extension != null) {
	            realMiType = FileUtils.getMimeType(extension);
	        }
	        
	        if (realMiType == null) {
	            realMiType = "";
	        }
	        
	        String remote = item.getName();
	        if(miType.startsWith("video") || miType.startsWith("audio") ||
	        		realMiType.startsWith("video") || realMiType.startsWith("audio")) {
	        	boolean stream = false;
	            if(miType.startsWith("video") || realMiType.startsWith("video")) {
	            	stream = true;
	            }
	            
	            if(extension != null && extension.compareToIgnoreCase("mp3") == 0) {
	            	stream = false;
	            }
	            	
	            if(!stream) {
	            	// The same URL serves as both remote and local address for the audio player.
	            	Uri remoteUrl = Uri.parse(ProxyUrlManager.buildUrl(this.getSearchRoot(),
	            			this.getKeywordText(),
	            			remote,
	            			key,
	            			stream,
	            			MediaQuality.MEDIUM,
	            			"",
	            			"", false, false));
	    			this.openMediaFile(remote,
	    					stream,
	    					remoteUrl,
	    					remoteUrl,
	    					ProxyUrlManager.getInstance().getCacheFile(key));
	            }
	        }
		}
		else {
			// Any other mode hands the whole list to a worker thread; the flag is true except in
			// add-to-list mode.
			isAddList = PlayMode.PLAY_ADDLIST == mode ? true : false;
			this.markFetching();
			Thread task = new FileShareThread(this, files, isAddList ? false : true);
			Resources res = this.getResources();
			this.setRequestMessage(res.getString(R.string.processing));
			this.reloadAll();
			task.setDaemon(true);
			task.start();
		}
	}

	public void addToPlaylist(List<FileEntryResponse> files, boolean toggleHidden,
			boolean toggleSoundTrack, boolean toggleCaption) {
		if(files != null) {
			for(FileEntryResponse item : files) {
				if(FileType.TYPE_FILE != item.getState()) continue;
				
        		String miType = TextUtil.nonNullOrDefault(item.getMimeType(), "", true).toLowerCase();
    	        String url = Uri.fromFile(new File(item.getName())).toString();
    	        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
    	        String realMiType = "";
    	        if (extension != null) {
    	            realMiType = FileUtils.getMimeType(extension);
    	        }
    	        
    	        if (realMiType == null) {
    	            realMiType = "";
    	        }
    	        
                // Unlike checkEntry, only mime types decide here; FileUtils.isMediaFile is not
                // consulted and mp3 is not special-cased.
                if(!miType.startsWith("video") && !miType.startsWith("audio") &&
                		!realMiType.startsWith("video") && !realMiType.startsWith("audio")) {
                	continue;
                }

                // Each video or audio file starts its own TransformTask, with the video flag set
                // only for a video mime type.
                Boolean lookUp = miType.startsWith("video") || realMiType.startsWith("video");
                TransformTask task = new TransformTask(this.getApp(),
                		TextUtil.defaultIfEmpty(this.devInfo.getDispName(), this.devInfo.getDevName()),
                		this.devInfo.getUpId(),
                		this.userId,
                		item.getName(),
                		false, lookUp.booleanValue(), toggleHidden, toggleSoundTrack, toggleCaption, "", "", "", "", "");
                task.start();
			}
		}
	}

	public void onItemClick(FileEntryResponse item) {
		// A click on an item with a non-empty name sends a one-item list to filterHidden, which
		// runs BatchTransferTask on it.
		if(item != null && !item.getName().isEmpty()) {
			ArrayList<FileEntryResponse> selected = new ArrayList<FileEntryResponse>();
			selected.add(item);
			filterHidden(selected);
		}
	}
}
