/*
 * Bound background service that owns the music player session and keeps the process in the
 * foreground while long-running work reports progress. Progress listeners call onProgress and
 * onFinished in pairs, and a counter guarded by foregroundLock shows the foreground notification
 * on the first outstanding call and removes it when the count returns to zero. onCreate builds the
 * session and loads cached settings, onStartCommand starts the shared queues and managers once,
 * and onDestroy stops them, releases the session and clears any foreground state.
 */
package net.zenvalin.android.clnt.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.ProgressListener;
import net.zenvalin.android.client.common.ProxyUrlManager;
import net.zenvalin.android.client.common.MediaScanQueue;
import net.zenvalin.android.clnt.transfer.TransferQueue;
import net.zenvalin.android.client.view.SFLLaunchActivity;

public class SFLBGService extends Service implements ProgressListener  {

	private final IBinder binder = new ServiceBinder(this);
	private MusicPlayer session = null;
	boolean stopping = false;
	Handler handler = new Handler();
	boolean initialized = false;
	boolean  restarting=false;
	
	private Object foregroundLock = new Object();
	/**
	 * Number of onProgress calls not yet matched by onFinished; it is only read or written while
	 * foregroundLock is held.
	 */
	private int foregroundCount=0;
	
	@Override
	public void onFinished(){
		synchronized (foregroundLock){
			if (foregroundCount>0){
				foregroundCount-- ;
				if (foregroundCount<=0){
					// Foreground is dropped only when the last outstanding call finishes;
					// onFinished calls made while the count is already zero are ignored.
					stopForeground(true);
				}	
			}	
		}
	}
	

	@Override
	public void onProgress(int msgId) {
		//show a foreground notification; each call is balanced by a later onFinished call
		try {
			// Non-positive message ids are skipped entirely, leaving the counter unchanged.
			if (msgId >0){
				synchronized (foregroundLock){
					if (foregroundCount<=0){
						// On SDK levels up to Jelly Bean an empty Notification is used; newer
						// levels get a built notification that opens the launch activity.
						if (Build.VERSION_CODES.JELLY_BEAN >= android.os.Build.VERSION.SDK_INT)
						{
							startForeground(1065, new Notification());
						}	
						else
						{	
							Intent	notificationIntent = new Intent(getApplicationContext(), SFLLaunchActivity.class);
							notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 1060, notificationIntent, 0);
		
					        String strMsg="File transferring...";
					        Resources res = getResources();
					        if (res != null){
					        	// The progress message id doubles as the string resource shown in
					        	// the notification.
					        	strMsg = res.getString(msgId);
					        }	
					   	
					        NotificationCompat.Builder n = new  NotificationCompat.Builder(getApplicationContext())
							.setContentTitle("ZenvaLin")
							.setStyle(new NotificationCompat.BigTextStyle()
					     	.bigText(strMsg))
							.setContentText(strMsg)
							.setDefaults(0)
							.setContentIntent(contentIntent)
							.setSmallIcon(R.drawable.device_access_zenvalin2);
							
					        
							startForeground(1065,  n.build());
						}	
						
						// Resets a negative count before the increment below, so the first call
						// after reaching zero always leaves the count at 1.
						foregroundCount=0; 
					}
					foregroundCount++;
				}	
			}
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}	
	
	
	
	public void startSession(boolean loadCache){
			
			if (session==null){
			
				session=new MusicPlayer();
				session.initPlayer(getApplicationContext());
			
			}
			
			if (session != null){
				
				// Settings and cache pruning start only when a cache load is requested or the
				// playlist is empty; for example startSession(false) with 3 queued items does
				// nothing further.
				if (loadCache || (session.getPlaylistSize() <=0)){
					if (session != null){    
						if (loadCache)
						{	
							session.clearPlaylist(false);  
						}  
			   
						session.loadSettings(); 
						session.startCachePruner();
					}	
				}	
			}	
		
	}
	
	public void stopSession(){
		if (session != null){
			session.release();
			// Cleared so a later startSession builds a fresh player.
			session=null;
		}
		
	}
	
	
	public MusicPlayer getSession(){
		
		return session;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		
		return binder;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		startSession(true);
		
	}
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		TransferQueue.getInstance().shutdown();
		ProxyUrlManager.getInstance().stop();
		DownloadManager.stop();
		MediaScanQueue.getInstance().stop();
		if (session != null){
			session.refreshNotification();	
			
			session.release();
			
		}
		
		synchronized (foregroundLock){
			if (foregroundCount>0){
				 // Reset here rather than decremented, so any late onFinished calls find the count
				 // at zero and do nothing.
				 foregroundCount = 0; 
				 stopForeground(true);		
			}
		}	
		
		// Lets a later onStartCommand start the queues and managers again.
		initialized=false;
	}
	
	@Override
	public void onLowMemory() {
		
		
		
		if (session != null){
			session.saveSettings();	
		}
		
		
	}
	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		// Guard so repeated start commands do not start the queues and managers a second time.
		if (!initialized){
			MediaScanQueue.getInstance().start(this);
			TransferQueue.getInstance().start(this);
			ProxyUrlManager.getInstance().start(this);
			DownloadManager.initialize(this);
			initialized=true;
		}
				
		// The system will not recreate this service on its own if it is killed.
		return START_NOT_STICKY;
	}

	
	@Override
	public boolean onUnbind(Intent intent) {
		 if (session != null) {
	            // Detaches the player's listener when the last client unbinds.
	            session.setListener(null);
	     }
		 
		return super.onUnbind(intent);
	}

	
}
