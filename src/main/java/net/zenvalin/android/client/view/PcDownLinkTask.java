package net.zenvalin.android.client.view;

import java.util.Locale;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.MailType;
import net.zenvalin.android.clnt.command.SendMail;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.store.StringHolder;

/**
 * Logs on to the account server and asks it to mail the PC program download link to the address
 * given to execute. The result closes the screen or shows a failure alert.
 */
class PcDownLinkTask extends AsyncTask<String, Void, ResultCode> {

	final SFLSendPCDownLinkActivity activity;

	PcDownLinkTask(SFLSendPCDownLinkActivity activity) {
		this.activity = activity;
	}

	@Override
	protected ResultCode doInBackground(String... params) {
		String emailAddr = (params != null && params.length > 0) ? params[0] : "";
		TransferChannel channel = new TransferChannel();
		try {
			AppPrefs prefs = AppPrefs.getInstance();
			StringHolder key = new StringHolder();
			ResultCode rc = MediaUtils.requestFileUrl(channel, prefs.getAcenterHost(), prefs.getAcenterPort(),
					prefs.getUserId(), prefs.getPassword(), key, null);
			if (ResultCode.MRET_SUCCESS != rc) {
				return rc;
			}
			// The key from the log-on encrypts the recipient and the body.
			SendMail cmd = new SendMail(channel, key.text, emailAddr, MailType.PCDOWNLINK, "", Locale.getDefault());
			cmd.execute();
			BaseResponse resp = (BaseResponse) cmd.getResponse();
			return (null == resp) ? ResultCode.MRET_ERR_FAIL : ResultCode.fromCode(resp.getResCode());
		} catch (Exception e) {
			return ResultCode.MRET_ERR_FAIL;
		} finally {
			channel.release();
		}
	}

	@Override
	protected void onPostExecute(ResultCode result) {
		activity.dismissRequestDialog();
		if (activity.isFinishing()) {
			return;
		}
		Resources res = activity.getResources();
		if (ResultCode.MRET_SUCCESS == result) {
			Toast.makeText(activity, R.string.zenvalin_pcdownlink_sent_msg, Toast.LENGTH_LONG).show();
			activity.finish();
		} else {
			activity.showAlert(res.getString(R.string.status_fail), res.getString(R.string.zenvalin_pcdownlink_fail_msg), 0, true);
		}
	}
}
