/*
 * Pages the activity's content list across three media-type pages plus one trailing position that
 * hands off to the folder browser. initPages inflates the three page views and binds the first as
 * the list container; it must run before the pager instantiates items, since the array slots are
 * null until then. onPageSelected either switches the activity to the page's media type, finishing
 * the old content handlers and requerying, or, for the trailing position, starts
 * SFLLocalFSFileListActivity and finishes this one.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.zenvalin.android.clnt.R;

/**
 * 各目录下文件的分页器
 * 
 *
 */
class FolderPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
    final SFLLocalContentListActivity activity;

    FolderPagerAdapter(SFLLocalContentListActivity ctx) {
        activity = ctx;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    private ViewGroup[] pages = new ViewGroup[3];

    @Override
    public int getCount() {
        // Four positions: indices 0 to 2 map to pages, and index 3 is the hand-off position with
        // no page of its own.
        return pages.length + 1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = null;
        try {
            if (position >= 0 && position < pages.length) {
                v = pages[position];
                // A page view is added to the container only when it has no parent, so
                // re-instantiating a page does not add it twice.
                if (v.getParent() == null) {
                    container.addView(v);
                }
            } else {
                // The hand-off position reuses the sflfilelist_pagerpage view already in the
                // container instead of adding a new one.
                v = container.findViewById(R.id.sflfilelist_pagerpage);
            }
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError while adding is only printed, and whatever v holds so far is
            // returned.
            e.printStackTrace();
        }
        return v;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        if (container != null) {
            View curPager = container.findViewById(R.id.sflfilelist_pagerpage);
            // The shared sflfilelist_pagerpage view is never removed here, so the hand-off
            // position can keep returning it.
            if (object != null && object != curPager) {
                ((ViewPager) container).removeView((View) object);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (position >= 0 && position < pages.length) {
            // When a filter is set and differs, ignoring case, from the page's media type, the
            // activity switches to the file-system view instead of loading that page.
            if (activity.filter != null && !activity.filter.equalsIgnoreCase(activity.mediaTypes[position])) {
                // 切换到文件系统
                activity.onFolderContentBtnClick(null);
            } else if (activity.listContainer != pages[position]) {
                // Both old content handlers are finished and their adapters told to redraw before
                // the new page is bound.
                if (activity.contentLoader.contentList != null) {
                    activity.contentLoader.contentList.finish();
                    activity.contentLoader.notifyDataSetChanged();
                }
                if (activity.listAdapter.fileSource != null) {
                    activity.listAdapter.fileSource.finish();
                    activity.listAdapter.notifyDataSetChanged();
                }
                // Scroll resets to the top, then the new page becomes the container and the list
                // views are rebound to it before the media type, selection and query are reset.
                activity.scrollPosition = 0;
                activity.listContainer = pages[position];
                activity.bindListViews();
                if (position < activity.mediaTypes.length) {
                    activity.setMediaType(activity.mediaTypes[position]);
                    activity.initFileListModel();
                }
                activity.hideActionMenu();
                activity.clearSelection();
                activity.processItem(true, activity.getSelectedSortBy(), activity.isSelectedSortOrderAsc());
            }
        } else {
            // 切换到二级页面
            if (!activity.isFinishing()) {
                // User, filter, device and handle-mode extras are passed on, then this activity
                // finishes and pops its task entry from the app.
                Intent folderPage = new Intent(activity, SFLLocalFSFileListActivity.class);
                folderPage.putExtra("USERID", activity.userId);
                folderPage.putExtra("USERNAME", activity.userName);
                folderPage.putExtra("FILTER", activity.filter);
                folderPage.putExtra("DEVINFO", activity.devInfo);
                folderPage.putExtra("FILEHANDLEMODE", activity.fileHandleMode);
                activity.startActivity(folderPage);
                activity.finish();
                activity.getApp().popTask();
            }
        }
    }

    public void initPages() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int i = 0; i < pages.length; i++) {
            pages[i] = (ViewGroup) inflater.inflate(R.layout.sflfilelistpage, null);
        }
        // 尚未绑定列表容器时默认使用第一页
        if (activity.listContainer == null) {
            activity.listContainer = pages[0];
            activity.bindListViews();
        }
    }
}
