/*
 * Forwards a click on the dialog's right button to the dialog's rightListener, if set, with which
 * value 2, then dismisses the dialog.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class QualitySelectRightButtonListener implements View.OnClickListener
{
    final MediaQualitySelectDialog dialog;

    QualitySelectRightButtonListener(MediaQualitySelectDialog dialog2)
    {
        this.dialog = dialog2;
    }

    public void onClick(View view)
    {
        if (this.dialog.rightListener != null)
        {
            this.dialog.rightListener.onClick(this.dialog, 2);
        }
        this.dialog.dismiss();
    }
}
