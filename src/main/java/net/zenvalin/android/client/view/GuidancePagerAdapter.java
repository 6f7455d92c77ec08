/*
 * Builds the guidance pager's pages from the activity's static tables. For each position it
 * inflates a page layout, sizes and fills its image slots from that page's image and height
 * arrays, hides unused slots and sets the title text. Image width is the screen's portrait width
 * capped at the page's design width, and heights are scaled by the same ratio. destroyItem
 * recycles a dropped page's bitmaps, and page selection moves the activity's dot indicator.
 */
package net.zenvalin.android.client.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.zenvalin.android.clnt.R;

/*****************************************************************************
 * Guide アダプタ
 ****************************************************************************/
class GuidancePagerAdapter extends android.support.v4.view.PagerAdapter
        implements android.support.v4.view.ViewPager.OnPageChangeListener
{
  final SFLGuidanceActivity activity;
  LayoutInflater inflater = null;

  GuidancePagerAdapter(SFLGuidanceActivity a, Context c)
  {
    activity = a;
    inflater = LayoutInflater.from(c);
  }

  @Override
  public int getCount()
  {
    // One page per entry of guideImageGroups.
    return SFLGuidanceActivity.guideImageGroups.length;
  }

  /*****************************************************************************
   * ページの View を生成して ViewPager に追加する
   ****************************************************************************/
  @Override
  @SuppressLint("NewApi")
  public Object instantiateItem(View cv, int position)
  {
    Object result = null;

    // Out-of-range positions are clamped into the table; e.g. with 4 pages, position 7 becomes 3
    // and -1 becomes 0.
    position = ((SFLGuidanceActivity.guideImageGroups.length <= position) ? SFLGuidanceActivity.guideImageGroups.length - 1 : position);
    position = ((position < 0) ? 0 : position);

    { // GuideImage
      // Ends as the pixel width given to each image; dImageRatio scales the designed heights to
      // match it.
      int iViewWidth = 1;
      double dImageRatio = 1.0;
      WindowManager.LayoutParams wmLp = new WindowManager.LayoutParams();
      WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      Configuration cfg = activity.getResources().getConfiguration();
      int pageWidthDip = SFLGuidanceActivity.guidePageWidths[position];
      DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
      // Below HONEYCOMB_MR2 the older getWidth/getHeight calls are used, otherwise getSize. In
      // landscape the display height, the side that is the width in portrait, is taken as the
      // width.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
      {
        if (Configuration.ORIENTATION_LANDSCAPE == cfg.orientation)
        {
          iViewWidth = display.getHeight();

          int tmpViewHeight = display.getWidth();
        }
        else
        {
          iViewWidth = display.getWidth();

          int tmpViewHeight = display.getHeight();
        }
      }
      else
      {
        Point displaySize = new Point();
        display.getSize(displaySize);
        if (Configuration.ORIENTATION_LANDSCAPE == cfg.orientation)
        {
          iViewWidth = displaySize.y;

          int tmpViewHeight = displaySize.x;
        }
        else
        {
          iViewWidth = displaySize.x;

          int tmpViewHeight = displaySize.y;
        }
      }

      // If the screen is narrower than the page's design width, images take the full screen width
      // and heights shrink by the ratio; otherwise width is capped at the design width. E.g. 360
      // dip at density 2 is 720 px: a 540 px screen gives ratio 0.75, while a 1080 px screen gives
      // width 720 and ratio 1.
      int pageWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pageWidthDip, displayMetrics);
      if (iViewWidth < pageWidthPx)
      {
        dImageRatio = (double) iViewWidth / (double) pageWidthPx;
        // iViewWidth が最小
      }
      else
      {
        dImageRatio = 1.0;
        iViewWidth = pageWidthPx;
      }

      int[] rid = SFLGuidanceActivity.guideImageGroups[position];
      // Heights in dip, parallel to rid; this array needs an entry for every image placed on the
      // page.
      short[] heights = SFLGuidanceActivity.guideOffsetGroups[position];
      View iv = inflater.inflate(R.layout.sflguidancepage, null);
      try
      {
        try
        {
          BitmapFactory.Options bOptions = new BitmapFactory.Options();
          bOptions.inSampleSize = 1;

          int i;

          for (i = 0; i < rid.length; i++)
          {
            // Images beyond the layout's number of image slots are dropped.
            if (SFLGuidanceActivity.pageImageIds.length <= i)
              break;
            ImageView imageImage = (ImageView) iv.findViewById(SFLGuidanceActivity.pageImageIds[i]);
            if (imageImage != null)
            {
              // The cast assumes each image slot sits in a LinearLayout.
              LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) imageImage.getLayoutParams();
              param.width = iViewWidth;
              param.height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heights[i],
                      displayMetrics) * dImageRatio);
              try
              {
                // A decode failure or out-of-memory error leaves that slot empty, and the page is
                // still built.
                Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), rid[i], bOptions);
                imageImage.setImageBitmap(bitmap);
              }
              catch (Exception ge)
              {

              }
              catch (OutOfMemoryError oe)
              {
                oe.printStackTrace();
              }
              imageImage.setDrawingCacheEnabled(false);

            }
          }

          // i continues from the last filled slot, so every slot without an image is set GONE and
          // takes no space; e.g. 2 images and 4 slots hide slots 2 and 3.
          for (; i < SFLGuidanceActivity.pageImageIds.length; i++)
          {
            ImageView imageImage = (ImageView) iv.findViewById(SFLGuidanceActivity.pageImageIds[i]);
            if (imageImage != null)
              imageImage.setVisibility(View.GONE);
          }

          TextView guide = (TextView) iv.findViewById(R.id.sflguidancepage_guide);
          if (guide != null)
          {
            guide.setText(SFLGuidanceActivity.guideTitles[position]);

            // Titles are compared by string resource id to pick the extra text for those two
            // pages.
            if (R.string.manual_guide_m == SFLGuidanceActivity.guideTitles[position])
            {
              guide.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
              TextView guidem1 = (TextView) iv.findViewById(R.id.sflguidancepage_guide_m1);
              guidem1.setText(R.string.manual_guide_m_0);
              guidem1.setVisibility(View.VISIBLE);
              TextView guidem2 = (TextView) iv.findViewById(R.id.sflguidancepage_guide_m2);
              guidem2.setText(R.string.manual_guide_m_1);
              guidem2.setVisibility(View.VISIBLE);
            }
            else if (R.string.manual_guide_3 == SFLGuidanceActivity.guideTitles[position])
            {
              String addedStr = activity.getString(R.string.manual_guide_3_1);
              SpannableStringBuilder sb = new SpannableStringBuilder(addedStr);
              // An ImageSpan draws the icon in place of the first '+'. With no '+', the icon
              // covers the first character. E.g. "Tap + to send" puts it at index 4.
              int plusPos = addedStr.indexOf('+');
              plusPos = (plusPos < 0 ? 0 : plusPos);
              ImageSpan goods = new ImageSpan(activity, R.drawable.sendplus_ic);
              sb.setSpan(goods, plusPos, plusPos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              guide.append(sb);
            }
          }
        }
        catch (Exception ex)
        {
        }
      }
      catch (OutOfMemoryError oe)
      {
        // An out-of-memory error while filling the page is logged, and the page is still added.
        oe.printStackTrace();
      }

      // The page view is added to the pager and returned as the page object, which
      // isViewFromObject matches by identity.
      ViewPager pager = (ViewPager) cv;
      pager.addView(iv, 0);
      result = iv;

    }
    return result;
  }

  @Override
  public void destroyItem(View cv, int index, Object objectToDestroy)
  {
    ((ViewPager) cv).removeView((View) objectToDestroy);
    // Recycles the bitmap in every image slot of the removed page so its pixel memory is freed;
    // the view must not be drawn afterwards.
    for (int i = 0; i < SFLGuidanceActivity.pageImageIds.length; i++)
    {
      ImageView imageImage = (ImageView) ((View) objectToDestroy).findViewById(SFLGuidanceActivity.pageImageIds[i]);
      if (imageImage != null)
      {
        Drawable drw = imageImage.getDrawable();
        if (drw != null && drw instanceof BitmapDrawable)
        {
          Bitmap bitmap = ((BitmapDrawable) drw).getBitmap();
          if (bitmap != null)
            bitmap.recycle();
        }
      }
    }

    Runtime.getRuntime().gc();
  }

  @Override
  public boolean isViewFromObject(View cv, Object objectToTest)
  {
    return (cv == objectToTest);
  }

  @Override
  public void onPageScrolled(int index, float offset, int offsetInPixels)
  {
  }

  @Override
  public void onPageScrollStateChanged(int state)
  {
  }

  @Override
  public void onPageSelected(int position)
  {
    // Keeps the activity's page dots in step with the selected page.
    activity.selectDot(position);
  }

}
