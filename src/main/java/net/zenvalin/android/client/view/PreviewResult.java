/*
 * Handles progress and completion of a download made for preview, on the UI thread. The transfer
 * task calls onResult, which posts a copy carrying the response. run closes the dialogs once the
 * transfer is no longer pending and opens the file on success. While the transfer is pending, run
 * starts progress polling from the archive record. On cancel or failure it deletes the temporary
 * file and reports the outcome.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.widget.Toast;

import java.io.File;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.android.client.common.ArchiveStore;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.response.TransferStatusResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;
import net.zenvalin.store.WaitSendInfo;

class PreviewResult implements Runnable, ResultListener {
	final SFLLocalFSFileListActivity activity;
	BaseResponse result = null;
	String name = "";
	File file = null;

	PreviewResult(SFLLocalFSFileListActivity requestSFLLocalFSFileListActivity, BaseResponse result,
			String name, File file) {
		this.activity = requestSFLLocalFSFileListActivity;
		this.result = result;
		this.name = TextUtil.nonNullOrDefault(name,"",false);
		this.file = file;
	}

	@Override
	public ResultCode onResult(NameFilter result) {
		activity.getListHandler().post(
				new PreviewResult(
					activity, (BaseResponse) result, this.name, this.file));
		return ResultCode.MRET_SUCCESS;
	};

	@Override
	public void run() {
		// run reads result without a null check, so only instances carrying a response, such as
		// the copies from onResult, may be posted.
		if(ResultCode.MRET_PENDING.getCode() != result.getResCode()){
			if (ResultCode.MRET_SUCCESS.getCode() == result
					.getResCode() && result instanceof TransferStatusResponse) {
				TransferStatusResponse tResult = (TransferStatusResponse) result;
				// The final done count is pushed to the progress bar before the progress dialog is
				// dismissed.
				activity.setProgressValue((int) tResult.getDone());
			}
			activity.dismissProgressDialog();
			activity.dismissRequestDialog();
			activity.resetFetchState();
		}
		
		if (ResultCode.MRET_SUCCESS.getCode() == result
				.getResCode()) {
			if (result instanceof TransferStatusResponse) {
				TransferStatusResponse tResult = (TransferStatusResponse) result;
				if(file != null){
					// deleteOnExit keeps the file for the viewer and removes it only when the VM
					// exits.
					file.deleteOnExit();
					FileUtils.openFileWith(file, activity, null);
				}
			}
		} else if(ResultCode.MRET_PENDING.getCode() == result.getResCode()){
			if (result instanceof TransferStatusResponse) {
				TransferStatusResponse tResult = (TransferStatusResponse) result;
				WaitSendInfo ret = ArchiveStore.getInstance().newRecord();
				ResultCode rCode = null;
				// The job id is narrowed to short for the lookup; polling starts only when the
				// record loads and names a positive file id.
				rCode = ArchiveStore.getInstance().loadRecord(
						(short) tResult.getJobId(),
						ret);
				if(ResultCode.MRET_SUCCESS == rCode && ret.getFileId() > 0){
				activity.getListHandler().post(
							new ProgressPollRunnable(
									this.activity,
									ret.getFileSize(),
									ret.getFileId()));
				}
			}
		}else{
			// remove temp file
				if(file != null){
					// On cancel or failure the temporary file is removed before the outcome is
					// reported.
					file.delete();
				}
			Resources res = activity.getResources();
			if (ResultCode.MRET_ERR_CANCELED.getCode() == result
					.getResCode()) {
				Toast.makeText(activity, res.getString(R.string.previewcancel_msg_f, TextUtil.baseName(this.name)), Toast.LENGTH_LONG).show();
			} else {
				String msg = activity.getErrorMessage(ResultCode.fromCode(result.getResCode()), this.name, file.getName());
				activity.showAlert(res.getString(R.string.status_fail), msg.isEmpty() ? res.getString(
						R.string.previewfail_msg_f, TextUtil.baseName(this.name)) : msg, 0, true);
			}
		}
	}
};
