/*
 * Handles the left button of a MediaQualityDialog. It reports index 1 to the dialog's leftListener
 * when one is set, then always dismisses the dialog.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class LeftButtonListener implements View.OnClickListener
{
    final MediaQualityDialog dialog;

    LeftButtonListener (MediaQualityDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick (View v)
    {
        if (null != this.dialog.leftListener)
        {
            this.dialog.leftListener.onClick (dialog, 1);
        }
        this.dialog.dismiss();
    }
}
