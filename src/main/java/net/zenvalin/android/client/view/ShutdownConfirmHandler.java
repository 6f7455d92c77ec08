/*
 * Asks for confirmation after the device menu closes, showing an OK/Cancel alert whose OK button
 * is handled by DevListDialogOpenListener.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;

import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.MenuDialogItem;

import net.zenvalin.android.clnt.R;

class ShutdownConfirmHandler implements MenuItemCallback
{
	final SFLUserDevListActivity activity;
	
	AlertDialog.Builder dialogBuilder;
	
	ShutdownConfirmHandler(final SFLUserDevListActivity activity)
	{
		this.activity = activity;
		this.dialogBuilder = null;
	}
	
	@Override
	public boolean onSelected(MenuDialogItem menuItem)
	{
		activity.dismissDeviceDialog ();
		
		// The builder is created on the first selection and kept. Each later selection calls show
		// again, which builds a new dialog from the same builder.
		if(null == dialogBuilder)
		{
			dialogBuilder = new AlertDialog.Builder(activity).
				setTitle(R.string.confirm).
				setMessage(R.string.shutdowndev_help_msg).
				setPositiveButton(R.string.ok, new DevListDialogOpenListener(this)).
				setCancelable(true).
				setNegativeButton(R.string.cancel, null);
		}
		
		if(null != dialogBuilder)
		{
			dialogBuilder.show();
		}
		
		return true;
	}

}
