/*
 * Dismisses the owning menu dialog when the cancel button is tapped.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class MenuCancelClickListener implements View.OnClickListener
{
	final MenuDialog dialog;

	MenuCancelClickListener(MenuDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(View widget)
	{
		dialog.dismiss();
	}
}
