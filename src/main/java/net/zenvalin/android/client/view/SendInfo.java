/*
 * Plain holder for one sent item's index, name, offset and total, with a result that stays
 * MRET_ERR_FAIL until it is set.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;

class SendInfo {

	final SFLNearDevSendActivity activity;
	int index = 0;
	String name = "";
	long offset = 0;
	long total = 0;
	ResultCode result = ResultCode.MRET_ERR_FAIL;
	
	SendInfo(SFLNearDevSendActivity activity) {
		this.activity = activity;
	}
	
}
