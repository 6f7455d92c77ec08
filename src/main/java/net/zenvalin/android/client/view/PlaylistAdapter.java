/*
 * Backs the player's playlist view with the songs held by the player service and handles taps on
 * them. Each row shows the song's base file name and a thumbnail, and the playing index is
 * highlighted. Edit mode adds a delete button and a drag handle, and a drop calls onUpdate, which
 * moves the song in the service. A tap selects the song, rejects missing local files, asks for
 * consent before streaming over mobile data, and opens the album drawer. The count and item
 * lookups return empty results until activity.playerService is bound.
 */
package net.zenvalin.android.client.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import app.archive.TextUtil;
import net.zenvalin.http.NetworkType;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileRequestInfo;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.DragListener;
import net.zenvalin.android.client.common.ProxyUrlManager;
import net.zenvalin.android.client.common.SFLDraggableListView;
import net.zenvalin.android.client.common.UpdateListener;
import net.zenvalin.android.clnt.service.StringHolder;

class PlaylistAdapter extends BaseAdapter
       implements OnItemClickListener, OnItemLongClickListener,
       			DragListener, UpdateListener {
	SFLDraggableListView				listView				= null;
	final SFLMusicPlayerActivity		activity;
	/**
	 * Starts off; setEditMode switches it together with the list's drag, drop and fast-scroll
	 * settings.
	 */
	boolean								editMode				= false;
	/**
	 * Display density; it stays 0 if it could not be read, and callers then use 1.
	 */
	float								density					= 0;
	LayoutInflater						inflater				= null;
	/**
	 * Buffer that getSongInfo fills in place for each row drawn and each tap.
	 */
	StringHolder						itemInfo				= new StringHolder();
	FileRequestInfo						spareInfo				= new FileRequestInfo();
	
	public PlaylistAdapter(SFLMusicPlayerActivity a, SFLDraggableListView lv)
	{
		activity = a;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listView = lv;
		if (null != listView) {
			// Drag and drop listeners are attached here even though edit mode starts off.
			listView.setAdapter(this);
			listView.setDragListener(this);
			listView.setDropListener(this);
			listView.setOnItemClickListener(this);
			listView.setDragIconId(R.id.sflmusicplayerlistcell_dragicon);
		}
		try {
			density = activity.getResources().getDisplayMetrics().density;
		} catch (Exception e) {
		}
	}

	public void setEditMode(boolean mode)
	{
		// Rows are redrawn only on a real change, but the listener settings are applied on every
		// call.
		boolean chg = (editMode != mode);
		editMode = mode;
		if (chg)
			notifyDataSetChanged();
		if (null != listView) {
			if (editMode) {
				listView.setDragListener(this);
				listView.setDropListener(this);
				listView.setFastScrollEnabled(false);
			} else {
				listView.setDragListener(null);
				listView.setDropListener(null);
				listView.setFastScrollEnabled(true);
			}
		}
	}

	public boolean isEditMode()
	{
		return editMode;
	}
	
	@Override
	public void onDrag(int current, int max)
	{
	}

	@Override
	public void onUpdate(int from, int to)
	{
		if (null != activity.playerService) {
			// A drop from row from to row to reorders the service playlist, then the list is
			// redrawn.
			activity.playerService.moveSong(from, to);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount()
	{
		return (null != activity.playerService) ?  activity.playerService.getPlaylistSize() : 0;
	}

	@Override
	public Object getItem(int arg0)
	{
		return (null != activity.playerService) ? activity.playerService.getSongPath(arg0) : null;
	}

	@Override
	public long getItemId(int arg0)
	{
		// 0 when no service is bound.
		return (null != activity.playerService) ? activity.playerService.getSongId(arg0) : 0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2)
	{
		if(arg1 == null) {
			arg1 = inflater.inflate(R.layout.sflmusicplayerlistcell, arg2, false);
		}

		boolean isPlaying = false;
		LinearLayout mainfrm = (LinearLayout)arg1.findViewById(R.id.sflmusicplayerlistcell_mainfrm);
		// The playing row gets a highlight background and 5 dp of padding; for example, density
		// 2.0 gives 10 px per side.
		if ((null != activity.playerService) && (arg0 == activity.playerService.getCurrentIndex())) {
			mainfrm.setBackgroundResource(R.drawable.filelist_musicplaying_item);
			float ds = density;
			if (0 == ds)
				ds = 1;
			int phdp = (int)(5 * ds);
			mainfrm.setPadding(phdp, phdp, phdp, phdp);
			isPlaying = true;
		} else if (0 == arg0 % 2) {
			mainfrm.setBackgroundResource(R.drawable.filelist_odd_item);
		} else {
			mainfrm.setBackgroundResource(R.drawable.filelist_even_item);
		}

		View deleteBtn = arg1.findViewById(R.id.sflmusicplayerlistcell_delete);
		if (editMode) {
			deleteBtn.setVisibility(View.VISIBLE);
			deleteBtn.setEnabled(true);
			// The row position travels in the button's tag so the shared activity.clickListener
			// can tell which song to delete.
			deleteBtn.setTag(Integer.valueOf(arg0));
			deleteBtn.setOnClickListener(activity.clickListener);
		} else {
			deleteBtn.setVisibility(View.GONE);
			deleteBtn.setTag(null);
		}

		// On failure the fields are blanked, so the name and extension lookups below work on empty
		// strings.
		if (!activity.playerService.getSongInfo(arg0, itemInfo)) {
			itemInfo.first = "";
			itemInfo.third = "";
		}
		
		String displayName = TextUtil.baseName(itemInfo.third);
		String ext = FileUtils.getFileExtension(displayName);
		ImageView iv=(ImageView)arg1.findViewById(R.id.sflmusicplayerlistcell_thumbnail);
		
		// Files named .mp3 always load a thumbnail; other audio, video or image files load one
		// only when first is empty; anything else shows the 40 dp sound icon, for example 80 px at
		// density 2.0.
		if((ext != null) && (ext.compareToIgnoreCase("mp3") == 0)) {
			activity.loadThumbnail(itemInfo.first, itemInfo.second, itemInfo.third, "", 0, iv);
		} else if (itemInfo.first.isEmpty() && (FileUtils.isAudioFile(displayName) || FileUtils.isVideoFile(displayName) || FileUtils.isImageFile(displayName))) {
			activity.loadThumbnail(itemInfo.first, itemInfo.second, itemInfo.third, "", 0, iv);
		} else {
			float ds = density;
			if (0 == ds)
				ds = 1;
			int side = (int)(40 * ds);
			activity.releaseThumbnail(iv);
			ViewGroup.LayoutParams lp = iv.getLayoutParams();
			lp.height = side;
			lp.width = side;
			iv.setLayoutParams(lp);
			iv.setScaleType(ImageView.ScaleType.CENTER);
			iv.setImageResource(R.drawable.sound_ic);
		}

		View dragicon = arg1.findViewById(R.id.sflmusicplayerlistcell_dragicon);
		dragicon.setVisibility(editMode ? View.VISIBLE : View.GONE);

		TextView filename = (TextView)arg1.findViewById(R.id.sflmusicplayerlistcell_filename);
		filename.setText("");
		
		if((null != activity.playerService) && (displayName != null)) {
			filename.setText(displayName);
		}
		
		// The playing row's text is bold italic in a darker color; other rows use normal text.
		filename.setTextColor((isPlaying) ? 0xFF2A2792 : 0xFF333333);
		filename.setTypeface(null, (isPlaying) ? Typeface.BOLD_ITALIC : Typeface.NORMAL);
		return arg1;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int pos, long duration)
	{
		// Taps do nothing while edit mode is on.
		if (editMode)
			return;
		int currentIndex = activity.playerService.getCurrentIndex();
		// The tapped song is selected before the checks below, which restore currentIndex when
		// they fail.
		if( pos != currentIndex ) {
			activity.playerService.selectSong(pos);
		}

		// 文件是否存在
		if(activity.playerService.getSongInfo(pos, itemInfo) && (null == itemInfo.first || itemInfo.first.isEmpty()) && !(new File(itemInfo.third)).exists()) {
			// An empty first with no file at third means a local entry whose file is gone, so the
			// previous selection is restored.
			Toast.makeText(activity, R.string.playmusiclist_file_not_exist_msg, Toast.LENGTH_SHORT).show();
			activity.playerService.selectSong(currentIndex);
		} else {
			// A quality parameter marks a streamed item. On a mobile network without consent, the
			// user is asked first and playback is stopped.
			String urlp = activity.playerService.getCurrentSongKey();
			if (null != urlp) {
				String qt = ProxyUrlManager.extractQualityParam(urlp);
				if ((null != qt) && !qt.isEmpty()) {
					if(!AppPrefs.getInstance().isUseMobileNetwork() &&
						(NetworkType.MOBILE == MediaUtils.getNetworkType())) 
					{
						// Warn about mobile network data usage
		        		new AlertDialog.Builder(activity)
		        		.setTitle(R.string.notify)
		        		.setMessage(R.string.usemobilenetwork_confirm_msg)
		        		.setCancelable(true)
		        		.setPositiveButton(R.string.ok, new MobileNetworkConfirmListener(this))
		        		.setNegativeButton(R.string.cancel, null)
		        		.show();
				
		        		// The new song stays selected but playback is stopped; the dialog's OK
		        		// handler acts only if the service is playing.
		        		notifyDataSetChanged();
		        		if (null != activity.playerService)
		         			activity.playerService.stopPlayback();
		        		return;
					}
				}
			}
			
			// Tapping the song already current only brings up the album drawer, after first moving
			// the pager to that song.
			if(pos == currentIndex) {
				if (null != activity.albumDrawer) {
					if(!activity.albumDrawer.isOpened()) {
						if(currentIndex != activity.albumPager.getCurrentItem()) {
							activity.albumPager.setCurrentItem(currentIndex, true);
						}
						// Rebuilds the album pages so the cover shown matches the song.
						activity.albumAdapter.notifyDataSetChanged();
						activity.albumDrawer.animateOpen();
						if (null != activity.mediaController)
							activity.handler.postDelayed(activity.drawerCloseTask, 200);
					}
				}
			} else {
				// For a different song: if the service is playing, show the drawer, hide progress
				// and restart from 0; otherwise restore the previous selection.
				if (activity.isServicePlaying()) {
					if (null != activity.albumDrawer) {
						if (!activity.albumDrawer.isOpened()) {
							activity.albumDrawer.animateOpen();
							if (null != activity.mediaController)
								activity.handler.postDelayed(activity.drawerCloseTask, 200);
						}
					}
					activity.handler.post(activity.hideProgressTask);
					activity.mediaController.seekTo(0);
				} else {
					activity.playerService.selectSong(currentIndex);
					notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView arg0, View arg1, int arg2,
			long arg3)
	{
		// Returning false leaves long presses unconsumed.
		return false;
	}
}
