package net.zenvalin.android.client.view;

import java.io.Serializable;

import net.zenvalin.android.client.common.SortedFileList;
import net.zenvalin.store.SortOrder;

/**
 * Format our options for browsing, collect them together. Passed to the image viewer as
 * "IMAGEVIEWINFO": filter is the folder (or album) whose images are shown, searchText the id of
 * the device that holds it (empty for this device), folderPath its owner, and the hash names the
 * image that was tapped (updateHash).
 */
public class BrowseOptions implements Serializable {
    public String searchText = "";
    public String folderPath = "";
    public String filter = "";
    public boolean showHidden = false;
    public boolean recursive = false;
    public SortOrder sortMode = SortOrder.SortByName;
    boolean ascending = true;
    String hash = "";
    /** False when the folder is on another device. */
    public boolean isLocal = true;
    /** True when the images come from the last search results. */
    public boolean fromSearch = false;
    /** Device (upId) and owner user of a folder on another device. */
    public String deviceId = "";
    public String userId = "";

    /**
     * Replaces any earlier hash with the one encoded from label, value and path.
     */
    public void updateHash(String label, long value, String path) {
        hash = SortedFileList.encodeEntry(label, value, path);
    }
}
