package net.zenvalin.android.client.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import app.archive.ResultCode;
import app.archive.TextUtil;
import app.archive.TransferListener;
import net.zenvalin.android.clnt.R;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;
import net.zenvalin.store.LongHolder;
import net.zenvalin.store.ResultHolder;
import net.zenvalin.store.StringHolder;

/**
 * Static file helpers: type checks by extension, MIME types, type icons, comparators, storage
 * access (plain files and, for removable storage, the Storage Access Framework), delete, copy,
 * rename, size and walk, and the intents that open and share files.
 */
public final class FileUtils
{
    /** The marker a directory entry carries as its position when it is the chosen folder. */
    static final int CHOSEN_MARKER = 1073741883;

    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    static
    {
        String[][] table = {
                // audio
                {"mp3", "audio/mpeg"}, {"wav", "audio/x-wav"}, {"ogg", "audio/ogg"}, {"oga", "audio/ogg"},
                {"m4a", "audio/mp4"}, {"aac", "audio/aac"}, {"flac", "audio/flac"}, {"wma", "audio/x-ms-wma"},
                {"mid", "audio/midi"}, {"midi", "audio/midi"}, {"amr", "audio/amr"}, {"3ga", "audio/3gpp"},
                {"opus", "audio/ogg"},
                // video
                {"mp4", "video/mp4"}, {"m4v", "video/mp4"}, {"3gp", "video/3gpp"}, {"3g2", "video/3gpp2"},
                {"avi", "video/x-msvideo"}, {"mkv", "video/x-matroska"}, {"webm", "video/webm"},
                {"wmv", "video/x-ms-wmv"}, {"asf", "video/x-ms-asf"}, {"flv", "video/x-flv"},
                {"mov", "video/quicktime"}, {"mpg", "video/mpeg"}, {"mpeg", "video/mpeg"}, {"ts", "video/mp2t"},
                {"k3g", "video/k3g"}, {"skm", "video/skm"},
                // image
                {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
                {"bmp", "image/bmp"}, {"webp", "image/webp"}, {"wbmp", "image/vnd.wap.wbmp"},
                {"heic", "image/heic"}, {"heif", "image/heif"},
                // documents and others
                {"txt", "text/plain"}, {"htm", "text/html"}, {"html", "text/html"}, {"xml", "text/xml"},
                {"csv", "text/csv"}, {"pdf", "application/pdf"}, {"doc", "application/msword"},
                {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {"xls", "application/vnd.ms-excel"},
                {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {"ppt", "application/vnd.ms-powerpoint"},
                {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
                {"hwp", "application/x-hwp"}, {"rtf", "application/rtf"},
                {"zip", "application/zip"}, {"rar", "application/x-rar-compressed"},
                {"7z", "application/x-7z-compressed"}, {"gz", "application/gzip"}, {"tar", "application/x-tar"},
                {"apk", "application/vnd.android.package-archive"},
                {"vcf", "text/x-vcard"}, {"smi", "application/smil"}, {"srt", "application/x-subrip"},
        };
        for (String[] row : table)
        {
            MIME_TYPES.put(row[0], row[1]);
        }
    }

    private FileUtils()
    {
    }

    //--------------------------------------------------------------------------------
    // names and types

    /** The text after the last dot of the name, or "" when there is none (see TextUtil). */
    public static String getFileExtension(String path)
    {
        if (path == null)
        {
            return "";
        }
        return TextUtil.fileExtension(TextUtil.baseName(path));
    }

    /**
     * The MIME type of an extension (without the dot, any case), or null when it is unknown.
     */
    public static String getMimeType(String extension)
    {
        if (extension == null || extension.isEmpty())
        {
            return null;
        }
        String ext = extension.toLowerCase(Locale.US);
        if (ext.startsWith("."))
        {
            ext = ext.substring(1);
        }
        String mime = MIME_TYPES.get(ext);
        if (mime == null)
        {
            try
            {
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
            catch (Exception e)
            {
                mime = null;
            }
        }
        return mime;
    }

    private static String mimeOfName(String name)
    {
        return getMimeType(getFileExtension(name));
    }

    public static boolean isAudioFile(String name)
    {
        String mime = mimeOfName(name);
        return mime != null && mime.startsWith("audio/");
    }

    public static boolean isVideoFile(String name)
    {
        String mime = mimeOfName(name);
        return mime != null && mime.startsWith("video/");
    }

    public static boolean isImageFile(String name)
    {
        String mime = mimeOfName(name);
        return mime != null && mime.startsWith("image/");
    }

    /** Audio, video or image. */
    public static boolean isMediaFile(String name)
    {
        return isAudioFile(name) || isVideoFile(name) || isImageFile(name);
    }

    /**
     * The third kind of file, after audio and video, for which the lists request a thumbnail:
     * pictures, whose full data is too large to show as a list icon.
     */
    public static boolean isLargeVolume(String name)
    {
        return isImageFile(name);
    }

    /**
     * The type icon of an entry.
     *
     * @param type     directory or file (null counts as a file)
     * @param mime     the entry's MIME type, may be empty; the extension decides when it is
     * @param streamed the file is a streaming copy
     * @param counter  for a directory, its position mark: the chosen-folder marker, a bookmark id
     *                 above 0, or 0
     * @param synced   the entry is shared
     * @param path     a file name or path, or just its extension
     */
    public static int getFileIconRes(FileType type, String mime, boolean streamed, int counter, boolean synced,
                                     String path)
    {
        if (FileType.TYPE_DIR == type)
        {
            if (CHOSEN_MARKER == counter)
            {
                return R.drawable.fileicon_folder_chosen;
            }
            if (counter > 0)
            {
                return R.drawable.fileicon_folder_bookmark;
            }
            return synced ? R.drawable.fileicon_folder_shared : R.drawable.fileicon_folder;
        }
        if (streamed)
        {
            return R.drawable.fileicon_streaming;
        }

        String ext = getFileExtension(path);
        if (ext.isEmpty() && path != null && path.indexOf('/') < 0)
        {
            ext = path;
        }
        String fileMime = (mime != null && !mime.isEmpty()) ? mime : getMimeType(ext);
        ext = ext.toLowerCase(Locale.US);
        if (fileMime != null)
        {
            fileMime = fileMime.toLowerCase(Locale.US);
            if (fileMime.startsWith("audio/"))
            {
                return R.drawable.fileicon_audio;
            }
            if (fileMime.startsWith("video/"))
            {
                return R.drawable.fileicon_video;
            }
            if (fileMime.startsWith("image/"))
            {
                return R.drawable.fileicon_image;
            }
        }
        if ("apk".equals(ext))
        {
            return R.drawable.fileicon_apk;
        }
        if ("zip".equals(ext) || "rar".equals(ext) || "7z".equals(ext) || "gz".equals(ext) || "tar".equals(ext))
        {
            return R.drawable.fileicon_archive;
        }
        if (fileMime != null && (fileMime.startsWith("text/") || "pdf".equals(ext) || "doc".equals(ext)
                || "docx".equals(ext) || "xls".equals(ext) || "xlsx".equals(ext) || "ppt".equals(ext)
                || "pptx".equals(ext) || "hwp".equals(ext) || "rtf".equals(ext)))
        {
            return R.drawable.fileicon_doc;
        }
        return R.drawable.fileicon_file;
    }

    //--------------------------------------------------------------------------------
    // comparators: null sorts first, directories before files; the direction flips the rest

    private static int compareNullsAndDirs(FileEntryResponse lhs, FileEntryResponse rhs)
    {
        if (lhs == null || rhs == null)
        {
            return (lhs == null ? 0 : 1) - (rhs == null ? 0 : 1);
        }
        boolean ldir = FileType.TYPE_DIR == lhs.getState();
        boolean rdir = FileType.TYPE_DIR == rhs.getState();
        if (ldir != rdir)
        {
            return ldir ? -1 : 1;
        }
        return 0;
    }

    private static int compareText(String lhs, String rhs)
    {
        String l = (lhs == null) ? "" : lhs;
        String r = (rhs == null) ? "" : rhs;
        int result = l.compareToIgnoreCase(r);
        return (result != 0) ? result : l.compareTo(r);
    }

    private static int directed(int result, boolean ascending)
    {
        return ascending ? result : -result;
    }

    private static String displayName(FileEntryResponse item)
    {
        return TextUtil.baseName(item.getName());
    }

    public static int compareItemsByName(FileEntryResponse lhs, FileEntryResponse rhs, boolean ascending)
    {
        int result = compareNullsAndDirs(lhs, rhs);
        if (result != 0 || lhs == null || rhs == null)
        {
            return result;
        }
        return directed(compareText(displayName(lhs), displayName(rhs)), ascending);
    }

    public static int compareItemsBySize(FileEntryResponse lhs, FileEntryResponse rhs, boolean ascending)
    {
        int result = compareNullsAndDirs(lhs, rhs);
        if (result != 0 || lhs == null || rhs == null)
        {
            return result;
        }
        result = Long.compare(lhs.getDeadline(), rhs.getDeadline());
        if (result == 0)
        {
            result = compareText(displayName(lhs), displayName(rhs));
        }
        return directed(result, ascending);
    }

    public static int compareItemsByExtension(FileEntryResponse lhs, FileEntryResponse rhs, boolean ascending)
    {
        int result = compareNullsAndDirs(lhs, rhs);
        if (result != 0 || lhs == null || rhs == null)
        {
            return result;
        }
        result = compareText(getFileExtension(lhs.getName()), getFileExtension(rhs.getName()));
        if (result == 0)
        {
            result = compareText(displayName(lhs), displayName(rhs));
        }
        return directed(result, ascending);
    }

    /** By modified time (the "yyyyMMddHHmmss" text), then by name. */
    public static int compareItemsByModifiedTime(FileEntryResponse lhs, FileEntryResponse rhs, boolean ascending)
    {
        int result = compareNullsAndDirs(lhs, rhs);
        if (result != 0 || lhs == null || rhs == null)
        {
            return result;
        }
        result = compareText(lhs.getMtime(), rhs.getMtime());
        if (result == 0)
        {
            result = compareText(displayName(lhs), displayName(rhs));
        }
        return directed(result, ascending);
    }

    /** By created time (the "yyyyMMddHHmmss" text), then by name. */
    public static int compareItemsByCreatedTime(FileEntryResponse lhs, FileEntryResponse rhs, boolean ascending)
    {
        int result = compareNullsAndDirs(lhs, rhs);
        if (result != 0 || lhs == null || rhs == null)
        {
            return result;
        }
        result = compareText(lhs.getCtime(), rhs.getCtime());
        if (result == 0)
        {
            result = compareText(displayName(lhs), displayName(rhs));
        }
        return directed(result, ascending);
    }

    private static int compareFilesFirst(File lhs, File rhs)
    {
        if (lhs == null || rhs == null)
        {
            return (lhs == null ? 0 : 1) - (rhs == null ? 0 : 1);
        }
        boolean ldir = lhs.isDirectory();
        boolean rdir = rhs.isDirectory();
        if (ldir != rdir)
        {
            return ldir ? -1 : 1;
        }
        return 0;
    }

    public static int compareByName(File lhs, File rhs, boolean ascending)
    {
        int result = compareFilesFirst(lhs, rhs);
        if (result != 0 || lhs == null || rhs == null)
        {
            return result;
        }
        return directed(compareText(lhs.getName(), rhs.getName()), ascending);
    }

    public static int compareFilesBySize(File lhs, File rhs, boolean ascending)
    {
        int result = compareFilesFirst(lhs, rhs);
        if (result != 0 || lhs == null || rhs == null)
        {
            return result;
        }
        result = Long.compare(lhs.length(), rhs.length());
        if (result == 0)
        {
            result = compareText(lhs.getName(), rhs.getName());
        }
        return directed(result, ascending);
    }

    public static int compareFilesByDate(File lhs, File rhs, boolean ascending)
    {
        int result = compareFilesFirst(lhs, rhs);
        if (result != 0 || lhs == null || rhs == null)
        {
            return result;
        }
        result = Long.compare(lhs.lastModified(), rhs.lastModified());
        if (result == 0)
        {
            result = compareText(lhs.getName(), rhs.getName());
        }
        return directed(result, ascending);
    }

    public static int compareFilesByExtension(File lhs, File rhs, boolean ascending)
    {
        int result = compareFilesFirst(lhs, rhs);
        if (result != 0 || lhs == null || rhs == null)
        {
            return result;
        }
        result = compareText(getFileExtension(lhs.getName()), getFileExtension(rhs.getName()));
        if (result == 0)
        {
            result = compareText(lhs.getName(), rhs.getName());
        }
        return directed(result, ascending);
    }

    //--------------------------------------------------------------------------------
    // storage roots and the Storage Access Framework

    /**
     * The roots of the removable storage volumes (such as "/storage/1A2B-3C4D"), in the order the
     * system lists them. The primary shared storage is not among them. Empty below KitKat.
     */
    @SuppressLint("NewApi")
    public static Set<String> getAllStorageRoots(Context context)
    {
        Set<String> roots = new LinkedHashSet<String>();
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            return roots;
        }
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs == null)
        {
            return roots;
        }
        // The first entry is the primary shared storage.
        for (int i = 1; i < dirs.length; i++)
        {
            File dir = dirs[i];
            if (dir == null)
            {
                continue;
            }
            String path = dir.getAbsolutePath();
            int index = path.indexOf("/Android/data/");
            if (index > 0)
            {
                roots.add(path.substring(0, index));
            }
        }
        return roots;
    }

    /** The root among roots that the path lies in, or null. */
    private static String findRoot(Set<String> roots, String path)
    {
        if (roots == null || path == null)
        {
            return null;
        }
        for (String root : roots)
        {
            if (root != null && !root.isEmpty() && (path.equals(root) || path.startsWith(root + File.separator)))
            {
                return root;
            }
        }
        return null;
    }

    /**
     * True when the path lies on one of the given storage roots, that is outside the primary
     * storage, where plain file writes are refused and the Storage Access Framework is needed.
     */
    public static boolean isPathExcluded(Context context, Set<String> roots, String path)
    {
        if (path == null || path.isEmpty())
        {
            return false;
        }
        return findRoot(roots, new File(path).getAbsolutePath()) != null;
    }

    /** True when the file lies on removable storage (see getAllStorageRoots). */
    public static boolean isOnExternalStorage(Context context, File file)
    {
        if (context == null || file == null)
        {
            return false;
        }
        return isPathExcluded(context, getAllStorageRoots(context), file.getAbsolutePath());
    }

    /** The tree URIs this app holds a persisted write grant for, or null below Lollipop. */
    @SuppressLint("NewApi")
    public static Uri[] getPersistedUris(Context context)
    {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            return null;
        }
        List<Uri> uris = new ArrayList<Uri>();
        try
        {
            for (UriPermission perm : context.getContentResolver().getPersistedUriPermissions())
            {
                if (perm != null && perm.isWritePermission() && perm.getUri() != null)
                {
                    uris.add(perm.getUri());
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return uris.toArray(new Uri[uris.size()]);
    }

    /**
     * The path inside its volume that a tree URI grants, starting with the separator: "/" for
     * the whole volume, "/DCIM" for a folder. Null when the URI is not a tree URI.
     */
    @SuppressLint("NewApi")
    public static String getRelativePathFromUri(Uri treeUri)
    {
        if (treeUri == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return null;
        }
        String docId;
        try
        {
            docId = DocumentsContract.getTreeDocumentId(treeUri);
        }
        catch (Exception e)
        {
            return null;
        }
        if (docId == null)
        {
            return null;
        }
        int colon = docId.indexOf(':');
        String relative = (colon >= 0) ? docId.substring(colon + 1) : "";
        return File.separator + TextUtil.trimChar(relative, '/');
    }

    /** The volume a tree URI lies on (the tree document id before the colon), or null. */
    @SuppressLint("NewApi")
    private static String getVolumeIdFromUri(Uri treeUri)
    {
        try
        {
            String docId = DocumentsContract.getTreeDocumentId(treeUri);
            int colon = (docId != null) ? docId.indexOf(':') : -1;
            return (colon >= 0) ? docId.substring(0, colon) : docId;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * The document of a file on removable storage, found through a persisted tree grant for the
     * root of its volume. With create, missing folders on the way are made, and the file itself
     * as a folder (isDirectory) or as an empty file. Null when the file is not on removable
     * storage, no grant covers it, or it is missing and create is false.
     */
    @SuppressLint("NewApi")
    public static DocumentFile getDocumentFile(Context context, Uri[] treeUris, File file, boolean isDirectory,
                                               boolean create)
    {
        if (context == null || file == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return null;
        }
        String path = file.getAbsolutePath();
        String root = findRoot(getAllStorageRoots(context), path);
        if (root == null)
        {
            return null;
        }
        Uri[] uris = (treeUris != null) ? treeUris : getPersistedUris(context);
        if (uris == null)
        {
            return null;
        }
        String volume = TextUtil.baseName(root);
        DocumentFile document = null;
        for (Uri uri : uris)
        {
            if (uri == null || !File.separator.equals(getRelativePathFromUri(uri))
                    || !volume.equals(getVolumeIdFromUri(uri)))
            {
                continue;
            }
            document = DocumentFile.fromTreeUri(context, uri);
            if (document != null)
            {
                break;
            }
        }
        if (document == null)
        {
            return null;
        }

        String relative = TextUtil.trimChar(path.substring(root.length()), '/');
        if (relative.isEmpty())
        {
            return document;
        }
        String[] parts = relative.split("/");
        for (int i = 0; i < parts.length && document != null; i++)
        {
            String part = parts[i];
            if (part.isEmpty())
            {
                continue;
            }
            boolean last = (i == parts.length - 1);
            DocumentFile next = document.findFile(part);
            if (next == null)
            {
                if (!create)
                {
                    return null;
                }
                if (!last || isDirectory)
                {
                    next = document.createDirectory(part);
                }
                else
                {
                    String mime = mimeOfName(part);
                    next = document.createFile((mime != null) ? mime : "application/octet-stream", part);
                }
            }
            document = next;
        }
        return document;
    }

    /**
     * Makes sure the directory on removable storage exists (creating it through its tree grant)
     * and is writable.
     */
    public static boolean checkMediaWritable(Context context, Uri[] treeUris, File dir)
    {
        DocumentFile document = getDocumentFile(context, treeUris, dir, true, true);
        return document != null && document.isDirectory() && document.canWrite();
    }

    /** Deletes a file or folder on removable storage through its tree grant. */
    public static boolean deleteDocument(Context context, Uri[] treeUris, File file)
    {
        if (file == null)
        {
            return false;
        }
        DocumentFile document = getDocumentFile(context, treeUris, file, file.isDirectory(), false);
        return document != null && document.delete();
    }

    /**
     * The media store entry of a path, inserted when there is none yet. Writes to removable
     * storage on KitKat go through such an entry. Null when it can't be had.
     */
    public static Uri getOrInsertMediaUri(Context context, String path)
    {
        if (context == null || path == null || path.isEmpty())
        {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri filesUri = MediaStore.Files.getContentUri("external");
        Cursor cursor = null;
        try
        {
            cursor = resolver.query(filesUri, new String[]{MediaStore.Files.FileColumns._ID},
                    MediaStore.Files.FileColumns.DATA + "=?", new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst())
            {
                return Uri.withAppendedPath(filesUri, String.valueOf(cursor.getLong(0)));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        try
        {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.DATA, path);
            return resolver.insert(filesUri, values);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    //--------------------------------------------------------------------------------
    // create, rename, copy

    /**
     * Creates a directory. On removable storage it goes through the tree grants (treeUris, or the
     * persisted ones when null).
     *
     * @param withParents also create missing parent directories
     * @return MRET_SUCCESS, MRET_ERR_EXIST_ALREADY when the path exists, MRET_ERR_NO_EXIST when the
     * parent is missing and withParents is false, MRET_ERR_PERMISSION when it can't be written
     */
    public static ResultCode createDirectory(Context context, Uri[] treeUris, File dir, boolean withParents)
    {
        if (dir == null || dir.getPath().isEmpty())
        {
            return ResultCode.MRET_ERR_INVALID_PATH;
        }
        if (dir.exists())
        {
            return ResultCode.MRET_ERR_EXIST_ALREADY;
        }
        File parent = dir.getAbsoluteFile().getParentFile();
        if (!withParents && (parent == null || !parent.isDirectory()))
        {
            return ResultCode.MRET_ERR_NO_EXIST;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isOnExternalStorage(context, dir))
        {
            return checkMediaWritable(context, treeUris, dir) ? ResultCode.MRET_SUCCESS : ResultCode.MRET_ERR_PERMISSION;
        }
        boolean made = withParents ? dir.mkdirs() : dir.mkdir();
        if (made || dir.isDirectory())
        {
            return ResultCode.MRET_SUCCESS;
        }
        return ResultCode.MRET_ERR_PERMISSION;
    }

    /**
     * Renames a file or folder in place.
     *
     * @return MRET_SUCCESS, MRET_ERR_INVALID_NAME for an empty name or one with a separator,
     * MRET_ERR_NO_EXIST, MRET_ERR_EXIST_ALREADY when the new name is taken, MRET_ERR_PERMISSION
     */
    public static ResultCode renameFile(Context context, Uri[] treeUris, File file, String newName)
    {
        if (file == null)
        {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }
        if (newName == null || newName.trim().isEmpty() || newName.indexOf('/') >= 0)
        {
            return ResultCode.MRET_ERR_INVALID_NAME;
        }
        if (!file.exists())
        {
            return ResultCode.MRET_ERR_NO_EXIST;
        }
        File target = new File(file.getAbsoluteFile().getParentFile(), newName);
        if (target.exists())
        {
            return ResultCode.MRET_ERR_EXIST_ALREADY;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isOnExternalStorage(context, file))
        {
            DocumentFile document = getDocumentFile(context, treeUris, file, file.isDirectory(), false);
            return (document != null && document.renameTo(newName)) ? ResultCode.MRET_SUCCESS
                    : ResultCode.MRET_ERR_PERMISSION;
        }
        return file.renameTo(target) ? ResultCode.MRET_SUCCESS : ResultCode.MRET_ERR_PERMISSION;
    }

    /** Copies a file's content (see IoUtils.copyFile). */
    public static ResultCode copyFile(File src, File dst)
    {
        if (src == null || dst == null)
        {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }
        if (!src.isFile())
        {
            return ResultCode.MRET_ERR_SRC_NO_EXIST;
        }
        return app.archive.IoUtils.copyFile(src, dst);
    }

    /**
     * The file next to the given cache file that carries the source's own name, so the viewer
     * that opens it sees the right name and type. The cache file itself when the names are equal;
     * null without a file or a name.
     */
    public static File resolveCacheFile(Context context, File cacheFile, String sourceName)
    {
        if (cacheFile == null || sourceName == null || sourceName.isEmpty())
        {
            return null;
        }
        String name = TextUtil.baseName(sourceName);
        if (name.isEmpty())
        {
            return null;
        }
        if (name.equals(cacheFile.getName()))
        {
            return cacheFile;
        }
        return new File(cacheFile.getAbsoluteFile().getParentFile(), name);
    }

    //--------------------------------------------------------------------------------
    // walk, size, read

    /** True when the file is a symbolic link (its canonical path differs from its own). */
    public static boolean isSymbolicLink(File file)
    {
        if (file == null)
        {
            return false;
        }
        try
        {
            File parent = file.getAbsoluteFile().getParentFile();
            File inCanonicalParent = (parent == null) ? file.getAbsoluteFile()
                    : new File(parent.getCanonicalFile(), file.getName());
            return !inCanonicalParent.getCanonicalFile().equals(inCanonicalParent.getAbsoluteFile());
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Hands every file under dir (or dir itself when it is a file) to the acceptor, depth first,
     * without following symbolic links. Stops and returns false when the acceptor does.
     */
    public static boolean visitFiles(File dir, FileAcceptor acceptor)
    {
        if (dir == null || acceptor == null)
        {
            return false;
        }
        if (dir.isFile())
        {
            return acceptor.accept(dir);
        }
        File[] children = dir.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                if (child.isDirectory())
                {
                    if (!isSymbolicLink(child) && !visitFiles(child, acceptor))
                    {
                        return false;
                    }
                }
                else if (!acceptor.accept(child))
                {
                    return false;
                }
            }
        }
        return true;
    }

    private static long sizeOf(File file)
    {
        if (file.isFile())
        {
            return file.length();
        }
        long total = 0L;
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                if (child.isDirectory() && isSymbolicLink(child))
                {
                    continue;
                }
                total += sizeOf(child);
            }
        }
        return total;
    }

    /** Puts the size of the file, or of everything under the folder, in sizes[0]. */
    public static ResultCode computeSize(File file, long[] sizes)
    {
        if (file == null || sizes == null || sizes.length < 1)
        {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }
        if (!file.exists())
        {
            return ResultCode.MRET_ERR_NO_EXIST;
        }
        sizes[0] = sizeOf(file);
        return ResultCode.MRET_SUCCESS;
    }

    /**
     * Counts what lies under a path: entries[0] the files and folders (1 for a plain file),
     * fileSizes the total bytes, fileTypes the distinct file extensions, comma separated and in
     * lower case. At the first level only the names in filter are counted, or with negative only
     * those not in it (the polarity DirScanTask.configureFilter and SourcePathTask.setOptions take).
     *
     * @param followLinks descend into folders that are symbolic links
     */
    public static ResultCode collectStats(File entry, boolean followLinks, Set filter, boolean negative,
                                          int[] entries, StringHolder fileTypes, LongHolder fileSizes)
    {
        if (entry == null || entries == null || entries.length < 1 || fileTypes == null || fileSizes == null)
        {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }
        entries[0] = 0;
        fileSizes.amount = 0L;
        fileTypes.text = "";
        if (!entry.exists())
        {
            return ResultCode.MRET_ERR_SRC_NO_EXIST;
        }
        Set<String> types = new TreeSet<String>();
        if (entry.isFile())
        {
            entries[0] = 1;
            fileSizes.amount = entry.length();
            addType(types, entry.getName());
        }
        else
        {
            collectStats(entry, followLinks, filter, negative, true, entries, types, fileSizes);
        }
        StringBuilder text = new StringBuilder();
        for (String type : types)
        {
            if (text.length() > 0)
            {
                text.append(',');
            }
            text.append(type);
        }
        fileTypes.text = text.toString();
        return ResultCode.MRET_SUCCESS;
    }

    private static void addType(Set<String> types, String name)
    {
        String ext = getFileExtension(name);
        if (!ext.isEmpty())
        {
            types.add(ext.toLowerCase(Locale.US));
        }
    }

    private static void collectStats(File dir, boolean followLinks, Set filter, boolean negative, boolean top,
                                     int[] entries, Set<String> types, LongHolder fileSizes)
    {
        File[] children = dir.listFiles();
        if (children == null)
        {
            return;
        }
        for (File child : children)
        {
            if (top && filter != null && negative == (filter.contains(child.getName()) || filter.contains(child.getPath())))
            {
                continue;
            }
            entries[0]++;
            if (child.isDirectory())
            {
                if (followLinks || !isSymbolicLink(child))
                {
                    collectStats(child, followLinks, filter, negative, false, entries, types, fileSizes);
                }
            }
            else
            {
                fileSizes.amount += child.length();
                addType(types, child.getName());
            }
        }
    }

    /** Reads until the buffer is full or the stream ends, and returns the number of bytes read. */
    public static int readFully(InputStream in, byte[] buffer) throws IOException
    {
        if (in == null || buffer == null)
        {
            return 0;
        }
        int total = 0;
        while (total < buffer.length)
        {
            int read = in.read(buffer, total, buffer.length - total);
            if (read < 0)
            {
                break;
            }
            total += read;
        }
        return total;
    }

    //--------------------------------------------------------------------------------
    // delete

    /** Walk state of one delete: the counts handed to the listener. */
    private static final class DeleteState
    {
        final Context context;
        final TransferListener listener;
        final SecurityChecker checker;
        final boolean recursive;
        final boolean continueOnError;
        final boolean skipHidden;
        Uri[] treeUris = null;
        boolean treeUrisLoaded = false;
        long done = 0L;
        ResultCode firstError = null;

        DeleteState(Context context, TransferListener listener, SecurityChecker checker, boolean recursive,
                    boolean continueOnError, boolean skipHidden)
        {
            this.context = context;
            this.listener = listener;
            this.checker = checker;
            this.recursive = recursive;
            this.continueOnError = continueOnError;
            this.skipHidden = skipHidden;
        }

        Uri[] getTreeUris()
        {
            if (!treeUrisLoaded)
            {
                treeUris = getPersistedUris(context);
                treeUrisLoaded = true;
            }
            return treeUris;
        }
    }

    /**
     * Deletes one file or folder (its content first when recursive). Returns MRET_SUCCESS, the
     * error that stopped it, or MRET_ERR_CANCELED when the listener asked to stop.
     */
    private static ResultCode deleteEntry(DeleteState state, File file, int depth)
    {
        String path = file.getAbsolutePath();
        if (state.checker != null)
        {
            ResultHolder holder = new ResultHolder();
            SecurityResult security = state.checker.checkSecurity(path, true, depth, holder);
            if (SecurityResult.SEC_OK != security)
            {
                ResultCode refused = (holder.result != null && ResultCode.MRET_SUCCESS != holder.result)
                        ? holder.result : ResultCode.MRET_ERR_PERMISSION;
                if (SecurityResult.SEC_FAILSTOP == security)
                {
                    return refused;
                }
                return failed(state, path, refused);
            }
        }

        if (file.isDirectory() && !isSymbolicLink(file))
        {
            if (state.recursive)
            {
                File[] children = file.listFiles();
                if (children != null)
                {
                    for (File child : children)
                    {
                        if (state.skipHidden && child.getName().startsWith("."))
                        {
                            continue;
                        }
                        ResultCode result = deleteEntry(state, child, depth + 1);
                        if (ResultCode.MRET_SUCCESS != result)
                        {
                            return result;
                        }
                    }
                }
            }
        }

        if (!removeOne(state, file))
        {
            ResultCode error = (file.isDirectory() && hasChildren(file)) ? ResultCode.MRET_ERR_DIR_NOT_EMPTY
                    : ResultCode.MRET_ERR_PERMISSION;
            return failed(state, path, error);
        }
        if (state.checker != null)
        {
            state.checker.onAccess(path);
        }
        state.done++;
        if (state.listener != null)
        {
            if (!state.listener.onFileDone(path, ResultCode.MRET_SUCCESS, state.done, state.done)
                    || !state.listener.onProgress(state.done, state.done))
            {
                return ResultCode.MRET_ERR_CANCELED;
            }
        }
        return ResultCode.MRET_SUCCESS;
    }

    private static boolean hasChildren(File dir)
    {
        String[] names = dir.list();
        return names != null && names.length > 0;
    }

    /** Records a failed entry; goes on (MRET_SUCCESS) only with continueOnError. */
    private static ResultCode failed(DeleteState state, String path, ResultCode error)
    {
        if (state.firstError == null)
        {
            state.firstError = error;
        }
        if (state.listener != null && !state.listener.onFileFailed(path, error, state.done, state.done))
        {
            return ResultCode.MRET_ERR_CANCELED;
        }
        return state.continueOnError ? ResultCode.MRET_SUCCESS : error;
    }

    private static boolean removeOne(DeleteState state, File file)
    {
        if (file.delete() || !file.exists())
        {
            return true;
        }
        if (state.context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && isOnExternalStorage(state.context, file))
        {
            return deleteDocument(state.context, state.getTreeUris(), file);
        }
        return false;
    }

    /**
     * Deletes the children of dir that pass the filter (names or paths in filter, or not in it
     * when negative; all with a null filter), and dir itself when deleteSelf and it is then empty.
     */
    private static ResultCode deleteFiltered(DeleteState state, File dir, boolean deleteSelf, Set filter,
                                             boolean negative)
    {
        if (dir == null)
        {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }
        if (!dir.exists())
        {
            return ResultCode.MRET_ERR_NO_EXIST;
        }
        ResultCode result = ResultCode.MRET_SUCCESS;
        if (!dir.isDirectory() || (deleteSelf && filter == null))
        {
            result = deleteEntry(state, dir, 1);
        }
        else
        {
            File[] children = dir.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    if (filter != null)
                    {
                        boolean listed = filter.contains(child.getName()) || filter.contains(child.getPath());
                        if (listed == negative)
                        {
                            continue;
                        }
                    }
                    if (state.skipHidden && child.getName().startsWith("."))
                    {
                        continue;
                    }
                    // the entries picked from the folder are the ones requested
                    result = deleteEntry(state, child, 1);
                    if (ResultCode.MRET_SUCCESS != result)
                    {
                        break;
                    }
                }
            }
            if (ResultCode.MRET_SUCCESS == result && deleteSelf && !hasChildren(dir))
            {
                result = deleteEntry(state, dir, 1);
            }
        }
        if (ResultCode.MRET_SUCCESS == result && state.firstError != null)
        {
            result = state.firstError;
        }
        return result;
    }

    /**
     * Deletes a file or folder.
     *
     * @param recursive       delete a folder's content first
     * @param deleteSelf      delete the path itself, not only its content
     * @param continueOnError go on past entries that can't be deleted (the first error is
     *                        returned at the end)
     * @param skipHidden      leave entries whose names start with a dot inside the folder
     * @param listener        told of each deleted or failed entry; returning false cancels
     * @param checker         asked before each entry; told of each deleted one
     */
    public static ResultCode deletePath(Context context, File path, boolean recursive, boolean deleteSelf,
                                        boolean continueOnError, boolean skipHidden, TransferListener listener,
                                        SecurityChecker checker)
    {
        DeleteState state = new DeleteState(context, listener, checker, recursive, continueOnError, skipHidden);
        return deleteFiltered(state, path, deleteSelf, null, false);
    }

    public static ResultCode deletePath(Context context, File path, boolean recursive, boolean deleteSelf,
                                        boolean continueOnError, boolean skipHidden, TransferListener listener)
    {
        return deletePath(context, path, recursive, deleteSelf, continueOnError, skipHidden, listener, null);
    }

    /**
     * deletePath for a path a user or a peer named: the root of a storage volume is refused with
     * MRET_ERR_PERMISSION, and an empty path with MRET_ERR_INVALID_PATH.
     */
    public static ResultCode deletePathChecked(Context context, File path, boolean recursive, boolean deleteSelf,
                                               boolean continueOnError, boolean skipHidden,
                                               TransferListener listener, SecurityChecker checker)
    {
        if (path == null || path.getPath().isEmpty())
        {
            return ResultCode.MRET_ERR_INVALID_PATH;
        }
        if (!path.exists())
        {
            return ResultCode.MRET_ERR_NO_EXIST;
        }
        String absolute = path.getAbsolutePath();
        if (isStorageRoot(context, absolute))
        {
            return ResultCode.MRET_ERR_PERMISSION;
        }
        return deletePath(context, path, recursive, deleteSelf, continueOnError, skipHidden, listener, checker);
    }

    private static boolean isStorageRoot(Context context, String absolute)
    {
        if (File.separator.equals(absolute))
        {
            return true;
        }
        try
        {
            File primary = android.os.Environment.getExternalStorageDirectory();
            if (primary != null && primary.getAbsolutePath().equals(absolute))
            {
                return true;
            }
        }
        catch (Exception ignored)
        {
        }
        return getAllStorageRoots(context).contains(absolute);
    }

    /**
     * Deletes the content of dir that the filter selects (see deletePath for the flags).
     *
     * @param filter   names or paths of first-level entries
     * @param negative the filter names the entries to keep instead of those to delete
     */
    public static ResultCode deletePathFiltered(Context context, File dir, boolean recursive, boolean deleteSelf,
                                                boolean continueOnError, boolean skipHidden, Set filter,
                                                boolean negative, TransferListener listener, SecurityChecker checker)
    {
        DeleteState state = new DeleteState(context, listener, checker, recursive, continueOnError, skipHidden);
        return deleteFiltered(state, dir, deleteSelf, filter, negative);
    }

    /**
     * Deletes the entries of dir named in filter (all of them with a null filter) and keeps dir,
     * going on past entries that can't be deleted.
     */
    public static ResultCode deleteFiles(Context context, File dir, Set filter, boolean recursive, boolean skipHidden,
                                         TransferListener listener, SecurityChecker checker)
    {
        DeleteState state = new DeleteState(context, listener, checker, recursive, true, skipHidden);
        return deleteFiltered(state, dir, false, filter, false);
    }

    //--------------------------------------------------------------------------------
    // open and share

    /** A content URI through the app's FileProvider, or a file URI where that isn't set up. */
    private static Uri toShareableUri(Context context, File file)
    {
        try
        {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        catch (Exception e)
        {
            return Uri.fromFile(file);
        }
    }

    private static String mimeForOpen(File file, String name)
    {
        String mime = mimeOfName((name != null && !name.isEmpty()) ? name : file.getName());
        return (mime != null) ? mime : "*/*";
    }

    private static boolean start(Context context, Intent intent)
    {
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try
        {
            context.startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens the file in a viewer for its type. The type comes from name when given (a cache
     * file's own name may lack the extension), else from the file's name.
     */
    public static boolean openFile(File file, Context context, String name)
    {
        if (file == null || context == null)
        {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(toShareableUri(context, file), mimeForOpen(file, name));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return start(context, intent);
    }

    /** Lets the user pick the app that opens the file (see openFile for name). */
    public static boolean openFileWith(File file, Context context, String name)
    {
        if (file == null || context == null)
        {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(toShareableUri(context, file), mimeForOpen(file, name));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, (name != null && !name.isEmpty()) ? TextUtil.baseName(name)
                : file.getName());
        return start(context, chooser);
    }

    /** Sends one file to an app the user picks (see openFile for name). */
    public static boolean shareFile(File file, Context context, String name)
    {
        if (file == null || context == null)
        {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeForOpen(file, name));
        intent.putExtra(Intent.EXTRA_STREAM, toShareableUri(context, file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return start(context, Intent.createChooser(intent, null));
    }

    /** Sends several files (File items of the list) to an app the user picks. */
    public static boolean shareFiles(List files, Context context, String title)
    {
        if (files == null || files.isEmpty() || context == null)
        {
            return false;
        }
        ArrayList<Uri> uris = new ArrayList<Uri>();
        String type = null;
        for (Object item : files)
        {
            if (!(item instanceof File))
            {
                continue;
            }
            File file = (File) item;
            uris.add(toShareableUri(context, file));
            String mime = mimeForOpen(file, null);
            if (type == null)
            {
                type = mime;
            }
            else if (!type.equals(mime))
            {
                // Mixed files share the common top-level type, or any type.
                String top = type.substring(0, type.indexOf('/') + 1);
                type = (mime.startsWith(top) && !"*/".equals(top)) ? top + "*" : "*/*";
            }
        }
        if (uris.isEmpty())
        {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(type);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return start(context, Intent.createChooser(intent, title));
    }
}
