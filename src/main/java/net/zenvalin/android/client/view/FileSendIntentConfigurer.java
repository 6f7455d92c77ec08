/*
 * Tags each intent handed to onIntent with SendType.FILESEND under the FILEHANDLEMODE extra key,
 * replacing any value already stored under that key.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;

import net.zenvalin.android.client.common.IntentCallback;

class FileSendIntentConfigurer implements IntentCallback {

    final SFLUserDevListActivity activity;

    FileSendIntentConfigurer(SFLUserDevListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onIntent(Intent intent)
    {
        intent.putExtra("FILEHANDLEMODE", SendType.FILESEND);
    }
}
