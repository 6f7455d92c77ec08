/*
 * Scrolls the host's path bar to its right end and restyles its last two entries. The last entry
 * gets the host's nav text style and the one before it the normal style. This assumes every child
 * of dirLayout is a TextView.
 */
package net.zenvalin.android.client.common;

import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.zenvalin.android.clnt.R;

class NavBarScrollTask implements Runnable
{
	final FileListDialog host;

	NavBarScrollTask(FileListDialog host)
	{
		this.host = host;
	}

	@Override
	public void run()
	{
		if (null != host.dirLayout) {
			HorizontalScrollView scroll = (HorizontalScrollView) host
					.findViewById(R.id.sflfilelistdlg_hscrollview);
			scroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);

			// With one entry only that entry is restyled; with none, only the scroll happens.
			int n = host.dirLayout.getChildCount();

			if (n > 0) {
				TextView text = (TextView) host.dirLayout.getChildAt(n - 1);

				if (null != text)
					text.setTextAppearance(host.getContext(), host.getNavTextStyle());

				if (n > 1) {
					LinearLayout layout = host.dirLayout;
					text = (TextView) layout.getChildAt(n - 2);

					if (null != text)
						text.setTextAppearance(host.getContext(), R.style.navbar_normal_text);
				}
			}
		}
	}
}
