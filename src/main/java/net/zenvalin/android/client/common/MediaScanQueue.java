/*
 * Runs a single background daemon worker that feeds media files to Android's media scanner and
 * removes media-store entries. Producers call the enqueue methods, which put record codes, raw
 * paths or ScanItem objects into a shared queue under queueLock and wake the worker. run takes
 * everything queued in one dequeue, connects the MediaScannerConnection on demand, and handles
 * each entry in turn. A path is scanned and the worker waits for onScanCompleted; a code is looked
 * up through DownloadManager and its file or directory contents are scanned; a ScanItem goes to
 * scanPath for deletion. Nothing is processed until start supplies a Context and launches the
 * worker. stop, together with the flags under stateLock, ends the worker and lets a start issued
 * during its exit take effect afterwards.
 */
package net.zenvalin.android.client.common;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.WaitSendInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MediaScanQueue implements MediaScannerConnection.MediaScannerConnectionClient, Runnable
{
    /**
     * Created eagerly; the private constructor makes this the only instance.
     */
    private static MediaScanQueue instance = new MediaScanQueue();
    /**
     * Sentinel that ends the worker. run compares it by identity, so it never collides with a
     * queued value.
     */
    static final Object stopToken = new Object();

    /**
     * Replaced on every start call and used by scanPath and for each new scanner connection.
     */
    private Context context = null;

    /**
     * Guards started, stopRequested, finished and restartPending.
     */
    private Object stateLock = new Object();
    private boolean stopRequested = false;
    private boolean started = false;
    private boolean finished = false;
    private boolean restartPending = false;

    /**
     * Holds Integer record codes, String paths, ScanItem deletions and the stop token.
     */
    private ConcurrentLinkedQueue pendingQueue = new ConcurrentLinkedQueue();
    /**
     * Monitor for the queue. The contains-then-offer check in enqueue and the wait in dequeue both
     * need it, even though the queue itself is concurrent.
     */
    private Object queueLock = new Object();
    private MediaScannerConnection scannerConnection = null;
    /**
     * Real external storage path, used to map paths between the /sdcard alias and this root in
     * both directions.
     */
    private String externalStorageRoot = "";

    /**
     * Scratch objects reused by the worker thread for each record code; in this class only run
     * touches them.
     */
    WaitSendInfo fileList = DownloadManager.getInstance().newRecord();
    MessageInfo fileIterator = DownloadManager.getInstance().newInfo();
    TransferCommand pathState = new TransferCommand();
    /**
     * Monitors that the scanner callbacks notify; each wait in run pairs with one of them.
     */
    private Object connectedLock = new Object();
    private Object scanLock = new Object();

    private MediaScanQueue()
    {
        try
        {
            this.externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        catch (Exception pe)
        {
            // If the lookup throws, the alias itself serves as root, which turns off the /sdcard
            // remapping in run.
            this.externalStorageRoot = "/sdcard";
            pe.printStackTrace();
        }
    }

    public static MediaScanQueue getInstance()
    {
        return instance;
    }

    /**
     * Starts the worker once per started state; a second call while started is a no-op.
     */
    public void start(Context context2)
    {
        this.context = context2;
        synchronized (this.stateLock)
        {
            if (!this.started)
            {
                // A non-null connection with finished still false means a worker from before the
                // last stop has not yet left run.
                if (this.scannerConnection != null && this.finished == false)
                {
                    // The previous worker is still exiting; it starts the new one when it does.
                    this.started = true;
                    this.restartPending = true;
                    return;
                }
                this.stopRequested = false;
                this.finished = false;
                synchronized (this.queueLock)
                {
                    // A stop token the old worker never consumed, because it left through the
                    // stopRequested check, would otherwise end the new worker on its first
                    // dequeue.
                    pendingQueue.remove(stopToken);
                }
                if (this.scannerConnection != null && this.scannerConnection.isConnected() == true)
                {
                    this.scannerConnection.disconnect();
                }
                // A new connection for each worker; run connects it lazily on first use.
                this.scannerConnection = new MediaScannerConnection(this.context, this);
                Thread gt = new Thread(this);
                // Daemon, so the worker does not keep the JVM from exiting.
                gt.setDaemon(true);
                gt.start();
                this.started = true;
                try {stateLock.notifyAll();} catch (Exception ignore) {}
            }

        }
    }

    public void enqueueCode(Integer code)
    {
        enqueue((Object)code);
    }

    /**
     * Null is ignored, and an item equal to one still waiting is dropped. Integers and Strings
     * compare by value, while ScanItem, lacking its own equals, compares by identity. A single
     * notify suffices because only the worker waits on queueLock.
     */
    protected void enqueue(Object sth)
    {
        if (sth != null)
        {
            synchronized (this.queueLock)
            {
                if (pendingQueue.contains(sth) == false)
                {
                    if (pendingQueue.offer(sth) == true)
                    {
                        this.queueLock.notify();
                    }
                }
            }
        }
    }

    /**
     * Queues a ScanItem, which the worker turns into deleting the path's media-store entries. This
     * happens only for files whose MIME type, derived from the extension, contains video, audio or
     * image. Failures in the lookup are printed and the path is skipped.
     */
    public void enqueueMedia(String path)
    {
        if (path != null && !path.isEmpty() )
        {
            try
            {
                String fileExt = FileUtils.getFileExtension(path);
                String mimeType = FileUtils.getMimeType(fileExt);
                if ((mimeType != null) &&
                    ((mimeType.indexOf("video")>=0) || (mimeType.indexOf("audio") >= 0) ||
                    (mimeType.indexOf("image")>=0)))
                {
                    ScanItem item = new ScanItem(path);
                    enqueue((Object) item);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts on every alias of one path at once: the path as given, its counterpart under the other
     * storage prefix, and its canonical form when that resolves. For example, with root
     * /storage/emulated/0, /sdcard/DCIM/a.jpg gets the alternative made by joining the root with
     * /DCIM/a.jpg. With deleteEntries the aliases go to MediaUtils.deleteMediaFiles. Otherwise
     * they are handed to the static scanFile without a callback, so this never waits on scanLock.
     */
    public void scanPath(String info, boolean deleteEntries)
    {
        if ((info == null) || (info.isEmpty() == true))
        {
            return;
        }

        try
        {
            String alternative = null;
            // The length checks require something after the prefix, so the bare prefix alone
            // yields no alternative.
            if ((info.startsWith("/sdcard")) && (info.length() > 7))
            {
                alternative = TextUtil.joinPath(this.externalStorageRoot, info.substring(7));
            }
            else if ((info.startsWith(this.externalStorageRoot)) && (info.length() > this.externalStorageRoot.length()))
            {
                alternative = TextUtil.joinPath("/sdcard", info.substring(this.externalStorageRoot.length()));
            }
            if ((alternative != null) && (alternative.isEmpty() == false))
            {
                String canonical = null;
                File target = new File(info);
                try
                {
                    // A failure to canonicalise only drops that alias.
                    canonical = target.getCanonicalPath();
                }
                catch (Exception e) {}
                if (deleteEntries == true)
                {
                    if (canonical != null)
                    {
                        MediaUtils.deleteMediaFiles(this.context.getContentResolver(), null, new String[]{info, alternative, canonical});
                    }
                    else
                    {
                        MediaUtils.deleteMediaFiles(this.context.getContentResolver(), null, new String[]{info, alternative});
                    }
                }
                else if (canonical != null)
                {
                    MediaScannerConnection.scanFile(this.context,new String[]{info, alternative, canonical}, null, null);
                }
                else
                {
                    MediaScannerConnection.scanFile(this.context,new String[]{info, alternative}, null, null);
                }
            }
            else
            {
                File target = new File(info);
                String canonical = null;
                try
                {
                    canonical = target.getCanonicalPath();
                }
                catch (Exception e) {}

                if (deleteEntries == true)
                {
                    if (canonical != null)
                    {
                        MediaUtils.deleteMediaFiles(this.context.getContentResolver(), null, new String[]{info, canonical});
                    }
                    else {
                        MediaUtils.deleteMediaFiles(this.context.getContentResolver(), null, new String[]{ info });
                    }
                }
                else if (canonical != null)
                {
                    MediaScannerConnection.scanFile(this.context,new String[]{info, canonical}, null, null);
                }
                else
                {
                    MediaScannerConnection.scanFile(this.context, new String[]{ info }, null, null);
                }
            }
        }
        catch (Exception e2)
        {
            e2.printStackTrace();
        }
    }

    /**
     * Always deletes rather than rescans; an empty or missing path does nothing.
     */
    protected void scanItem(ScanItem item)
    {
        if (item != null)
        {
            String path = item.getPath();
            if (path != null && (path.isEmpty() == false))
            {
                scanPath(path, true);
            }
        }
    }

    /**
     * Clearing started lets a later start launch a fresh worker. The flag makes the worker exit at
     * its next check, and the token wakes it if it is blocked in dequeue.
     */
    public void stop()
    {
        synchronized (this.stateLock)
        {
            this.started = false;
            this.stopRequested = true;
        }
        this.requestStop();
    }

    /**
     * Same MIME filter as enqueueMedia, but the bare String makes the worker scan the file through
     * the connection instead of deleting entries.
     */
    public void enqueueRawPath(String path)
    {
        if (path != null)
        {
            String fileExt = FileUtils.getFileExtension(path);
            String mimeType = FileUtils.getMimeType(fileExt);
            if ((mimeType != null) &&
                    ((mimeType.indexOf("video")>=0) || (mimeType.indexOf("audio") >= 0) ||
                            (mimeType.indexOf("image")>=0)))
            {
                enqueue((Object) path);
            }
        }
    }

    /**
     * Blocks until the queue has something, then drains all of it at once. One item comes back as
     * itself; two or more come back as an ArrayList in queue order, so a queue holding 5 and
     * "a.jpg" becomes a list of both. Exceptions, including an interrupted wait, are swallowed and
     * the loop waits again.
     */
    protected Object dequeue()
    {
        for (;;)
        {
            try
            {
                synchronized (this.queueLock)
                {
                    Object sth = pendingQueue.poll();
                    if (sth != null)
                    {
                        ArrayList output = null;
                        Object iter = pendingQueue.poll();
                        while (iter != null)
                        {
                            if (output == null)
                            {
                                output = new ArrayList();
                                output.add(sth);
                                sth = null;
                            }
                            output.add(iter);
                            iter = pendingQueue.poll();
                        }
                        if (output != null)
                        {
                            return output;
                        }
                        return sth;
                    }
                    else
                    {
                        queueLock.wait();
                    }
                }
            }
            catch (Exception pe) {}
        }
    }

    public void requestStop()
    {
        enqueue(stopToken);
    }

    @Override
    public void onMediaScannerConnected()
    {
        // Wakes the worker waiting in run after connect.
        synchronized (this.connectedLock)
        {
           this.connectedLock.notify();
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri)
    {
        // Wakes the worker after a scanFile. The worker calls scanFile while holding scanLock and
        // only releases it by waiting, so this notify cannot arrive before that wait begins.
        synchronized (this.scanLock)
        {
            this.scanLock.notify();
        }
    }

    @Override
    public void run()
    {
        try
        {
            Object sth;

            while (true)
            {
                // A short pause that paces each round of the loop.
                try
                {Thread.sleep(5);}
                catch (Exception pe){}

                try
                {
                    synchronized (this.stateLock)
                    {
                        // A stop requested before blocking exits without touching the queue.
                        if (this.stopRequested == true)
                        {
                            break;
                        }
                    }
                    sth = dequeue();
                    if (sth == stopToken)
                    {
                        break;
                    }
                    else if ((sth == null) || (scannerConnection == null))
                    {
                        continue;
                    }

                    // Connects lazily and waits up to 10 s for the connected callback, which may
                    // also come within connect(). If it is still not connected, the item is
                    // re-queued and retried.
                    if (this.scannerConnection.isConnected() == false)
                    {
                        synchronized (this.connectedLock)
                        {
                            this.scannerConnection.connect();
                            try
                            {if (this.scannerConnection.isConnected() == false) this.connectedLock.wait(10000);}
                            catch (Exception pe) {}
                        }
                    }
                    if (this.scannerConnection.isConnected() == false)
                    {
                        // The whole dequeued object, batch list included, goes back to the queue.
                        enqueue(sth);
                        continue;
                    }
                }
                catch (Exception e)
                {
                    continue;
                }

                try
                {
                    String path = null;
                    ScanItem scanItem = null;
                    Integer code = null;
                    ArrayList list = null;
                    int loop = 0;
                    // A batch is walked by index; a single item is handled in one pass of the do
                    // loop.
                    if (sth instanceof ArrayList == true)
                    {
                        list = (ArrayList)sth;
                        sth = null;
                    }
                   // For a list of n items the body runs n + 1 times. Passes 0 to n - 1 each load
                   // one item; the last pass finds the index at the end, clears list and does
                   // nothing else, which ends the loop. For a single item list stays null and the
                   // body runs once.
                   do
                    {
                        if (list != null)
                        {
                            if (loop < list.size())
                            {
                                Object item = list.get(loop++);
                                if (item instanceof Integer)
                                {
                                    code = (Integer) item;
                                }
                                else if (item instanceof String)
                                {
                                    path = (String) item;
                                }
                                else if (item instanceof ScanItem)
                                {
                                    scanItem = (ScanItem) item;
                                }
                            }
                            else
                            {
                                list = null;
                            }
                        }
                        else if (sth instanceof Integer)
                        {
                            code = (Integer) sth;
                        }
                        else if (sth instanceof String)
                        {
                            path = (String) sth;
                        }
                        else if (sth instanceof ScanItem)
                        {
                            scanItem = (ScanItem) sth;
                        }
                        // Pauses 5 ms before each item.
                        try
                        {Thread.sleep(5);}
                        catch (Exception pe){}

                        if ((path != null) && (path.isEmpty() == false))
                        {
                            File file = new File(path);
                            path = file.getAbsolutePath();
                            // Rewrites an /sdcard path onto the real root unless the root itself
                            // starts with /sdcard. For example, /sdcard/Music/x.mp3 with root
                            // /storage/emulated/0 becomes that root joined with /Music/x.mp3.
                            if (this.externalStorageRoot != null && (this.externalStorageRoot.isEmpty() == false) &&
                                    this.externalStorageRoot.startsWith("/sdcard") == false &&
                                    (path.startsWith("/sdcard")) && (path.length() > 7))
                            {
                                path = TextUtil.joinPath(this.externalStorageRoot, path.substring(7));
                            }
                            synchronized (this.scanLock)
                            {
                                // The wait has no timeout; the worker resumes only when
                                // onScanCompleted notifies scanLock.
                                this.scannerConnection.scanFile(path, null);
                                try
                                {
                                    this.scanLock.wait();
                                }
                                catch (Exception pe) {}
                            }
                        }
                        if (scanItem != null)
                        {
                            scanItem(scanItem);
                        }
                        if (code != null)
                        {
                            // Narrowing to short keeps only the low 16 bits, so 70000 becomes
                            // 4464.
                            short code2 = code.shortValue();
                            // On success fileList holds the record, whose file name is parsed into
                            // pathState; only records with an empty target are scanned.
                            ResultCode resultCode = DownloadManager.getInstance().loadRecord(code2, fileList);
                            if (ResultCode.MRET_SUCCESS == resultCode)
                            {
                                this.pathState.parseLine(this.fileList.getFileName());
                                if (this.pathState.getTarget().isEmpty() == true)
                                {
                                    // A single-file record scans its target path if the MIME
                                    // filter passes, with the same /sdcard remapping as a plain
                                    // path.
                                    if (this.pathState.isDirOrMultiOrList() == false)
                                    {
                                        path = TextUtil.toNativeSeparators(this.pathState.getTargetPathName());
                                        String fileExt = FileUtils.getFileExtension(path);
                                        String mimeType = FileUtils.getMimeType(fileExt);
                                        if ((mimeType != null) &&
                                                ((mimeType.indexOf("video")>=0) || (mimeType.indexOf("audio") >= 0) ||
                                                        (mimeType.indexOf("image")>=0)))
                                        {
                                            File file = new File(path);
                                            path = file.getAbsolutePath();
                                            if ((externalStorageRoot != null) &&
                                                    (externalStorageRoot.isEmpty() == false) &&
                                                    (externalStorageRoot.startsWith("/sdcard") == false) &&
                                                    (path.startsWith("/sdcard")) && (path.length() > 7))
                                            {
                                                path = TextUtil.joinPath(externalStorageRoot, path.substring(7));
                                            }
                                            synchronized (this.scanLock)
                                            {
                                                this.scannerConnection.scanFile(path, null);
                                                try
                                                {this.scanLock.wait();}
                                                catch (Exception pe) {}
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // For a directory, multi-file or list record, each
                                        // successfully fetched entry name is appended to the
                                        // target path, then filtered and scanned one by one.
                                        String basePath = TextUtil.toNativeSeparators(this.pathState.getTargetPathName());
                                        this.fileList.loadPagesSync(0, true);
                                        try
                                        {
                                            while (this.fileList.fetchNext(this.fileIterator) == true)
                                            {
                                                ResultCode ret = this.fileIterator.getStatus();
                                                if (ResultCode.MRET_SUCCESS == ret)
                                                {
                                                    path = basePath.concat(File.separator).concat(this.fileIterator.getName());
                                                    String fileExt = FileUtils.getFileExtension(path);
                                                    String mimeType = FileUtils.getMimeType(fileExt);
                                                    if ((mimeType != null) &&
                                                            ((mimeType.indexOf("video")>=0) || (mimeType.indexOf("audio") >= 0) ||
                                                                    (mimeType.indexOf("image")>=0)))
                                                    {
                                                        File file = new File(path);
                                                        path = file.getAbsolutePath();
                                                        if ((externalStorageRoot != null) &&
                                                                (externalStorageRoot.isEmpty() == false) &&
                                                                (externalStorageRoot.startsWith("/sdcard") == false) &&
                                                                (path.startsWith("/sdcard")) && (path.length() > 7))
                                                        {
                                                            path = TextUtil.joinPath(externalStorageRoot, path.substring(7));
                                                        }
                                                        synchronized (this.scanLock)
                                                        {
                                                            this.scannerConnection.scanFile(path, null);
                                                            try
                                                            {this.scanLock.wait();}
                                                            catch (Exception pe) {}
                                                        }
                                                    }
                                                }
                                            }

                                        }
                                        finally
                                        {
                                            // Pages are released even if an entry throws, so the
                                            // shared fileList is not left loaded.
                                            this.fileList.releasePages();
                                        }
                                    }
                                }
                            }
                        }
                        // Clearing these on each pass keeps the next batch item from reprocessing
                        // values from this one.
                        path = null;
                        scanItem = null;
                        code = null;
                    }
                    while (list != null);

                    // The connection is dropped after each dequeued batch; the next batch
                    // reconnects it lazily.
                    try
                    {this.scannerConnection.disconnect();}
                    catch (Exception e) {}
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    try
                    {
                        this.scannerConnection.disconnect();
                    }
                    catch (Exception e2){}
                }
                catch (Error err)
                {
                    // release the scanner connection before propagating
                    try
                    {
                        this.scannerConnection.disconnect();
                    }
                    catch (Exception e2)
                    {
                        throw err;
                    }
                    throw err;
                }
            }

            // Reached only through the break on the stop flag or the stop token.
            if (this.scannerConnection != null && this.scannerConnection.isConnected() == true)
            {
                this.scannerConnection.disconnect();
            }
        }
        finally
        {
            synchronized (this.stateLock)
            {
                // Setting finished tells start that a new worker may be created.
                this.finished = true;
                try {this.stateLock.notifyAll();} catch (Exception pe){}
                // A start that came in while this worker was exiting is carried out now.
                boolean restart = this.restartPending && this.started;
                this.restartPending = false;
                if (restart)
                {
                    // started is cleared first because start does nothing while it is set. The
                    // nested start then sees finished true and launches a new thread, re-entering
                    // stateLock, which this thread already holds.
                    this.started = false;
                    start(this.context);
                }
            }
        }
    }
}
