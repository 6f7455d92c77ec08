/*
 * Fills the shared SortedFileList from an ImageBucketQuery over the activity's peerFolderPath,
 * prepared with the activity's sort order and direction. Each processed item is kept only if its
 * name points at an existing regular file. It is stored with its creation time, its deadline and
 * its full path. In the finally block the query is always finished and an ImageListUpdater is
 * posted without repositioning.
 */
package net.zenvalin.android.client.view;

import java.io.File;

import app.archive.ResultCode;
import app.archive.TextUtil;

import net.zenvalin.android.client.common.TransferHandler;
import net.zenvalin.android.client.common.ImageBucketQuery;
import net.zenvalin.android.client.common.SortedFileList;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.response.FileEntryResponse;

class PeerImageLoader extends Thread {
        final SFLImageViewActivity activity;
        private String folderPath = "";

    public PeerImageLoader(SFLImageViewActivity act) {
        activity = act;
        folderPath = TextUtil.nonNullOrDefault(activity.peerFolderPath, "", true);
    }

    @Override
    public void run() {
        TransferHandler listGen = null;
        ResultCode result = ResultCode.MRET_SUCCESS;
        boolean foundItems = false;
        try {
            // One entry object is reused and overwritten by each processItem call.
            FileEntryResponse entry = new DirectoryEntryResponse();
            listGen = new ImageBucketQuery(folderPath);
            if (ResultCode.MRET_SUCCESS == listGen.prepare(activity, activity.sortOrder, activity.sortAscending)) {
                // Items are visited only when prepare succeeds; otherwise the result stays
                // MRET_SUCCESS and nothing is added.
                int numItems = listGen.getCount();
                for (int i = 0; i < numItems; i++) {
                    if (activity.isLoadCanceled()) {
                        result = ResultCode.MRET_ERR_CANCELED;
                        break;
                    }
                    if (ResultCode.MRET_SUCCESS == listGen.processItem(i, entry)) {
                        String name = entry.getName();
                        File temp = new File(name);
                        if (temp.exists() && temp.isFile()) {
                            SortedFileList.getInstance().addEntry(entry.getCtime(), entry.getDeadline(), entry.getName());
                            foundItems = true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (null != listGen) {
                listGen.finish();
            }
            activity.getUiHandler().post(new ImageListUpdater(activity, result, foundItems, false));
        }
    }
}
