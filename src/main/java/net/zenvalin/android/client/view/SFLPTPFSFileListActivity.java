/*
 * Lists and acts on the files of a remote device reached through a peer connection. Listing,
 * opening media and images, thumbnails, downloads, copy, cut, paste, compress and delete each run
 * on a background thread or a transfer task. Connection state lives in a SessionPool held in
 * mConnection under mConnectionLock. runTransfer takes a session from that pool and brings it to a
 * logged-in state through relay checks, connect and login commands; the caller must then give the
 * session back. The pool moves between this screen and SessionPoolRegistry across the lifecycle:
 * onCreate and onResume take it from the registry, and onPause, onSaveInstanceState, onStop and
 * onDestroy put it back, with onStop also detaching it.
 */
package net.zenvalin.android.client.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import app.archive.ArchiveType;
import app.archive.ResultCode;
import app.archive.TextUtil;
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
import net.zenvalin.android.client.common.FileOperation;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.FileSystemType;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.MediaQuality;
import net.zenvalin.android.client.common.MediaQualityDialog;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.MenuDialog;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.FileOperationType;
import net.zenvalin.android.client.common.PathInputDialog;
import net.zenvalin.android.client.common.ProxyUrlManager;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.client.common.SourceRegistry;
import net.zenvalin.android.client.common.StopCheck;
import net.zenvalin.android.client.common.TaskHolder;
import net.zenvalin.android.client.common.TempFileManager;
import net.zenvalin.android.clnt.transfer.ExtractTaskAction;
import net.zenvalin.android.clnt.transfer.TransferTask;
import net.zenvalin.android.clnt.transfer.FolderTransferTask;
import net.zenvalin.android.clnt.transfer.TransformTask;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.android.response.ByteArrayValue;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.NetworkType;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.DeviceInfo;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;
import net.zenvalin.store.SortOrder;
import net.zenvalin.store.Subtask;

public class SFLPTPFSFileListActivity extends SFLBaseFileListActivity {

	/**
	 * Zero-length result shared by readData and extractAlbumArt, so their failure paths return an
	 * empty array instead of null.
	 */
	static final byte[] EMPTY_BYTES2 = new byte[0];

	/**
	 * The command runTransfer started most recently in non-single mode; isSingleMode cancels it.
	 * It is read and written only while holding mTransferLock.
	 */
	CancellableRequest mCurrentTranser = null;
	Object mTransferLock = new Object();
	/**
	 * The entry last passed to bindAdapter or acceptEntry. showFileMenu, onActivityResult and
	 * onFileCreated read it, and showFileMenu needs it to be non-null.
	 */
	FileEntryResponse mSelectedFile = null;

	private AlertDialog mAlertDlg2 = null;

	/**
	 * Guards mConnection. Each reader copies the reference under this lock and then works on its
	 * local copy, because onStop sets the field to null while background work may still be
	 * returning sessions.
	 */
	Object mConnectionLock = new Object();
	/**
	 * Session pool for the current device. It is null between onStop and the next onResume; during
	 * that time, code that returns a session looks the pool up in SessionPoolRegistry by device id
	 * instead.
	 */
	SessionPool mConnection = null;

	int transferState = 0;
	String tmpDir = "";
	/**
	 * Mode from the FILEHANDLEMODE extra. It picks the multi-select buttons in onCreate, the item
	 * flags in applyItemFlags and the status text in scrollToPosition. A null mode takes the final
	 * else branch of applyItemFlags, which enables the menu.
	 */
	private SendType fileHandleMode = null;
	DeviceInfo devInfo = null;
	String userId = "";
	String userName = "";
	/**
	 * Remote path of the last non-empty file handed to openMedia.
	 */
	String pendingPath = "";
	/**
	 * When true, onResume reloads the current folder through showMessage. openMedia clears it, and
	 * onResume resets it to false after checking it.
	 */
	boolean reloadOnResume = false;
	boolean destroyed = false;

	/**
	 * Listener objects are created once per activity and reused. The ones with setters are
	 * refilled right before each dialog is shown, so each holds the arguments of only its most
	 * recent dialog.
	 */
	CancelCallback transferListener = new PTPFSFinishCheck(this);
	StopCheck resultListener = new SelectionStateChecker(this);
	ProcessingProgress multiSelectListener = new ProcessingProgress(this);
	OriginalQualityCheckListener originalCheckedListener = new OriginalQualityCheckListener(this);
	MediaQualityClickListener playClickListener = new MediaQualityClickListener(this);
	FileListChoiceListener compressListener = new FileListChoiceListener(this);
	private TempFileDownloadConfirmListener downloadConfirmListener = new TempFileDownloadConfirmListener(this);
	PTPFSRenameClickListener renameListener = new PTPFSRenameClickListener(this);
	FolderClickListener createFolderListener = new FolderClickListener(this);
	CompressClickListener compressDialogListener = new CompressClickListener(this);

	/**
	 * Built on the first showFileMenu call and reused afterwards; its items are cleared and added
	 * again on every call.
	 */
	MenuDialog fileMenuDialog = null;
	/**
	 * Labels stay null until showFileMenu first builds the menu.
	 */
	MenuDialogItem folderShareItem = new MenuDialogItem(
			R.drawable.menu_share_icon, 1, null, null, new PTPFSShareMenuAction(this));
	MenuDialogItem removeShareItem = new MenuDialogItem(
			R.drawable.menu_share_del_icon, 2, null, null, new RemoveDirAction(this));
	MenuDialogItem streamItem = new MenuDialogItem(
			R.drawable.menu_mkstreaming_icon, 3, null, null, new OpenItemAction(this));
	MenuDialogItem downloadItem = new MenuDialogItem(
			R.drawable.menu_download_icon, 4, null, null, new ExternalWriteCheckAction(this));
	MenuDialogItem sendItem = new MenuDialogItem(
			R.drawable.menu_send_icon, 5, null, null, new PTPFSSendFileAction(this));
	MenuDialogItem copyItem = new MenuDialogItem(
			R.drawable.menu_copy_icon, 6, null, null, new PasteStartAction(this));
	MenuDialogItem cutItem = new MenuDialogItem(
			R.drawable.menu_cut_icon, 7, null, null, new PasteFinishAction(this));
	MenuDialogItem deleteItem = new MenuDialogItem(
			R.drawable.menu_delete_icon, 8, null, null, new PTPFSDeleteAction(this));
	MenuDialogItem renameItem = new MenuDialogItem(
			R.drawable.menu_rename_icon, 9, null, null, new RenameFileAction(this));
	MenuDialogItem addBookmarkItem = new MenuDialogItem(
			R.drawable.menu_addbookmark_icon, 10, null, null, new TransferFileAction(this));
	MenuDialogItem removeBookmarkItem = new MenuDialogItem(
			R.drawable.menu_addbookmark_icon, 11, null, null, new ResetFileAction(this));
	MenuDialogItem playItem = new MenuDialogItem(
			R.drawable.pop_play_ic, 12, null, null, new PlayFileAction(this));
	MenuDialogItem shareItem = new MenuDialogItem(
			R.drawable.menu_share_icon, 13, null, null, new DownloadFileAction(this));

	/**
	 * The single list-loading request object. refreshFileList updates its parameters, and
	 * createRequest hands out this same instance every time.
	 */
	FileHandleOperation fileListProvider = new FileHandleOperation();

	/**
	 * Does nothing without a current query. Otherwise it copies the device id, user id, user name,
	 * query path, query filter and mode into fileListProvider for the next request.
	 */
	final void refreshFileList() {
		FileQuery fq = getCurrentQuery();
		if (null != fq) {
			fileListProvider.setParams(getBasePath(), getServerId(), getQueryName(), fq.getPath(), fq.getFilter(), fileHandleMode);
		}
	}

	/**
	 * Always returns fileListProvider, configured by the latest refreshFileList call.
	 */
	@Override
	public BackgroundTask createRequest() {
		return fileListProvider;
	}

	/**
	 * Takes a session from the pool and makes it usable, or returns null with the reason written
	 * into reply, when reply is given, as a code and text. The caller owns a returned session and
	 * must give it back to a pool. With isSingle, each command checks transferListener for
	 * cancellation. Otherwise each command is stored in mCurrentTranser so isSingleMode can cancel
	 * it, and is cancelled before it runs if isLoading() is already true.
	 */
	protected Session runTransfer(BaseResponse reply, String nickKey, String upId, Integer devIdx, StopCheck listener, boolean isSingle) {

		// up to 10 sessions are tried; an expired one is dropped and the next one taken
		for (int chances = 0; chances < 10; chances++) {
			SessionPool pool = null;
			Session session = null;
			FileTransferChannel chan = null;
			TransferChannel peerChan = null;

			synchronized (mConnectionLock) {
				pool = mConnection;
			}
			if (null != pool) {
				session = pool.take(listener);
			}
			// No session available, or the pool was detached by onStop: reply gets
			// MRET_ERR_CANCELED when isCanceled() is true, otherwise MRET_ERR_SOCKET_FAIL. No
			// further attempt is made.
			if (null == session) {
				if (null != reply) {
					reply.setResCode(isCanceled() ? ResultCode.MRET_ERR_CANCELED.getCode() : ResultCode.MRET_ERR_SOCKET_FAIL.getCode());
					reply.setResult("fail to careat PTPComm");
				}
				return null;
			}

			try {
				int freeDataCode = ResultCode.MRET_SUCCESS.getCode();
				chan = session.getConnection();
				// This acquire is paired with the release in the finally block, which runs on
				// every exit from the iteration, including continue and return.
				chan.acquire();
				boolean connected = chan.isConnected();
				if (!connected) {
					// A disconnected channel on a session already marked in use means its earlier
					// login is stale. The session is released and returned, and the loop tries the
					// next session, leaving MRET_ERR_EXPIRED in reply in case every attempt ends
					// this way.
					if (session.isInUse()) {
						session.release();
						synchronized (mConnectionLock) {
							pool = mConnection;
						}
						if (null != pool) {
							pool.giveBack(session);
						} else {
							// With mConnection detached, this device's pool is pulled from
							// SessionPoolRegistry, given the session and added back, so the
							// registry entry keeps it. If the registry has no pool, the session
							// goes back nowhere.
							pool = SessionPoolRegistry.getInstance().remove(devInfo.getUpId());
							if (null != pool) {
								pool.giveBack(session);
								SessionPoolRegistry.getInstance().add(pool);
							}
						}
						session = null;

						if (null != reply) {
							reply.setResCode(ResultCode.MRET_ERR_EXPIRED.getCode());
							reply.setResult("");
						}
						continue;
					}

					// A fresh connection first runs a relay check over its own TransferChannel
					// with 32768-byte buffers. Its code decides setNoRelay and is kept in
					// freeDataCode for the error text after a failed connect.
					peerChan = new TransferChannel();
					peerChan.setRemoteAddress(getApp().getRelayHost(), getApp().getRelayPort());
					peerChan.setSendBufferSize(32768);
					peerChan.setReceiveBufferSize(32768);
					CancellableRequest check = new CheckFreeDataCommand(peerChan,
							10000000L, AppPrefs.getInstance().getUserId(), AppPrefs.getInstance().getPassword(), AppPrefs.getInstance().getEncryptionKey());
					if (isSingle) {
						check.setCancelChecker(transferListener);
						synchronized (mTransferLock) {
							mCurrentTranser = null;
						}
					} else {
						synchronized (mTransferLock) {
							if (isLoading()) {
								check.cancel();
							}
							mCurrentTranser = check;
						}
					}
					check.execute();
					BaseResponse result = (BaseResponse) check.getResult();
					freeDataCode = result.getResCode();
					// A cancelled check returns the session and ends the call without a retry,
					// copying the check's code and text into reply.
					if (ResultCode.MRET_ERR_CANCELED.getCode() == freeDataCode) {
						session.release();
						synchronized (mConnectionLock) {
							pool = mConnection;
						}
						if (null != pool) {
							pool.giveBack(session);
						} else {
							pool = SessionPoolRegistry.getInstance().remove(devInfo.getUpId());
							if (null != pool) {
								pool.giveBack(session);
								SessionPoolRegistry.getInstance().add(pool);
							}
						}
						session = null;

						if (null != reply) {
							reply.setResCode(result.getResCode());
							reply.setResult(result.getResult());
						}
						return null;
					} else if (ResultCode.MRET_SUCCESS.getCode() != freeDataCode) {
						chan.setNoRelay(true);
					} else {
						chan.setNoRelay(false);
					}
				}

				// A session not yet in use runs connect, then login. On success setInUse stores
				// the login token, so the next take of this session skips straight to the ping or
				// network checks.
				if (!session.isInUse()) {
					// Missing connect arguments come from the cached session for userId. Without a
					// cached session they default to empty strings and index 0.
					if (null == nickKey || null == upId || null == devIdx) {
						CachedSession auth = DeviceInfoCache.getInstance().get(userId);
						if (null == nickKey) {
							nickKey = null != auth ? auth.getNickKey() : "";
						}
						if (null == upId) {
							upId = null != auth ? auth.getDeviceName() : "";
						}
						if (null == devIdx) {
							devIdx = null != auth ? auth.getUserIndex() : 0;
						}
					}
					chan.setPriority((short) 32);
					CancellableRequest callRequest = null;
					// Devices that report no push support are connected without a relay channel.
					// For the rest, the relay channel from the check is reused, or a new one is
					// made when the channel was already connected and no check ran.
					if (null != devInfo && !devInfo.isPushSupport()) {
						callRequest = new CrossKeyConnect(chan, null, upId, devIdx);
					} else {
						if (null == peerChan) {
							peerChan = new TransferChannel();
							peerChan.setRemoteAddress(getApp().getRelayHost(), getApp().getRelayPort());
						}
						callRequest = new CrossKeyConnect(chan, peerChan, upId, devIdx);
					}
					// send connection command
					if (isSingle) {
						callRequest.setCancelChecker(transferListener);
					} else {
						synchronized (mTransferLock) {
							if (isLoading()) {
								callRequest.cancel();
							}
							mCurrentTranser = callRequest;
						}
					}
					callRequest.execute();
					int errCode = ((BaseResponse) callRequest.getResult()).getResCode();
					// After a failed connect, the session is released only for the listed codes
					// (cancel, peer missing, connect or communication failure, pending). For other
					// codes it goes back to the pool without being released. Either way the call
					// returns null without retrying.
					if (ResultCode.MRET_SUCCESS.getCode() != errCode) {
						if (ResultCode.MRET_ERR_CANCELED.getCode() == errCode ||
							ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == errCode ||
							ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == errCode ||
							ResultCode.MRET_ERR_COMMUNICATION.getCode() == errCode ||
							ResultCode.MRET_ERR_PENDING.getCode() == errCode ||
							ResultCode.MRET_PENDING.getCode() == errCode) {
							session.release();
						}

						synchronized (mConnectionLock) {
							pool = mConnection;
						}
						if (null != pool) {
							pool.giveBack(session);
						} else {
							pool = SessionPoolRegistry.getInstance().remove(devInfo.getUpId());
							if (null != pool) {
								pool.giveBack(session);
								SessionPoolRegistry.getInstance().add(pool);
							}
						}
						session = null;

						if (null != reply) {
							BaseResponse result = (BaseResponse) callRequest.getResult();
							// By operator precedence this reads: (code is neither CONNECT_FAIL nor
							// COMMUNICATION) or freeDataCode is not OUTOFDATA. So the relay
							// out-of-data text appears only when connect failed with CONNECT_FAIL
							// or COMMUNICATION and the earlier check returned MRET_ERR_OUTOFDATA.
							// For example, COMMUNICATION after a successful check passes the
							// connect result through.
							if (ResultCode.MRET_ERR_CONNECT_FAIL.getCode() != errCode
									&& ResultCode.MRET_ERR_COMMUNICATION.getCode() != errCode
									|| ResultCode.MRET_ERR_OUTOFDATA.getCode() != freeDataCode) {
								reply.setResCode(result.getResCode());
								reply.setResult(result.getResult());
							} else {
								reply.setResCode(freeDataCode);
								reply.setResult("out of data for relay server");
							}
						}
						return null;
					}

					// The nick key becomes the session key. With a non-empty userId, Login's sixth
					// argument is true only when userId differs from the app's own user id. With
					// an empty userId it is true, and the login is marked super user.
					chan.setSessionKey(nickKey);
					if (null != userId && !userId.isEmpty()) {
						callRequest = new Login(chan, AppPrefs.getInstance().getUserId(), AppPrefs.getInstance().getEncryptionKey(),
								AppPrefs.getInstance().getPassword(), null, !userId.equals(AppPrefs.getInstance().getUserId()), peerChan);
					} else {
						callRequest = new Login(chan, AppPrefs.getInstance().getUserId(), AppPrefs.getInstance().getEncryptionKey(),
								AppPrefs.getInstance().getPassword(), null, true, peerChan);
						((Login) callRequest).setSuperUser(true);
					}
					((SocketCommand) callRequest).setVerifyReply(true);
					if (isSingle) {
						callRequest.setCancelChecker(transferListener);
					} else {
						synchronized (mTransferLock) {
							if (isLoading()) {
								callRequest.cancel();
							}
							mCurrentTranser = callRequest;
						}
					}
					callRequest.execute();
					AppStatusResponse loginResult = (AppStatusResponse) callRequest.getResult();
					int loginCode = loginResult.getResCode();
					if (ResultCode.MRET_SUCCESS.getCode() == loginCode) {
						session.setInUse(true, loginResult.getToken());
					} else {
						// Login failures follow the same rule as connect failures, except that
						// MRET_ERR_SERVER_DISABLED also causes a release.
						if (ResultCode.MRET_ERR_CANCELED.getCode() == loginCode ||
								ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == loginCode ||
								ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == loginCode ||
								ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == loginCode ||
								ResultCode.MRET_ERR_COMMUNICATION.getCode() == loginCode ||
								ResultCode.MRET_ERR_PENDING.getCode() == loginCode ||
								ResultCode.MRET_PENDING.getCode() == loginCode) {
							session.release();
						}

						synchronized (mConnectionLock) {
							pool = mConnection;
						}
						if (null != pool) {
							pool.giveBack(session);
						} else {
							pool = SessionPoolRegistry.getInstance().remove(devInfo.getUpId());
							if (null != pool) {
								pool.giveBack(session);
								SessionPoolRegistry.getInstance().add(pool);
							}
						}
						session = null;

						if (null != reply) {
							BaseResponse result = (BaseResponse) callRequest.getResult();
							reply.setResCode(result.getResCode());
							reply.setResult(result.getResult());
						}
						return null;
					}
				} else if (MediaUtils.getNetworkType() == chan.getNetworkType()) {
					// send ping command when the round trip is slow
					if (5000L < chan.getRoundTrip() &&
						(SourceRegistry.isPhoneItem(devInfo) || 180000L < chan.getRoundTrip())) {

						// Worked values: a round trip of 6000 pings only phone devices
						// (SourceRegistry.isPhoneItem), 200000 pings any device, and 5000 or less
						// never pings.
						CancellableRequest ping = new KeepAliveCommand(chan);
						if (isSingle) {
							ping.setCancelChecker(transferListener);
						} else {
							synchronized (mTransferLock) {
								if (isLoading()) {
									ping.cancel();
								}
								mCurrentTranser = ping;
							}
						}
						ping.execute();
						int pingCode = ((BaseResponse) ping.getResult()).getResCode();
						// A failed ping discards the session. Cancellation ends the call with the
						// ping's code; any other failure moves on to the next session and leaves
						// MRET_ERR_EXPIRED in reply.
						if (ResultCode.MRET_SUCCESS.getCode() != pingCode) {
							session.release();
							synchronized (mConnectionLock) {
								pool = mConnection;
							}
							if (null != pool) {
								pool.giveBack(session);
							} else {
								pool = SessionPoolRegistry.getInstance().remove(devInfo.getUpId());
								if (null != pool) {
									pool.giveBack(session);
									SessionPoolRegistry.getInstance().add(pool);
								}
							}
							session = null;

							if (ResultCode.MRET_ERR_CANCELED.getCode() != pingCode) {
								if (null != reply) {
									reply.setResCode(ResultCode.MRET_ERR_EXPIRED.getCode());
									reply.setResult("");
								}
								continue;
							}
							if (null != reply) {
								reply.setResCode(pingCode);
								reply.setResult("");
							}
							return null;
						}
					}
				} else {
					// the network type has changed since the session was opened
					session.release();
					synchronized (mConnectionLock) {
						pool = mConnection;
					}
					if (null != pool) {
						pool.giveBack(session);
					} else {
						pool = SessionPoolRegistry.getInstance().remove(devInfo.getUpId());
						if (null != pool) {
							pool.giveBack(session);
							SessionPoolRegistry.getInstance().add(pool);
						}
					}
					session = null;

					if (null != reply) {
						reply.setResCode(ResultCode.MRET_ERR_EXPIRED.getCode());
						reply.setResult("");
					}
					continue;
				}

				// A channel connected in this call that needs the relay gets an OpenConnCommand on
				// the relay channel toward the channel's remote address. Only cancellation aborts
				// here; any other result still hands out the session.
				if (!connected && chan.isRelayRequired()) {
					if (null == peerChan) {
						peerChan = new TransferChannel();
						peerChan.setRemoteAddress(getApp().getRelayHost(), getApp().getRelayPort());
					}
					CancellableRequest callRequest = new OpenConnCommand(peerChan, chan.getRemoteAddress(), 0L,
							AppPrefs.getInstance().getUserId(), AppPrefs.getInstance().getPassword(), AppPrefs.getInstance().getEncryptionKey());
					if (isSingle) {
						callRequest.setCancelChecker(transferListener);
					} else {
						synchronized (mTransferLock) {
							if (isLoading()) {
								callRequest.cancel();
							}
							mCurrentTranser = callRequest;
						}
					}
					callRequest.execute();
					BaseResponse result = (BaseResponse) callRequest.getResult();
					if (ResultCode.MRET_ERR_CANCELED.getCode() == result.getResCode()) {
						session.release();
						synchronized (mConnectionLock) {
							pool = mConnection;
						}
						if (null != pool) {
							pool.giveBack(session);
						} else {
							pool = SessionPoolRegistry.getInstance().remove(devInfo.getUpId());
							if (null != pool) {
								pool.giveBack(session);
								SessionPoolRegistry.getInstance().add(pool);
							}
						}
						session = null;

						if (null != reply) {
							reply.setResCode(result.getResCode());
							reply.setResult(result.getResult());
						}
						return null;
					}
				}

				// Priority 32 is set again before the session is returned; readData raises it to
				// 64 for thumbnail requests.
				if (null != chan) {
					chan.setPriority((short) 32);
				}
				return session;
			} catch (Exception err) {
				if (null != session) {
					session.release();
					synchronized (mConnectionLock) {
						pool = mConnection;
					}
					if (null != pool) {
						pool.giveBack(session);
					} else {
						pool = SessionPoolRegistry.getInstance().remove(devInfo.getUpId());
						if (null != pool) {
							pool.giveBack(session);
							SessionPoolRegistry.getInstance().add(pool);
						}
					}
				}

				if (null != reply) {
					reply.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
					reply.setResult(err.getMessage());
				}
				return null;
			} finally {
				if (null != peerChan) {
					peerChan.release();
				}

				if (null != chan) {
					chan.release();
				}
			}
		}
		// Reached only when all ten attempts ended in a retry; reply then still holds
		// MRET_ERR_EXPIRED.
		return null;
	}

	/**
	 * Runs the compress work on a daemon PTPFSCompressThread and switches the screen to its
	 * processing message. Nothing happens when pathList or basePath is null.
	 */
	public void startSaveTask(ArchiveType type, String password, String basePath, List pathList,
			boolean promptPassOnEachFile, File optFolder, String dstPath) {

		if (null != pathList && null != basePath) {
			Thread task = new PTPFSCompressThread(this, basePath, password, promptPassOnEachFile, pathList, type, optFolder, dstPath);
			setRequestMessage(getResources().getString(R.string.processing));
			onDirectoryReady();
			task.setDaemon(true);
			task.start();
		}
	}

	/**
	 * Starts a FileCreateThread for newPath with the cached session's nick key, device name and
	 * user index, or empty strings and -1 when none is cached. Nothing starts for an empty path or
	 * while isFetching() is true. markFetching() is called first, so a second call is ignored
	 * while the flag stays set.
	 */
	public void startTaskWithDialog(String newPath, Dialog dialog) {

		if (null != newPath && !newPath.isEmpty()) {
			String upId = devInfo.getUpId();
			CachedSession auth = DeviceInfoCache.getInstance().get(userId);
			String nickKey = "";
			String deviceName = "";
			int userIndex = -1;
			if (!isFetching()) {
				markFetching();
				if (null != auth) {
					nickKey = auth.getNickKey();
					deviceName = auth.getDeviceName();
					userIndex = auth.getUserIndex();
				}
				Thread shareTask = new FileCreateThread(this, upId, nickKey, deviceName, userIndex, newPath, dialog);
				setRequestMessage(getResources().getString(R.string.processing));
				onDirectoryReady();
				shareTask.setDaemon(true);
				shareTask.start();
			}
		}
	}

	/**
	 * The shared downloadConfirmListener receives all arguments before the dialog opens, and OK
	 * hands control to it. The message shows the formatted file size; cancel only closes the
	 * dialog.
	 */
	protected void confirmDownload(final String filePath, final File savePath, final long fileSize, final boolean toDisk, final boolean fillHole) {

		downloadConfirmListener.setArguments(filePath, savePath, fileSize, toDisk, fillHole);
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(R.string.notify)
			.setMessage(getResources().getString(R.string.download_tmpfile_confirm_msg_f, MediaUtils.formatFileSize(fileSize)))
			.setCancelable(true)
			.setPositiveButton(R.string.ok, downloadConfirmListener)
			.setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Same guard and cached-session lookup as startTaskWithDialog. Here both paths must be
	 * non-empty, and the work runs on a ConnectTask.
	 */
	public void startTaskWithPair(String localFilePath, String remoteFile, Dialog dialog) {

		if (null != localFilePath && !localFilePath.isEmpty() &&
			null != remoteFile && !remoteFile.isEmpty()) {
			String upId = devInfo.getUpId();
			CachedSession auth = DeviceInfoCache.getInstance().get(userId);
			String nickKey = "";
			String deviceName = "";
			int userIndex = -1;
			if (!isFetching()) {
				markFetching();
				if (null != auth) {
					nickKey = auth.getNickKey();
					deviceName = auth.getDeviceName();
					userIndex = auth.getUserIndex();
				}
				Thread shareTask = new ConnectTask(this, upId, nickKey, deviceName, userIndex, localFilePath, remoteFile, dialog);
				setRequestMessage(getResources().getString(R.string.processing));
				onDirectoryReady();
				shareTask.setDaemon(true);
				shareTask.start();
			}
		}
	}

	/**
	 * Opens the search results screen for the current folder, passing targetPath as
	 * SEARCHORGKEYWORD together with the device info. Does nothing without a current query; a
	 * missing activity is ignored.
	 */
	@Override
	protected void onKeywordSubmitted(String targetPath, String searchString, boolean isAdvance) {

		FileQuery fq = getCurrentQuery();
		if (null != fq) {
			Intent searchResultIntent = new Intent(SFLPTPFSFileListActivity.this, SFLPTPFSSearchResultActivity.class);
			searchResultIntent.putExtra("SEARCHPATH", fq.getPath());
			searchResultIntent.putExtra("SEARCHKEYWORD", searchString);
			searchResultIntent.putExtra("SEARCHORGKEYWORD", targetPath);
			searchResultIntent.putExtra("ADVANCESEARCH", isAdvance);
			searchResultIntent.putExtra("USERID", getServerId());
			searchResultIntent.putExtra("USERNAME", getQueryName());
			searchResultIntent.putExtra("DEVINFO", devInfo);
			try {
				startActivity(searchResultIntent);
			} catch (ActivityNotFoundException anfe) {
			}
		}
	}

	/** This screen opens media through openMedia. */
	@Override
	public void openMediaFile(String path, boolean stream, Uri remote, Uri local, File file) {
		openMedia(path, stream, remote, local, file);
	}

	/**
	 * Audio opens straight from the proxy URL in an external player, while video goes through
	 * SingleFileDownloadTask. On a mobile network without permission, both wait for the user to
	 * confirm. pendingPath remembers the file.
	 */
	public void openMedia(String remoteFile, boolean hasVideo, final Uri srcUri, final Uri viewUri, final File localFile) {

		String upId = devInfo.getUpId();
		CachedSession auth = DeviceInfoCache.getInstance().get(userId);
		String nickKey = "";
		String deviceName = "";
		int userIndex = -1;

		reloadOnResume = false;
		if (null != remoteFile && !remoteFile.isEmpty()) {

			pendingPath = null == remoteFile ? "" : remoteFile;
			// Mobile use is off and the device is on a mobile network, so nothing starts yet.
			// OpenConfirmListener carries the same arguments for the OK button.
			if (!AppPrefs.getInstance().isUseMobileNetwork()
					&& NetworkType.MOBILE == MediaUtils.getNetworkType()) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.notify)
						.setMessage(R.string.usemobilenetwork_confirm_msg)
						.setCancelable(true)
						.setPositiveButton(R.string.ok, new OpenConfirmListener(this, remoteFile, hasVideo, srcUri, viewUri, localFile))
						.setNegativeButton(R.string.cancel, null).show();
			} else if (!hasVideo) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				if (localFile.exists()) {
					localFile.delete();
				}
				intent.setDataAndType(Uri.parse(ProxyUrlManager.getInstance().toProxyUrl(srcUri.toString())), hasVideo ? "video/*" : "audio/*");
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					Resources resources = getResources();
					showAlert(resources.getString(R.string.notify), resources.getString(R.string.viewfile_fail_msg), 0, true);
				}
			} else if (!isFetching()) {
				// Video: a daemon MediaViewTaskFactory thread gets srcUri, viewUri and localFile.
				// It is skipped while isFetching() is true.
				markFetching();
				if (null != auth) {
					nickKey = auth.getNickKey();
					deviceName = auth.getDeviceName();
					userIndex = auth.getUserIndex();
				}
				Thread downloadTask = new MediaViewTaskFactory(this, upId, nickKey, deviceName, userIndex, remoteFile, hasVideo, srcUri, viewUri, localFile);
				setRequestMessage(getResources().getString(R.string.processing));
				onDirectoryReady();
				downloadTask.setDaemon(true);
				downloadTask.start();
			}
		}
	}

	public void setPendingList(List pendingList) {

		// Nothing happens without a current query or a list. An empty list or a null first entry
		// leaves parentPath empty.
		if (null != getCurrentQuery() && null != pendingList) {
			Resources resources = getResources();
			FileEntryResponse item = null;
			String parentPath = "";
			if (0 < pendingList.size() && null != (item = (FileEntryResponse) pendingList.get(0))) {
				parentPath = item.getName();
			}

			// The dialog hides high and low (it has no original option), and takes its title from
			// the first entry's base name.
			compressListener.setItems(pendingList);
			new MediaQualityDialog(this).setHideHigh(true)
					.setHideLow(true)
					.setContents((null == resources ? "" : resources.getString(R.string.mediaquality_transform_multiselect_msg)))
					.setTitle((null == parentPath ? "" : TextUtil.baseName(parentPath)))
					.setRightListener(compressListener)
					.show();
		}
	}

	@Override
	public void playItems(List fileList, boolean timeSupport, PlayMode playMode) {

		devInfo.getUpId();
		CachedSession auth = DeviceInfoCache.getInstance().get(userId);
		String nickKey = "";
		String deviceName = "";
		int userIndex = -1;

		// With a PlayMode other than PLAY_ATONCE, the whole list goes to a FileDownloadTask whose
		// last argument is false only for PLAY_ADDLIST. A null mode or PLAY_ATONCE instead plays
		// just the first entry, and only if it is not a directory.
		if (null != fileList &&
			!isFetching()) {
			if (null != playMode && PlayMode.PLAY_ATONCE != playMode) {
				boolean isConcatenating = PlayMode.PLAY_ADDLIST == playMode;
				markFetching();
				if (null != auth) {
					nickKey = auth.getNickKey();
					deviceName = auth.getDeviceName();
					userIndex = auth.getUserIndex();
				}
				Thread downloadTask = new FileDownloadTask(this, nickKey, deviceName, userIndex,
											fileList, timeSupport, !isConcatenating);
				setRequestMessage(getResources().getString(R.string.processing));
				onDirectoryReady();
				downloadTask.setDaemon(true);
				downloadTask.start();
			} else {
				Resources resources = getResources();
				dismissFileMenu();
				FileQuery fq = getCurrentQuery();
				if (null != fq && 1 <= fileList.size()) {
					FileEntryResponse item = (FileEntryResponse) fileList.get(0);
					if (null != item && FileType.TYPE_DIR != item.getState()) {
						// The temp name is built from the device id, base name, getMtime() and
						// getDeadline(), the same way acceptEntry builds it.
						String tmpName = TempFileManager.getInstance().buildTempFileName(getBasePath(), TextUtil.baseName(item.getName()), item.getMtime(), item.getDeadline());
						// The media kind comes from the entry's own MIME type or from the type
						// mapped from its extension; a video or audio prefix on either one counts.
						String contentType = TextUtil.nonNullOrDefault(item.getMimeType(), "", true).toLowerCase();
						String suffix = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(item.getName())).toString());
						String mimeType = "";
						if (null != suffix) {
							mimeType = FileUtils.getMimeType(suffix);
						}
						if (null == mimeType) {
							mimeType = "";
						}
						String remoteFile = TextUtil.joinPath(fq.getPath(), item.getName());

						// When isDirty() is false, playback is refused with a source-permission
						// error for the remote path.
						if (!isDirty()) {
							showAlert(resources.getString(R.string.status_fail),
									getErrorMessage(ResultCode.MRET_ERR_PERMISSION_FOR_SRC,
										remoteFile, remoteFile),
									0, true);
						} else if (contentType.startsWith("video") ||
								contentType.startsWith("audio") ||
								mimeType.startsWith("video") ||
								mimeType.startsWith("audio")) {
							boolean videoSupport = (contentType.startsWith("video") || mimeType.startsWith("video"));
							// An .mp3 extension is treated as audio whatever the MIME type says.
							// Only audio is opened here, through a MEDIUM-quality proxy URL and
							// its cache file; a video first entry starts nothing.
							if (null != suffix && 0 == suffix.compareToIgnoreCase("mp3")) {
								videoSupport = false;
							}
							if (!videoSupport) {
								Uri srcUri = Uri.parse(ProxyUrlManager.buildPtpUrl(getServerId(),
									getBasePath(), remoteFile, tmpName, videoSupport, MediaQuality.MEDIUM, "", "", false, false));
								openMedia(remoteFile, videoSupport, srcUri, srcUri, ProxyUrlManager.getInstance().getCacheFile(tmpName));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Starts one TransformTask for each media file in the list, passing the current folder joined
	 * with the entry name. Directories and files that are neither audio nor video are skipped.
	 * Unlike the other media checks, this one does not force an .mp3 extension to audio.
	 */
	public void addToPlaylist(List fileList, boolean asWhole, boolean forUser, boolean isVideo) {

		FileQuery fq = getCurrentQuery();
		if (null != fq && null != fileList) {
			for (FileEntryResponse item : (List<FileEntryResponse>) fileList) {
				if (FileType.TYPE_FILE == item.getState()) {
					String contentType = TextUtil.nonNullOrDefault(item.getMimeType(), "", true).toLowerCase();
					String suffix = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(item.getName())).toString());
					String mimeType = "";
					if (null != suffix) {
						mimeType = FileUtils.getMimeType(suffix);
					}
					if (null == mimeType) {
						mimeType = "";
					}
					if (!contentType.startsWith("video") && !contentType.startsWith("audio") &&
							!mimeType.startsWith("video") && !mimeType.startsWith("audio")) {
						continue;
					}

					Boolean videoSupport = contentType.startsWith("video") || mimeType.startsWith("video");
					new TransformTask(getApp(), TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()),
							devInfo.getUpId(), userId,
							TextUtil.joinPath(fq.getPath(), item.getName()), false,
							videoSupport.booleanValue(), asWhole, forUser, isVideo, "", "", "", "", "").start();
				}
			}
		}
	}

	/**
	 * Remembers the entry and opens the file menu for it. A null entry clears the selection and
	 * shows no menu.
	 */
	@Override
	protected void bindAdapter(DirectoryEntryResponse entry) {
		mSelectedFile = entry;
		if (null != entry) {
			showFileMenu();
		}
	}

	/**
	 * Paste mode leaves only paste and back. The send, download, upload, copy, music and video
	 * modes allow selection plus play (MUSIC) or send (the rest), and turn off the menu, editing
	 * and upload. Any other mode, including null, enables the menu and back, turns off only
	 * compress, and leaves the other flags as passed in.
	 */
	@Override
	protected void applyItemFlags(ConfirmListener pendingListener) {

		if (SendType.PASTE == fileHandleMode) {

			pendingListener.newFolderEnabled = false;
			pendingListener.copyEnabled = false;
			pendingListener.deleteEnabled = false;
			pendingListener.pasteEnabled = true;
			pendingListener.compressEnabled = false;
			pendingListener.renameEnabled = false;
			pendingListener.cutEnabled = false;
			pendingListener.compressEnabled = false;
			pendingListener.downloadEnabled = false;
			pendingListener.selectEnabled = false;
			pendingListener.shareEnabled = false;
			pendingListener.sendEnabled = false;
			pendingListener.playEnabled = false;
			pendingListener.menuEnabled = false;
			pendingListener.searchEnabled = false;
			pendingListener.sortEnabled = false;
			pendingListener.bookmarkEnabled = false;
			pendingListener.backEnabled = true;
		} else if (SendType.NEARSEND == fileHandleMode ||
				SendType.DOWNLOAD == fileHandleMode ||
				SendType.FILESEND == fileHandleMode ||
				SendType.MUSIC == fileHandleMode ||
				SendType.UPLOAD == fileHandleMode ||
				SendType.CPPC2PC == fileHandleMode ||
				SendType.VIDEO == fileHandleMode) {

			pendingListener.copyEnabled = false;
			pendingListener.deleteEnabled = false;
			pendingListener.pasteEnabled = false;
			pendingListener.menuEnabled = false;
			pendingListener.compressEnabled = false;
			pendingListener.renameEnabled = false;
			pendingListener.cutEnabled = false;
			pendingListener.downloadEnabled = false;
			pendingListener.selectEnabled = true;
			pendingListener.uploadEnabled = false;
			if (SendType.MUSIC == fileHandleMode) {
				pendingListener.sendEnabled = false;
				pendingListener.playEnabled = true;
			} else {
				pendingListener.sendEnabled = true;
				pendingListener.playEnabled = false;
			}
			pendingListener.backEnabled = true;
		} else {
			pendingListener.compressEnabled = false;
			pendingListener.menuEnabled = true;
			pendingListener.backEnabled = true;
		}
	}

	/**
	 * Opens an entry and returns true when it acted on it. Video plays through openMedia, audio
	 * through playSelected, images open in SFLImageViewActivity, and other files open from a
	 * complete temp copy or are downloaded first. Directories and a missing query return false. In
	 * every case the entry is stored in mSelectedFile.
	 */
	@Override
	protected boolean acceptEntry(FileQuery fq, FileEntryResponse item) {

		boolean isWorking = false;
		mSelectedFile = item;
		if (FileType.TYPE_DIR == item.getState()) {
			isWorking = false;
		} else if (null == fq) {
			isWorking = false;
		} else {

			// getDeadline() serves as the file size here: it must equal the temp file's length
			// before the cached copy is opened, and it is the size passed to the download calls.
			String tmp = TempFileManager.getInstance().buildTempFileName(getBasePath(), TextUtil.baseName(item.getName()), item.getMtime(), item.getDeadline());
			File tmpFile = AppPrefs.getInstance().getTempFile(this, tmp);
			// get file type
			String contentType = TextUtil.nonNullOrDefault(item.getMimeType(), "", true).toLowerCase();
			String suffix = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(item.getName())).toString());
			String mimeType = "";
			if (null != suffix) {
				mimeType = FileUtils.getMimeType(suffix);
			}
			if (null == mimeType) {
				mimeType = "";
			}
			String remoteFile = TextUtil.joinPath(fq.getPath(), item.getName());

			if (!isDirty()) {
				showAlert(getResources().getString(R.string.status_fail),
						getErrorMessage(ResultCode.MRET_ERR_PERMISSION_FOR_SRC, remoteFile, remoteFile),
						0, true);
				isWorking = true;
			} else {
				if (contentType.startsWith("video") ||
						contentType.startsWith("audio") ||
						mimeType.startsWith("video") ||
						mimeType.startsWith("audio") ||
						FileUtils.isAudioFile(remoteFile)) {
					boolean videoSupport = (contentType.startsWith("video") || mimeType.startsWith("video"));
					if (null != suffix && 0 == suffix.compareToIgnoreCase("mp3")) {
						videoSupport = false;
					}

					// Video gets a new proxy session dir, which onResume releases, and a
					// HIGH-quality cache file. srcUri carries the session dir and a true flag,
					// originUri carries neither, and both go to openMedia.
					if (videoSupport) {
						Uri srcUri = null;
						Uri originUri = null;

						tmpDir = ProxyUrlManager.getInstance().createSessionDir();
						File cacheFile = ProxyUrlManager.getInstance().getCacheFile(tmp + "." + ProxyUrlManager.getExtension(MediaQuality.HIGH));
						srcUri = Uri.parse(ProxyUrlManager.buildPtpUrl(getServerId(),
								getBasePath(), remoteFile, cacheFile.getName(), videoSupport, MediaQuality.HIGH, "", videoSupport ? tmpDir : "", true, false));
						originUri = Uri.parse(ProxyUrlManager.buildPtpUrl(getServerId(),
								getBasePath(), remoteFile, cacheFile.getName(), videoSupport, MediaQuality.HIGH, "", "", false, false));
						openMedia(remoteFile, videoSupport, srcUri, originUri, cacheFile);
					} else {
						ArrayList resultList = new ArrayList();
						resultList.add(item);
						playSelected(resultList, false);
					}
				} else if (contentType.startsWith("image") ||
						mimeType.startsWith("image") ||
						FileUtils.isImageFile(remoteFile)) {
					// BrowseOptions fields carry values other than their names suggest: filter
					// holds the folder path, searchText the device id and folderPath the user id.
					// sortMode and ascending come from the query.
					Intent intent = new Intent(this, SFLImageViewActivity.class);
					BrowseOptions viewInfo = new BrowseOptions();
					viewInfo.sortMode = fq.getSortOrder();
					viewInfo.ascending = fq.isAscending();
					viewInfo.filter = fq.getPath();
					viewInfo.updateHash(item.getMtime(), item.getDeadline(), item.getName());
					viewInfo.searchText = getBasePath();
					viewInfo.folderPath = getServerId();
					viewInfo.isLocal = false;
					intent.putExtra("IMAGEVIEWINFO", viewInfo);
					try {
						startActivity(intent);
					} catch (Exception e) {
						Resources resources = getResources();
						showAlert(resources.getString(R.string.notify), resources.getString(R.string.viewfile_fail_msg), 0, true);
					}
				} else if (tmpFile.exists() && tmpFile.isFile() &&
						item.getDeadline() == tmpFile.length()) {
					// A temp copy whose length matches getDeadline() is opened locally with no
					// transfer.
					FileUtils.openFileWith(tmpFile, SFLPTPFSFileListActivity.this, null);
				} else {
					// A directory sitting at the temp path is deleted before the file is
					// downloaded to that path.
					if (tmpFile.isDirectory()) {
						tmpFile.delete();
					}
					// Files above AppPrefs.getMaxFileSize() ask for confirmation before downloading.
					if (item.getDeadline() > AppPrefs.getMaxFileSize()) {
						confirmDownload(TextUtil.joinPath(fq.getPath(), item.getName()), tmpFile, item.getDeadline(), getApp().isResumeEnabled(), false);
					} else {
						startDownload(TextUtil.joinPath(fq.getPath(), item.getName()), tmpFile, item.getDeadline(), getApp().isResumeEnabled(), false);
					}
				}
				// Every non-directory entry with a query counts as handled, even when the download
				// waits on a confirmation dialog.
				isWorking = true;
			}
		}

		return isWorking;
	}

	/**
	 * Only COMPRESS and CP are handled. Returns true when a dialog, a task or an error message was
	 * started. The task's fields are read as the copy and cut actions fill them through
	 * configure(): target dir = source device label, target name = source upId, description =
	 * source folder, comment = source user, follow links = select all, include hidden = skip
	 * hidden, keep original = ignore case; start time, priority, quality and deadline carry the
	 * media id and the transfer options.
	 */
	@Override
	protected boolean handleFileOperation(FileOperation task) {

		boolean isWorking = false;
		List<String> pathList = new LinkedList<String>();
		List<Long> sizeArr = new LinkedList<Long>();
		List<String> dirPathList = null;
		List sizeList = task.getItems();
		FileQuery fq = getCurrentQuery();
		Resources resources = getResources();

		if (null == fq || null == sizeList) {
			isWorking = false;
		} else if (!isRefreshing()) {
			showAlert(getResources().getString(R.string.status_fail),
					getErrorMessage(ResultCode.MRET_ERR_PERMISSION_FOR_DST, fq.getPath(), fq.getPath()),
					0, true);
			isWorking = true;
		} else if (FileOperationType.COMPRESS == task.getOperation()) {
			// Compress with no items and no select-all does nothing. Otherwise the zip name
			// defaults to the task name, then a lone item's base name, then the base name of the
			// source folder. compressDialogListener receives the task data together with the
			// dialog.
			if (!task.isFollowLinks() && 0 >= sizeList.size()) {
				isWorking = false;
			} else {
				PathInputDialog inputDlg = new PathInputDialog(this);
				compressDialogListener.configure(task.getName(), task.getDescription(), sizeList, task.isFollowLinks(), fq.getPath(), inputDlg);
				String fileName = "";
				if (null != task.getName() && !task.getName().isEmpty()) {
					fileName = task.getName();
				} else if (!task.isFollowLinks() && 1 >= sizeList.size()) {
					fileName = TextUtil.baseName(((Subtask) sizeList.get(0)).getName());
				} else {
					fileName = TextUtil.baseName(task.getDescription());
				}
				inputDlg.setTitleText(resources.getString(R.string.compress))
						.setExtension("zip")
						.setBasePath(resources.getString(R.string.compresspath, fq.getPath()))
						.setInitialPath(fileName)
						.setLeftClickListener(compressDialogListener)
						.show();
				isWorking = true;
			}
		} else if (FileOperationType.UNCOMPRESS != task.getOperation() && FileOperationType.CP == task.getOperation()) {
			// A nonzero media id needs protocol version 2 or later on this device; older devices
			// get the upgrade message, and the operation is reported as not handled.
			if (0L < task.getStartTime() && null != devInfo && devInfo.getProtoVerCode() < 2) {
				Resources resources1 = getResources();
				if (null != resources1) {
					showAlert(resources1.getString(R.string.notify), resources1.getString(R.string.upgrade_svr_msg),
							0, true);
				}
				isWorking = false;
			} else {
				if (null != task.getName() && !task.getName().isEmpty()) {
					// With a task name and no select-all, only items that exist as local files are
					// pasted: one file uses TransferTask, several use ExtractTaskAction, and none
					// shows a toast. isChecked() chooses CP over MV in every branch.
					if (!task.isFollowLinks()) {
						for (Subtask item : (List<Subtask>) sizeList) {
							if (null != item && FileType.TYPE_FILE == item.getState() && new File(item.getName()).exists()) {
								pathList.add(item.getName());
								sizeArr.add(Long.valueOf(item.getDeadline()));
							}
						}

						if (pathList.size() == 1) {
							String localPath = pathList.get(0);
							if (null != localPath && !localPath.isEmpty()) {
								TransferTask task2 = new TransferTask(getApp(), task.getTargetDir(), task.getTargetName(), localPath, task.getComment(),
										TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()), devInfo.getUpId(),
										TextUtil.joinPath(fq.getPath(), TextUtil.baseName(localPath)), userId,
										task.isChecked() ? CommandType.CP : CommandType.MV);
								task2.setMediaId(task.getStartTime());
								task2.setTransferOptions(task.getPriority(), task.getQuality(), task.getDeadline());
								task2.start();
							}
						} else if (0 < pathList.size()) {
							ExtractTaskAction task4 = new ExtractTaskAction(getApp(), task.getTargetDir(), task.getTargetName(), "",
									task.getComment(), pathList, sizeArr, null, task.isIncludeHidden(),
									task.isKeepOriginal(), TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()), devInfo.getUpId(),
									fq.getPath(), userId, task.isChecked() ? CommandType.CP : CommandType.MV);
							task4.setMediaId(task.getStartTime());
							task4.setTransferOptions(task.getPriority(), task.getQuality(), task.getDeadline());
							task4.start();
						} else {
							Toast.makeText(SFLPTPFSFileListActivity.this,
									resources.getString(R.string.pastefile_not_exist_msg),
									Toast.LENGTH_LONG).show();
						}
					} else {
						// Select-all copies the whole source through one FolderTransferTask,
						// filtered by item names. The names are lower-cased when isKeepOriginal()
						// is true, and that same flag is passed on as the filter's case flag.
						// Construction errors are only printed.
						HashSet<String> filterList = new HashSet<String>();
						boolean matchCase = task.isKeepOriginal();
						for (Subtask item : (List<Subtask>) sizeList) {
							if (matchCase) {
								filterList.add(item.getName().toLowerCase());
							} else {
								filterList.add(item.getName());
							}
						}

						try {
							FolderTransferTask task3 = new FolderTransferTask(getApp(), task.getName(), task.getTargetDir(), task.getTargetName(),
									task.getDescription(), task.getComment(), TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()), devInfo.getUpId(), fq.getPath(),
									userId, task.isKeepOriginal(), task.isChecked() ? CommandType.CP : CommandType.MV);
							task3.setFilter(task.isFollowLinks(), task.isIncludeHidden(), new ArrayList(filterList), task.isKeepOriginal());
							task3.setMediaId(task.getStartTime());
							task3.setTransferOptions(task.getPriority(), task.getQuality(), task.getDeadline());
							task3.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if (!task.isFollowLinks() &&
						(task.getDescription().isEmpty() || 2 > sizeList.size())) {
					// Without a source name, small selections go item by item. A lone file uses
					// TransferTask, a lone directory uses FolderTransferTask, and any mix uses
					// ExtractTaskAction.
					for (Subtask item : (List<Subtask>) sizeList) {
						// Item names are joined onto the source folder (the description). Files
						// also record their getDeadline() size, and directories go into
						// dirPathList, which is created only when the first one appears.
						if (FileType.TYPE_FILE == item.getState()) {
							pathList.add(TextUtil.joinPath(task.getDescription(), item.getName()));
							sizeArr.add(Long.valueOf(item.getDeadline()));
						} else if (FileType.TYPE_DIR == item.getState()) {
							if (null == dirPathList) {
								dirPathList = new LinkedList<String>();
							}
							dirPathList.add(TextUtil.joinPath(task.getDescription(), item.getName()));
						}
					}

					if (1 == pathList.size() && (null == dirPathList || 0 >= dirPathList.size())) {
						String localPath = pathList.get(0);
						if (null != localPath && !localPath.isEmpty()) {
							TransferTask task2 = new TransferTask(getApp(), task.getTargetDir(), task.getTargetName(), localPath,
									task.getComment(), TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()), devInfo.getUpId(),
									TextUtil.joinPath(fq.getPath(), TextUtil.baseName(localPath)),
									userId, task.isChecked() ? CommandType.CP : CommandType.MV);
							task2.setMediaId(task.getStartTime());
							task2.setTransferOptions(task.getPriority(), task.getQuality(), task.getDeadline());
							task2.start();
						}
					} else if (0 >= pathList.size() && null != dirPathList && 1 == dirPathList.size()) {
						String remotePath = dirPathList.get(0);
						FolderTransferTask task3 = new FolderTransferTask(getApp(), task.getTargetDir(), task.getTargetName(), remotePath,
								task.getComment(), TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()), devInfo.getUpId(),
								TextUtil.joinPath(fq.getPath(), TextUtil.baseName(remotePath)),
								userId, task.isKeepOriginal(), task.isChecked() ? CommandType.CP : CommandType.MV, false);
						task3.setMediaId(task.getStartTime());
						task3.setTransferOptions(task.getPriority(), task.getQuality(), task.getDeadline());
						task3.start();
					} else if (0 < pathList.size() || null != dirPathList && 0 < dirPathList.size()) {
						ExtractTaskAction task4 = new ExtractTaskAction(getApp(), task.getTargetDir(), task.getTargetName(), "",
								task.getComment(), pathList, sizeArr, dirPathList, task.isIncludeHidden(),
								task.isKeepOriginal(), TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()), devInfo.getUpId(),
								fq.getPath(), userId, task.isChecked() ? CommandType.CP : CommandType.MV);
						task4.setMediaId(task.getStartTime());
						task4.setTransferOptions(task.getPriority(), task.getQuality(), task.getDeadline());
						task4.start();
					}
				} else {
					// Select-all, or two or more items from a named source folder with no task
					// name, go through one FolderTransferTask over that folder with the same name
					// filter. Its last argument is true here and false in the single-folder case
					// above.
					HashSet<String> filterList = new HashSet<String>();
					boolean matchCase = task.isKeepOriginal();
					for (Subtask item : (List<Subtask>) sizeList) {
						if (matchCase) {
							filterList.add(item.getName().toLowerCase());
						} else {
							filterList.add(item.getName());
						}
					}

					try {
						FolderTransferTask task3 = new FolderTransferTask(getApp(), task.getTargetDir(), task.getTargetName(),
								task.getDescription(), task.getComment(), TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()), devInfo.getUpId(), fq.getPath(),
								userId, task.isKeepOriginal(), task.isChecked() ? CommandType.CP : CommandType.MV, true);
						task3.setFilter(task.isFollowLinks(), task.isIncludeHidden(), new ArrayList(filterList), task.isKeepOriginal());
						task3.setMediaId(task.getStartTime());
						task3.setTransferOptions(task.getPriority(), task.getQuality(), task.getDeadline());
						task3.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Reached by every CP path past the version check, even when no task was started.
				isWorking = true;
			}
		} else {
			isWorking = false;
		}

		return isWorking;
	}

	/**
	 * Downloads one entry into getStoragePath() under its own name: a TransferTask for a file, a
	 * FolderTransferTask for a directory. Returns false when there is no query or entry, when
	 * isInsideFolder rejects the destination (for example a name with ../ that leaves the storage
	 * folder), or when the entry is neither a file nor a directory.
	 */
	public boolean downloadFile(FileEntryResponse item) {

		FileQuery fq = getCurrentQuery();
		boolean isWorking = true;
		if (null != fq && null != item && isInsideFolder(getStoragePath(), new File(getStoragePath(), item.getName()))) {
			if (FileType.TYPE_FILE == item.getState()) {
				new TransferTask(getApp(), TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()), devInfo.getUpId(),
						TextUtil.joinPath(fq.getPath(), item.getName()), userId, "", "", new File(getStoragePath(), item.getName()).getAbsolutePath(), AppPrefs.getInstance().getUserId(),
						CommandType.GET).start();
			} else if (FileType.TYPE_DIR == item.getState()) {
				new FolderTransferTask(getApp(), TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()), devInfo.getUpId(),
						TextUtil.joinPath(fq.getPath(), item.getName()), userId, "", "", new File(getStoragePath(), item.getName()).getAbsolutePath(), AppPrefs.getInstance().getUserId(),
						hasMoreRows() ? false : true, CommandType.GET).start();
			} else {
				isWorking = false;
			}
		} else {
			isWorking = false;
		}
		return isWorking;
	}

	/**
	 * The new-folder dialog uses the current folder as its base path, or an empty one without a
	 * query. createFolderListener is rebound to each new dialog.
	 */
	@Override
	protected boolean showCreateFolderDialog() {
		Resources resources = getResources();
		PathInputDialog inputDlg = new PathInputDialog(this);
		createFolderListener.setDialog(inputDlg);
		String queryPath = null != getCurrentQuery() ? getCurrentQuery().getPath() : "";
		inputDlg.setTitleText(resources.getString(R.string.createfolder))
				.setBasePath(queryPath)
				.setLeftClickListener(createFolderListener)
				.show();
		return true;
	}

	@Override
	protected void fetchPage(String path, int offset, int limit, SortOrder sortField, boolean descending, String listType) {

		// onCreate without device info finishes the screen; there is nothing to list.
		if (null == devInfo) {
			return;
		}

		String upId = devInfo.getUpId();
		CachedSession auth = DeviceInfoCache.getInstance().get(userId);
		String nickKey = "";
		String deviceName = "";
		int userIndex = -1;

		if (null != auth) {
			nickKey = auth.getNickKey();
			deviceName = auth.getDeviceName();
			userIndex = auth.getUserIndex();
		}

		// Each page request starts a new daemon FileListLoadThread with the cached session values,
		// or empty strings and -1 when none is cached. No isFetching() guard applies here.
		Thread fileListThread = new FileListLoadThread(this, upId, nickKey, deviceName, userIndex,
									path, offset, limit, sortField, descending, listType);
		setRequestMessage(getResources().getString(R.string.requesting));
		onDirectoryReady();
		fileListThread.setDaemon(true);
		fileListThread.start();
	}

	/**
	 * On a mobile network with mobile use off, files above the mobile size limit wait for
	 * confirmation, and MobileDownloadConfirmListener carries the same arguments. Otherwise a
	 * SingleFileDownloadTask starts unless isFetching() is true, after navigateRoot() and a
	 * progress reset.
	 */
	public void startDownload(final String remoteFile, final File localFile, final long fileSize, final boolean toDisk, final boolean fillHole) {

		String upId = devInfo.getUpId();
		CachedSession auth = DeviceInfoCache.getInstance().get(userId);
		String nickKey = "";
		String deviceName = "";
		int userIndex = -1;

		if (fileSize > AppPrefs.getInstance().getMobileSizeLimit() && !AppPrefs.getInstance().isUseMobileNetwork()
				&& NetworkType.MOBILE == MediaUtils.getNetworkType()) {
			new AlertDialog.Builder(this)
							.setTitle(R.string.notify)
							.setMessage(R.string.usemobilenetwork_confirm_msg)
							.setCancelable(true)
							.setPositiveButton(R.string.ok, new MobileDownloadConfirmListener(this, remoteFile, localFile, fileSize, toDisk, fillHole))
							.setNegativeButton(R.string.cancel, null).show();
		} else if (!isFetching()) {
			markFetching();
			if (null != auth) {
				nickKey = auth.getNickKey();
				deviceName = auth.getDeviceName();
				userIndex = auth.getUserIndex();
			}
			Thread fileDownloadTask = new SingleFileDownloadTask(this, upId, nickKey, deviceName, userIndex, remoteFile, localFile, fileSize, toDisk, fillHole);
			navigateRoot();
			// sizes above 32 bits are scaled down for the progress bar
			setProgressMax((int) (fileSize > 4294967295L ? fileSize >> 32 : fileSize));
			setProgressValue(0);
			fileDownloadTask.setDaemon(true);
			fileDownloadTask.start();
		}
	}

	/**
	 * Runs a daemon FileOperationTask on the given entries, passing isMove unchanged. Skipped for
	 * a null list or while isFetching() is true.
	 */
	public void processList(List targetFileList, boolean isMove) {

		String upId = devInfo.getUpId();
		CachedSession auth = DeviceInfoCache.getInstance().get(userId);
		String nickKey = "";
		String deviceName = "";
		int userIndex = -1;

		if (null != targetFileList && !isFetching()) {
			markFetching();
			if (null != auth) {
				nickKey = auth.getNickKey();
				deviceName = auth.getDeviceName();
				userIndex = auth.getUserIndex();
			}
			Thread processTask = new FileOperationTask(this, upId, nickKey, deviceName, userIndex,
					targetFileList, isMove);
			setRequestMessage(getResources().getString(R.string.processing));
			onDirectoryReady();
			processTask.setDaemon(true);
			processTask.start();
		}
	}

	/**
	 * Shows setPendingList's quality dialog for a single entry; null entries and entries with an
	 * empty name are ignored.
	 */
	public void openFileEntry(FileEntryResponse fileEntry) {

		if (null != fileEntry && !fileEntry.getName().isEmpty()) {
			ArrayList fileList = new ArrayList();
			fileList.add(fileEntry);
			setPendingList(fileList);
		}
	}

	/**
	 * Label for the device: its display name, or its device name when the display name is empty.
	 * Null before devInfo is known.
	 */
	@Override
	protected String getRootPath() {
		return devInfo != null ? TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()) : null;
	}

	@Override
	protected String getServerId() {
		return userId;
	}

	@Override
	protected String getQueryName() {
		return userName;
	}

	/**
	 * The device id serves as the base path for temp names and proxy URLs.
	 */
	@Override
	protected String getBasePath() {
		return devInfo != null ? devInfo.getUpId() : null;
	}

	/**
	 * Cancels the command runTransfer last stored in non-single mode and returns what cancel()
	 * returned; false when none is stored. The reference stays set after cancelling.
	 */
	@Override
	protected boolean isSingleMode() {
		synchronized (mTransferLock) {
			return null != mCurrentTranser && mCurrentTranser.cancel();
		}
	}

	/**
	 * Labels are filled in only on the first call. Items are added in this order: download, send
	 * (only when AppPrefs.isFeatureEnabled()), copy, cut, delete, rename, then the items for
	 * directories or files.
	 */
	void showFileMenu() {
		Resources resources = getResources();

		if (null == fileMenuDialog) {
			fileMenuDialog = new MenuDialog(this);

			folderShareItem.setLabel(resources.getString(R.string.foldershare));
			removeShareItem.setLabel(resources.getString(R.string.rmallshare));
			streamItem.setLabel(resources.getString(R.string.mkstreaming));
			downloadItem.setLabel(resources.getString(R.string.download));
			sendItem.setLabel(resources.getString(R.string.sendfile));
			copyItem.setLabel(resources.getString(R.string.copy));
			cutItem.setLabel(resources.getString(R.string.cut));
			deleteItem.setLabel(resources.getString(R.string.delete));
			renameItem.setLabel(resources.getString(R.string.rename));
			addBookmarkItem.setLabel(resources.getString(R.string.addbookmark));
			removeBookmarkItem.setLabel(resources.getString(R.string.deletebookmark));
			playItem.setLabel(resources.getString(R.string.play_music));
			shareItem.setLabel(resources.getString(R.string.share));
		}
		fileMenuDialog.setTitle(mSelectedFile.getName())
				.clearItems();

		String contentType = TextUtil.nonNullOrDefault(mSelectedFile.getMimeType(), "", true).toLowerCase();
		String suffix = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(mSelectedFile.getName())).toString());
		String mimeType = "";
		if (null != suffix) {
			mimeType = FileUtils.getMimeType(suffix);
		}
		if (null == mimeType) {
			mimeType = "";
		}

		// null: not a media file, true: video, false: audio
		Boolean videoFlag = null;
		if (contentType.startsWith("video") ||
			contentType.startsWith("audio") ||
			mimeType.startsWith("video") ||
			mimeType.startsWith("audio") ||
			FileUtils.isAudioFile(mSelectedFile.getName())) {
			// Video when either type starts with video, then forced to audio for .mp3. A file
			// matched only by isAudioFile gets false, meaning audio.
			videoFlag = (contentType.startsWith("video") || mimeType.startsWith("video"));
			if (null != suffix && 0 == suffix.compareToIgnoreCase("mp3")) {
				videoFlag = false;
			}
		}

		fileMenuDialog.addMenuItem(downloadItem);
		if (AppPrefs.isFeatureEnabled()) {
			fileMenuDialog.addMenuItem(sendItem);
		}
		fileMenuDialog.addMenuItem(copyItem)
				.addMenuItem(cutItem)
				.addMenuItem(deleteItem)
				.addMenuItem(renameItem);
		// Directories get share and remove-share only when userId equals the logged-in id. They
		// get bookmark removal when their position, set by onFileCreated, is above 0, and
		// add-bookmark otherwise. Files get share, then stream for video or play for audio; other
		// files get nothing more.
		if (mSelectedFile.getState() == FileType.TYPE_DIR) {
			if (userId.equals(AppPrefs.getInstance().getUserId())) {
				fileMenuDialog.addMenuItem(folderShareItem);
				fileMenuDialog.addMenuItem(removeShareItem);
			}

			if (mSelectedFile instanceof DirectoryEntryResponse && 0 < ((DirectoryEntryResponse) mSelectedFile).getPosition()) {
				fileMenuDialog.addMenuItem(removeBookmarkItem);
			} else {
				fileMenuDialog.addMenuItem(addBookmarkItem);
			}
		} else {
			fileMenuDialog.addMenuItem(shareItem);
			if (null != videoFlag) {
				if (videoFlag) {
					fileMenuDialog.addMenuItem(streamItem);
				} else {
					fileMenuDialog.addMenuItem(playItem);
				}
			}
		}
		fileMenuDialog.setCancelable(true);
		fileMenuDialog.setCanceledOnTouchOutside(true);
		fileMenuDialog.show();
	}

	public void dismissFileMenu() {
		if (null != fileMenuDialog) {
			if (fileMenuDialog.isShowing()) {
				fileMenuDialog.dismiss();
			}
		}
	}

	/**
	 * Runs one entry through processList with isMove false. A null entry or one with an empty name
	 * does nothing.
	 */
	public void queueFileAction(FileEntryResponse fileEntry) {

		if (null != fileEntry && !fileEntry.getName().isEmpty()) {
			List fileList = new ArrayList();
			fileList.add(fileEntry);
			processList(fileList, false);
		}
	}

	/**
	 * Returns thumbnail bytes for a remote path. Album art from a cached ID3 tag comes first;
	 * failing that, a MEDIUM thumbnail is fetched over a session from runTransfer in single mode,
	 * cancellable through transferListener. Each failure yields EMPTY_BYTES2.
	 */
	@Override
	protected byte[] readData(String path, String thumbPath) {
		byte[] rt = EMPTY_BYTES2;

		if (null == path || TextUtils.isEmpty(path)) {
			rt = EMPTY_BYTES2;
		} else {
			rt = extractAlbumArt(path, thumbPath);
			if (rt.length <= 0) {
				ValueResponse result = new ValueResponse();
				Session session = null;
				FileTransferChannel chan = null;
				try {
					session = runTransfer(result, null, null, null, resultListener, true);
					if (null != session) {
						chan = session.getConnection();
					} else {
						return EMPTY_BYTES2;
					}

					// runTransfer has already released its hold on the channel, so it is acquired
					// again here and released in finally. This request runs at priority 64.
					chan.acquire();
					chan.setPriority((short) 64);

					SocketCommand getFirstThumbnail = new GetThumbnailCommand(chan, path,
							ThumbnailSize.MEDIUM);
					getFirstThumbnail.setVerifyReply(true);
					getFirstThumbnail.setCancelChecker(transferListener);
					getFirstThumbnail.execute();

					int resCode = ((BaseResponse) getFirstThumbnail.getResult()).getResCode();
					if (ResultCode.MRET_SUCCESS.getCode() == resCode) {
						rt = ((ByteArrayValue) getFirstThumbnail.getResult()).getPayload();
					} else {
						// Connection-level failures release the session before it is returned to
						// the pool; other codes give it back without a release.
						if (ResultCode.MRET_ERR_CANCELED.getCode() == resCode ||
								ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == resCode ||
								ResultCode.MRET_ERR_SERVER_DISABLED.getCode() == resCode ||
								ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == resCode ||
								ResultCode.MRET_ERR_COMMUNICATION.getCode() == resCode ||
								ResultCode.MRET_ERR_PENDING.getCode() == resCode ||
								ResultCode.MRET_PENDING.getCode() == resCode) {

							session.release();
						}

						rt = EMPTY_BYTES2;
					}
				} catch (Exception err) {
					if (null != session) {
						session.release();
					}
					rt = EMPTY_BYTES2;
				} catch (OutOfMemoryError err) {
					err.printStackTrace();
					rt = EMPTY_BYTES2;
				} finally {
					if (null != chan) {
						chan.release();
					}
					// The session goes back to mConnection, or to the registry's pool for this
					// device; if neither exists, it is released instead.
					if (null != session) {
						SessionPool pool = null;
						synchronized (mConnectionLock) {
							pool = mConnection;
						}

						if (null != pool) {
							pool.giveBack(session);
						} else {
							pool = SessionPoolRegistry.getInstance().remove(devInfo.getUpId());
							if (null != pool) {
								pool.giveBack(session);
								SessionPoolRegistry.getInstance().add(pool);
							} else {
								session.release();
							}
						}
					}
				}
			}
		}

		return rt;
	}

	/**
	 * Action 2 restarts the request. Action 3 clears the notifier session and returns to the
	 * device list, clearing the activities above it. Action 1 reloads the current folder through
	 * showMessage.
	 */
	@Override
	protected void onFetchStart(int action) {
		if (2 == action) {
			startRequest(true);
		} else if (3 == action) {
			AppPrefs.getInstance().getNotifier().clearSession();
			Intent intent = new Intent(SFLPTPFSFileListActivity.this, SFLUserDevListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
			}
		} else if (1 == action) {
			showMessage(getBasePath(), getCurrentQuery().getPath());
		}
	}

	/**
	 * Extracts the album art from the cached ID3 tag of an MP3 file and returns it as a small PNG.
	 */
	protected byte[] extractAlbumArt(String remotePath, String thumbPath) {

		byte[] data = EMPTY_BYTES2;
		String extName = FileUtils.getFileExtension(remotePath);
		if (null != extName && 0 == extName.compareToIgnoreCase("mp3")) {
			// The tag is read from a cache file named thumbPath plus .id3. A missing file means no
			// art, and paths without an mp3 extension return empty straight away.
			File cachedFile = ProxyUrlManager.getInstance().getCacheFile(thumbPath + ".id3");
			if (null == cachedFile || !cachedFile.exists()) {
				return EMPTY_BYTES2;
			}
			try {
				com.mpatric.mp3agic.Mp3File mp3File = new com.mpatric.mp3agic.Mp3File(cachedFile.getAbsolutePath());
				if (mp3File.hasId3v2Tag()) {
					byte[] bArr = mp3File.getId3v2Tag().getAlbumImage();
					if (null != bArr) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// decode with inJustDecodeBounds=true first to get the image size only
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(bArr, 0, bArr.length, options);
						// outWidth and outHeight stay -1 when the bytes cannot be decoded as an
						// image.
						if (-1 == options.outWidth ||
								-1 == options.outHeight) {
							return EMPTY_BYTES2;
						}

						int max = options.outHeight > options.outWidth ? options.outHeight : options.outWidth;
						BitmapFactory.Options options2 = new BitmapFactory.Options();
						// The sample size brings the longer side down to about 60 pixels: a
						// 480x320 cover gives 480 / 60 = 8 and decodes at 60x40. Sides under 60
						// give 0, which BitmapFactory treats as no subsampling.
						options2.inSampleSize = max == options.outHeight ? max / 60 : max / 60;

						// now decode the image for real
						Bitmap bmpMedium = BitmapFactory.decodeByteArray(bArr, 0, bArr.length, options2);

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bmpMedium.compress(Bitmap.CompressFormat.PNG, 50, baos);
						bmpMedium.recycle();
						data = baos.toByteArray();
						if (null == data) {
							data = EMPTY_BYTES2;
						}
					}
				}

			} catch (com.mpatric.mp3agic.InvalidDataException invalidDataException) {
				invalidDataException.printStackTrace();
			} catch (com.mpatric.mp3agic.UnsupportedTagException unsupportedTagException) {
				unsupportedTagException.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError err) {
				err.printStackTrace();
			} finally {
				// Because this runs in finally, a tag file older than AppPrefs.getTagFileMaxAge()
				// milliseconds is deleted even after a failed parse; younger files stay for the
				// next call.
				if (AppPrefs.getTagFileMaxAge() < System.currentTimeMillis() - cachedFile.lastModified()) {
					cachedFile.delete();
				}
			}

		}

		return data;
	}

	/**
	 * Request 1 sets mSelectedFile's share flag (true for a positive resultCode) and refreshes the
	 * list. Without a selected entry, a non-negative result reloads the folder instead. Other
	 * request codes, such as 2 from the send screen, get only the superclass handling.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1:
				if (null != mSelectedFile) {
					FileListAdapter adapter = getAdapter();
					mSelectedFile.setShare(resultCode > 0 ? true : false);
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else if (0 <= resultCode) {
					showMessage(getBasePath(), getCurrentQuery().getPath());
				}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// State comes from the intent on a first start and from the bundle after recreation. The
		// bundle path also initialises AppPrefs if needed and puts the saved session back into
		// DeviceInfoCache.
		CachedSession auth = null;
		Intent intent = getIntent();
		if (null == savedInstanceState ||
				!savedInstanceState.containsKey("USERID")) {
			userId = intent.getStringExtra("USERID");
			userName = intent.getStringExtra("USERNAME");
			devInfo = (DeviceInfo) intent.getSerializableExtra("DEVINFO");
			fileHandleMode = (SendType) intent.getSerializableExtra("FILEHANDLEMODE");
			auth = DeviceInfoCache.getInstance().get(userId);
		} else {

			if (!AppPrefs.getInstance().isInitialized()) {
				AppPrefs.getInstance().init(getApplicationContext());
				AppPrefs.getInstance().loadPersonalInfo();
			}

			userId = savedInstanceState.getString("USERID");
			userName = savedInstanceState.getString("USERNAME");
			devInfo = (DeviceInfo) savedInstanceState.getSerializable("DEVINFO");
			fileHandleMode = (SendType) savedInstanceState.getSerializable("FILEHANDLEMODE");
			auth = (CachedSession) savedInstanceState.getSerializable("KEYPAIR");
			DeviceInfoCache.getInstance().put(userId, auth);
		}

		// The extras are blanked because onResume applies only a non-empty USERID or USERNAME and
		// a non-null DEVINFO from the intent; this way it keeps the values set here.
		intent.putExtra("USERID", "");
		intent.putExtra("USERNAME", "");
		intent.putExtra("DEVINFO", (Serializable) null);

		if (null != devInfo) {
			String upId = TextUtil.nonNullOrDefault(devInfo.getUpId(), "", false);
			String nickKey = "";
			String deviceName = "";
			int userIndex = -1;
			if (null != auth) {
				nickKey = TextUtil.nonNullOrDefault(auth.getNickKey(), "", false);
				deviceName = TextUtil.nonNullOrDefault(auth.getDeviceName(), "", false);
				userIndex = auth.getUserIndex();
			}

			// A pool this device left in the registry is reused, otherwise a new SessionPool(2) is
			// made. Either way it is refilled with the broker address and the cached session
			// values before super.onCreate runs.
			synchronized (mConnectionLock) {
				mConnection = SessionPoolRegistry.getInstance().remove(devInfo.getUpId());
				if (null == mConnection) {
					mConnection = new SessionPool(2);
				}
			}
			mConnection.refill(getApp().getBrokerAddress(), getApp().getBrokerPort(), upId, nickKey, deviceName, userIndex, true);
			super.onCreate(savedInstanceState);

			setHeaderView(null);
			// Each mode sets its own multi-select buttons and, except MUSIC and VIDEO, a status
			// label. PASTE shows paste buttons instead, and a null mode sets neither.
			if (SendType.NEARSEND == fileHandleMode) {
				setMultiSelectButtons(true, false, false, true, false, true);
				getSearchStatusText().setText(R.string.multibtn_send);
			} else if (SendType.DOWNLOAD == fileHandleMode) {
				setMultiSelectButtons(true, false, false, true, false, false);
				getSearchStatusText().setText(R.string.multibtn_down);
			} else if (SendType.FILESEND == fileHandleMode) {
				setMultiSelectButtons(true, false, false, true, true, false);
				getSearchStatusText().setText(R.string.multibtn_send);
			} else if (SendType.MUSIC == fileHandleMode) {
				setMultiSelectButtons(true, true, false, true, false, true);
			} else if (SendType.VIDEO == fileHandleMode) {
				setMultiSelectButtons(true, true, true, true, false, true);
			} else if (SendType.UPLOAD == fileHandleMode) {
				setMultiSelectButtons(true, false, false, true, false, false);
				getSearchStatusText().setText(R.string.multibtn_upload);
			} else if (SendType.CPPC2PC == fileHandleMode) {
				setMultiSelectButtons(true, false, false, true, false, false);
				getSearchStatusText().setText(R.string.multibtn_copy);
			} else if (SendType.PASTE == fileHandleMode) {
				setPasteButtons(true, false);
			}
		} else {
			// Without device info there is nothing to list, so the screen finishes right after the
			// base setup.
			super.onCreate(savedInstanceState);
			finish();
		}
	}

	@Override
	public void onDestroy() {

		SessionPool pool = null;

		super.onDestroy();

		// A pool that is still attached is trimmed to one session and left in the registry for the
		// next screen on this device. It is usually null here because onStop already detached it.
		synchronized (mConnectionLock) {
			pool = mConnection;
		}
		if (null != pool) {
			pool.trim(1);
			SessionPoolRegistry.getInstance().add(pool);
		}

		destroyed = true;
	}

	/**
	 * Compress from multi-select is not offered here; false leaves it unhandled.
	 */
	@Override
	protected boolean onMultiSelectCompress(final List fileList, final boolean isSelectAll) {
		return false;
	}

	/**
	 * Records a PTPFS copy task in TaskHolder from the current device, folder and user, with
	 * select-all, skip-hidden (true unless hidden files are shown) and !hasMoreRows().
	 * handleFileOperation reads it back when the paste happens.
	 */
	@Override
	protected boolean onMultiSelectCopy(final List fileList, final boolean isSelectAll) {

		boolean isWorking = false;
		FileQuery fq = getCurrentQuery();
		if (null != fq && null != fileList) {
			TaskHolder.getInstance().newTask().configure(FileSystemType.PTPFS,
					TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()),
					devInfo.getUpId(), fq.getPath(), userId, fileList, isSelectAll, !AppPrefs.getInstance().isShowHiddenFile(), !hasMoreRows()).copy();
			isWorking = true;
		}

		return isWorking;
	}

	/**
	 * FILESEND is refused with a member-only message when the logged-in id equals
	 * AppPrefs.getAppName(); otherwise FILESEND sends and DOWNLOAD downloads. CPPC2PC records a
	 * copy and, when a task is held, refreshes the paste menu and starts the log-on flow to pick
	 * the paste device.
	 */
	@Override
	protected boolean onMultiSelectCustomBtn(List fileList, boolean isSelectAll) {

		boolean isWorking = false;
		if (SendType.FILESEND == fileHandleMode &&
				AppPrefs.getAppName().equals(AppPrefs.getInstance().getUserId())) {
			Resources resources = getResources();
			showAlert(resources.getString(R.string.notify),
					resources.getString(R.string.function_for_member_msg),
					0, true);
		} else if (SendType.FILESEND == fileHandleMode) {
			isWorking = onMultiSelectSendFile(fileList, isSelectAll);
		} else if (SendType.DOWNLOAD == fileHandleMode) {
			isWorking = onMultiSelectDownload(fileList, isSelectAll);
		} else if (SendType.CPPC2PC == fileHandleMode) {
			if (onMultiSelectCopy(fileList, isSelectAll)) {
				if (null != TaskHolder.getInstance().getTask()) {
					updatePasteMenu();
					startLogOnWithMessageId(R.string.select_pc2pc_paste_dev_msg, false,
							false, false, true, fetchListener);
				}
				isWorking = true;
			}
		}

		return isWorking;
	}

	/**
	 * Same as onMultiSelectCopy, but the task finishes with prepare() instead of copy().
	 */
	@Override
	protected boolean onMultiSelectCut(final List fileList, final boolean isSelectAll) {

		boolean isWorking = false;
		FileQuery fq = getCurrentQuery();
		if (null != fq && null != fileList) {
			TaskHolder.getInstance().newTask().configure(FileSystemType.PTPFS,
					TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()),
					devInfo.getUpId(), fq.getPath(), userId, fileList, isSelectAll, !AppPrefs.getInstance().isShowHiddenFile(), !hasMoreRows()).prepare();
			isWorking = true;
		}

		return isWorking;
	}

	/**
	 * Only asks for confirmation. PTPFSDeleteConfirmListener receives the list and the select-all
	 * flag, and the call always counts as handled.
	 */
	@Override
	protected boolean onMultiSelectDelete(final List fileList, final boolean isSelectAll) {

		new AlertDialog.Builder(this)
					.setTitle(R.string.confirm)
					.setMessage(R.string.deletemultifile_confirm_msg)
					.setPositiveButton(R.string.ok, new PTPFSDeleteConfirmListener(this, fileList, isSelectAll))
					.setCancelable(true)
					.setNegativeButton(R.string.cancel, null).show();

		return true;
	}

	@Override
	protected boolean onMultiSelectDownload(final List fileList, final boolean isSelectAll) {

		boolean isWorking = false;
		TransferTask task = null;
		FolderTransferTask task3 = null;
		List<String> pathList = null;
		Resources resources = getResources();

		// Nothing starts, and false is returned, when checkExternalPermission(...) returns true.
		if (!checkExternalPermission(getStoragePath(), (null == resources ? null : resources.getString(R.string.noti_external_perm_write)))) {
			FileQuery fq = getCurrentQuery();
			if (null != fq && null != fileList) {
				isWorking = true;
				// Select-all, or two or more items, becomes one FolderTransferTask over the current
				// folder with a path filter. The filter is lower-cased when hasMoreRows() is
				// false.
				if (isSelectAll || 2 <= fileList.size()) {
					HashSet<String> filterList = new HashSet<String>();
					for (Subtask item : (List<Subtask>) fileList) {
						if (hasMoreRows()) {
							filterList.add(item.getName());
						} else {
							filterList.add(item.getName().toLowerCase());
						}
					}

					try {
						task3 = new FolderTransferTask(getApp(), TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()),
								devInfo.getUpId(), fq.getPath(), userId, "", "", getStoragePath(), AppPrefs.getInstance().getUserId(),
								!hasMoreRows(), CommandType.GET, true);
						task3.setFilter(isSelectAll, !AppPrefs.getInstance().isShowHiddenFile(), new ArrayList(filterList), !hasMoreRows());
						task3.start();
					} catch (Exception err) {
						err.printStackTrace();
					}
				} else {
					pathList = new ArrayList<String>();
					// Each directory starts its own FolderTransferTask inside the loop. Files are
					// collected and sent as one task after it.
					for (Subtask item : (List<Subtask>) fileList) {
						if (FileType.TYPE_FILE == item.getState()) {
							pathList.add(TextUtil.joinPath(fq.getPath(), item.getName()));
						} else if (FileType.TYPE_DIR == item.getState()
								&& isInsideFolder(getStoragePath(), new File(getStoragePath(), item.getName()))) {
							task3 = new FolderTransferTask(getApp(), TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()),
									devInfo.getUpId(), TextUtil.joinPath(fq.getPath(), item.getName()), userId, "", "", new File(getStoragePath(), item.getName()).getAbsolutePath(),
									AppPrefs.getInstance().getUserId(), !hasMoreRows(), CommandType.GET);
							task3.start();
						}
					}
					// The single collected file is saved under its base name in the storage
					// folder, and only when isInsideFolder accepts that destination.
					if (0 < pathList.size()) {
						if (1 >= pathList.size()) {
							String firstFile = pathList.get(0);
							if (null != firstFile && !firstFile.isEmpty()
									&& isInsideFolder(getStoragePath(), new File(TextUtil.joinPath(getStoragePath(), TextUtil.baseName(firstFile))))) {
								task = new TransferTask(getApp(), TextUtil.defaultIfEmpty(devInfo.getDispName(),
										devInfo.getDevName()),
										devInfo.getUpId(), firstFile, userId, "", "",
										TextUtil.joinPath(getStoragePath(), TextUtil.baseName(firstFile)),
										AppPrefs.getInstance().getUserId(), CommandType.GET);
							}
						} else {
							task = new TransferTask(getApp(), TextUtil.defaultIfEmpty(devInfo.getDispName(),
									devInfo.getDevName()), devInfo.getUpId(), pathList, userId, "", "", getStoragePath(), AppPrefs.getInstance().getUserId(),
									CommandType.GET);
						}

						if (null != task) {
							task.start();
						}
					}
				}
			}
		}

		return isWorking;
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. A separator
	 * is added to the base so a sibling name does not match: with base /sdcard/Download,
	 * /sdcard/Download/a.mp3 is inside, while /sdcard/Download2/a.mp3 and /sdcard/Download/../x
	 * are not. The base itself does not count as inside, and an IOException gives false.
	 */
	private static boolean isInsideFolder(String baseFolder, File target) {
		try {
			String basePath = new File(baseFolder).getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Devices below protocol version 2 get the upgrade message (returning false), and the
	 * AppPrefs.getAppName() account gets the member-only message. Otherwise the selection is
	 * clipped into TaskHolder, and SFLSendFileActivity opens with request code 2 and the device
	 * id, user id and device label.
	 */
	@Override
	protected boolean onMultiSelectSendFile(List fileList, boolean isSelectAll) {

		Resources resources = null;
		Intent intent = null;
		boolean isWorking = false;
		FileQuery fq = getCurrentQuery();

		if (null != devInfo && devInfo.getProtoVerCode() < 2) {
			resources = getResources();
			if (null != resources) {
				showAlert(resources.getString(R.string.notify), resources.getString(R.string.upgrade_svr_msg),
						0, true);
			}
		} else if (null != fq && null != fileList) {
			isWorking = true;
			if (AppPrefs.getAppName().equals(AppPrefs.getInstance().getUserId())) {
				resources = getResources();
				showAlert(resources.getString(R.string.notify),
						resources.getString(R.string.function_for_member_msg),
						0, true);
			} else {
				TaskHolder.getInstance().newTask().configure(FileSystemType.PTPFS,
						TextUtil.defaultIfEmpty(devInfo.getDispName(), devInfo.getDevName()),
						devInfo.getUpId(), fq.getPath(), userId, fileList, isSelectAll, !AppPrefs.getInstance().isShowHiddenFile(), !hasMoreRows()).clip();
				intent = new Intent(SFLPTPFSFileListActivity.this, SFLSendFileActivity.class);
				intent.putExtra("UPID", getBasePath());
				intent.putExtra("USERID", getServerId());
				intent.putExtra("DEVNM", getRootPath());
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				try {
					startActivityForResult(intent, 2);
				} catch (ActivityNotFoundException some) {
				}
			}
		}

		return isWorking;
	}

	/**
	 * Sharing from multi-select is not offered here; false leaves it unhandled.
	 */
	@Override
	protected boolean onMultiSelectShareFile(List fileList) {
		return false;
	}

	/**
	 * The pool is registered but stays attached, so onResume finds the same object in the registry
	 * and does not close it.
	 */
	@Override
	public void onPause() {

		SessionPool pool = null;
		super.onPause();
		synchronized (mConnectionLock) {
			pool = mConnection;
		}
		if (null != pool) {
			SessionPoolRegistry.getInstance().add(pool);
		}
	}

	@Override
	public void onResume() {

		Intent intent = getIntent();
		SessionPool pool = null;

		// tmpDir is the session dir acceptEntry created before starting video playback. It is
		// released once the activity returns; it is "" until then.
		ProxyUrlManager.getInstance().releaseSessionDir(tmpDir);
		// Intent extras replace userId, userName and devInfo only when present and non-empty;
		// onCreate blanks them after first use.
		String tmpId = intent.getStringExtra("USERID");
		String tmpName = intent.getStringExtra("USERNAME");
		if (null != tmpId && !TextUtils.isEmpty(tmpId)) {
			userId = tmpId;
		}
		if (null != tmpName && !TextUtils.isEmpty(tmpName)) {
			userName = tmpName;
		}
		DeviceInfo devInfo2 = (DeviceInfo) intent.getSerializableExtra("DEVINFO");
		if (null != devInfo2) {
			devInfo = devInfo2;
		}
		CachedSession auth = DeviceInfoCache.getInstance().get(userId);
		String upId = TextUtil.nonNullOrDefault(devInfo.getUpId(), "", false);
		String nickKey = "";
		String deviceName = "";
		int userIndex = -1;
		boolean newCreated = false;
		if (null != auth) {
			nickKey = TextUtil.nonNullOrDefault(auth.getNickKey(), "", false);
			deviceName = TextUtil.nonNullOrDefault(auth.getDeviceName(), "", false);
			userIndex = auth.getUserIndex();
		}
		// With no pool attached (after onStop), the registry's pool is taken back, or a new
		// SessionPool(2) is made and refilled with a last argument of false. With a pool still
		// attached, any registry entry for the device is removed, and closed if it is a different
		// pool.
		synchronized (mConnectionLock) {
			if (null == mConnection) {
				mConnection = SessionPoolRegistry.getInstance().remove(devInfo.getUpId());
				if (null == mConnection) {
					mConnection = new SessionPool(2);
					newCreated = true;
				}
			} else {
				pool = SessionPoolRegistry.getInstance().remove(devInfo.getUpId());
				if (null != pool && pool != mConnection) {
					pool.close();
				}
			}
		}
		if (newCreated) {
			mConnection.refill(getApp().getBrokerAddress(), getApp().getBrokerPort(), upId, nickKey, deviceName, userIndex, false);
		} else if (mConnection.isClosed()) {
			mConnection.refillAll();
		}
		super.onResume();

		// A held LOCALFS uncompress task refreshes the paste menu.
		FileOperation operation = TaskHolder.getInstance().getTask();
		if (null != operation &&
			FileSystemType.LOCALFS == operation.getSource() &&
			FileOperationType.UNCOMPRESS == operation.getOperation()) {
			updatePasteMenu();
		}

		// Reloads only when reloadOnResume is set; the flag is cleared either way.
		if (reloadOnResume) {
			showMessage(getBasePath(), getCurrentQuery().getPath());
		}

		reloadOnResume = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

		SessionPool pool = null;
		super.onSaveInstanceState(savedInstanceState);
		if (null != savedInstanceState) {
			savedInstanceState.putString("USERID", userId);
			savedInstanceState.putString("USERNAME", userName);
			savedInstanceState.putSerializable("DEVINFO", devInfo);
			savedInstanceState.putSerializable("FILEHANDLEMODE", fileHandleMode);
			// The cached session for userId is saved under KEYPAIR, so onCreate can put it back
			// into DeviceInfoCache after recreation.
			savedInstanceState.putSerializable("KEYPAIR", DeviceInfoCache.getInstance().get(userId));
		}

		// The pool stays attached but is trimmed to one session and registered.
		synchronized (mConnectionLock) {
			pool = mConnection;
		}
		if (null != pool) {
			pool.trim(1);
			SessionPoolRegistry.getInstance().add(pool);
		}
	}

	@Override
	public void onStop() {

		SessionPool pool = null;
		super.onStop();

		// Detaches the pool, so later give-backs in runTransfer and readData go through the
		// registry until onResume reattaches it.
		synchronized (mConnectionLock) {
			pool = mConnection;
			mConnection = null;
		}

		if (null != pool) {
			pool.trim(1);
			SessionPoolRegistry.getInstance().add(pool);
		}
	}

	/**
	 * Sets the selection status for the send, download, upload and copy modes. A non-negative
	 * resCode picks the formatted string with resCode as its argument (for example, 3 in NEARSEND
	 * gives multibtn_send_f formatted with 3); a negative value shows the plain label. Other modes
	 * leave the text unchanged.
	 */
	@Override
	protected void scrollToPosition(int resCode) {
		TextView tvStatus = this.getSearchStatusText();
		Resources resources = getResources();
		if (null != tvStatus && null != resources) {
			if (SendType.NEARSEND == fileHandleMode) {
				tvStatus.setText(resources.getString(0 <= resCode ? R.string.multibtn_send_f : R.string.multibtn_send, resCode));
			} else if (SendType.DOWNLOAD == fileHandleMode) {
				tvStatus.setText(resources.getString(0 > resCode ? R.string.multibtn_down : R.string.multibtn_down_f, resCode));
			} else if (SendType.FILESEND == fileHandleMode) {
				tvStatus.setText(resources.getString(0 <= resCode ? R.string.multibtn_send_f : R.string.multibtn_send, resCode));
			} else if (SendType.UPLOAD == fileHandleMode) {
				tvStatus.setText(resources.getString(0 > resCode ? R.string.multibtn_upload : R.string.multibtn_upload_f, resCode));
			} else if (SendType.CPPC2PC == fileHandleMode) {
				tvStatus.setText(resources.getString(0 > resCode ? R.string.multibtn_copy : R.string.multibtn_copy_f, resCode));
			}
		}
	}

	/**
	 * Checks a URL on a VideoUrlCheckThread after converting it to its proxy form. Skipped for
	 * null or empty URLs and while isFetching() is true; this thread is not made a daemon.
	 */
	public void openUrl(String url) {
		VideoUrlCheckThread fileListThread = null;

		if (null != url && !url.isEmpty() && !isFetching()) {
			markFetching();
			fileListThread = new VideoUrlCheckThread(this, ProxyUrlManager.getInstance().toProxyUrl(url));
			Resources resources = getResources();
			if (null != resources) {
				setRequestMessage(resources.getString(R.string.preparing_wait));
			}
			onDirectoryReady();
			fileListThread.start();
		}
	}

	/**
	 * Stores the position on a selected directory entry; showFileMenu offers bookmark removal when
	 * it is above 0.
	 */
	@Override
	protected void onFileCreated(int position) {

		if (mSelectedFile instanceof DirectoryEntryResponse) {
			((DirectoryEntryResponse) mSelectedFile).setPosition(position);
		}
	}

	@Override
	protected void onLogOnStep(int stepCode) {
	}

	/**
	 * Same guard and cached-session lookup as startTaskWithDialog; the path goes to a daemon
	 * ShareConnectTask.
	 */
	public void startOpenPath(String path) {

		if (null != path && !path.isEmpty()) {
			String upId = devInfo.getUpId();
			CachedSession auth = DeviceInfoCache.getInstance().get(userId);
			String nickKey = "";
			String deviceName = "";
			int userIndex = -1;
			if (!isFetching()) {
				markFetching();
				if (null != auth) {
					nickKey = auth.getNickKey();
					deviceName = auth.getDeviceName();
					userIndex = auth.getUserIndex();
				}
				Thread shareTask = new ShareConnectTask(this, upId, nickKey, deviceName, userIndex, path);
				setRequestMessage(getResources().getString(R.string.processing));
				onDirectoryReady();
				shareTask.setDaemon(true);
				shareTask.start();
			}
		}
	}

}
