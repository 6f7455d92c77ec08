/*
 * Menu callback that plays the selected search result as audio through a local proxy URL. It
 * classifies the entry by its server MIME type and by the MIME type of its file extension, skips
 * directories and video, and passes audio to the activity's openMediaFile.
 */
package net.zenvalin.android.client.view;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.MediaQuality;
import net.zenvalin.android.client.common.MenuDialogItem;
import net.zenvalin.android.client.common.MenuItemCallback;
import net.zenvalin.android.client.common.ProxyUrlManager;
import net.zenvalin.android.client.common.TempFileManager;
import net.zenvalin.store.FileType;
import net.zenvalin.response.FileEntryResponse;

class PTPFSSearchPlayMusicAction implements MenuItemCallback
{
    final SFLPTPFSSearchResultActivity activity;
    
    PTPFSSearchPlayMusicAction(SFLPTPFSSearchResultActivity act)
    {
        this.activity = act;
    }
    
    @Override
    public boolean onSelected(MenuDialogItem item)
    {
        boolean doSuper = false;
        activity.dismissContextMenu();
        FileEntryResponse entry = activity.currentItem;
        
        // Directories do nothing and return false. Every other entry returns true, whether or not
        // it was played.
        if (FileType.TYPE_DIR != entry.getState())
        {
            String tmpFileName = TempFileManager.getInstance().buildTempFileName(activity.getKeywordText(), TextUtil.baseName(entry.getName()),
                    entry.getMtime(), entry.getDeadline());
            
            // The server MIME type is lowercased, but the extension-derived one is not, so the
            // startsWith checks on it are case-sensitive.
            String mimeType = TextUtil.nonNullOrDefault(entry.getMimeType(), "", true).toLowerCase();
            
            Uri uri = Uri.fromFile(new File(entry.getName()));
            String localFileExt = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            
            String localMimeType = "";
            if (null != localFileExt)
            {
                localMimeType = FileUtils.getMimeType(localFileExt);
            }
            if (localMimeType == null)
            {
                localMimeType = "";
            }
            
            String remoteName = entry.getName();
            if (mimeType.startsWith("video") || mimeType.startsWith("audio") || localMimeType.startsWith("video")
                    || localMimeType.startsWith("audio"))
            {
                // An mp3 extension overrides any video MIME type. For example, "song.mp3" reported
                // as "video/mp4" is still treated as audio.
                boolean isVideo = mimeType.startsWith("video") || localMimeType.startsWith("video");
                if (null != localFileExt)
                {
                    if (localFileExt.compareToIgnoreCase("mp3") == 0)
                    {
                        isVideo = false;
                    }
                }
                
                // Video entries are consumed without opening anything.
                if (isVideo)
                {
                    return true;
                }
                // Builds a proxy URL for the search root, keyword and remote name, with MEDIUM
                // quality. The temp file name built above links the URL and the derive file
                // resolved next.
                String devicePath = ProxyUrlManager.buildPtpUrl(activity.getSearchRoot(), activity.getKeywordText(), remoteName, tmpFileName,
                        isVideo, MediaQuality.MEDIUM, "", "", false, false);
                Uri magicUri = Uri.parse(devicePath);
                File deriveFile = ProxyUrlManager.getInstance().resolveFile(tmpFileName);
                // magicUri is passed as both the original and the magic URI.
                activity.openMediaFile(remoteName, isVideo, magicUri, magicUri, deriveFile);
            }
            doSuper = true;
        }
        return doSuper;
    }
    
}
