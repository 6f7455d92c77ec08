/*
 * On tap, takes the path typed into the attached PathInputDialog and resolves it under the host's
 * current folder. The result is passed with that dialog to host.createFile. Nothing happens until
 * setItem is called, or when there is no current folder or the path is empty.
 */
package net.zenvalin.android.client.common;

import android.view.View;

import app.archive.TextUtil;

class ShareItemClickListener implements View.OnClickListener
{
	final FileListDialog host;
	PathInputDialog item;

	ShareItemClickListener(FileListDialog host)
	{
		this.host = host;
		this.item = null;
	}

	void setItem(PathInputDialog item)
	{
		this.item = item;
	}

	@Override
	public void onClick(View widget)
	{
		if (null != item) {
			FileQuery entry = host.currentEntry();

			if (null != entry) {
				String path = item.getPath();

				if (null != path && !path.isEmpty()) {
					path = TextUtil.toUnixSeparators(path);

					// One leading slash is dropped so the join adds a single separator, e.g.
					// "/docs/a.txt" under "/root" becomes "/root/docs/a.txt".
					if (path.startsWith("/"))
						path = path.substring(1);

					path = entry.getPath() + "/" + path;
					host.createFile(path, item);
				}
			}
		}
	}
}
