/*
 * FileFilter that accepts only directories and rejects null entries. listEntries uses it when only
 * folders should be listed.
 */
package net.zenvalin.android.client.common;

import java.io.File;
import java.io.FileFilter;

class DirectoryFilter implements FileFilter
{
  final FileListDialog dialog;

  DirectoryFilter(FileListDialog dialog)
  {
    this.dialog = dialog;
  }

  @Override
  public boolean accept(File pathname)
  {
    return (pathname != null && pathname.isDirectory());
  }
}
