/*
 * Runs on the main thread with the loader's final response. It closes the dialog and, for a
 * successful DeviceListResponse, stores the devices in SourceRegistry under the user id as a
 * SourceCache. It then opens the save-as dialog with the loader's since value.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.SourceCache;
import net.zenvalin.android.client.common.SourceRegistry;
import net.zenvalin.android.response.DeviceListResponse;
import net.zenvalin.response.BaseResponse;

class MessageResultPoster implements Runnable {

	final MessageListLoader loader;
	BaseResponse result = null;
	String userId = null;

	protected MessageResultPoster(final MessageListLoader ml, BaseResponse res, String userId) {
		loader = ml;
		this.result = res;
		this.userId = userId;
	}

	@Override
	public void run() {
		loader.activity.dismissRequestDialog();

		if (result.getResCode() == ResultCode.MRET_SUCCESS
				.getCode() 
				&& result instanceof DeviceListResponse) {
			String ec = null;

			// Only for the app's own user name: the stored device id becomes ec, and the
			// activity's query is inserted as the first device.
			if (loader.activity.getApp().getUserName()
					.equals(userId)) {
				ec = AppPrefs
						.getDeviceId(loader.activity, AppPrefs.getInstance()
								.getUserId());

				((DeviceListResponse) result).getDevices().add(
						0, loader.activity.query);
			}

			SourceCache dc = new SourceCache(
					((DeviceListResponse) result).getDevices(), ec);

			SourceRegistry.getInstance().putSource(userId, dc);
		}

		// Runs on every outcome, including failure codes.
		loader.activity.showSaveAsDialog(loader.since);
	}
}
