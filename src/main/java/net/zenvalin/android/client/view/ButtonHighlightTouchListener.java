/*
 * Dims a touched view's background while a finger is down and restores it on release or cancel,
 * without consuming the touch.
 */
package net.zenvalin.android.client.view;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

class ButtonHighlightTouchListener implements View.OnTouchListener {

    final SFLUserDevListActivity activity;

    ButtonHighlightTouchListener(SFLUserDevListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            {
                Drawable bg = v.getBackground();
                // 178 of 255 leaves the background about 70% opaque.
                bg.setAlpha(178);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {

                Drawable bg = v.getBackground();
                bg.setAlpha(255);
                break;
            }
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still runs
        // after this listener.
        return false;
    }
}
