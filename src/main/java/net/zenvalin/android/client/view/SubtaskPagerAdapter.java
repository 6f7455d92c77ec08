/*
 * Backs a three-page ViewPager in which page i holds a ListView driven by a SendSubtaskListAdapter
 * for list type i, titled from titleResIds[i] with that list's count. createPages must run first,
 * since it inflates the views and adapters that instantiateItem, setTaskIdForAll and
 * refreshCurrentPage index into. Titles read counts from the loader's current task cache while
 * holding that task's monitor, then style their leading word with a 14 dp size and
 * AscentAdjustSpan.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import net.zenvalin.android.clnt.R;

class SubtaskPagerAdapter
        extends android.support.v4.view.PagerAdapter
        implements ViewPager.OnPageChangeListener
{
    final SFLNearDevSendActivity activity;

    private Resources      resources      = null;
    private ViewPager      pager          = null;
    /**
     * Filled by createPages; the arrays stay parallel, so page i's view shows adapter i.
     */
    private SendSubtaskListAdapter[] pages  = new SendSubtaskListAdapter[3];
    private ViewGroup[]    pageViews      = new ViewGroup[3];
    private int[]          titleResIds    = {R.string.subtask_total_f, R.string.subtask_fail_f, R.string.subtask_cancel_f};
    /**
     * Title size in pixels, computed on the first getPageTitle call; 0 means not yet computed.
     */
    int titleTextSize = 0;


    SubtaskPagerAdapter(SFLNearDevSendActivity activity)
    {
        super();

        this.activity = activity;
    }


    @Override
    public int getCount()
    {
        return pageViews.length;
    }


    @Override
    public CharSequence getPageTitle(int position)
    {
        int count;
        String text;
        SendTaskCache cache;
        SendTaskLoader loader;

        if ((position < 0) || (position >= titleResIds.length))
            return "";

        if (null == this.resources)
            this.resources = activity.getResources();

        count = 0;

        loader = activity.taskLoader;

        synchronized(loader.currentTask)
        {
            cache = loader.currentTask.cache;

            if (0 == position)
            {
                if (null != cache)
                    count = cache.countForList(0);
            }
            else if (1 == position)
            {
                if (null != cache)
                    count = cache.countForList(1);
            }
            else
            {
                if (null != cache)
                    count = cache.countForList(2);
            }
        }

        try
        {
            if (0 == this.titleTextSize)
                this.titleTextSize = (int)TypedValue.applyDimension(1, 14.0F, this.resources.getDisplayMetrics());

            text = this.resources.getString(titleResIds[position], count);
            // Titles shorter than two characters are returned unstyled.
            if ((null == text) || (text.length() < 2))
                return (text == null) ? "" : text;

            // The styled run ends at the first space after the first character, or after two
            // characters when there is none: "123 failed" styles "123", "12failed" styles "12".
            int index = text.indexOf(' ', 1);
            if (index <= 0)
                index = 2;

            SpannableStringBuilder sb = new SpannableStringBuilder(text);

            sb.setSpan(new AbsoluteSizeSpan(this.titleTextSize), 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new AscentAdjustSpan(this), 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return sb;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return "";
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        View pageView = null;

        if ((position < 0) || (position >= pageViews.length))
            return null;

        try
        {
            // Pages are inflated once and reused; a view is added only when it has no parent,
            // since a view cannot belong to two parents.
            pageView = pageViews[position];
            if (pageView.getParent() == null)
                container.addView(pageView);
        }
        catch (OutOfMemoryError error)
        {
            error.printStackTrace();
        }

        return pageView;
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    { }


    /**
     * A negative offscreenPageLimit or currentItem leaves that pager setting as it is.
     */
    void setup(ViewPager newPager, int offscreenPageLimit, int currentItem)
    {
        if (newPager != null)
        {
            this.pager = newPager;
            this.pager.setAdapter(this);
            this.pager.setOnPageChangeListener(this);
            this.pager.addOnPageChangeListener(this);
            if (offscreenPageLimit >= 0)
                this.pager.setOffscreenPageLimit(offscreenPageLimit);
            if (currentItem >= 0)
                this.pager.setCurrentItem(currentItem);
        }
    }


    @Override
    public void destroyItem(View container, int position, Object object)
    {
        if ((container != null) && (object != null))
            ((ViewPager)container).removeView((View)object);
    }


    @Override
    public boolean isViewFromObject(View pageView, Object pageMarker)
    {
        // instantiateItem returns the page view itself as the key, so identity suffices.
        return pageView == pageMarker;
    }


    @Override
    public void onPageSelected(int position)
    { }


    /**
     * Needs createPages to have run, as pages holds no adapters before it.
     */
    public void setTaskIdForAll(int taskId)
    {
        for (int i = 0; i < pages.length; i++)
            pages[i].setTaskId(taskId);
    }


    @Override
    public void onPageScrollStateChanged(int position)
    { }


    public void createPages()
    {
        LayoutInflater layoutInflater = LayoutInflater.from(this.activity);

        for (int i = 0; i < pageViews.length; i++)
        {
            pageViews[i] = (ViewGroup)layoutInflater.inflate(R.layout.sflneardevsendsubtaskpage, null);
            pages[i] = new SendSubtaskListAdapter(activity, i);

            ListView listView;
            if (null != (listView = (ListView)pageViews[i].findViewById(R.id.sflneardevsendsubtaskpage_subtasklist)))
                pages[i].bindListView(listView);
        }
    }


    /**
     * Only the adapter of the page currently shown is told to reload.
     */
    public void refreshCurrentPage()
    {
        if (null != this.pager)
        {
            int which = this.pager.getCurrentItem();
            if ((0 <= which) && (which < pages.length))
                pages[which].notifyDataSetChanged();
        }
    }
}
