/*
 * Lists the activity's local folderPath on a background thread. Each regular file that
 * FileUtils.isImageFile accepts is added to the shared SortedFileList, keyed by its formatted
 * modification time, its size and its bare name. The activity's cancel flag is checked before each
 * name. The ImageListUpdater is always posted from the finally block with the scan's result.
 */
package net.zenvalin.android.client.view;

import java.io.File;
import java.util.Calendar;

import app.archive.ResultCode;
import app.archive.TextUtil;

import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.SortedFileList;

/**
 * Scan the local storage looking for images
 */
class LocalImageScanner extends Thread {
        final SFLImageViewActivity activity;
        private String directoryPath = "";

    public LocalImageScanner(SFLImageViewActivity act) {
        activity = act;
        directoryPath = TextUtil.nonNullOrDefault(activity.folderPath, "", true);
    }

    @Override
    public void run() {
        boolean foundItems = false;
        ResultCode result = ResultCode.MRET_SUCCESS;
        try {
            // A relative path is made absolute, so "DCIM" becomes "/DCIM".
            if (!directoryPath.startsWith("/")) {
                directoryPath = "/" + directoryPath;
            }
            File folderFile = new File(directoryPath);
            if (folderFile.exists() && folderFile.isDirectory()) {
                // File.list returns null when the folder can't be read, which leaves nothing added
                // rather than failing.
                String[] listFiles = folderFile.list();
                // One Calendar is reused for every file and set to each file's modification time
                // before formatting.
                Calendar calc = Calendar.getInstance();
                if (null != listFiles) {
                    for (String name : listFiles) {
                        if (activity.isLoadCanceled()) {
                            result = ResultCode.MRET_ERR_CANCELED;
                            break;
                        }
                        String pathName = TextUtil.joinPath(directoryPath, name);
                        if (FileUtils.isImageFile(pathName)) {
                            File temp = new File(pathName);
                            if (temp.exists() && temp.isFile()) {
                                calc.setTimeInMillis(temp.lastModified());
                                // The label is the formatted date and the value is the file length
                                // in bytes; only the name, without the folder, is stored.
                                SortedFileList.getInstance().addEntry(TextUtil.formatCalendar(calc), temp.length(), name);
                                foundItems = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            activity.getUiHandler().post(new ImageListUpdater(activity, result, foundItems, true));
        }
    }
}
