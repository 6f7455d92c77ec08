/*
 * Process-wide hub of the client. onCreate loads AppPrefs, points the storage and database
 * singletons at private directories, opens the message sessions, fills the static appState and may
 * take a Wi-Fi lock. As the TransferHost, it forwards progress, completion, error and notice
 * callbacks to the current activity when that activity is a ReceiveUi. It keeps a stack of
 * background tasks linked to activities, and a set of sources needing the screen on whose changes
 * post refreshTask to the main handler. A transferring flag lets one cache-picture transfer run at
 * a time, and most getters read AppPrefs, several under more than one name.
 */
package net.zenvalin.android.clnt;

import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.ArchiveStore;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.ClientSession;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.ExternalStorage;
import net.zenvalin.android.client.common.FileCacheManager;
import net.zenvalin.android.client.common.FileInfoDatabaseManager;
import net.zenvalin.android.client.common.FileOwnerInfoDatabaseManager;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.InternalStorage;
import net.zenvalin.android.client.common.JobDatabaseManager;
import net.zenvalin.android.client.common.LoginSession;
import net.zenvalin.android.client.common.MediaPlayListDbManager;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.PayloadInfoStore;
import net.zenvalin.android.client.common.ProxyUrlManager;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.android.client.common.TaskStack;
import net.zenvalin.android.client.common.WaitSendDbManager;
import net.zenvalin.android.clnt.transfer.ReceiveUi;
import net.zenvalin.android.clnt.transfer.TransferHost;
import net.zenvalin.android.clnt.service.SFLBGService;
import net.zenvalin.android.client.view.SFLBaseActivity;
import net.zenvalin.android.client.view.SFLUserDevListActivity;
import net.zenvalin.android.response.DefaultConnectionSettings;
import net.zenvalin.http.HttpClient;
import net.zenvalin.http.HttpInputStream;

public class ZenvaLinApplication extends Application implements TransferHost {
    /**
     * Static, so every instance in the process shares it; onCreate fills its device id and names
     * while holding its monitor.
     */
    static final DefaultConnectionSettings appState = new DefaultConnectionSettings();
    // ---------------------------- fields -------------------------------//
    private Hashtable<String, Activity> activityByName = new Hashtable();
    /**
     * Stack of tasks in push order; getCurrentTask peeks the top, and popTask and
     * removeFromHistory take tasks off it and unlink their activities.
     */
    private TaskStack pageStack = new TaskStack();
    /**
     * Links each activity to the one task last pushed for it; a task replaced here by pushTask is
     * stopped but stays on pageStack.
     */
    private Hashtable<Activity, BackgroundTask> activityHistory = new Hashtable();
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * application, the main thread; refreshTask runs there.
     */
    private Handler mainHandler = new Handler();
    /**
     * In-memory copy of the launched preference: setKeepAwake writes both, and refreshKeepAwake
     * reloads it from AppPrefs.
     */
    private boolean keepAwake = false;
    private boolean initialized = false;
    private String defaultDeviceName = "My Phone";

    /**
     * Non-null only while a lock taken by acquireWifiLock is held; read and changed only under
     * wifiLockMutex.
     */
    private WifiManager.WifiLock wifiLock = null;
    private Object wifiLockMutex = new Object();

    private ShareMode shareMode = ShareMode.NORMAL;
    /**
     * Task that never does work, handed out by getDefaultCallback.
     */
    BackgroundTask defaultCallback = new DisabledTaskHandler(this);

    /**
     * Guards transferring, which installCacheFile and downloadToCache set on entry and clear in
     * finally; a second caller finding it set returns false at once instead of waiting.
     */
    Object transferLock = new Object();
    boolean transferring = false;
    /**
     * Set by setOffline and, at the end of onCreate, from the first-run preference.
     */
    private boolean offline = false;
    /**
     * Set by setCurrentActivity and returned by getContext, so every TransferHost callback goes to
     * whichever activity was set last; it may be null.
     */
    private Activity currentActivity = null;

    // Sources that currently need the screen kept on
    private HashSet<Object> head = new HashSet();

    /**
     * One shared instance; posting it again before it runs just repeats the keep-screen refresh.
     */
    private Runnable refreshTask = new ForegroundActivityRunnable(this);

    public static String getDefaultGroupName() {
        // Fixed group name; no preference is consulted.
        return "My Devices";
    }

    /**
     * @return Get the current device type
     */
    public String getLocalDeviceName() {
        // Reads the device type from AppPrefs for this context; onCreate stores it in appState as
        // the local device name.
        return AppPrefs.getDeviceType(this);
    }

    @Override
    public Context getContext() {
        // May be null before any activity is set, which each callback below checks for.
        Context context = getCurrentActivity();
        return context;
    }

    @Override
    public Handler getHandler() {
        // Callbacks meant for the UI run on the ReceiveUi activity's own handler when one is in
        // front; otherwise, including with no current activity, they run on mainHandler.
        Context context = getContext();
        Handler ret_val;
        if (null != context && context instanceof ReceiveUi) {
            ret_val = ((ReceiveUi) context).getHandler();
        } else {
            ret_val = mainHandler;
        }
        return ret_val;
    }

    public BackgroundTask getDefaultCallback() {
        return defaultCallback;
    }

    @Override
    public void notifyProgress(int progress, int maxValue, DownloadManager manager, long convId) {
        // Progress goes to onSendProgress; without a ReceiveUi in front the update is dropped, not
        // queued.
        Context context = getContext();
        if (null != context && context instanceof ReceiveUi) {
            ReceiveUi ui = (ReceiveUi) context;
            ui.onSendProgress(progress, maxValue, manager, convId);
        }
    }

    /**
     * releaseActivityTask - clean up activity's associated task.
     *
     * @param activity
     */
    public void releaseActivityTask(Activity activity) {
        // Only unlinks and stops the task; it stays on pageStack, so getCurrentTask can still
        // return it. A null activity, or one with no linked task, changes nothing.
        if (activity != null) {
            BackgroundTask oldTask = activityHistory.remove(activity);
            if (oldTask != null) {
                oldTask.stop();
            }
        }
    }

    /**
     * Push associated task onto stack and link it to the activity.
     *
     * @param activity
     * @param task
     */
    public void pushTask(Activity activity, BackgroundTask task) {
        // A null task is ignored. Any other task is pushed, but started only when linked to an
        // activity; with a null activity it is stopped at once. The new task starts before the
        // replaced one stops: with A linked to T1, pushTask(A, T2) leaves the stack ending T1, T2,
        // maps A to T2, starts T2, then stops T1.
        if (null != task) {
            pageStack.push(task);
            if (null != activity) {

                BackgroundTask oldTask = activityHistory.put(activity, task);
                task.start();
                if (null != oldTask) {
                    oldTask.stop();
                }
            } else {
                task.stop();
            }

        }
    }

    public void refreshActivity(Context context) {
        // Only SFLBaseActivity instances can hold the screen on; head is read under its own
        // monitor so a concurrent add or remove cannot interleave.
        if (null != context && context instanceof SFLBaseActivity) {
            synchronized (this.head) {
                // An empty set means no source needs the screen, so the hold is released; any
                // member keeps it acquired.
                if (head.isEmpty()) {
                    ((SFLBaseActivity) context).releaseKeepScreen();
                } else {
                    ((SFLBaseActivity) context).acquireKeepScreen();
                }
            }
        }
    }

    @Override
    public void handleMessage(Object source) {
        // Registers a source that needs the screen kept on; null is ignored.
        if (null != source) {
            synchronized (this.head) {
                boolean added = head.add(source);
                // A duplicate add returns false and posts nothing, since the state cannot change;
                // only the first add of a source schedules a refresh on the main thread.
                if (added) {
                    mainHandler.post(refreshTask);
                }
            }
        }
    }

    public void setDeviceName(String name) {
        if (name != null) {
            // The name is stored through setEncryptionKey, which getDeviceSecret reads back; null
            // leaves the stored value unchanged.
            AppPrefs.getInstance().setEncryptionKey(name);
        }
    }

    public void registerActivity(String key, Activity activity) {
        // Keeps one activity per key: a different activity already under the key is finished,
        // while registering the same instance again finishes nothing.
        if (key != null && activity != null) {
            Activity existing = activityByName.put(key, activity);
            if (existing != null && existing != activity) {
                existing.finish();
            }
        }
    }

    public void removeFromHistory(BackgroundTask task) {
        if (task != null) {
            // Only a task actually on pageStack is unlinked; the task is not stopped, and only the
            // first activity found mapped to it is removed from activityHistory.
            if (true == pageStack.remove(task)) {
                Activity useless = null;
                for (Map.Entry<Activity, BackgroundTask> entry : activityHistory.entrySet()) {
                    if (task == entry.getValue()) {
                        useless = entry.getKey();
                        break;
                    }
                }
                if (null != useless) {
                    IoUtils.reportMessage("################### removeFrHistory activity Removed : " + useless.getClass().toString());
                    activityHistory.remove(useless);
                }
            }
        }
    }

    public void setShareMode(ShareMode shareMode) {
        this.shareMode = null != shareMode ? shareMode : ShareMode.NORMAL; // null => NORMAL mode
    }

    public void setKeepAwake(boolean keepAwake) {
        // Persisted through setLaunched, the preference that refreshKeepAwake reads back.
        this.keepAwake = keepAwake;
        AppPrefs.getInstance().setLaunched(keepAwake);
    }


    /**
     * Installs srcFile as the cached user picture at getCacheFile's path, stamped with modifyDate.
     * A null srcFile deletes the cached picture and returns true; a missing source, or a date that
     * is null, empty or starts with 0000, returns false with nothing changed.
     */
    public boolean installCacheFile(File srcFile, String modifyDate) {
        boolean ret_val = false;
        if (srcFile == null) {
            File defaultFile = new File(AppPrefs.getInstance().getUserPicDir(this), getLoginId());
            if (defaultFile.exists()) {
                defaultFile.delete();
            }
            ret_val = true;
        } else if (!srcFile.exists()
                || modifyDate == null || modifyDate.isEmpty() || modifyDate.startsWith("0000")) {
            return ret_val;
        } else {
            // Single-flight: if another cache transfer is running, this call returns false without
            // waiting.
            synchronized (transferLock) {
                if (transferring) {
                    return ret_val;
                }
                transferring = true;
            }

            // Every return from here on passes through the finally below, which clears
            // transferring.
            try {
                File tmpFile = new File(AppPrefs.getInstance().getUserPicDir(this), getLoginId());
                long timestamp = TextUtil.parseCalendar(modifyDate, (TimeZone) null).getTimeInMillis();
                if (tmpFile.exists()) {
                    long fileStamp = tmpFile.lastModified();
                    // A cache at least as new as modifyDate is kept and srcFile is left in place;
                    // a newer stamp is pulled back to the date. Example: lastModified 1000 with
                    // timestamp 900 sets 900 and returns true, while 800 deletes the old file and
                    // goes on to install.
                    if (fileStamp >= timestamp) {
                        if (fileStamp > timestamp) {
                            tmpFile.setLastModified(timestamp);
                        }
                        return true;
                    }
                    tmpFile.delete();
                }
                // Rename is tried first, with copyFile used when it fails, since File.renameTo can
                // fail, for example across file systems. If both fail, the old cache is already
                // gone and false is returned.
                if (srcFile.renameTo(tmpFile) || ResultCode.MRET_SUCCESS == FileUtils.copyFile(srcFile, tmpFile)) {
                    // The date is parsed again here and gives the same value as timestamp.
                    tmpFile.setLastModified(TextUtil.parseCalendar(modifyDate, (TimeZone) null).getTimeInMillis());
                    // After a successful rename srcFile no longer exists; after a copy it is
                    // deleted, so the source is consumed either way.
                    if (srcFile.exists()) {
                        srcFile.delete();
                    }
                } else {
                    return ret_val;
                }
                ret_val = true;
            } finally {
                synchronized (transferLock) {
                    transferring = false;
                }

            }
        }
        return ret_val;
    }

    /**
     * Refreshes the cached user picture from url. A null url, or a null or empty date, returns
     * false; an empty url deletes the cache and returns true; otherwise the same up-to-date check
     * as installCacheFile decides whether to download.
     */
    public boolean downloadToCache(String url, String modifyDate) {
        boolean ret_val = false;
        if (url == null || modifyDate == null || modifyDate.isEmpty()) {
            return ret_val;
        } else {
            // Same single-flight guard as installCacheFile, sharing its flag, so the two methods
            // also exclude each other.
            synchronized (transferLock) {
                if (transferring) {
                    return ret_val;
                }
                transferring = true;
            }

            try {
                boolean doDownload = true;
                File cacheFile = new File(AppPrefs.getInstance().getUserPicDir(this), getLoginId());
                long timestamp = TextUtil.parseCalendar(modifyDate, (TimeZone) null).getTimeInMillis();
                // An empty URL drops the cache; otherwise check whether we are already up to date
                if (url.isEmpty()) {
                    cacheFile.delete();
                    doDownload = false;
                    ret_val = true;
                } else if (cacheFile.exists()) {
                    long fileStamp = cacheFile.lastModified();
                    // A cache not older than modifyDate means no download, and a newer stamp is
                    // set back to the date; ret_val stays false, so unlike installCacheFile this
                    // path returns false.
                    if (fileStamp >= timestamp) {
                        doDownload = false;
                        if (fileStamp > timestamp) {
                            cacheFile.setLastModified(timestamp);
                        }
                    }
                }
                // Else download to a temp file and then rename it
                if (doDownload) {
                    // Temporary file in the same directory, named by the current time in
                    // milliseconds, so a partial download never replaces the cache and the final
                    // rename stays within one directory.
                    File tmpFile = new File(AppPrefs.getInstance().getUserPicDir(this), String.valueOf(System.currentTimeMillis()));
                    // Download from URL
                    HttpClient client = new HttpClient(url, "UTF-8", "UTF-8");
                    // Download to new file
                    FileOutputStream fos = null;
                    HttpInputStream pis = null;
                    try {
                        fos = new FileOutputStream(tmpFile);
                        pis = client.requestResponse(10000);
                        // With no response stream, false is returned; the finally blocks still
                        // close the file stream and delete the empty temp file.
                        if (pis == null) {
                            return ret_val;
                        } else {
                            long total = pis.getContentLength();
                            long nowlen = 0;
                            // With no positive content length, nothing is read and the cache is
                            // left as it was, yet ret_val still becomes true below.
                            if (0 < total) {
                                pis.setReadTimeout(20 * 1000);
                                byte[] buff = new byte[1024];
                                while (nowlen < total) {
                                    // Reads at most the bytes still expected, capped by the
                                    // 1024-byte buffer: a total of 2500 is read as 1024, 1024 and
                                    // 452.
                                    int readed = pis.read(buff, 0, (int) Math.min(total - nowlen, buff.length));
                                    if (readed > 0) {
                                        fos.write(buff, 0, readed);
                                        nowlen += readed;
                                    } else {
                                        break;
                                    }
                                }
                                // The cache is replaced only by a complete download; the old file
                                // is deleted first, as renameTo may not overwrite an existing
                                // file.
                                if (nowlen >= total) {
                                    // Now rename to real cache file
                                    if (cacheFile != null) {
                                        if (cacheFile.exists()) {
                                            cacheFile.delete();
                                        }
                                        if (tmpFile.renameTo(cacheFile)) {
                                            // Clearing tmpFile keeps the finally block from
                                            // deleting the file that is now the cache; if the
                                            // rename fails, the temp file is deleted and the old
                                            // cache is already gone.
                                            tmpFile = null;
                                            cacheFile.setLastModified(timestamp);
                                        }
                                    }
                                }
                            }
                            ret_val = true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return ret_val;
                    } finally {
                        // Close errors are ignored so the temp file is still deleted.
                        if (pis != null) {
                            try {
                                pis.close();
                            } catch (Exception x) {
                            }
                        }
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (Exception x) {
                            }
                        }
                        if (tmpFile != null) {
                            tmpFile.delete();
                        }
                    }

                }
            } finally {
                // Runs on every path after the flag was set, including the early returns inside
                // the download block.
                synchronized (transferLock) {
                    transferring = false;
                }

            }
        }
        return ret_val;
    }


    public String getPathFor(String defaultShortName) {
        // Returns AppPrefs.getDeviceId for the given name, the same call onCreate makes with the
        // user id to fill appState.
        return AppPrefs.getDeviceId(this, defaultShortName);
    }

    public void markInitialized() {
        // Only sets the flag that isInitialized returns.
        initialized = true;
    }

    @Override
    public void notifyComplete(int progress, int maxValue, DownloadManager manager, long convId) {
        // Completion goes to onRecvProgress of a ReceiveUi in front; otherwise it is dropped.
        Context context = getContext();
        if (null != context && context instanceof ReceiveUi) {
            ReceiveUi ui = (ReceiveUi) context;
            ui.onRecvProgress(progress, maxValue, manager, convId);
        }
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    @Override
    public void postResult(Object source) {
        // Counterpart of handleMessage: removes the source and, once no source is left, posts a
        // refresh so the hold is released. It posts whenever the set ends up empty, even if the
        // source was not in it.
        if (null != source) {
            synchronized (this.head) {
                head.remove(source);
                if (head.isEmpty()) {
                    mainHandler.post(refreshTask);
                }
            }
        }
    }

    public void unregisterActivity(String key, Activity activity) {
        // A null key does nothing, and a null activity removes the key unconditionally. Otherwise
        // the entry is removed only if it holds this same instance, so an activity already
        // replaced through registerActivity cannot remove its successor. Example: after B replaced
        // A under key x, unregisterActivity(x, A) leaves B.
        if (key != null) {
            if (activity == null) {
                activityByName.remove(key);
            } else {
                Activity existing = activityByName.get(key);
                if (activity == existing) {
                    activityByName.remove(key);
                }
            }
        }
    }

    @Override
    public void showNotice(String fromId, String payload) {
        // Messages go to showMessage of a ReceiveUi in front and are dropped otherwise.
        Context context = getContext();
        if (null != context && context instanceof ReceiveUi) {
            ReceiveUi ui = (ReceiveUi) context;
            ui.showMessage(fromId, payload);
        }
    }

    public boolean resolveKeepAwake(boolean keepAwake) {
        // A false request returns the stored flag unchanged. A true request with the flag already
        // true returns true. A true request with the flag false reloads it from the launched
        // preference and returns that, so the result can still be false.
        boolean retval = false;
        if (!keepAwake) {
            retval = this.keepAwake;
        } else if (this.keepAwake) {
            retval = keepAwake;
        } else {
            refreshKeepAwake();
            retval = this.keepAwake;
        }
        return retval;
    }

    @Override
    public void notifyError(int progress, int maxValue, DownloadManager manager, long convId) {

        // Errors reach onDone of a ReceiveUi in front; without one they are dropped.
        Context context = getContext();
        if (null != context && context instanceof ReceiveUi) {
            ReceiveUi ui = (ReceiveUi) context;
            ui.onDone(progress, maxValue, manager, convId);
        }
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    // ======================== properties ================================//
    public boolean isInitialized() {
        return initialized;
    }

    //-------------- wifi management for data connection ---------------------//
    public void acquireWifiLock() {
        // Idempotent: a lock already held is kept and no new one is created. The lock is not
        // reference-counted, so a single release frees it; exceptions from the system service are
        // ignored.
        synchronized (wifiLockMutex) {
            try {
                if (wifiLock == null) {
                    WifiManager wifiManager = (WifiManager) ZenvaLinApplication.this.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        wifiLock = wifiManager.createWifiLock("PTPConncetionWifiLock1");
                        if (wifiLock != null) {
                            wifiLock.setReferenceCounted(false);
                            wifiLock.acquire();
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    public void releaseWifiLock() {
        // Releases and forgets the lock so a later acquireWifiLock creates a new one; with no lock
        // held it does nothing.
        synchronized (wifiLockMutex) {
            try {
                if (wifiLock != null) {
                    wifiLock.release();
                    wifiLock = null;
                }
            } catch (Exception ex) {
            }
        }
    }

    public void refreshKeepAwake() {
        // A null preference leaves keepAwake unchanged.
        Boolean launched = AppPrefs.getInstance().getLaunched();
        if (null != launched) {
            this.keepAwake = launched;
        }
    }

    public BackgroundTask getDeviceListTask() {
        // Delegates to the static task kept by SFLUserDevListActivity; pageStack is not consulted.
        return SFLUserDevListActivity.getDeviceListTask();
    }

    public BackgroundTask getCurrentTask() {
        // Top of pageStack, left in place.
        return pageStack.peek();
    }

    public BackgroundTask popTask() {
        // Pops the top task and unlinks the first activity found mapped to it; the task is
        // returned without being stopped.
        BackgroundTask ret_val = pageStack.pop();
        if (null != ret_val) {
            Activity activity = null;
            for (Map.Entry<Activity, BackgroundTask> entry : activityHistory.entrySet()) {
                if (ret_val == entry.getValue()) {
                    activity = entry.getKey();
                    break;
                }
            }
            if (null != activity) {
                IoUtils.reportMessage("################### popFrHistory activity Removed : " + activity.getClass().toString());
                activityHistory.remove(activity);
            }
        }

        return ret_val;
    }

    public void clearTasks() {
        // Drops every task and link without calling stop on any of them.
        pageStack.clear();
        activityHistory.clear();
    }

    public boolean shouldShowDeviceList() {
        boolean displayList = false;
        // True only with no lock key and at least two logouts: a count of 1 gives false, 2 gives
        // true.
        if (!AppPrefs.getInstance().hasLockKey()) {
            if (1 < AppPrefs.getInstance().getLogoutCount()) {
                displayList = true;
            }
        }
        return displayList;
    }


    public boolean isOffline() {
        return offline;
    }

    public File getCacheFile() {
        // The same path that both cache methods write: the user picture dir plus getLoginId.
        return new File(AppPrefs.getInstance().getUserPicDir(this), getLoginId());
    }

    /**
     * @return the current application state
     */
    public DefaultConnectionSettings getAppState() {
        return appState;
    }

    public String getDeviceKey() {
        // Returns the broker address, the same value as getBrokerAddress.
        return AppPrefs.getInstance().getBrokerAddress();
    }

    public int getPortNumber() {
        // Same value as getBrokerPort.
        return AppPrefs.getInstance().getBrokerPort();
    }

    public String getAuthToken() {
        // Returns the account center host, the same value as getServerHost.
        return AppPrefs.getInstance().getAcenterHost();
    }

    public int getRetryCount() {
        // Returns the account center port, the same value as getServerPort.
        return AppPrefs.getInstance().getAcenterPort();
    }

    public boolean isAutoSync() {
        // Returns the legacy-mode flag from AppPrefs.
        return AppPrefs.getInstance().isLegacyMode();
    }

    /** Whether an interrupted download goes on from where it stopped. */
    public boolean isResumeEnabled() {
        // Same flag as isAutoSync, so the two always agree.
        return isAutoSync();
    }

    // The account values under the names the screens use.

    public String getLoginId() {
        // The user id; it also names the cached picture file and, in onCreate, the per-user
        // download directory.
        return AppPrefs.getInstance().getUserId();
    }

    public String getUserName() {
        // Same user id as getLoginId.
        return AppPrefs.getInstance().getUserId();
    }

    public String getAccountId() {
        // Same user id as getLoginId.
        return AppPrefs.getInstance().getUserId();
    }

    /** Key of the cached device session of the signed-in user. */
    public String getSessionKey() {
        // Same user id as getLoginId.
        return AppPrefs.getInstance().getUserId();
    }

    public String getPassword() {
        return AppPrefs.getInstance().getPassword();
    }

    public String getLoginKey() {
        // The encryption key preference, which setDeviceName writes; onCreate loads per-user data
        // only when it is non-empty.
        return AppPrefs.getInstance().getEncryptionKey();
    }

    public String getAccountToken() {
        // Same value as getLoginKey.
        return AppPrefs.getInstance().getEncryptionKey();
    }

    public String getDeviceSecret() {
        // Same value as getLoginKey.
        return AppPrefs.getInstance().getEncryptionKey();
    }

    public String getDeviceTokenKey() {
        // Same value as getLoginKey.
        return AppPrefs.getInstance().getEncryptionKey();
    }

    /** The account center. */
    public String getServerHost() {
        return AppPrefs.getInstance().getAcenterHost();
    }

    public int getServerPort() {
        // Account center port, paired with getServerHost.
        return AppPrefs.getInstance().getAcenterPort();
    }

    /** The broker, which relays the data of the devices. */
    public String getBrokerAddress() {
        return AppPrefs.getInstance().getBrokerAddress();
    }

    public int getBrokerPort() {
        return AppPrefs.getInstance().getBrokerPort();
    }

    public String getRelayHost() {
        // Same account center host as getServerHost.
        return AppPrefs.getInstance().getAcenterHost();
    }

    public int getRelayPort() {
        // Same account center port as getServerPort.
        return AppPrefs.getInstance().getAcenterPort();
    }

    public String getDataHost() {
        // Same account center host as getServerHost.
        return AppPrefs.getInstance().getAcenterHost();
    }

    public int getDataPort() {
        // Same account center port as getServerPort.
        return AppPrefs.getInstance().getAcenterPort();
    }

    // --------------------------- mutators/accesors -----------------------------------//

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void openDeviceList() {
        // Does nothing with no current activity. CLEAR_TOP brings an existing device-list activity
        // in the task forward, finishing activities above it, instead of stacking a new one.
        if (null != currentActivity) {
            Intent intent = new Intent(currentActivity, SFLUserDevListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            currentActivity.startActivity(intent);
        }
    }

    public String getPhoneName() {
        // Device name from AppPrefs; onCreate copies it into appState and falls back to
        // defaultDeviceName when it is empty.
        return AppPrefs.getDeviceName(this);
    }

    // ---------------------- Application methods ---------------------------//
    @Override
    public void onCreate() {
        // AppPrefs must be initialised and its personal info loaded before anything below reads
        // it, since the locale, encryption key, user id and directories all come from it.
        super.onCreate();

        // Make early initialization of objects using application space such as AppPrefs

        // Attempt to load personal info from memory.
        AppPrefs.getInstance().init(this);
        AppPrefs.getInstance().loadPersonalInfo();

        PayloadInfoStore.getInstance().setContext(this);
        PayloadInfoStore.getInstance().loadPayloadInfo();

        // Change locale if specified, to override device default
        Locale locale = AppPrefs.getInstance().getLocale();
        // A saved locale overrides the device default for this application's resources; with none,
        // the system configuration is kept.
        if (null != locale) {
            Resources rsc = getResources();

            if (null != rsc) {
                Configuration config = new Configuration();
                config.locale = locale;
                rsc.updateConfiguration(config, rsc.getDisplayMetrics());
            }
        }

        // Per-user data is set up only when the encryption key is non-empty.
        if (!AppPrefs.getInstance().getEncryptionKey().isEmpty()) {
            // Load download subfolder
            String subPath = AppPrefs.getInstance().getUserId();
            // An empty user id falls back to the shared db directory name; getDir creates the
            // directory when it is missing.
            subPath = TextUtil.defaultIfEmpty(subPath, "db");
            DownloadManager.getInstance().setBaseDir(getDir(subPath, MODE_PRIVATE));
            AppPrefs.getInstance().loadValueMap();
        }

        // Most stores share the one private db directory; the two near-device task stores get
        // their own.
        ArchiveStore.getInstance().setDirectory(getDir("db", MODE_PRIVATE));
        InternalStorage.getInstance().setBaseDir(getDir("near_dev_filerecv_task_db", MODE_PRIVATE));
        ExternalStorage.getInstance().setBaseDir(getDir("near_dev_filesend_task_db", MODE_PRIVATE));

        StorageLocations.getInstance().setBaseDirectory(getDir("db", MODE_PRIVATE));

        FileInfoDatabaseManager.getInstance().setDirectory(getDir("db", MODE_PRIVATE));
        MediaPlayListDbManager.getInstance().setRootDir(getDir("db", MODE_PRIVATE));

        FileCacheManager.getInstance().setCacheDir(getDir("db", MODE_PRIVATE));
        WaitSendDbManager.getInstance().setDirectory(getDir("db", MODE_PRIVATE));
        FileOwnerInfoDatabaseManager.getInstance().setDirectory(getDir("db", MODE_PRIVATE));
        JobDatabaseManager.getInstance().setDirectory(getDir("db", MODE_PRIVATE));

        // The message sessions are rooted at the receive and send message directories, given as
        // absolute paths.
        ClientSession.connect(AppPrefs.getInstance().getMsgDir(this).getAbsolutePath());
        LoginSession.login(AppPrefs.getInstance().getSendMsgDir(this).getAbsolutePath());

        ProxyUrlManager.getInstance().setRootDir(AppPrefs.getInstance().getTmpDir(this));
        MediaUtils.setApplication(this);

        final Intent service = new Intent(this, SFLBGService.class);

        // Locks the static appState while filling it.
        synchronized (appState) {
            getResources();
            // The device id is set only when empty, so an id already held by the static appState
            // is kept.
            if (appState.getDeviceId().isEmpty()) {
                String deviceId = AppPrefs.getDeviceId(this, AppPrefs.getInstance().getUserId());
                appState.setDeviceId(deviceId);
            }
            appState.getDeviceId().isEmpty();

            // Device name from getPhoneName, falling back to defaultDeviceName when empty; the
            // display name copies the result.
            appState.setDeviceName(getPhoneName());
            if (appState.getDeviceName().isEmpty()) {
                appState.setDeviceName(defaultDeviceName);
            }
            appState.setDispName(appState.getDeviceName());
            // Next line specifies the local device type
            appState.setLocalDeviceName(getLocalDeviceName());
        }
        //-----------------handle wifi lock to ensure network connection-------------//
        if (!AppPrefs.getInstance().isOfflineMode() && AppPrefs.isFeatureEnabled()) {
            // The lock is taken only when offline mode is off and the feature is enabled, and only
            // on Wi-Fi with no mobile network available; any error from the connectivity service
            // is printed and startup continues.
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo wiFiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (wiFiNetworkInfo != null && wiFiNetworkInfo.isAvailable()) {
                        if (mobileNetworkInfo == null || mobileNetworkInfo.isAvailable() == false) {
                            //wifi connection
                            acquireWifiLock();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Runs last, so the offline flag reflects the first-run preference whatever the steps
        // above did.
        offline = AppPrefs.getInstance().isFirstRun();
    }

    @Override
    public void onLowMemory() {
        // Frees the proxy cache and the session pool when the system is low on memory.
        super.onLowMemory();
        ProxyUrlManager.getInstance().cleanup();
        SessionPoolRegistry.getInstance().clear();
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, not on production devices, so this
        // cleanup cannot be relied on there.
        super.onTerminate();
        final Intent service = new Intent(this, SFLBGService.class);
        this.stopService(service);

        NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != nm) {
            // Cancels the notification whose id is AppPrefs.getProtocolVersion.
            nm.cancel(AppPrefs.getProtocolVersion());
        }
    }
}
