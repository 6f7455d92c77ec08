/*
 * Tags an outgoing intent with FILEHANDLEMODE set to SendType.PASTE. A null intent is left
 * untouched, and the stored activity is never read here.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;

import net.zenvalin.android.client.common.IntentCallback;

class ContentListPasteIntentConfigurer implements IntentCallback
{
    final SFLBaseContentListActivity activity;

    ContentListPasteIntentConfigurer(final SFLBaseContentListActivity owner)
    {
        activity = owner;
    }

    @Override
    public void onIntent(Intent intent)
    {
        if(intent != null)
        {
            intent.putExtra("FILEHANDLEMODE", SendType.PASTE);
        }
    }
}
