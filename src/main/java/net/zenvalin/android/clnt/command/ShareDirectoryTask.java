/*
 * Shares a local directory through a bound file server service. onService checks the service and
 * the directory path. When fileSvr.checkFile reports no entry for the share name, it first adds
 * that name as a friend through a network sequence: request file URL, check the user, then send a
 * friend share request. It then registers the directory, and the finally block hands the single
 * response object to handleResponse on every path. The network requests inside addFriend use
 * stepCancelCheck so they follow this task's cancel state.
 */
package net.zenvalin.android.clnt.command;

import android.content.Context;

import app.archive.ResultCode;
import app.archive.TextUtil;
import app.net.util.NetUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.IPTPFileSvrService;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

import java.io.File;
import java.util.ArrayList;

public class ShareDirectoryTask extends BinderTask {
	
	private String directory = "";
	private String shareName = "";
	private boolean readAllowed = false;
	private boolean writeAllowed = false;
	private boolean allowRemote = false;
	
	public ShareDirectoryTask(Context ctx, String path, String name, boolean read, boolean write, boolean remote) {
		super(ctx);
		directory = TextUtil.nonNullOrDefault(path, "", true);
		shareName = name;
		readAllowed = read;
		writeAllowed = write;
		allowRemote = remote;
	}
	

	/**
	 * Returns the first non-success result of the sequence, or the result of the friend share
	 * request. A null name gives an invalid-parameter result and any exception gives
	 * MRET_ERR_FAIL; the channel is released in every case.
	 */
	protected ResultCode addFriend(String search) {
		if (null == search) return ResultCode.MRET_ERR_INVALID_PARM;
		TransferChannel sc = new TransferChannel();
		try {
			NetUtil.currentMillis();
			String acctId = AppPrefs.getInstance().getUserId();
			String passwd = AppPrefs.getInstance().getPassword();
			
			ResultCode reqFileurlStatus = MediaUtils.requestFileUrl(sc, AppPrefs.getInstance().getAcenterHost(), AppPrefs.getInstance().getAcenterPort(), 
	    					acctId, passwd, null, stepCancelCheck);
			// Reported URL failures are rebuilt from their numeric code before being returned.
			if (ResultCode.MRET_SUCCESS != reqFileurlStatus) return ResultCode.fromCode(reqFileurlStatus.getCode());

			CancellableRequest check = new CheckUserCommand(sc, search);
			check.setCancelChecker(stepCancelCheck);
			check.execute();
			NameFilter namesel = check.getResult();
			if (ResultCode.MRET_SUCCESS.getCode() != ((BaseResponse) namesel).getResCode()) {
				return ResultCode.fromCode(((BaseResponse) namesel).getResCode());
			}
			ArrayList<String> alist = new ArrayList<String>();
			// The friend share request takes a list, here holding only the searched name.
			alist.add(search);

			CancellableRequest fshare = new FriendShareRequest(sc, acctId, AppPrefs.getInstance().getNotifier().getNotifierId(), alist);
			fshare.setCancelChecker(stepCancelCheck);
			fshare.execute();
			BaseResponse vresp = (BaseResponse) fshare.getResult();
			return ResultCode.fromCode(vresp.getResCode());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			sc.release();
		}
        return ResultCode.MRET_ERR_FAIL;
	}
	
	
	@Override
	protected void onService(IPTPFileSvrService fileSvr) {
		ValueResponse resp = new ValueResponse();
		try {
            // Early returns inside the try still reach the finally block, so the failure is
            // reported.
            if (null == fileSvr) {
                resp.setResult("fail to bind to file server");
            	resp.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
        		return;
            }
	    	File dir = new File(directory);
	    	if (!dir.isDirectory()) {
	            resp.setResult("Invalid Directory Path");
            	resp.setResCode(ResultCode.MRET_ERR_INVALID_PATH.getCode());
        		return;
	    	}
			// A result of zero or below triggers the add-friend step; a name that already exists
			// also counts as success.
			if (0 >= fileSvr.checkFile(shareName)) {
				int response = addFriend(shareName).getCode();
				resp.setResCode(response);
				if (ResultCode.MRET_SUCCESS.getCode() != resp.getResCode() &&
					ResultCode.MRET_ERR_EXIST_ALREADY.getCode() != resp.getResCode()) {
	        		resp.setResult("addfriend failed");
					return;
				}
			}
		
			int status = fileSvr.registerFile(shareName, directory, readAllowed, writeAllowed, true, allowRemote);
			// The service's status becomes the reported result code, and only success gets the
			// "Success" text.
			resp.setResCode(status);
			if (ResultCode.MRET_SUCCESS.getCode() == resp.getResCode()) {
                resp.setResult("Success");
			}
            else {
            	resp.setResult("Fail to set directory to share");
            }
			return;
	    }
		catch (Exception e) {
            // Any exception reports MRET_ERR_FAIL with the text "Fail".
            resp.setResult("Fail");
        	resp.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
        	return;
		}
        finally {
            handleResponse(resp);
        }
	}
	
	

	CancelCallback stepCancelCheck = new ShareDirectoryCancelCheck(this);
	
}
