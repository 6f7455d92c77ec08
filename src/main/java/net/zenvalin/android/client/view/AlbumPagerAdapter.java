/*
 * Supplies one album-art page per playlist entry to a ViewPager and, as the pager's page listener,
 * switches the playing song when the user swipes. Each page takes cover art from the first source
 * that works, in this order: the album jacket cache, a pending ID3 tag handed in through
 * setPending for the same file path, the media thumbnail for local files, the activity's current
 * tag, and finally the built-in default image. The pending tag and path are consumed by whichever
 * page is built next. destroyItem recycles the page's cover bitmap when the pager drops it.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.clnt.service.StringHolder;

class AlbumPagerAdapter extends android.support.v4.view.PagerAdapter implements ViewPager.OnPageChangeListener {
	final SFLMusicPlayerActivity	activity;
	LayoutInflater					inflater							= null;
	/**
	 * One-shot tag set by setPending; instantiateItem takes it and clears it, whatever page it is
	 * building.
	 */
	com.mpatric.mp3agic.Mp3File						pendingTag							= null;
	String							pendingPath							= null;
	/**
	 * Buffer that getSongInfo fills in place in onPageSelected.
	 */
	StringHolder					itemInfo							= new StringHolder();
	
	AlbumPagerAdapter(SFLMusicPlayerActivity context, Context ac)
	{
		activity = context;
		inflater = LayoutInflater.from(ac);
	}
	
	@Override
	public int getCount()
	{
		// With no player service bound there are no pages.
		return (null != activity.playerService) ? activity.playerService.getPlaylistSize() : 0;
	}

	@Override
	public int getItemPosition(Object arg0)
	{
		// -2 is PagerAdapter.POSITION_NONE, so every notifyDataSetChanged drops and rebuilds all
		// pages instead of keeping the existing ones; this is how new art or lyrics reach pages
		// already on screen.
		return -2;
	}

	@Override
	public Object instantiateItem(View parent, int id)
	{
		View v = inflater.inflate(R.layout.sflmusicplayerpage, null);
		SlidingDrawer sd = (SlidingDrawer)v.findViewById(R.id.sflmusicplayerpage_lyricview);
		ImageView albumImg = (ImageView)v.findViewById(R.id.sflmusicplayerpage_albumart);
		albumImg.setDrawingCacheEnabled(false);
		TextView lyric = (TextView)v.findViewById(R.id.sflmusicplayerpage_lyrics);
		// One listener toggles the lyrics drawer when either the cover or the lyrics text is
		// tapped.
		LyricsToggleListener tlistener = new LyricsToggleListener(this, sd);
		albumImg.setOnClickListener(tlistener);
		lyric.setOnClickListener(tlistener);
		// No service yet: show the default cover and no lyrics.
		if (null == activity.playerService) {
			albumImg.setScaleType(ImageView.ScaleType.CENTER);
			albumImg.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.music_album_defult));
			((ViewPager) parent).addView(v, 0);
			return v;
		}
		// Take the pending tag and path and clear them at once, so only this page sees them, even
		// when it belongs to another song.
		com.mpatric.mp3agic.Mp3File tag = pendingTag;
		pendingTag = null;
		String path = pendingPath;
		pendingPath = null;
		
		String filePath = activity.playerService.getSongPath(id);
		
		String artist = "";
		String title = filePath;
		
		// When the lookup succeeds with a non-empty fileId, artist and title take the server id and file path from playInfo.
		// Otherwise title stays the file path and artist stays empty.
		activity.playInfo.reset();
		if ((ResultCode.MRET_SUCCESS == activity.playInfo.parse(filePath)) && (null != activity.playInfo.fileId) && !activity.playInfo.fileId.isEmpty()) {
			artist = activity.playInfo.ptpServer;
			title = activity.playInfo.filePath;
		}
		
		if (null != filePath) {
			if (!filePath.isEmpty()) {
				// Cache branch: artist and title key both the jacket cache and the lyrics cache.
				byte[] digest = activity.albumJacketCache.load(artist, title, "");
				if ((null != digest) && (0 < digest.length)) {
					try {
						BitmapFactory.Options optionsF = new BitmapFactory.Options();
					    // The first pass reads only the image size, and the second pass decodes
					    // with a sample size that keeps the bitmap near 320 px; for example,
					    // 1280x960 gives max(960/320, 1280/320) = 4.
					    optionsF.inJustDecodeBounds = true;
					    BitmapFactory.Options options = new BitmapFactory.Options();
					    BitmapFactory.decodeByteArray(digest, 0, digest.length, optionsF);
		    
					    final int MAX_WIDTH = 320;
					    // Downsampling here needs both sides over 320, so a 1000x300 image is
					    // decoded at full size.
					    if((optionsF.outWidth) > MAX_WIDTH && (optionsF.outHeight > MAX_WIDTH)) {
					    	options.inSampleSize = Math.max(optionsF.outHeight / MAX_WIDTH, optionsF.outWidth / MAX_WIDTH);
					    } else {
					    	options.inSampleSize = 1;
					    }
					    Bitmap bitmap = BitmapFactory.decodeByteArray(digest, 0, digest.length, options);
						albumImg.setScaleType(ImageView.ScaleType.FIT_XY);
						albumImg.setImageBitmap(bitmap);
						byte[] lyrics = activity.lyricsCache.load(artist, title, "");
						if ((null != lyrics) && (0 < lyrics.length)) {
							try {
								lyric.setText(new String(lyrics));
							} catch (Exception e) {
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
							}
						}
					   	((ViewPager) parent).addView(v, 0);
						// Only the page now on screen changes its lyrics drawer: it opens if the
						// lyrics are not blank and closes otherwise.
						if (id == ((ViewPager) parent).getCurrentItem()) {
							if (lyric.getText().toString().trim().isEmpty())
								sd.close();
							else
								sd.animateOpen();
						}
						return v;
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// The pending tag is used only when it was loaded for this page's file path.
		if ((null != filePath) && filePath.equals(path) && (null != tag)) {
			try {
				activity.updateAlbumInfo(tag, path, albumImg, lyric);
			   	((ViewPager) parent).addView(v, 0);
				if (id == ((ViewPager) parent).getCurrentItem()) {
					if (lyric.getText().toString().trim().isEmpty())
						sd.close();
					else
						sd.animateOpen();
				}
				return v;
			} catch (Exception e) {
				e.printStackTrace();
				// Dropping the tag lets the thumbnail and default-image fallbacks below run.
				tag = null;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		
		if (null == tag) {
			// An empty artist means the lookup above found no server id, so the title is still the
			// local file path and the media thumbnail is tried.
			if (artist.isEmpty()) {
				byte[] digest = MediaUtils.getMediaThumbnailBytes(activity, title, true);
				if ((null != digest) && (0 < digest.length)) {
					try {
						BitmapFactory.Options optionsF = new BitmapFactory.Options();
					    optionsF.inJustDecodeBounds = true;
					    BitmapFactory.Options options = new BitmapFactory.Options();
					    BitmapFactory.decodeByteArray(digest, 0, digest.length, optionsF);
		    
					    final int MAX_WIDTH = 320;
					    // Unlike the cache branch, one side over 320 is enough; for example,
					    // 800x200 gives max(0, 2) = 2. Otherwise inSampleSize keeps its default.
					    if((optionsF.outWidth) > MAX_WIDTH || (optionsF.outHeight > MAX_WIDTH)) {
					    	options.inSampleSize = Math.max(optionsF.outHeight / MAX_WIDTH, optionsF.outWidth / MAX_WIDTH);
					    }
					    Bitmap bitmap = BitmapFactory.decodeByteArray(digest, 0, digest.length, options);
						albumImg.setScaleType(ImageView.ScaleType.FIT_XY);
						albumImg.setImageBitmap(bitmap);
						byte[] lyrics = activity.lyricsCache.load(artist, title, "");
						if ((null != lyrics) && (0 < lyrics.length)) {
							try {
								lyric.setText(new String(lyrics));
							} catch (Exception e) {
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
							}
						}
					   	((ViewPager) parent).addView(v, 0);
						if (id == ((ViewPager) parent).getCurrentItem()) {
							if (lyric.getText().toString().trim().isEmpty())
								sd.close();
							else
								sd.animateOpen();
						}
						return v;
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
			}

			// With no pending path, fall back to the activity's current tag; for the page on
			// screen, the path is also submitted to positionThread.
			if ((null == path) || path.isEmpty()) {
				tag = activity.id3Tag;
				if ((activity.albumPager.getCurrentItem() == id) && (null != filePath) && !filePath.isEmpty())
					activity.positionThread.submitPath(filePath);
			}
		}
		
		if (null == tag) {
			// Nothing usable: the default cover is shown centered and unscaled.
			albumImg.setScaleType(ImageView.ScaleType.CENTER);
			try {
				albumImg.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.music_album_defult));
			   	((ViewPager) parent).addView(v, 0);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		} else {
			try {
				// The tag here comes from the pending slot or from the activity's current tag.
				activity.updateAlbumInfo(tag, path, albumImg, lyric);
			   	((ViewPager) parent).addView(v, 0);
				if (id == ((ViewPager) parent).getCurrentItem()) {
					if (lyric.getText().toString().trim().isEmpty())
						sd.close();
					else
						sd.animateOpen();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		return v;
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	@Override
	public void destroyItem(View arg0, int arg1, Object arg2)
	{
		((ViewPager) arg0).removeView((View) arg2);
		// Recycle the removed page's cover bitmap to free its memory now; the view must not be
		// shown again after this.
		ImageView img = (ImageView)((View) arg2).findViewById(R.id.sflmusicplayerpage_albumart);
		if (null != img) {
			Drawable d = img.getDrawable();
			if ((null != d) && (d instanceof BitmapDrawable)) {
				Bitmap bmp = ((BitmapDrawable) d).getBitmap();
				if (null != bmp)
					bmp.recycle();
			}
		}
		// Ask the VM to collect right after the bitmap is released.
		Runtime.getRuntime().gc();
	}

	/**
	 * Stores a tag and its path for the next instantiateItem call; a second call before that
	 * overwrites the first.
	 */
	void setPending(com.mpatric.mp3agic.Mp3File tag, String path)
	{
		pendingTag = tag;
		pendingPath = path;
	}
	
	@Override
	public boolean isViewFromObject(View arg0, Object arg1)
	{
		// Pages are the inflated views themselves, since instantiateItem returns v.
		return arg0 == arg1;
	}

	@Override
	public void onPageScrollStateChanged(int arg0)
	{
	}
	
    @Override
    public void onPageSelected(int arg0)
    {
    	// Change song
    	if ((null != activity.playerService) && (arg0 != activity.playerService.getCurrentIndex())) {
    		if (null != activity.albumDrawer) {
        		// When getSongInfo fails, the filename label is cleared.
        		StringHolder info = (activity.playerService.getSongInfo(arg0, itemInfo)) ? itemInfo : null;
        		((TextView)activity.albumDrawer.findViewById(R.id.sflmusicplayer_filename)).setText((null != info) ? TextUtil.baseName(info.third) : "");
    		}
        	// Select the song first, then refresh the list so its playing highlight follows.
        	activity.playerService.selectSong(arg0);
			if (null != activity.songAdapter)
				activity.songAdapter.notifyDataSetChanged();
        	// When playing, the progress task is posted; otherwise playback is stopped.
        	if (activity.isServicePlaying())
        		activity.handler.post(activity.showProgressTask);
        	else
        		activity.playerService.stopPlayback();
    	}
    }
};
