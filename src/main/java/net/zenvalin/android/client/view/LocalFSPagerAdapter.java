/*
 * Pager adapter for the local file list that offers one page or two and leaves for the local
 * content list when the first page is chosen. In PASTE mode only the existing list page is used.
 * Otherwise page 0 is inflated once and cached, and page 1 is the list page already in the
 * container. destroyItem does nothing, so views stay attached for the adapter's lifetime.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.zenvalin.android.clnt.R;

class LocalFSPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
    final SFLLocalFSFileListActivity activity;
    /**
     * Cached page 0 view. It is created on first request and reused, since destroyItem never
     * removes it.
     */
    private ViewGroup pageView = null;

    LocalFSPagerAdapter(SFLLocalFSFileListActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        if (activity.fileHandleMode == SendType.PASTE) {
            return 1;
        }

        return 2;
    }

    @Override
    public void destroyItem(View view, int arg1, Object object) {
    }

    @Override
    public Object instantiateItem(ViewGroup view, int index) {
        View pageView = null;

        try {
            if (activity.fileHandleMode == SendType.PASTE) {
                // Reuses the list page that is already a child of the container instead of
                // creating one.
                pageView = view.findViewById(R.id.sflfilelist_pagerpage);
            } else {
                if (index == 0) {
                    if (null == this.pageView) {
                        // Inflated without a parent and then added by hand; the null check keeps
                        // it from being added twice.
                        this.pageView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.sflfilelistpage, null);
                        view.addView(this.pageView);
                    }

                    pageView = this.pageView;
                } else {
                    pageView = view.findViewById(R.id.sflfilelist_pagerpage);
                }
            }
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError the method returns whatever was set so far, possibly null.
            e.printStackTrace();
        }

        return pageView;
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageSelected(int arg0) {
        // Selecting the first page switches to the local content list
        if (activity.fileHandleMode == SendType.PASTE) {
            return;
        }

        // Only page 0 triggers the switch. The isFinishing() check keeps a repeated selection
        // during shutdown from starting another activity.
        if (arg0 < 1) {
            if (!activity.isFinishing()) {
                String mediaType = activity.getFilter();
                activity.getApp().popTask();
                Intent intent = new Intent(activity, SFLLocalContentListActivity.class);
                intent.putExtra("USERID", activity.userId);
                intent.putExtra("USERNAME", activity.userName);
                intent.putExtra("DEVINFO", activity.devInfo);

                // A null or empty filter falls back to "video" for MEDIATYPE, while FILTER still
                // passes the raw value.
                if (mediaType != null && (!mediaType.isEmpty())) {
                    intent.putExtra("MEDIATYPE", mediaType);
                } else {
                    intent.putExtra("MEDIATYPE", "video");
                }

                intent.putExtra("FILTER", activity.getFilter());
                intent.putExtra("HISTORYKEEP", false);
                intent.putExtra("FILEHANDLEMODE", activity.fileHandleMode);
                // The new activity replaces this one: it is started and this one is finished.
                activity.startActivity(intent);
                activity.finish();
            }
        }
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // The identity check works because instantiateItem returns the page view itself as the
        // key.
        return arg0 == arg1;
    }
}
