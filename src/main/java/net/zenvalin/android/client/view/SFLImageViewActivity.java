package net.zenvalin.android.client.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.clnt.command.CancellableRequest;
import net.zenvalin.android.clnt.command.GetThumbnailCommand;
import net.zenvalin.android.clnt.command.ThumbnailSize;
import net.zenvalin.android.client.common.BackgroundTask;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileListSorter;
import net.zenvalin.android.client.common.Session;
import net.zenvalin.android.client.common.SessionPool;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.client.common.SortedFileList;
import net.zenvalin.android.client.common.StopCheck;
import net.zenvalin.android.response.ByteArrayValue;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.store.SortOrder;

/**
 * Image viewer: shows the images of one folder (or album, or search result) on a swipe pager,
 * starting with the image that was tapped.
 *
 * The intent carries a BrowseOptions under "IMAGEVIEWINFO". Until the folder's image list is
 * loaded, the pager shows three pages with the tapped image in the middle; the first swipe
 * switches to the full list (ImagePagerAdapter). Each page's image is cached as a temp file: a
 * local image is copied there scaled down, a remote one is fetched through the device's session
 * pool (ImageLoader, fetchImage).
 */
public class SFLImageViewActivity extends SFLBaseActivity
{
    /** Longest side, in pixels, of a local image's cached copy. */
    private static final int MAX_IMAGE_SIDE = 2048;

    /** Extensions BitmapFactory can decode. */
    private static final String[] DECODABLE_EXTENSIONS = { "jpg", "jpeg", "png", "gif", "bmp", "webp" };

    // ------------------------------------------------------------------------------------------
    // What is shown (from the intent)
    // ------------------------------------------------------------------------------------------

    /** The folder whose images are listed; list entries are relative to it. */
    String folderPath = "";

    /** The album (media bucket) whose images are listed when browsing recursively. */
    String peerFolderPath = "";

    /** Temp file prefix: the device id of a remote folder, empty for this device. */
    String tempPrefix = "";

    /** The owner of the device browsed; passed along with each image request. */
    String serverName = "";

    /** Encoded entry (SortedFileList) of the image that was tapped. */
    String firstImageName = "";

    /** Encoded entry of the image to keep in view when the list is reloaded. */
    String currentEntry = "";

    SortOrder sortOrder = SortOrder.SortByName;

    /** Sort direction; null sorts by type only. */
    Boolean sortAscending = Boolean.TRUE;

    /** True when the images come from the last search results. */
    boolean fromSearch = false;

    /** True when the images are on this device. */
    boolean isLocal = true;

    /** True when the images of an album are listed instead of a folder. */
    boolean recursive = false;

    // ------------------------------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------------------------------

    /** Set when the list is loaded; a later load marks the list changed. */
    boolean trackChanges = false;
    boolean listChanged = false;
    /** Set when the user cancels the list load. */
    boolean cancelled = false;
    /** Set when the screen is leaving; running requests stop. */
    boolean closing = false;
    boolean destroyed = false;
    /** Set by stopLoading; the list loaders and session waits stop. */
    private volatile boolean stopRequested = false;

    /** Per-file load marks. */
    final ImageStates imageCache = new ImageStates();

    ViewPager viewPager = null;
    ImagePagerAdapter pagerAdapter = null;
    ImageLoader imageLoader = null;
    View.OnClickListener refreshListener = new ImageViewRetryClickListener(this);

    /** Stop check of the sessions taken for this screen. */
    CancelCallback stopCheck = new ImageViewStopCheck(this);
    /** Cancel check of the commands sent for this screen. */
    CancelCallback commandCallback = new ImageViewFinishCheck(this);

    Handler uiHandler = new Handler();

    SessionPool sessionPool = null;
    final Object sessionPoolLock = new Object();
    final Object commandLock = new Object();
    /** The command running for this screen, so a cancel can reach it. */
    CancellableRequest currentCommand = null;

    // ------------------------------------------------------------------------------------------
    // Life cycle
    // ------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        onFetchDone();
        setContentView(R.layout.sflimageview);

        Intent intent = getIntent();
        Serializable extra = (null == intent) ? null : intent.getSerializableExtra("IMAGEVIEWINFO");
        if (extra instanceof BrowseOptions)
        {
            BrowseOptions opt = (BrowseOptions) extra;
            recursive = opt.recursive;
            fromSearch = opt.fromSearch;
            isLocal = opt.isLocal;
            // An album is listed by its bucket, with full paths; a folder by its path.
            if (recursive)
            {
                peerFolderPath = TextUtil.nonNullOrDefault(opt.filter, "", true);
                folderPath = "";
            }
            else
            {
                folderPath = TextUtil.nonNullOrDefault(opt.filter, "", true);
            }
            tempPrefix = TextUtil.nonNullOrDefault(opt.searchText, "", true);
            serverName = TextUtil.nonNullOrDefault(opt.folderPath, "", true);
            firstImageName = TextUtil.nonNullOrDefault(opt.hash, "", true);
            currentEntry = firstImageName;
            if (null != opt.sortMode)
            {
                sortOrder = opt.sortMode;
            }
            sortAscending = Boolean.valueOf(opt.ascending);
        }

        imageLoader = new ImageLoader(this, 2);
        pagerAdapter = new ImagePagerAdapter(this, this);
        viewPager = (ViewPager) findViewById(R.id.sflimageview_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pagerAdapter);
        // The tapped image is the middle one of the three first pages.
        viewPager.setCurrentItem(1, false);

        reloadPages(tempPrefix, serverName);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        onMessageReceived("", "");
    }

    @Override
    public void onDestroy()
    {
        closing = true;
        destroyed = true;
        stopLoading();
        if (null != imageLoader)
        {
            imageLoader.shutdown();
        }
        // A pool taken from the registry goes back there for the browsing screen.
        SessionPool pool;
        synchronized (sessionPoolLock)
        {
            pool = sessionPool;
        }
        if (null != pool)
        {
            SessionPoolRegistry.getInstance().add(pool);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (KeyEvent.KEYCODE_BACK == keyCode)
        {
            closing = true;
            stopLoading();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;
    }

    /** Goes back to the previous screen (back button of the layout). */
    public void onGoBackBtnClick(View view)
    {
        closing = true;
        stopLoading();
        finish();
    }

    @Override
    public BackgroundTask createRequest()
    {
        return null;
    }

    @Override
    public void onStepResult(int pos, int size, DownloadManager curFile)
    {
    }

    @Override
    public void onStepDone(int pos, int size, DownloadManager curFile)
    {
    }

    @Override
    public void onStepError(int pos, int size, DownloadManager curFile)
    {
    }

    /** Shows the pages again, e.g. after a cached image was removed for a retry. */
    @Override
    public void onMessageReceived(String title, String message)
    {
        refreshImages();
    }

    @Override
    protected String getScreenTag()
    {
        return "imageviewactivity";
    }

    // ------------------------------------------------------------------------------------------
    // Image list
    // ------------------------------------------------------------------------------------------

    /**
     * Starts building the image list again for the given device id and owner. The list goes to
     * SortedFileList; ImageListUpdater applies it when done.
     */
    void reloadPages(String prefix, String owner)
    {
        tempPrefix = TextUtil.nonNullOrDefault(prefix, "", true);
        serverName = TextUtil.nonNullOrDefault(owner, "", true);
        cancelled = false;
        stopRequested = false;
        SortedFileList.getInstance().clear();

        Thread loader;
        if (fromSearch)
        {
            loader = new ImageListCollector(this, folderPath, tempPrefix, FileListSorter.getInstance());
        }
        else if (recursive)
        {
            loader = new PeerImageLoader(this);
        }
        else if (isLocal)
        {
            loader = new LocalImageScanner(this);
        }
        else
        {
            loader = new ServerImageLoader(this, null, null, -1, tempPrefix);
        }
        showProgressDialog(new ImageViewCancelDialogListener(this));
        loader.setDaemon(true);
        loader.start();
    }

    void dismissProgress()
    {
        dismissProgressDialog();
        // From now on a new list load counts as a change.
        trackChanges = true;
    }

    Handler getUiHandler()
    {
        return uiHandler;
    }

    /** Redraws the pages with the images cached so far. */
    void refreshImages()
    {
        if (null != pagerAdapter && !destroyed)
        {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /** Stops list loading and session waits; a running command is cancelled. */
    void stopLoading()
    {
        stopRequested = true;
        synchronized (commandLock)
        {
            if (null != currentCommand)
            {
                currentCommand.cancel();
            }
        }
    }

    boolean isStopRequested()
    {
        return stopRequested || closing || destroyed;
    }

    boolean isLoadCanceled()
    {
        return cancelled || isStopRequested();
    }

    // ------------------------------------------------------------------------------------------
    // Showing images
    // ------------------------------------------------------------------------------------------

    /**
     * Shows an image file scaled to the screen. A file that exists but does not decode is marked
     * broken, so it is not fetched again.
     */
    boolean displayFile(File file, ImageView view)
    {
        if (null == file || null == view || !file.isFile())
        {
            return false;
        }
        Bitmap bitmap = null;
        try
        {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, screenSide());
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (OutOfMemoryError e)
        {
            markOversized(file.getName());
            return false;
        }
        if (null == bitmap)
        {
            markBroken(file.getName());
            return false;
        }
        view.setImageBitmap(bitmap);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return true;
    }

    /** Shows a temp file that is already cached. */
    boolean showCachedImage(File file, ImageView view)
    {
        return displayFile(file, view);
    }

    /**
     * Puts the image at url into the temp file target: a local image is copied there scaled
     * down, a remote one is fetched from the device. Runs on a loader thread.
     */
    ResultCode fetchImage(String prefix, String label, long value, String url, boolean reload, File target)
    {
        if (isLoadCanceled())
        {
            return ResultCode.MRET_ERR_CANCELED;
        }
        if (null == prefix || prefix.isEmpty())
        {
            return copyLocalImage(url, target);
        }
        return fetchRemoteImage(url, reload, target);
    }

    private ResultCode copyLocalImage(String path, File target)
    {
        File src = new File(TextUtil.nonNullOrDefault(path, "", true));
        if (!src.isFile())
        {
            return ResultCode.MRET_ERR_FAIL;
        }
        OutputStream out = null;
        try
        {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src.getAbsolutePath(), bounds);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, MAX_IMAGE_SIDE);
            Bitmap bitmap = BitmapFactory.decodeFile(src.getAbsolutePath(), opts);
            if (null == bitmap)
            {
                markBroken(target.getName());
                return ResultCode.MRET_ERR_FAIL;
            }
            Bitmap.CompressFormat format = src.getName().toLowerCase().endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            out = new FileOutputStream(target);
            boolean written = bitmap.compress(format, 90, out);
            bitmap.recycle();
            return written ? ResultCode.MRET_SUCCESS : ResultCode.MRET_ERR_FAIL;
        }
        catch (OutOfMemoryError e)
        {
            markOversized(target.getName());
            return ResultCode.MRET_ERR_FAIL;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return ResultCode.MRET_ERR_FAIL;
        }
        finally
        {
            if (null != out)
            {
                try
                {
                    out.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    private ResultCode fetchRemoteImage(String url, boolean reload, File target)
    {
        BaseResponse reply = new ByteArrayValue();
        Session session = openSession(reply, null, null, -1, new ImageViewCancelCheck(this), false);
        if (null == session)
        {
            return ResultCode.fromCode(reply.getResCode());
        }
        boolean keep = true;
        FileTransferChannel chan = session.getConnection();
        try
        {
            chan.acquire();
            GetThumbnailCommand command = new GetThumbnailCommand(chan, url, ThumbnailSize.VGA, reload);
            command.setCancelChecker(commandCallback);
            synchronized (commandLock)
            {
                currentCommand = command;
            }
            command.execute();
            BaseResponse res = (BaseResponse) command.getResponse();
            int code = res.getResCode();
            if (ResultCode.MRET_SUCCESS.getCode() != code)
            {
                // A broken connection is not reused.
                keep = ResultCode.MRET_ERR_COMMUNICATION.getCode() != code
                        && ResultCode.MRET_ERR_CONNECT_FAIL.getCode() != code;
                return ResultCode.fromCode(code);
            }
            byte[] data = (res instanceof ByteArrayValue) ? ((ByteArrayValue) res).getPayload() : null;
            if (null == data || 0 == data.length)
            {
                return ResultCode.MRET_ERR_FAIL;
            }
            OutputStream out = new FileOutputStream(target);
            try
            {
                out.write(data);
            }
            finally
            {
                out.close();
            }
            return ResultCode.MRET_SUCCESS;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            keep = false;
            return ResultCode.MRET_ERR_FAIL;
        }
        finally
        {
            synchronized (commandLock)
            {
                currentCommand = null;
            }
            chan.release();
            if (!keep)
            {
                session.release();
            }
            giveBackSession(session);
        }
    }

    /**
     * Takes a logged-in session of the browsed device from its pool. The pool is the one the
     * browsing screen parked in SessionPoolRegistry under the device id; it stays with this screen
     * until it closes. Sessions that are not logged in or whose channel dropped are handed back
     * and the next one is tried. Returns null, with the reason in reply, when none is available.
     * nickKey, upId and devIdx name the device when no pool is held yet (upId falls back to the
     * temp prefix, which is the device id).
     */
    Session openSession(BaseResponse reply, String nickKey, String upId, int devIdx, StopCheck check, boolean isSingle)
    {
        String deviceId = TextUtil.nonNullOrDefault(upId, "", true);
        if (deviceId.isEmpty())
        {
            deviceId = tempPrefix;
        }
        SessionPool pool;
        synchronized (sessionPoolLock)
        {
            if (null == sessionPool)
            {
                sessionPool = SessionPoolRegistry.getInstance().remove(deviceId);
            }
            pool = sessionPool;
        }
        if (null == pool)
        {
            if (null != reply)
            {
                reply.setResCode(ResultCode.MRET_ERR_PEER_NOT_FOUND.getCode());
                reply.setResult("no session for " + deviceId);
            }
            return null;
        }

        // One try per session the pool can hold, but at least one and at most ten.
        for (int chances = 0; chances < 10; chances++)
        {
            if (null != check && check.isStopped())
            {
                break;
            }
            Session session = pool.take(check);
            if (null == session)
            {
                break;
            }
            FileTransferChannel chan = session.getConnection();
            if (session.isInUse() && null != chan && chan.isConnected())
            {
                return session;
            }
            // Not logged in, or the connection expired: back to the pool.
            if (session.isInUse())
            {
                session.release();
            }
            pool.giveBack(session);
            if (isSingle)
            {
                break;
            }
        }
        if (null != reply)
        {
            boolean stopped = null != check && check.isStopped();
            reply.setResCode(stopped ? ResultCode.MRET_ERR_CANCELED.getCode() : ResultCode.MRET_ERR_EXPIRED.getCode());
            reply.setResult("");
        }
        return null;
    }

    private void giveBackSession(Session session)
    {
        SessionPool pool;
        synchronized (sessionPoolLock)
        {
            pool = sessionPool;
        }
        if (null != pool)
        {
            pool.giveBack(session);
        }
        else
        {
            session.release();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Per-file marks
    // ------------------------------------------------------------------------------------------

    /** A fetch of this image (base name of its url) failed; it is shown as missing. */
    void setFailed(String baseName)
    {
        imageCache.markFailed(baseName);
    }

    /** This image (base name of its url) may be fetched again. */
    void setLoaded(String baseName)
    {
        imageCache.clearFailed(baseName);
    }

    void markBroken(String tempName)
    {
        imageCache.markBroken(tempName);
    }

    void markOversized(String tempName)
    {
        imageCache.markOversized(tempName);
    }

    boolean isBroken(String tempName)
    {
        return imageCache.isBroken(tempName);
    }

    /** A temp file was deleted for a retry: its marks go. */
    void onFileDeleted(String tempName)
    {
        imageCache.forget(tempName);
    }

    /** True for a temp file that cannot be shown: broken, too large, or its fetch failed. */
    boolean isBlockedFile(String tempName)
    {
        return imageCache.isBlocked(tempName);
    }

    /** True for a file whose type BitmapFactory cannot decode. */
    boolean isBlockedExtension(String name)
    {
        String lower = TextUtil.nonNullOrDefault(name, "", true).toLowerCase();
        int dot = lower.lastIndexOf('.');
        if (dot < 0)
        {
            return true;
        }
        String ext = lower.substring(dot + 1);
        for (String known : DECODABLE_EXTENSIONS)
        {
            if (known.equals(ext))
            {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    private int screenSide()
    {
        try
        {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            return Math.max(dm.widthPixels, dm.heightPixels);
        }
        catch (Exception e)
        {
            return MAX_IMAGE_SIDE;
        }
    }

    /** Power-of-two sample size that brings the longer side to at most maxSide. */
    static int sampleSize(int width, int height, int maxSide)
    {
        int sample = 1;
        int side = Math.max(width, height);
        while (maxSide > 0 && side / sample > maxSide)
        {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Load marks of the images: fetches that failed (by base name of the url), and temp files
     * that are broken or too large to show (by temp file name).
     */
    static class ImageStates
    {
        private final HashSet<String> failed = new HashSet<String>();
        private final HashSet<String> broken = new HashSet<String>();
        private final HashSet<String> oversized = new HashSet<String>();

        synchronized void markFailed(String baseName)
        {
            if (null != baseName && !baseName.isEmpty())
            {
                failed.add(baseName);
            }
        }

        synchronized void clearFailed(String baseName)
        {
            failed.remove(baseName);
        }

        synchronized void markBroken(String tempName)
        {
            broken.add(tempName);
        }

        synchronized void markOversized(String tempName)
        {
            oversized.add(tempName);
        }

        synchronized boolean isBroken(String tempName)
        {
            return broken.contains(tempName) || oversized.contains(tempName);
        }

        synchronized void forget(String tempName)
        {
            broken.remove(tempName);
            oversized.remove(tempName);
        }

        /** Temp names end with the base name of their url (TempFileManager). */
        synchronized boolean isBlocked(String tempName)
        {
            if (null == tempName)
            {
                return false;
            }
            if (broken.contains(tempName) || oversized.contains(tempName))
            {
                return true;
            }
            Iterator<String> it = failed.iterator();
            while (it.hasNext())
            {
                if (tempName.endsWith(it.next()))
                {
                    return true;
                }
            }
            return false;
        }

        /** Forgets the failed fetches, so the images are asked for again. */
        synchronized void clear()
        {
            failed.clear();
        }

        /** Forgets the broken and too large files, for a list built anew. */
        synchronized void reset()
        {
            broken.clear();
            oversized.clear();
        }
    }
}
