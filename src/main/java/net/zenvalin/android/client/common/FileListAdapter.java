/*
 * Binds an array of File entries to a ListView and turns taps on folders into navigation. setFiles
 * stores the entries together with the folder path (query) and the sort settings, then refreshes
 * the list. getView fills each row with a thumbnail, a label, a size or child count, and a date.
 * It reads the host dialog's cache, labels and childCounts. onItemClick passes the stored sort
 * order and direction back to host.loadFolder, so the new folder is sorted the same way. The list
 * only delivers clicks after attach has been called with a ListView.
 */
package net.zenvalin.android.client.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.archive.TextUtil;

import java.io.File;
import java.util.Calendar;

import net.zenvalin.android.clnt.R;
import net.zenvalin.store.FileType;
import net.zenvalin.store.SortOrder;

class FileListAdapter extends BaseAdapter implements
	AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	final FileListDialog host;
	File[] files = null;
	String query = "";
	SortOrder sortOrder = SortOrder.SortByName;
	LayoutInflater inflater = null;
	boolean ascending = true;
	/**
	 * Stays 0 if the lookup below fails; thumbnail sizing treats 0 as a density of 1.
	 */
	float density = 0;
	/**
	 * Reused for every row; setTimeInMillis overwrites it before each date is formatted.
	 */
	Calendar calendar = Calendar.getInstance();

	public FileListAdapter(FileListDialog host)
	{
		super();
		this.host = host;
		inflater = (LayoutInflater) host.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// If reading the display metrics throws, construction still succeeds with a density of 0.
		try {
			density = host.getContext().getResources().getDisplayMetrics().density;
		} catch (Exception err) {
			;
		}
	}

	public void attach(ViewGroup view)
	{
		// A null or non-ListView group is ignored, so the adapter and listeners are never
		// registered on it.
		if (null != view && view instanceof ListView) {
			((ListView) view).setAdapter(this);
			((ListView) view).setOnItemClickListener(this);
			((ListView) view).setOnItemLongClickListener(this);
		}
	}

	public void setFiles(File[] files, String query, SortOrder sortOrder, boolean ascending)
	{
		this.files = files;
		// A null query is stored as an empty string so that TextUtil.joinPath in getView always
		// gets a string.
		this.query = TextUtil.nonNullOrDefault(query, "", true);
		this.sortOrder = sortOrder;
		this.ascending = ascending;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return (null != files) ? files.length : 0;
	}

	@Override
	public Object getItem(int position)
	{
		// An out-of-range position or a null array returns null instead of throwing.
		return (null != files && position >= 0 && position < files.length) ? files[position] : null;
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the position itself, so ids change whenever setFiles reorders or replaces the
		// array.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		if (null == view) {
			view = inflater.inflate(R.layout.sflfilelistdlgcell, parent, false);
		}

		// Rows alternate backgrounds: positions 0, 2, 4 get filelist_odd_item and positions 1, 3
		// get filelist_even_item.
		if (0 == (position % 2)) {
			view.setBackgroundResource(R.drawable.filelist_odd_item);
		} else {
			view.setBackgroundResource(R.drawable.filelist_even_item);
		}

		if (null != files && position >= 0 && position < files.length) {
			File file = files[position];
			String name = file.getName();
			String extension = FileUtils.getFileExtension(name);
			long size = file.length();
			calendar.setTimeInMillis(file.lastModified());
			String date = TextUtil.formatCalendar(calendar);
			ImageView thumbnail = (ImageView) view.findViewById(R.id.sflfilelistdlgcell_thumbnail);

			// The cache key path is the current folder joined with the name. For mp3 files an
			// empty date is passed. Other audio also gets an empty date, while image and video
			// files pass the formatted modification date.
			if (null != extension && 0 == extension.compareToIgnoreCase("mp3")) {
				host.cache.load("", AppPrefs.getInstance().getUserId(),
						TextUtil.joinPath(query, name), "", size, thumbnail);
			} else if (FileUtils.isAudioFile(name) || FileUtils.isVideoFile(name)
					|| FileUtils.isImageFile(name)) {
				host.cache.load("", AppPrefs.getInstance().getUserId(),
						TextUtil.joinPath(query, name), FileUtils.isAudioFile(name) ? "" : date,
						size, thumbnail);
			} else {
				// A fixed icon of 40 times the density, e.g. 80 px at density 2.0, or 40 px when
				// density is 0.
				int thumbSize = (int) ((0 == density ? 1 : density) * 40);
				// A recycled row may still be bound to a pending cache load, so it is cancelled
				// before a static icon is set.
				host.cache.cancelView(thumbnail);
				ViewGroup.LayoutParams params = thumbnail.getLayoutParams();
				params.height = thumbSize;
				params.width = thumbSize;
				thumbnail.setLayoutParams(params);
				thumbnail.setScaleType(ImageView.ScaleType.CENTER);
				thumbnail.setScaleType(ImageView.ScaleType.CENTER);
				thumbnail.setImageResource(FileUtils.getFileIconRes(
						file.isDirectory() ? FileType.TYPE_DIR : FileType.TYPE_FILE, "", false, 0,
						false, extension));
			}

			TextView filename = (TextView) view.findViewById(R.id.sflfilelistdlgcell_filename);
			// A non-empty label stored under the full path replaces the file name.
			String label = (String) host.labels.get(file.getPath());
			filename.setText((null == label || label.isEmpty()) ? file.getName() : label);
			filename.setTextColor(0xff000000);
			TextView filesize = (TextView) view.findViewById(R.id.sflfilelistdlgcell_filesize);

			if (file.isDirectory()) {
				// Child counts are looked up by bare name, not path. A missing or negative count
				// shows " - ", and for example 12 shows "12 Items".
				Integer count = (Integer) host.childCounts.get(file.getName());

				if (null == count || count < 0)
					filesize.setText(" - ");
				else
					filesize.setText("" + count + " Items");
			} else
				filesize.setText(MediaUtils.formatFileSize(size));

			// Each row reads "size-or-count / date", or "... / -" when the formatted date is
			// empty.
			filesize.append(" / ");

			if (date.isEmpty())
				filesize.append("-");
			else {
				// The first part goes through formatKoreanDate and the second through
				// formatShortDate, separated by two spaces.
				String[] pair = TextUtil.splitEightChars(date);
				filesize.append(TextUtil.formatKoreanDate(pair[0], ",", ".", "."));
				filesize.append("  ");
				filesize.append(TextUtil.formatShortDate(pair[1], ":"));
			}

		} else {
			// With no file for this position, a recycled row is reset to the noimage icon and
			// blank texts.
			ImageView thumbnail = (ImageView) view.findViewById(R.id.sflfilelistdlgcell_thumbnail);
			thumbnail.setScaleType(ImageView.ScaleType.CENTER);
			thumbnail.setImageResource(R.drawable.noimage);
			((TextView) view.findViewById(R.id.sflfilelistdlgcell_filename)).setText("");
			((TextView) view.findViewById(R.id.sflfilelistdlgcell_filesize)).setText("");
		}

		return view;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		if (null != files && position >= 0 && position < files.length) {
			File file = files[position];

			// Only directories react to a tap; plain files are ignored here.
			if (null != file && file.isDirectory()) {
				host.loadFolder(file.getPath(), sortOrder, ascending);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id)
	{
		// Returning false leaves the long press unconsumed.
		return false;
	}
}
