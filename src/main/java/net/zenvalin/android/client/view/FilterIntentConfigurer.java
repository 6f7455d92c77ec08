/*
 * Fills an outgoing intent from its owning FileHandleOperation. FILTER is added only when a filter
 * is set, and FILEHANDLEMODE is always added, even when handleMode is null.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;

import net.zenvalin.android.client.common.IntentCallback;

class FilterIntentConfigurer implements IntentCallback
{
    final FileHandleOperation owner;

    FilterIntentConfigurer(final FileHandleOperation parent)
    {
        owner = parent;
    }

    @Override
    public void onIntent(Intent intent)
    {
        if(intent != null)
        {
            if(owner.filter != null)
                intent.putExtra("FILTER", owner.filter);
            intent.putExtra("FILEHANDLEMODE", owner.handleMode);
        }
    }
}
