/*
 * Renames a local file or folder off the UI thread and moves its metadata along with it. After a
 * successful rename on disk it repoints the service property and moves the owner record to the new
 * absolute path. It then rescans media under the new location. Every outcome, including failures
 * and exceptions, goes to a RenameResult posted in finally, whose refresh flag is true only when
 * all of these steps completed.
 */
package net.zenvalin.android.client.view;

import android.app.Dialog;

import java.io.File;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.FileOwnerInfoDatabaseManager;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.IPTPFileSvrService;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.store.OwnerInfo;

class RenameThread extends Thread {
	final SFLLocalFSFileListActivity activity;
	/*package*/ RenameThread(SFLLocalFSFileListActivity requestSFLLocalFSFileListActivity,
			String oldpath, String name, Dialog dialog){
		this.activity = requestSFLLocalFSFileListActivity;
		this.oldPath = oldpath;
		this.newName = name;
		this.dialog = dialog;
		scanner = new MediaFileScanner(activity);
}

	private String oldPath = "";
	private String newName = "";
	private Dialog dialog = null;
	private MediaFileScanner scanner = null;

	@Override
	public void run() {
		boolean rename = false;
		// Starts without a code; the success path, the invalid-parameter path and the exception
		// handler each set one before finally posts it.
		BaseResponse result = new ValueResponse();
		ResultCode code = ResultCode.MRET_SUCCESS;
		try{
			if(oldPath != null && newName != null){
				ResultCode ret = FileUtils.renameFile(activity, null, new File(oldPath), newName);
				result.setResCode(ret.getCode());
				if(ResultCode.MRET_SUCCESS == ret ){
					OwnerInfo ownerInfo = FileOwnerInfoDatabaseManager.getInstance().newInfo();
					// The new file sits in the old path's parent folder, so renaming a.mp3 in
					// /sd/music to b.mp3 yields /sd/music/b.mp3.
					File newFile = new File(
							TextUtil.parentPath(oldPath), newName);
					IPTPFileSvrService service = activity.waitForService();
					if(null != service){
						service.setProperty(oldPath, newFile.getAbsolutePath());
					}
					// The owner record is keyed by path, so it is removed under the old key and
					// saved again under the new absolute path.
					if(ResultCode.MRET_SUCCESS == FileOwnerInfoDatabaseManager.getInstance().loadOwner(oldPath, ownerInfo)){
						FileOwnerInfoDatabaseManager.getInstance().removeOwner(oldPath);
	                    ownerInfo.setName(newFile.getAbsolutePath());
	                    FileOwnerInfoDatabaseManager.getInstance().saveOwner(ownerInfo);
	                }
					if(newFile.isFile()){
						// The scanner maps paths under the new location back onto oldPath, and for
						// a folder every file inside is visited.
						scanner.setPaths(oldPath, newFile.getAbsolutePath());
						scanner.accept(newFile);
					}else if(newFile.isDirectory()){
						scanner.setPaths(oldPath, newFile.getAbsolutePath());
						FileUtils.visitFiles(newFile, scanner);
					}
					rename = true;
				}
			}else{
				result.setResCode(ResultCode.MRET_ERR_INVALID_PARM
						.getCode());
				result.setResult("invalid parameter");
			}
		} catch (Exception e) {
			result.setResCode(ResultCode.MRET_ERR_FAIL
					.getCode());
			result.setResult(e.getMessage());
		} finally {
			activity.getListHandler().post(
				new RenameResult(activity, result,
					this.oldPath, this.newName, this.dialog, rename));
		}
	}
};
