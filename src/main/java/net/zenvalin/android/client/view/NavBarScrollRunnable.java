/*
 * Runnable that scrolls the horizontal path bar to its right end and restyles its last two
 * entries. The final child of the activity's dirLayout gets the activity's current text style, and
 * the one before it reverts to the normal navbar style.
 */
package net.zenvalin.android.client.view;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import net.zenvalin.android.clnt.R;

class NavBarScrollRunnable implements Runnable {
    final SFLBaseExplorerActivity activity;
    
    NavBarScrollRunnable(SFLBaseExplorerActivity parent) {
        this.activity = parent;
    }
    
    @Override
    public void run() {
        HorizontalScrollView dd_path_container = (HorizontalScrollView)activity.findViewById(R.id.sflfilelist_hscrollview);
        dd_path_container.fullScroll(View.FOCUS_RIGHT);
        
        int chld = activity.dirLayout.getChildCount();
        if (chld > 0) {
            View v = activity.dirLayout.getChildAt(chld - 1);
            if (null != v) {
                ((TextView)v).setTextAppearance(activity, activity.getCurrentTextStyle());
            }
            // For example, with three children index 2 takes the current style and index 1 the
            // normal one; with one child only index 0 is touched. Each child is cast to TextView.
            if (chld > 1) {
                v = activity.dirLayout.getChildAt(chld - 2);
                if (null != v) {
                    ((TextView)v).setTextAppearance(activity, R.style.navbar_normal_text);
                }
            }
        }
    }
}
