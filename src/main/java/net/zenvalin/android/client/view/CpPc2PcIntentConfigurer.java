/*
 * Tags each intent handed to onIntent with SendType.CPPC2PC under the FILEHANDLEMODE extra key,
 * replacing any value already stored under that key.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;

import net.zenvalin.android.client.common.IntentCallback;

class CpPc2PcIntentConfigurer implements IntentCallback {

    final SFLUserDevListActivity activity;

    CpPc2PcIntentConfigurer(SFLUserDevListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onIntent(Intent intent)
    {
        intent.putExtra("FILEHANDLEMODE", SendType.CPPC2PC);
    }
}
