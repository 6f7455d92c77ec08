/*
 * Provides a single eager instance of a DownloadManager variant of type 2 that returns only an
 * index file per operation, taken from AppPrefs, and null data and meta files. Its subtasks go to
 * a FileSubTaskDb under the base directory.
 */
package net.zenvalin.android.client.common;

import java.io.File;

import net.zenvalin.store.SubtaskDatabase;

public class InternalStorage extends DownloadManager {

  private static InternalStorage instance = new InternalStorage();

  public static InternalStorage getInstance() {
    return instance;
  }

  @Override
  public short getType() {
    return 2;
  }

  @Override
  public File getDataFile(int operationId) {
    return null;
  }

  @Override
  public File getIndexFile(int operationId) {
    return AppPrefs.getInstance().getChkDirMapForRecvFile(operationId);
  }

  @Override
  public File getMetaFile(int operationId) {
    return null;
  }

  @Override
  protected SubtaskDatabase createLongAccess(int baseTaskId) {
    return new FileSubTaskDb(getBaseDir(), baseTaskId, 0);
  }
}
