/*
 * Abstract activity base that the app's screens extend to share dialog handling, background
 * request startup, Wi-Fi and wake locks, keep-screen-on tracking and external storage permission
 * checks. Request, progress and alert dialogs go through the activity-managed
 * showDialog/dismissDialog path. The show methods store text and listeners in fields and set a
 * showing flag, onCreateDialog builds each dialog once and caches it, and onPrepareDialog copies
 * the stored fields into it before each display. Transfer callbacks from ReceiveUi are not handled
 * in place; they are posted as runnables to the Handler created with the activity. onCreate
 * creates the subclass's request and, when shouldAutoBind allows, pushes it as an application
 * task; startRequest later walks the application's task stack until one task starts.
 */
package net.zenvalin.android.client.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.archive.FileHandler;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.ZenvaLinApplication;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.OpenDocumentTreeDialog;
import net.zenvalin.android.client.common.RequestDialog;
import net.zenvalin.android.client.common.SafFileHandler;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.android.clnt.transfer.ReceiveUi;

public abstract class SFLBaseActivity extends AppCompatActivity implements ReceiveUi
{
    //dialog ids used with showDialog / dismissDialog
    private static final int ALERT_DLG = 1;
    private static final int REQ_DLG = 2;
    private static final int PROGRESS_DLG = 3;

    //reasons for keeping the screen on
    private static final int SCREENFLAG_VIEWMEDIA = 0;
    /**
     * Both values index keepScreenFlags, so each must stay below that array's length;
     * clearKeepScreenFlag and setKeepScreenFlag ignore any index outside it.
     */
    private static final int SCREENFLAG_FETCH = 1;

    //request code of the external storage access request
    private static final int EXTERNAL_ACCESS_REQUEST_CODE = 7001;

    /**
     * Built on first use by onCreateDialog and reused for every later REQ_DLG display; it stays
     * null until the request dialog has been shown once.
     */
    private RequestDialog			requestDialog		= null;
    /**
     * Same lazy caching for PROGRESS_DLG; setProgressTitle, setProgressMax and setProgressValue do
     * nothing while this is null.
     */
    private ProgressDialog			progressDialog		= null;

    /**
     * Read by onPrepareDialog for the request dialog: non-null makes the dialog cancelable with
     * this listener, and null makes it non-cancelable. showRequestDialog sets it to null and
     * showCancelableRequest sets it to its argument.
     */
    private DialogInterface.OnCancelListener cancelListener = null;
    /**
     * Plays the same role for the progress dialog and is set by showProgressDialog.
     */
    private DialogInterface.OnCancelListener progressCancelListener = null;

    private AlertDialog             alertDialog     = null;
    /**
     * Each showing flag turns a repeated show call into a no-op until the matching dismiss resets
     * it, so the same dialog id is never shown twice at once through these methods.
     */
    boolean alertShowing = false;
    private boolean requestShowing = false;
    private boolean progressShowing = false;
    /**
     * Holds the last mode passed to showAlertFull; it is -1 until an alert has been shown.
     */
    int alertMode = -1;
    /**
     * Set in onPause and cleared in onResume; while it is true, showRequestDialog and
     * showCancelableRequest do nothing.
     */
    private boolean paused = false;
    /**
     * Holds the tag registered in onCreate so that onDestroy unregisters under the same value.
     */
    private String currentTag = null;

    /**
     * Created while the activity is being constructed, so it is bound to that thread's looper.
     * Progress callbacks, messages and the request timeout all run through it.
     */
    private Handler handler = new Handler();
    /**
     * primaryRequest is the task returned by createRequest in onCreate. activeRequest is the task
     * most recently handed to execute by startRequest.
     */
    BackgroundTask primaryRequest = null;
    BackgroundTask activeRequest = null;

    //this makes sure dialogs are not leaking
    private ArrayList dialogs = new ArrayList();

    /**
     * Every acquire and release of wifiLock and wakeLock in this class synchronizes on this one
     * monitor.
     */
    private Object wifiLockMonitor = new Object();
    private WifiManager.WifiLock wifiLock = null;
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Guards lazy creation of contextHelper in getContextHelper and its replacement in
     * onActivityResult.
     */
    private Object stateLock = new Object();
    private FileHandler contextHelper = null;

    /**
     * Created by the first showOptionsMenu call, together with its anchor view, and reused
     * afterwards.
     */
    private android.support.v7.widget.PopupMenu popupMenu = null;
    boolean popupShown = false;
    /**
     * Alert contents captured by showAlertFull and applied to the cached AlertDialog in
     * onPrepareDialog; a null button text hides that button.
     */
    private String alertTitle = "";
    private String alertMessage = "";
    private boolean alertCancelable = false;
    private String positiveText = null;
    private String neutralText = null;
    private String negativeText = null;
    /**
     * Text for the request dialog. When it is null, onPrepareDialog falls back to the requesting
     * string.
     */
    private String requestMessage = null;

    //one keep-screen-on request per reason
    private boolean[] keepScreenFlags = new boolean[5];

    //runs when the request dialog times out
    Runnable timeoutRunnable = new ActivityRunnable(this);
    /**
     * checkExternalPermission resets this to false just before it opens the permission dialog.
     */
    boolean permissionPending = false;

    /**
     * Blocks a second launch of the message list; onResume and onPause clear it so the button
     * works again.
     */
    private boolean msgAlarmClicked	= false;
    /**
     * Cached result of the msgalarmbtn lookup in setMsgAlarmCount.
     */
    private Button msgAlarmButton = null;
    /**
     * Set when startRequest begins work. This class clears it only when no task could be started,
     * so further startRequest calls do nothing while a started request is outstanding.
     */
    boolean requesting = false;

    /**
     * Subclasses return false to skip the lock-screen check in onResume.
     */
    protected boolean allowsLockScreen()
    {
        return true;
    }

    //called whenever on create is called ...
    private void registerTag(String tag)
    {
        // The tag is stored before registering so that onDestroy can unregister with the same
        // value, including the null that the default getScreenTag returns.
        this.currentTag = tag;
        getApp().registerActivity(tag, this);
    }

    private boolean isRequestRunning()
    {
        return (this.activeRequest != null) && this.activeRequest.isRunning();
    }

    /**
     * Asks the active request to cancel; true when it accepted the cancel.
     */
    boolean cancelPendingRequest()
    {
        // Reads the field once into a local so that the null check and the isReady call see the
        // same task, even if activeRequest is replaced meanwhile. The result is that task's
        // isReady, or false when there is no task.
        BackgroundTask task = this.activeRequest;
        return (task != null) && task.isReady();
    }

    private void showCancelableRequestDialog()
    {
        // The request dialog becomes cancelable, with a ProgressCancelListener bound to this
        // activity receiving the cancel.
        this.showCancelableRequest(new ProgressCancelListener(this));
    }

    void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        // The window token comes from the focused view, so nothing is hidden when no view has
        // focus.
        if (view != null)
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public Context getActivityContext()
    {
        // Returns whatever the application records as its current activity, which is not
        // necessarily this instance.
        return getApp().getCurrentActivity();
    }

    protected FileHandler getContextHelper()
    {
        // Creating under stateLock gives concurrent callers a single SafFileHandler;
        // onActivityResult replaces it under the same lock after a new tree permission is granted.
        synchronized (this.stateLock)
        {
            if (null == this.contextHelper)
            {
                this.contextHelper = new SafFileHandler(this, null);
            }

            return this.contextHelper;
        }
    }

    public void onMsgAlarmBtnClick(View view)
    {
        // The flag stops a double tap from starting the message list twice.
        if (!msgAlarmClicked)
        {
            msgAlarmClicked = true;

            Intent myIntent = new Intent(this, SFLRecvMsgListActivity.class);
            this.startActivity(myIntent);
        }
    }

    /**
     * Called once from onCreate, and the result becomes primaryRequest; startRequest handles a
     * null result.
     */
    public abstract BackgroundTask createRequest();

    public abstract void onStepResult(int pos, int size, DownloadManager curFile);

    public abstract void onStepDone(int pos, int size, DownloadManager curFile);

    public abstract void onStepError(int pos, int size, DownloadManager curFile);

    public abstract void onMessageReceived(String title, String message);

    protected boolean isPaused()
    {
        return this.paused;
    }

    /**
     * The lock is not reference counted (see acquireWifiLock), so one release frees it. Any
     * exception is swallowed; if release itself throws, the null assignment is skipped and the
     * field keeps its old lock.
     */
    protected void releaseWifiLock() {
        try {
            synchronized (this.wifiLockMonitor) {
                if (null != this.wifiLock)
                    this.wifiLock.release();
                this.wifiLock = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as releaseWifiLock, for the partial wake lock.
     */
    protected void releaseWakeLock() {
        try {
            synchronized (this.wifiLockMonitor) {
                if (null != this.wakeLock)
                    this.wakeLock.release();
                this.wakeLock = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Moves the callback onto the activity's Handler as a DelayedLoadRunnable carrying all
     * arguments; the method is final, so subclasses cannot skip the posting.
     */
    @Override
    public final void onSendProgress(int pos, int size, DownloadManager curFile, long stepSize)
    {
        handler.post(new DelayedLoadRunnable(this, pos, size, stepSize, curFile));
    }

    @Override
    public final void onRecvProgress(int pos, int size, DownloadManager curFile, long stepSize)
    {
        // Posts the receive callback the same way, wrapped in a TimedCallRunnable.
        handler.post(new TimedCallRunnable(this, pos, size, stepSize, curFile));
    }

    @Override
    public void onDone(int pos, int size, DownloadManager curFile, long stepSize)
    {
        // Posts completion as an ActivityLoadTask; unlike the progress callbacks this method is
        // not final.
        handler.post(new ActivityLoadTask(this, pos, size, stepSize, curFile));
    }

    @Override
    public final void showMessage(String from, String content)
    {
        // Goes through getHandler(), which returns the same handler unless a subclass overrides
        // it.
        getHandler().post(new DeferredMessageRunnable(this, from, content));
    }

    protected void startRequest(boolean exitOnCancel)
    {
        // Runs only when no request is already in progress (see requesting).
        if (!this.requesting)
        {
            this.requesting = true;
            // When primaryRequest is null or is on top of the stack, the top is popped so the
            // search starts beneath it. For example, with a stack of [A, P] and P as
            // primaryRequest, P is popped and A is tried first.
            if ((null == primaryRequest) || (primaryRequest == getApp().getCurrentTask()))
            {
                getApp().popTask();
            }

            BackgroundTask task = getApp().getCurrentTask();
            if (null == task)
            {
                // An empty stack falls back to the application's device list task; stop is called
                // on it here, and the loop below then executes it.
                task = getApp().getDeviceListTask();

                task.stop();
            }

            boolean resOk = false;
            // Tries tasks from the top down. activeRequest is set before execute so that it
            // already points at the task while execute runs.
            while (task != null)
            {
                activeRequest = task;

                // execute receives the handler, this activity as ReceiveUi and a
                // BaseActivityFinisher. A false result pops that task and tries the next one down;
                // a true result shows the cancelable request dialog and stops the search.
                resOk = task.execute(handler, this, new BaseActivityFinisher(this));
                if (resOk)
                {
                    setRequestMessage(getResources().getString(R.string.requesting));
                    showCancelableRequestDialog();
                    break;
                }
                else
                {
                    getApp().popTask();
                    task = getApp().getCurrentTask();
                }
            }

            // No task started. In the [A, P] example where A fails, A is popped, the stack is
            // empty, and P is pushed back unless exitOnCancel finishes the activity instead.
            if (!resOk)
            {
                //if no task is in the pipeline ...
                //prevent from reinvoking requests ...
                requesting = false;
                if (exitOnCancel)
                {
                    finish();
                }
                else
                {
                    // primaryRequest is re-pushed only when it is not already the current task,
                    // which avoids a duplicate entry on top.
                    if (primaryRequest != null)
                    {
                        if (primaryRequest != getApp().getCurrentTask())
                        {
                            getApp().pushTask(this, primaryRequest);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false only on KitKat or later, when isPathExcluded flags the path and no persisted
     * permission is a root-level tree whose document name equals the base name of any storage
     * root. Every other case returns true, including any exception.
     */
    @SuppressLint("NewApi")
    protected boolean hasUriPermission(String path)
    {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                Set<String> storageRoots = FileUtils.getAllStorageRoots(this);
                if ((storageRoots != null) && FileUtils.isPathExcluded(this, storageRoots, path))
                {
                    ContentResolver resolver = getContentResolver();
                    List<UriPermission> uriList = resolver.getPersistedUriPermissions();
                    // Holds the base names of the storage roots, which the names of the granted
                    // trees are compared against.
                    Set<String> perms = new HashSet();
                    for (String perm : storageRoots)
                    {
                        if (null != perm)
                        {
                            String tail = TextUtil.baseName(perm);
                            if ((tail != null) && !tail.isEmpty())
                            {
                                perms.add(tail);
                            }
                        }
                    }

                    boolean found = false;
                    for (UriPermission perm : uriList)
                    {
                        android.support.v4.provider.DocumentFile df = android.support.v4.provider.DocumentFile.fromTreeUri(this, perm.getUri());
                        // A grant matches only when its relative path is exactly the separator,
                        // meaning the whole tree from its root, and its name is one of the
                        // collected base names.
                        if (File.separator.equals(FileUtils.getRelativePathFromUri(perm.getUri())) && perms.contains(df.getName())) {
                            found = true;
                            break;
                        }
                    }

                    return found;
                }
            }
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * Applies the same root-tree test as hasUriPermission, but only from Lollipop on. When the
     * test fails it opens a non-dismissable OpenDocumentTreeDialog and returns true to tell the
     * caller a permission request is under way. A null or empty path, an older platform, a path
     * not flagged by isPathExcluded or a matching grant all return false.
     */
    @SuppressLint("NewApi")
    protected boolean checkExternalPermission(String extPath, String msg)
    {
        boolean requestPermission = false;

        if ((null != extPath) && !extPath.isEmpty())
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                Set<String> storageRoots = FileUtils.getAllStorageRoots(this);
                if ((null != storageRoots) && FileUtils.isPathExcluded(this, storageRoots, extPath))
                {
                    File path = new File(extPath);
                    Uri extUri = Uri.fromFile(path);

                    //1. if has permission then good ...
                    //2. if no then notify to get permission otherwise exit
                    ContentResolver resolver = getContentResolver();
                    List<UriPermission> uriList = resolver.getPersistedUriPermissions();
                    Set<String> perms = new HashSet();
                    for (String perm : storageRoots)
                    {
                        if (null != perm)
                        {
                            String tail = TextUtil.baseName(perm);
                            if ((tail != null) && !tail.isEmpty())
                            {
                                perms.add(tail);
                            }
                        }
                    }

                    boolean found = false;
                    for (UriPermission perm : uriList)
                    {
                        android.support.v4.provider.DocumentFile df = android.support.v4.provider.DocumentFile.fromTreeUri(this, perm.getUri());
                        if (File.separator.equals(FileUtils.getRelativePathFromUri(perm.getUri())) && perms.contains(df.getName())) {
                            found = true;
                            break;
                        }
                    }

                    if (!found)
                    {
                        // A null msg becomes the noti_external_perm string, or an empty message
                        // when resources are unavailable.
                        if (null == msg)
                        {
                            Resources resources = this.getResources();
                            if (null == resources)
                            {
                                msg = "";
                            }
                            else
                            {
                                msg = resources.getString(R.string.noti_external_perm);
                            }
                        }

                        //not proper setup so ask user to get write permission ...
                        requestPermission = true;
                        this.permissionPending = false;

                        new OpenDocumentTreeDialog(this)
                                .setDismissable(false)
                                .setTitleRes(R.string.notify)
                                .setMessage(msg)
                                .setDismissListener(new PermissionDismissListener(this))
                                .setPositiveListener(new OpenTreeClickListener(this))
                                .show();
                    }
                }
            }
        }

        return requestPermission;
    }

    /**
     * Builds the popup once and fills its menu through the activity's own onCreateOptionsMenu, so
     * the same menu code serves both. onPrepareOptionsMenu runs before every show to refresh item
     * state. Nothing happens while popupShown is true, and later calls keep the first anchor view.
     */
    protected void showOptionsMenu(View anchorView)
    {
        if((this.popupMenu == null) || !popupShown)
        {
            if (this.popupMenu == null) {
                this.popupMenu = new OptionsMenuPopup(this, this, anchorView);
                this.popupMenu.setOnDismissListener(new DismissListener(this));
                onCreateOptionsMenu(this.popupMenu.getMenu());
            }

            onPrepareOptionsMenu(this.popupMenu.getMenu());

            this.popupMenu.show();
            this.popupShown = true;
        }
    }

    protected boolean isPopupShown()
    {
        return popupShown;
    }

    protected void dismissPopup()
    {
        if ((popupMenu != null) && (popupShown))
        {
            popupMenu.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Reports that no item was handled, which lets normal menu processing continue; subclasses
        // override it to act on items.
        return false;
    }

    /**
     * Shows a non-cancelable request dialog with a timeout. A negative extraTimeout means 60000
     * ms, zero means no timeout, and a positive value is the delay in ms before timeoutRunnable
     * runs. Any pending timeout is removed first, so at most one is queued from here. Unlike
     * showCancelableRequest, it does not set the keep-screen flag.
     */
    protected void showRequestDialog(long extraTimeout)
    {
        if (!requestShowing && !isFinishing() && !isPaused())
        {
            handler.removeCallbacks(timeoutRunnable);
            cancelListener = null;
            showDialog(REQ_DLG);
            requestShowing = true;

            if (extraTimeout < 0L)
            {
                extraTimeout = 1000L * 60;
            }

            if (0L < extraTimeout)
            {
                handler.postDelayed(timeoutRunnable, extraTimeout);
            }
        }
    }

    /**
     * Registered dialogs are dismissed and dropped in onSaveInstanceState and onDestroy; null is
     * ignored.
     */
    public void trackDialog(Dialog dlg)
    {
        if (null != dlg)
            dialogs.add(dlg);
    }

    public void untrackDialog(Dialog dlg)
    {
        if (null != dlg)
            dialogs.remove(dlg);
    }

    /**
     * Creates and acquires the lock only while the field is null, so repeated calls are no-ops.
     * Reference counting is off, so a single release frees the lock.
     */
    protected void acquireWifiLock(Context context) {
        try {
            if (null != context) {
                synchronized (this.wifiLockMonitor) {
                    if (null == this.wifiLock) {
                        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        if (null != wm) {
                            this.wifiLock = wm.createWifiLock("SFLBaseActivityWakeLock");
                            if (null != this.wifiLock) {
                                this.wifiLock.setReferenceCounted(false);
                                this.wifiLock.acquire();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public void setProgressTitle(int titleId)
    {
        if (progressDialog != null)
        {
            progressDialog.setTitle(titleId);
        }
    }

    /**
     * Like showRequestDialog but without a timeout. The pending timeout is removed, the listener
     * is stored for onPrepareDialog, and SCREENFLAG_FETCH keeps the screen on until
     * dismissRequestDialog clears it.
     */
    protected void showCancelableRequest(DialogInterface.OnCancelListener requestListener)
    {
        if (!requestShowing && !isFinishing() && !isPaused())
        {
            handler.removeCallbacks(timeoutRunnable);
            cancelListener = requestListener;
            showDialog(REQ_DLG);
            requestShowing = true;

            setKeepScreenFlag(SCREENFLAG_FETCH);
        }
    }

    protected void dismissRequestDialog()
    {
        if (requestShowing)
        {
            try
            {
                // The keep-screen slot is released before dismissDialog. If dismissDialog throws,
                // for example because REQ_DLG was never shown through showDialog, the slot is
                // still freed and requestShowing is still reset below.
                clearKeepScreenFlag(SCREENFLAG_FETCH);

                dismissDialog(REQ_DLG);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            requestShowing = false;
        }
    }

    protected void acquireWakeLock(Context context)
    {
        try
        {
            if (null != context)
            {
                synchronized (this.wifiLockMonitor)
                {
                    if (null == wakeLock)
                    {
                        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                        if (null != pm)
                        {
                            // A partial wake lock keeps the CPU running while letting the screen
                            // turn off. It is not reference counted, so releaseWakeLock frees it
                            // with one call.
                            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SFLBaseActivityWakeLock");
                            if (null != wakeLock)
                            {
                                wakeLock.setReferenceCounted(false);
                                wakeLock.acquire();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    protected void showAlert(String title, String msg, int alertMode, boolean evtsHandled)
    {
        // Shows only the OK button; the null neutral and negative texts hide the other two in
        // onPrepareDialog.
        showAlertFull(title, msg, alertMode, evtsHandled, getResources().getString(R.string.ok), null, null);
    }

    protected void showAlertWithButtons(String title, String msg, int alertMode, boolean evtsHandled, String okText, String cancelText)
    {
        // Shows the positive and negative buttons; the neutral button is hidden.
        showAlertFull(title, msg, alertMode, evtsHandled, okText, null, cancelText);
    }

    protected void showAlertFull(String title, String msg, int alertMode, boolean evtsHandled, String okText, String neutralText, String cancelText)
    {
        // Ignored while another alert is showing, so the first alert's content wins. Null title or
        // message become empty strings, and evtsHandled becomes the dialog's cancelable flag. The
        // fields reach the dialog in onPrepareDialog, which showDialog runs after onCreateDialog.
        if (!alertShowing)
        {
            alertTitle = TextUtil.nonNullOrDefault(title, "", false);
            alertMessage = TextUtil.nonNullOrDefault(msg, "", false);

            positiveText = okText;
            this.neutralText = neutralText;
            this.negativeText = cancelText;
            this.alertMode = alertMode;
            this.alertCancelable = evtsHandled;
            alertShowing = true;
            showDialog(ALERT_DLG);
        }
    }

    protected void dismissAlert()
    {
        if (alertShowing)
        {
            dismissDialog(ALERT_DLG);
            alertShowing = false;
        }
    }

    protected void showProgressDialog(DialogInterface.OnCancelListener dismissListener)
    {
        // A non-null listener makes the progress dialog cancelable in onPrepareDialog; null makes
        // it non-cancelable.
        if (!progressShowing)
        {
            progressCancelListener = dismissListener;
            showDialog(PROGRESS_DLG);
            progressShowing = true;
        }
    }

    protected void dismissProgressDialog()
    {
        if (progressShowing)
        {
            dismissDialog(PROGRESS_DLG);
            progressShowing = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // createRequest and getScreenTag are called from here, so subclasses that call
        // super.onCreate first see them run before the rest of their own onCreate.
        registerTag(getScreenTag());

        primaryRequest = createRequest();

        if (shouldAutoBind())
        {
            getApp().pushTask(this, primaryRequest);
        }

        getApp().refreshActivity((Context) this);

        //ensure the configured locale is applied ...
        Resources res = getResources();
        // The preferred locale is applied only when it is non-null, config.locale is non-null and
        // the two differ, which avoids an updateConfiguration call on every create.
        if (null != res)
        {
            Configuration config = res.getConfiguration();
            if(null != config)
            {
                Locale loc = AppPrefs.getInstance().getLocale();
                if((null != loc) && (null != config.locale))
                {
                    if(!loc.equals(config.locale))
                    {
                        config.locale = loc;
                        res.updateConfiguration(config, res.getDisplayMetrics());
                    }
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        paused = false;
        msgAlarmClicked = false;

        // When the lock check applies, SFLLockActivity is started and the rest is skipped: this
        // activity is not marked current, no task is pushed and the badge is not refreshed.
        if(allowsLockScreen() && AppPrefs.getInstance().shouldCheckLock())
        {
            Intent intent = new Intent(SFLBaseActivity.this, SFLLockActivity.class);
            startActivity(intent);
        }
        else
        {
            //mark this activity as the current one ...
            getApp().setCurrentActivity(this);

            AppPrefs.getInstance().setSessionActive(true);

            // primaryRequest is pushed only when it is not the current task, so resuming
            // repeatedly does not stack it on top of itself.
            if(this.shouldAutoBind() && (this.primaryRequest != getApp().getCurrentTask()))
            {
                this.getApp().pushTask(this, this.primaryRequest);
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(null != notificationManager)
            {
                // Cancels the notification whose id is the protocol version value; onDestroy
                // cancels the same id.
                notificationManager.cancel(AppPrefs.getProtocolVersion());
            }

            // Refreshes the unread badge; a count of zero or less hides it.
            int newMsgCount = AppPrefs.getInstance().getUncheckedCount();
            setMsgAlarmCount(newMsgCount);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        paused = true;
        msgAlarmClicked = false;
        // Only the current activity ends the session, so pausing an instance that another activity
        // has already replaced leaves the session flag unchanged.
        if(getApp().getCurrentActivity() == this)
        {
            AppPrefs.getInstance().setSessionActive(false);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Clears the current activity and the session only when they still refer to this instance.
        if (getApp().getCurrentActivity() == this)
        {
            getApp().setCurrentActivity((Activity) null);
            AppPrefs.getInstance().setSessionActive(false);
        }

        // Uses the tag stored by registerTag, so the pair matches even if getScreenTag would now
        // return something else.
        getApp().unregisterActivity(this.currentTag, this);

        getApp().releaseActivityTask(this);

        //clear up previously tracked dialogs ...
        Iterator itr = dialogs.iterator();
        // Dismisses every dialog registered through trackDialog before the list is cleared.
        while (itr.hasNext())
        {
            Dialog dlg = (Dialog) itr.next();
            if (null != dlg)
            {
                dlg.dismiss();
            }
        }

        dialogs.clear();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != notificationManager)
        {
            notificationManager.cancel(AppPrefs.getProtocolVersion());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        //clear up previously tracked dialogs ...
        Iterator itr = dialogs.iterator();
        while (itr.hasNext())
        {
            Dialog dlg = (Dialog) itr.next();
            if (null != dlg)
            {
                dlg.dismiss();
            }
        }

        dialogs.clear();
    }

    /**
     * When true (the default), onCreate and onResume push primaryRequest onto the application's
     * task stack.
     */
    public boolean shouldAutoBind()
    {
        return true;
    }

    protected void hideKeyboardFor(int editIds[])
    {
        // A null array does nothing; ids that are missing or do not refer to an EditText are
        // skipped.
        if (editIds != null)
        {
            for (int i = 0; i < editIds.length; i++)
            {
                View child = findViewById(editIds[i]);
                if((child != null) && (child instanceof EditText))
                {
                    InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(child.getWindowToken(), 0);
                }
            }
        }
    }

    @Override
    public Handler getHandler()
    {
        return handler;
    }

    /**
     * Returns the configured download path and creates the directory when it is absent. Failures
     * are swallowed: if getDownloadPath throws, the empty string is returned, and if only the
     * directory creation fails, the path is still returned, so callers cannot assume the directory
     * exists.
     */
    protected String getStoragePath()
    {
        String curPath = "";

        try
        {
            curPath = StorageLocations.getInstance().getDownloadPath();

            File gf = new File(curPath);
            if (!gf.exists())
            {
                FileUtils.createDirectory(this, null, gf, true);
            }
        }
        catch (Exception e)
        {
        }

        return curPath;
    }

    public void releaseKeepScreen()
    {
        // Uses the VIEWMEDIA slot, which is independent of the FETCH slot used by request dialogs.
        clearKeepScreenFlag(SCREENFLAG_VIEWMEDIA);
    }

    public void acquireKeepScreen()
    {
        setKeepScreenFlag(SCREENFLAG_VIEWMEDIA);
    }

    /**
     * The window flag is removed only when every slot is false. For example, with FETCH and
     * VIEWMEDIA both set, clearing VIEWMEDIA leaves the screen on until FETCH is cleared too. A
     * null window or an out-of-range index is ignored.
     */
    protected void clearKeepScreenFlag(int which)
    {
        Window curWindow = this.getWindow();

        if ((null != curWindow) && (which >= 0) && (which < keepScreenFlags.length))
        {
            boolean noFlags = true;
            synchronized (keepScreenFlags)
            {
                keepScreenFlags[which] = false;
                int i;
                for(i = 0; i < keepScreenFlags.length; i++)
                {
                    if (keepScreenFlags[i])
                        noFlags = false;
                }

                if (noFlags == true)
                {
                    curWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    }

    /**
     * Any single slot is enough to add the window flag; adding it while it is already set has no
     * further effect.
     */
    protected void setKeepScreenFlag(int which)
    {
        Window curWindow = this.getWindow();

        if ((null != curWindow) && (which >= 0) && (which < keepScreenFlags.length))
        {
            synchronized (keepScreenFlags)
            {
                keepScreenFlags[which] = true;
                curWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Ignored unless the progress dialog exists and is showing, so a maximum set before
     * showProgressDialog is lost.
     */
    protected void setProgressMax(int maxValue)
    {
        if (progressDialog != null)
        {
            if (progressShowing)
            {
                progressDialog.setMax(maxValue);
            }
        }
    }

    /**
     * Subject to the same exists-and-showing check as setProgressMax.
     */
    protected void setProgressValue(int curMediaValue)
    {
        if (progressDialog != null)
        {
            if(progressShowing)
            {
                progressDialog.setProgress(curMediaValue);
            }
        }
    }

    protected void setMsgAlarmCount(int count)
    {
        // The lookup is cached once it succeeds. In a layout without msgalarmbtn it is repeated on
        // every call and the method does nothing.
        if (msgAlarmButton == null)
        {
            msgAlarmButton = (Button)findViewById(R.id.msgalarmbtn);
        }

        if (msgAlarmButton != null)
        {
            if (count <= 0)
            {
                msgAlarmButton.setVisibility(View.GONE);
            }
            else
            {
                msgAlarmButton.setText(String.valueOf(count));
                msgAlarmButton.setVisibility(View.VISIBLE);
            }
        }
    }

    //tag this screen is registered under with the application
    protected String getScreenTag()
    {
        return null;
    }

    /**
     * Relies on the application object being a ZenvaLinApplication; any other application class
     * makes this cast throw.
     */
    protected ZenvaLinApplication getApp()
    {
        return (ZenvaLinApplication) this.getApplication();
    }

    public boolean allowsBackground()
    {
        return true;
    }

    protected Handler getMainHandler()
    {
        return handler;
    }

    /**
     * Empty hooks for subclasses to override; nothing in this class calls them.
     */
    protected void onFetchEnd(int timeoutPos)
    {
    }

    protected void onFetchError(int timerCookie)
    {
    }

    protected void onFetchProgress(int timerPos)
    {
    }

    protected void onFetchStart(int timerPos)
    {
    }

    protected void onFetchDone()
    {
    }

    protected void onToggle(boolean enabled)
    {
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
       // Handles only the tree picked for EXTERNAL_ACCESS_REQUEST_CODE on Lollipop or later. It
       // persists the grant, then installs a fresh SafFileHandler under stateLock so later
       // getContextHelper calls work with the new permission.
       if ((requestCode == EXTERNAL_ACCESS_REQUEST_CODE) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP))
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (data != null)
                {
                    Uri treeUri = data.getData();
                    if (treeUri != null)
                    {
                        // Keeps the read bit only if the result intent carried it and always adds
                        // write. For example, flags with read set give read|write, and flags
                        // without it give write only.
                        int takeFlags = (data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                        ContentResolver cr = getContentResolver();
                        cr.takePersistableUriPermission(treeUri, takeFlags);

                        synchronized (stateLock)
                        {
                            contextHelper = new SafFileHandler(this, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * The message is only stored; it reaches the dialog at the next onPrepareDialog for REQ_DLG,
     * that is, the next showDialog(REQ_DLG).
     */
    public void setRequestMessage(String message) {
        this.requestMessage = message;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog)
    {
        if (REQ_DLG == id)
        {
            // The text is pushed into requestDialog, which onCreateDialog has already created by
            // the time showDialog calls this method.
            if (this.requestMessage == null)
                this.requestMessage = getResources().getString(R.string.requesting);

            if (this.requestMessage != null)
            {
                if(requestDialog != null)
                {
                    requestDialog.setRequestText(this.requestMessage);
                }
            }

            // A cancel listener makes back-press cancellation possible but leaves outside touches
            // ignored; without one the dialog cannot be cancelled by the user.
            if (cancelListener != null)
            {
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(cancelListener);
            }
            else
            {
                dialog.setCancelable(false);
                dialog.setOnCancelListener(null);
            }
        }
        else if (PROGRESS_DLG == id)
        {
            if (progressCancelListener != null)
            {
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(progressCancelListener);
            }
            else
            {
                dialog.setCancelable(false);
                dialog.setOnCancelListener(null);
            }
        }
        else if (ALERT_DLG == id)
        {
            AlertDialog alertDlg = (AlertDialog) dialog;

            // The alert was created with all three buttons, so here each one is only relabelled or
            // hidden, depending on whether its stored text is null.
            Button okButton = alertDlg.getButton(DialogInterface.BUTTON_POSITIVE);
            if (null != okButton)
            {
                if (positiveText == null)
                {
                    okButton.setVisibility(View.GONE);
                }
                else
                {
                    okButton.setVisibility(View.VISIBLE);
                    okButton.setText(positiveText);
                }
            }

            Button neutralButton = alertDlg.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (null != neutralButton)
            {
                if (neutralText == null)
                {
                    neutralButton.setVisibility(View.GONE);
                }
                else
                {
                    neutralButton.setVisibility(View.VISIBLE);
                    neutralButton.setText(neutralText);
                }
            }

            Button cancelButton = alertDlg.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (null != cancelButton)
            {
                if (negativeText == null)
                {
                    cancelButton.setVisibility(View.GONE);
                }
                else
                {
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setText(negativeText);
                }
            }

            alertDlg.setTitle(alertTitle);
            alertDlg.setMessage(alertMessage);

            // alertCancelable comes from the evtsHandled argument of showAlertFull; outside
            // touches never dismiss the alert.
            alertDlg.setCancelable(alertCancelable);
            alertDlg.setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public Dialog onCreateDialog(int dlg)
    {
        // Each dialog is built once and cached in its field; an unknown id returns null.
        Dialog dialog = null;

        if (ALERT_DLG == dlg)
        {
            if (alertDialog == null)
            {
                // All three buttons are created up front so that onPrepareDialog only has to
                // relabel or hide them per alert.
                alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.notify)
                        .setMessage("")
                        .setPositiveButton(R.string.ok, new DismissResetListener(this))
                        .setNeutralButton(R.string.ok, new BaseDialogClickListener(this))
                        .setNegativeButton(R.string.cancel, new DialogConfirmListener(this))
                        .setOnCancelListener(new ActivityCancelListener(this)).create();
            }

            dialog = alertDialog;
        }
        else if (REQ_DLG == dlg)
        {
            if (requestDialog == null)
                requestDialog = new RequestDialog(this);

            dialog = requestDialog;
        }
        else if (PROGRESS_DLG == dlg)
        {
            if (progressDialog == null)
            {
                Resources res = getResources();
                progressDialog = new ProgressDialog(this);
                // The horizontal style shows a determinate bar that setProgressMax and
                // setProgressValue drive.
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(res.getString(R.string.preparing));
            }

            dialog = progressDialog;
        }

        return dialog;
    }

}
