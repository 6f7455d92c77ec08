/*
 * Mutable record of one file's name, size, modification time and selection flag, starting empty,
 * zero, null and false.
 */
package app.archive;

import java.util.Calendar;

public class FileInfo
{
    public String   name;
    public long     size;
    public Calendar modified;
    public boolean  selected;

    public FileInfo()
    {
        name = "";
        size = 0;
        modified = null;
        selected = false;
    }
}
