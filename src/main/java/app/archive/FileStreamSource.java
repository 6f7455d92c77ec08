/*
 * Wraps a file as a StreamSource whose length is the file's size at construction, and deletes that
 * file when closed.
 */
package app.archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileStreamSource extends StreamSource
{
    File file;

    public FileStreamSource(File f) throws FileNotFoundException
    {
        super(new FileInputStream(f), f.length());
        file = f;
    }

    @Override
    public InputStream getStream() { return stream; }

    @Override
    public long getLength() { return length; }

    @Override
    public void close()
    {
        // The stream is closed before deleting, so no open handle on the file remains.
        super.close();

        if (file == null) {
            return;
        }

        // Tries the delete at most six times and stops at the first success; if the file still
        // can't be deleted, it is left in place without error.
        int t = 0;
        try {
            while (file.delete() == false && t < 5) {
                t++;
            }

        } catch (Exception e) {
        }
    }
}
