/*
 * Closes the host file dialog on tap and then sets its clicked flag.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class FileListCloseClickListener implements View.OnClickListener
{
	final FileListDialog host;

	FileListCloseClickListener(FileListDialog host)
	{
		this.host = host;
	}

	@Override
	public void onClick(View widget)
	{
		host.dismiss();
		host.clicked = true;
	}
}
