package net.zenvalin.android.client.common;

import android.view.View;

/**
 * Closes the dialog it was built with on any click. The dialog uses it for its cancel button.
 */
class UserDevListCancelClickListener implements View.OnClickListener {
	
	final UserDevListDialog dlg;
	
	UserDevListCancelClickListener(UserDevListDialog dlg){
		this.dlg = dlg;
	}
	
	@Override
	public void onClick(View v){
		dlg.dismiss();
	}
}
