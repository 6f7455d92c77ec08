/*
 * Runnable that hides a given view with GONE, so it no longer takes layout space.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class HideViewTask implements Runnable
{
    private final View v;

    HideViewTask(View v)
    {
        this.v = v;
    }

    @Override
    public void run()
    {
        v.setVisibility(View.GONE);
    }
}
