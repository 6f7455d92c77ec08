/*
 * Handles the right button of a MediaQualityDialog. It reports index 2 to the dialog's
 * rightListener when one is set, then always dismisses the dialog.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class RightButtonListener implements View.OnClickListener
{
    final MediaQualityDialog dialog;

    RightButtonListener (MediaQualityDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick (View v)
    {
        if (null != this.dialog.rightListener)
        {
            this.dialog.rightListener.onClick (dialog, 2);
        }
        this.dialog.dismiss();
    }
}
