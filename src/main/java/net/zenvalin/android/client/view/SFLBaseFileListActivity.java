/*
 * Browses a remote directory page by page and keeps a stack of folder queries that drives the
 * breadcrumb bar. Subclasses implement fetchPage to run the request and pass its result to
 * onFetchResult. That method picks a slide direction and calls navigate, which trims or extends
 * the stack and gives the entries to the adapter bound to the current list or grid view. fetchList
 * starts nothing while the fetching flag is set, and resetFetchState clears that flag. The stack
 * is saved in the instance state and in ListCache, then restored in onCreate and onResume from the
 * "LISTCTX" or "GOTOPATH" intent extras.
 */
package net.zenvalin.android.client.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileQuery;
import net.zenvalin.android.client.common.IntentCallback;
import net.zenvalin.android.client.common.ListCache;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.StorageLocations;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.response.DirectoryListResponse;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileInfo;
import net.zenvalin.store.SortOrder;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public abstract class SFLBaseFileListActivity extends SFLBaseExplorerActivity {

	/**
	 * Holds result.canRead() from the last fetch result; isDirty returns it.
	 */
	private boolean dirty = false;

	/**
	 * Holds result.canWrite() from the last fetch result; isRefreshing returns it.
	 */
	private boolean refreshing = false;

	/**
	 * Cleared by onDirectoryReady and navigateRoot and returned by isLoading.
	 */
	boolean loading = false;

	/**
	 * While set, the back key is consumed without navigating; resetFetchState clears it.
	 */
	boolean canceled = false;

	//true while a list request is running
	boolean fetching = false;

	//last known "show hidden files" setting
	private boolean lastSetting = false;

	/**
	 * Created in onCreate; the content-view callbacks and reloadWithSort use it without a null
	 * check, so they depend on onCreate having run.
	 */
	FileListAdapter adapter = null;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity; the
	 * scroll, empty-view and no-file tasks are posted through it.
	 */
	private Handler handler = new Handler();

	//navigation stack, the last entry is the folder currently shown
	private List<FileQuery> history = new ArrayList<FileQuery>();

	/**
	 * Keeps the last non-null result list; a null result leaves the previous one in place.
	 */
	private List<FileEntryResponse> pendingList = null;

	/**
	 * Recomputed on each result: start 50, length 50, total 120 gives 100 < 120, so true.
	 */
	private boolean hasMore = true;

	/**
	 * Stays 0 until onCreate reads the display metrics; the icon sizing code treats 0 as a factor
	 * of 1.
	 */
	private float density = 0.0f;

	/**
	 * Comes from the "FILTER" intent extra or saved state, and is later replaced by the filter of
	 * the restored or navigated query.
	 */
	private String filter = null;

	/**
	 * Base path as last seen, or "" when the base path is null; onResume passes it to showMessage
	 * when the hidden-files setting changes.
	 */
	private String lastPath = "";

	/**
	 * add the latest filequery to the list of previous queries
	 * typically called from onFetchResult()
	 * adds the filequery to the navigation bar
	 */
	private void navigate(
			String listName,
			int start,
			int len,
			int mode,
			List<FileEntryResponse> result,
			SortOrder order,
			boolean isAsc,
			String filter) {

		// An empty name means the root, so the whole stack and the breadcrumb bar start over.
		if (listName == null || TextUtils.isEmpty(listName)) {
			clearDirNavigation();
			history.clear();
		} else {

			//drop all entries behind the first one that is not a parent of the new path
			int ii= 0;
			// Index 0 is never dropped. With stack [root, /a, /a/b] and new path "/c", "/a" is not
			// a prefix, so every entry from index 1 on is removed, leaving [root].
			for (FileQuery current : history) {
				if (ii > 0 && !listName.startsWith(current.getPath())) {
					// Removes the matching breadcrumb views so the bar stays aligned one-to-one
					// with the stack.
					removeNavViews(ii, getDirNavigationCount()-ii);
					while (ii < history.size()) {
						history.remove(ii);
					}
					break;
				}
				ii++;
			}
		}

		//check if current last item is not same as new list
		FileQuery lastEntry = getCurrentQuery();

		String amendPath = lastEntry == null ? null : lastEntry.getPath();
		// Both paths get a trailing separator so that "/a" and "/a/" compare equal.
		String bookMark = listName.endsWith(File.separator) ? listName : listName + File.separator;

		if (amendPath != null && !amendPath.endsWith(File.separator)) {
			amendPath = amendPath + File.separatorChar;
		}

		// A new folder gets a new stack entry and breadcrumb. A reload or a further page of the
		// same folder only updates the top entry, so no duplicate breadcrumb appears.
		if (amendPath == null || !amendPath.equals(bookMark)) {

			FileQuery query = new FileQuery(listName);

			query.setStartIndex(start);
			query.setLength(len);
			query.setMode(mode);
			query.setSortOrder(order);
			query.setFilter(filter);
			query.setAscending(isAsc);

			//at the root dir display a respective title instead of an empty String
			if (TextUtils.isEmpty(query.getPath()) || "/".equals(query.getPath())) {
				query.setName(getRootPath());
			}

			history.add(query);
			// Only the first entry below the root is labelled with its full path; every other
			// entry uses its name.
			boolean useName = history.size() == 2;
			pushEntry(query, useName);
		} else {
			//same folder again: update the existing entry
			lastEntry.setStartIndex(start);
			lastEntry.setLength(len);
			lastEntry.setMode(mode);
			lastEntry.setSortOrder(order);
			lastEntry.setFilter(filter);
			lastEntry.setAscending(isAsc);
		}

		setPendingList(result);

		ViewGroup resultView = getCurrentContentView();

		if (resultView != null) {
			FileListAdapter currentAdapter = null;

			if (resultView instanceof ListView) {
				currentAdapter = (FileListAdapter) (((ListView) resultView).getAdapter());
			} else if (resultView instanceof GridView) {
				currentAdapter = (FileListAdapter) (((GridView) resultView).getAdapter());
			}

			if (currentAdapter != null) {

				FileQuery lastQuery = getCurrentQuery();
				if (resultView != null && lastQuery != null) {
					int selection = lastQuery.getSelectedIndex();
					// Removing before posting keeps the one shared runnable from queuing twice, so
					// only the latest target position is applied.
					handler.removeCallbacks(scrollRunnable);
					scrollRunnable.setPosition(selection);
					handler.post(scrollRunnable);
				}

				currentAdapter.setItems(start, len, mode, result, listName, order, isAsc, filter);

				if (lastQuery != null) {
					// The top query takes the adapter's loaded window, so a later restore
					// refetches exactly what was on screen.
					lastQuery.setStartIndex(currentAdapter.getFirstIndex());
					lastQuery.setLength(currentAdapter.getLoadedCount());
				}
			}
		}
	}

	private void setPendingList(List<FileEntryResponse> result) {
		if (result != null) {
			pendingList = result;
		}
	}

	private void pushEntry(FileQuery query, boolean stripPath) {
		super.addNavigationEntry(((stripPath) ? query.getPath() : query.getName()) + ">", new ReloadClickListener(this, query));
	}

	/**
	 * With select-all on, the position is the query's mode (the total count) minus the selection
	 * count: total 120 with 20 selected gives 100. With no current query it stays -1. Otherwise
	 * the position is the selection count.
	 */
	private void scrollToCurrent() {

		int selIndex = -1;

		if (isSelectAllOn()) {
			FileQuery query = getCurrentQuery();
			if (query != null) {
				selIndex = query.getMode();
			}
			if (selIndex >= 0) {
				selIndex -= getSelectionCount();
			}
		} else {
			selIndex = getSelectionCount();
		}

		scrollToPosition(selIndex);
	}

	/**
	 * Updates the selection label after the adapter changed the selection.
	 */
	static void updateSelectionUi(SFLBaseFileListActivity activity) {
		// Gives static callers access to the private scroll logic.
		activity.scrollToCurrent();
	}

	/**
	 * user has clicked on one chosen dir.
	 * marks the chosen entry and restores the previously marked one
	 */
	@Override
	protected final void onDirectoryChosen(String chosenPath) {

		if (chosenPath != null) {
			// Only the base name is compared, so "/x/y" matches the entry named "y" in the current
			// list.
			String actualDirName = TextUtil.baseName(chosenPath);
			// Reads the adapter's items directly and casts each non-null entry to
			// DirectoryEntryResponse, so all listed entries must be of that type.
			List<FileEntryResponse> items = adapter.items;
			if (items != null) {
				for (FileEntryResponse entry : items) {
					if (entry != null) {

						if (actualDirName.equals(entry.getName())) {
							((DirectoryEntryResponse)entry).setPosition(1073741883);
						} else if (1073741883 == ((DirectoryEntryResponse)entry).getPosition()) {
							// An entry that still carries the marker value is restored: to 0 when
							// there is no current query, otherwise to its stored id for the
							// current folder joined with the entry name.
							if (getCurrentQuery() == null) {
								((DirectoryEntryResponse)entry).setPosition(0);
							} else {
								((DirectoryEntryResponse)entry).setPosition(StorageLocations.getInstance()
										.lookupId(getApp().getAccountId(), getServerId(), getBasePath(),
												TextUtil.joinPath(getCurrentQuery().getPath(), entry.getName())));
							}
						}
					}
				}

			}
		}
	}

	/**
	 * A null uid and a null base path both become "", so those two compare equal and the data is
	 * read.
	 */
	@Override
	protected final byte[] downloadThumbnail(String uid, String srvId, String fullPath, String tag) {

		String firstHash = uid == null ? "" : uid;
		String servId = TextUtil.nonNullOrDefault(getBasePath(), "", false);

		// Data is read only when uid equals the base path. Any other request gets EMPTY_BYTES.
		if (!servId.equals(firstHash)) {
			return EMPTY_BYTES;
		}

		return readData(fullPath, tag);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// onCreate reads both keys back: "LISTCTX" through the intent extra, and "FILTER"
			// directly.
			outState.putSerializable("LISTCTX", (Serializable) history);
			outState.putString("FILTER", filter);
		}
	}

	@Override
	protected void onViewModeChanged() {
		if (adapter != null) {
			ViewGroup resultView = getCurrentContentView();

			if (resultView != null) {
				// The same adapter is moved to the new view, then the scroll position is restored
				// from the current query's selected index.
				adapter.attachToView(resultView);

				if (getCurrentQuery() != null) {
					if (resultView instanceof ListView) {
						((ListView) resultView).setSelection(getCurrentQuery().getSelectedIndex());
					} else if (resultView instanceof GridView) {
						((GridView) resultView).setSelection(getCurrentQuery().getSelectedIndex());
					}
				}
			}
		}
	}

	@Override
	protected void onContentViewChanged() {
		// Keeps the single adapter bound to whichever list or grid view is now shown.
		adapter.attachToView(getCurrentContentView());
	}

	@Override
	protected void onContentViewReset() {
		// Rebinds the adapter after the content view is reset.
		adapter.attachToView(getCurrentContentView());
	}

	/**
	 * resets the fetch state and the loading state of the adapter
	 */
	protected void resetFetchState() {

		IoUtils.reportMessage(">>>>>> fetch Done ..............");

		fetching = false;
		canceled = false;

		ViewGroup view = getCurrentContentView();
		// This local shadows the field and is taken from the view, so the reset reaches the
		// adapter actually bound there.
		FileListAdapter adapter = null;

		if (view != null) {
			if (view instanceof ListView) {
				adapter = (FileListAdapter) (((ListView) view).getAdapter());
			} else if (view instanceof GridView) {
				adapter = (FileListAdapter) (((GridView) view).getAdapter());
			}
		}

		if (adapter != null) {
			adapter.resetLoading();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Only the app's current activity clears the cache's current marker and stores its stack
		// under its server id and base path.
		if (getApp().getCurrentActivity() == this) {
			ListCache.getInstance().setCurrent(null, null);
			ListCache.getInstance().putList(getServerId(), getBasePath(), history);
		}
	}

	/**
	 * starts fetching the requested list, unless a fetch is already running
	 *
	 * @param listName (path on remote side to list)
	 */
	public final void fetchList(String listName, int start, int len, SortOrder order, boolean isAsc, String filter) {

		// A call made while a fetch is running is dropped, not queued.
		if (!this.fetching) {
			// A first page always uses pageSize whatever len says. Later pages use len as
			// given.
			int cnt = (start == 0) ? pageSize : len;

			// Set before fetchPage so that later fetchList calls are ignored until resetFetchState
			// clears the flag.
			this.fetching = true;
			showFetchProgress();

			fetchPage(listName, start, cnt, order, isAsc, filter);
		}
	}

	/**
	 * get more files { start ... length }
	 *
	 * @param path      (path on remote side to list)
	 * @param startInx  int first entry
	 * @param len       limit to fetch
	 * @param sortOrder order to be used for fetch
	 * @param asc       ascending
	 * @param filter    filter to apply
	 */
	protected abstract void fetchPage(String path, int startInx, int len, SortOrder sortOrder, boolean asc, String filter);

	/**
	 * One shared instance; navigate removes and reposts it with a new position.
	 */
	SelectionRunnable scrollRunnable = new SelectionRunnable(this);

	/**
	 * Set by onMessageReceived; onFetchResult clears the adapter when it is set, then resets it
	 * for every result.
	 */
	boolean needsReload = false;

	/**
	 * reloads the current folder if it is the changed one
	 */
	@Override
	public void onMessageReceived(String hash, String path) {
		// Acts only when the hash equals the base path and the path equals the current query's
		// path exactly, with no separator normalization.
		if (hash != null && path != null && (getBasePath() != null && getBasePath().equals(hash)) && path != null) {
			FileQuery query = getCurrentQuery();
			if (query != null && query.getPath().equals(path)) {
				needsReload = true; //make sure onFetchResult clears the list before adding
				// If a fetch is already running this call is ignored, but needsReload stays set,
				// so the next result still replaces the list.
				fetchList(query.getPath(), query.getStartIndex(), query.getLength(), query.getSortOrder(), query.isAscending(), query.getFilter());
			}
		}
	}

	protected abstract byte[] readData(String path, String start);

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		boolean retVal = true;

		// Back is always consumed. handleBackPressed gets the first chance, a canceled state
		// swallows the key, and otherwise the activity moves up one folder.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			IoUtils.reportMessage("SFLBaseFileListActivity : back key pressed");

			if (handleBackPressed()) {
				IoUtils.reportMessage(" onMoveBack() true");

			} else if (canceled) {
				IoUtils.reportMessage(" m_bCanceled true");

			} else if (history != null) {
				IoUtils.reportMessage(" back key pressed... 2....");

				goUp();

			} else {
				IoUtils.reportMessage(" back key pressed... 3....");

				startRequest(false);
			}
		} else {
			retVal = super.onKeyDown(keyCode, event);
		}

		return retVal;
	}

	@Override
	protected void onRefreshRequested() {
		FileQuery query = getCurrentQuery();
		boolean initial = query == null;
		String path = initial ? "" : query.getPath();

		// The root is sent as an empty path when the stack is empty.
		super.showMessage(getBasePath(), path);
	}

	@Override
	protected void setFileIcon(int fileIcon, ImageView iconView) {

		//update image size before setting resource
		if (iconView != null) {
			ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();

			if (ViewMode.MODE_GRID == getSelectedViewMode()) {
				// Grid icons are 50 dp and list icons 40 dp, converted to pixels: density 2.0
				// gives 100 and 80.
				int layoutHeight = (int) (50 * ((0.0 == density) ? 1 : density));

				layoutParams.height = layoutParams.width = layoutHeight;
				iconView.setLayoutParams(layoutParams);

				iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				int layoutHeight = (int) (40 * ((0.0 == density) ? 1 : density));

				layoutParams.height = layoutParams.width = layoutHeight;
				iconView.setLayoutParams(layoutParams);

				iconView.setScaleType(ImageView.ScaleType.CENTER);
			}

			iconView.setImageResource(fileIcon);
		}
	}

	@Override
	protected void setThumbnail(Bitmap bitmap, ImageView iconView) {

		if (null != bitmap && iconView != null) {

			ViewGroup.LayoutParams layoutParams = iconView.getLayoutParams();

			int layoutHeight;
			if (ViewMode.MODE_GRID == getSelectedViewMode()) {
				// Thumbnails are 72 dp in grid mode and 48 dp in list mode: density 3.0 gives 216
				// and 144 pixels.
				layoutHeight = (int) (72 * ((0.0 == density) ? 1 : density));
			} else {
				layoutHeight = (int) (48 * ((0.0 == density) ? 1 : density));
			}

			layoutParams.height = layoutHeight;
			layoutParams.width = layoutHeight;

			iconView.setLayoutParams(layoutParams);

			iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			// The view is resized before conversion, so if toCircleBitmap returns null, the old
			// image stays at the new size.
			Bitmap bm = MediaUtils.toCircleBitmap(bitmap);

			if (bm != null) {
				iconView.setImageBitmap(bm);
			}
		}
	}

	@Override
	public void onNewIntent(final Intent newIntent) {
		//avoids getIntent() returning an obsolete intent
		setIntent(newIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Intent intent = getIntent();

		// A saved filter is copied into the intent so that a fresh start and a recreation both
		// read the filter from the same extra.
		if (savedInstanceState != null && savedInstanceState.containsKey("FILTER") && intent != null) {
			intent.putExtra("FILTER", savedInstanceState.getString("FILTER"));
		}

		if (intent != null) {
			filter = intent.getStringExtra("FILTER");
		}

		super.onCreate(savedInstanceState);

		try {
			// If this fails, density stays 0, which the sizing code treats as 1.
			density = this.getResources().getDisplayMetrics().density;
		} catch (Exception e) {
		}

		lastPath = TextUtil.nonNullOrDefault(getBasePath(), "", false);

		SelectPathClickListener selector = new SelectPathClickListener(this);
		setupTitle(getQueryName(), selector, false);

		adapter = new FileListAdapter(this);

		//restore the navigation stack after a configuration change
		if (savedInstanceState != null && savedInstanceState.containsKey("LISTCTX")) {
			// A saved stack is routed through the intent extra so that it takes precedence over
			// the ListCache copy read below.
			Serializable hst = savedInstanceState.getSerializable("LISTCTX");

			if (intent != null && hst != null) {
				intent.putExtra("LISTCTX", hst);
			}
		}

		List<FileQuery> queryList = null;

		if (intent != null) {

			Serializable serializable = intent.getSerializableExtra("LISTCTX");

			if (serializable instanceof List) {
				queryList = (List<FileQuery>) serializable;
			}

			// Clearing the extra keeps onResume from rebuilding the stack a second time from the
			// same list.
			intent.putExtra("LISTCTX", (Serializable) null);
		}

		if (queryList == null) {
			// Falls back to the stack cached under this server id and base path by onPause or
			// onDestroy.
			queryList = ListCache.getInstance().getList(getServerId(), getBasePath());
		}

		if (queryList != null) {
			history = queryList;

			int cnt = 0;
			// Each restored query takes the current filter, and the breadcrumbs are rebuilt with
			// index 1 labelled by its full path, as in navigate.
			for (FileQuery query : queryList) {
				query.setFilter(filter);
				pushEntry(query, cnt == 1);
				cnt++;
			}
		}

		slideToNextView();

		String goToPath = intent.getStringExtra("GOTOPATH");
		FileQuery lastEntry = null;

		// Without "GOTOPATH", an empty stack loads the root with the selected sort. Otherwise sort
		// and filter come from the top query and that folder is refetched.
		if (goToPath == null) {

			lastEntry = getCurrentQuery();

			if (lastEntry == null) {
				SortOrder sortMode = getSelectedSortBy();
				boolean asc = isSelectedSortOrderAsc();

				fetchList("", 0, pageSize, sortMode, asc, filter);
			} else {
				setSortBy(lastEntry.getSortOrder(), false);
				setSortAscending(lastEntry.isAscending(), false);
				filter = lastEntry.getFilter();

				int len = lastEntry.getLength();
				int start = lastEntry.getStartIndex();
				len = start == 0 ? pageSize : len;

				fetchList(lastEntry.getPath(), lastEntry.getStartIndex(), len, lastEntry.getSortOrder(), lastEntry.isAscending(), lastEntry.getFilter());

			}
		} else {
			//the path to show is handled in onResume
			lastEntry = getCurrentQuery();

			if (lastEntry != null) {
				setSortBy(lastEntry.getSortOrder(), false);
				setSortAscending(lastEntry.isAscending(), false);
				filter = lastEntry.getFilter();

			} else {
				// This default of newest modification date first matches the queries that onResume
				// builds for a "GOTOPATH".
				setSortBy(SortOrder.SortByMDate, false);
				setSortAscending(false, false);
			}
		}

		adapter.attachToView(getCurrentContentView());

		//last state - show hidden files setting
		lastSetting = AppPrefs.getInstance().isShowHiddenFile();
	}

	protected abstract boolean isSingleMode();

	@Override
	protected boolean hasActiveOperation() {
		// Single mode always counts as an active operation.
		return super.hasActiveOperation() || isSingleMode();
	}

	@Override
	public void onSelectAllClick(View v) {
		super.onSelectAllClick(v);

		scrollToCurrent();
	}

	@Override
	public void onMultiSelectClick(View v) {
		super.onMultiSelectClick(v);
		// Scrolls only when multi-select has just been switched on.
		if (isMultiSelectOn()) {
			scrollToCurrent();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Caching on every pause lets a recreated activity restore the stack through ListCache.
		ListCache.getInstance().putList(getServerId(), getBasePath(), history);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set to 1 when the intent already triggered a reload, which suppresses the hidden-files
		// reload below.
		int reloadFirst = 0;

		Intent intent = this.getIntent();
		if (intent != null) {

			Serializable serializable = intent.getSerializableExtra("LISTCTX");

			List<FileQuery> navlist = null;
			if (serializable != null && serializable instanceof List) {
				navlist = (List<FileQuery>) serializable;
			}

			if (navlist != null) {
				// The "LISTCTX" extra replaces the whole stack. The breadcrumbs are rebuilt, the
				// adapter is emptied, and showMessage is asked to reload the top folder.
				history = navlist;

				clearDirNavigation();
				int i = 0;
				for (FileQuery query : history) {
					if (query != null) {
						query.setFilter(filter);
					}
					pushEntry(query, i == 1);
					i++;
				}

				String thisPath = TextUtil.nonNullOrDefault(getBasePath(), "", true);

				lastPath.equals(thisPath);

				lastPath = thisPath;

				FileQuery query = getCurrentQuery();

				//to avoid duplicate entries, reset the pending items
				adapter.setItems(0, 0, 0, null, null, SortOrder.SortNone, false, null);

				if (query != null) {
					reloadFirst = 1;
					showMessage(thisPath, query.getPath());
				}
			} else {
				//rebuild the history up to the requested path, then load it
				String goToPath = intent.getStringExtra("GOTOPATH");
				if (goToPath != null && history != null) {

					String fullPath = goToPath + (goToPath.endsWith(File.separator) ? "" : File.separator);
					// Walks down to index 1, removing each entry that is not a parent; the root at
					// index 0 is never tested or removed. With [root, /a, /a/b] and target "/a/c",
					// "/a/b" is removed, "/a" matches, and the remainder is "/c".
					int index = history.size() -1;
					String remainder = goToPath;
					FileQuery query = null;
					//cut off navigation items that are not a parent of the requested path
					while (index > 0) {
						FileQuery candidate = history.get(index);
						if (candidate != null && fullPath.startsWith(candidate.getPath().endsWith(File.separator) ? candidate.getPath(): candidate.getPath()+File.separator)) {
							query = candidate;
							remainder = goToPath.substring(candidate.getPath().length());
							break;
						}
						history.remove(index);
						index--;
					}

					// File.separator is used as a regex here; empty parts produced by leading or
					// doubled separators are skipped below.
					String[] remainers = remainder.split(File.separator);

					//an absolute path keeps its leading separator on the first part
					if (!goToPath.isEmpty() && '/' == goToPath.charAt(0) && goToPath.equals(remainder)
							&& remainers.length > 1 && remainers[0].length() == 0) {
						remainers[1] = "/" + remainers[1];
					}

					for (String entry : remainers) {
						if (!TextUtils.isEmpty(entry)) {
							// Each part is joined to the previous query's path, so every new entry
							// is a child of the one before it.
							entry = query != null ? TextUtil.joinPath(query.getPath(), entry) : entry;
							query = new FileQuery(entry);
							query.setLength(pageSize);
							query.setStartIndex(0);
							// The mode starts at pageSize; navigate later overwrites it with the
							// folder's total count.
							query.setMode(pageSize);
							query.setSelectedIndex(0);
							query.setSortOrder(SortOrder.SortByMDate);
							query.setAscending(false);
							query.setFilter(filter);
							history.add(query);
						}
					}

					clearDirNavigation();
					int cnt = 0;
					for (FileQuery entry : history) {
						pushEntry(entry, cnt == 1);
						cnt++;
					}

					String thisPath = TextUtil.nonNullOrDefault(getBasePath(), "", true);

					lastPath.equals(thisPath);

					lastPath = thisPath;

					FileQuery lastQuery = getCurrentQuery();

					//to avoid duplicate entries, reset the pending items
					adapter.setItems(0, 0, 0, null, null, SortOrder.SortNone, false, null);

					if (lastQuery != null) {
						reloadFirst = 1;
						fetchList(lastQuery.getPath(), lastQuery.getStartIndex(), lastQuery.getLength(), lastQuery.getSortOrder(), lastQuery.isAscending(), lastQuery.getFilter());
					}
				}
			}

			// Both extras are cleared so that a later resume does not apply the same navigation
			// again.
			intent.putExtra("LISTCTX", (Serializable) null);
			intent.putExtra("GOTOPATH", (String) null);
		}

		ListCache.getInstance().setCurrent(getServerId(), getBasePath());

		boolean current = AppPrefs.getInstance().isShowHiddenFile();

		//reload when the hidden files setting changed meanwhile
		if (reloadFirst == 0 && lastSetting != current) {
			FileQuery query = getCurrentQuery();

			if (query != null) {
				// By this point lastPath holds the current base path, or "" when that path is
				// null.
				showMessage(lastPath, query.getPath());
			}
		}

		lastSetting = current;
	}

	@Override
	protected String getScreenTag() {
		return "filelistactivity";
	}

	protected abstract void bindAdapter(DirectoryEntryResponse path);

	protected abstract boolean acceptEntry(FileQuery query, FileEntryResponse entry);

	IntentCallback fetchListener = new PasteIntentConfigurer(this);
	Runnable postLoadTask = new NoFileViewShower(this);
	Runnable postEmptyTask = new NoFileViewHider(this);

	@Override
	public void onStepResult(int finalStep, int amount, DownloadManager downloadManager) {
		super.onStepResult(finalStep, amount, downloadManager);
	}

	@Override
	public void onStepDone(int finalStep, int amount, DownloadManager downloadManager) {
		super.onStepDone(finalStep, amount, downloadManager);
	}

	@Override
	public void onStepError(int finalStep, int retCode, DownloadManager downloadManager) {
		super.onStepError(finalStep, retCode, downloadManager);
	}

	@Override
	protected void onDirectoryReady() {
		loading = false;

		super.showCancelableRequest(new FileListRequestCancelListener(this));
	}

	/**
	 * called whenever a request result should be handled...
	 *
	 * @param result result of the list request
	 * @param order  sort order used for the request
	 * @param asc    ascending
	 * @param filter filter used for the request
	 */
	protected void onFetchResult(DirectoryListResponse result, SortOrder order, boolean asc, String filter) {
		if (result != null) {
			// A successful result with a total of zero or less schedules postLoadTask after 100
			// ms; any other result posts postEmptyTask at once.
			if (ResultCode.MRET_SUCCESS.getCode() == result.getResCode() && result.getTotalCnt() <= 0) {
				handler.postDelayed(this.postLoadTask, 100L);
			} else {
				handler.post(postEmptyTask);
			}

			FileQuery current = getCurrentQuery();
			// False once the returned window reaches the total: start 100, length 20, total 120
			// gives false.
			hasMore = (result.getStart() + result.getLength()) < result.getTotalCnt();
			dirty = result.canRead();
			refreshing = result.canWrite();

			if (current != null) {
				String currentPath = current.getPath();
				String resultPath = result.getDirPath();

				// A trailing separator is added to both paths so that prefix tests respect folder
				// boundaries, while the root stays "".
				if (!currentPath.isEmpty() && !currentPath.endsWith(File.separator)) {
					currentPath = currentPath + File.separatorChar;
				}
				if (!resultPath.isEmpty() && !resultPath.endsWith(File.separator)) {
					resultPath = resultPath + File.separatorChar;
				}

				//navigating back to a parent folder
				if (currentPath.startsWith(resultPath)) {
					if (currentPath.length() > resultPath.length()) {
						slideToPreviousView();
						clearSelection();
						hideActionMenu();
						setSortBy(order, false);
						setSortAscending(asc, false);
						this.filter = filter;
					}
				} else {
					slideToNextView();
				}
			}

			// The list is cleared before navigate so that reloaded entries replace the old ones
			// instead of being appended.
			if (needsReload) {
				adapter.clearItems();
			}
			needsReload = false;

			// The total count is passed in the mode slot, and scrollToCurrent later reads it from
			// there.
			navigate(result.getDirPath(), result.getStart(), result.getLength(), result.getTotalCnt(), result.getList(), order, asc, filter);
			updateToolbar();
		}
	}

	@Override
	protected ResultCode addFileRecord(String name, short type, String info) {
		ResultCode resultCode;

		if (name != null && !name.isEmpty()) {
			// An existing id for this name under the same account, server and base path is reused;
			// otherwise a new id is allocated.
			int entryId = StorageLocations.getInstance().lookupId(getApp().getAccountId(), getServerId(), getBasePath(), name);
			if (entryId <= 0) {
				entryId = StorageLocations.getInstance().nextId();
			}

			// Record fields as the home screen's bookmark list reads them: note = label, high flags =
			// type, mime = owner (server id), path = device (base path), url = device name (root
			// path), md5 = owner name (query name), hash = account.
			FileInfo fileInfo = StorageLocations.getInstance().newRecord();
			fileInfo.setFileId(entryId);
			// The comment field holds the creation time.
			fileInfo.setComment(TextUtil.formatCalendar(new GregorianCalendar()));
			fileInfo.setNote(TextUtil.nonNullOrDefault(info, "", false));
			fileInfo.setHash(getApp().getAccountId());
			fileInfo.setUrl(TextUtil.nonNullOrDefault(getRootPath(), "", false));
			fileInfo.setName(name);
			fileInfo.setFlagsHigh(type);
			fileInfo.setFlagsLow((short) 0);
			fileInfo.setPath(TextUtil.nonNullOrDefault(getBasePath(), "", false));
			fileInfo.setMime(TextUtil.nonNullOrDefault(getServerId(), "", false));
			fileInfo.setMd5(TextUtil.nonNullOrDefault(getQueryName(), "", false));

			resultCode = StorageLocations.getInstance().save(fileInfo);
			if (ResultCode.MRET_SUCCESS == resultCode) {
				// The subclass is notified only after a successful save.
				onFileCreated(entryId);
			}
		} else {
			// A null or empty name returns an invalid-parameter code without touching storage.
			resultCode = ResultCode.MRET_ERR_INVALID_PARM;
		}

		return resultCode;
	}

	@Override
	protected void onExitRequested() {

		// Finishes only while the paste menu is visible or a task is busy; otherwise the request
		// is ignored.
		if (isPasteMenuVisible()  || isTaskBusy()) {
			getApp().releaseActivityTask(this);
			finish();
		}
	}

	/**
	 * The top of the stack is the folder on screen; null when the stack is empty.
	 */
	protected FileQuery getCurrentQuery() {
		FileQuery res = null;
		if (history.size() > 0) {
			res = history.get(history.size() - 1);
		}
		return res;
	}

	protected Handler getListHandler() {
		return handler;
	}

	protected void clearHistory() {
		clearDirNavigation();
		history.clear();
	}

	protected boolean isFetching() {
		return fetching;
	}

	protected void markFetching() {
		this.fetching = true;
	}

	protected FileListAdapter getAdapter() {
		return adapter;
	}

	protected boolean isCanceled() {
		return canceled;
	}

	protected boolean isLoading() {
		return loading;
	}

	protected void navigateRoot() {
		// The progress dialog gets a cancel listener bound to this activity.
		loading = false;

		super.showProgressDialog(new FileListProgressCancelListener(this));
	}

	protected void goUp() {
		if (history.size() < 2) { //we are at top of list
			startRequest(true);
		} else {
			// The stack is not popped here. When the parent's result arrives, navigate drops the
			// child entries because the parent path does not start with their paths.
			FileQuery query = history.get(history.size() - 2);
			if (query != null) {
				fetchList(query.getPath(), query.getStartIndex(), query.getLength(), query.getSortOrder(), query.isAscending(), query.getFilter());
			}
		}
	}

	protected boolean hasMoreRows() {
		return hasMore;
	}

	protected abstract String getRootPath();

	protected abstract String getServerId();

	protected abstract String getQueryName();

	protected abstract String getBasePath();

	protected abstract void onFileCreated(int entryId);

	protected boolean isDirty() {
		return dirty;
	}

	protected boolean isRefreshing() {
		return refreshing;
	}

	protected abstract void scrollToPosition(int selIndex);

	protected String getFilter() {
		return filter;
	}

	@Override
	protected void reloadWithSort(SortOrder sortCol, boolean asc) {
		FileQuery lastQuery = getCurrentQuery();
		String navigateTo = null;

		// Cleared first so that the re-sorted first page starts from an empty list at index 0 with
		// pageSize entries.
		adapter.clearItems();

		navigateTo = (lastQuery == null) ? "" : lastQuery.getPath();
		fetchList(navigateTo, 0, pageSize, sortCol, asc, (lastQuery == null) ? filter : lastQuery.getFilter());
	}

	/**
	 * updates the listView...
	 */
	@Override
	protected void onThumbnailChanged() {
		if (adapter != null) {
			// Redraws the visible rows so that new thumbnails appear.
			adapter.notifyDataSetChanged();
		}
	}
}
