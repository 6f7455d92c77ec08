/*
 * Eager singleton holding one shared FileOperation, which is null until setTask and after
 * clearTask.
 */
package net.zenvalin.android.client.common;

/**
 * Singleton holder for the current file operation.
 */
public class TaskHolder {

  private static TaskHolder instance = new TaskHolder();

  private FileOperation task = null;

  private TaskHolder() {
  }

  public static TaskHolder getInstance() {
    return instance;
  }

  public void setTask(FileOperation ops) {
    task = ops;
  }

  public FileOperation newTask() {
    // The new operation is not stored; getTask returns it only after setTask.
    return new FileOperation(this);
  }

  public FileOperation getTask() {
    return task;
  }

  public void clearTask() {
    task = null;
  }

}
