/*
 * Wraps a PopupWindow placed at the bottom of an anchor view and sized to it. setup() must supply
 * a context, anchor and content before show() does anything, and the window is created on the
 * first show and reused afterwards. dismissed records whether the panel is closed, and
 * PopupDismisser checks it to restore the popup after a configuration change.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import net.zenvalin.android.clnt.R;

class PopupPanel {
    final SFLNearDevReceiveActivity activity;
    PopupDismisser dismisser;
    boolean dismissed;
    private Context context;
    private View anchorView;
    private PopupWindow popupWindow;
    private View contentView;

    PopupPanel(SFLNearDevReceiveActivity act){
        activity = act;
        popupWindow = null;
        anchorView = null;
        contentView = null;
        context = null;
        // Starts closed, so a dismisser run before the first show() does nothing.
        dismissed = true;
        dismisser = new PopupDismisser(this);
    }

    public View getContentView() { return contentView; }

    protected void setup(Context ctx,View anchor,View content){
        context = ctx;
        anchorView = anchor;
        contentView = content;
    }

    public void onConfigurationChanged(Configuration config) {
        // Closes the window directly rather than through dismiss(), which leaves dismissed false
        // so the scheduled PopupDismisser shows it again after the change.
        if (null != context && null != popupWindow && isShowing() ) {
            popupWindow.dismiss();
            dismisser.schedule();
        }
    }

    protected void onShown(){}
    public void show() {
        if (null == context || null == anchorView || null == contentView) return;
        if (null == popupWindow) {
            popupWindow = new PopupWindow(contentView);
            popupWindow.setAnimationStyle(R.style.Animation_popup);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        }

        dismissed = false;
        // The anchor's left edge is used as the x offset from the horizontal centre, and the popup
        // takes the anchor's full width and height.
        int xOffset = anchorView.getLeft();
        int screenWidth = anchorView.getWidth();
        popupWindow.setWidth(screenWidth);
        popupWindow.setHeight(anchorView.getHeight());
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, xOffset, 0);
        onShown();
    }

    public void dismiss() {
        if (null != popupWindow) {
            dismissed = true;
            popupWindow.dismiss();
        }
    }

    public boolean isShowing() { return null != popupWindow && popupWindow.isShowing(); }
}
