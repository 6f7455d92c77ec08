/*
 * Process-wide singleton that feeds six worker pools, each with its own ConcurrentLinkedQueue,
 * monitor lock, running count and cap. Each start() call spawns at most one daemon worker per
 * pool, up to caps of 2, 4, 3, 2, 1 and 1. Enqueue methods drop null and already-queued tasks and
 * notify one waiter, and take methods block until their queue yields a task. Signal methods queue
 * the shared marker task, and shutdown sets stopped and queues one marker per counted worker.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.Context;

import java.util.concurrent.ConcurrentLinkedQueue;

public class TransferQueue {
    /**
     * Built eagerly when the class loads, so getInstance never returns null and needs no locking.
     */
    private static TransferQueue instance = new TransferQueue();
    /**
     * The queues are raw-typed; every take method casts each element to AbstractTransferTask, and
     * the enqueue methods accept only that type.
     */
    private ConcurrentLinkedQueue firstQueue = new ConcurrentLinkedQueue();
    private ConcurrentLinkedQueue secondQueue = new ConcurrentLinkedQueue();
    private ConcurrentLinkedQueue thirdQueue = new ConcurrentLinkedQueue();
    private ConcurrentLinkedQueue fourthQueue = new ConcurrentLinkedQueue();
    private ConcurrentLinkedQueue fifthQueue = new ConcurrentLinkedQueue();
    private ConcurrentLinkedQueue sixthQueue = new ConcurrentLinkedQueue();
    /**
     * Written under stateLock: shutdown sets it, and every start call clears it.
     */
    boolean stopped = false;
    Object stateLock = new Object();
    /**
     * Each lock guards both the offer-and-notify of its queue and the poll-and-wait of its take
     * method, so a notify cannot fall between a taker's empty poll and its wait.
     */
    private Object firstLock = new Object();
    private Object secondLock = new Object();
    private Object thirdLock = new Object();
    private Object fourthLock = new Object();
    private Object fifthLock = new Object();
    private Object sixthLock = new Object();
    /**
     * start holds startLock and then stateLock; any other code taking both must use the same order
     * to avoid deadlock.
     */
    Object startLock = new Object();
    /**
     * Within this class only start changes the counts, by incrementing. With firstMax 2, the first
     * two start calls each add a first-pool worker, and the third finds firstCount == firstMax and
     * adds none.
     */
    int firstCount = 0;
    int firstMax = 2;
    int secondCount = 0;
    int secondMax = 4;
    int thirdCount = 0;
    int thirdMax = 3;
    int fourthCount = 0;
    int fourthMax = 2;
    int fifthCount = 0;
    /**
     * The fifth queue holds the send jobs' status pollers (a sub-job screen's, while it shows); one
     * IdleWorker serves them.
     */
    int fifthMax = 1;
    int sixthCount = 0;
    /**
     * The sixth pool is capped at one worker, and takeTimed is the take method that serves the
     * sixth queue.
     */
    int sixthMax = 1;
    int spare = 0;
    /**
     * Assigned on every start call before any lock is taken; null until the first start.
     */
    Context context = null;
    /**
     * Shared wake-up task. Enqueueing rejects a task already queued, so a signal adds at most one
     * marker; shutdown queues one marker per running worker.
     */
    SkipTransferTask marker = new SkipTransferTask(null);

    private TransferQueue() {
    }

    public static TransferQueue getInstance() {
        return instance;
    }

    /**
     * Sixth-queue counterpart of the take methods, with an optional time limit. With a positive
     * timeout it waits once and then returns whatever poll gives, which is null if nothing arrived
     * or the wake-up came early. Any exception, including InterruptedException, is swallowed and
     * the loop starts over, so an interrupt does not end the wait.
     */
    protected AbstractTransferTask takeTimed(long timeout) {
        while (true) {
            synchronized (sixthLock) {
                try {
                    AbstractTransferTask task = (AbstractTransferTask) sixthQueue.poll();
                    if (task != null) {
                        return task;
                    }
                    sixthLock.wait(timeout);
                    // Without a positive timeout, keep waiting until a task arrives.
                    if (timeout <= 0) {
                        continue;
                    }
                    task = (AbstractTransferTask) sixthQueue.poll();
                    return task;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * stopped is already true when the markers are queued. Workers are not joined, so shutdown
     * returns as soon as the markers are offered.
     */
    public void shutdown() {
        synchronized (stateLock) {
            stopped = true;
        }
        // One marker task per running worker wakes each of them up.
        for (int i = 0; i < firstCount; i++) {
            wakeOne(firstQueue, firstLock);
        }
        for (int i = 0; i < secondCount; i++) {
            wakeOne(secondQueue, secondLock);
        }
        for (int i = 0; i < thirdCount; i++) {
            wakeOne(thirdQueue, thirdLock);
        }
        for (int i = 0; i < fourthCount; i++) {
            wakeOne(fourthQueue, fourthLock);
        }
        for (int i = 0; i < fifthCount; i++) {
            wakeOne(fifthQueue, fifthLock);
        }
        for (int i = 0; i < sixthCount; i++) {
            wakeOne(sixthQueue, sixthLock);
        }
    }

    /**
     * The offer and the notify happen under the queue's own lock, matching the take methods, so
     * the woken taker's poll finds the marker.
     */
    private void wakeOne(ConcurrentLinkedQueue queue, Object lock) {
        synchronized (lock) {
            queue.offer(marker);
            lock.notify();
        }
    }

    /**
     * Calling start n times raises each pool to min(n, cap) workers. Example: three calls on a
     * fresh instance give 2, 3, 3, 2, 1 and 1 workers across the six pools. The threads are
     * daemons, so they do not keep the process alive.
     */
    public void start(Context appContext) {
        context = appContext;
        synchronized (startLock) {
            synchronized (stateLock) {
                stopped = false;
                if (firstCount < firstMax) {
                    Thread worker = new WorkerSpawner(this);
                    worker.setDaemon(true);
                    worker.start();
                    firstCount++;
                }
                if (secondCount < secondMax) {
                    Thread worker2 = new RetryWorker(this);
                    worker2.setDaemon(true);
                    worker2.start();
                    secondCount++;
                }
                if (thirdCount < thirdMax) {
                    Thread worker3 = new DownloadWorker(this);
                    worker3.setDaemon(true);
                    worker3.start();
                    thirdCount++;
                }
                if (fourthCount < fourthMax) {
                    Thread worker4 = new UploadWorker(this);
                    worker4.setDaemon(true);
                    worker4.start();
                    fourthCount++;
                }
                if (fifthCount < fifthMax) {
                    Thread worker5 = new IdleWorker(this);
                    worker5.setDaemon(true);
                    worker5.start();
                    fifthCount++;
                }
                if (sixthCount < sixthMax) {
                    Thread worker6 = new TransferWorker(this);
                    worker6.setDaemon(true);
                    worker6.start();
                    sixthCount++;
                }
                try {
                    // Wakes every thread waiting on startLock once this pass's workers have been
                    // started; the monitor is held here, as notifyAll requires.
                    startLock.notifyAll();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Null is ignored. contains compares with equals and scans the whole queue, so the check costs
     * time proportional to the queue's length. Each accepted task gets one notify, which wakes at
     * most one waiting taker.
     */
    public void enqueueFirst(AbstractTransferTask transferTask) {
        if (transferTask == null) {
            return;
        }
        synchronized (firstLock) {
            if (!firstQueue.contains(transferTask)) {
                if (firstQueue.offer(transferTask)) {
                    firstLock.notify();
                }
            }
        }
    }

    /**
     * Same rules as enqueueFirst, applied to the second queue under secondLock.
     */
    public void enqueueSecond(AbstractTransferTask transferTask) {
        if (transferTask == null) {
            return;
        }
        synchronized (secondLock) {
            if (!secondQueue.contains(transferTask)) {
                if (secondQueue.offer(transferTask)) {
                    secondLock.notify();
                }
            }
        }
    }

    /**
     * If a marker already sits in the second queue, nothing is added and no notify is sent.
     */
    public void signalSecond() {
        enqueueSecond(marker);
    }

    /**
     * Same rules as enqueueFirst, applied to the third queue under thirdLock.
     */
    public void enqueueThird(AbstractTransferTask transferTask) {
        if (transferTask == null) {
            return;
        }
        synchronized (thirdLock) {
            if (!thirdQueue.contains(transferTask)) {
                if (thirdQueue.offer(transferTask)) {
                    thirdLock.notify();
                }
            }
        }
    }

    /**
     * Adds nothing and notifies nobody while a marker is still queued in the first queue.
     */
    public void signalFirst() {
        enqueueFirst(marker);
    }

    /**
     * Same rules as enqueueFirst, applied to the fourth queue under fourthLock.
     */
    public void enqueueFourth(AbstractTransferTask transferTask) {
        if (transferTask == null) {
            return;
        }
        synchronized (fourthLock) {
            if (!fourthQueue.contains(transferTask)) {
                if (fourthQueue.offer(transferTask)) {
                    fourthLock.notify();
                }
            }
        }
    }

    public void signalFourth() {
        enqueueFourth(marker);
    }

    /**
     * Same rules as enqueueFirst, applied to the fifth queue, which has a single worker when the
     * cap is reached.
     */
    public void enqueueFifth(AbstractTransferTask transferTask) {
        if (transferTask == null) {
            return;
        }
        synchronized (fifthLock) {
            if (!fifthQueue.contains(transferTask)) {
                if (fifthQueue.offer(transferTask)) {
                    fifthLock.notify();
                }
            }
        }
    }

    public void signalFifth() {
        enqueueFifth(marker);
    }

    /**
     * Same rules as enqueueFirst; the notify here wakes a taker blocked in takeTimed on sixthLock.
     */
    public void enqueueSixth(AbstractTransferTask transferTask) {
        if (transferTask == null) {
            return;
        }
        synchronized (sixthLock) {
            if (!sixthQueue.contains(transferTask)) {
                if (sixthQueue.offer(transferTask)) {
                    sixthLock.notify();
                }
            }
        }
    }

    public void signalThird() {
        enqueueThird(marker);
    }

    public void signalSixth() {
        enqueueSixth(marker);
    }

    /**
     * Waits with no time limit and polls again after every wake-up. Spurious wake-ups and
     * swallowed interrupts therefore just resume waiting. The marker task is returned like any
     * other task.
     */
    protected AbstractTransferTask takeFirst() {
        while (true) {
            synchronized (firstLock) {
                try {
                    AbstractTransferTask task = (AbstractTransferTask) firstQueue.poll();
                    if (task != null) {
                        return task;
                    }
                    firstLock.wait();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Blocks like takeFirst, on the second queue; several of the up to four second-pool workers
     * can wait here at once, and each notify releases one.
     */
    protected AbstractTransferTask takeSecond() {
        while (true) {
            synchronized (secondLock) {
                try {
                    AbstractTransferTask task = (AbstractTransferTask) secondQueue.poll();
                    if (task != null) {
                        return task;
                    }
                    secondLock.wait();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Blocks like takeFirst, on the third queue under thirdLock, and can return the shared marker.
     */
    protected AbstractTransferTask takeThird() {
        while (true) {
            synchronized (thirdLock) {
                try {
                    AbstractTransferTask task = (AbstractTransferTask) thirdQueue.poll();
                    if (task != null) {
                        return task;
                    }
                    thirdLock.wait();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Blocks like takeFirst, on the fourth queue under fourthLock; exceptions restart the loop.
     */
    protected AbstractTransferTask takeFourth() {
        while (true) {
            synchronized (fourthLock) {
                try {
                    AbstractTransferTask task = (AbstractTransferTask) fourthQueue.poll();
                    if (task != null) {
                        return task;
                    }
                    fourthLock.wait();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Blocks like takeFirst, on the fifth queue; with fifthMax 1 a single worker normally waits
     * here.
     */
    protected AbstractTransferTask takeFifth() {
        while (true) {
            synchronized (fifthLock) {
                try {
                    AbstractTransferTask task = (AbstractTransferTask) fifthQueue.poll();
                    if (task != null) {
                        return task;
                    }
                    fifthLock.wait();
                } catch (Exception ex) {
                }
            }
        }
    }
}
