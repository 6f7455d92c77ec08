/*
 * Provides a single eager instance of a DownloadManager variant of type 3, whose data and index
 * files for an operation come from AppPrefs and which has no meta file. Its subtask storage is a
 * FileSubTaskDb under the base directory, built with the given id and 0.
 */
package net.zenvalin.android.client.common;

import java.io.File;

import net.zenvalin.store.SubtaskDatabase;

public class ExternalStorage extends DownloadManager {

  private static ExternalStorage instance = new ExternalStorage();

  public static ExternalStorage getInstance() {
    return instance;
  }

  @Override
  public short getType() {
    return 3;
  }

  @Override
  public File getDataFile(int operationId) {
    return AppPrefs.getInstance().getFilterSetForSendFile(operationId);
  }

  @Override
  public File getIndexFile(int operationId) {
    return AppPrefs.getInstance().getChkDirMapForSendFile(operationId);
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
