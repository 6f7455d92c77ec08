/*
 * Runs in the background to sign the user in to the center server, find one peer device in an
 * account's device list, open or reuse a session to that peer, and build the chain of folder
 * queries from the device root down to remotePath. run drives the steps in order: account key,
 * seed key id, login, device list, device session key, openWithRetry, root listing, then a check
 * listing of the deepest folder. Each request is stored in owner.task under owner.lock, and
 * cancelled before it runs if the owner is already detached, so the owner can stop whatever
 * request is in flight. Results reach the owner only as runnables posted to owner.uiHandler, and
 * sessions come from a per-peer SessionPool taken out of SessionPoolRegistry and put back when
 * done.
 */
package net.zenvalin.android.client.common;

import android.text.TextUtils;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.CheckFreeDataCommand;
import net.zenvalin.android.clnt.command.CrossKeyConnect;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.clnt.command.DeviceListRequest;
import net.zenvalin.android.clnt.command.DeviceQueryRequest;
import net.zenvalin.android.clnt.command.KeepAliveCommand;
import net.zenvalin.android.clnt.command.ListDirCommand;
import net.zenvalin.android.clnt.command.Login;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.clnt.command.EncKeyRequest;
import net.zenvalin.android.clnt.command.OpenConnCommand;
import net.zenvalin.android.clnt.command.SocketCommand;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.DeviceInfo;
import net.zenvalin.response.DeviceListResponse;
import net.zenvalin.response.DirectoryListResponse;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;
import net.zenvalin.store.SortOrder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A one-shot worker: all state is set in the constructor, and run posts one result runnable on
 * most paths. As a StopCheck it is handed to SessionPool.take so the pool can see the owner being
 * detached.
 */
class TransferThread extends Thread implements StopCheck {

	final FileListLauncher owner;
	String peerId = "";
	String deviceId = "";
	String authToken = "";
	String remotePath = "";
	Runnable callback = null;

	/**
	 * Filled by run in order: device root first, then the longest listed folder that prefixes
	 * remotePath, then one FileQuery per remaining path segment.
	 */
	ArrayList entries = new ArrayList();

	/**
	 * Each string goes through TextUtil.nonNullOrDefault with "" as the default, so later code can
	 * test emptiness with TextUtils.isEmpty.
	 */
	TransferThread(FileListLauncher owner, String peerId, String deviceId, String authToken, String remotePath, Runnable callback) {
		super();
		this.owner = owner;
		this.peerId = TextUtil.nonNullOrDefault(peerId, "", true);
		this.deviceId = TextUtil.nonNullOrDefault(deviceId, "", true);
		this.authToken = TextUtil.nonNullOrDefault(authToken, "", true);
		this.remotePath = TextUtil.nonNullOrDefault(remotePath, "", true);
		this.callback = callback;
	}

	/**
	 * A null err is posted by run's catch block for failures that carry no result code.
	 */
	private void postResult(ResultCode err) {
		this.owner.uiHandler.post(new PtpListErrorRunnable(this, err));
	}

	/**
	 * Posted only after the listings for the requested path have succeeded.
	 */
	private void postEntry(DeviceInfo item) {
		this.owner.uiHandler.post(new PtpListSuccessRunnable(this, item));
	}

	/**
	 * Posted instead of an error whenever owner.cancelled is seen between requests.
	 */
	private void postDone() {
		this.owner.uiHandler.post(new PtpListCancelRunnable(this));
	}

	/**
	 * Returns a ready Session, or null with errResult filled in. Only the network-change and
	 * failed keep-alive branches continue to another attempt; every other path returns during its
	 * first pass, and the catch returns null on any exception.
	 */
	protected Session openWithRetry(TransferChannel rchan, String uid, String peerId, String ekey, String keyid, int keyIndex, BaseResponse errResult) {
		Session s = null;
		// The pool leaves the registry while this method uses it and is added back in the outer
		// finally; with no registered pool a new SessionPool(2) is used.
		SessionPool pool = SessionPoolRegistry.getInstance().remove(peerId);
		if (pool == null) pool = new SessionPool(2);

		int retryCount = 0;
		TransferChannel rc = rchan;

		try {
			// The post-increment compare lets counts 0, 1 and 2 through, so there are at most
			// three attempts.
			while (retryCount++ < 3) {
				FileTransferChannel pc = null;
				try {
					// get a new session.
					pool.refill(AppPrefs.getInstance().getBrokerAddress(), AppPrefs.getInstance().getBrokerPort(), peerId, ekey, keyid, keyIndex, false);

					// no session: report cancellation or socket failure.
					if (pool == null || null == (s = pool.take(this))) {
						// isStopped decides the code: a detached owner reads as cancelled,
						// anything else as a socket failure.
						if (errResult != null) {
							errResult.setResCode(isStopped() ? ResultCode.MRET_ERR_CANCELED.getCode() : ResultCode.MRET_ERR_SOCKET_FAIL.getCode());
							errResult.setResult("fail to careat PTPComm");
						}
						return null;
					}

					pc = s.getConnection();
					pc.acquire();
					// Read once before any check, so the relay step further down still knows the
					// link was not connected when this attempt began.
					boolean connected = pc.isConnected();
					if (!connected) {
						// A channel built here differs from rchan, so the inner finally releases
						// it at the end of this attempt.
						if (rc == null) {
							rc = new TransferChannel();
							rc.setRemoteAddress(AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort());
						}

						// check the connectability of the data connection.
						CancellableRequest conn = new CheckFreeDataCommand(rc, 10000000L, AppPrefs.getInstance().getUserId(), AppPrefs.getInstance().getPassword(), AppPrefs.getInstance().getEncryptionKey());

						// Cancelling before execute makes a request started after the owner
						// detached end at once as cancelled; storing it in owner.task lets the
						// owner cancel it while it runs.
						synchronized (owner.lock) {
							if (owner.detached) conn.cancel();
							owner.task = conn;
						}

						conn.execute();
						BaseResponse resp = (BaseResponse)conn.getResponse();
						int errCd = resp.getResCode();
						// Only cancellation ends the attempt; success clears the no-relay flag and
						// any other code sets it, and the handshake goes on either way.
						if (ResultCode.MRET_ERR_CANCELED.getCode() == errCd) {

							// user cancelled.  close all.
							s.release();
							if (pool != null) pool.giveBack(s);
							s = null;

							if (errResult != null) {
								errResult.setResCode(resp.getResCode());
								errResult.setResult(resp.getResult());
							}
							return null;
						} else if (ResultCode.MRET_SUCCESS.getCode() == errCd) {
							pc.setNoRelay(false);
						} else {
							pc.setNoRelay(true);
						}
					}

					// A session not yet in use gets the full handshake (cross-key connect, then
					// login); one already in use is reused after network and liveness checks.
					if (!s.isInUse()) {
						// look up the known device item.
						DeviceInfo citem = SourceRegistry.getInstance().findItem(uid, peerId);

						// connect to the peer with the cross key.
						CancellableRequest mdiscon = new CrossKeyConnect(
							pc, 
							citem == null || citem.isPushSupport() ? rc : null, 
							keyid,
							keyIndex);

						// The relay channel rc is handed to CrossKeyConnect only when the device
						// is unknown or supports push; otherwise null is passed.
						synchronized (owner.lock) {
							if (owner.detached) mdiscon.cancel();
							owner.task = mdiscon;
						}

						mdiscon.execute();
						int status = ((BaseResponse) mdiscon.getResponse()).getResCode();
						if (ResultCode.MRET_SUCCESS.getCode() != status) {
							// These codes release the session before it goes back to the pool; any
							// other failure code returns it to the pool without release.
							if (ResultCode.MRET_ERR_CANCELED.getCode() == status ||
								ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == status ||
								ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == status ||
								ResultCode.MRET_ERR_COMMUNICATION.getCode() == status ||
								ResultCode.MRET_ERR_PENDING.getCode() == status ||
								ResultCode.MRET_PENDING.getCode() == status) {

								s.release();
							}
							if (pool != null) pool.giveBack(s);
							s = null;

							if (errResult != null) {
								BaseResponse resp = (BaseResponse)mdiscon.getResponse();
								errResult.setResCode(resp.getResCode());
								errResult.setResult(resp.getResult());
							}
							return null;
						}

						// User Login Process.
						pc.setSessionKey(ekey);
						CancellableRequest mlogin;
						// An empty uid logs in as super user with the flag set; otherwise the flag
						// is true only when uid differs from the stored user id, e.g. uid equal to
						// getUserId() gives false.
						if (uid == null || uid.isEmpty()) {
							mlogin = new Login(
									pc, 
									AppPrefs.getInstance().getUserId(), 
									AppPrefs.getInstance().getEncryptionKey(),
									AppPrefs.getInstance().getPassword(),
									null, 
									true, 
									rc);

							((Login) mlogin).setSuperUser(true);
						} else {
							mlogin = new Login(
									pc, 
									AppPrefs.getInstance().getUserId(), 
									AppPrefs.getInstance().getEncryptionKey(),
									AppPrefs.getInstance().getPassword(),
									null, 
									AppPrefs.getInstance().getUserId().equals(uid)==false, 
									rc);
						}
						((SocketCommand) mlogin).setVerifyReply(true);
						
						synchronized (owner.lock) {
							if (owner.detached) mlogin.cancel();
							owner.task = mlogin;
						}
						mlogin.execute();

						// Marking the session in use stores the app status and makes later calls
						// skip this handshake.
						AppStatusResponse appStatus = ((AppStatusResponse)mlogin.getResponse());
						status = appStatus.getResCode();
						if (ResultCode.MRET_SUCCESS.getCode() == status) {
							s.setInUse(true, appStatus.getAppStatus());
						} else {
							if (ResultCode.MRET_ERR_CANCELED.getCode() == status ||
								ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode() == status ||
								ResultCode.MRET_ERR_CONNECT_FAIL.getCode() == status ||
								ResultCode.MRET_ERR_COMMUNICATION.getCode() == status ||
								ResultCode.MRET_ERR_PENDING.getCode() == status ||
								ResultCode.MRET_PENDING.getCode() == status) {

								s.release();
							} else {
								// run passes deviceId as uid, so a login failure outside the
								// listed codes removes the cached device key and the next run
								// queries it again.
								DeviceInfoCache.getInstance().remove(uid);
							}
							if (pool != null) pool.giveBack(s);
							s = null;

							if (errResult != null) {
								BaseResponse resp = (BaseResponse)mlogin.getResponse();
								errResult.setResCode(resp.getResCode());
								errResult.setResult(resp.getResult());
							}
							return null;
						}
					} else if (MediaUtils.getNetworkType() != pc.getNetworkType()) {
						// network has changed; drop this session and retry.
						s.release();

						if (pool != null) pool.giveBack(s);
						s = null;

						if (errResult != null) {
							errResult.setResCode(ResultCode.MRET_ERR_EXPIRED.getCode());
							errResult.setResult("");
						}

						// If all three attempts end here, the loop exits and the method returns
						// null with MRET_ERR_EXPIRED in errResult.
						continue;
					} else if (pc.getRoundTrip() > 5000L
							&& (SourceRegistry.isPhoneItem(SourceRegistry.getInstance().findItem(uid, peerId))
									|| pc.getRoundTrip() > 180000L)) {

						// phone items time out sooner; check the connection is still alive.
						CancellableRequest conn = new KeepAliveCommand(pc);

						// The probe runs when the round trip passes 5000 and the device is a phone
						// item, or when it passes 180000 for any device; e.g. 10000 on a non-phone
						// item skips the probe, 200000 sends it.
						synchronized (owner.lock) {
							if (owner.detached) conn.cancel();
							owner.task = conn;
						}

						conn.execute();
						int status = ((BaseResponse) conn.getResponse()).getResCode();
						if (ResultCode.MRET_SUCCESS.getCode() != status) {
							s.release();
							if (pool != null) pool.giveBack(s);
							s = null;

							// A cancelled keep-alive ends the method; any other failure drops the
							// session and retries.
							if (ResultCode.MRET_ERR_CANCELED.getCode() == status) {
								if (errResult != null) {
									errResult.setResCode(status);
									errResult.setResult("");
								}
								return null;
							}

							if (errResult != null) {
								errResult.setResCode(ResultCode.MRET_ERR_EXPIRED.getCode());
								errResult.setResult("");
							}
							continue;
						}
					}

					// Only applies when this attempt found the link unconnected; a cancelled
					// OpenConnCommand returns null, while any other result still returns the
					// session.
					if (!connected && pc.isRelayRequired()) {
						if (rc == null) {
							rc = new TransferChannel();
							rc.setRemoteAddress(AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort());
						}

						CancellableRequest open = new OpenConnCommand(rc, pc.getRemoteAddress(), 0L, AppPrefs.getInstance().getUserId(), AppPrefs.getInstance().getPassword(), AppPrefs.getInstance().getEncryptionKey());

						synchronized (owner.lock) {
							if (owner.detached) open.cancel();
							owner.task = open;
						}

						open.execute();
						BaseResponse resp = (BaseResponse) open.getResponse();
						if (ResultCode.MRET_ERR_CANCELED.getCode() == resp.getResCode()) {
							s.release();
							if (pool != null) pool.giveBack(s);
							s = null;

							if (errResult != null) {
								errResult.setResCode(resp.getResCode());
								errResult.setResult(resp.getResult());
							}
							return null;
						}
					}

					// The inner finally still runs before returning, releasing pc's acquire and
					// any channel built here.
					return s;
				} catch (Exception e) {

					// drop the partially broken session.
					if (s != null) {
						// s was taken during this attempt, since earlier failed attempts set s to
						// null before continuing.
						s.release();
						if (pool != null) pool.giveBack(s);
					}

					if (errResult != null) {
						errResult.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
						errResult.setResult(e.getMessage());
					}
					return null;
				} finally {
					// Only a channel created inside this method is released; the caller's rchan is
					// left alone. rc is then reset to rchan, so a later attempt reuses the caller's
					// channel, or builds its own if none was given.
					if (rc != null && rchan != rc) {
						rc.release();
					}
					rc = rchan;
					// Balances the pc.acquire() made after taking the session, once per attempt.
					if (pc != null) pc.release();
				}
			}

			// Reached only after three continued attempts, when s is null.
			return s;
		} finally {
			// restore session pool
			SessionPoolRegistry.getInstance().add(pool);
		}
	}

	@Override
	public boolean isStopped() { 
		// Detached rather than cancelled: this is what pool.take and the error-code choice in
		// openWithRetry see.
		return owner.detached; 
	}

	/**
	 * Every early exit leaves through the finally, which releases the center channel and the
	 * connection and returns the session to the peer's pool.
	 */
	@Override
	public void run() {
		FileTransferChannel pc = null;
		Session s = null;

		// deviceId cannot be null after the constructor; an empty one is rejected before any
		// network use.
		if (deviceId == null || TextUtils.isEmpty(deviceId)) {
			postResult(ResultCode.MRET_ERR_INVALID_PARM);
			return;
		}

		// Center-server channel shared by every account-level request below and passed to
		// openWithRetry as its relay channel.
		TransferChannel rc = new TransferChannel();
		try {
			rc.setRemoteAddress(AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort());

			String ekey = null;
			DeviceInfo item = null;

			// fetch and decrypt the key if none is stored
			if (TextUtils.isEmpty(AppPrefs.getInstance().getEncryptionKey())) {

				CancellableRequest conn = new EncKeyRequest(
						rc, 
						AppPrefs.getInstance().getUserId());

				synchronized (owner.lock) {
					if (owner.detached) conn.cancel();
					owner.task = conn;
				}

				// Runs at most once: success breaks out, any other reply posts its code and
				// returns, and cancellation posts done first.
				do {
					if (owner.cancelled) {
						postDone();
						return;
					}
					conn.execute();
					if (ResultCode.MRET_SUCCESS.getCode() == ((BaseResponse) conn.getResponse()).getResCode()) {
						PasswordKeyResponse resp = (PasswordKeyResponse) conn.getResponse();
						if (ResultCode.MRET_SUCCESS.getCode() == resp.getResCode()) {
							// The fetched key is decrypted with the stored password and
							// hex-decoded; it becomes the account key used to log in and, below,
							// to decrypt the device key.
							ekey = TextUtil.cryptTextWithKey(resp.getEncKey(), AppPrefs.getInstance().getPassword(), false);
							ekey = new String(TextUtil.fromHexString(ekey));							
						}
						break;
					} else {
						postResult(ResultCode.fromCode(((BaseResponse) conn.getResponse()).getResCode()));
						return;
					}
				} while (true);
			} else {
				ekey = AppPrefs.getInstance().getEncryptionKey();
			}

			// request the key id
			CancellableRequest keyReq = new SeedRequest(
					rc);

			synchronized (owner.lock) {
				if (owner.detached) keyReq.cancel();
				owner.task = keyReq;
			}

			// A do-while(true) used as a breakable block: every path ends in break or return, the
			// last being the break after postEntry.
			do {
				if (owner.cancelled) {
					postDone();
					break;
				}
				keyReq.execute();
				ValueResponse keyResp = (ValueResponse) keyReq.getResponse();

				String keyid = null;
				if (ResultCode.MRET_SUCCESS.getCode() == keyResp.getResCode()) {
					keyid = TextUtil.nonNullOrDefault(keyResp.getStrValue(), "", false);
				}

				// keyid stays null only when the seed request did not succeed.
				if (keyid == null) {
					postResult(ResultCode.fromCode(keyResp.getResCode()));
					break;
				}
	
				// log in
				CancellableRequest conn = new LoginCommand(
						rc, 
						AppPrefs.getInstance().getUserId(), 
						AppPrefs.getInstance().getPassword(), 
						ekey, 
						null, 
						keyid);

				synchronized (owner.lock) {
					if (owner.detached) conn.cancel();
					owner.task = conn;
				}
	
				if (owner.cancelled) {
					postDone();
					break;
				}
				conn.execute();
				if (ResultCode.MRET_SUCCESS.getCode() != ((BaseResponse) conn.getResponse()).getResCode()) {
					postResult(ResultCode.fromCode(((BaseResponse) conn.getResponse()).getResCode()));
					break;
				}
				
				rc.setAutoClose(true);
	
				// fetch the device list
				conn = new DeviceListRequest(
						rc, 
						deviceId, 
						false);

				synchronized (owner.lock) {
					if (owner.detached) conn.cancel();
					owner.task = conn;
				}
	
				if (owner.cancelled) {
					postDone();
					break;
				}
				conn.execute();
				if (ResultCode.MRET_SUCCESS.getCode() == ((BaseResponse) conn.getResponse()).getResCode()) {
	
					// find the peer device in the list
					DeviceListResponse resList = (DeviceListResponse) conn.getResponse();
					// The first device whose up id equals peerId is used; item stays null when
					// none matches.
					for (Iterator it = resList.getDevices().iterator(); it.hasNext();) {
						DeviceInfo ditem = (DeviceInfo) it.next();
						if (ditem.getUpId().equals(peerId)) {
							item = ditem;
							break;
						}
					}

					// fill source list to cache
					if (SourceRegistry.getInstance().getSource(deviceId) == null) {
						// The source list is cached once per deviceId; for the user's own account
						// the local device id is attached, and nothing is cached when
						// owner.context is null.
						if (deviceId.equals(AppPrefs.getInstance().getUserId())) {
							if (owner.context != null) {
								String id2 = AppPrefs.getDeviceId(owner.context, deviceId);

								// append id as source.
								SourceRegistry.getInstance().putSource(deviceId, new SourceCache(resList.getDevices(), id2));
							}
						} else {
							SourceRegistry.getInstance().putSource(deviceId, new SourceCache(resList.getDevices(), null));
						}
					}

					// A device that is missing, off, or without push support and dormant longer
					// than the list limit is reported before any session is opened.
					if (item == null) {
						postResult(ResultCode.MRET_ERR_INVALID_DEVICE);
						break;
					} else if (item.isOff()) {
						postResult(ResultCode.MRET_ERR_NOT_CONNECTED);
						break;
					} else if (!item.isPushSupport() && item.getDormantTimeSec() > AppPrefs.getInstance().getListLimit()) {
						postResult(ResultCode.MRET_ERR_NOT_CONNECTED);
						break;
					} else {
						ValueResponse errResult = new ValueResponse();

						// Cache miss: the device query returns the device key encrypted with the
						// account key, so ekey and keyid are replaced by the device's values and
						// cached before openWithRetry, where a failed login can evict them again.
						CachedSession cacheSession = DeviceInfoCache.getInstance().get(deviceId);
						if (cacheSession == null) {

							conn = new DeviceQueryRequest(
									rc, 
									AppPrefs.getInstance().getUserId(), 
									deviceId);

							synchronized (owner.lock) {
								if (owner.detached) conn.cancel();
								owner.task = conn;
							}
				
							// get encrypted session key, id and index
							if (owner.cancelled) {
								postDone();
								break;
							}
							conn.execute();
							if (ResultCode.MRET_SUCCESS.getCode() != ((BaseResponse) conn.getResponse()).getResCode()) {
								postResult(ResultCode.fromCode(((BaseResponse) conn.getResponse()).getResCode()));
								break;
							}
		
							// decrypt session key
							PasswordKeyResponse resp = (PasswordKeyResponse) conn.getResponse();
							ekey = TextUtil.cryptTextWithKey(resp.getEncKey(), ekey, false);
							ekey = new String(TextUtil.fromHexString(ekey));
							keyid = resp.getEncKeyVersion();
							int keyIndex = resp.getKeyIndex();

							// add a new session to cache
							DeviceInfoCache.getInstance().put(deviceId, new CachedSession(ekey, keyid, keyIndex));

							// open session.
							s = openWithRetry(rc, deviceId, peerId, ekey, keyid, keyIndex, errResult);

						} else {

							// read cached session key, id and index
							ekey = cacheSession.getDeviceKey();
							keyid = cacheSession.getKeyId();
							int keyIndex = cacheSession.getKeyIndex();

							// open session.
							s = openWithRetry(rc, deviceId, peerId, ekey, keyid, keyIndex, errResult);
						}

						// On failure s is null, so the finally has no session to return.
						if (s != null) {
							pc = s.getConnection();
						} else {
							postResult(ResultCode.fromCode(errResult.getResCode()));
							return;
						}
					}
				} else {
					postResult(ResultCode.fromCode(((BaseResponse) conn.getResponse()).getResCode()));
					break;
				}
	
				// Held for both listings; the finally releases it.
				pc.acquire();
	
				// list the root of the device
				conn = new ListDirCommand(
						pc, 
						"", 
						0, 
						-1, 
						SortOrder.SortNone, 
						true, 
						false);
				// No name filter is set on this listing, so letter case plays no part in it.

				synchronized (owner.lock) {
					if (owner.detached) conn.cancel();
					owner.task = conn;
				}

				if (owner.cancelled) {
					postDone();
					break;
				}
				conn.execute();
				DirectoryListResponse resp = (DirectoryListResponse) conn.getResponse();
				// The finally still gives s back to the pool after this release.
				if (ResultCode.MRET_SUCCESS.getCode() != resp.getResCode()) {
					if (s != null) s.release();
					postResult(ResultCode.fromCode(resp.getResCode()));
					return;
				}

				// Initialize root (device) item
				String path = TextUtil.toNativeSeparators(remotePath);
				// The first entry is the device root, under the path the device gave its listing (as
				// a list opened from the device's row names it). It is named after the device and
				// sorted by date, newest first.
				FileQuery firstItem = new FileQuery(resp.getDirPath());
				firstItem.setName(item.getDispName());
				firstItem.setSortOrder(SortOrder.SortByMDate);
				firstItem.setAscending(false);
				entries.add(firstItem);
				// An empty remotePath leaves only the root entry, and the device is reported at
				// once.
				if (TextUtils.isEmpty(path)) {
					// notify the device item.
					postEntry(item);
					break;
				} else path = path.trim();

				// build sub item for list request.
				if (!path.endsWith(File.separator)) path += File.separator;
	
				// find the longest listed directory that prefixes the path.
				FileQuery lastItem = null;
				FileQuery thisItem = null;
				String rootPath = null;
				for (Iterator it = resp.getList().iterator(); it.hasNext();) {
					FileEntryResponse file = (FileEntryResponse) it.next();
					// A name is only tested when longer than the current best, so the loop keeps
					// the longest matching folder.
					if (rootPath == null || rootPath.length() < file.getName().length()) {
						if (file.getState() == FileType.TYPE_DIR && path.startsWith(file.getName())) {
							rootPath = file.getName();
						}
					}
				}
				if (rootPath != null) {
					lastItem = new FileQuery(rootPath);
					thisItem = lastItem;
					path = path.substring(rootPath.length());
					lastItem.setLength(FileListLauncher.DEFAULT_FILTER);
					lastItem.setStartIndex(0);
					lastItem.setMode(FileListLauncher.DEFAULT_FILTER);
					lastItem.setSelectedIndex(0);
					lastItem.setSortOrder(SortOrder.SortByMDate);
					lastItem.setAscending(false);
					entries.add(lastItem);
				}
				// Continuing the example, "/Camera/" splits into "" and "Camera"; the empty part
				// is skipped and the entry path becomes "DCIM/Camera". Without a matching root
				// folder, the first segment stands alone.
				for (String fullPath: path.split(File.separator)) {
					if (!TextUtils.isEmpty(fullPath)) {
						thisItem = new FileQuery((lastItem != null ? (lastItem.getPath() + File.separator + fullPath) : fullPath));
						thisItem.setLength(FileListLauncher.DEFAULT_FILTER);
						thisItem.setStartIndex(0);
						thisItem.setMode(FileListLauncher.DEFAULT_FILTER);
						thisItem.setSelectedIndex(0);
						thisItem.setSortOrder(SortOrder.SortByMDate);
						thisItem.setAscending(false);
						entries.add(thisItem);
						lastItem = thisItem;
					}
				}
	
				// Lists at most one entry of the deepest folder to confirm it exists; success
				// falls through to postEntry.
				if (thisItem != null && !TextUtils.isEmpty(thisItem.getPath())) {
					// list the deepest path to verify it.
					conn = new ListDirCommand(
							pc, 
							thisItem.getPath(), 
							0, 
							1, 
							SortOrder.SortNone, 
							true, 
							false);
					// No name filter is set on this listing either.
	
					synchronized (owner.lock) {
						if (owner.detached) conn.cancel();
						owner.task = conn;
					}

					if (owner.cancelled) {
						postDone();
						break;
					}
					conn.execute();
					DirectoryListResponse subResp = (DirectoryListResponse) conn.getResponse();
					if (ResultCode.MRET_SUCCESS.getCode() != subResp.getResCode()) {
						if (s != null) s.release();
						postResult(ResultCode.fromCode(subResp.getResCode()));
						break;
					}
				}
	
				// notify the device item.
				postEntry(item);
				break;
			} while (true);

		} catch (Exception e) {
			// Any exception ends in a null result posted to the owner.
			if (s != null) s.release();

			// report a failure without a result code.
			postResult(null);
		} finally {
			// With a session held, it goes back to the peer's registered pool, or is released when
			// the registry has no pool for peerId.
			rc.release();
			if (pc != null) pc.release();

			if (s != null) {
				SessionPool pool = SessionPoolRegistry.getInstance().remove(peerId);
				if (pool != null) {
					pool.giveBack(s);
					SessionPoolRegistry.getInstance().add(pool);
				} else {
					s.release();
				}
			}
		}
	}
}
