/*
 * Process-wide singleton that holds the state of one server session and the wifi and wake locks
 * kept while it is active. startSession clears the stored ids, loads preferences, and starts a
 * ConnectionWorker thread and the keep-alive worker. authenticate runs the login requests in a
 * fixed order over one channel and stores the ids that CloseSessionThread later reads. stopSession
 * sends the log-off at most once per session, interrupts the worker and stops the keep-alive.
 * setTimeout, releaseIfIdle and drainQueues share lockObject to acquire the locks, refresh them
 * and let them expire.
 */
package net.zenvalin.android.conn;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import app.archive.ResultCode;
import app.archive.TextUtil;
import app.net.util.NetUtil;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.clnt.command.GetUpidCommand;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.clnt.command.EncKeyRequest;
import net.zenvalin.android.clnt.command.PushSetup;
import net.zenvalin.android.clnt.command.BrokerCommand;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.MediaScanQueue;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.StoredEntry;
import net.zenvalin.android.response.AccountInfoResponse;
import net.zenvalin.android.response.AppStatusResponse;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.ServerAddressResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;
import net.zenvalin.store.AccessFlags;
import net.zenvalin.store.Connectivity;

/**
 * Singleton that runs the connection session: the worker threads, the login
 * at the server and the wifi/wake locks held while the session is active.
 */


public class ConnectionManager
{

	static Object sharedLock = new Object();
	static WifiManager.WifiLock sWifiLock = null;
	
	/**
	 * Created eagerly when the class loads, so the no-argument Handler below binds to the Looper
	 * of whichever thread first touches ConnectionManager; per Android, that thread must have one.
	 */
	private static ConnectionManager instance = new ConnectionManager();
	
	/**
	 * Shared zero-length array used as the type template in getConnections, and returned as-is
	 * when the map is empty.
	 */
	static StoredEntry []EMPTY_ENTRIES = new StoredEntry[0];

	CancelFlagAdapter listener = new CancelFlagAdapter( this );
	Handler handler = new Handler();

	String token="";
	String accountId = "";
	String sessionId = "";
	String serverKey = "";
	String serverUrl = "";
	String secret = "";
	
	
	
	private boolean authenticated = false;
	
	String userToken = "";
	int sessionFlags = 0;

	Object workerLock = new Object();
	ConnectionWorker worker = null;
	boolean stopped = false;
	Object stopLock = new Object();
	
	private long lastStartTime = 0;

	Service service = null;

	boolean started = false;
	
	List threads = new ArrayList();
	KeepAliveWorker keepAlive = new KeepAliveWorker(this);

	/**
	 * Each of the three queues holds at most 500 sessions; drainQueues closes whatever is left in
	 * them.
	 */
	BlockingQueue pendingQueue = new ArrayBlockingQueue<NetworkSession>( 500 );
	BlockingQueue sendQueue = new ArrayBlockingQueue<NetworkSession>( 500 );
	BlockingQueue receiveQueue = new ArrayBlockingQueue<NetworkSession>( 500 );
	
	private Hashtable connections = new Hashtable();
	
	Connectivity callback = new ConnectedStateCheck( this );
	
	/**
	 * Inverse of parseFlags: read plus modify gives "rM", and null flags give an empty string.
	 */
	public static String toFlagString( AccessFlags flags ) {
		String name = "";
		if (null == flags) return name;
		StringBuffer sb = new StringBuffer();
		if (flags.read) sb.append("r");
		if (flags.write) sb.append("w");
		if (flags.lock) sb.append("l");
		if (flags.modify) sb.append("M");
		name = sb.toString();
		return name;
	}
	
	private Object lockObject = new Object();
	private WifiManager.WifiLock wifiLock = null;
	private PowerManager.WakeLock wakeLock = null;
	private long lastWakeTime = 0;
	/**
	 * Idle limit in milliseconds before the locks may be dropped; setTimeout resets it to 180000
	 * when called with 0.
	 */
	private int timeoutMillis = 180000;

	/**
	 * Releases the locks once more than timeoutMillis has passed since the last setTimeout call.
	 * Example: with the limit at 180000 and 200000 ms elapsed, they are released. force skips the
	 * time check.
	 */
	void releaseIfIdle( Context context, boolean force ) {

		boolean release = false;
		synchronized(lockObject) {
			long currentTime = NetUtil.currentMillis();
			long elapsed = NetUtil.unsignedDiff(lastWakeTime,currentTime);
			if (timeoutMillis < elapsed ) release = true;
		}

		if (force || release) {
			synchronized(lockObject) {
				releaseLocks();
			}
		}	
	}

	/**
	 * Every flag is cleared first, so the string fully replaces the previous state and unknown
	 * characters are ignored. r, w and l match in either case, but modify is set only by an
	 * uppercase M.
	 */
	public static void parseFlags( String value, AccessFlags flags ) {
		int len = value.length();
		char ch;
		flags.read = false;
		flags.write = false;
		flags.lock = false;
		flags.modify = false;
		
		for (int i = 0; i < len; i++) {
			ch =  value.charAt(i);
			if ('r' == ch || 'R' == ch) {
				flags.read = true;
			} else if ('w' == ch || 'W' == ch) {
				flags.write = true;
			} else if ('l' == ch || 'L' == ch) {
				flags.lock = true;
			} else if ('M' == ch) {
				flags.modify = true;
			}
		}
	}
	
	
	
	public static ConnectionManager getInstance() {
		return instance;
	}
	
	private ConnectionManager() {
	}
	
	private void acquireLocks( Context context ) 
	{
		// Falls back to the service stored by startSession; with neither present nothing is
		// acquired.
		if (null == context) context = service;
		if (null == context) return;
		
		boolean isConnected = false;
		try {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
			if (null != manager) {
				// Records only whether the mobile network is connected; a failure in the query
				// leaves it false.
				NetworkInfo info = manager.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
				if (null != info && info.isAvailable() && info.isConnected()) isConnected = true;
			}
		} catch( Exception ex ) {
			ex.printStackTrace();
		}

		try {
			// An existing lock that has been released is reacquired instead of a new one being
			// created.
			if ( null == wifiLock || !wifiLock.isHeld() ) {
				try {
					if ( null != wifiLock ) {
						wifiLock.acquire();
					} else {
						WifiManager wifi = (WifiManager)context.getSystemService( android.content.Context.WIFI_SERVICE);
						if (null != wifi) {
							int wifiFlags = 0;
							// the high performance mode exists from API level 12 on
							if (Build.VERSION.SDK_INT < 12) {
								wifiFlags = WifiManager.WIFI_MODE_FULL;
								wifiLock = wifi.createWifiLock( wifiFlags, "SFLWifiLock");
							} else {
								wifiFlags = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
								wifiLock = wifi.createWifiLock( wifiFlags, "PTPFileSvrWifiLock");
							}
							
							if (null != wifiLock) {
								// Without reference counting, the single release() in releaseLocks
								// frees the lock no matter how many times setTimeout re-acquired
								// it.
								wifiLock.setReferenceCounted(false);
								wifiLock.acquire();
							}
						}
					}
				} catch( Exception ex ) {
					
				}
			}
		} catch( Exception ex ) {
			
		}

		
		try {
			if ( null == wakeLock || !wakeLock.isHeld() ) {
				try {
					if ( null != wakeLock ) {
						wakeLock.acquire();
					} else {
						PowerManager pm = (PowerManager)context.getSystemService( android.content.Context.POWER_SERVICE);
						if (null != pm) {
							int wakeFlags = 0;
							if (isConnected) {
								// A partial wake lock keeps the CPU running while the screen may
								// turn off.
								wakeFlags = PowerManager.PARTIAL_WAKE_LOCK;
								wakeLock = pm.newWakeLock( wakeFlags, "PTPFileSvrWakeLock");
							} else {
								wakeFlags = PowerManager.PARTIAL_WAKE_LOCK;
								wakeLock = pm.newWakeLock( wakeFlags, "PTPFileSvrWakeLock");
							}
							if (null != wakeLock) {
								// Not reference counted, for the same reason as the wifi lock.
								wakeLock.setReferenceCounted(false);
								wakeLock.acquire();
							}
						}
					}
				} catch( Exception ex ) {
					
				}
			}
		} catch( Exception ex ) {
			
		}
		
		
	}

	
	public boolean checkNetwork(Context context) {
		return false;
	} 
	
	
	private boolean isGooglePlayAvailable() {
		
		if (null == service) return false;
		
		boolean result = false;
		// Zero is ConnectionResult.SUCCESS; any other status, or no service yet, counts as
		// unavailable.
		int intValue = GooglePlayServicesUtil.isGooglePlayServicesAvailable( service );
		if (0 == intValue) result = true;
		
		return result;
	}
	
	
	private void releaseLocks() 
	{
		try {
			if ( null != wifiLock && wifiLock.isHeld() ) {
				wifiLock.release();
			}
		} catch( Exception ex ) {
			
		}
		
		try {
			if ( null != wakeLock && wakeLock.isHeld() ) {
				wakeLock.release();
			}
		} catch( Exception ex ) {
			
		}
	}

	
	
	final void interruptThreads() {
		for (int i = 0; i < threads.size(); i++) {
			Thread thread = (Thread)threads.get(i);
			if (null == thread) continue;
			try {
				thread.interrupt();
			} catch( Exception ex ) {
				
			}
		}
	}
	
	/**
	 * All threads are interrupted before any join, so they wind down in parallel and a join does
	 * not wait on a thread that has not yet been told to stop.
	 */
	final void joinThreads() {
		
		for (int i = 0; i < threads.size(); i++) {
			Thread thread = (Thread)threads.get(i);
			if (null == thread) continue;
			try {
				thread.interrupt();
			} catch( Exception ex ) {
				
			}
		}
		for (int i = 0; i < threads.size(); i++) {
			Thread thread = (Thread)threads.get(i);
			if (null == thread) continue;
			try {
				thread.join();
			} catch( Exception ex ) {
				
			}
		}
			
	}

	/**
	 * Refreshes the idle clock and widens or resets the limit, then makes sure the locks are held.
	 * With updateOnly, a positive value only raises the limit: at 180000, a value of 60000 leaves
	 * it unchanged and 300000 raises it. A value of 0 resets the limit to 180000 unless updateOnly
	 * is set and the limit is already at least that. A negative value only refreshes the clock.
	 */
	public void setTimeout( Context context, int millis, boolean updateOnly ) 
	{
		synchronized( lockObject ) {
			lastWakeTime = NetUtil.currentMillis();
			if (millis > 0) {
				if (updateOnly && timeoutMillis >= millis) {
					
				} else {
					timeoutMillis = millis;
				}
			} else if (millis == 0) {
				if (!updateOnly || timeoutMillis < 180000 ) {
					timeoutMillis = 180000;
				}
			}
		}
		
		synchronized(lockObject) {
			acquireLocks( context );
		}
	}
	
	public void removeConnection( String key ) 
	{
		if (null != key) {
			synchronized(connections) {
				connections.remove(key);
			}
		}	
	}
	
	public void addConnection( StoredEntry entry ) 
	{
		// Entries are keyed by name, so a null or empty name cannot be stored.
		if (null == entry || null == entry.name || entry.name.isEmpty()) return;
		try {			
			synchronized(connections) {
			
				StoredEntry old = (StoredEntry)connections.get(entry.name);
				if (null != old) {
					// A replaced entry keeps the timestamp of the one it replaces.
					entry.timestamp = old.timestamp;
				}	
				connections.put( entry.name, entry );
			}
		} catch( Exception ex ) {
			
		}
	}
	
	public boolean startSession( Service pService, boolean forceReconnect ) 
	{
		ConnectionWorker callback = null;
		boolean result = false;
		
		long currentTime = NetUtil.currentMillis();

		// Marks activity and takes the wifi and wake locks before any check, even when the call
		// ends up starting nothing.
		setTimeout(pService,0,true);
		
		try {
			synchronized( workerLock ) {
				if (null != worker) {
					callback = worker;
					// A worker started less than 10000 ms ago, or one still alive, blocks a new
					// start. This matches the grace window in isRunning.
					if (currentTime - lastStartTime < 10000) {
						return result;
					}
					if (worker.isAlive()) {
						return result;
					}
				}
			}
		
		} finally {
			// Runs on every path, including the early returns, so an existing worker is always
			// asked to reconnect. forceReconnect picks the immediate variant.
			if (null != callback) {
				if (forceReconnect) {
					callback.requestImmediateReconnect();
				} else {
					callback.requestReconnect();
				}
			}
		}
		
		if (null != pService) {
			// Session credentials are wiped, so authenticate must run again before the ids are
			// usable; clearing token and userToken also forces the device and broker requests to
			// repeat.
			this.accountId = "";
			this.sessionId = "";
			this.serverKey = "";
			this.serverUrl = "";
			this.token = "";
			this.secret = "";
			this.authenticated = false;
			this.userToken = "";
			this.sessionFlags = 0;
			synchronized( workerLock ) {
				this.worker = null;
			}
			stopped = false;
			
			service = pService;

			// init must run before the notifier is used, because the stored password and user id
			// are copied into it right after.
			AppPrefs.getInstance().init(service);
			AppPrefs.getInstance().loadPersonalInfo();
			AppPrefs.getInstance().getNotifier().clearSession();
			
			AppPrefs.getInstance().getNotifier().setPassword(AppPrefs.getInstance().getPassword());
			AppPrefs.getInstance().getNotifier().setUserId(AppPrefs.getInstance().getUserId());

			MediaScanQueue.getInstance().start(service);
			
			// Set before the worker starts, so isRunning reports true during the first 10000 ms
			// even if the thread ends at once.
			lastStartTime = currentTime;
			
			synchronized( workerLock ) {
				this.worker = new ConnectionWorker( this, handler );
				this.worker.setDaemon(false);
				this.worker.start();			
			}
			
			System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver"); 

			keepAlive.start();
			
			result = true;
		}
		
		return result;
	}
	
	public StoredEntry[] getConnections()
	{
		StoredEntry[] result = null;
		synchronized(this.connections) {
			// toArray never returns null here; with an empty map, the zero-length template itself
			// is returned.
			result = (StoredEntry[])this.connections.values().toArray(EMPTY_ENTRIES);
			if (null == result) result = EMPTY_ENTRIES;
		}
		return result;
	}
	
	public void onSessionEnd()
	{
		
	}
	
	public boolean isOnline( Context context )
	{
		return (MediaUtils.isAnyNetworkAvailable( context ));
	}
	
	public void resetScheduler() 
	{
		scheduler.deactivate();
	}
	
	WifiChangeDetector scheduler = new WifiChangeDetector();
	NotificationManager notificationManager = null;

	/**
	 * True within 10000 ms of the last start or while the worker thread is alive; the same rule
	 * blocks repeated starts in startSession.
	 */
	public boolean isRunning() {
		boolean result = false;
		long currentTime = NetUtil.currentMillis();
		synchronized(workerLock) {
			if (null != worker) {
				if (currentTime - lastStartTime < 10000) {
					result = true;
				} else
				if (worker.isAlive()) {
					result = true;
				}
			}
		}
		return result;
	}
	
	public boolean stopSession() {
		// stopped is checked and set under stopLock, so repeated calls send the log-off only once
		// until startSession clears the flag. With no account id, no log-off is sent.
		synchronized(stopLock) {
			if (!stopped) {
				if (null != accountId && !accountId.isEmpty()) {
					Thread thread = new CloseSessionThread( this );
					thread.setDaemon(true);
					thread.start();
				}
			}
			stopped = true;
		}
		
		synchronized( workerLock ) {
			if (null != worker) {
				worker.interrupt();
			}
		}
		
		if (null != keepAlive) {
			keepAlive.stop();
		}
		
		MediaScanQueue.getInstance().stop();

		return true;
	}	
	

	/**
	 * Each queue is polled with a 1000 ms timeout until a poll comes back empty, so every queue
	 * adds about a second of waiting. An interrupt or a failing close ends that queue's loop and
	 * moves on to the next one.
	 */
	protected void drainQueues() {

		try {
			while(true) {
				NetworkSession session = (NetworkSession)pendingQueue.poll(1000, TimeUnit.MILLISECONDS );
				if (null == session) break;
				session.close();
			}
		} catch( Exception ex ) {
			
		}

		try {
			while(true) {
				NetworkSession session = (NetworkSession)sendQueue.poll(1000, TimeUnit.MILLISECONDS );
				if (null == session) break;
				session.close();
			}
		} catch( Exception ex ) {
			
		}

		
		try {
			while(true) {
				NetworkSession session = (NetworkSession)receiveQueue.poll(1000, TimeUnit.MILLISECONDS );
				if (null == session) break;
				session.close();
			}
		} catch( Exception ex ) {
		}

		ConnectionCache.getInstance().clear();
		
		// Forced release: the locks are dropped here whatever time remains on the idle limit.
		releaseIfIdle( service, true );
	}	
	
	/**
	 * Runs the login sequence over one channel: key request, seed, login, device id, push
	 * registration and broker address. The first non-success code is mapped through
	 * ResultCode.fromCode and returned. Any exception, including a missing or mistyped response,
	 * yields MRET_ERR_FAIL, and the channel is always released.
	 */
	protected ResultCode authenticate()
	{
		ResultCode result = ResultCode.MRET_ERR_FAIL;
		TransferChannel channel = new TransferChannel();
		boolean testNetwork = false;
		try {
			
			testNetwork = checkNetwork( service );
			
			long lastEvent = AppPrefs.getInstance().getNotifier().getLastEventId();
			
			
			long currentTime = NetUtil.currentMillis();
			
			
			String userId = AppPrefs.getInstance().getNotifier().getUserId();
			String sessionId = AppPrefs.getInstance().getNotifier().getSessionId();
			String password = "";

			channel.setRemoteAddress( AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort() );

			// A missing id, or one equal to the default user id, is rejected before any request is
			// sent.
			if (null == userId || userId.isEmpty() ||AppPrefs.getDefaultUserId().equals( userId ) ) {
				return ResultCode.MRET_ERR_INVALID_ID;
			}

			CancellableRequest cmd = null;
			// A stored event id of 0 or more is sent with the key request; a negative one selects
			// the variant without it.
			if (lastEvent >= 0) {
				cmd = new EncKeyRequest(channel, userId, lastEvent );
			} else {
				cmd = new EncKeyRequest(channel, userId );
			}
				
			cmd.setCancelChecker( listener );
			
			cmd.execute();
			NameFilter logCmdResponse = cmd.getResponse();

			// A response of another type supplies only its result code. A null response fails in
			// getResCode and ends in the catch.
			if (! (logCmdResponse instanceof PasswordKeyResponse )) {
				result = ResultCode.fromCode(((BaseResponse)logCmdResponse).getResCode());
				return result;
			}

			PasswordKeyResponse keyResponse = (PasswordKeyResponse)logCmdResponse;
			if (ResultCode.MRET_SUCCESS.getCode() != keyResponse.getResCode()) {
				result = ResultCode.fromCode(keyResponse.getResCode());
				return result;
			}

			String passwordKey = keyResponse.getEncKey();

			// The encryption key from the server decrypts the stored session id, and the hex
			// result is decoded to bytes. These become the access key and, below, the server key.
			String psswd = password = TextUtil.cryptTextWithKey( passwordKey, sessionId, false );

			byte[] bBasePass = TextUtil.fromHexString( psswd );
			password = new String( bBasePass );

			AppPrefs.getInstance().getNotifier().setAccessKey(password);

			boolean crypterChanged = false;
			// A non-empty last password is decrypted with the stored password and saved at once as
			// the new password.
			if (!keyResponse.getLastPw().isEmpty()) {
				sessionId = TextUtil.cryptTextWithKey( keyResponse.getLastPw(), AppPrefs.getInstance().getNotifier().getPassword(), false );
				AppPrefs.getInstance().getNotifier().setPassword(sessionId);
				AppPrefs.getInstance().getNotifier().save();
			}
			if (!keyResponse.getLastPwVer().isEmpty()) {
				// The version is decrypted with the password that may just have been replaced; a
				// non-numeric result is printed and ignored.
				String eventId = TextUtil.cryptTextWithKey( keyResponse.getLastPwVer(), AppPrefs.getInstance().getNotifier().getPassword(), false );
				if (null != eventId) {
					try {
						long value = Long.parseLong( eventId );
						AppPrefs.getInstance().getNotifier().setLastEventId(value);
						crypterChanged = true;
					} catch( Exception ex ) {
						ex.printStackTrace();
					}
				}
			}

			// Runs after the decrypted version, so a non-negative display version overrides it as
			// the last event id.
			if (keyResponse.getLastPwDispVer() >= 0) {
				AppPrefs.getInstance().getNotifier().setLastEventId( keyResponse.getLastPwDispVer() );
				crypterChanged = true;
			}

			if (crypterChanged) {
				AppPrefs.getInstance().getNotifier().save();
			}

			// Re-read from the notifier because the local variable was overwritten with the new
			// password above.
			sessionId = AppPrefs.getInstance().getNotifier().getSessionId();
			String serverKey = password;

			CancellableRequest cmd00 = new SeedRequest(channel);
			cmd00.setCancelChecker( listener );
			cmd00.execute();
			ValueResponse cmdResponse00 = (ValueResponse)cmd00.getResponse();
			if (ResultCode.MRET_SUCCESS.getCode() != cmdResponse00.getResCode()) {
				result = ResultCode.fromCode(cmdResponse00.getResCode());
				return result;
			}

			// The seed value, or an empty string, is sent with the login as its version string.
			String versionString = TextUtil.nonNullOrDefault(cmdResponse00.getStrValue(),"",false);


			CancellableRequest authCmd = new LoginCommand(channel, userId, sessionId, serverKey, true, null, versionString );
			authCmd.setCancelChecker( listener );
			authCmd.execute();

			AppStatusResponse authCmdResponse = (AppStatusResponse)authCmd.getResponse();
			if (ResultCode.MRET_SUCCESS.getCode() != authCmdResponse.getResCode()) {
				result = ResultCode.fromCode(authCmdResponse.getResCode());
				return result;
			}

			AppPrefs.getInstance().getNotifier().setMaxSize( authCmdResponse.getDevMsgCount() );

			// The ids are stored only after the login succeeds, and CloseSessionThread reads them
			// later for the log-off.
			accountId = userId;
			this.sessionId = sessionId;
			this.serverKey = serverKey;

			serverUrl = AppPrefs.getInstance().getNotifier().getServerUrl();

			// The device id request runs only while this manager has no token cached; startSession
			// clears it, so it runs once per start. The secret is the returned auth key decrypted
			// with the current password.
			if (null == token || token.isEmpty()) {
				authenticated = false;
				cmd = new GetUpidCommand(channel, AppPrefs.getInstance().getNotifier().getDeviceId(), AppPrefs.getInstance().getDeviceLabel(), AppPrefs.getInstance().getNotifier().getUserId());
				((GetUpidCommand)cmd).setMessenger(true);
				((GetUpidCommand)cmd).setMobileConnectable(true);
				cmd.setCancelChecker(listener);


				cmd.execute();
				AccountInfoResponse cmdResponse0 = (AccountInfoResponse)cmd.getResponse();

				if (ResultCode.MRET_SUCCESS.getCode() != cmdResponse0.getResCode()) {
					result = ResultCode.fromCode(cmdResponse0.getResCode());
					return result;
				}

				token =  cmdResponse0.getUpId();
				secret = TextUtil.cryptTextWithKey( cmdResponse0.getAuthKey(), AppPrefs.getInstance().getNotifier().getPassword(), false );

				AppPrefs.getInstance().getNotifier().setTokenAndSecret( token, secret );
			}

			// register the device for push messages
			if (!AppPrefs.getInstance().isDebugFlag() && null != service ) {
				try {
					String registrationId = AppPrefs.getInstance().getRegistrationId();
					Context pContext = service.getApplicationContext();

					// A new registration is requested only when none is stored and Play services
					// report success. A failure anywhere in this block is swallowed and does not
					// fail the login.
					if ((null == registrationId || registrationId.isEmpty()) && isGooglePlayAvailable()) {
						registrationId = GoogleCloudMessaging.getInstance(pContext).register("YOUR_GCM_SENDER_ID");
						if (null != registrationId && !registrationId.isEmpty()) {
							AppPrefs.getInstance().saveRegistrationId( registrationId );
						}
					}

					if (null != registrationId && !registrationId.isEmpty()) {
						try {
							PushSetup cmdR = new PushSetup(channel, AppPrefs.getInstance().getNotifier().getServerUrl(), registrationId, serverKey );
							cmdR.execute();
							BaseResponse regResp = (BaseResponse)cmdR.getResponse();
							if (ResultCode.MRET_SUCCESS.getCode() == regResp.getResCode()) {
								AppPrefs.getInstance().setDebugFlag(true);
							}
						} catch( Exception ex ) {
							ex.printStackTrace();
						}
					}
				} catch( Exception ex ) {

				}
			}

			// The broker request runs only while no user token is cached; the address field
			// becomes userToken and the port field becomes sessionFlags.
			if (null == userToken || userToken.isEmpty()) {
				CancellableRequest cmd0 = new BrokerCommand( channel );
				cmd0.setCancelChecker(listener);
				cmd0.execute();
				ServerAddressResponse cmdResponse0 = (ServerAddressResponse)cmd0.getResponse();

				if (ResultCode.MRET_SUCCESS.getCode() != cmdResponse0.getResCode()) {
					result = ResultCode.fromCode(cmdResponse0.getResCode());
					return result;
				}

				userToken =  cmdResponse0.getIpAddr();
				sessionFlags = cmdResponse0.getPort();
				AppPrefs.getInstance().getNotifier().setUserTokenAndFlags( userToken, sessionFlags );
			}


			result = ResultCode.MRET_SUCCESS;
		} catch( Exception ex ) {
			ex.printStackTrace();
			result = ResultCode.MRET_ERR_FAIL;
		} finally {
			
			channel.release();
			
			if (testNetwork) {
				onSessionEnd();
			}
		}
		return result;
	}

	
}
