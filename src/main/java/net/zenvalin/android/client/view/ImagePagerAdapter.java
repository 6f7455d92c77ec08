package net.zenvalin.android.client.view;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.SortEntry;
import net.zenvalin.android.client.common.SortedFileList;
import net.zenvalin.android.client.common.TempFileManager;
import net.zenvalin.android.client.common.TouchImageView;

/**
 * Pager adapter for image view page.
 */
class ImagePagerAdapter extends android.support.v4.view.PagerAdapter
    implements ViewPager.OnPageChangeListener {

    final SFLImageViewActivity activity;
    /**
     * Starts false, so only three fixed pages exist until onPageSelected switches to the sorted list; nothing
     * in this class sets it back to false.
     */
    private boolean useRemoteList = false;
    LayoutInflater inflater = null;
    /**
     * Views removed in destroyItem are kept here and reused by instantiateItem before
     * any new page is inflated.
     */
    ArrayList recycledViews = new ArrayList<View>();
    /**
     * Maps pager position to the page view currently attached; notifyDataSetChanged() refreshes only the positions
     * held here.
     */
    SparseArray pageViews = new SparseArray<View>();
    /**
     * Scratch entry shared by instantiateItem and notifyDataSetChanged; every decodeEntry call overwrites it, so
     * its fields are only valid until the next decode.
     */
    SortEntry pageInfo = new SortEntry();

    /**
     * Save parent reference.
     *
     * @param act current activity
     */
    ImagePagerAdapter(SFLImageViewActivity act, Context context) {
        activity = act;
        inflater = LayoutInflater.from(context);
    }

    /**
     * get page count from active list.
     *
     * @return number of pages to display
     */
    @Override
    public int getCount() {
        // Until the remote list is enabled there are three pages: the first image sits at position
        // 1, with placeholder pages on each side.
        return (useRemoteList) ? SortedFileList.getInstance().size() : 3;
    }

    /**
     * Init image page.
     *
     * @param container the containing View in which the page will be shown
     * @param position  the page position to be instantiated
     * @return Returns an Object representing the new page. This does not need to be a View, but can be some other container of the page
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String pageInfoStr = null;
        View rootView = null;
        try {
            if (recycledViews.size() > 0) {
                // Reuses the oldest removed page instead of inflating a new one.
                rootView = (View) recycledViews.remove(0);
            } else {
                // Inflated without a parent because container.addView below attaches it.
                rootView = inflater.inflate(R.layout.sflimageviewprogresspage, null);
            }
            String fileName = TextUtil.nonNullOrDefault(activity.tempPrefix, "", true);
            // Registered before it is filled, so notifyDataSetChanged can find and refresh this page later.
            pageViews.put(position, rootView);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.sflimageviewprogresspage_image);
            // In three-page mode only the middle page has an image; positions 0 and 2 keep a null
            // entry and fall through to the placeholder branch.
            if (!useRemoteList && 1 == position) {
                fileName = activity.firstImageName;
                pageInfoStr = fileName;
            } else if (useRemoteList) {
                pageInfoStr = SortedFileList.getInstance().getEntry(position);
                fileName = pageInfoStr;
            }
            View refreshBtn = rootView.findViewById(R.id.sflimageviewprogresspage_imgrefreshbtn);
            // The tag carries this page's entry string, or null for placeholder pages, so
            // refreshListener knows which image to reload.
            refreshBtn.setTag(pageInfoStr);
            refreshBtn.setOnClickListener(activity.refreshListener);
            TextView fileNameTextView = (TextView) rootView.findViewById(R.id.sflimageviewprogresspage_filename);
            boolean showProgress = false;
            if (null != pageInfoStr && !fileName.isEmpty()) {
                SortedFileList.decodeEntry(fileName, pageInfo);
                if (!pageInfo.label.isEmpty()) {
                    fileNameTextView.setText(pageInfo.label);
                    // If loadImage returns false, a transparent image and the progress view stand
                    // in until the page is refreshed.
                    if (!activity.imageLoader.requestLoad(activity.tempPrefix,
                        activity.serverName, TextUtil.joinPath(activity.folderPath, pageInfo.label),
                        pageInfo.key, pageInfo.value, false, imageView)) {
                        imageView.setImageResource(R.drawable.transparent);
                        showProgress = true;
                    }
                } else {
                    fileNameTextView.setText("");
                    imageView.setImageResource(R.drawable.noimage);
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                }
            } else if (useRemoteList) {
                fileNameTextView.setText("");
                imageView.setImageResource(R.drawable.noimage);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
            } else {
                imageView.setImageResource(R.drawable.transparent);
                showProgress = true;
            }
            rootView.findViewById(R.id.sflimageviewprogresspage_progress).setVisibility(showProgress ? View.VISIBLE : View.GONE);
            container.addView(rootView);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            if (null != rootView && null == rootView.getParent()) {
                container.addView(rootView);
            }
        }
        // If inflation itself failed, an empty View is returned so the pager still gets a non-null
        // object.
        return (null != rootView) ? rootView : new View(activity);
    }

    /**
     * Unused page scroll callback.
     *
     * @param arg0
     * @param arg1
     * @param arg2
     */
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Remove image page.
     *
     * @param container the containing View from which the page will be removed.
     * @param position  the page position to be removed.
     * @param view      the same object that was returned by instantiateItem.
     */
    @Override
    public void destroyItem(View container, int position, Object view) {
        // Detaches the page, releases a TouchImageView's image, drops the position mapping and
        // keeps the view for reuse.
        if (null != view && view instanceof View) {
            ((ViewPager) container).removeView((View) view);
            ImageView imageView = (ImageView) ((View) view).findViewById(R.id.sflimageviewprogresspage_image);
            if (imageView instanceof TouchImageView) {
                ((TouchImageView) imageView).recycle();
            }
            pageViews.remove(position);
            recycledViews.add((View) view);
        }
    }

    /**
     * Test for the same object.
     *
     * @param arg0 the view pager to test
     * @param arg1 the object to test
     * @return true if the objects are equal
     */
    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // Pages are the views themselves, so identity is the right test.
        return arg0 == arg1;
    }

    /**
     * Unused page change callback.
     *
     * @param arg0
     */
    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    /**
     * Refresh all page contents.
     */
    @Override
    public void notifyDataSetChanged() {
        String folderPath = activity.tempPrefix;
        // Walks only attached pages; keyAt gives the pager position, not the loop index.
        for (int pageIndex = 0; pageIndex < pageViews.size(); ++pageIndex) {
            String pageInfoStr = null;
            int key = pageViews.keyAt(pageIndex);
            if (useRemoteList) {
                pageInfoStr = SortedFileList.getInstance().getEntry(key);
            } else if (1 == key) {
                pageInfoStr = activity.firstImageName;
            }
            if (null == pageInfoStr || pageInfoStr.isEmpty()) {
                continue;
            }

            SortedFileList.decodeEntry(pageInfoStr, pageInfo);
            if (pageInfo.label.isEmpty()) {
                continue;
            }

            View currentPage = (View) pageViews.get(key);
            if (null == currentPage) {
                continue;
            }
            TextView fileNameTextView = (TextView) currentPage.findViewById(R.id.sflimageviewprogresspage_filename);
            if (null != fileNameTextView) {
                fileNameTextView.setText(pageInfo.label);
            }
            ImageView imageView = (ImageView) currentPage.findViewById(R.id.sflimageviewprogresspage_image);
            if (null == imageView) {
                continue;
            }
            String serverName = activity.serverName;
            String fileKey = pageInfo.key;
            long fileSum = pageInfo.value;
            // Cached file name is built from folder, base name, key and checksum, so a changed
            // checksum points to a different file.
            final File tempFile = AppPrefs.getInstance().getTempFile(activity, TempFileManager.getInstance().buildTempFileName(
                folderPath, TextUtil.baseName(pageInfo.label), fileKey, fileSum));
            boolean showImage = false;
            View progressLayout = currentPage.findViewById(R.id.sflimageviewprogresspage_progress);
            if (null != folderPath && !folderPath.isEmpty()) {
                // A cached file that displays ends this page's refresh; a failure falls through to
                // the blocked checks and the loader.
                if (tempFile.exists()) {
                    if (!activity.showCachedImage(tempFile, imageView)) {
                        showImage = false;
                    } else {
                        progressLayout.setVisibility(View.GONE);
                        showImage = true;
                    }
                }
                if (showImage) {
                    continue;
                }

                if (activity.isBlockedFile(tempFile.getName())) {
                    imageView.setImageResource(R.drawable.noimage);
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    progressLayout.setVisibility(View.GONE);
                } else if (activity.isBlockedExtension(TextUtil.baseName(pageInfo.label))) {
                    imageView.setImageResource(R.drawable.noimage);
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    progressLayout.setVisibility(View.GONE);
                } else if (null != activity.imageLoader && activity.imageLoader.requestLoad(
                    folderPath, serverName,
                    TextUtil.joinPath(activity.folderPath, pageInfo.label), fileKey, fileSum, true, imageView)) {
                    progressLayout.setVisibility(View.GONE);
                } else if (null != activity.imageLoader) {
                    progressLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // Without a device id (an image on this device) the cached file is loaded directly by URI.
                if (tempFile.exists()) {
                    try {
                        imageView.setImageURI(Uri.fromFile(tempFile));
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        progressLayout.setVisibility(View.GONE);
                        showImage = true;
                    } catch (Exception e) {
                        showImage = false;
                    } catch (OutOfMemoryError e) {
                        showImage = false;
                        e.printStackTrace();
                    }
                    // Only files over 1024 bytes that failed to display are passed to
                    // markOversized.
                    if (!showImage && tempFile.length() > 1024) {
                        activity.markOversized(tempFile.getName());
                    }
                }
                if (showImage) {
                    continue;
                }

                if (activity.isBlockedFile(tempFile.getName())) {
                    imageView.setImageResource(R.drawable.noimage);
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                    progressLayout.setVisibility(View.GONE);
                } else if (null != activity.imageLoader && activity.imageLoader.requestLoad(
                    folderPath, serverName,
                    TextUtil.joinPath(activity.folderPath, pageInfo.label), fileKey, fileSum,
                    false, imageView)) {
                    progressLayout.setVisibility(View.GONE);
                } else if (null != activity.imageLoader) {
                    progressLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        super.notifyDataSetChanged();
    }

    /**
     * On the first change with a value other than 1, switch from the initial three
     * pages to the full sorted file list, or reload it when it no longer matches
     * the current folder.
     *
     * @param state the reported value
     */
    @Override
    public void onPageSelected(int state) {
        // Acts only while in three-page mode, and a value of 1 is ignored.
        if (!useRemoteList && 1 != state) {
            // The sorted list is reused only if it was built for this folder path and root dir,
            // and the activity is neither destroyed nor paused.
            if (!activity.destroyed && !activity.isPaused()
                && activity.tempPrefix.equals(SortedFileList.getInstance().getNameFilter())
                && activity.folderPath.equals(SortedFileList.getInstance().getTypeFilter())) {
                // Re-sorts only when the direction or sort type differs; a null sortAscending
                // sorts by type alone.
                if ((null != activity.sortAscending
                    && activity.sortAscending.booleanValue() != SortedFileList.getInstance().isAscending())
                    || activity.sortOrder != SortedFileList.getInstance().getSortType()) {
                    if (null != activity.sortAscending) {
                        SortedFileList.getInstance().setSort(activity.sortOrder,
                            activity.sortAscending.booleanValue(), true);
                    } else {
                        SortedFileList.getInstance().setSortType(activity.sortOrder);
                    }
                }
                // Size and current page are read before switching, because enableRemoteList
                // changes the page count.
                int listSize = SortedFileList.getInstance().size();
                int curPosition = activity.viewPager.getCurrentItem();
                SortEntry entry = new SortEntry();
                activity.pagerAdapter.enableRemoteList();
                activity.pagerAdapter.notifyDataSetChanged();
                SortedFileList.decodeEntry(activity.firstImageName, entry);
                String firstImageLabel = TextUtil.nonNullOrDefault(entry.label, "", true);
                // Locates the first image in the sorted list and keeps the user's offset from it.
                // Example: image at index 5 of 10, page 2 goes to 6, page 0 to 4, page 1 to 5; at
                // index 0, page 0 stays 0.
                for (int itemIndex = 0; itemIndex < listSize; ++itemIndex) {
                    SortedFileList.getInstance().readEntry(itemIndex, entry);
                    if (firstImageLabel.equals(TextUtil.nonNullOrDefault(entry.label, "", true))) {
                        int newPos = itemIndex;
                        if (1 < curPosition) {
                            if (itemIndex + 1 < listSize) {
                                newPos = itemIndex + 1;
                            }
                        } else if (curPosition < 1) {
                            if (itemIndex > 0) {
                                newPos = itemIndex - 1;
                            }
                        }
                        // If the first image is not found, the current position is left unchanged.
                        activity.viewPager.setCurrentItem(newPos, false);
                        break;
                    }
                }
            } else {
                // A stale list is cleared and the three pages are refreshed before the folder is
                // reloaded.
                SortedFileList.getInstance().clear();
                notifyDataSetChanged();
                activity.reloadPages(activity.tempPrefix, activity.serverName);
            }
        }
    }

    /**
     * One-way switch to the sorted file list.
     */
    public void enableRemoteList() {
        useRemoteList = true;
    }

}
