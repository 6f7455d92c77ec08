/*
 * loadFolder starts a background FileListSortTask. showFiles flips the ViewSwitcher to its other
 * page, then showDirectory trims or extends history and the nav bar to match the path and hands
 * the files to the list's adapter. listEntries builds the file array for a path and refills the
 * shared labels and childCounts tables as it goes. At the empty path it lists storage locations
 * instead of a folder. Views, handler and adapter exist only after onCreate, and onStart loads the
 * root list each time the dialog starts.
 */
package net.zenvalin.android.client.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.FileInfo;
import net.zenvalin.store.SortOrder;

/**
 * Folder picker dialog. It opens on a root list of storage locations and walks into folders from
 * there. Each folder shown has one nav-bar button in dirLayout and one FileQuery in history, and
 * the two are kept in step.
 */
public class FileListDialog extends Dialog
{
  /**
   * Title text, put into the title view by onStart.
   */
  String title = "";
  View closeButton = null;

  /**
   * Button labels and hide switches. They are read only in onCreate, so they take effect only when
   * set before the dialog is first shown.
   */
  String positiveText = null;
  String negativeText = null;
  boolean hideOkButton = false;
  boolean hideCancelButton = false;

  Button okButton = null;
  Button cancelButton = null;

  /**
   * Set to true by the OK and Cancel listeners just before they dismiss. A dismiss with it still
   * false came another way, such as back on the root list.
   */
  boolean clicked = false;

  /**
   * Caller callbacks. OK calls positiveListener with 1 and Cancel calls negativeListener with 2,
   * and both then dismiss.
   */
  OnClickListener positiveListener = null;
  OnClickListener negativeListener = null;

  /**
   * Called by DialogDismissListener, which onCreate installs as the dialog's own dismiss listener.
   */
  OnDismissListener dismissListener = null;



  Context context = null;

  /**
   * Nav bar with one TextView per history entry, in the same order, so view indexes and history
   * indexes match.
   */
  LinearLayout dirLayout = null;
  /**
   * Holds the two list pages that showNextPage and showPreviousPage flip between.
   */
  protected ViewSwitcher switcher = null;

  /**
   * List on the page being shown. It is reassigned on each page flip, and showDirectory takes its
   * adapter from here.
   */
  ListView listView = null;

  FileListAdapter adapter = null;

  View progress = null;

  /**
   * Created in onCreate. Until then refreshNav posts nothing.
   */
  Handler handler = null;

  boolean busy = false;

  SortOrder sortOrder = SortOrder.SortByName;
  boolean sortAscending = true;

  /**
   * Visited folders from the root list down, with the last entry as the current folder. Entries
   * are cut off from the first one whose path is not a prefix of a newly shown path.
   */
  List history = new ArrayList(100);
  NavButtonClickListener navListener = new NavButtonClickListener(this);
  /**
   * Display labels for root-list entries, keyed by File.getPath() and rebuilt on each listEntries
   * call.
   */
  Hashtable labels = new Hashtable();

  /**
   * Child counts of listed directories, keyed by File.getName() and rebuilt on each listEntries
   * call. A directory whose list() returns null gets no entry.
   */
  Hashtable childCounts = new Hashtable();

  ImageLoader cache = new ImageLoader();
  boolean dirsOnly = false;

  FileNameComparator nameSorter = new FileNameComparator(sortAscending);
  FileDateComparator dateSorter = new FileDateComparator(sortAscending);
  FileSizeComparator sizeSorter = new FileSizeComparator(sortAscending);
  FileTypeComparator typeSorter = new FileTypeComparator(sortAscending);

  /**
   * ViewSwitcher slides, each one full view width. The next page enters from the right while the
   * old one leaves to the left, and the previous page does the reverse.
   */
  private Animation slideInLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
      Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
      0.0f);

  private Animation slideOutRight = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
      Animation.RELATIVE_TO_SELF, 1.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
      0.0f);

  private Animation slideOutLeft = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
      Animation.RELATIVE_TO_SELF, -1.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
      0.0f);

  private Animation slideInRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
      Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
      0.0f);

  FileFilter directoryFilter = new DirectoryFilter(this);

  private NavBarScrollTask refreshRunnable = new NavBarScrollTask(this);

  View.OnClickListener closeClickListener = new FileListCloseClickListener(this);

  ShareItemClickListener createFolderListener = new ShareItemClickListener(this);

  public FileListDialog(Context context)
  {
    super(context, R.style.sfldialog_theme);

    this.context = context;
  }

  /**
   * Brings history and the nav bar in line with path, then passes the files to the current list's
   * adapter. An empty path resets both to nothing before the root entry is added. Otherwise
   * entries are dropped from the first one, after index 0, whose path is not a prefix of the new
   * path. Example: with history "", "/sdcard", "/sdcard/A" and path "/sdcard/B", two entries are
   * kept, the third nav button is removed, and "/sdcard/B" is appended.
   */
  private void showDirectory(String path, File[] files, SortOrder sortOrder, boolean ascending)
  {
    // Remove all from the next path
    if (path == null || TextUtils.isEmpty(path))
    {
      clearNav();
      history.clear();
    }
    else
    {
      int index = 0;

      for (Iterator i = history.iterator(); i.hasNext();)
      {
        // which path are we on
        FileQuery entry = (FileQuery) i.next();

        if (index > 0 && !path.startsWith(entry.getPath()))
        {
          // need to back up
          int count = getNavCount() - index;

          removeNavViews(index, count);

          // Removes at index repeatedly until history is cut back to index entries.
          while (index < history.size())
          {
            history.remove(index);
          }

          break;
        }

        index++;
      }
    }

    boolean navigate = false;
    FileQuery entry = currentEntry();
    String currentPath = (entry == null ? null : entry.getPath());

    // Both paths get a trailing separator, so "/sdcard" and "/sdcard/" compare equal. After going
    // back, the target is already the last entry, so only its sort is updated.
    String newPath = (path.endsWith(File.separator) ? path : path + File.separator);
    if (currentPath != null && !currentPath.endsWith(File.separator))
    {
      currentPath += File.separatorChar;
    }

    if (currentPath != null && currentPath.equals(newPath))
    {
      // same folder, only the sorting changes
      entry.setSortOrder(sortOrder);
      entry.setAscending(ascending);
    }
    else
    {
      entry = new FileQuery(path);

      entry.setSortOrder(sortOrder);
      entry.setAscending(ascending);

      if (TextUtils.isEmpty(entry.getPath()))
      {
        // The root entry's nav button reads "Home".
        entry.setName("Home");
      }

      history.add(entry);

      // The first folder below the root (history size 2) shows its full path on its button, and
      // deeper folders show only their name. navigate is never true here.
      addNavButton(entry, (history.size() == 2 ? true : navigate));
    }


    ListView view = listView;

    if (view != null)
    {
      FileListAdapter adapter;

      if (view instanceof ListView)
      {
        adapter = (FileListAdapter) ((ListView) view).getAdapter();
      }
      else
      {
        adapter = null;
      }

      if (adapter != null)
      {
        entry = currentEntry();

        if (view != null && entry != null)
        {
          entry.getSelectedIndex();
        }

        adapter.setFiles(files, path, sortOrder, ascending);
      }
    }
  }

  /**
   * Last history entry, or null before any folder has been shown.
   */
  protected FileQuery currentEntry()
  {
    if (history.size() > 0)
    {
      return (FileQuery) history.get(history.size() - 1);
    }

    return null;
  }

  /**
   * Stores the resource string as the title. It reaches the view only when onStart runs.
   */
  public FileListDialog setTitleRes(int textResId)
  {
    Resources resources = getContext().getResources();
    String text = resources.getString(textResId);

    title = TextUtil.nonNullOrDefault(text, "", true);

    return this;
  }

  public FileListDialog setPositiveListener(OnClickListener listener)
  {
    positiveListener = listener;

    return this;
  }

  /**
   * Zero-length array used to type toArray results and returned in place of a null listFiles
   * result.
   */
  static final File[] EMPTY_FILES = new File[0];

  public FileListDialog enableCancel(boolean enable)
  {
    setCancelable(enable);

    return this;
  }

  /**
   * Removes count nav buttons from start and schedules a nav-bar refresh. The caller trims history
   * itself.
   */
  protected void removeNavViews(int start, int count)
  {
    dirLayout.removeViews(start, count);

    refreshNav();
  }

  /**
   * Does nothing for a null or empty path, and progress may be null. On API 11 and later the task
   * goes to the thread pool executor, because plain execute runs tasks one at a time there.
   */
  @SuppressLint("NewApi")
  public void createFile(String path, Dialog progress)
  {
    if (path == null || path.isEmpty())
    {
      return;
    }

    CreateFileTask task = new CreateFileTask(FileListDialog.this);

    if (Build.VERSION.SDK_INT < 11)
    {
      task.execute(path, progress);
    }
    else
    {
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path, progress);
    }
  }

  /**
   * Starts a FileListSortTask with the path, sort order and direction, using the same executor
   * choice as createFile. Callers pass a history entry's saved sort so that folder keeps its
   * order.
   */
  @SuppressLint("NewApi")
  protected void loadFolder(String path, SortOrder sortOrder, boolean ascending)
  {
    FileListSortTask task = new FileListSortTask(FileListDialog.this);

    if (Build.VERSION.SDK_INT < 11)
    {
      task.execute(path, sortOrder, ascending);
    }
    else
    {
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path, sortOrder, ascending);
    }
  }

  /**
   * Does nothing when files is null. The page flip has to come before showDirectory, because the
   * flip reassigns listView and the new files belong on the page coming into view.
   */
  protected void showFiles(String path, File[] files, SortOrder sortOrder, boolean ascending)
  {
    if (files != null)
    {
      FileQuery entry = currentEntry();

      if (entry != null)
      {
        String oldPath = entry.getPath();
        String curPath = TextUtil.nonNullOrDefault(path, "", true);

        // Trailing separators make the prefix test compare whole folder names. For example, old
        // "/sdcard/A/" starts with new "/sdcard/", so moving up slides backwards.
        if (!oldPath.isEmpty() && !oldPath.endsWith(File.separator))
        {
          oldPath += File.separatorChar;
        }

        if (!curPath.isEmpty() && !curPath.endsWith(File.separator))
        {
          curPath += File.separatorChar;
        }

        // An empty new path is a prefix of every old path, so returning to the root list slides
        // backwards unless the root is already shown.
        if (oldPath.startsWith(curPath))
        {
          // going up to a parent folder animates backwards, the same folder not at all
          if (oldPath.length() > curPath.length())
          {
            showPreviousPage();
          }
        }
        else
        {
          showNextPage();
        }
      }
      else
      {
        showNextPage();
      }

      showDirectory(path, files, sortOrder, ascending);

      // OK is visible only when a real folder is current. On the root list it is INVISIBLE, so it
      // keeps its space in the layout.
      if (okButton != null && !hideOkButton)
      {
        entry = currentEntry();

        if (entry != null && !entry.getPath().isEmpty())
        {
          okButton.setVisibility(View.VISIBLE);
        }
        else
        {
          okButton.setVisibility(View.INVISIBLE);
        }
      }
    }
  }

  /**
   * Appends a clickable button to the nav bar, tagged with its FileQuery so navListener can tell
   * which entry was clicked. The label is the full path or the name, followed by ">". The new
   * button uses getNavTextStyle, and the button before it is set back to the normal style.
   */
  protected void addNavButton(FileQuery path, boolean fullPath)
  {
    if (dirLayout != null && path != null)
    {
      String navId = (fullPath ? path.getPath() : path.getName()) + ">";

      View.OnClickListener listener = navListener;

      Resources resources = getContext().getResources();

      DisplayMetrics metrics = resources.getDisplayMetrics();

      // Build the textview with the button drawable showing the current folder

      // guard against a zero density
      if (0.0f == metrics.density)
      {
        metrics.density = 1.0f;
      }

      String text = TextUtil.nonNullOrDefault(navId, "", false);

      TextView view = new TextView(getContext());

      LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);

      final int margin = 0;

      layoutParams.setMargins(margin, margin, margin, margin);
      view.setLayoutParams(layoutParams);

      int textStyle = getNavTextStyle();
      view.setTextAppearance(getContext(), textStyle);

      view.setClickable(true);

      view.setGravity(Gravity.CENTER);

      view.setBackgroundResource(R.drawable.navbtn_selector);

      // Short labels get more left padding. "Home>" has five characters, so it gets 5 dp, which is
      // 10 pixels at density 2.0. A four-character label would get 10 dp.
      int extra = (text.length() < 5 ? 10 : 5);
      view.setPadding((int) (extra * metrics.density), 0, 0, 0);

      view.setTextSize(15);

      view.setText(text);
      view.setTag(path);

      if (listener != null)
      {
        view.setOnClickListener(listener);
      }

      dirLayout.addView(view);

      refreshNav();

      int count = dirLayout.getChildCount();

      if (count > 1)
      {
        TextView tv = (TextView) dirLayout.getChildAt(count - 2);

        if (tv != null)
        {
          tv.setTextAppearance(getContext(), R.style.navbar_normal_text);
        }
      }
    }
  }

  /**
   * Returns the entries to show for path and never returns null. A null or empty path lists the
   * root: saved storage locations for the current user or, when there are none, the device storage
   * entries that exist on disk. labels and childCounts are cleared first and refilled here, so
   * they describe the latest listing.
   */
  protected File[] listEntries(String path, boolean dirsOnly, SortOrder sortOrder, boolean ascending)
  {
    if (path == null)
    {
      path = "";
    }

    labels.clear();
    childCounts.clear();

    File[] files = null;

    if (path.isEmpty())
    {
      List ids = new LinkedList();
      List list = new LinkedList();

      StorageLocations.getInstance().listIds(ids, AppPrefs.getInstance().getUserId(), true, false);

      if (ids.size() > 0)
      {
        FileInfo location = StorageLocations.getInstance().newRecord();

        for (Iterator i = ids.iterator(); i.hasNext();)
        {
          Integer id = (Integer) i.next();

          if (id != null)
          {
            if (ResultCode.MRET_SUCCESS == StorageLocations.getInstance().load(id.intValue(), location))
            {
              // Only locations with an empty path are used, and their name is taken as the folder
              // path.
              String locPath = location.getPath();

              if (locPath != null && locPath.isEmpty())
              {
                File file = new File(location.getName());

                if (list.add(file))
                {
                  // Label comes from the note through TextUtil.defaultIfEmpty. The other argument
                  // is the bookmark name when flagsHigh is 0, and an empty string otherwise.
                  String label = TextUtil.defaultIfEmpty(location.getNote(),
                      location.getFlagsHigh() == 0
                          ? StorageLocations.getBookmarkName(getContext(), location.getFileId())
                          : "");

                  labels.put(file.getPath(), label);

                  if (file.isDirectory())
                  {
                    String[] childs = file.list();

                    if (childs != null)
                    {
                      childCounts.put(file.getName(), childs.length);
                    }
                  }
                }
              }
            }
          }
        }
      }
      else
      {
        Resources res = getContext().getResources();

        String path2 = null;

        BookmarkEntry items[] = StorageLocations.getStorageEntries();

        for (int i = 0; i < items.length; ++i)
        {
          File file = null;

          // Uses storagePath when that path exists, otherwise displayPath, and skips the entry
          // when neither exists. path2 keeps the path that was used and becomes the label when
          // there is no label resource.
          if (items[i].storagePath != null && !items[i].storagePath.isEmpty())
          {
            file = new File(items[i].storagePath);

            if (file.exists())
            {
              path2 = items[i].storagePath;
            }
            else
            {
              file = null;
            }
          }

          if (file == null)
          {
            if (items[i].displayPath != null && !items[i].displayPath.isEmpty())
            {
              file = new File(items[i].displayPath);

              if (file.exists())
              {
                path2 = items[i].displayPath;
              }
              else
              {
                file = null;
              }
            }
          }

          if (file != null)
          {
            String name;

            if (items[i].labelResId != 0)
            {
              name = TextUtil.nonNullOrDefault(res.getString(items[i].labelResId), path2, false);
            }
            else
            {
              name = path2;
            }

            if (list.add(file))
            {
              labels.put(file.getPath(), name);

              if (file.isDirectory())
              {
                String[] childs = file.list();

                if (childs != null)
                {
                  childCounts.put(file.getName(), childs.length);
                }
              }
            }
          }
        }
      }

      files = (File[]) list.toArray(EMPTY_FILES);
    }
    else
    {
      // listFiles returns null when the path is not a directory or an I/O error occurs. That case
      // becomes an empty array.
      if (dirsOnly)
        files = new File(path).listFiles(directoryFilter);
      else
        files = new File(path).listFiles();

      if (files == null)
      {
        files = EMPTY_FILES;
      }

      if (files != null)
      {
        for (int i = 0, l = files.length; i < l; ++i)
        {
          final File file = files[i];

          // Counting children costs one extra directory listing for each subfolder shown.
          if (file != null && file.isDirectory())
          {
            String[] childs = file.list();

            if (childs != null)
            {
              childCounts.put(file.getName(), childs.length);
            }
          }
        }
      }
    }

    return files;
  }

  public FileListDialog setDirsOnly(boolean dirsOnly)
  {
    this.dirsOnly = dirsOnly;

    return this;
  }

  /**
   * Shown while a CreateFileTask runs. isProgressShowing makes the back key and the nav back
   * button do nothing meanwhile.
   */
  protected void showProgress()
  {
    if (progress != null)
    {
      progress.setVisibility(View.VISIBLE);
    }
  }

  protected void hideProgress()
  {
    if (progress != null)
    {
      progress.setVisibility(View.GONE);
    }
  }

  protected boolean isProgressShowing()
  {
    return (progress != null && progress.getVisibility() == View.VISIBLE);
  }

  /**
   * Needs switcher and adapter from onCreate, and does nothing without them. It takes the page not
   * on screen, makes its list visible, points listView at it, attaches the adapter, and slides
   * forward right to left.
   */
  void showNextPage()
  {
    if (switcher != null && adapter != null)
    {
      switcher.setInAnimation(slideInRight);
      switcher.setOutAnimation(slideOutLeft);

      View view = switcher.getNextView();

      if (view != null)
      {
        listView = ((ListView) view.findViewById(R.id.sflfilelistdlg_list));

        if (listView != null)
        {
          if (listView.getVisibility() != View.VISIBLE)
          {
            listView.setVisibility(View.VISIBLE);
          }
        }

        adapter.attach(listView);

        switcher.showNext();
      }
    }
  }

  /**
   * Like showNextPage, but slides left to right and calls showPrevious. With the switcher's two
   * pages, both calls reach the same other page, so only the slide direction differs.
   */
  void showPreviousPage()
  {
    if (switcher != null && adapter != null)
    {
      switcher.setInAnimation(slideInLeft);
      switcher.setOutAnimation(slideOutRight);

      View view = switcher.getNextView();

      if (view != null)
      {
        listView = ((ListView) view.findViewById(R.id.sflfilelistdlg_list));

        if (listView != null)
        {
          if (listView.getVisibility() != View.VISIBLE)
          {
            listView.setVisibility(View.VISIBLE);
          }
        }

        adapter.attach(listView);

        switcher.showPrevious();
      }
    }
  }

  protected int getNavTextStyle()
  {
    return R.style.navbar_current_text;
  }

  /**
   * Posts the nav-bar task so it runs on a later pass of the UI thread's message loop. Before
   * onCreate the handler is null and nothing is posted.
   */
  protected void refreshNav()
  {
    if (handler != null)
    {
      handler.post(refreshRunnable);
    }
  }

  /**
   * Needs dirLayout, which is set in onCreate.
   */
  protected void clearNav()
  {
    dirLayout.removeAllViews();
  }

  protected int getNavCount()
  {
    return dirLayout.getChildCount();
  }

  /**
   * Returns false only on the root list (fewer than two entries), so the caller can dismiss.
   * Otherwise it loads the entry before the current one with its saved sort. showDirectory then
   * drops the current entry, whose path is no longer a prefix, and only updates the sort of the
   * earlier entry.
   */
  protected boolean navigateBack()
  {
    if (history.size() < 2)
    {
      return false;
    }

    final FileQuery prevItem = (FileQuery) history.get(history.size() - 2);

    if (prevItem == null)
    {
      return true;
    }

    loadFolder(prevItem.getPath(), prevItem.getSortOrder(), prevItem.isAscending());

    return true;
  }

  /**
   * Opens a PathInputDialog based on the current folder, after giving createFolderListener that
   * dialog to use as its left-button handler. Returns false and shows nothing on the root list or
   * when there is no context.
   */
  protected boolean showCreateFolderDialog()
  {
    boolean canCreate = false;

    String basePath = "";

    Context context = getContext();

    if (context != null)
    {
      if (currentEntry() != null)
      {
        basePath = currentEntry().getPath();
      }

      if (basePath != null && !basePath.isEmpty())
      {
        Resources resources = context.getResources();

        PathInputDialog dialog = new PathInputDialog(context);

        createFolderListener.setItem(dialog);

        dialog.setTitleText(resources.getString(R.string.createfolder)).setBasePath(basePath)
            .setLeftClickListener(createFolderListener).show();

        canCreate = true;
      }
    }

    return canCreate;
  }

  /**
   * Empty on the root list and before anything has been loaded.
   */
  public String getCurrentPath()
  {
    FileQuery path = currentEntry();

    return (path == null ? "" : path.getPath());
  }

  /**
   * Back steps up one folder and dismisses only on the root list.
   */
  @Override
  public void onBackPressed()
  {
    // Ignore back while an operation is in progress
    if (isProgressShowing())
    {
      return;
    }

    if (navigateBack())
    {
      return;
    }

    dismiss();
  }

  @SuppressLint("NewApi")
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Bound to the looper of the thread running onCreate (the UI thread), so refreshNav posts run
    // there.
    handler = new Handler();

    adapter = new FileListAdapter(FileListDialog.this);

    // Dim the content behind the dialog
    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    params.dimAmount = 0.5f;
    getWindow().setAttributes(params);

    setContentView(R.layout.sflfilelistdlg);

    closeButton = findViewById(R.id.sflfilelistdlg_closebtn);
    closeButton.setOnClickListener(closeClickListener);

    dirLayout = ((LinearLayout) findViewById(R.id.sflfilelistdlg_dirlayout));
    switcher = ((ViewSwitcher) findViewById(R.id.sflfilelistdlg_switcher));
    progress = findViewById(R.id.sflfilelistdlg_progress);

    progress.setVisibility(View.GONE);

    View view = findViewById(R.id.sflfilelistdlg_userbtn);

    if (view != null)
    {
      view.setOnClickListener(new NavBackClickListener(FileListDialog.this));
    }

    Button button = (Button) findViewById(R.id.sflfilelistdlg_addbtn);
    button.setOnClickListener(new CreateFolderClickListener(FileListDialog.this));

    ListView list = ((ListView) findViewById(R.id.sflfilelistdlg_list));

    final LinearLayout wrapper = (LinearLayout) findViewById(R.id.sflfilelistdlg_mainlayout);

    Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    Configuration config = getContext().getResources().getConfiguration();

    // The dialog takes 7/8 of the shorter screen side
    if (Build.VERSION.SDK_INT < 13)
    {
      if (Configuration.ORIENTATION_LANDSCAPE == config.orientation)
      {
        // Landscape takes the height as the shorter side. A 1920x1080 landscape display gives
        // 7*1080/8 = 945 pixels of width.
        wrapper.setLayoutParams(new LinearLayout.LayoutParams(((7 * display.getHeight()) / 8), LinearLayout.LayoutParams.WRAP_CONTENT));
      }
      else
      {
        wrapper.setLayoutParams(new LinearLayout.LayoutParams(((7 * display.getWidth()) / 8), LinearLayout.LayoutParams.WRAP_CONTENT));
      }
    }
    else
    {
      // Display.getSize exists from API 13 on, and older versions use getWidth and getHeight
      // instead.
      Point size = new Point();
      display.getSize(size);

      if (Configuration.ORIENTATION_LANDSCAPE == config.orientation)
      {
        wrapper.setLayoutParams(new LinearLayout.LayoutParams(((7 * size.y) / 8), LinearLayout.LayoutParams.WRAP_CONTENT));
      }
      else
      {
        wrapper.setLayoutParams(new LinearLayout.LayoutParams(((7 * size.x) / 8), LinearLayout.LayoutParams.WRAP_CONTENT));
      }
    }

    // Thumbnail cache in the app's cache directory. Its queue is stopped again in onStop.
    cache.init(getContext().getCacheDir(), 1, new ThumbnailLoader(FileListDialog.this));

    okButton = ((Button) findViewById(R.id.sflfilelistdlg_btn_ok));
    cancelButton = ((Button) findViewById(R.id.sflfilelistdlg_btn_cancel));

    // Hide switches and labels set by the caller are applied here, once per creation.
    if (hideOkButton)
    {
      okButton.setVisibility(View.GONE);
    }
    if (hideCancelButton)
    {
      cancelButton.setVisibility(View.GONE);
    }

    if (positiveText != null)
    {
      okButton.setText(positiveText);
    }

    if (negativeText != null)
    {
      cancelButton.setText(negativeText);
    }

    okButton.setOnClickListener(new OkClickListener(FileListDialog.this));
    cancelButton.setOnClickListener(new CancelClickListener(FileListDialog.this));

    // Installing this replaces any listener set earlier with setOnDismissListener. Outside dismiss
    // handling goes through the dismissListener field, which this listener calls.
    this.setOnDismissListener(new DialogDismissListener(FileListDialog.this));
  }

  /**
   * Runs each time the dialog starts, so every showing begins at the root list with the dialog's
   * default sort.
   */
  @Override
  protected void onStart()
  {
    final TextView titleText = ((TextView) findViewById(R.id.sflfilelistdlg_title));

    titleText.setText(title);

    loadFolder("", sortOrder, sortAscending);
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // Stops the image loader's queue once the dialog is no longer shown.
    cache.stopQueue();
  }

}
