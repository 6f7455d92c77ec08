package net.zenvalin.android.conn;

import java.io.File;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.FileCacheManager;
import net.zenvalin.android.client.common.FileOwnerInfoDatabaseManager;
import net.zenvalin.android.client.common.SecurityChecker;
import net.zenvalin.android.client.common.SecurityResult;
import net.zenvalin.store.BooleanHolder;
import net.zenvalin.store.OwnerInfo;
import net.zenvalin.store.PathCache;
import net.zenvalin.store.ResultHolder;
import net.zenvalin.store.TaskStatus;

public class FileSecurityChecker implements SecurityChecker {
	public FileSecurityChecker() {
		store = FileOwnerInfoDatabaseManager.getInstance().newInfo();
	}

	@Override
	public SecurityResult checkSecurity(String path, boolean withDirCheck, int recursiveLevel, ResultHolder result) {
		do {
			TaskStatus task = new TaskStatus();
			BooleanHolder shared = new BooleanHolder();
			if (null == path || path.isEmpty()) {
				result.result = ResultCode.MRET_SUCCESS;
				return SecurityResult.SEC_OK;
			}

			File f = new File(path);
			if (!bypassCheck) {
				if (withDirCheck && f.isDirectory()) {
					if (recursiveLevel <= 1 && ResultCode.MRET_SUCCESS == FileCacheManager.getInstance().checkDirectory(path, shared) && shared.flag) {
						result.result = ResultCode.MRET_ERR_SHARED_DIR;
						return SecurityResult.SEC_FAILCONTINUE;
					}
				}

				String parent_refer = TextUtil.parentPath(path);
				if (null != parent_refer) {
					if (ResultCode.MRET_SUCCESS != FileCacheManager.getInstance().lookupEntry(parent_refer, ownerName, task, true) || !task.flags.write || PathCache.isExpired(task.timestamp)){
						result.result = ResultCode.MRET_ERR_PERMISSION;
						return SecurityResult.SEC_FAILCONTINUE;
					}
				}

				synchronized (store) {
					if (ResultCode.MRET_SUCCESS != FileOwnerInfoDatabaseManager.getInstance().loadOwner(path, store) || !store.getValue().equals(ownerName)) {
						result.result = ResultCode.MRET_ERR_MODIFY_OTHERS;
						break;
					}

					FileOwnerInfoDatabaseManager.getInstance().removeOwner(path);
				}
			} else {
				if (recursiveLevel <= 1 && withDirCheck && f.isDirectory()
						&& ResultCode.MRET_SUCCESS == FileCacheManager.getInstance().checkDirectory(path, shared) && shared.flag) {
					result.result = ResultCode.MRET_ERR_SHARED_DIR;
					return SecurityResult.SEC_FAILCONTINUE;
				}
			}


			result.result = ResultCode.MRET_SUCCESS;
			return SecurityResult.SEC_OK;
		} while (false);
		return SecurityResult.SEC_FAILCONTINUE;
	}

	@Override
	public void onAccess(String path) {
		if (null != path && !path.isEmpty()) {
			FileOwnerInfoDatabaseManager.getInstance().removeOwner(path);
		}
	}

	public void setBypass(boolean bypass, String withOwnerName) {
		bypassCheck = bypass;
		ownerName = (null != withOwnerName) ? withOwnerName : "";
	}

	OwnerInfo store;
	boolean bypassCheck = false;
	String ownerName = "";
}
