/*
 * Entry screen that first resets shared singletons, preferences and the app's task list, then acts
 * on the "CMD" intent extra. LOGIN goes straight to the device list, and EXIT saves personal info
 * and finishes. Any other command either posts an automatic login for a saved non-default user or
 * builds the login form. attemptLogin validates the form and runs a LoginTask on a daemon thread
 * behind a cancelable progress view. While an automatic login is pending, autoLoginPending,
 * backPressed, sendLock and connection let the Back key cancel the in-flight request once. The
 * remaining button handlers open near-device send and receive screens and their histories, and
 * share an invitation text.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.ShareMode;
import net.zenvalin.android.clnt.ZenvaLinApplication;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileListSorter;
import net.zenvalin.android.client.common.ListCache;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.client.common.SourceRegistry;
import net.zenvalin.android.client.common.TransferType;
import net.zenvalin.android.response.DefaultConnectionSettings;

/**
 * Login screen. Checks for previous settings, and then the user enters credentials.
 */
public class SFLLoginActivity extends SFLBaseActivity {
    /**
     * True from the posted auto login until initLoginView or onPause; while set, Back cancels the
     * request instead of leaving.
     */
    boolean autoLoginPending = false;
    /**
     * Lets only the first Back press during an auto login issue a cancel; later presses are
     * swallowed.
     */
    boolean backPressed = false;
    boolean goToNotiList = false;
    private LoginPagerAdapter pagerAdapter = new LoginPagerAdapter(this);
    /**
     * initPageViews fills slot 1 with the near-device transfer page.
     */
    ViewGroup[] pageViews = new ViewGroup[2];
    TextView freeLoginMsg = null;
    Runnable delayedTask = new PasswordVisibilityUpdater(this);
    EditText idEdit = null;
    EditText pwEdit = null;
    CheckBox serverDisabledBox = null;
    Button loginButton = null;
    private View passFindButton = null;
    private View registrationButton = null;
    private LoginTextWatcher textWatcher = new LoginTextWatcher(this);
    /**
     * onKeyDown holds this lock while it checks and cancels connection.
     */
    Object sendLock = new Object();
    /**
     * May be null, in which case Back only sets the flags and issues no cancel.
     */
    CancellableRequest connection = null;
    Handler handler = new Handler();
    /**
     * Makes initLoginView run its setup at most once.
     */
    boolean initialized = false;
    
    /**
     * The ID is checked before the password, so with both empty only the invalid-ID alert appears.
     * Valid input starts a daemon thread, which does not keep the process alive on its own.
     */
    final void attemptLogin() {
        String user_id = idEdit.getText().toString();
        String pw = pwEdit.getText().toString();
        Resources res = getResources();
        
        if (user_id.isEmpty())
            showAlert(res.getString(R.string.fail), res.getString(R.string.invalidid_msg), 0, true);
        else if (pw.isEmpty())
            showAlert(res.getString(R.string.fail), res.getString(R.string.invalidpw_msg), 0, true);
        else {
            showLoginProgress();
            
            LoginTask task = new LoginTask(this, user_id, pw, true);
            
            task.setDaemon(true);
            task.start();
        }
    }
    
    /**
     * Replaces the layout set in onCreate with the login form, wires the listeners, and ends any
     * pending auto-login state.
     */
    final void initLoginView() {
        if (!initialized) {
            autoLoginPending = false;
            initialized = true;
            setContentView(R.layout.sfllogin);
            initPageViews();
            
            ViewPager pager = (ViewPager)findViewById(R.id.sfllogin_pager);
            
            // A missing pager leaves the adapter unset; onKeyDown also tolerates a null pager.
            if (pager != null)
                pager.setAdapter(pagerAdapter);
            
            idEdit = (EditText)findViewById(R.id.sfllogin_idedit);
            pwEdit = (EditText)findViewById(R.id.sfllogin_pwedit);
            serverDisabledBox = (CheckBox)findViewById(R.id.sfllogin_serverdisabled);
            loginButton = (Button)findViewById(R.id.sfllogin_loginbtn);
            passFindButton = findViewById(R.id.sfllogin_passfindbtn);
            registrationButton = findViewById(R.id.sfllogin_registrationbtn);
            
            idEdit.addTextChangedListener(this.textWatcher);
            pwEdit.addTextChangedListener(this.textWatcher);
            loginButton.setOnClickListener(new LoginClickListener(this));
            
            // Empty stored credentials are replaced by the default app name values, so the form is
            // never blank.
            idEdit.setText(TextUtil.defaultIfEmpty(getApp().getLoginId(), AppPrefs.getAppName()));
            pwEdit.setText(TextUtil.defaultIfEmpty(getApp().getPassword(), AppPrefs.getDefaultAppName()));
            // Checked means the file server for sharing is turned off.
            serverDisabledBox.setChecked(AppPrefs.getInstance().isFileServerForShare() == false);
            freeLoginMsg = (TextView)findViewById(R.id.sfllogin_freeloginmsg);
            passFindButton.setOnClickListener(new RequestPasswordClickListener(this));
            registrationButton.setOnClickListener(new RegistrationClickListener(this));
        }
    }
    
    @Override
    protected boolean allowsLockScreen() {
        return false;
    }
    
    @Override
    public BackgroundTask createRequest() {
        return null;
    }
    
    @Override
    public void onStepResult(int command, int result, DownloadManager manager) {
    }
    
    @Override
    public void onStepError(int command, int result, DownloadManager manager) {
    }
    
    @Override
    public void onStepDone(int first_command, int last_command, DownloadManager manager) {
    }
    
    @Override
    public void onMessageReceived(String server_name, String message) {
    }
    
    @Override
    protected void onFetchStart(int videoId) {
        // Only fetch id 1 closes this screen; other ids are ignored.
        if (1 == videoId)
            finish();
    }
    
    @Override
    protected void onFetchProgress(int videoId) {
    }
    
    @Override
    protected void onFetchEnd(int videoId) {
    }
    
    public void initPageViews() {
        LayoutInflater inflater = LayoutInflater.from(this);
        
        // Inflated without a parent, so the pager adapter can attach it later.
        pageViews[1] = (ViewGroup)inflater.inflate(R.layout.sflneardevtransferpage, null);
    }
    
    @Override
    protected void onFetchError(int videoId) {
    }
    
    public void showLoginProgress() {
        // The listener lets the user abandon the login in progress.
        super.showCancelableRequest(new LoginScreenCancelListener(this));
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caches, registries, preference value map and task list are cleared before any
        // command is handled, and the screen is kept awake until onDestroy.
        onFetchDone();
        setContentView(R.layout.main);
        getApp().setKeepAwake(true);
        FileListSorter.getInstance().clear();
        SourceRegistry.getInstance().clear();
        SessionPoolRegistry.getInstance().clear();
        ListCache.getInstance().clear();
        AppPrefs.getInstance().clearValueMap();
        getApp().clearTasks();
        
        Intent intent = getIntent();
        // An absent CMD becomes an empty string, so the equals checks below never see null.
        String cmd = TextUtil.nonNullOrDefault(intent.getStringExtra("CMD"), "", true);
        
        // Only sets a flag; this command still falls through to the normal login path below.
        if(cmd.equals("GOTONOTILIST"))
            goToNotiList = true;
        
        if (cmd.equals("LOGIN")) {
            // LOGIN skips the first-run bookkeeping and form setup and does not finish this
            // screen.
            Intent dirList = new Intent(this, SFLUserDevListActivity.class);
            
            startActivity(dirList);
        } else {
            // Read before it is cleared, so the guidance screen opens only on the first launch.
            boolean bFirstRun = AppPrefs.getInstance().isFirstRun();
            
            AppPrefs.getInstance().setFirstRun(false);
            AppPrefs.getInstance().setEncryptionKey("");
            AppPrefs.getInstance().savePersonalInfo();
            
            // EXIT still persists the reset settings before finishing, without building any view.
            if (cmd.equals("EXIT")) {
                System.gc();
                finish();
                
                return;
            }
            
            backPressed = false;
            
            ZenvaLinApplication app = getApp();
            
            // Log in automatically when a user other than the default one was saved
            if (app.getLoginId() != null && app.getLoginId().length() != 0 && !AppPrefs.getAppName().equals(app.getLoginId())) {
                autoLoginPending = true;
                // Posted so the login starts after onCreate returns instead of inside it.
                handler.post(new LoginStartRunnable(this, app));
            } else {
                autoLoginPending = false;
                initLoginView();
                
                if (bFirstRun) {
                    // On first run, the guidance screen opens over the freshly built login form.
                    Intent guidanceIntent = new Intent(this, SFLGuidanceActivity.class);
                    
                    guidanceIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(guidanceIntent);
                }
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 1003 serves as both item id and order.
        menu.add(0, 1003, 1003, R.string.tutorial).setOnMenuItemClickListener(new LoginGuidanceMenuListener(this));
        
        return true;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
        // Undoes the keep-awake set in onCreate.
        getApp().setKeepAwake(false);
    }
    
    public void onInviteBtnClick(View view) {
        try {
            Resources res = getResources();
            Intent i = new Intent(Intent.ACTION_SEND);
            
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.zenvalin_invitation_msg));
            startActivity(Intent.createChooser(i, res.getString(R.string.zenvalin_invitation)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bHandled = false;
        
        // During an auto login, Back never reaches the default handling, so this screen is not
        // closed by it.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.autoLoginPending) {
            if (this.backPressed)
                bHandled = true;
            else {
                this.backPressed = true;
                
                synchronized (sendLock) {
                    if (connection != null)
                        connection.cancel();
                    
                    bHandled = true;
                }
            }
        } else {
            ViewPager pager = (ViewPager)findViewById(R.id.sfllogin_pager);
            
            // Back on any page but the first scrolls back to page 0 instead of leaving.
            if (keyCode == KeyEvent.KEYCODE_BACK && pager != null && pager.getCurrentItem() != 0) {
                pager.setCurrentItem(0, true);
                bHandled = true;
            } else
                bHandled = super.onKeyDown(keyCode, event);
        }
        
        return bHandled;
    }
    
    public void onNearReceiveBtnClick(View view) {
        Intent sfllist = new Intent(this, SFLNearDevReceiveActivity.class);
        
        startActivity(sfllist);
    }
    
    public void onNearReceiveHistoryBtnClick(View view) {
        Intent recv_list = new Intent(this, SFLJobHistoryActivity.class);
        
        recv_list.putExtra("FILETASKTYPE", TransferType.NEARFILERECVTASK);
        recv_list.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(recv_list);
    }
    
    public void onNearSendBtnClick(View view) {
        DefaultConnectionSettings device_info = getApp().getAppState();
        
        // Without a device id, the click does nothing.
        if (device_info != null && !device_info.getDevId().isEmpty()) {
            String user_id = getApp().getLoginId();
            String user_name = ZenvaLinApplication.getDefaultGroupName();
            ZenvaLinApplication app = getApp();
            
            app.setShareMode(ShareMode.NEARSEND);
            
            // With no login id, the default app name becomes the user and default credentials are
            // saved, for example on the near-send path before any login.
            if (user_id == null || user_id.isEmpty()) {
                user_id = AppPrefs.getAppName();
                AppPrefs.getInstance().setUserId(user_id);
                AppPrefs.getInstance().setPassword(AppPrefs.getDefaultAppName());
            }
            
            Intent sfllist = new Intent(this, SFLLocalContentListActivity.class);
            
            sfllist.putExtra("USERID", user_id);
            sfllist.putExtra("USERNAME", user_name);
            sfllist.putExtra("DEVINFO", device_info);
            // The local content list opens on images in near-send mode.
            sfllist.putExtra("MEDIATYPE", "image");
            sfllist.putExtra("FILEHANDLEMODE", SendType.NEARSEND);
            startActivity(sfllist);
        }
    }
    
    public void onNearSendHistoryBtnClick(View view) {
        Intent recvList = new Intent(this, SFLJobHistoryActivity.class);
        
        recvList.putExtra("FILETASKTYPE", TransferType.NEARFILESENDTASK);
        recvList.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(recvList);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Clears the auto-login flags so that Back after returning goes through normal handling.
        this.autoLoginPending = false;
        this.backPressed = false;
    }
    
    @Override
    public boolean shouldAutoBind() {
        return false;
    }
}
