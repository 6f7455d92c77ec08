/*
 * Lets the user search for other users by ID or by name and, through a separate worker thread, add
 * a share. It reads the mode, share path, upid and mobile-network flag from the launching intent,
 * and sizes the main layout to 90% of the display's width and 80% of its height. Each search or
 * share-add first shows a cancelable request dialog, then runs on a daemon thread. The shared
 * `searching` flag stops a second thread from starting while it is set. When upid is non-empty,
 * the activity takes that upid's SessionPool out of SessionPoolRegistry, or creates one, and
 * refills it with broker and cached-session details. On pause, state save or destroy it trims the
 * pool to 1 and hands it back to the registry.
 */
package net.zenvalin.android.client.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.CachedSession;
import net.zenvalin.android.client.common.DeviceInfoCache;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.SearchType;

public class SFLPickUserActivity extends SFLBaseActivity {

    /**
     * Spinner positions map to search types by index: position 0 searches by ID and position 1 by
     * name. onQueryBtnClick applies a modulo, so a position of 2 would wrap back to ID.
     */
    static final SearchType[]       queryFields      = { SearchType.ID, SearchType.NAME };

    UserListAdapter                 userAdapter      = null;
    ListView                        userList         = null;
    String                          sharePath        = "";
    String                          upid             = "";
    boolean                         mobileNetwork    = true;
    ShareMode                       shareMode        = ShareMode.SHAREADD;
    /**
     * Cleared each time beginCancelableRequest shows a new cancelable dialog.
     */
    boolean                         pending          = false;
    /**
     * Read and cancelled only while holding `lock`, so a cancel request sees a consistent
     * reference.
     */
    CancellableRequest              serverSession    = null;
    Object                          lock             = new Object();
    private Spinner                 queryBySpinner   = null;
    EditText                        queryKeywordEdit = null;
    String                          queryKeyword     = "";
    SearchType                      queryBy          = SearchType.ID;
    SessionPool                     shareSession     = null;
    /**
     * Decides the result code onCloseBtnClick returns to the caller.
     */
    boolean                         changed          = false;
    TextView                        helpText         = null;

    /**
     * Shared by startSearch and startDialogTask, so a search and a share-add cannot run at the
     * same time while it is set.
     */
    boolean                         searching        = false;

    CancelCallback callback         = new ActivityCallbackImpl(this);

    @Override
    public BackgroundTask createRequest() {
        return null;
    }

    @Override
    public boolean shouldAutoBind() {
        return false;
    }

    /**
     * A call made while `searching` is set is dropped. The flag is set before the dialog and
     * thread start, so a second click during a search does nothing. The thread is a daemon, so it
     * does not keep the process alive on its own.
     */
    protected void startSearch(final int startIndex, final int count,
                                    final SearchType queryType, final String keyword) {
        if (searching)  { return; }
        searching = true;
        beginCancelableRequest();
        Thread thread = new UserListFetchThread(this, startIndex, count, queryType, keyword);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void onStepResult(int commandID, int retCode, DownloadManager mgr) {}

    @Override
    public void onStepError(int commandID, int errCode, DownloadManager mgr) {}

    @Override
    public void onStepDone(int commandID, int totalStep, DownloadManager mgr) {}

    @Override
    public void onMessageReceived(String pushType, String filePath) {}

    /**
     * pending is reset before the dialog appears, so each request starts out not pending. The
     * cancel listener is given this activity to act on.
     */
    protected void beginCancelableRequest() {
        pending = false;
        super.showCancelableRequest(new PickUserCancelListener(this));
    }

    /**
     * Uses the same guard and dialog sequence as startSearch, but runs ShareAddThread with the
     * keyword, device info, option flags and the caller's progress dialog.
     */
    protected void startDialogTask(final String keyword, final String deviceInfo,
                                final boolean reorder, final boolean backup,
                                final boolean doAll, final Dialog progressDialog) {
        if (searching)  { return; }
        searching = true;
        beginCancelableRequest();
        Thread thread = new ShareAddThread(this, keyword, deviceInfo,
                reorder, backup, doAll, progressDialog);
        thread.setDaemon(true);
        thread.start();
    }

    // cancels the running server request, if there is one
    protected boolean cancelServerRequest() {
        // Returns true only when a request exists and its cancel() reports success; with no
        // running request it returns false.
        boolean result = false;
        synchronized(lock) {
            if ((serverSession != null) && (serverSession.cancel())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * click event handler of the close button.
     * @param view - the origin view of the event
     */
    public void onCloseBtnClick(View view) {
        // Returns 1 when `changed` is set and 0 otherwise.
        setResult(changed ? 1 : 0);
        finish();
    }

    @Override
    @SuppressLint("NewApi")
    public void onConfigurationChanged(Configuration newConfig) {
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.shareadd_mainlayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Display.getSize exists only from API 13, so older devices use getWidth/getHeight.
        // Integer math on a 1080x1920 display gives 1080*9/10 = 972 wide and 1920*4/5 = 1536 high.
        if (Build.VERSION.SDK_INT < 13) {
            int width = display.getWidth();
            int height = display.getHeight();
            mainLayout.setLayoutParams(new LinearLayout.LayoutParams(width * 9 / 10, height * 4 / 5));
        } else {
            Point point = new Point();
            display.getSize(point);
            int width = point.x;
            int height = point.y;
            mainLayout.setLayoutParams(new LinearLayout.LayoutParams(width * 9 / 10, height * 4 / 5));
        }
        // The typed keyword is captured before super runs and written back afterwards, so the
        // query text survives the configuration change.
        String query = queryKeywordEdit.getText().toString();
        super.onConfigurationChanged(newConfig);
        queryKeywordEdit.setText(query);
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String modeStr = intent.getStringExtra("MODE");
        // Falls back to SHAREADD as the default mode for the MODE extra.
        shareMode = ShareMode.fromCodeOrDefault(modeStr, ShareMode.SHAREADD);
        sharePath = TextUtil.nonNullOrDefault(intent.getStringExtra("SHAREPATH"), "", false);
        upid = TextUtil.nonNullOrDefault(intent.getStringExtra("UPID"), "", false);
        String mobile = TextUtil.nonNullOrDefault(intent.getStringExtra("MOBILENETWORK"), "n", true);
        // True only when the extra equals "y", ignoring case. A missing extra becomes "n", so it
        // is false.
        mobileNetwork = ("y".compareToIgnoreCase(mobile) == 0);

        setContentView(R.layout.sflshareadd);
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.shareadd_mainlayout);
        TextView pathLabel = (TextView) findViewById(R.id.shareadd_filepath);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (Build.VERSION.SDK_INT < 13) {
            int width = display.getWidth();
            int height = display.getHeight();
            mainLayout.setLayoutParams(new LinearLayout.LayoutParams(width * 9 / 10, height * 4 / 5));
        } else {
            Point point = new Point();
            display.getSize(point);
            int width = point.x;
            int height = point.y;
            mainLayout.setLayoutParams(new LinearLayout.LayoutParams(width * 9 / 10, height * 4 / 5));
        }
        pathLabel.setText(sharePath);
        queryBySpinner = (Spinner)findViewById(R.id.shareadd_querybyspinner);
        helpText = (TextView) findViewById(R.id.shareadd_helptext);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.queryby, R.layout.userqrybyspinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        queryBySpinner.setAdapter(adapter);
        queryKeywordEdit = (EditText) findViewById(R.id.shareadd_querykeywordedit);
        // The soft keyboard's action button shows the "query" label, with KEYCODE_ENTER as its
        // action id.
        queryKeywordEdit.setImeActionLabel(getResources().getText(R.string.query), KeyEvent.KEYCODE_ENTER);
        queryKeywordEdit.setOnKeyListener(new PickUserKeyListener(this));
        userAdapter = new UserListAdapter(this);
        userList = (ListView) findViewById(R.id.shareadd_userlist);
        userAdapter.setListView(userList);
        // The pool is removed from the registry, so this activity holds it until onPause,
        // onSaveInstanceState or onDestroy adds it back. A new pool here is built with 2, while
        // onResume builds one with 1.
        if (!upid.isEmpty()) {
            shareSession = SessionPoolRegistry.getInstance().remove(upid);
            if (shareSession == null) {
                shareSession = new SessionPool(2);
            }
            String address = "";
            String user = "";
            // Port stays -1, and address and user stay empty, when no cached session exists for
            // the app's session key.
            int port = -1;
            CachedSession cachedSession = DeviceInfoCache.getInstance().getCachedSession(getApp().getSessionKey());
            if (cachedSession != null) {
                address = TextUtil.nonNullOrDefault(cachedSession.getAddress(), "", false);
                user = TextUtil.nonNullOrDefault(cachedSession.getUserName(), "", false);
                port = cachedSession.getPort();
            }
            // Passes true as the last argument here; onResume passes false.
            shareSession.refill(getApp().getBrokerAddress(), getApp().getBrokerPort(),
                                    upid, address, user, port, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each of the three release paths trims to 1, re-registers and nulls the field. Whichever
        // runs first does the handoff, and later ones skip it.
        if (shareSession != null) {
            shareSession.trim(1);
            SessionPoolRegistry.getInstance().add(shareSession);
            shareSession = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The field is nulled, so the next onResume fetches the pool again from the registry.
        if (shareSession != null) {
            shareSession.trim(1);
            SessionPoolRegistry.getInstance().add(shareSession);
            shareSession = null;
        }
    }

    public void onQueryBtnClick(View view) {
        hideKeyboardFor(new int[]{R.id.shareadd_querykeywordedit});
        int index = queryBySpinner.getSelectedItemPosition();
        // Example: spinner position 1 gives queryFields[1 % 2], which is NAME.
        queryBy = queryFields[index % queryFields.length];
        queryKeyword = queryKeywordEdit.getText().toString();
        // ID searches need at least 2 characters. With "a", the list is cleared, the help text is
        // shown and an alert appears instead of a search. Name searches have no minimum.
        if ((queryBy == SearchType.ID) && (queryKeyword.length() < 2)) {
            Resources resources = getResources();
            if (userAdapter != null) {
                userAdapter.clear();
                helpText.setVisibility(View.VISIBLE);
            }
            showAlert(resources.getString(R.string.notify),
                    resources.getString(R.string.shareadd_help_idsearch_minlength_msg),
                    0, true);
       } else {
            // Requests the first page: start index 0, up to 100 users.
            startSearch(0, 100, queryBy, queryKeyword);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        String address = "";
        String user = "";
        int port = -1;
        // The cached session is looked up again on every resume, so the refill uses the current
        // address, user and port.
        CachedSession cachedSession = DeviceInfoCache.getInstance().getCachedSession(getApp().getSessionKey());
        if (cachedSession != null) {
            address = TextUtil.nonNullOrDefault(cachedSession.getAddress(), "", false);
            user = TextUtil.nonNullOrDefault(cachedSession.getUserName(), "", false);
            port = cachedSession.getPort();
        }
        if (!upid.isEmpty()) {
            // Fetches from the registry only when no pool is held. Right after onCreate, the pool
            // taken there is reused and refilled a second time with false.
            if (shareSession == null) {
                shareSession = SessionPoolRegistry.getInstance().remove(upid);
                if (shareSession == null) {
                    shareSession = new SessionPool(1);
                }
            }
            shareSession.refill(getApp().getBrokerAddress(), getApp().getBrokerPort(),
                                    upid, address, user, port, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Performs the same handoff as onPause.
        if (shareSession != null) {
            shareSession.trim(1);
            SessionPoolRegistry.getInstance().add(shareSession);
            shareSession = null;
        }
    }
}
