package net.zenvalin.android.client.common;

import java.io.File;

import app.archive.TextUtil;
import net.zenvalin.store.WaitSendDb;

public class WaitSendInfoDb extends  WaitSendDb  {

	public WaitSendInfoDb(File directory) {
		super(directory);

	}

	/**
	 * One database per user id, with "n" when the id is empty, e.g. WaitSendInfoDB_n.db. Returns
	 * null without a base directory.
	 */
	@Override
	protected String getDbPath() {
		String ret = null;
		if(super.baseDir != null) {
			String infoDBPath = String.format("WaitSendInfoDB_%s.db", TextUtil.defaultIfEmpty(AppPrefs.getInstance().getUserId(), "n"));
			ret = new File(super.baseDir,infoDBPath).getAbsolutePath();
		}
		return ret;
	}

}
