/*
 * Pager adapter and page-change listener for the three pages of the user device list screen. Pages
 * 0 and 2 come from the activity's pageViews array and are added to or removed from the pager as
 * they come and go. Page 1 is the list layout already inside the container and is never removed.
 * Selecting a page highlights its dot, and when a refresh is pending and the pager shows page 1,
 * it reloads the user list.
 */
package net.zenvalin.android.client.view;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import net.zenvalin.android.clnt.R;

class UserDevPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
    final SFLUserDevListActivity activity;

    UserDevPagerAdapter(SFLUserDevListActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View ret = null;
        try {
            if (position == 0) {
                ret = activity.pageViews[0];
                // The parent check avoids adding a view that is already attached, which
                // ViewGroup.addView rejects.
                if (ret.getParent() == null) container.addView(ret);
            } else if (1 == position) {
                // Page 1 is found, not added, so it stays in the container. The result is null if
                // the id is not present.
                ret = container.findViewById(R.id.userdevlist_listlayout);
            } else if (2 == position) {
                ret = activity.pageViews[2];
                if (ret.getParent() == null) container.addView(ret);
            }
        } catch (OutOfMemoryError ex) {
            // An OutOfMemoryError is only logged, and the page is returned as whatever ret held at
            // that point, which may be null.
            ex.printStackTrace();
        }

        return ret;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        // Only pages 0 and 2 are removed; the shared list layout for page 1 stays attached.
        if (null != container && object != null && (position == 0 || 2 == position)) {
            ((ViewPager)container).removeView((View)object);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as the
        // key object.
        return view == object;
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        activity.highlightPageDot(position);

        if (activity.deviceListView != null) {
            UserDevListAdapter adapter = (UserDevListAdapter) activity.deviceListView.getExpandableListAdapter();
            if (adapter != null) {
                ViewPager pager = (ViewPager) activity.findViewById(R.id.userdevlist_pager);
                // The pager's current item must also be 1, so selecting page 0 or 2 leaves
                // pendingRefresh true until page 1 shows. The flag is cleared only after
                // refreshUserList runs.
                if (activity.pendingRefresh && null != pager && 1 == pager.getCurrentItem()) {
                    adapter.refreshUserList();
                    activity.pendingRefresh = false;
                }
            }
        }
    }
}
