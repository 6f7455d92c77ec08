/*
 * Feeds one ListView page with the current send task's subtasks, picking the success, error or
 * cancel list by listType. Each call looks the task up through activity.taskLoader.getTask and
 * reads counts, ids and rows from its SendTaskCache, so nothing shows until setTaskId sets a
 * positive id. getView fills a cell from the cache, shows live bytes and a smoothed progress bar
 * for the running subtask, and for list types other than 0 wires a retry button whose tags
 * SendSubtaskRetryClickListener reads back.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.ProgressTracker;
import net.zenvalin.store.IntHolder;
import net.zenvalin.store.TransferStats;

class SendSubtaskListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
{
    final SFLNearDevSendActivity activity;

    LayoutInflater inflater = null;

    /**
     * Scratch state handed to getTask on every lookup; SendSubtaskRetryClickListener also reads
     * its session, taskName and flags.
     */
    SendTaskState taskState;

    /**
     * Shared row buffer reused by every getView call, so its contents only describe the row
     * currently being built.
     */
    SendInfo subtaskInfo;

    int taskId;
    /**
     * Selects the cache list: 1 for errors, 2 for cancellations, any other value for the success
     * and pending list.
     */
    int listType;

    /**
     * Smoothing state kept between getView calls for one subtask at a time; an id of 0 means none
     * is tracked.
     */
    private int progressSubtaskId;
    private int progressOffset;
    private int progressStep;

    private View.OnClickListener retryClickListener;

    private StringBuffer buffer;
    /**
     * Reused on each getView: statusBox receives live transfer stats, progressCalc turns bytes
     * into bar chunks, resultHolder receives the reread result code.
     */
    private TransferStats statusBox;
    private ProgressTracker progressCalc;
    private IntHolder resultHolder;


    SendSubtaskListAdapter(SFLNearDevSendActivity activity, int listType)
    {
        super();

        this.activity = activity;
        this.taskState = new SendTaskState(activity);
        this.subtaskInfo = new SendInfo(activity);
        this.taskId = 0;
        this.listType  = 0;
        this.progressSubtaskId = 0;
        this.progressOffset = 0;
        this.progressStep = 0;
        this.retryClickListener = new SendSubtaskRetryClickListener(this);
        this.buffer = new StringBuffer();
        this.statusBox = new TransferStats();
        this.progressCalc = new ProgressTracker();
        this.resultHolder = new IntHolder();

        if (null == inflater)
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.listType = listType;
    }


    public void setTaskId(int taskId)
    {
        this.taskId = taskId;
    }


    public void bindListView(ListView listView)
    {
        if (listView != null)
        {
            listView.setAdapter(this);
            listView.setOnItemClickListener(this);
        }
    }


    /**
     * For repeated calls on the same subtask the bar keeps creeping: within each step of total /
     * 20 (at least 1), if real progress has not passed the offset, the offset grows by step / 12
     * while at most one step and the bar shows step start plus offset. With total 2400 (step 120),
     * three calls at 610 show 610 (new id, reset), 610 (offset set to the real 10), then 620
     * (offset 20). A new id, or id 0, resets; total 0 or less leaves the bar untouched.
     */
    protected void updateProgressBar(ProgressBar progressBar, int progress, int total, int id)
    {
        int actual;

        if (total > 0)
        {
            if ((progressSubtaskId != 0) && (progressSubtaskId == id))
            {
                int oldStep = Math.max(total / 20, 1);
                int newStep = progress / oldStep;
                actual = progress % oldStep;

                // Entering a higher step drops the offset built up in the previous one.
                if (progressStep < newStep)
                {
                    progressOffset = 0;
                    progressStep = newStep;
                }

                if (actual <= progressOffset)
                {
                    if (progressOffset <= oldStep)
                        progressOffset += (oldStep / 12);
                    progress = (oldStep * newStep) + progressOffset;
                }
                else
                {
                    progressOffset = actual;
                }
            }
            else
            {
                progressSubtaskId = id;
                progressOffset = 0;
                progressStep = 0;
            }

            if (progressBar != null)
            {
                if (progress >= 0)
                    progressBar.setProgress(progress);
                if (total > 0)
                    progressBar.setMax(total);
            }
        }
    }


    @Override
    public int getCount()
    {
        try
        {
            SendTaskState state;
            if ((taskId > 0) &&
                (null     != (state = activity.taskLoader.getTask(taskId,this.taskState))) &&
                (null     != state.cache))
                return state.cache.countForList(this.listType);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return 0;
    }


    @Override
    public Object getItem(int position)
    {
        try
        {
            SendTaskState state;
            if ((taskId > 0) &&
                (null     != (state = activity.taskLoader.getTask(taskId,this.taskState))) &&
                (null     != state.cache))
            {
                SendInfo info = new SendInfo(activity);
                if (state.cache.fetchInfo(listType, position, info))
                    return info;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }


    @Override
    public long getItemId(int position)
    {
        try
        {
            SendTaskState state;
            if ((taskId   > 0) &&
                (null     != (state = activity.taskLoader.getTask(taskId,this.taskState))) &&
                (null     != state.cache))
                return state.cache.getListItem(this.listType, position);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SendTaskState state;
        SendInfo info;

        // Inflates only when the ListView has no cell to recycle; a recycled cell still holds its
        // previous row's content, so the code below sets each field again.
        if (null == convertView)
            convertView = inflater.inflate(R.layout.sflneardevsendsubtasklistcell, parent,false);

        state = null;
        info = null;

        // Lookup failures are swallowed and leave state or info null, which selects the blank cell
        // below.
        try
        {
            if (taskId > 0)
            {
                state = activity.taskLoader.getTask(taskId,this.taskState);
                if ((state != null) &&
                    (null != state.cache) &&
                    (true == state.cache.fetchInfo(this.listType, position, subtaskInfo)))
                    info = subtaskInfo;
                else
                    info = null;
            }
        }
        catch (Exception ex)
        { }

        View retryBtn = convertView.findViewById(R.id.sflneardevsendsubtasklistcell_retrybtn);

        // Without a task, row data or session the cell is blanked and the progress box and retry
        // button hidden, so a recycled cell shows nothing stale.
        if ((state == null)   ||
            (info  == null)   ||
            (state.session == null))
        {
            TextView textView;

            textView = (TextView)convertView.findViewById(R.id.sflneardevsendsubtasklistcell_filepath);
            textView.setTextColor(-15658735);
            textView.setText("");

            textView = (TextView)convertView.findViewById(R.id.sflneardevsendsubtasklistcell_done);
            textView.setTextColor(-15658735);
            textView.setText("");

            textView = (TextView)convertView.findViewById(R.id.sflneardevsendsubtasklistcell_total);
            textView.setTextColor(-15658735);
            textView.setText("");

            textView = (TextView)convertView.findViewById(R.id.sflneardevsendsubtasklistcell_jobstatus);
            textView.setText("");

            textView = (TextView)convertView.findViewById(R.id.sflneardevsendsubtasklistcell_jobdate);
            textView.setText("");

            convertView.findViewById(R.id.sflneardevsendsubtasklistcell_progressstatusbox).setVisibility(View.GONE);
            retryBtn.setVisibility(View.GONE);

            return convertView;
        }

        DownloadManager session = state.session;
        activity.getResources();

        // Error and cancel lists reread the result through readLongStatus, replacing the result
        // loadInfo copied from its cache; resultHolder.count holds the code when the call
        // succeeds.
        if (this.listType != 0)
        {
            if (ResultCode.MRET_SUCCESS == session.readLongStatus(state.taskId, info.index, this.resultHolder))
                info.result = ResultCode.fromCode(this.resultHolder.count);

            // Retry is shown (0) for any result other than pending or success and hidden (8)
            // otherwise.
            retryBtn.setVisibility((ResultCode.MRET_PENDING != info.result && ResultCode.MRET_SUCCESS != info.result) ? 0 : 8);
            // SendSubtaskRetryClickListener reads these two tags back to tell which subtask to retry.
            retryBtn.setTag(R.string.key_taskid, state.taskId);
            retryBtn.setTag(R.string.key_subtaskid, info.index);
            retryBtn.setOnClickListener(this.retryClickListener);
        }
        else
        {
            // The success list offers no retry, so the listener is cleared as well as the button
            // hidden.
            retryBtn.setVisibility(View.GONE);
            retryBtn.setOnClickListener(null);
        }

        TextView tv;

        tv = (TextView)convertView.findViewById(R.id.sflneardevsendsubtasklistcell_filepath);
        tv.setTextColor(-15658735);
        tv.setText(info.name);

        View progressStatusBox = convertView.findViewById(R.id.sflneardevsendsubtasklistcell_progressstatusbox);

        boolean progressBoxVisible = state.progressShown;

        // Live figures appear only while the task is visible and this row's subtask is active in
        // the loader or is the task's current one; other rows show the offset and total copied
        // from the cache.
        if ((state.visible) &&
            ((activity.taskLoader.isSubtaskActive(info.index)) ||
             (info.index == state.currentSubtaskId)))
        {
            // Reset before getLongStats, whose result is not checked, so a call that writes
            // nothing leaves 0 rather than the previous row's value.
            this.statusBox.startTime = 0;

            session.getLongStats(state.taskId, info.index, this.statusBox);

            tv = (TextView)convertView.findViewById(R.id.sflneardevsendsubtasklistcell_done);
            tv.setText(MediaUtils.formatFileSize(this.statusBox.startTime));

            tv = (TextView)convertView.findViewById(R.id.sflneardevsendsubtasklistcell_total);
            tv.setText(MediaUtils.formatFileSize(state.totalBytes));

            progressStatusBox.setVisibility(View.VISIBLE);

            ProgressBar pb = (ProgressBar)convertView.findViewById(R.id.sflneardevsendsubtasklistcell_progressbar);
            // Bytes done against the task's totalBytes become chunk counts, which
            // updateProgressBar may nudge forward for this subtask.
            this.progressCalc.update(this.statusBox.startTime, state.totalBytes);
            updateProgressBar(pb, this.progressCalc.getProgressChunks(), this.progressCalc.getTotalChunks(), info.index);
        }
        else
        {
            tv = (TextView)convertView.findViewById(R.id.sflneardevsendsubtasklistcell_done);
            tv.setText(MediaUtils.formatFileSize(info.offset));

            tv = (TextView)convertView.findViewById(R.id.sflneardevsendsubtasklistcell_total);
            tv.setText(MediaUtils.formatFileSize(info.total));

            progressStatusBox.setVisibility(View.GONE);
        }

        tv = (TextView)convertView.findViewById(R.id.sflneardevsendsubtasklistcell_jobstatus);
        tv.setVisibility(View.GONE);

        tv = (TextView)convertView.findViewById(R.id.sflneardevsendsubtasklistcell_jobdate);
        tv.setVisibility(View.GONE);

        return convertView;
    }


    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
    }
}
