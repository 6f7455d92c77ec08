/*
 * Implements the thumbnail cache's callbacks for the host file dialog. Resource icons and decoded
 * bitmaps are sized by screen density and placed in a row's ImageView. Runnables are scheduled on
 * the host handler. Thumbnail bytes are read for a path, and the list is refreshed when the cache
 * clears. The density is read lazily on first display and then kept.
 */
package net.zenvalin.android.client.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

class ThumbnailLoader implements ImageLoaderCallback
{
	final FileListDialog host;
	/**
	 * -1 means the density has not been read yet.
	 */
	float density;

	ThumbnailLoader(FileListDialog host)
	{
		this.host = host;
		density = -1;
	}

	@Override
	public String getPath()
	{
		return "";
	}

	@Override
	public void showResource(int res, ImageView thumbnail)
	{
		if (null != thumbnail) {
			// The density is read only once, on the first successful lookup.
			if (density < 0) {
				try {
					density = host.getContext().getResources().getDisplayMetrics().density;
				} catch (Exception err) {
					;
				}
			}

			ViewGroup.LayoutParams params = thumbnail.getLayoutParams();
			// Resource icons are a 40 dp square, centred without scaling, e.g. 60 px at density
			// 1.5.
			int size = (int) ((0 == density ? 1 : density) * 40);
			params.height = size;
			params.width = size;
			thumbnail.setLayoutParams(params);
			thumbnail.setScaleType(ImageView.ScaleType.CENTER);
			thumbnail.setImageResource(res);
		}
	}

	@Override
	public void showBitmap(Bitmap bitmap, ImageView thumbnail)
	{
		if (null != bitmap && null != thumbnail) {
			if (density < 0) {
				try {
					density = host.getContext().getResources().getDisplayMetrics().density;
				} catch (Exception err) {
					;
				}
			}

			ViewGroup.LayoutParams params = thumbnail.getLayoutParams();
			// Bitmaps get a larger 50 dp square and are scaled to fit, e.g. 100 px at density 2.0.
			int size = (int) ((0 == density ? 1 : density) * 50);
			params.height = size;
			params.width = size;
			thumbnail.setLayoutParams(params);
			thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
			thumbnail.setImageBitmap(bitmap);
		}
	}

	@Override
	public void postDelayed(Runnable runnable, long delayInMilis)
	{
		if (null != runnable && null != host.handler) {
			// Removing the runnable first means repeated requests reschedule one pending run
			// instead of queueing copies.
			host.handler.removeCallbacks(runnable);
			host.handler.postDelayed(runnable, delayInMilis);
		}
	}

	@Override
	public byte[] readBytes(String uid, String fileid, String path, String query)
	{
		byte[] bytes = ImageLoader.EMPTY_BYTES;

		// For an APK, the icon comes from the package archive. sourceDir and publicSourceDir point
		// at the file so loadIcon can read its resources. Only bitmap icons are converted to PNG
		// bytes; anything else, or any exception or error, returns EMPTY_BYTES.
		if (null != path && 0 == FileUtils.getFileExtension(path).compareToIgnoreCase("apk")) {
			try {
				PackageManager manager = host.getContext().getPackageManager();
				PackageInfo info = manager.getPackageArchiveInfo(path, 0);
				info.applicationInfo.sourceDir = path;
				info.applicationInfo.publicSourceDir = path;
				Drawable icon = info.applicationInfo.loadIcon(manager);

				if (icon instanceof BitmapDrawable) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();

					if (null != bitmap
							&& bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream)) {
						bytes = stream.toByteArray();
					}
				}
			} catch (Exception err) {
				err.printStackTrace();
			} catch (Error err) {
				err.printStackTrace();
			}
		} else {
			// Fallback chain: the file thumbnail first, then the mp3 cover, then a generated
			// thumbnail, both at 60 by 60. Each step runs only when the previous one returned no
			// bytes.
			bytes = MediaUtils.getFileThumbnailBytes(host.getContext(), path);

			if (bytes.length <= 0) {
				bytes = MediaUtils.getMp3CoverBytes(path, 60, 60);

				if (bytes.length <= 0)
					bytes = MediaUtils.createThumbnailBytes(path, 60, 60);
			}
		}

		return bytes;
	}

	@Override
	public void onClear()
	{
		// Refreshing the adapter makes visible rows call getView again, which asks the cache for
		// their thumbnails anew.
		if (null != host.adapter)
			host.adapter.notifyDataSetChanged();
	}
}
