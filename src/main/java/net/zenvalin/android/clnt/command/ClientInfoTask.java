/*
 * Takes the bound file server service, fills a login settings object from the app preferences and
 * passes its JSON to the service's removeFile call, then reports the outcome through
 * handleResponse. Anonymous mode blanks the id, password and key and zeroes both password
 * versions. The broker address, port and network flags are copied in either mode. The settings
 * object is created on first use and kept on the task, so a later run overwrites its fields
 * instead of building a new one.
 */
package net.zenvalin.android.clnt.command;

import android.content.Context;
import app.archive.ResultCode;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.IPTPFileSvrService;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.LoginResponse;

public class ClientInfoTask extends BinderTask {
	LoginResponse clientSettings = null;
	boolean anonymous = false;
	
	public ClientInfoTask(Context context, boolean anony) {
		super(context);
		anonymous = anony;
	}
	
	CancelCallback stepCancelCheck = new BindCancelChecker(this);

	@Override
	protected void onService(IPTPFileSvrService iptpSvr) {
		ValueResponse resp = new ValueResponse();
		try {
			// A null service means binding failed, so the failure is reported without building any
			// settings.
			if (iptpSvr == null) {
				resp.setResult("fail to bind to file server");
				resp.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
			} else {
				if (clientSettings == null) {
					clientSettings = new net.zenvalin.android.response.LoginResponse();
				}
				if(anonymous==true){
					clientSettings.setId("");
					clientSettings.setPassword("");
					clientSettings.setEncKey("");
					clientSettings.setPwDispVersion(0L);
					clientSettings.setPwVersion(0L);
				}else{
					clientSettings.setId(AppPrefs.getInstance().getUserId());
					clientSettings.setPassword(AppPrefs.getInstance().getPassword());
					clientSettings.setEncKey(AppPrefs.getInstance().getEncryptionKey());
					clientSettings.setPwDispVersion(AppPrefs.getInstance().getNotifier().getPwInfo().getDispVersion());
					clientSettings.setPwVersion(AppPrefs.getInstance().getNotifier().getPwInfo().getVersion());
				}
				
				clientSettings.setBrokerAddr(AppPrefs.getInstance().getBrokerAddress());
				clientSettings.setBrokerPort(AppPrefs.getInstance().getBrokerPort());
				clientSettings.setFileSvrForShareEnabled(AppPrefs.getInstance().isFileServerForShare());
				clientSettings.setUseMobileNet(AppPrefs.getInstance().isUseMobileNetwork());
				clientSettings.setRemoteUseMobileNet(AppPrefs.getInstance().isRemoteUseMobileNetwork());
				// The settings go to the service as one JSON string; any exception here turns the
				// result into the generic failure below.
				iptpSvr.removeFile(clientSettings.toJson());
				resp.setResCode(ResultCode.MRET_SUCCESS.getCode());
				resp.setResult("Success");
			}

		}catch(Exception e){
			resp.setResult("Fail");
			resp.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
		} finally {
			// Runs on every path, including exceptions, so each call hands exactly one response to
			// the caller.
			handleResponse(resp);
		}
	}
}
