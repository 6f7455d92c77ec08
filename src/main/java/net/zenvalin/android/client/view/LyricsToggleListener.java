/*
 * Click handler for a page's cover and lyrics text that closes the lyrics drawer when it is open,
 * and opens it only when the drawer's lyrics text holds something other than whitespace.
 */
package net.zenvalin.android.client.view;

import android.view.View;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import net.zenvalin.android.clnt.R;

class LyricsToggleListener implements View.OnClickListener {
	SlidingDrawer drawer = null;
	final AlbumPagerAdapter pagerAdapter;
	
	LyricsToggleListener(AlbumPagerAdapter apa, SlidingDrawer sd)
	{
		pagerAdapter = apa;
		drawer = sd;
	}

	@Override
	public void onClick(View v)
	{
		if (null != drawer) {
			if(drawer.isOpened()) {
				drawer.animateClose();
			} else {
				TextView dtv = (TextView)drawer.findViewById(R.id.sflmusicplayerpage_lyrics);
				if ((null != dtv) && !dtv.getText().toString().trim().isEmpty())
					drawer.animateOpen();
			}
		}
	}
}
