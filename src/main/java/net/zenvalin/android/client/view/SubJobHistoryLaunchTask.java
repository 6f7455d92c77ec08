/*
 * Starts the sub job history screen as a BackgroundTask. setParams stores the task id, the filter
 * and the transfer type, then execute puts them in the launch intent. execute returns true
 * whenever the context is not null, posting the optional callback through the handler either way.
 * If the task is already running, no screen is started.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.TransferType;

/**
 * BackgroundTask for launching history screen.
 */
class SubJobHistoryLaunchTask extends BackgroundTask {
    private int taskId = 0;
    private ResultCode filter = null;
    /**
     * Defaults to FILETASK and is set back to it whenever setParams gets null.
     */
    private TransferType fileTaskType = TransferType.FILETASK;

    @Override
    public ResultCode getJob() {
        // There is no work result to report, so success is always returned.
        return ResultCode.MRET_SUCCESS;
    }

    @Override
    public boolean isReady(){
        // The task is always ready to run.
        return true;
    }

    void setParams(int taskId, ResultCode filter, TransferType fileTaskType){
        this.taskId = taskId;
        this.filter = filter;
        this.fileTaskType = fileTaskType;
        // A null type is replaced, so the intent never carries a null FILETASKTYPE.
        if( this.fileTaskType == null )
            this.fileTaskType = TransferType.FILETASK;
    }

    @Override
    public boolean execute(Handler handler, Context context, Runnable callback){
        // Without a context no intent can be started, so false is returned.
        if( context == null )
            return false;
        // While running, only the callback is posted, and true still reports the call as handled.
        if( isRunning() ){
            if( null != callback )
                handler.post(callback); //callback on app UI
            return true;
        }

        Intent intent = new Intent(context, SFLSubJobHistoryActivity.class);
        // SINGLE_TOP reuses a history screen already on top of the stack instead of stacking a
        // second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The int id is narrowed to short and boxed, so values beyond short range wrap around.
        intent.putExtra("TASKID", new Short((short)taskId));
        // A null filter is sent as the INVALID_VALUE code, because the extra is always an int
        // code.
        intent.putExtra("FILTER", (filter == null)? ResultCode.INVALID_VALUE.getCode() : filter.getCode());
        intent.putExtra("FILETASKTYPE", fileTaskType);
        context.startActivity(intent);

        //do startActivity callback
        if( null != callback )
            handler.post(callback); //callback on app UI

        // A started launch counts as success; the screen itself loads later.
        return true;
    }
}
