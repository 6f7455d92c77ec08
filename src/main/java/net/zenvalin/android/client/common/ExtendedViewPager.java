package net.zenvalin.android.client.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pager that hands a horizontal drag to a TouchImageView while that image can still pan in the
 * drag's direction.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Asks a TouchImageView whether it can scroll by the given delta before the pager takes the drag.
     */
    @Override
    protected boolean canScroll(View v, boolean b, int delta, int x, int y) {

        if (v instanceof TouchImageView) {
            // The delta is negated before the image is asked, so this sign must match
            // canPanHorizontally's own convention.
            return ((TouchImageView) v).canPanHorizontally(-delta);
        } else
            return super.canScroll(v, b, delta, x, y);
    }
}
