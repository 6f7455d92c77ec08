/*
 * Image loader callback that shows profile photos on the user device list screen as circular
 * bitmaps. It downloads image bytes over HTTP from the given URL and crops loaded bitmaps to a
 * circle. When no usable bitmap exists it falls back to the profile_photo drawable. It schedules
 * the loader's runnables on the activity's handler, and on clear it tells the activity's device
 * list adapter that its data changed.
 */
package net.zenvalin.android.client.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.ImageLoaderCallback;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.http.HttpClient;

/** callback for profile photo fetching */
class ProfilePhotoCallback implements ImageLoaderCallback {
    final SFLUserDevListActivity activity;
    /**
     * Screen density is read once in the constructor and stays 0.0f if reading the display metrics
     * throws.
     */
    private float density;

    ProfilePhotoCallback(SFLUserDevListActivity activity) {
        super();
        this.activity = activity;
        density = 0.0f;
        try {
            density = activity.getResources().getDisplayMetrics().density;
        } catch (Exception ex) {
        }
    }

    @Override
    public String getPath() {
        return "";
    }

    @Override
    public void showResource(int resId, ImageView resultView) {
        Bitmap placeHolder = null;

        if (null != resultView) {
            // The placeholder is decoded and cropped to a circle like a loaded photo. If cropping
            // yields null, the view keeps its current image.
            placeHolder = MediaUtils.toCircleBitmap(BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.profile_photo));
            if (null != placeHolder) {
                resultView.setImageBitmap(placeHolder);
            }
        }
    }

    @Override
    public void showBitmap(Bitmap bitmap, ImageView resultView) {
        // A null bitmap, or one that cannot be cropped, falls back to the default drawable; a null
        // view is ignored.
        if (null != bitmap && null != resultView) {
            Bitmap circleBitmap = MediaUtils.toCircleBitmap(bitmap);
            if (null != circleBitmap) {
                resultView.setImageBitmap(circleBitmap);
            } else {
                resultView.setImageResource(R.drawable.profile_photo);
            }
        } else if (null != resultView) {
            resultView.setImageResource(R.drawable.profile_photo);
        }
    }

    @Override
    public void postDelayed(Runnable runnabler, long delayMs) {
        // Removing the runnable first leaves at most one pending post of it. Repeated calls
        // therefore restart its delay instead of queuing copies.
        if (null != runnabler) {
            activity.getHandler().removeCallbacks(runnabler);
            activity.getHandler().postDelayed(runnabler, delayMs);
        }
    }

    @Override
    public byte[] readBytes(String fileName, String ext, String url, String path) {
        byte[] ret = null;
        HttpClient hclnt = null;
        // A null or empty URL and a failed download both return MediaUtils.EMPTY_BYTES, so this
        // method never returns null. Only the URL argument is used.
        if (null != url && !url.isEmpty()) {
            hclnt = new HttpClient(url, "UTF-8", "UTF-8");
            ret = hclnt.requestBytes(15000);
            if (null == ret) {
                ret = MediaUtils.EMPTY_BYTES;
            }
        } else {
            ret = MediaUtils.EMPTY_BYTES;
        }
        return ret;
    }

    @Override
    public void onClear() {
        // Does nothing when the activity has no device list adapter yet.
        if (null != activity.deviceListAdapter) {
            activity.deviceListAdapter.notifyDataSetChanged();
        }
    }
}
