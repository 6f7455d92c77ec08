package net.zenvalin.android.client.view;

import android.graphics.Bitmap;
import android.widget.ImageView;

import net.zenvalin.android.client.common.ImageLoaderCallback;

/**
 * Image loader callback of the thumbnail screens: shows icons and thumbnails through the
 * activity's hooks and reads thumbnail bytes through its download hook.
 */
class ThumbnailCallbacks implements ImageLoaderCallback
{
	final SFLBaseThumbnailActivity activity;

	ThumbnailCallbacks(SFLBaseThumbnailActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public String getPath()
	{
		// No fixed cache folder: each request chooses its own.
		return "";
	}

	@Override
	public void showResource(int resId, ImageView view)
	{
		activity.setFileIcon(resId, view);
	}

	@Override
	public void showBitmap(Bitmap bitmap, ImageView view)
	{
		activity.setThumbnail(bitmap, view);
	}

	@Override
	public void postDelayed(Runnable task, long delay)
	{
		if (null != task)
		{
			// Only one pending copy of the task is kept.
			activity.getHandler().removeCallbacks(task);
			activity.getHandler().postDelayed(task, delay);
		}
	}

	@Override
	public byte[] readBytes(String relPath, String url, String userName, String password)
	{
		byte[] bytes = activity.downloadThumbnail(relPath, url, userName, password);
		return (null != bytes) ? bytes : SFLBaseThumbnailActivity.EMPTY_BYTES;
	}

	@Override
	public void onClear()
	{
		activity.onThumbnailChanged();
	}
}
