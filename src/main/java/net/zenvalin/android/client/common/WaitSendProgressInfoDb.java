package net.zenvalin.android.client.common;

import java.io.File;

import app.archive.TextUtil;
import net.zenvalin.store.WaitSendProgressDb;

public class WaitSendProgressInfoDb extends WaitSendProgressDb {

	public WaitSendProgressInfoDb(File dir){
		super(dir);
	}

	/**
	 * One progress database per user id, with "n" when the id is empty. Returns null without a
	 * directory.
	 */
	@Override
	protected String getDbPath(){
		String ret = null;
		if(super.dir != null) {
			String infoDBPath = String.format("WaitSendProgressInfoDB_%s.db", TextUtil.defaultIfEmpty(AppPrefs.getInstance().getUserId(), "n"));
			ret = new File(super.dir, infoDBPath).getAbsolutePath();
		}
		return ret;
	}

}
