/*
 * Bound service that hosts the file server: onCreate loads personal info if needed, connects the
 * client session to the message directory and creates the connection manager, and each start
 * command decides whether to start a server session. Callers keep the service in the foreground
 * through acquireForeground and releaseForeground, which share a counter under lock. When this app
 * is the notifier's owner, starts are not sticky and no session is started; otherwise a session is
 * started, flagged as alarm-driven when the intent asks for it, and the wifi lock is adjusted to
 * the current network state.
 */
package net.zenvalin.android.clnt.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import net.zenvalin.android.conn.ConnectionManager;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.ZenvaLinApplication;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.ClientSession;
import net.zenvalin.android.client.common.FileCacheManager;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.PTPFileSvrStub;
import net.zenvalin.android.client.view.SFLLaunchActivity;

public class SFLFileSvrService extends Service  {

	
	private Object lock = new Object();
	/**
	 * Count of acquireForeground calls not yet released; it is only changed while lock is held.
	 */
	private int foregroundCount=0;
	
	private final PTPFileSvrStub binder = new FileServiceBinder(this);
	
	
	
	public void acquireForeground(){
		try {
			synchronized (lock){
				if (foregroundCount<=0){
					
					
					
					// Up to Jelly Bean an empty Notification is used; newer levels show a titled
					// notification that opens the launch activity.
					if (Build.VERSION_CODES.JELLY_BEAN >= android.os.Build.VERSION.SDK_INT){
						
						startForeground(1055, new Notification());
					}	
					else{
						Intent	notificationIntent = new Intent(getApplicationContext(), SFLLaunchActivity.class);
						notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 1050, notificationIntent, 0);
	
					        String strMsg="ZenvaLin Running...";
					        Resources res =getResources();
					        if (res != null){
					        	strMsg=res.getString(R.string.sfilelinksvr_running);
					        }	
					        
					        NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext())
							.setContentTitle("ZenvaLin")
							.setStyle(new NotificationCompat.BigTextStyle()
					     	.bigText(strMsg))
							.setContentText(strMsg)
							.setDefaults(0)
							.setContentIntent(contentIntent)
							.setSmallIcon(R.drawable.device_access_zenvalin2);
					        
							if (res != null){
								// A failure to decode the large icon is ignored, so the
								// notification is still posted without it.
								try{
									Bitmap galIcon = BitmapFactory.decodeResource(res,
								                                         R.drawable.notification_zenvalin);
									b.setLargeIcon(galIcon);
								}
								catch (Exception ex){
									
								}	
								
							}	
							
							startForeground(1055,  b.build());
				   
				        
				        }	
			   
					     // Normalizes a negative count so the increment below yields 1 for the
					     // first holder.
					     foregroundCount=0; 
				}	
					 
				
				
				
				foregroundCount++;
			}
		}
		catch (Exception ex){
			// If building or starting the notification throws, the increment is skipped, so the
			// count is left unchanged.
			ex.printStackTrace();
		}
		
	}
	

	public void releaseForeground(){
		synchronized (lock){
			if (foregroundCount>0){
				foregroundCount--;
	
				if (foregroundCount <=0){
					// Only the last release removes the notification; releases made while the
					// count is already zero are ignored.
					stopForeground(true);
				}
			
			}	
		}	
	}
		
	
	
	
	
	
	
	
	public void stopFileServer(){
		
		ConnectionManager.getInstance().stopSession();
	}
	
	public boolean isServerRunning(){ 
		
		return ConnectionManager.getInstance().isRunning(); 
		
	}	
	
	
	public void resetSettings(){ 
		
		// Stops the server first, then blanks the notifier's name, address, type and timestamp,
		// saves them and clears the file cache.
		stopFileServer();
		
		AppPrefs.getInstance().getNotifier().setName("");
		AppPrefs.getInstance().getNotifier().setAddress("");
		AppPrefs.getInstance().getNotifier().setType(-1);
		AppPrefs.getInstance().getNotifier().setTimestamp(-1L);
		AppPrefs.getInstance().getNotifier().save();
		
		FileCacheManager.getInstance().clear();
	}
	
	
	
	@Override
	public IBinder onBind(Intent intent) {
		
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Personal info is loaded only when no user id is held yet.
		if (AppPrefs.getInstance().getUserId().isEmpty()){
			AppPrefs.getInstance().loadPersonalInfo();
		}	
		
		ClientSession.connect(AppPrefs.getInstance().getMsgDir(this).getAbsolutePath());
		
		// The result is discarded; the call only ensures the instance exists before the first
		// start command.
		ConnectionManager.getInstance();
		
		MediaUtils.setApplication(this.getApplication());
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		
	}
	
	
	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		// Default is sticky, so the system restarts the service after killing it.
		int retCode=Service.START_STICKY;
		
		// If this app is recorded as the notifier's owner, the service returns START_NOT_STICKY
		// and skips the server start entirely.
		if (AppPrefs.getAppName().equals(AppPrefs.getInstance().getNotifier().getOwner()))
		{	
			retCode=Service.START_NOT_STICKY;
		}
		else
		{	
			boolean alarmWake=false;
			String wakeModes = "";
			
			// A null intent, as in a sticky restart, or a missing WAKETYPE extra leaves alarmWake
			// false; only the value alarm, in any letter case, sets it.
			if (intent != null){
				wakeModes = intent.getStringExtra("WAKETYPE");
			}	
			if (wakeModes != null){
				if (wakeModes.compareToIgnoreCase("alarm")==0){
					alarmWake=true;
				}	
			}	
	    
			System.out.println("################SFLFileSvrService start FileServer : ");
			
			// alarmWake tells the connection manager whether this start came from an alarm.
			ConnectionManager.getInstance().startSession(this, alarmWake); 
		
			//wifilock handling
			Context ctxt = getApplicationContext();
			// The wifi lock is only managed when the application context is ZenvaLinApplication.
			if (ctxt instanceof ZenvaLinApplication){
				//hold the wifi lock only while wifi is available and mobile data is not
				if (!AppPrefs.getInstance().isOfflineMode() && AppPrefs.isFeatureEnabled())
					{
						try{
							ConnectivityManager cMgr =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
							if (cMgr != null){
								NetworkInfo mobileNet = cMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
								NetworkInfo wifiNet = cMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	
								// Example: wifi available and mobile unavailable acquires the
								// lock, while wifi and mobile both available releases it.
								if ((wifiNet != null) && wifiNet.isAvailable() && ((mobileNet == null) || !mobileNet.isAvailable())){
									((ZenvaLinApplication)ctxt).acquireWifiLock();
								}
								else{
									((ZenvaLinApplication)ctxt).releaseWifiLock();
								}
							}	
						}
						catch (Exception ex){ex.printStackTrace();}
					
						
					}	
				}
		}
		
		
		return retCode;
		
	}

	
	@Override
	public boolean onUnbind(Intent intent) {
		
		return super.onUnbind(intent);
	}

	
}
