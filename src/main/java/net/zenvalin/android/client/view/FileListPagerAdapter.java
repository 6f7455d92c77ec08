/*
 * Pager adapter with exactly one page. instantiateItem inflates and adds nothing; it looks up the
 * existing sflfilelist_pagerpage view inside the container and returns it as the page key, which
 * isViewFromObject matches by identity.
 */
package net.zenvalin.android.client.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import net.zenvalin.android.clnt.R;

class FileListPagerAdapter extends PagerAdapter {
    final SFLBaseExplorerActivity activity;
    
    FileListPagerAdapter(SFLBaseExplorerActivity parent) {
        this.activity = parent;
    }
    
    @Override
    public int getCount() {
        return 1;
    }
    
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        try {
            // If the lookup throws OutOfMemoryError, the stack trace is printed and null is
            // returned.
            view = container.findViewById(R.id.sflfilelist_pagerpage);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return view;
    }
}
