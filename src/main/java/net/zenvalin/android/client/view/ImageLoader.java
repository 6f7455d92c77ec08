/*
 * Loads images into ImageViews through a bounded request queue served by daemon worker threads.
 * requestLoad and loadIntoView bind each view to a key made of temp prefix plus URL. They show the
 * cached temp file when it exists and displays, and otherwise queue a download. Workers take
 * requests in batches and drop duplicate URLs within a batch. For each request whose view is still
 * bound, they fetch the file through the activity, mark it loaded or failed, and schedule a
 * refresh. shutdown refuses new requests and queues a stop marker that each worker hands on before
 * exiting.
 */
package net.zenvalin.android.client.view;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.TempFileManager;

/*****************************************************************************
 * View 上で画像を描画させるためのローダー
 ****************************************************************************/
class ImageLoader implements Runnable
{
  final SFLImageViewActivity activity;

  private BlockingQueue queue = null;
  /**
   * Set by shutdown under stateLock; afterwards requestLoad refuses every request.
   */
  private boolean stopped = false;
  private Object stateLock = new Object();
  /**
   * Guards the two maps, which are kept as inverses: viewsByKey maps temp prefix plus URL to the
   * view waiting for it, and keysByView maps the other way.
   */
  private Object mapLock = new Object();
  Hashtable viewsByKey = new Hashtable();
  Hashtable keysByView = new Hashtable();

  /**
   * Marker request compared by identity; a worker that takes it stops and puts it back so the next
   * worker stops too.
   */
  final ImageLoadRequest stopSignal;

  Runnable refreshTask = new ImageLoaderRefreshTask(this);

  ImageLoader(SFLImageViewActivity a, int nThreads)
  {
    activity = a;

    queue = new ArrayBlockingQueue(200);
    stopSignal = new ImageLoadRequest(a, "", "FINISH", "FINISH", "", 0L, false, null);
    // Each of the nThreads workers runs this object's run loop on the shared queue; as daemon
    // threads they don't keep the process alive.
    for (int i = 0; i < nThreads; i++)
    {
      Thread imageProcThread = new Thread(this);
      imageProcThread.setDaemon(true);
      imageProcThread.start();
    }
  }

  public void shutdown()
  {
    synchronized (stateLock)
    {
      stopped = true;
    }
    try
    {
      // Pending requests are dropped before the marker is queued, so workers reach it without
      // serving them.
      queue.clear();
      queue.put(stopSignal);
    }
    catch (Exception e)
    {
      // ignore
    }
  }

  public void processRequest(ImageLoadRequest loadRequest)
  {
    // The name is built as in loadIntoView, from prefix, URL base name, key and value, so both
    // look at the same file.
    String baseName = TextUtil.baseName(loadRequest.url);
    String fileName = TempFileManager.getInstance().buildTempFileName(loadRequest.tempPrefix, baseName,
            loadRequest.key, loadRequest.value);
    File tf = AppPrefs.getInstance().getTempFile(activity, fileName);

    // File already present: the view is only unbound and a refresh is scheduled, with no fetch.
    if (tf.exists())
    {
      ImageView targetView = null;
      synchronized (mapLock)
      {
        String itemKey = loadRequest.tempPrefix + loadRequest.url;
        targetView = (ImageView) viewsByKey.remove(itemKey);
        if (targetView != null)
          keysByView.remove(targetView);
      }
      // Refreshes wait 100 ms after a cached or failed file and 50 ms after a successful fetch.
      // Each post first removes the pending one, so close results share one refresh.
      activity.getHandler().removeCallbacks(refreshTask);
      activity.getHandler().postDelayed(refreshTask, 100);
    }
    else
    {
      ImageView targetView = null;
      synchronized (mapLock)
      {
        String itemKey = loadRequest.tempPrefix + loadRequest.url;
        // The binding is removed whatever the outcome. A null view means the view was rebound to
        // another key or an earlier request for this key already took it, so nothing is fetched.
        targetView = (ImageView) viewsByKey.remove(itemKey);
        if (targetView != null)
          keysByView.remove(targetView);
      }

      // 以下 view は null かもしれない
      if (targetView != null)
      {
        ResultCode result = activity.fetchImage(loadRequest.tempPrefix, loadRequest.label, loadRequest.value,
                loadRequest.url, loadRequest.reload, tf);
        if (result == ResultCode.MRET_SUCCESS && tf.exists())
        {
          String fileName1 = loadRequest.url;
          String fileName2 = TextUtil.baseName(fileName1);
          activity.setLoaded(fileName2);

          activity.getHandler().removeCallbacks(refreshTask);
          activity.getHandler().postDelayed(refreshTask, 50);
        }
        else
        {
          String fileName1 = loadRequest.url;
          String fileName2 = TextUtil.baseName(fileName1);
          activity.setFailed(fileName2);

          activity.getHandler().removeCallbacks(refreshTask);
          activity.getHandler().postDelayed(refreshTask, 100);
        }
      }
    }
  }

  protected boolean enqueue(String tempPrefix, String label, String url, String key, long value,
                            boolean newLoad, ImageView view )
  {
    // Returns true only when the request was queued; with 10 or fewer free places, the request is
    // dropped and false is returned.
    try
    {
      if (queue.remainingCapacity() > 10)
      {
        queue.put(new ImageLoadRequest(activity, tempPrefix, label, url, key, value, newLoad, view));
        return true;
      }
    }
    catch (Exception ex)
    {
      // ignore
    }
    return false;
  }

  /*****************************************************************************
   * @param tempPrefix テンポラリファイルの接頭辞
   * @param label item の label
   * @param url 対象のURL
   * @param key テンポラリファイル名に使うキー
   * @param value テンポラリファイル名に使う値
   * @param newLoad 新しく強制的にダウンロードやり直しするか
   ****************************************************************************/
  public final boolean requestLoad(String tempPrefix, String label, String url, String key,
                                   long value, boolean newLoad, ImageView targView )
  {
    synchronized (stateLock)
    {
      if (stopped)
        return false;
    }
    boolean isServed = false;
    // A null or empty URL returns false without touching the view. A null prefix becomes empty,
    // which selects the setImageURI path in loadIntoView.
    if (url != null && !TextUtils.isEmpty(url))
    {
      if (tempPrefix == null)
        tempPrefix = "";

      isServed = loadIntoView(tempPrefix, label, url, key, value, newLoad, targView);
    }
    return isServed;
  }

  /*****************************************************************************
   * 表示を試みる。
   * @param tempPrefix テンポラリファイルの接頭辞
   * @param label item の label
   * @param url 対象のURL
   * @param key テンポラリファイル名に使うキー
   * @param value テンポラリファイル名に使う値
   * @param newLoad 新しく読み込む
   * @param targView 対象の画像 view
   * @return 表示できたら true
   ****************************************************************************/
  protected boolean loadIntoView(String tempPrefix, String label, String url,
                                 String key, long value, boolean newLoad,
                                 ImageView targView )
  {
    // res ends true only when the view shows something, the image or the noimage placeholder.
    // isServed marks that a request was queued or the placeholder set.
    boolean res = false;
    boolean isServed = false;

    if (targView != null)
    {
      ImageView targetView = targView;
      String nakedUrl = TextUtil.baseName(url);
      String fileName = TempFileManager.getInstance().buildTempFileName(tempPrefix, nakedUrl, key, value);
      File tf = AppPrefs.getInstance().getTempFile(activity, fileName);
      // newLoad deletes the cached file first, so the checks below find it missing and queue a new
      // download.
      if (newLoad)
      {
        try
        {
          tf.delete();
        }
        catch (Exception ex)
        {
          // ignore
        }
      }
      boolean appended = false;
      synchronized (mapLock)
      {
        String itemKey = tempPrefix + url;
        // A view already bound to this key keeps its binding. A view bound to another key is first
        // unbound from it, with the old key's base name passed to setLoaded, and is then bound to
        // the new key.
        String prevKey = (String) keysByView.get(targView);
        if (prevKey != null && prevKey.equals(itemKey))
        {
          // 既に同じキーでこの ImageView に割り当て済み
        }
        else
        {
          if (prevKey != null)
          {
            // 以前の対象はファイル名のキーが違うから後で取得しなおすために古いデータを削除する
            viewsByKey.remove(prevKey);
            String bname = TextUtil.baseName(prevKey);
            activity.setLoaded(bname);
            keysByView.remove(targView);
          }

          viewsByKey.put(itemKey, targetView);
          keysByView.put(targetView, itemKey);
          appended = true;
        }
      }

      if (appended)
      {
        // 新しく割り当てた ImageView で、ファイルが無ければ取得を要求する
        if (!tf.exists())
        {
          enqueue(tempPrefix, label, url, key, value, newLoad, targetView);
          res = false;
          isServed = true;
        }
      }
      else
      {
        // 割り当て済みの ImageView で、ファイルが無ければ取得を再要求する
        if (!tf.exists())
        {
          // For an already bound view, the request is queued again with the same free-space check
          // as enqueue, so a missing file is requested on every call.
          try
          {
            if (queue.remainingCapacity() > 10)
            {
              queue.put(new ImageLoadRequest(activity, tempPrefix, label, url, key, value, newLoad, targetView));
            }
          }
          catch (Exception e)
          {
            // ignore
          }
          res = false;
          isServed = true;
        }
      }
      if (!isServed)
      {
        // Empty prefix: the file is shown by URI, and an exception or out-of-memory error marks it
        // broken. A broken file gets the noimage placeholder; otherwise the file is deleted and
        // queued again with newLoad true.
        if (TextUtils.isEmpty(tempPrefix))
        {
          if (tf.exists())
          {
            try
            {
              targetView.setImageURI(Uri.fromFile(tf));
              targetView.setScaleType(ImageView.ScaleType.FIT_CENTER);
              return true;
            }
            catch (Exception e)
            {
              // 表示できないファイル
            }
            catch (OutOfMemoryError e)
            {
              e.printStackTrace();
            }
            activity.markBroken(tf.getName());
          }

          if (activity.isBroken(tf.getName()))
          {
            targetView.setImageResource(R.drawable.noimage);
            targetView.setScaleType(ImageView.ScaleType.CENTER);
            isServed = true;
            res = true;
          }

          if (!isServed)
          {
            try
            {
              if (tf.exists())
                tf.delete();
            }
            catch (Exception ex)
            {

            }
            enqueue(tempPrefix, label, url, key, value, true, targetView);
            res = false;
          }
        } // if (TextUtils.isEmpty(tempPrefix))
        else
        {
          // Non-empty prefix: the activity's displayFile decides. On failure the same choice
          // follows: placeholder if broken, else delete and requeue.
          if (!activity.displayFile(tf, targetView))
          {
            // 表示失敗
            res = false;
            if (activity.isBroken(tf.getName()))
            {
              targetView.setImageResource(R.drawable.noimage);
              targetView.setScaleType(ImageView.ScaleType.CENTER);
              res = true;
            }

            if (!res)
            {
              try
              {
                if (tf.exists())
                  tf.delete();
              }
              catch (Exception ex)
              {

              }

              enqueue(tempPrefix, label, url, key, value, true, targetView);
              res = false;
            }
          }
          else
            res = true;
        }


      } // if (!isServed)
    } // if (targView != null)

    return res;
  }


  @Override
  /*****************************************************************************
   * キューの要求を処理するワーカースレッド
   ****************************************************************************/
  public void run()
  {
    // A batch is one blocking take plus up to 5 more drained without waiting, so at most 6
    // requests.
    ArrayList toServe = new ArrayList();
    HashSet serching = new HashSet();

    try
    {
      serve:
      while (true)
      {
        toServe.clear();
        serching.clear();

        try
        {
          // 新しいものを取得しに行く
          // キューに何も入っていないと待機
          ImageLoadRequest cs = (ImageLoadRequest) queue.take();

          if (cs != null)
            toServe.add(cs);
          int spre = queue.size();
          queue.drainTo(toServe, 5);
        }
        catch (Exception ex)
        {
          // ignore
        }

        try
        {
          while (toServe.size() > 0)
          {
            // Walking backwards lets remove(i) leave unvisited indices intact and keeps the last
            // request for each URL; e.g. [A:x, B:y, C:x] becomes [B, C]. Meeting the stop marker
            // anywhere ends the loop with the whole batch unprocessed.
            for (int i = toServe.size() - 1; i >= 0; i--)
            {
              ImageLoadRequest curs = (ImageLoadRequest) toServe.get(i);

              if (stopSignal == curs)
                break serve;

              if (!serching.contains(curs.url))
                serching.add(curs.url);
              else
                toServe.remove(i); // 重複
            }

            // Survivors are served in queue order. The loop then drains up to 5 at a time until
            // the queue is empty and returns to the blocking take.
            for (int i = 0; i < toServe.size(); i++) // 順番に処理
            {
              ImageLoadRequest curs = (ImageLoadRequest) toServe.get(i);
              if (curs != null && !TextUtils.isEmpty(curs.url))
              {
                processRequest(curs);
              }
            }

            toServe.clear();
            serching.clear();

            try
            {
              queue.drainTo(toServe, 5);
            } catch (Exception ex)
            {
              // ignore
            }
          } // while (toServe.size() > 0)
        }
        catch (Exception esv)
        {
          // ignore
        }
      } // while (true)
    }
    catch (Exception e)
    {
      return;
    }

    try
    {
      // Putting the marker back wakes the next worker blocked in take, so every worker exits in
      // turn.
      queue.put(stopSignal);
    }
    catch (Exception ex)
    {
      // ignore
    }
  }


}
