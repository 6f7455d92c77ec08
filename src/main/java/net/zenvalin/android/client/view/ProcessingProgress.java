/*
 * Turns transfer callbacks into a processing message on the activity. Callbacks store the newest
 * name and counts under the object's lock and post this object to the activity's list handler, and
 * run copies them out and formats the message; the scheduled flag keeps at most one post pending.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import app.archive.ResultCode;
import app.archive.TransferListener;
import net.zenvalin.android.clnt.R;

class ProcessingProgress implements TransferListener, Runnable
{
	final SFLPTPFSFileListActivity activity;
	Resources resources;

	// Written by the transfer callbacks, read in run() on the activity's handler
	String fileName="";
	long offset=0,total=0;
	boolean scheduled=false,cancelled=false,paused=false,ready=false;

	ProcessingProgress(SFLPTPFSFileListActivity activity){
		resources=null;
		this.activity=activity;
	}

	@Override
	public boolean isCancelled() {
		synchronized(this){
			ready=false;
			return true;
		}
	}

	public void update(String fileName,long offset,long total){
		synchronized(this){
			// Values arriving while a post is pending are dropped: after onProgress(100,..) posts,
			// an onProgress(200,..) before run is ignored and run shows 100.
			if(!scheduled){
				scheduled=true;
				if(fileName!=null)
					this.fileName=fileName;
				if(offset>=0)
					this.offset=offset;
				if(total>=0)
					this.total=total;
				activity.getListHandler().post(this);
			}
		}
	}

	@Override
	public boolean onProgress(long offset, long total){
		// The transferred offset goes in as the total argument, while the stored offset is left as
		// is.
		update(null,-1,offset);
		synchronized(this){
			return !cancelled;
		}
	}

	@Override
	public boolean onFileDone(String fileName, ResultCode result, long offset, long total){
		update(fileName,offset,0);
		synchronized(this){
			return !cancelled;
		}
	}

	@Override
	public boolean onFileFailed(String fileName, ResultCode result, long offset, long total){
		synchronized(this){
			return !paused;
		}
	}

	@Override
	public boolean isFinished(){
		synchronized(this){
			ready=true;
			cancelled=false;
			paused=false;
			return true;
		}
	}

	@Override
	public void run(){
		String fileName;
		long offset,total;
		synchronized(this){
			// Clearing scheduled under the lock lets the next callback post again.
			scheduled=false;
			fileName=this.fileName;
			offset=this.offset;
			total=this.total;
		}
		if(resources==null)
			resources=activity.getResources();
		activity.setRequestMessage(resources.getString(R.string.processing_msg_f,fileName,total));
	}
}
