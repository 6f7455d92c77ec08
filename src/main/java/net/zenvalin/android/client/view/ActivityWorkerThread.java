/*
 * Runs a subclass's doWork on its own thread and keeps two flags under one lock: whether the work
 * is in progress and whether a cancel was requested. Nothing here interrupts doWork, so doWork
 * must poll isCancelled to stop early.
 */
package net.zenvalin.android.client.view;

abstract class ActivityWorkerThread extends Thread {
  final SFLSubJobHistoryActivity activity;
  private Object lock = new Object();
  private boolean running;
  private boolean cancelled;

  ActivityWorkerThread(SFLSubJobHistoryActivity parent) {
    running = false;
    cancelled = false;
    activity = parent;
    return;
  }

  /**
   * Sets the cancel flag and returns whether doWork was running at that moment, so a caller can
   * tell whether there was anything to stop.
   */
  public boolean cancel() {
    boolean isRunning = false;
    synchronized (lock) {
      cancelled = true;
      isRunning = running;
    }
    return isRunning;
  }

  public boolean isCancelled() {
    boolean cancelFlag = false;
    synchronized (lock) {
      cancelFlag = cancelled;
    }
    return cancelFlag;
  }

  public abstract void doWork();

  @Override
  public final void run() {
    synchronized (lock) {
      running = true;
    }
    doWork();
    synchronized (lock) {
      running = false;
    }
    return;
  }
}
