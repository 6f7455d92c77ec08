/*
 * Full-screen translucent dialog without a title bar that dims whatever lies behind it and shows
 * either a given view or a layout resource.
 */
package net.zenvalin.android.client.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

public class OverlayDialog extends Dialog {

    /**
     * Package-visible and 0 by default; it is used only when no content view was passed.
     */
    int layoutResId = 0;
    View contentView = null;

    public OverlayDialog(Context context, View contentView) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.contentView = contentView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh LayoutParams is applied, so the only attributes set here are the dim flag and a
        // dim amount of 0.8.
        WindowManager.LayoutParams lParams = new WindowManager.LayoutParams();
        lParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lParams.dimAmount = 0.8f;
        getWindow().setAttributes(lParams);

        if(contentView != null) {
            setContentView(contentView);
        } else {
            setContentView(layoutResId);
        }
    }


}
