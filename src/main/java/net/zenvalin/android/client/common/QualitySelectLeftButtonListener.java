/*
 * Forwards a click on the dialog's left button to the dialog's leftListener, if set, with which
 * value 1, then dismisses the dialog.
 */
package net.zenvalin.android.client.common;

import android.view.View;

class QualitySelectLeftButtonListener implements View.OnClickListener
{
    final MediaQualitySelectDialog dialog;

    QualitySelectLeftButtonListener(MediaQualitySelectDialog dialog2)
    {
        this.dialog = dialog2;
    }

    public void onClick(View view)
    {
        if (this.dialog.leftListener != null)
        {
            this.dialog.leftListener.onClick(this.dialog, 1);
        }
        this.dialog.dismiss();
    }
}
