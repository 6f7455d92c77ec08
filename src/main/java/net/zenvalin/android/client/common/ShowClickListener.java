/*
 * Click handler that toggles between play and pause on the controller, then calls show(3000) on
 * it.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class ShowClickListener implements View.OnClickListener {
    final SFLBaseMediaController owner;

    ShowClickListener(SFLBaseMediaController sFLBaseController) {
        this.owner = sFLBaseController;
    }
    
    @Override
    public void onClick(View v) {
        owner.togglePlayPause();
        owner.show(3000);
    }
}
