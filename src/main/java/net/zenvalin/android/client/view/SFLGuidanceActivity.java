/*
 * Shows a swipeable guide whose pages come from seven parallel static tables, with a row of
 * position dots and a close button. onCreate builds a GuidancePagerAdapter from this activity,
 * installs it as both the pager's adapter and its page-change listener, then reopens at the page
 * kept in the static savedPageIndex and highlights the matching dot. onDestroy stores the current
 * page back into savedPageIndex, so a later instance in the same process opens where this one
 * stopped. It also recycles the bitmaps shown in the pager's child views.
 */
package net.zenvalin.android.client.view;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.DownloadManager;

public class SFLGuidanceActivity extends SFLBaseActivity {

	/**
	 * View ids of the image slots looked up inside each page view; onDestroy searches each pager
	 * child for these three ids.
	 */
	static final int[] pageImageIds = new int[] {R.id.sflguidancepage_img, R.id.sflguidancepage_img1, R.id.sflguidancepage_img2 };
	
	/**
	 * Image groups, one per guide page; group i pairs with guideTitles[i], guidePageWidths[i] and
	 * guideOffsetGroups[i].
	 */
	static final int[] sflGuideImages = new int[] {R.drawable.guide_zenvalin };
	static final int[] guideImages01 = new int[] {R.drawable.guide_img_01_1, R.drawable.guide_img_01_2 };
	static final int[] guideImages02 = new int[] {R.drawable.guide_img_02_1, R.drawable.guide_img_02_2 };
	static final int[] guideImages03 = new int[] {R.drawable.guide_img_03_1, R.drawable.guide_img_03_2 };
	static final int[] guideImages04 = new int[] {R.drawable.guide_img_04_1, R.drawable.guide_img_04_2 };
	static final int[] guideImages05 = new int[] {R.drawable.guide_img_05_1, R.drawable.guide_img_05_2, R.drawable.guide_img_05_3 };
	static final int[] guideImages06 = new int[] {R.drawable.guide_img_06_1, R.drawable.guide_img_06_2, R.drawable.guide_img_06_3 };

	/**
	 * Offset tables, one per page; each has as many entries as its image group (1, 2, 2, 2, 2, 3,
	 * 3).
	 */
	static final short[] pageOffsets1 = new short[] { 75 };
	static final short[] pageOffsets2 = new short[] { 185, 185 };
	static final short[] pageOffsets3 = new short[] { 182, 182 };
	static final short[] pageOffsets4 = new short[] { 193, 193 };
	static final short[] pageOffsets5= new short[] { 193, 193 };
	static final short[] pageOffsets6 = new short[] { 124, 124, 124 };
	static final short[] pageOffsets7 = new short[] { 124, 124, 124 };

	/**
	 * Seven titles, one per guide page, in the same order as guideImageGroups.
	 */
	static final int[] guideTitles = new int[] {
		R.string.manual_guide_m, 
		R.string.manual_guide_1,
		R.string.manual_guide_2,
		R.string.manual_guide_3,
		R.string.manual_guide_4,
		R.string.manual_guide_5,
		R.string.manual_guide_6,
	};

	/**
	 * Its length (7) is the page count used to wrap savedPageIndex in onCreate.
	 */
	static final int[][] guideImageGroups = new int[][] {
		sflGuideImages,
		guideImages01,
		guideImages02,
		guideImages03,
		guideImages04,
		guideImages05,
		guideImages06
	}; 
	
	/**
	 * One width per page, seven entries in the same page order as the other tables.
	 */
	static final int[] guidePageWidths = new int[] { 191, 262, 288, 312, 262, 431, 406 };
	
	static final short[][] guideOffsetGroups = new short[][] {
		pageOffsets1,
		pageOffsets2,
		pageOffsets3,
		pageOffsets4,
		pageOffsets5,
		pageOffsets6,
		pageOffsets7,
	};
	
	/**
	 * Seven dot views, one per page; selectDot uses the index into this array as the page index.
	 */
	private static final int[] positionDotIds = new int[] {R.id.sflguidance_position, R.id.sflguidance_position1, R.id.sflguidance_position2,
		R.id.sflguidance_position3, R.id.sflguidance_position4, R.id.sflguidance_position5, R.id.sflguidance_position6
	};
	
	/**
	 * Static, so it outlives this activity and is shared by every instance in the process.
	 */
	static int savedPageIndex = 0;
	ViewPager guidePager = null;
	
	@Override
	protected boolean allowsLockScreen()
	{
		return false;
	}
	
	@Override
	public boolean shouldAutoBind()
	{
		return false;
	}

	
	@Override
	public BackgroundTask createRequest()
	{
		return null;
	}

	@Override
	public void onStepResult(int stepCode, int result, DownloadManager downloadMgr) {
	}

	@Override
	public void onStepError(int stepCode, int result, DownloadManager downloadMgr) {
	}

	@Override
	public void onStepDone(int stepCode, int result, DownloadManager downloadMgr) {
	}

	@Override
	public void onMessageReceived(String msgTitle, String message) {
	}

	public void onCloseBtnClick(View view) 
	{
		finish();
	}
	
	
	/**
	 * Marks the dot for pageIndex as pressed and every other dot as normal; an index outside 0..6
	 * changes nothing.
	 */
	protected void selectDot(int pageIndex)
	{
		if (0 <= pageIndex && positionDotIds.length > pageIndex) {
			for (int i = 0; i < positionDotIds.length; ++i) {
				ImageView dotView = (ImageView) findViewById(positionDotIds[i]);
				// A dot id missing from the current layout is skipped instead of failing.
				if (null == dotView) {
					continue;
				}
				if (i == pageIndex) {
					dotView.setImageResource(R.drawable.guide_navi_dot_pressed);
				}
				else {
					dotView.setImageResource(R.drawable.guide_navi_dot_normal);
				}
			}
		}
	}
	
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    }

    
    @Override
	protected String getScreenTag()
	{
		return "guidanceactivity";
	}
    
    
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Runtime.getRuntime().gc();
		
		onFetchDone();
		
		setContentView(R.layout.sflguidance);

		guidePager = (ViewPager) findViewById(R.id.sflguidance_pager);

		GuidancePagerAdapter adapter = new GuidancePagerAdapter(this, getApplicationContext());
		guidePager.setAdapter(adapter);
		guidePager.addOnPageChangeListener(adapter);
		// Keeps up to two pages on each side of the current one attached, which sets how many
		// children onDestroy will find.
		guidePager.setOffscreenPageLimit(2);
		
		// The modulo keeps the stored index within 0..6, e.g. a stored 9 opens page 2.
		guidePager.setCurrentItem(savedPageIndex % guideImageGroups.length, true);
		
		selectDot(savedPageIndex % guideImageGroups.length);
		
		View sflCloseBtn = findViewById(R.id.sflguidance_close);
		sflCloseBtn.setOnClickListener(new GuidanceCloseListener(this));
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();

		// Saved before the views are torn down so the next instance can reopen on this page.
		savedPageIndex = guidePager.getCurrentItem();

		int pageCount = guidePager.getChildCount();
		for (int i = 0; i < pageCount; ++i) {
			View view = guidePager.getChildAt(i);
			
			if (null != view) {
				for (int j = 0; j < pageImageIds.length; ++j) {
					// Each child is searched for all three image ids; a child without one of them
					// is skipped.
					ImageView imgView = (ImageView) view.findViewById(pageImageIds[j]);
					if (null == imgView) {
						continue;
					}

					Drawable drawable = imgView.getDrawable();
					if (null != drawable && drawable instanceof BitmapDrawable) {
						BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
						Bitmap bmp = bitmapDrawable.getBitmap(); 
						if (null != bmp) { 
							bmp.recycle();
						}
					}
				}
			}
			
			guidePager.removeAllViews();
		}
	}
}
