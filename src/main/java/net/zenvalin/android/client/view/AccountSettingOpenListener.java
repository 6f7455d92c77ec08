/*
 * Opens the account settings screen on click. FLAG_ACTIVITY_SINGLE_TOP lets Android reuse that
 * screen when it is already on top, rather than stacking a second copy.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.View;

class AccountSettingOpenListener implements
		View.OnClickListener
{
	final SFLUserDevListActivity activity;

	AccountSettingOpenListener(final SFLUserDevListActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View view)
	{

		Intent intent = new Intent(activity, SFLUserAccountSettingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);

	}

}
