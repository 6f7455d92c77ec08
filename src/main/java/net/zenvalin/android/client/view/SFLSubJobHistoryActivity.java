/*
 * Shows the item-by-item history of one stored transfer task, whose short id comes from the
 * saved-state bundle or, failing that, the launching intent. onCreate picks a storage manager by
 * transfer type, loads the task record and builds the title. For send-file tasks it also builds an
 * HTML description and hides the filters. It then wires two status-filter spinners and starts a
 * background load of the first 50 rows. Rotation and resume switch between a horizontal and a
 * vertical menu bar and description pane, move the shared spinner listener to the visible spinner
 * and post a delayed refresh. Transfer step callbacks also schedule a delayed refresh, and
 * isTaskRunning stops a second load thread from starting while one is marked running.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class SFLSubJobHistoryActivity extends SFLBaseLogOnActivity {
    /**
     * Created on the first onResume, only for send-file tasks, then paused in onPause and resumed
     * on each later onResume.
     */
    net.zenvalin.android.clnt.transfer.SendFileWork statusPoller = null;
    /**
     * Set in onCreate when the stored command is SENDFILE; it decides whether onResume creates
     * statusPoller.
     */
    boolean isSendFileTask = false;
    boolean hasDescription = false;
    /**
     * Built once in onCreate and rendered with Html.fromHtml into whichever description pane
     * matches the current orientation.
     */
    String descriptionHtml = "";
    SubJobHistoryAdapter historyAdapter = null;
    /**
     * All three step callbacks route through this with a 500 ms delay instead of refreshing the
     * list directly.
     */
    DelayedRefreshRunnable refreshDelayer = new DelayedRefreshRunnable(this);

    ListView historyList = null;

    private int pendingCount = 0;
    /**
     * Constructed with the activity, so it posts to the thread that created the activity; it is
     * handed to refreshController in onCreate.
     */
    private Handler uiHandler = new Handler();
    net.zenvalin.android.client.common.FileListLauncher refreshController = null;
    /**
     * Null means no status filter, which matches resultCodes[0]; otherwise it holds one of the
     * other entries of resultCodes.
     */
    app.archive.ResultCode filterValue = null;
    /**
     * Holds the page-load thread most recently started by startLoading.
     */
    ActivityWorkerThread loaderThread = null;

    /**
     * Default only; onCreate replaces it with the manager that matches fileTaskType before any
     * record is read.
     */
    net.zenvalin.android.client.common.DownloadManager taskManager = net.zenvalin.android.client.common.DownloadManager.getInstance();
    /**
     * Restored in onCreate from the bundle or intent, falling back to FILETASK when no value was
     * passed; it is saved again in onSaveInstanceState.
     */
    private net.zenvalin.android.client.common.TransferType fileTaskType = net.zenvalin.android.client.common.TransferType.FILETASK;
    private AdView adView = null;
    private AdRequest adRequest = null;
    /**
     * Index into resultCodes and both spinners; onResume re-applies it to whichever spinner is
     * visible.
     */
    int selectedFilterIndex = 0;
    /**
     * Reset to false each time beginCancelableRequest shows the cancel dialog.
     */
    boolean isBusy = false;
    net.zenvalin.android.clnt.command.CancelCallback dataListener = new HistoryStatusChecker(this);
    /**
     * Set true just before a load thread starts; while it is true, startLoading and
     * startBackgroundLoad both return without doing anything.
     */
    boolean isTaskRunning = false;
    /**
     * Starts at -1, so startLoading records the list's first visible row only once this already
     * holds a position of zero or more.
     */
    int savedListPosition = -1;
    /**
     * Posted with a 500 ms delay after each rotation and each resume.
     */
    Runnable refreshRunnable = new HistoryUpdateRunnable(this);

    Spinner statusSpinner = null;
    private Spinner vStatusSpinner = null;
    /**
     * One listener instance is shared by both spinners; after a rotation or resume only the
     * visible spinner keeps it.
     */
    SubJobSpinnerListener spinnerListener = new SubJobSpinnerListener(this);
    TextView noResultView = null;

    //------------ these are set after loading from intent or bundle
    short taskId = 0;
    /**
     * Empty containers from taskManager that loadRecord and fetchPageWith fill, so they must be
     * created after the manager is chosen.
     */
    net.zenvalin.store.WaitSendInfo taskSession = null;
    net.zenvalin.store.MessageInfo taskInfo = null;
    //--------------------------------------------------------------

    private boolean isPlayerOpening = false;
    private boolean isGuideOpening = false;
    /**
     * The single request object that createRequest hands out; updateRequestParams keeps its task
     * id, filter and type current.
     */
    private SubJobHistoryLaunchTask viewState = new SubJobHistoryLaunchTask();

    /**
     * Masking lo stops its sign bits from overwriting the high half, so packLongs(1, -1) gives
     * 0x00000001FFFFFFFF.
     */
    static long packLongs(int hi, int lo) {
        return (((long) hi) << 32) | (((long) lo) & 0xffffffffL);
    }

    /**
     * The unsigned shift brings the upper 32 bits down before truncation, so 0x00000001FFFFFFFF
     * yields 1.
     */
    static int highWord(final long word) {
        return (int) ((word >>> 32) & 0xffffffffL);
    }

    /**
     * Returns the upper 32 bits as an int; an upper half of 0xFFFFFFFF comes back as -1 because
     * Java int is signed.
     */
    static int highWordUnsigned(final long word) {
        return (int) ((word >>> 32) & 0xffffffffL);
    }

    /**
     * Plain truncation to the lower 32 bits, so 0x00000001FFFFFFFF yields -1.
     */
    static int lowWord(final long word) {
        return (int) (word & 0xffffffffL);
    }

    /**
     * Must run after taskId, filterValue or fileTaskType change, or createRequest would hand out
     * stale parameters.
     */
    private void updateRequestParams() {
        viewState.setParams(taskId, filterValue, fileTaskType);
    }

    /**
     * Returns the same viewState instance on every call rather than building a new request.
     */
    @Override
    public net.zenvalin.android.client.common.BackgroundTask createRequest() {
        return viewState;
    }

    // index 0 stands for "no filter"
    static final app.archive.ResultCode resultCodes[] = { null,
            app.archive.ResultCode.MRET_SUCCESS, app.archive.ResultCode.MRET_PENDING,
            app.archive.ResultCode.MRET_ERR_CANCELED, app.archive.ResultCode.MRET_ERR };

    /**
     * Maps the command type and its flags to a title string resource, or returns 0 for a null
     * command or an unlisted type. GET, CP and MV check the multi flags before the directory flag,
     * while DEVSEND and DEVRECV check the directory flag first. For example, a CP command with
     * isDir true and no multi flag gives copydir.
     */
    protected int getTitleResId(final net.zenvalin.android.client.common.TransferCommand transCmd) {
        int resId = 0;

        if (null != transCmd) {
            final net.zenvalin.android.client.common.CommandType cmdType = transCmd.getType();

            if (net.zenvalin.android.client.common.CommandType.GET == cmdType) {
                resId = (transCmd.isMulti() || transCmd.isMultiList()) ? net.zenvalin.android.clnt.R.string.downloadmultifile
                        : transCmd.isDir() ? net.zenvalin.android.clnt.R.string.downloaddir : net.zenvalin.android.clnt.R.string.downloadfile;
            } else if (net.zenvalin.android.client.common.CommandType.CP == cmdType) {
                resId = (transCmd.isMulti() || transCmd.isMultiList()) ? net.zenvalin.android.clnt.R.string.copymultifile
                        : transCmd.isDir() ? net.zenvalin.android.clnt.R.string.copydir : net.zenvalin.android.clnt.R.string.copyfile;
            } else if (net.zenvalin.android.client.common.CommandType.MV == cmdType) {
                resId = (transCmd.isMulti() || transCmd.isMultiList()) ? net.zenvalin.android.clnt.R.string.movemultifile
                        : transCmd.isDir() ? net.zenvalin.android.clnt.R.string.movedir : net.zenvalin.android.clnt.R.string.movefile;
            } else if (net.zenvalin.android.client.common.CommandType.MKFILE == cmdType) {
                resId = net.zenvalin.android.clnt.R.string.transformfile;
            } else if (net.zenvalin.android.client.common.CommandType.SENDFILE == cmdType) {
                resId = net.zenvalin.android.clnt.R.string.sendfileop;
            } else if (net.zenvalin.android.client.common.CommandType.DEVSEND == cmdType) {
                resId = transCmd.isDir() ? net.zenvalin.android.clnt.R.string.devsenddirop
                        : transCmd.isMulti() ? net.zenvalin.android.clnt.R.string.devsendmultifileop : net.zenvalin.android.clnt.R.string.devsendfileop;
            } else if (net.zenvalin.android.client.common.CommandType.DEVRECV == cmdType) {
                resId = transCmd.isDir() ? net.zenvalin.android.clnt.R.string.devrecvdirop
                        : transCmd.isMulti() ? net.zenvalin.android.clnt.R.string.devrecvmultifileop : net.zenvalin.android.clnt.R.string.devrecvop;
            }
        }

        return resId;
    }

    /**
     * The arguments are passed unchanged to HistoryPageLoadTask. The thread is a daemon, so it
     * does not keep the process alive. Request parameters are refreshed only after the thread has
     * started.
     */
    protected void startLoading(final int startIndex, final int count, final int search_type, final int filter_type) {
        if (!isTaskRunning) {
            if (savedListPosition >= 0) {
                savedListPosition = historyList.getFirstVisiblePosition();
            }

            isTaskRunning = true;
            // The flag is set and the cancel dialog shown before the thread starts, so a second
            // call made meanwhile is ignored.
            beginCancelableRequest();
            final ActivityWorkerThread loadThread = new HistoryPageLoadTask(this, startIndex, count, search_type, filter_type);
            loaderThread = loadThread;
            loadThread.setDaemon(true);
            loadThread.start();
            updateRequestParams();
        }
    }

    /**
     * The step id, result and files are ignored; each step event only schedules a list refresh 500
     * ms later.
     */
    @Override
    public void onStepResult(final int stepId, final int result, final net.zenvalin.android.client.common.DownloadManager files) {
        refreshDelayer.schedule(500L);
    }

    /**
     * Skipped when page_num is 0. It shares isTaskRunning with startLoading, so a load started by
     * either method blocks both. Unlike startLoading, this thread is not a daemon.
     */
    protected void startBackgroundLoad(final short msgId, final net.zenvalin.store.WaitSendInfo sendInfo, final int search_type, final int page_num,
                                       final boolean isFirst) {

        if (0 != page_num && !isTaskRunning) {
            final Thread loadThread;

            isTaskRunning = true;
            beginCancelableRequest();
            loadThread = new SubJobSendFileThread(this, msgId, sendInfo, search_type, page_num, isFirst);
            loadThread.setDaemon(false);
            loadThread.start();

        }
    }

    @Override
    public void onStepError(final int stepId, final int errCode, final net.zenvalin.android.client.common.DownloadManager files) {
        refreshDelayer.schedule(500L);
    }

    @Override
    public void onStepDone(final int stepId, final int result, final net.zenvalin.android.client.common.DownloadManager files) {
        refreshDelayer.schedule(500L);
    }

    /**
     * Redraws the rows already in the adapter without starting a new load.
     */
    @Override
    public void onMessageReceived(final String msgId, final String message) {
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Only position type 1 reacts, and it takes the same path as the back key.
     */
    @Override
    protected void onFetchStart(final int positionType) {
        if (1 == positionType) {
            startRequest(true);
        }
    }

    /**
     * Clears isBusy before showing the cancelable request dialog, whose listener is bound to this
     * activity.
     */
    protected void beginCancelableRequest() {
        isBusy = false;
        super.showCancelableRequest(new CancelDialogListener(this));
    }

    /**
     * The ad banner is destroyed and replaced by a new smart banner in the same container, then
     * loaded with the stored adRequest. The rest swaps layouts for the new orientation and carries
     * the filter selection across.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // do smth. after screen orientation (landscape/portrait) changed
        if (null != adView) {
            final LinearLayout adContainer = (LinearLayout) adView.getParent();

            if (null != adContainer) {
                adContainer.removeView(adView);
                adView.destroy();
                adView = new AdView(this); // re-create
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId(net.zenvalin.android.client.common.AppPrefs.getAdUnitId());
                adContainer.addView(adView);
                adView.loadAd(adRequest);
            } // if(null != adContainer)
        } // if(null != adView)

        super.onConfigurationChanged(newConfig);

        // Orientation is read from the current resources after the superclass has applied the new
        // configuration.
        boolean isLandscape = (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation);

        LinearLayout menuBar = (LinearLayout) findViewById(net.zenvalin.android.clnt.R.id.sfljobhistory_menubar);
        LinearLayout vMenuBar = (LinearLayout) findViewById(net.zenvalin.android.clnt.R.id.sfljobhistory_vmenubar);
        View descLayout = (LinearLayout) findViewById(net.zenvalin.android.clnt.R.id.sfljobhistory_desc);
        View vDescLayout = (LinearLayout) findViewById(net.zenvalin.android.clnt.R.id.sfljobhistory_vdesc);

        // Called before the programmatic setSelection below; onCreate makes the same call before
        // each of its setSelection calls.
        spinnerListener.suppressSelection();
        if (isLandscape) {
            menuBar.setVisibility(View.GONE);
            vMenuBar.setVisibility(View.VISIBLE);

            // Only send-file tasks have a description; the hidden pane's text is cleared so just
            // the visible pane holds it.
            if (hasDescription) {
                ((TextView) findViewById(net.zenvalin.android.clnt.R.id.sfljobhistory_desctext)).setText("");
                descLayout.setVisibility(View.GONE);
                ((TextView) findViewById(net.zenvalin.android.clnt.R.id.sfljobhistory_vdesctext)).setText(android.text.Html.fromHtml(descriptionHtml));
                vDescLayout.setVisibility(View.VISIBLE);
            }

            // The listener moves to the vertical spinner, and that spinner takes the horizontal
            // one's position, so the filter survives rotation.
            statusSpinner.setOnItemSelectedListener(null);
            vStatusSpinner.setOnItemSelectedListener(spinnerListener);
            vStatusSpinner.setSelection(statusSpinner.getSelectedItemPosition());
        } else {
            menuBar.setVisibility(View.VISIBLE);
            vMenuBar.setVisibility(View.GONE);

            if (hasDescription) {
                ((TextView) findViewById(net.zenvalin.android.clnt.R.id.sfljobhistory_desctext)).setText(android.text.Html.fromHtml(descriptionHtml));
                descLayout.setVisibility(View.VISIBLE);
                ((TextView) findViewById(net.zenvalin.android.clnt.R.id.sfljobhistory_vdesctext)).setText("");
                vDescLayout.setVisibility(View.GONE);
            }

            // The mirror of the landscape branch: the horizontal spinner gets the listener and
            // copies the vertical spinner's position.
            statusSpinner.setOnItemSelectedListener(spinnerListener);
            vStatusSpinner.setOnItemSelectedListener(null);
            statusSpinner.setSelection(vStatusSpinner.getSelectedItemPosition());
        }

        getHandler().postDelayed(refreshRunnable, 500);
    } // public void onConfigurationChanged(final Configuration newConfig)

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the background service on every creation, before the task is validated.
        startService(new Intent(this, net.zenvalin.android.clnt.service.SFLBGService.class));
        final Resources r = getResources();
        final Intent myIntent = getIntent();
        net.zenvalin.android.client.common.TransferCommand transCmd;
        app.archive.ResultCode filter;
        StringBuffer statusMsgBuf;
        String multiFileMsgStr;

        // Runs once per creation, before any task state is read.
        onFetchDone(); // this is done once

        // A saved bundle wins only if it holds TASKID; otherwise the intent extras are used. A
        // missing FILTER turns into INVALID_VALUE, which is later mapped to no filter.
        if (null != savedInstanceState && savedInstanceState.containsKey("TASKID")) {
            taskId = savedInstanceState.getShort("TASKID", (short) 0);
            filter = app.archive.ResultCode.fromCode(savedInstanceState.getInt("FILTER",
                    app.archive.ResultCode.INVALID_VALUE.getCode()));
            fileTaskType = (net.zenvalin.android.client.common.TransferType) savedInstanceState.getSerializable("FILETASKTYPE");

            if (null == fileTaskType) {
                fileTaskType = net.zenvalin.android.client.common.TransferType.FILETASK;
            }
        } else {
            taskId = myIntent.getShortExtra("TASKID", (short) 0);
            filter = app.archive.ResultCode.fromCode(myIntent.getIntExtra("FILTER",
                    app.archive.ResultCode.INVALID_VALUE.getCode()));
            fileTaskType = (net.zenvalin.android.client.common.TransferType) myIntent.getSerializableExtra("FILETASKTYPE");
            if (null == fileTaskType) {
                fileTaskType = net.zenvalin.android.client.common.TransferType.FILETASK;
            }
        }

        // NEARFILESENDTASK reads from ExternalStorage, NEARFILERECVTASK from InternalStorage, and
        // every other type from DownloadManager.
        if (net.zenvalin.android.client.common.TransferType.NEARFILESENDTASK == fileTaskType) {
            taskManager = net.zenvalin.android.client.common.ExternalStorage.getInstance();
        } else if (net.zenvalin.android.client.common.TransferType.NEARFILERECVTASK == fileTaskType) {
            taskManager = net.zenvalin.android.client.common.InternalStorage.getInstance();
        } else {
            taskManager = net.zenvalin.android.client.common.DownloadManager.getInstance();
        } // if(net.zenvalin.android.client.common.TransferType.NEARFILESENDTASK == fileTaskType)

        taskSession = taskManager.newRecord();
        taskInfo = taskManager.newInfo();

        // The do/while(false) lets a validation failure break to the alert after the loop, while
        // success returns early. Because the id is a signed short, zero and negative ids are both
        // rejected.
        do {
            if (0 >= taskId || app.archive.ResultCode.MRET_SUCCESS != taskManager.loadRecord(taskId, taskSession)) {
                break;
            }

            // The layout is set only for a valid task; otherwise no layout is set, and onResume
            // detects this through its null menu bar.
            setContentView(net.zenvalin.android.clnt.R.layout.sfljobhistory);

            // Signed-out users lose the player, option-menu and message buttons; each lookup is
            // null-checked in case the layout lacks it.
            if (!net.zenvalin.android.client.common.AppPrefs.getInstance().isLoggedIn()) {
                View vBtn = findViewById(net.zenvalin.android.clnt.R.id.playerbtn);

                if (null != vBtn) {
                    vBtn.setVisibility(View.GONE);
                }

                vBtn = findViewById(net.zenvalin.android.clnt.R.id.optionmenubtn);

                if (null != vBtn) {
                    vBtn.setVisibility(View.GONE);
                }

                vBtn = findViewById(net.zenvalin.android.clnt.R.id.msgalarmbtn);

                if (null != vBtn) {
                    vBtn.setVisibility(View.GONE);
                }
            }

            statusSpinner = (Spinner) findViewById(net.zenvalin.android.clnt.R.id.sfljobhistory_querybystatusspinner);
            vStatusSpinner = (Spinner) findViewById(net.zenvalin.android.clnt.R.id.sfljobhistory_vquerybystatusspinner);

            // The command type and flags are parsed from the stored record's file name.
            transCmd = new net.zenvalin.android.client.common.TransferCommand(taskSession.getFileName());

            if (net.zenvalin.android.client.common.CommandType.SENDFILE == transCmd.getType()) {
                String filePathsStr;
                String receiverStr = "";
                String authModeStr;
                String deviceModeStr;
                String expireDateStr;
                String timeStr1;
                String dateStr1;

                isSendFileTask = true;
                hasDescription = true;
                descriptionHtml = "";

                filePathsStr = transCmd.getPayload();
                expireDateStr = app.archive.TextUtil.nonNullOrDefault(transCmd.getExpireDate(), "", true);
                statusMsgBuf = new StringBuffer();

                // A date that splitEightChars cannot split (null result) is kept in its raw form;
                // a split date becomes "date time".
                if (!expireDateStr.isEmpty()) {
                    String[] expireDateSplit = app.archive.TextUtil.splitEightChars(app.archive.TextUtil.normalizeDateString(expireDateStr));

                    if (null != expireDateSplit) {
                        dateStr1 = app.archive.TextUtil.formatKoreanDate(expireDateSplit[0], ",", ".", ".");
                        timeStr1 = app.archive.TextUtil.formatShortDate(expireDateSplit[1], ":");
                        expireDateStr = new StringBuilder(String.valueOf(dateStr1)).append(' ').append(timeStr1).toString();
                    } // if(null != expireDateSplit)
                } // if(!expireDateStr.isEmpty())

                // The source path comes first, and the ">\t" separator is added only when that
                // path is non-empty.
                statusMsgBuf.append(taskSession.getFilePath());

                if (!taskSession.getFilePath().isEmpty()) {
                    statusMsgBuf.append(">\t");
                }

                // For multi selections the first file name is joined to the path; an empty first
                // name falls back to the bare path.
                if (transCmd.isMulti() || transCmd.isMultiList()) {
                    final String fileName = transCmd.getFirstFileName();

                    if (!fileName.isEmpty()) {
                        statusMsgBuf.append(app.archive.TextUtil.toNativeSeparators(app.archive.TextUtil.joinPath(transCmd.getPathName(), fileName)));
                    } else {
                        statusMsgBuf.append(app.archive.TextUtil.toNativeSeparators(transCmd.getPathName()));
                    }
                } else {
                    statusMsgBuf.append(app.archive.TextUtil.toNativeSeparators(transCmd.getPathName()));
                }

                if (transCmd.isDirOrMultiOrList()) // multi file destination
                {
                    // Counts the files besides the first one: for 4 files this is 3, shown through
                    // multifile_msg_f. A directory, or a count of 0, keeps the plain text.
                    final int count = transCmd.getFileCount() - 1;

                    if ((transCmd.isMulti() || transCmd.isMultiList()) && count > 0) // multi file destination
                    {
                        multiFileMsgStr = r.getString(net.zenvalin.android.clnt.R.string.multifile_msg_f, statusMsgBuf.toString(), count);
                    } else {
                        multiFileMsgStr = statusMsgBuf.toString();
                    }
                } else {
                    multiFileMsgStr = statusMsgBuf.toString();
                }

                // Pages are loaded, the first entry fetched to get the receiver's first line, and
                // the pages released straight away.
                taskSession.loadPages(0);
                if (taskSession.fetchPageWith(taskInfo, false, false, true)) {
                    receiverStr = taskInfo.getFirstLine();
                }
                taskSession.releasePages();

                if (null != receiverStr && !receiverStr.isEmpty()) {
                    // The record's last-send-time value is used as the recipient count; with 3
                    // recipients the message names the first and adds 2 more.
                    final int recipientCount = (int) taskSession.getLastSendTime();

                    if (recipientCount > 1) {
                        receiverStr = r.getString(net.zenvalin.android.clnt.R.string.multirecipient_msg_f, receiverStr, recipientCount - 1);
                    }
                }

                authModeStr = r.getString(transCmd.isPermMobile() ? net.zenvalin.android.clnt.R.string.zenvalin_allow
                        : net.zenvalin.android.clnt.R.string.zenvalin_notallow);
                deviceModeStr = r.getString(transCmd.isAllowAllDevices() ? net.zenvalin.android.clnt.R.string.sendfile_permalldev_msg
                        : net.zenvalin.android.clnt.R.string.sendfile_permonedev_msg);
                // Receiver, file and path text are HTML-encoded because the result is rendered
                // with Html.fromHtml; empty dates and paths show "-".
                descriptionHtml = r.getString(net.zenvalin.android.clnt.R.string.sendfile_desc_msg_f, android.text.TextUtils.htmlEncode(receiverStr),
                        android.text.TextUtils.htmlEncode(multiFileMsgStr), expireDateStr.isEmpty() ? "-" : expireDateStr,
                        authModeStr, deviceModeStr, filePathsStr.isEmpty() ? "-" : android.text.TextUtils.htmlEncode(filePathsStr));

                // Send-file history offers no status filter, so both spinners are hidden.
                if (null != statusSpinner) {
                    statusSpinner.setVisibility(View.GONE);
                }

                if (null != vStatusSpinner) {
                    vStatusSpinner.setVisibility(View.GONE);
                }
            }

            final int cmdResId = getTitleResId(transCmd);

            // A 0 from getTitleResId gives the generic title; otherwise the operation name is
            // formatted into it.
            if (0 == cmdResId) {
                ((TextView) findViewById(net.zenvalin.android.clnt.R.id.sfljobhistory_title)).setText(r.getString(net.zenvalin.android.clnt.R.string
                        .subjobhistory));
            } else {
                ((TextView) findViewById(net.zenvalin.android.clnt.R.id.sfljobhistory_title)).setText(r.getString(net.zenvalin.android.clnt.R.string
                        .subjobhistory_f, app.archive.TextUtil.nonNullOrDefault(r.getString(cmdResId), "", false)));
            }

            // INVALID_VALUE is turned into null so it matches resultCodes[0] in the loop below.
            if (app.archive.ResultCode.INVALID_VALUE == filter) {
                filter = null;
            }

            noResultView = (TextView) findViewById(net.zenvalin.android.clnt.R.id.sfljobhistory_noresult);

            historyAdapter = new SubJobHistoryAdapter(this);
            historyList = (ListView) findViewById(net.zenvalin.android.clnt.R.id.sfljobhistory_historylist);
            historyAdapter.attachListView(historyList);
            refreshController = new net.zenvalin.android.client.common.FileListLauncher(uiHandler, this);

            // Create an ArrayAdapter using the string array and a default spinner layout
            final ArrayAdapter<CharSequence> spinAdapter = ArrayAdapter.createFromResource(this, net.zenvalin.android.clnt.R.array.querybytaskstatus,
                    net.zenvalin.android.clnt.R.layout.topmenu_spinner);

            // Specify the layout to use when the list of choices appears
            spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Apply the adapter to the spinner
            statusSpinner.setAdapter(spinAdapter);
            // Both spinners share one adapter and start with the same listener; rotation and
            // resume later leave the listener on just one.
            statusSpinner.setOnItemSelectedListener(spinnerListener);
            vStatusSpinner.setAdapter(spinAdapter);
            vStatusSpinner.setOnItemSelectedListener(spinnerListener);

            // Compares by reference, so a null filter picks index 0 and MRET_PENDING picks index
            // 2. A code not in the table leaves filterValue null and the index at 0.
            for (int i = 0; i < resultCodes.length; ++i) {
                if (filter == resultCodes[i]) {
                    filterValue = resultCodes[i];
                    spinnerListener.suppressSelection();
                    statusSpinner.setSelection(i);
                    spinnerListener.suppressSelection();
                    vStatusSpinner.setSelection(i);
                    selectedFilterIndex = i;
                    break;
                }
            }

            // Runs after filterValue is settled, so the first request carries the restored filter.
            updateRequestParams();
            // The banner is added only when isCompressionEnabled returns true; adRequest is kept
            // so onConfigurationChanged can reload a recreated banner.
            if (net.zenvalin.android.client.common.AppPrefs.getInstance().isCompressionEnabled()) {
                // Create the adView.
                adView = new AdView(this);
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId(net.zenvalin.android.client.common.AppPrefs.getAdUnitId());

                // Add the AdView to the mainlayout.
                final LinearLayout myLayout = (LinearLayout) findViewById(net.zenvalin.android.clnt.R.id.sfljobhistory_mainlayout);
                myLayout.addView(adView);

                adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("69B44D20935F364691B8123385A89E44")
                        .addTestDevice("943B5C2D3FBFCF00B243B3326C20854D").addTestDevice("EC5821257FEEAD5744A30C8453D50727").build();

                adView.loadAd(adRequest);
            }

            // First load: rows from 0, 50 of them, with search and filter types both 0.
            startLoading(0, 50, 0, 0);

            return;
        } // do
        while (false);

        // Reached only through a break above, that is, for an invalid id or a record that failed
        // to load.
        showAlert(r.getString(net.zenvalin.android.clnt.R.string.notify), r.getString(net.zenvalin.android.clnt.R.string.invalid_task_msg), 1, true);
    } // public void onCreate(final Bundle savedInstanceState)

    /**
     * Invoked during init to give the Activity a chance to set up its Menu.
     *
     * @param menu the Menu to which entries may be added
     * @return true
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item ids double as their sort order, so the menu lists settings, tutorial and logout in
        // that order.
        menu.add(0, 1005, 1005, net.zenvalin.android.clnt.R.string.setting).
                setOnMenuItemClickListener(new SubJobSettingsMenuListener(this));
        menu.add(0, 1006, 1006, net.zenvalin.android.clnt.R.string.tutorial)
                .setOnMenuItemClickListener(new SubJobHistoryGuidanceMenuListener(this));
        menu.add(0, 1007, 1007, net.zenvalin.android.clnt.R.string.logout).
                setOnMenuItemClickListener(new SubJobHistoryLogoutMenuListener(this));

        return true;
    }

    @Override
    public void onDestroy() {
        // The ad is destroyed before the superclass runs and the adapter is cleared after it; the
        // null checks cover the invalid-task path, where neither exists.
        if (null != adView) {
            adView.destroy();
        }

        super.onDestroy();

        if (null != historyAdapter) {
            historyAdapter.clear();
        }
    } // public void onDestroy()

    public void onGoBackBtnClick(final View v) {
        // Same action as the back key.
        startRequest(true);
    }

    public void onGuideBtnClick(View v) {
        // The flag blocks repeat launches until onPause or onResume clears it; SINGLE_TOP reuses a
        // guide already on top of the stack.
        if (!isGuideOpening) {
            final Intent intent = new Intent(this, SFLGuidanceActivity.class);
            isGuideOpening = true;
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    public void onHomeBtnClick(View v) {
        final Intent intent = new Intent(this, SFLUserDevListActivity.class);
        // CLEAR_TOP returns to an existing device-list screen and removes the screens above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent msg) {
        final boolean isHandled;

        // Back is fully handled here; any other key returns false without calling the superclass.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            startRequest(true);
            isHandled = true;
        } else {
            isHandled = false;
        }

        return isHandled;
    } // public boolean onKeyDown(final int keyCode, final KeyEvent msg)

    public void onOptionMenuBtnClick(final View v) {
        // Toggles the options popup: a second tap closes it.
        if (isPopupShown()) {
            dismissPopup();
        } else {
            showOptionsMenu(v);
        }
    }

    @Override
    public void onPause() {
        // The ad pauses before the superclass runs, and the launch-guard flags reset so the player
        // and guide can open again.
        if (null != adView) {
            adView.pause();
        }

        super.onPause();
        isPlayerOpening = false;
        isGuideOpening = false;

        if (null != statusPoller) {
            statusPoller.pause();
        }
    } // public void onPause()

    public void onPlayerBtnClick(View v) {
        if (!isPlayerOpening) {
            final Intent intent = new Intent(this, SFLMusicPlayerActivity.class);
            isPlayerOpening = true;
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        // Any Exception or OutOfMemoryError during resume ends the activity instead of leaving it
        // half set up.
        try {
            if (null != adView) {
                adView.resume();
            }

            super.onResume();
            isPlayerOpening = false;
            isGuideOpening = false;
            final boolean isLandscape = (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation);
            final LinearLayout menuBar = (LinearLayout) findViewById(net.zenvalin.android.clnt.R.id.sfljobhistory_menubar);
            final LinearLayout vMenuBar = (LinearLayout) findViewById(net.zenvalin.android.clnt.R.id.sfljobhistory_vmenubar);
            final LinearLayout descLayout = (LinearLayout) findViewById(net.zenvalin.android.clnt.R.id.sfljobhistory_desc);
            final LinearLayout vDescLayout = (LinearLayout) findViewById(net.zenvalin.android.clnt.R.id.sfljobhistory_vdesc);

            // A null menu bar means onCreate never set the layout (invalid task), so the spinner
            // and description work is skipped.
            if (null == menuBar) {
                return;
            }

            spinnerListener.suppressSelection();
            if (isLandscape) {
                menuBar.setVisibility(View.GONE);
                vMenuBar.setVisibility(View.VISIBLE);

                if (hasDescription) {
                    ((TextView) findViewById(net.zenvalin.android.clnt.R.id.sfljobhistory_desctext)).setText("");
                    descLayout.setVisibility(View.GONE);
                    ((TextView) findViewById(net.zenvalin.android.clnt.R.id.sfljobhistory_vdesctext)).setText(android.text.Html.fromHtml(descriptionHtml));
                    vDescLayout.setVisibility(View.VISIBLE);
                }

                statusSpinner.setOnItemSelectedListener(null);
                vStatusSpinner.setOnItemSelectedListener(spinnerListener);
                // Re-applies the stored filter index rather than copying from the other spinner as
                // onConfigurationChanged does.
                vStatusSpinner.setSelection(selectedFilterIndex);
            } else {
                menuBar.setVisibility(View.VISIBLE);
                vMenuBar.setVisibility(View.GONE);

                if (hasDescription) {
                    ((TextView) findViewById(net.zenvalin.android.clnt.R.id.sfljobhistory_desctext)).setText(android.text.Html.fromHtml(descriptionHtml));
                    descLayout.setVisibility(View.VISIBLE);
                    ((TextView) findViewById(net.zenvalin.android.clnt.R.id.sfljobhistory_vdesctext)).setText("");
                    vDescLayout.setVisibility(View.GONE);
                }

                statusSpinner.setOnItemSelectedListener(spinnerListener);
                vStatusSpinner.setOnItemSelectedListener(null);
                statusSpinner.setSelection(selectedFilterIndex);
            }

            getHandler().postDelayed(refreshRunnable, 500);

            // The poller is created and initialized on the first resume and only resumed on later
            // ones.
            if (isSendFileTask) {
                if (null == statusPoller) {
                    statusPoller = new net.zenvalin.android.clnt.transfer.SendFileWork(getApp(), taskId, true);
                    statusPoller.initialize();
                } else {
                    statusPoller.resume();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            finish();
        }
    } // public void onResume()

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (null != outState) {
            outState.putShort("TASKID", taskId);
            // No filter is stored as INVALID_VALUE's code, which onCreate maps back to null when
            // it restores the state.
            outState.putInt("FILTER",
                    (null == filterValue) ? app.archive.ResultCode.INVALID_VALUE.getCode() : filterValue.getCode());
            outState.putSerializable("FILETASKTYPE", fileTaskType);
        }
    } // protected void onSaveInstanceState(final Bundle outState)

    @Override
    protected String getScreenTag() {
        return "subjobhistoryactivity";
    }
} // public class SFLSubJobHistoryActivity extends SFLBaseLogOnActivity
