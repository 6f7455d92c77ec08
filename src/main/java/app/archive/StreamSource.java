/*
 * Pairs an input stream with a length the caller supplies; close closes the stream at most once,
 * and after a successful close getStream returns null.
 */
package app.archive;

import java.io.InputStream;

public class StreamSource
{
    InputStream stream;
    long length;

    public StreamSource(InputStream s, long len)
    {
        stream = null;
        length = 0;

        stream = s;
        length = len;
    }

    public InputStream getStream() { return stream; }

    public long getLength() { return length; }

    public void close()
    {
        if (stream == null) {
            return;
        }

        try {
            stream.close();
            stream = null;

        } catch (Exception e) {
        }
    }
}
