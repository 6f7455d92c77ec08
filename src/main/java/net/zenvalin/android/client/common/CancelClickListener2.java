package net.zenvalin.android.client.common;

import android.view.View;

/**
 * Closes the menu dialog without invoking any item.
 */
class CancelClickListener2 implements View.OnClickListener
{
	final MenuDialog dialog;

	CancelClickListener2(MenuDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(View widget)
	{
		dialog.dismiss();
	}
}
