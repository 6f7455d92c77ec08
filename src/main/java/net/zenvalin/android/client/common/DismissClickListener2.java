package net.zenvalin.android.client.common;

import android.view.View;

class DismissClickListener2 implements View.OnClickListener
{
	final FileListDialog host;

	DismissClickListener2(FileListDialog host)
	{
		this.host = host;
	}

	@Override
	public void onClick(View widget)
	{
		host.dismiss();
		// Marks that the dialog was closed through this button.
		host.clicked = true;
	}
}
