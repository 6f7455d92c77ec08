/*
 * Two-page adapter for the login screen's pager. Page 0 is the login view already in the pager's
 * layout, found by its id. Page 1 is a prebuilt view from the activity that is added and removed
 * as the pager asks. Each page's view is also its key. The page-change callbacks are accepted but
 * do nothing.
 */
package net.zenvalin.android.client.view;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import net.zenvalin.android.clnt.R;

class LoginPagerAdapter extends PagerAdapter implements
		ViewPager.OnPageChangeListener {
	
	final SFLLoginActivity activity;

	LoginPagerAdapter(final SFLLoginActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return 2;
	}

	/**
	 * Removes the second page; the login page stays in the layout.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		if(container == null || object == null)
			return ;
		switch(position) {
		case 0:
			//do nothing
		break;
		case 1:
			((ViewPager)container).removeView((View)object);
		break;
		default :
			;
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View retView = null;
		try {
			switch(position) {
			case 0:
				retView = container.findViewById(R.id.sfllogin_loginpage);
			break;
			case 1:
				retView = activity.pageViews[1];
				// The parent check keeps page 1 from being added twice when the pager asks for it
				// again while it is still attached; adding a view that already has a parent
				// throws.
				if(retView.getParent() == null)
					container.addView(retView);
			break;
			default :
				;
			}
		}catch(OutOfMemoryError oe) {
			oe.printStackTrace();
		}
		return retView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself, so a page matches only its own view.
		return view == object;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int arg0) {
		
	}

}
