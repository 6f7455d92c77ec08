/*
 * Uploads a user picture in an AsyncTask. uploadInBackground gets a target from
 * MediaUtils.requestFileUrl, then runs PutUserPicTask on the same channel and installs the file
 * locally on success. The task acts as its own TransferListener and CancelCallback: progress goes
 * through publishProgress to the activity's progress dialog, and each callback returns false once
 * cancel has been requested. The ResultCode reaches onUploadFinished or, after cancellation,
 * onUploadCancelled.
 */
package net.zenvalin.android.client.view;

import android.os.AsyncTask;

import java.io.File;

import app.archive.ResultCode;
import app.archive.TransferListener;

import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.PutUserPicTask;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.store.StringHolder;
import net.zenvalin.http.TransferChannel;

class FileUploadTask extends AsyncTask implements TransferListener, CancelCallback
{
	final SFLUserAccountSettingActivity activity;
	
	FileUploadTask(final SFLUserAccountSettingActivity activity)
	{
		super();
		this.activity = activity;
	}

	protected ResultCode uploadInBackground(Object... params) {

		// Rejects a null or empty argument array and a first argument that is neither null nor a
		// File. A null first argument goes on as a null inFile.
		if(null == params || params.length < 1 ||(null != params[0] && !(params[0] instanceof File)))
			return ResultCode.MRET_ERR_INVALID_PARM;
		
		File inFile = (File)params[0];
		
		TransferChannel channel = new TransferChannel();
		StringHolder fileUrl = new StringHolder();
        // retCode stays MRET_ERR_FAIL unless a step replaces it. Exceptions are not caught here;
        // only the finally block runs before they propagate.
        ResultCode retCode = ResultCode.MRET_ERR_FAIL;
        try
        {
        	// Get target url for file request
            retCode = MediaUtils.requestFileUrl(channel, 
        			activity.getApp().getServerHost(), activity.getApp().getServerPort(), 
        			activity.getApp().getLoginId(), activity.getApp().getPassword(), fileUrl, this);
            
            // Here we send the user picture to the server.
    		if(ResultCode.MRET_SUCCESS == retCode)
    		{
    			// Send the file request command.
    			PutUserPicTask sessionTask = new PutUserPicTask(channel, activity, activity.getApp().getLoginId(), inFile);
    			sessionTask.setListener((TransferListener)this);
    			
    			sessionTask.execute();
    			ValueResponse resp = (ValueResponse)sessionTask.getResponse();
    			// The server's numeric code is mapped back to a ResultCode. On success,
    			// installCacheFile gets the file together with the string value of the same
    			// response.
    			retCode = ResultCode.fromCode(resp.getResCode());

    			if(ResultCode.MRET_SUCCESS == retCode)
    			{
    				// Use the uploaded file as the user icon.
    				activity.getApp().installCacheFile(inFile, resp.getStrValue());
    			}
    		}
        }
        finally
        {
        	if(null != channel)
        	{
				channel.release();
        	}
        }
        
        return retCode;
}

	@Override
	public boolean isCancelled3() 
	{
		return this.isCancelled();
	}

	@Override
	public boolean onProgress(long current, long total) {
		// Progress is published as a current/total pair narrowed from long to int;
		// onProgressUpdate receives it on the UI thread.
		publishProgress(new Integer[]{(int)current, (int)total});
		return !this.isCancelled();
	}

	@Override
	public boolean onFileDone(String fileId, ResultCode result,
			long current, long total) {
		return !this.isCancelled();
	}

	@Override
	public boolean onFileFailed(String fileId, ResultCode result, long current, long total) {
		return !this.isCancelled();
	}

	@Override
	public boolean isFinished() {
		return !this.isCancelled();
	}
	
    /**
     * For example, current 512 and total 2048 set the progress value to 512 and the maximum to
     * 2048. A one-element array updates only the value.
     */
    protected void onUploadProgress(Integer... progress){

    	if(null == progress) return;
    	
    	if(progress.length > 0)
    		activity.setProgressValue(progress[0]);
    	
    	if(progress.length > 1)
    		activity.setProgressMax(progress[1]);
    }

	protected void onUploadFinished(ResultCode result)
	{
		
		activity.dismissProgressDialog();
		activity.dismissRequestDialog();
		// Only the normal finish calls postUpdateUi; the cancelled path just dismisses both
		// dialogs.
		activity.postUpdateUi();
	}
	
	protected void onUploadCancelled(ResultCode result)
	{
		activity.dismissProgressDialog();
		activity.dismissRequestDialog();
	}

	@Override
	public void clearCancel()
	{
		
	}

	public boolean isActive()
	{
		return !this.isCancelled();
	}

	@Override
	protected Object doInBackground(Object... params) 
	{
		return uploadInBackground((Object[])params);
	}

	/**
	 * AsyncTask calls this instead of onPostExecute once cancel has been requested, passing the
	 * ResultCode from doInBackground.
	 */
	@Override
	protected void onCancelled(Object result) 
	{
		onUploadCancelled((ResultCode)result);
	}

	@Override
	protected void onPostExecute(Object result) 
	{
		onUploadFinished((ResultCode)result);
	}

	@Override
	protected void onPreExecute() 
	{
		activity.dismissRequestDialog();
		activity.setProgressTitle(R.string.processing);
		// The progress dialog's cancel action is wired to UploadCancelListener, which cancels this
		// task.
		activity.showProgressDialog(new UploadCancelListener(this));
	}

	@Override
	protected void onProgressUpdate(Object... values) 
	{
		onUploadProgress((Integer[])values);
	}


}
