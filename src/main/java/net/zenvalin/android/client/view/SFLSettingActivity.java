/*
 * Settings screen that loads stored preferences from the AppPrefs singleton into checkboxes, a
 * seek bar and buttons in onCreate, refreshes the lock-time and language labels in onResume, and
 * writes the toggles and seek bar value back in onPause. Account and cleanup actions each follow
 * one pattern: set a processing message, call beginBusy to open a cancelable request dialog, then
 * start a daemon worker thread that receives this activity. Logon steps arrive through onLogOnStep
 * and fetch starts through onFetchStart, both keyed by integer IDs. The busy flag, taskLock,
 * taskManager and handler are package-visible state shared with those workers and listeners.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.clnt.common.LanguageOption;
import net.zenvalin.android.client.common.LockTimeOption;
import net.zenvalin.android.client.common.DownloadManager;

import java.io.File;

public class SFLSettingActivity extends SFLBaseLogOnActivity {

    private Button removeAllTasksButton = null;
    private Button removeTmpDataButton = null;

    private Button shareSettingsButton = null;
    private Button relayButton = null;
    private Button termsButton = null;

    private SeekBar taskExpirationSeekBar = null;
    TextView taskExpirationLabel = null;
    private CheckedTextView hiddenFilesCheck = null;
    private CheckedTextView mobileNetworkUseCheck = null;
    private CheckedTextView remoteMobileNetworkUseCheck = null;
    private CheckedTextView appLockOnCheck = null;
    private CheckedTextView serverShareDisableCheck = null;
    private Button modAppLockKeyButton = null;
    private Button modAppLockTimeButton = null;

    private Button modLanguageButton = null;

    Button removeAllTaskButton = null;
    Button removeAllServerTaskButton = null;

    /**
     * Package-visible so the worker and listener classes built with this activity can reach them;
     * beginBusy resets busy to false before each dialog is shown.
     */
    Object taskLock = new Object();
    boolean busy = false;
    CancellableRequest taskManager = null;
    /**
     * Created in the field initializer, so it is bound to the thread that constructs the activity,
     * and refreshView posts through it.
     */
    Handler handler = new Handler();

    /**
     * Built once per activity with a reference back to it; a worker can use it to check whether
     * the user cancelled.
     */
    CancelCallback taskListener = new SettingCancelCheck(this);

    ItemWithNameClickListener passwordCallback = new ItemWithNameClickListener(this);
    SettingPasswordClickListener loginCallback = new SettingPasswordClickListener(this);
    JpItemClickListener unlockCallback = new JpItemClickListener(this);

    /**
     * Lets a worker thread ask for a screen refresh: the runnable is queued on handler and runs on
     * that handler's thread, not on the caller's thread.
     */
    void refreshView() {
        handler.post(new RefreshViewRunnable(this));
    }

    /**
     * A null entered password or a null stored password counts as a mismatch and shows the
     * invalid-password alert. On a match, DelUserThread gets the password and the dialog, so
     * closing the dialog is left to that worker.
     */
    public void verifyPasswordAndRun(String orgPassword, Dialog aDialog) {
        final Resources r = getResources();
        String savePW = AppPrefs.getInstance().getPassword();
        boolean verified;

        if (orgPassword != null && savePW != null) {
            // String.equals is case-sensitive, so "Abc123" does not match a stored "abc123".
            verified = orgPassword.equals(savePW);
        }
        else {
            verified = false;
        }

        if (verified) {
            Thread thread = new DelUserThread(this, orgPassword, aDialog);
            // The message and busy dialog are set up before the thread starts, so the dialog is
            // already showing when the worker begins.
            setRequestMessage(r.getString(R.string.processing));
            beginBusy();
            thread.setDaemon(true);
            thread.start();
        }
        else {
            showAlert(r.getString(R.string.fail), r.getString(R.string.invalidpw_msg), 0, true);
        }
    }

    /**
     * Runs the checks in a fixed order: length, allowed characters, confirmation present,
     * confirmation equal. The first check that fails shows its alert and returns without starting
     * a thread. Only orgPassword reaches PasswordChangeThread; newPassword serves only as the
     * confirmation value.
     */
    public void changePassword(String orgPassword, String newPassword, Dialog aDialog) {
        final Resources r = getResources();

        // Needs at least six characters: "abc12" fails here, while "abc123" goes on to the
        // character check.
        if (orgPassword == null || orgPassword.length() < 6) {
            showAlert(r.getString(R.string.fail), r.getString(R.string.invalidpw_minchar_msg), 0, true);
            return;
        }

        // The whole string must be one or more ASCII letters, digits or the listed punctuation
        // marks. A space or a non-ASCII letter anywhere fails, so "pass word1" is rejected.
        if (!orgPassword.matches("[a-zA-Z0-9!\"#$%&'()*+,-./:;<=>?@\\[\\]^_`{|}~]+")) {
            // The alert shows the same punctuation set that the pattern above allows.
            showAlert(r.getString(R.string.fail), r.getString(R.string.valid_pw_char_msg_f, "!\"#$%&'()*+,-./:;<=>?@[]^_`{|}~"), 0, true);
            return;
        }

        if (newPassword == null || newPassword.isEmpty()) {
            showAlert(r.getString(R.string.fail), r.getString(R.string.password_fail_confirminput_msg), 0, true);
            return;
        }

        if (!orgPassword.equals(newPassword)) {
            showAlert(r.getString(R.string.fail), r.getString(R.string.password_fail_confirminput_mismatch_msg), 0, true);
            return;
        }

        Thread thread = new PasswordChangeThread(this, orgPassword, aDialog);
        setRequestMessage(r.getString(R.string.processing));
        beginBusy();
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Both values pass through TextUtil.nonNullOrDefault with an empty default before
     * UserInfoUpdateThread is built, and the dialog is handed to the worker.
     */
    public void runEncodedTask(String name, String email, Dialog aDialog) {
        name = TextUtil.nonNullOrDefault(name, "", false);
        email = TextUtil.nonNullOrDefault(email, "", false);

        Thread thread = new UserInfoUpdateThread(this, name, email, aDialog);
        setRequestMessage(getResources().getString(R.string.processing));
        beginBusy();
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    protected void onFetchStart(int requestID) {
        // ID 2 opens SFLLoginActivity with FLAG_ACTIVITY_CLEAR_TOP, so if that activity is already
        // in the task, every activity above it, including this one, is finished. ID 7 calls
        // showLogOnDelay. Any other ID does nothing.
        switch (requestID) {
            case 2:
                Intent intentApp = new Intent(this, SFLLoginActivity.class);
                intentApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentApp);
                break;
            case 7:
                showLogOnDelay();
                break;
        }
    }

    @Override
    protected void onFetchEnd(int requestID) {

    }

    @Override
    protected void onFetchError(int requestID) {

    }

    @Override
    protected void onLogOnStep(int cmdID) {
        // Command 4 is the only worker in this class marked non-daemon. Commands 4 and 5 use
        // showRequestDialog(0L) rather than beginBusy, so the busy flag is not reset and no
        // SettingCancelListener is attached. Command 6 calls removeTmpData, which starts its own
        // worker.
        switch (cmdID) {
            case 4:
                Thread thread = new RemoveAllTaskThread(this);
                showRequestDialog(0L);
                thread.setDaemon(false);
                thread.start();
                break;
            case 5:
                Thread pThread = new PollingThread(this);
                showRequestDialog(0L);
                pThread.setDaemon(true);
                pThread.start();
                break;
            case 6:
                removeTmpData();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean shouldAutoBind() {
        return false;
    }

    @Override
    public BackgroundTask createRequest() {
        return null;
    }

    /**
     * Every action starter calls this to clear busy and show the cancelable request dialog with a
     * fresh SettingCancelListener.
     */
    public void beginBusy() {
        busy = false;
        SFLSettingActivity.super.showCancelableRequest(new SettingCancelListener(this));
    }

    /**
     * Unlike the other starters, this one does not call setRequestMessage before beginBusy.
     */
    public void removeAllTasks() {
        Thread thread = new SettingsUserInfoThread(this);
        beginBusy();
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Builds a single-choice list from the language options and preselects the stored locale
     * index. setCancelable(false) means the back key and outside taps do not close the dialog. The
     * Cancel button goes to DismissDialogListener, and a selection goes to LanguageSelectListener,
     * which receives the adapter.
     */
    public void showLanguageDialog() {
        LanguageOption[] locales = AppPrefs.getInstance().getLanguageOptions();
        ArrayAdapter<LanguageOption> allUsersAdaptor = new ArrayAdapter<LanguageOption>(this, android.R.layout.simple_list_item_single_choice, locales);
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.language_mod_title).setCancelable(false)
                .setNegativeButton(R.string.cancel,new DismissDialogListener(this));

        builder.setSingleChoiceItems(allUsersAdaptor, AppPrefs.getInstance().getLocaleIndex(), new LanguageSelectListener(this, allUsersAdaptor));
        builder.create().show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Called before setContentView.
        onFetchDone();

        setContentView(R.layout.sflsetting);

        TextView tViewAppVersion = (TextView) findViewById(R.id.sflsetting_appversion);
        // Version text, terms text, the logout button and the three account buttons are
        // null-checked because they are optional in the layout. Every other view below is used
        // directly, so the layout must contain it.
        if (tViewAppVersion != null) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String lVersion = pInfo.versionName;
                tViewAppVersion.setText(lVersion);
            }
            catch (PackageManager.NameNotFoundException e) {
                // On lookup failure the stack trace is printed and the label keeps its layout
                // text.
                e.printStackTrace();
            }
        }

        TextView termsview = (TextView)findViewById(R.id.sflsetting_sfilelinktermstext);
        if (termsview != null) {
            String terms = getResources().getString(R.string.setting_terms_msg_html);
            // The terms resource is HTML; LinkMovementMethod makes the links in it tappable.
            termsview.setText(Html.fromHtml(terms));
            termsview.setMovementMethod(LinkMovementMethod.getInstance());
        }

        removeAllTasksButton = (Button)findViewById(R.id.sflsetting_logoutbtn);
        if (removeAllTasksButton != null) {
            removeAllTasksButton.setOnClickListener(new ShowRemoveAllClickListener(this));
        }

        removeTmpDataButton = (Button)findViewById(R.id.sflsetting_remove_tmp_data);
        removeTmpDataButton.setOnClickListener(new RemoveTmpDataClickListener(this));

        taskExpirationSeekBar = (SeekBar)findViewById(R.id.sflsetting_taskexpirationseekbar);
        taskExpirationLabel = (TextView)findViewById(R.id.sflsetting_taskexpirationperiod);
        removeAllTaskButton = (Button)findViewById(R.id.sflsetting_removealltaskbtn);
        removeAllServerTaskButton = (Button)findViewById(R.id.sflsetting_removeallsvrtaskbtn);
        hiddenFilesCheck = (CheckedTextView)findViewById(R.id.sflsetting_hiddenfileshown);
        mobileNetworkUseCheck = (CheckedTextView)findViewById(R.id.sflsetting_3gnetworkusecheck);
        remoteMobileNetworkUseCheck = (CheckedTextView)findViewById(R.id.sflsetting_3gnetworkremoteusecheck);
        serverShareDisableCheck = (CheckedTextView)findViewById(R.id.sflsetting_serverforsharedisablecheck);
        appLockOnCheck = (CheckedTextView)findViewById(R.id.sflsetting_applockoncheck);

        // The listener is attached before setProgress at 292. If the stored value differs from the
        // current progress, setting it fires the listener once with fromUser false.
        taskExpirationSeekBar.setOnSeekBarChangeListener(new ExpirationSeekBarListener(this));

        shareSettingsButton = (Button)findViewById(R.id.sflsetting_moduserinfobtn);
        relayButton = (Button)findViewById(R.id.sflsetting_modpasswdbtn);
        termsButton = (Button)findViewById(R.id.sflsetting_deluserbtn);

        if (shareSettingsButton != null) {
            shareSettingsButton.setOnClickListener(new SettingsNavClickListener(this));
        }

        if (relayButton != null) {
            relayButton.setOnClickListener(new ModPasswordClickListener(this));
        }

        if (termsButton != null) {
            termsButton.setOnClickListener(new DelUserClickListener(this));
        }

        removeAllTaskButton.setOnClickListener(new RemoveAllTasksClickListener(this));
        removeAllServerTaskButton.setOnClickListener(new RemoveAllServerTasksClickListener(this));

        taskExpirationSeekBar.setProgress(AppPrefs.getInstance().getTaskExpirationDays());

        hiddenFilesCheck.setChecked(AppPrefs.getInstance().isShowHiddenFile());
        hiddenFilesCheck.setOnClickListener(new ToggleCheckListener(this));

        mobileNetworkUseCheck.setChecked(AppPrefs.getInstance().isUseMobileNetwork());
        mobileNetworkUseCheck.setOnClickListener(new ToggleOptionListener(this));

        remoteMobileNetworkUseCheck.setChecked(AppPrefs.getInstance().isRemoteUseMobileNetwork());
        remoteMobileNetworkUseCheck.setOnClickListener(new ToggleSettingListener(this));

        // The checkbox shows the opposite of the stored file-server-for-share flag; onPause
        // inverts it again when saving.
        serverShareDisableCheck.setChecked(!AppPrefs.getInstance().isFileServerForShare());
        serverShareDisableCheck.setOnClickListener(new InvertToggleSettingListener(this));

        // Whether a lock key exists drives the lock checkbox and the visibility of both lock
        // buttons. onResume reads this again each time the screen returns.
        boolean keyGenByUser = AppPrefs.getInstance().hasLockKey();
        appLockOnCheck.setChecked(keyGenByUser);
        appLockOnCheck.setOnClickListener(new LockStateListener(this));

        modAppLockKeyButton = (Button)findViewById(R.id.sflsetting_modapplockkeybtn);
        modAppLockKeyButton.setVisibility(keyGenByUser? View.VISIBLE : View.GONE);
        modAppLockKeyButton.setOnClickListener(new LockKeyModListener(this));

        modAppLockTimeButton = (Button)findViewById(R.id.sflsetting_modapplocktimebtn);
        modAppLockTimeButton.setVisibility(keyGenByUser? View.VISIBLE : View.GONE);
        modAppLockTimeButton.setOnClickListener(new LockTimeModListener(this));

        modLanguageButton = (Button)findViewById(R.id.sflsetting_modlanguagebtn);
        modLanguageButton.setOnClickListener(new SettingRefreshListener(this));

        Button btn = (Button)findViewById(R.id.sflsetting_relayserver_buy_data);
        btn.setOnClickListener(new PeanutLaunchListener(this));

        btn = (Button)findViewById(R.id.sflsetting_urgent_msg_view);
        // The urgent-message button is enabled only when both the user salt and the alt address
        // are non-empty; otherwise it stays disabled with no listener.
        boolean isOfflineUser = AppPrefs.getInstance().getUserSalt().isEmpty();
        boolean isDeviceUser = AppPrefs.getInstance().getAltAddress().isEmpty();
        if (!isOfflineUser && !isDeviceUser) {
            btn.setEnabled(true);
            btn.setOnClickListener(new UrgentMsgLaunchListener(this));
        }
        else {
            btn.setEnabled(false);
        }

        showMessage("", "");
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean keyGenByUser = AppPrefs.getInstance().hasLockKey();
        Resources r = getResources();

        appLockOnCheck.setChecked(keyGenByUser);

        modAppLockKeyButton.setVisibility(keyGenByUser? View.VISIBLE : View.GONE);
        modAppLockTimeButton.setVisibility(keyGenByUser? View.VISIBLE : View.GONE);
        // Picks the first option whose seconds value is at least the stored value. For options of
        // 30, 60 and 300 seconds, a stored 45 selects 60, and a stored 600 matches none and falls
        // back to index 0. At least one option must exist.
        if (keyGenByUser) {
            //set text
            LockTimeOption[] lockTimeOpt = AppPrefs.getInstance().getLockTimeOptions();
            int optIndex = AppPrefs.getInstance().getLockCheckSeconds();
            int index = 0;
            for(; index < lockTimeOpt.length; index++) {
                if (optIndex <= lockTimeOpt[index].seconds) {
                    break;
                }
            }
            if (index >= lockTimeOpt.length) {
                index = 0;
            }

            modAppLockTimeButton.setText(r.getString(R.string.modapplocktime_msg_f, lockTimeOpt[index].label));
        }

        LanguageOption[] locales = AppPrefs.getInstance().getLanguageOptions();
        // The stored locale index is used directly, so it must lie within the language options
        // array.
        modLanguageButton.setText(r.getString(R.string.modlanguage_msg_f, locales[AppPrefs.getInstance().getLocaleIndex()].label));

        new RemoveAllSizeTask(this).execute(new Void[]{null});

        // Starts the temp-size worker and the busy dialog on every resume. There the thread starts
        // before beginBusy, the reverse order of the other starters.
        onMessageReceived("", "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    public void onGoBackBtnClick(View v)
    {
        finish();
    }

    /**
     * Toggles the popup: the same button closes it if it is shown and opens the options menu
     * otherwise.
     */
    public void onOptionMenuBtnClick(View v) {
        if (isPopupShown()) {
            dismissPopup();
        }
        else {
            showOptionsMenu(v);
        }
    }

    /**
     * Deletes the three folders from getTmpDataFiles on a worker thread behind the busy dialog.
     */
    public void removeTmpData() {
        final Resources r = getResources();

        Thread thread = new TmpDataRemoveThread(this, getTmpDataFiles());
        setRequestMessage(r.getString(R.string.processing));
        beginBusy();
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Index 0 is the temp dir for this context, index 1 is the temp dir resolved with a null
     * context, and index 2 is the compression directory. The method is protected, so a subclass
     * can override it.
     */
    protected File[] getTmpDataFiles() {
        File[] ret = new File[3];
        ret[0] = AppPrefs.getInstance().getTmpDir(this);
        ret[1] = AppPrefs.getInstance().getTmpDir(null);
        ret[2] = AppPrefs.getInstance().getCompressionDirectory();
        return ret;
    }

    @Override
    public void onMessageReceived(String boxName, String message) {
        Thread thread = new TmpDataSizeTask(this);
        thread.setDaemon(true);
        thread.start();
        beginBusy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only these five values are written here, followed by savePersonalInfo; the lock and
        // language settings are not saved by onPause.
        AppPrefs.getInstance().setTaskExpirationDays(taskExpirationSeekBar.getProgress());
        AppPrefs.getInstance().setUseMobileNetwork(mobileNetworkUseCheck.isChecked());
        AppPrefs.getInstance().setRemoteUseMobileNetwork(remoteMobileNetworkUseCheck.isChecked());
        AppPrefs.getInstance().setFileServerForShare(!serverShareDisableCheck.isChecked());
        AppPrefs.getInstance().setShowHiddenFile(hiddenFilesCheck.isChecked());

        AppPrefs.getInstance().savePersonalInfo();
    }

    @Override
    public void onStepDone(int requestType, int processID, DownloadManager obj) {

    }

    @Override
    public void onStepError(int requestType, int processID, DownloadManager obj) {

    }

    @Override
    public void onStepResult(int requestType, int processID, DownloadManager obj) {

    }

}
