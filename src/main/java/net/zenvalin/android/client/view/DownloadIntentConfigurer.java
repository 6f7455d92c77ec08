/*
 * Tags each intent handed to onIntent with SendType.DOWNLOAD under the FILEHANDLEMODE extra key,
 * replacing any value already stored under that key.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;

import net.zenvalin.android.client.common.IntentCallback;

class DownloadIntentConfigurer implements IntentCallback {

    final SFLUserDevListActivity activity;

    DownloadIntentConfigurer(SFLUserDevListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onIntent(Intent intent)
    {
        intent.putExtra("FILEHANDLEMODE", SendType.DOWNLOAD);
    }
}
