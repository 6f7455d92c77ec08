/*
 * Marks each intent given to onIntent with SendType.VIDEO under FILEHANDLEMODE and adds a FILTER
 * extra of "video", overwriting earlier values under either key.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;

import net.zenvalin.android.client.common.IntentCallback;

class VideoIntentConfigurer implements IntentCallback {

    final SFLUserDevListActivity activity;

    VideoIntentConfigurer(SFLUserDevListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onIntent(Intent intent)
    {
        intent.putExtra("FILEHANDLEMODE", SendType.VIDEO);
        intent.putExtra("FILTER","video");
    }
}
