/*
 * Marks each intent given to onIntent with SendType.MUSIC under FILEHANDLEMODE and adds a FILTER
 * extra of "audio", overwriting earlier values under either key.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;

import net.zenvalin.android.client.common.IntentCallback;

class MusicIntentConfigurer implements IntentCallback {

    final SFLUserDevListActivity activity;

    MusicIntentConfigurer(SFLUserDevListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onIntent(Intent intent)
    {
        intent.putExtra("FILEHANDLEMODE", SendType.MUSIC);
        intent.putExtra("FILTER","audio");
    }
}
