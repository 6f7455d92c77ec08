package net.zenvalin.android.client.common;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.TranslateAnimation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.archive.ArchiveType;
import app.archive.ArchiveUtils;
import app.archive.FileHandler;
import app.archive.ResultCode;
import app.archive.TextUtil;
import app.archive.TransferListener;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;
import net.zenvalin.android.clnt.ZenvaLinApplication;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.SeedRequest;
import net.zenvalin.android.clnt.command.LoginCommand;
import net.zenvalin.android.clnt.command.EncKeyRequest;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.android.response.PasswordKeyResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.NetworkStatus;
import net.zenvalin.http.NetworkType;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.IntHolder;
import net.zenvalin.store.LongHolder;
import net.zenvalin.store.SortOrder;
import net.zenvalin.store.StringHolder;
import net.zenvalin.store.Subtask;

/**
 * Collection of static utilities
 */
public class MediaUtils {
    /** shared network status provider (singleton) */
    static DefaultNetworkStatus networkStatus = new DefaultNetworkStatus();

    /**
     * Shared result for the thumbnail methods. It has zero length, so callers cannot alter its
     * contents.
     */
    static final byte[] NO_BYTES = new byte[0];

    /**
     * The Java package of ZenvaLinApplication, which isAppInForeground compares with process
     * names.
     */
    static final String packageName = ZenvaLinApplication.class.getPackage().getName();

    /**
     * Guards application, which setApplication writes and the network helpers read.
     */
    static Object lock = new Object();
    static Application application = null;

    public static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Packs the media files of a type into an archive
     *
     * @param context       current context
     * @param ext           archive type
     * @param type          type of media ("audio", "image" or "video")
     * @param packageName   query filter passed to the media handler
     * @param excluded      paths to leave out (if null, the file list is left empty)
     * @param compressedDir destination passed to the archiver
     * @param fileHandler   handler passed to the archiver
     * @param rootName      root name passed to the archiver
     * @param appendDate    flag passed to the archiver
     * @param listener      listener passed to the archiver
     * @return              result of compression, else error code
     */
    public static ResultCode packSelectedFiles(Context context,
                                     ArchiveType ext, String type, String packageName, Set excluded, File compressedDir,
                                     FileHandler fileHandler, String rootName, boolean appendDate,
                                     TransferListener listener) {
        if((null == context) || (null == type) || (null == compressedDir)) {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }

        // packageName here is the parameter, which hides the static field of the same name. It
        // only serves as the query filter, and null becomes an empty filter.
        if(null == packageName) {
            packageName = "";
        }

        TransferHandler transfer = null;
        ResultCode result;
        try {
            //create query handler for media type
            if(0 == type.compareToIgnoreCase("audio")) {
                transfer = new AudioArtistQuery(packageName);
            }
            else if(0 == type.compareToIgnoreCase("image")) {
                transfer = new ImageBucketQuery(packageName);
            }
            else if(0 == type.compareToIgnoreCase("video")) {
                transfer = new VideoBucketQuery(packageName);
            }
            else {
                return ResultCode.MRET_ERR_NO_EXIST;
            }

            //prepare for listing
            result = transfer.prepare(context, SortOrder.SortByName, true);
            if(ResultCode.MRET_SUCCESS != result) {
                return result;
            }

            //prepare collected entries as an array
            FileEntryResponse entry;
            entry = new DirectoryEntryResponse();
            int count = transfer.getCount();
            File[] files = new File[count];

            //process all located items
            if(null != excluded) {
                // When excluded is null this loop never runs, and every slot keeps Java's default
                // null, so the archiver receives only nulls. Failed, excluded or non-file items
                // leave a null at their index, so the array always has count entries.
                for(int i = 0; i < count; i++) {
                    files[i] = null;

                    result = transfer.processItem(i, entry);
                    if(ResultCode.MRET_SUCCESS != result) {
                        continue;
                    }
                    else if(excluded.contains(entry.getName())) {
                        continue;                   //ignore
                    }

                    // The same entry object is passed for every index, so its name is used here
                    // before the next item is processed.
                    files[i] = new File(entry.getName());
                    if((!files[i].isFile()) || (!files[i].exists())) {
                        files[i] = null;
                    }
                }
            }

            //compress files into archive
            result = ArchiveUtils.compressFiles(ext, files, compressedDir, fileHandler, rootName, appendDate, listener);
            return result;
        }
        catch(Exception xx) {
            xx.printStackTrace();
            return ResultCode.MRET_ERR_FAIL;
        }
        finally {
            // This runs on every exit after a handler was created, including the early return when
            // prepare fails. An unknown type returns before any handler exists.
            if(null != transfer) {
                transfer.finish();
            }
        }
    }


    /**
     * Collects files by media category and list of files for exclusion
     *
     * @param context       current context
     * @param type          type of media ("audio", "image" or "video")
     * @param query         filter to place on sub-items collection
     * @param includeZipped flag passed to the collector
     * @param limit         limit passed to the collector
     * @param inList        tasks whose names are excluded
     * @param recv          list receiving collected items
     * @return              success, else error code
     */
    public static ResultCode collectFilesByList(final Context context, final String type, final String query, boolean includeZipped,
                                          int limit, List inList, List recv) {
        FileItemCollector collector = new FileItemCollector();
        collector.reset(limit, includeZipped, recv);

        // true means the task names are excluded, not matched.
        return collectFilteredFiles(context, type, query, true, inList, collector);
    }


    /**
     * Collects files by media category (and query filter) and excluded list
     *
     * @param context       current context
     * @param type          type of media ("audio", "image" or "video")
     * @param query         filter to place on sub-items collection
     * @param includeZipped flag passed to the collector
     * @param limit         limit passed to the collector
     * @param exList        list of files excluded
     * @param recv          list receiving collected items
     * @return              success, else error code
     */
    public static ResultCode collectFilesExcluding(final Context context, final String type, final String query,
                                                 boolean includeZipped, int limit, Set exList, List recv) {
        FileItemCollector file = new FileItemCollector();
        file.reset(limit, includeZipped, recv);

        // true means the paths in exList are skipped.
        return scanFiles(context, type, query, true, exList, file);
    }


    /**
     * Collects files by category and collection filter
     *
     * @param context       current context
     * @param type          type of media ("audio", "image" or "video")
     * @param query         filter to place on collected items
     * @param excluded      if true, items contained in list are excluded...if false, only items found in list are matched
     * @param inList        tasks whose names form the list
     * @param scanner       callback receiving found files
     * @return              success, else error code
     */
    public static ResultCode collectFilteredFiles(final Context context, final String type, final String query,
                                             boolean excluded, List inList, ItemFilter scanner) {
        Set exList = null;
        // A null list leaves the set null, which scanFiles treats as no filter at all.
        if(null != inList) {
            exList = new HashSet();

            Subtask subtask;
            for(Iterator iter = inList.iterator(); iter.hasNext(); ) {
                // Every element must be a Subtask, otherwise a ClassCastException is thrown, and
                // nothing here catches it. Repeated names collapse into a single set entry.
                subtask = (Subtask)iter.next();
                exList.add(subtask.getName());
            }
        }

        return scanFiles(context, type, query, excluded, exList, scanner);
    }


    /**
     * Scans files provided by the media library
     *
     * @param context       current context
     * @param type          type of media ("audio", "image" or "video")
     * @param query         filter to place on collected items
     * @param filtered      if true, items contained in set are excluded...if false, only items in set are scanned
     * @param inList        set of paths to recognize
     * @param scanner       callback to process scanned files (and report whether to go on)
     * @return              success, else error code
     */
    public static ResultCode scanFiles(final Context context, final String type, final String query,
                              boolean filtered, Set inList, ItemFilter scanner) {
        TransferHandler transfer = null;
        ResultCode result;
        try {
            if((null == context) || (null == type) || (null == scanner)) {
                return ResultCode.MRET_ERR_INVALID_PARM;
            }

            String packageName = query;
            if(null == packageName) {
                packageName = "";
            }

            //create query handler for media type
            if(0 == type.compareToIgnoreCase("audio")) {
                transfer = new AudioArtistQuery(packageName);
            }
            else if(0 == type.compareToIgnoreCase("image")) {
                transfer = new ImageBucketQuery(packageName);
            }
            else if(0 == type.compareToIgnoreCase("video")) {
                transfer = new VideoBucketQuery(packageName);
            }
            else {
                return ResultCode.MRET_ERR_NO_EXIST;
            }

            //prepare for listing
            result = transfer.prepare(context, SortOrder.SortByName, true);
            if(ResultCode.MRET_SUCCESS != result) {
                return result;
            }

            //process all located items
            DirectoryEntryResponse entry;
            int count = transfer.getCount();
            // One entry instance is created and passed to processItem and to the scanner for every
            // item. A scanner that keeps data beyond its accept call must copy it.
            entry = new DirectoryEntryResponse();
            for(int i = 0; i < count; i++) {
                result = transfer.processItem(i, entry);
                if(ResultCode.MRET_SUCCESS != result) {
                    // Items that fail to process are skipped silently, and the scan can still
                    // report success.
                    continue;
                }

                //if filtering, skip items in the set
                if(filtered) {
                    //scanning ends once the filter declines further items
                    if((null == inList) || (!inList.contains(entry.getName()))) {
                        // A null set lets every item through in both modes. Returning success here
                        // ends the scan early at the scanner's request; it is not an error.
                        if(!scanner.accept(entry)) {
                            return ResultCode.MRET_SUCCESS;
                        }
                    }
                }
                else {
                    //scanning ends once the filter declines further items
                    if((null == inList) || (inList.contains(entry.getName()))) {
                        if(!scanner.accept(entry)) {
                            return ResultCode.MRET_SUCCESS;
                        }
                    }
                }
            }

            //successful scan complete
            return ResultCode.MRET_SUCCESS;
        }
        catch(Exception xx) {
            xx.printStackTrace();
            return ResultCode.MRET_ERR_FAIL;
        }
        finally {
            if(null != transfer) {
                transfer.finish();
            }
        }
    }


    /**
     * Scans local files based upon media type and filter and collects statistics
     *
     * @param context       current context
     * @param type          type of media ("audio", "image" or "video")
     * @param name          filter to place on collected items
     * @param maskName      option passed to the statistics collector
     * @param excluded      if true, items contained in set are excluded...if false, only items in set are scanned
     * @param exSet         set of paths to recognize
     * @param itemCount     receives count of items
     * @param firstPath     if set, receives first path
     * @param totalSize     if set, receives total size
     * @return              success, else error code
     */
    public static ResultCode scanFiles(Context context, String type, String name, boolean maskName, boolean excluded, Set exSet, IntHolder itemCount, StringHolder firstPath, LongHolder totalSize) {
        if(null == itemCount) {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }

        //use specific object to traverse items
        FileStatCollector lister = new FileStatCollector();
        // The total size is gathered only when the caller asks for it.
        lister.reset(maskName, null != totalSize);

        ResultCode result = scanFiles(context, type, name, excluded, exSet, lister);

        // The outputs are written even when the scan failed, so they may describe a partial scan.
        // Check the returned code first.
        itemCount.count = lister.getCount();
        if(null != firstPath) {
            firstPath.text = lister.getFirstPath();
        }

        if(null != totalSize) {
            totalSize.amount = lister.getTotalSize();
        }

        return result;
    }


    /**
     * Obtains the encryption key, requests a value from the server and logs in with it
     *
     * @param client    transfer channel
     * @param host      host address
     * @param port      port of service
     * @param user      user name
     * @param password  password
     * @param pkOut     if set, receives the encryption key (empty if none)
     * @param cancelled if set, this callback indicates if operation is to be cancelled
     * @return          result of login, else error code
     */
    public static ResultCode requestFileUrl(TransferChannel client, String host, int port, String user, String password, StringHolder pkOut, CancelCallback cancelled) {
        //sanity check
        if(null == client) {
            return ResultCode.MRET_ERR_INVALID_PARM;
        }
        client.setRemoteAddress(host, port);

        //request encryption key
        String encryptKey;
        // A stored key skips the key request entirely. Only when none is stored is a key fetched
        // from the server and decrypted with the password.
        if (TextUtils.isEmpty(AppPrefs.getInstance().getEncryptionKey())) {
            CancellableRequest request = new EncKeyRequest(client, user);
            request.setCancelChecker(cancelled);
            request.execute();

            if (request.getResponse() instanceof PasswordKeyResponse) {
                PasswordKeyResponse keyResp = (PasswordKeyResponse)request.getResponse();
                if (ResultCode.MRET_SUCCESS.getCode() != keyResp.getResCode()) {
                    return ResultCode.fromCode(keyResp.getResCode());
                }

                // The server's key is decrypted with the password, hex-decoded into bytes, and
                // turned into a String using the platform default charset.
                encryptKey = TextUtil.cryptTextWithKey(keyResp.getEncryptedKey(), password, false);
                byte[] encodedKey = TextUtil.fromHexString(encryptKey);
                encryptKey = new String(encodedKey);
            }
            else {
                // Any other response leaves the key null, and the method then ends with
                // MRET_ERR_FAIL without further requests.
                encryptKey = null;
            }
        } else {
            encryptKey = AppPrefs.getInstance().getEncryptionKey();
        }

        // The key is handed out before the remaining requests, so the caller gets it even if they
        // fail. An empty string stands for no key.
        if(null != pkOut) {
            pkOut.text = (null == encryptKey) ? "" : encryptKey;
        }

        if(null != encryptKey) {
            //request value used for login
            CancellableRequest cmd = new SeedRequest(client);
            cmd.setCancelChecker(cancelled);
            cmd.execute();

            ValueResponse urlResponse = (ValueResponse)cmd.getResponse();

            //get response contents
            String contentUrl = (ResultCode.MRET_SUCCESS.getCode() == urlResponse.getResCode()) ? TextUtil.nonNullOrDefault(urlResponse.getStrValue(), "", false) : null;
            // Only a non-success code from the value request gives null and leads to the failure
            // return.
            if(null != contentUrl) {
                //if value obtained, then logon to server now
                cmd = new LoginCommand(client, user, password, encryptKey, null, contentUrl);
                cmd.setCancelChecker(cancelled);
                cmd.execute();

                BaseResponse resp = (BaseResponse)cmd.getResponse();
                return ResultCode.fromCode(resp.getResCode());
            }
        }

        // Reached when no key was obtained or the value request did not succeed.
        return ResultCode.MRET_ERR_FAIL;
    }


    /**
     * Converts bitmap to circle (discards original)
     *
     * @param input source bitmap
     * @return      output bitmap (else null)
     */
    public static Bitmap toCircleBitmap(Bitmap input){
        if(null == input) {
            return null;
        }

        Bitmap output = null;
        try {
            output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final int color = 0xffff0000;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, input.getWidth(), input.getHeight());
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            // Clears the new bitmap to full transparency so the area outside the oval stays empty.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            // The opaque oval is drawn first. With SRC_IN, the bitmap drawn next keeps only the
            // pixels inside that oval, and the corners stay transparent. A non-square input gives
            // an ellipse, not a circle.
            canvas.drawOval(rectF, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(input, rect, rect, paint);
        }
        catch(OutOfMemoryError mem) {
            mem.printStackTrace();
        }
        catch(Exception xx) {
            xx.printStackTrace();
        }
        finally {
            if(null != input) {
                // The input is recycled on every path, including failure, so the caller must not
                // use it after this call. If the new bitmap cannot be made, null is returned.
                input.recycle();
            }
        }
        return output;
    }


    /**
     * Format byte count to more readable format
     *
     * @param size  size in bytes of file
     * @return      format string with Bytes, KB, MB or GB
     */
    public static String formatFileSize(long size) {
        // The quotient gives whole units. The remainder is zero-padded to the unit's digit count
        // so its leading zeros reach the fraction: 1,050,000 bytes gives 1 and "050000". The
        // thresholds are strict, so exactly 1000 bytes prints as Bytes.
        if(size > 1000000000) {
            return String.valueOf(size / 1000000000) + "." + TextUtil.substringRange(String.format("%09d", size % 1000000000), 0, 2) + " GB";
        }
        else if(size > 1000000) {
            return String.valueOf(size / 1000000) + "." + TextUtil.substringRange(String.format("%06d", size % 1000000), 0, 2) + " MB";
        }
        else if(size > 1000) {
            return String.valueOf(size / 1000) + "." + TextUtil.substringRange(String.format("%03d", size % 1000), 0, 2) + " KB";
        }

        return String.valueOf(size) + " Bytes";
    }


    /**
     * Strips the parent folder and any marker ending with '#' from a path
     *
     * @param path  complete path to trim
     * @return      trimmed path
     */
    public static String stripPathPrefix(String path) {
        if((null == path) || (path.isEmpty())) {
            return "";
        }

        //remove parent folder
        String base = TextUtil.parentPath(path);
        if((null != base) && (!base.isEmpty())) {
            // Skips the parent and the one separator after it.
            path = path.substring(base.length() + 1);
        }

        //if marker exists, keep the part after it
        int i = path.indexOf('#');
        if(i >= 0) {
            // Only the first '#' counts, and everything up to and including it is dropped, so
            // "ab#cd#e" becomes "cd#e".
            path = path.substring(i + 1);
        }

        return path;
    }


    /**
     * Retrieves global network status provider
     *
     * @return  network status provider
     */
    public static NetworkStatus getSettings() {
        return networkStatus;
    }


    /**
     * Sets global application instance
     *
     * @param app   global app instance
     */
    public static void setApplication(Application app) {
        synchronized(lock) {
            application = app;
        }
    }


    /**
     * Slides a view down into place, or down out of sight
     *
     * @param view            view to slide
     * @param displayLocation view whose height is used if the view has none
     * @param visible         if true, show the view, else hide it
     * @param keepVisibility  if true, visibility is left unchanged when hiding
     */
    public static void animateViewSlide(View view, View displayLocation, boolean visible, boolean keepVisibility) {
        if(null != view) {
            boolean isHidden = (View.VISIBLE != view.getVisibility());

            //if showing and currently visible, then no op (or if hiding and currently hidden)
            if(visible != isHidden) {
                // Visible with a shown view, or hidden with a hidden view, makes visible differ
                // from isHidden, and nothing is animated then.
                return;
            }

            int viewHeight = view.getHeight();
            if(0 == viewHeight) {
                if(null != displayLocation) {
                    viewHeight = displayLocation.getHeight();
                }
            }

            //ensure greater than zero
            if(0 == viewHeight) {
                // A height of 0 would give a zero-distance slide. 10 pixels keeps the slide
                // visible when neither view has been laid out yet.
                viewHeight = 10;
            }

            //shift view down
            TranslateAnimation a1;
            if(visible) {
                // Showing starts one view height above the resting place and ends at rest. Hiding
                // moves the view one height down.
                a1 = new TranslateAnimation(0, 0, -viewHeight, 0);
            }
            else {
                a1 = new TranslateAnimation(0, 0, 0, viewHeight);
            }
            a1.setDuration(500);
            view.startAnimation(a1);

            // Showing sets VISIBLE at once so the slide-in is drawn from its start. Hiding defers
            // to SlideDownHideTask, posted 400 ms later. If postDelayed cannot queue it, the view
            // is set to GONE at once. With keepVisibility the view stays VISIBLE after sliding.
            if(visible) {
                view.setVisibility(View.VISIBLE);
            }
            else if(!keepVisibility && !view.postDelayed(new HideViewRunnable(view), 400)) {
                //hide now if the delayed hide could not be queued
                view.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Delete set of files from media content database (does not delete physical file)
     *
     * @param resolver  content resolver (else null)
     * @param type      type of media (image, video, audio) which matches table
     * @param paths     paths of files to remove
     * @return          true if at least one entry was removed else false
     */
    public static boolean deleteMediaFiles(ContentResolver resolver, String type, String[] paths) {
        // An empty array returns false without any query.
        if((null == resolver) || (null == paths) || (paths.length <= 0)) {
            return false;
        }

        if(null == type) {
            type = "";
        }

        //must recognize a specific type or underlying extension
        if((0 != type.compareToIgnoreCase("audio")) &&
                (0 != type.compareToIgnoreCase("video")) &&
                (0 != type.compareToIgnoreCase("image"))) {
            // The type is inferred from the first path only, and the rest are assumed to be of the
            // same kind. If nothing matches, the delete below tries all three tables.
            if(FileUtils.isVideoFile(paths[0])) {
                type = "video";
            }
            else if(FileUtils.isAudioFile(paths[0])) {
                type = "audio";
            }
            else if(FileUtils.isImageFile(paths[0])) {
                type = "image";
            }
        }

        // For one path the selection is DATA=?, and for three it is DATA in(?, ?, ?). There is one
        // placeholder per path, so paths doubles as the argument array.
        StringBuffer criteria = new StringBuffer();
        if(1 == paths.length) {
            criteria.append("=?");
        }
        else {
            criteria.append(" in(");
            for(int i = 0; i < paths.length; i++) {
                if(i > 0) {
                    criteria.append(", ?");
                }
                else {
                    criteria.append("?");
                }
            }
            criteria.append(")");
        }

        int count;
        try {
            if(0 == type.compareToIgnoreCase("audio")) {
                count = resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + criteria.toString(), paths);
            }
            else if(0 == type.compareToIgnoreCase("video")) {
                count = resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + criteria.toString(), paths);
            }
            else if(0 == type.compareToIgnoreCase("image")) {
                count = resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + criteria.toString(), paths);
            }
            else {
                //attempt to remove by path
                String queryTxt = criteria.toString();

                // The tables are tried in the order audio, video, image. The first table that
                // deletes anything ends the search, and later tables are not touched.
                count = resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + queryTxt, paths);
                if(count > 0) {
                    return true;
                }

                count = resolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + queryTxt, paths);
                if(count > 0) {
                    return true;
                }

                count = resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + queryTxt, paths);
                if(count > 0) {
                    return true;
                }
            }

            return(count > 0);
        }
        catch(Exception xx) {
            xx.printStackTrace();
        }

        return false;
    }


    /**
     * @param context   if null, then use global app instance
     * @return  true if mobile connection available and connected
     */
    public static boolean isNetworkAvailable(Context context) {
        if(null == context) {
            synchronized(lock) {
                // A null context falls back to the instance from setApplication, read under the
                // same lock it is written under.
                context = application;
            }
        }
        if(null == context) {
            return false;
        }

        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(null != mgr) {
            // Only the mobile network counts here; a Wi-Fi connection alone returns false.
            NetworkInfo info = mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if((null != info) && info.isAvailable() && info.isConnected()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Checks if a service is running
     *
     * @param ctx   current context
     * @param name  complete name of service class
     * @return  true if name present as a running service
     */
    public static boolean isServiceRunning(Context ctx, String name) {
        if((null == ctx) || (null == name)) {
            return false;
        }

        //obtain service info collection
        ActivityManager manager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 1000 running services are examined, and the name must match the service class
        // name exactly.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(1000);

        //walk through services running
        for(ActivityManager.RunningServiceInfo service : services) {
            if(service.service.getClassName().equals(name)) {
                //detected...it is active
                return true;
            }
        }

        return false;
    }


    /**
     * @param context   if null, then use global app instance
     * @param enabled   if true, then set true for mobile data enabled
     * @return          true if the setting was applied
     */
    public static boolean setMobileDataEnabled(Context context, boolean enabled) {
        if(null == context) {
            synchronized(lock) {
                context = application;
            }
        }

        if(null == context) {
            return false;
        }

        try {
            final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != conman) {
                //hidden API reached through reflection
                Class conmanClass = Class.forName(conman.getClass().getName());
                // The connectivity manager's internal service object and its setMobileDataEnabled
                // method are reached by reflection. If either is missing, the exception is logged
                // and false returned. true only means the call was invoked without throwing.
                Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
                try {
                    // A failure to make the member accessible is ignored here. The following get
                    // or invoke then throws, and the method returns false.
                    iConnectivityManagerField.setAccessible(true);
                }
                catch (Exception ignore) {
                }

                Object iConnectivityManager = iConnectivityManagerField.get(conman);
                Class iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
                Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);

                try {
                    setMobileDataEnabledMethod.setAccessible(true);
                }
                catch (Exception ignore) {
                }

                setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Creates a thumbnail byte image array from the media store entry matching the file name
     *
     * @param context current context
     * @param path    path to media file
     * @param large   if true, create larger thumbnail
     * @return binary contents of PNG file
     */
    public static byte[] getMediaThumbnailBytes(final Context context, String path, boolean large) {
        if((null == context) || (null == path) || (path.isEmpty())) {
            return NO_BYTES;
        }

        Cursor c = null;
        Cursor found = null;
        try {
            String key = TextUtil.baseName(path);
            if(null == key) {
                return NO_BYTES;
            }

            //obtain the item based upon extension
            if(FileUtils.isAudioFile(path)) {
                // Media is matched by display name only. With several files of the same name in
                // different folders, whichever row comes first is used.
                c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Media.ALBUM_ID},
                        MediaStore.Audio.Media.DISPLAY_NAME + "= ?",
                        new String[]{key}, null);
                if((null != c) && (c.getCount() > 0)) {
                    c.moveToFirst();

                    //album art is kept in the albums table
                    String albumID = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                    // The album art is looked up by the album id of the first row. Its path goes
                    // to createThumbnailBytes, which returns the empty array for a null or empty
                    // path.
                    found = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.AlbumColumns.ALBUM_ART}, MediaStore.Audio.Albums._ID + "= ?", new String[]{albumID}, null);

                    if((null != found) && (found.getCount() > 0)) {
                        found.moveToFirst();

                        String albumArt = found.getString(found.getColumnIndexOrThrow(MediaStore.Audio.AlbumColumns.ALBUM_ART));
                        if(large) {
                            return createThumbnailBytes(albumArt, 320, 320);
                        }
                        else {
                            return createThumbnailBytes(albumArt, 60, 60);
                        }
                    }
                }
            }
            else if(FileUtils.isVideoFile(path)) {
                c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Video.Media._ID},
                        MediaStore.Video.Media.DISPLAY_NAME + " = ?",
                        new String[]{key}, null);
                if((null != c) && (c.getCount() > 0)) {
                    c.moveToFirst();

                    long fileID = c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media._ID));

                    Bitmap thumb;
                    if(large) {
                        thumb = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), fileID, MediaStore.Video.Thumbnails.MINI_KIND, null);
                    }
                    else {
                        thumb = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), fileID, MediaStore.Video.Thumbnails.MICRO_KIND, null);
                    }
                    if(null != thumb) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value 50 has no effect.
                        thumb.compress(Bitmap.CompressFormat.PNG, 50, out);
                        thumb.recycle();
                        return out.toByteArray();
                    }
                }
            }
            else if(FileUtils.isImageFile(path)) {
                c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID},
                        MediaStore.Images.Media.DISPLAY_NAME + " = ?",
                        new String[]{key}, null);
                if((null != c) && (c.getCount() > 0)) {
                    c.moveToFirst();

                    long fileID = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                    Bitmap thumb = null;
                    if(large) {
                        thumb = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), fileID, MediaStore.Images.Thumbnails.MINI_KIND, null);
                    }
                    else {
                        thumb = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), fileID, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                    }
                    if(null != thumb) {
                        //rotate according to orientation tag
                        int degree = 0;
                        try {
                            // The rotation is read from the EXIF tag of the file itself, not from
                            // the thumbnail. If reading fails, the unrotated thumbnail is still
                            // returned.
                            ExifInterface ei = new ExifInterface(path);
                            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                            if (ExifInterface.ORIENTATION_ROTATE_90 == orientation) {
                                degree = 90;
                            } else if (ExifInterface.ORIENTATION_ROTATE_180 == orientation) {
                                degree = 180;
                            } else if (ExifInterface.ORIENTATION_ROTATE_270 == orientation) {
                                degree = 270;
                            }

                            if (degree != 0) {
                                Matrix m = new Matrix();
                                m.setRotate(degree);
                                Bitmap bb = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(), thumb.getHeight(), m, true);
                                // Same identity check as in createThumbnailBytes: recycling a
                                // returned source would also recycle the result.
                                if (bb != thumb) {
                                    try {
                                        thumb.recycle();
                                    } catch (Exception ignore) {
                                    }

                                    thumb = bb;
                                }
                            }
                        } catch (Exception ign) {
                            ign.printStackTrace();
                        }

                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        thumb.compress(Bitmap.CompressFormat.PNG, 50, out);
                        thumb.recycle();
                        return out.toByteArray();
                    }
                }
            }
        }
        catch(Exception xx) {
            xx.printStackTrace();
        }
        catch(OutOfMemoryError mem) {
        }
        finally {
            // Both cursors close on every exit, including the returns from inside the branches.
            if(null != c) {
                c.close();
            }
            if(null != found) {
                found.close();
            }
        }

        // Reached when nothing matched, no thumbnail exists, or an exception or out-of-memory
        // error occurred.
        return NO_BYTES;
    }


    /**
     * From an MP3 file's embedded image, this creates the thumbnail as a PNG
     *
     * @param mp3    MP3 file
     * @param width  target width
     * @param height target height
     * @return PNG bytes (if able to decode one) else empty array
     */
    public static byte[] decodeMp3Cover(Mp3File mp3, int width, int height) {
        if(null != mp3) {
            try {
                if(mp3.hasId3v2Tag()) {
                    //obtain embedded image data
                    byte[] data = mp3.getId3v2Tag().getAlbumImage();
                    if(null != data) {
                        //decode and determine proportions
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, options);

                        // Bounds of -1 mean the data could not be decoded, and the result is then
                        // the empty array.
                        if((options.outWidth != -1) && (options.outHeight != -1)) {
                            int originalSize = (options.outHeight > options.outWidth) ? options.outHeight : options.outWidth;

                            //decode sized picture
                            BitmapFactory.Options sizedOptions = new BitmapFactory.Options();
                            // The sample size is the longer side divided by the target for that
                            // side, and square art uses the height. For 1000x500 art with width
                            // 100 this gives 1000 / 100 = 10, which the decoder rounds down to the
                            // power of two 8. Width and height must be non-zero: the
                            // ArithmeticException from a zero divisor is not caught here or in
                            // getMp3CoverBytes.
                            sizedOptions.inSampleSize = originalSize / ((originalSize != options.outHeight) ? width : height);

                            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, sizedOptions);

                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
                            bitmap.recycle();

                            data = out.toByteArray();
                            return (null != data) ? data : NO_BYTES;
                        }

                        return NO_BYTES;
                    }
                }
            }
            catch(OutOfMemoryError mem) {
                mem.printStackTrace();
            }
        }

        return NO_BYTES;
    }


    /**
     * This method returns the bytes composing a bitmap for proposed file
     *
     * @param path      path to MP3 file
     * @param minWidth  target width
     * @param minHeight target height
     * @return bitmap bytes else empty array
     */
    public static byte[] getMp3CoverBytes(String path, int minWidth, int minHeight) {
        String ext;

        ext = FileUtils.getFileExtension(path);
        // Only a case-insensitive "mp3" extension is tried; other files give the empty array.
        if((null != ext) && (0 == ext.compareToIgnoreCase("mp3"))) {
            File file = new File(path);
            if((null == file) || (!file.exists())) {
                return NO_BYTES;
            }

            try {
                // Any of the caught exceptions, or an out-of-memory error, yields the empty array.
                return decodeMp3Cover(new Mp3File(file.getAbsolutePath()), minWidth, minHeight);
            }
            catch(InvalidDataException xx) {
                xx.printStackTrace();
            }
            catch(UnsupportedTagException xx) {
                xx.printStackTrace();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
            catch(OutOfMemoryError mem) {
                mem.printStackTrace();
            }
        }

        return NO_BYTES;
    }


    /**
     * Creates a thumbnail byte array for media type associated with source path (or standard file extension)
     *
     * @param path      source path
     * @param minWidth  target width for thumbnail
     * @param minHeight target height for thumbnail
     * @return  byte array containing PNG data
     */
    public static byte[] createThumbnailBytes(String path, int minWidth, int minHeight) {
        if((null == path) || (path.isEmpty())) {
            return NO_BYTES;
        }

        byte[] reply = NO_BYTES;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        if(FileUtils.isVideoFile(path)) {
            // Video thumbnails always use the micro size, and minWidth and minHeight are ignored.
            // If no frame is produced, the method falls through and returns the empty array.
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
            if(null != thumb) {
                if(thumb.compress(Bitmap.CompressFormat.PNG, 50, out)) {
                    reply = out.toByteArray();
                }

                try {
                    thumb.recycle();
                } catch (Exception xx) {
                    xx.printStackTrace();
                }

                return reply;
            }
        }
        else {
            File file = new File(path);
            if(!file.exists()) {
                return NO_BYTES;
            }

            //attempt to decode the bitmap for reading
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            //get dimension information for bitmap
            BitmapFactory.decodeFile(path, options);
            // Bounds stay -1 when the file cannot be decoded as an image, which yields the empty
            // array.
            if((options.outWidth != -1) && (options.outHeight != -1)) {
                BitmapFactory.Options sizedOptions = new BitmapFactory.Options();

                // minWidth and minHeight must be positive, because these divisions lie outside the
                // try below and a zero throws to the caller. The width and height ratios are
                // averaged and then capped at 8. For example, a 4000x3000 image for a 320x320
                // thumbnail gives (12 + 9) / 2 = 10, which is capped to 8.
                int heightRatio = options.outHeight / minHeight;

                //average the width and height ratios to determine sampling
                sizedOptions.inSampleSize = (options.outWidth / minWidth + heightRatio) / 2;

                //there is a maximum that is allowed
                if(sizedOptions.inSampleSize > 8) {
                    sizedOptions.inSampleSize = 8;
                }

                try {
                    //decode the bitmap from file path
                    Bitmap bitmap = BitmapFactory.decodeFile(path, sizedOptions);
                    if(null != bitmap) {
                        //check for orientation changes
                        try {
                            int degree = 0;

                            ExifInterface ei = new ExifInterface(path);
                            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                            if (ExifInterface.ORIENTATION_ROTATE_90 == orientation) {
                                degree = 90;
                            } else if (ExifInterface.ORIENTATION_ROTATE_180 == orientation) {
                                degree = 180;
                            } else if (ExifInterface.ORIENTATION_ROTATE_270 == orientation) {
                                degree = 270;
                            }

                            if (degree != 0) {
                                int originalWidth = bitmap.getWidth();
                                int originalHeight = bitmap.getHeight();

                                Matrix m = new Matrix();
                                m.setRotate(degree);

                                Bitmap bb = Bitmap.createBitmap(bitmap, 0, 0, originalWidth, originalHeight, m, true);
                                // createBitmap can return the source itself when nothing changes.
                                // Recycling it then would destroy the result, hence the identity
                                // check.
                                if ((null != bb) && (bb != bitmap)) {
                                    try {
                                        bitmap.recycle();
                                    } catch (Exception ign) {
                                    }
                                    bitmap = bb;
                                }
                            }

                            // extractThumbnail center-crops to exactly minWidth x minHeight. With
                            // OPTIONS_RECYCLE_INPUT it also recycles its input, so the reference
                            // is replaced before further use. If anything in this block throws,
                            // compression goes on with whatever bitmap is current.
                            Bitmap bitz = ThumbnailUtils.extractThumbnail(bitmap, minWidth, minHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                            if (null != bitz) {
                                bitmap = bitz;
                            }
                        } catch (Exception ign) {
                        }

                        if (bitmap.compress(Bitmap.CompressFormat.PNG, 50, out)) {
                            reply = out.toByteArray();
                        }

                        try {
                            bitmap.recycle();
                        } catch (Exception xx) {
                            xx.printStackTrace();
                        }
                    }
                } catch (Exception xx) {
                    xx.printStackTrace();
                    return NO_BYTES;
                } catch (OutOfMemoryError mem) {
                    mem.printStackTrace();
                    return NO_BYTES;
                }
            }
        }

        return reply;
    }


    /**
     * Formats byte count as a value and a unit
     *
     * @param size  size in bytes
     * @return      array of formatted value and unit
     */
    public static String[] splitFileSize(long size) {
        // Same scale as formatFileSize, but the value and the unit come back as separate elements.
        if(size > 1000000000) {
            return new String[]{String.format("%1$s.%2$s", String.valueOf(size / 1000000000), TextUtil.substringRange(String.format("%09d", size % 1000000000), 0, 2)), "GB"};
        }
        else if(size > 1000000) {
            return new String[]{String.format("%1$s.%2$s", String.valueOf(size / 1000000), TextUtil.substringRange(String.format("%06d", size % 1000000), 0, 2)), "MB"};
        }
        else if(size > 1000) {
            return new String[]{String.format("%1$s.%2$s", String.valueOf(size / 1000), TextUtil.substringRange(String.format("%03d", size % 1000), 0, 2)), " KB"};
        }

        return new String[]{String.valueOf(size), " Bytes"};
    }


    /**
     * This method resolves a file path that may lie in the decompression folder.
     * If so, the marker ending with '#' is removed from the file name
     *
     * @param path current path
     * @return resolved path
     */
    public static String resolveFilePath(String path) {
        if((null == path) || (path.isEmpty())) {
            return "";
        }

        String parent = TextUtil.parentPath(path);
        if(null != parent) {
            //check if parent is decompress folder
            if(parent.endsWith(AppPrefs.getInstance().getCompressionDirName())) {
                // The child starts one character past the parent, the separator between them.
                // Without a '#' the path is returned unchanged. Otherwise everything up to and
                // including the first '#' is dropped, and the path is rebuilt with File.separator.
                String child = path.substring(parent.length() + 1);

                //if present, then chop off hash
                int i = child.indexOf('#');
                if(i >= 0) {
                    child = child.substring(i + 1);
                    path = parent + File.separator + child;
                }
            }
        }

        return path;
    }


    /**
     * @return  network type (null if no application set)
     */
    public static NetworkType getNetworkType() {
        Application app;

        synchronized(lock) {
            app = application;
        }
        if(null == app) {
            return null;
        }

        try {
            ConnectivityManager mgr = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(null == mgr) {
                return NetworkType.NONE;
            }

            NetworkInfo mobile = mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Mobile is checked first, so when both are connected the result is MOBILE. Null means
            // no application was set, while NONE means no manager or nothing connected.
            if((null != mobile) && (mobile.isConnected())) {
                return NetworkType.MOBILE;
            }
            if((null != wifi) && (wifi.isConnected())) {
                return NetworkType.WIFI;
            }
        }
        catch(Exception xx) {
            xx.printStackTrace();
        }

        return NetworkType.NONE;
    }


    /**
     * Slides a view up into place, or up out of sight
     *
     * @param view            view to slide
     * @param displayLocation view whose height is used if the view has none
     * @param visible         if true, show the view, else hide it
     * @param keepVisibility  if true, visibility is left unchanged when hiding
     */
    public static void animateViewSlideBack(View view, View displayLocation, boolean visible, boolean keepVisibility) {
        if(null != view) {
            boolean isHidden = (View.VISIBLE != view.getVisibility());

            //if showing and currently visible, then no op (or if hiding and currently hidden)
            if(visible != isHidden) {
                return;
            }

            int viewHeight = view.getHeight();
            if(0 == viewHeight) {
                if(null != displayLocation) {
                    viewHeight = displayLocation.getHeight();
                }
            }

            //ensure greater than zero
            if(0 == viewHeight) {
                viewHeight = 10;
            }

            //shift view up
            TranslateAnimation a1 = null;
            if(visible) {
                // This mirrors animateViewSlide: showing rises from one height below, and hiding
                // moves one height up.
                a1 = new TranslateAnimation(0, 0, viewHeight, 0);
            }
            else {
                a1 = new TranslateAnimation(0, 0, 0, -viewHeight);
            }
            a1.setDuration(500);
            view.startAnimation(a1);

            // Same hide rule as animateViewSlide, using SlideUpHideTask.
            if(visible) {
                view.setVisibility(View.VISIBLE);
            }
            else if(!keepVisibility && !view.postDelayed(new HideViewTask(view), 400)) {
                //hide now if the delayed hide could not be queued
                view.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Checks if network available (wifi or mobile)
     *
     * @param context current context (if null, returns false)
     * @return true if connection available and connected
     */
    public static boolean isAnyNetworkAvailable(Context context) {
        // Unlike isNetworkAvailable, there is no fallback to the application instance.
        if(null == context) {
            return false;
        }

        try {
            ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(null != mgr) {
                NetworkInfo mobile = mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                // Mobile is tested before Wi-Fi, and either one being available and connected is
                // enough.
                if((null != mobile) && mobile.isAvailable() && mobile.isConnected()) {
                    return true;
                }

                NetworkInfo wifi = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if((null != wifi) && wifi.isAvailable() && wifi.isConnected()) {
                    return true;
                }
            }
        }
        catch(Exception xx) {
            xx.printStackTrace();
        }

        return false;
    }


    /**
     * Determines if one of the application's processes is running (optionally in foreground)
     *
     * @param context        current context
     * @param foregroundOnly if true, only processes with foreground importance are considered
     * @return true if a matching process of the application was found
     */
    public static boolean isAppInForeground(Context context, boolean foregroundOnly) {
        if(null == context) {
            return false;
        }
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if(null == am) {
            return false;
        }

        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if(null == list) {
            return false;
        }

        Iterator<ActivityManager.RunningAppProcessInfo> it = list.iterator();
        ActivityManager.RunningAppProcessInfo inf;

        //process the list
        while(it.hasNext()) {
            inf = it.next();
            if(null == inf) {
                continue;
            }

            //check by foreground flag if requested
            if(foregroundOnly && (inf.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)) {
                continue;
            }

            // processName may be null. The match below is exact against the Java package of
            // ZenvaLinApplication, so a process whose name carries a suffix such as ":x" does not
            // count.
            if(null == inf.processName) {
                continue;
            }

            //if part of our application's processes...we are running
            if(packageName.equals(inf.processName)) {
                System.out.println(">>>>>> forground app : " + inf.processName);
                System.out.println(">>>>>>> pkg name : " + packageName);
                return true;
            }
        }

        return false;
    }


    /**
     * Creates a small thumbnail byte image array from the media store entry matching the file name
     *
     * @param context current context
     * @param path    path to media file
     * @return binary contents of PNG file
     */
    public static byte[] getFileThumbnailBytes(final Context context, String path) {
        return getMediaThumbnailBytes(context, path, false);
    }

    public static String getKeyString()
    {
        return new String(keyChars);
    }

    static private char[] keyChars = new char[] {'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};
}
