/*
 * Runs on the main thread after a loader has filled the shared SortedFileList. It hides the
 * progress indicator and, if asked, reapplies the activity's filters and sort and moves the pager
 * back to the image named by currentEntry. It then refreshes the images, records that the list
 * changed and, for a failing result code, shows a matching alert. When the result is null, only
 * the progress indicator is hidden.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import app.archive.ResultCode;
import app.archive.TextUtil;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.SortEntry;
import net.zenvalin.android.client.common.SortedFileList;

/**
 * this class will execute on the main thread to update the UI once the list has been populated
 */
class ImageListUpdater implements Runnable {
    final SFLImageViewActivity activity;
    ResultCode result = null;
    boolean reposition = false;
    boolean notifyOnFailure = true;
    
    ImageListUpdater(SFLImageViewActivity act, ResultCode code, boolean reposition, boolean notify) {
        activity = act;
        result = code;
        this.reposition = reposition;
        notifyOnFailure = notify;
    }
    
    @Override
    public void run() {
        Resources res = activity.getResources();
        activity.dismissProgress();
        if (null != result) {
            if (reposition) {
                // The size is read before the filters and sort are reapplied, and it bounds the
                // search for the current entry.
                int numLen = SortedFileList.getInstance().size();
                int curPos = activity.viewPager.getCurrentItem();
                SortedFileList.getInstance().setFilters(activity.tempPrefix, activity.folderPath);
                SortedFileList.getInstance().setSort(activity.sortOrder, activity.sortAscending, true);
                SortEntry entry = new SortEntry();
                activity.imageCache.clear();
                activity.imageCache.reset();
                SortedFileList.decodeEntry(activity.currentEntry, entry);
                String parentName = TextUtil.nonNullOrDefault(entry.label, "", true);
                // Finds the first entry whose label matches the decoded current entry's label,
                // then shifts the index by the pager's previous position. Above 1 it moves one
                // forward, at 0 one back, and at 1 it stays. For example, a match at index 5 with
                // the pager at 0 lands on 4; with the pager at 3 it lands on 6 if at least 7
                // entries exist.
                for (int i=0; i<numLen; i++) {
                    SortedFileList.getInstance().readEntry(i, entry);
                    String newName = TextUtil.nonNullOrDefault(entry.label, "", true);
                    if (parentName.equals(newName)) {
                        if (1 < curPos) {
                            if (i+1<numLen) {
                                i++;
                            }
                        } else if (curPos < 1) {
                            if (i > 0) {
                                i--;
                            }
                        }
                        activity.viewPager.setCurrentItem(i, false);
                        break;
                    }
                }
            }
            activity.refreshImages();
            if (ResultCode.MRET_SUCCESS == result) {
                // On success the list is marked changed only when the activity tracks changes; any
                // failure always marks it.
                if (activity.trackChanges) {
                    activity.listChanged = true;
                }
            } else {
                activity.listChanged = true;
                // A cancellation gets a notice, a missing peer gets a not-connected failure, and
                // every other code gets a generic load failure.
                if (ResultCode.MRET_ERR_CANCELED == result) {
                    activity.showAlert(res.getString(R.string.notify), res.getString(R.string.imagelist_cancel_msg), 0, true);
                } else if (ResultCode.MRET_ERR_PEER_NOT_FOUND == result) {
                    activity.showAlert(res.getString(R.string.status_fail), res.getString(R.string.device_notconnected_msg), 0, true);
                } else {
                    activity.showAlert(res.getString(R.string.status_fail), res.getString(R.string.imagelist_fail_msg), 0, true);
                }
            }
        }
    }
}
