/*
 * Intent callback that marks an outgoing intent with the paste handling mode under the
 * FILEHANDLEMODE extra. A null intent is left alone.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;

import net.zenvalin.android.client.common.IntentCallback;

class PasteIntentConfigurer implements IntentCallback {

	final SFLBaseFileListActivity activity;
	
	PasteIntentConfigurer(SFLBaseFileListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onIntent(Intent outIntent) 
	{
		if (null != outIntent)
		{
			/* extra for paste logic */
        	outIntent.putExtra("FILEHANDLEMODE", SendType.PASTE);									
		}
	}
}
