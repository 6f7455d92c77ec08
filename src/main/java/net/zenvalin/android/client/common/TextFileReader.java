/*
 * Wraps a BufferedReader over one file at a time. open must succeed before readLine returns lines.
 * readLine yields null at end of file, when nothing is open, or when reading fails. close releases
 * the reader so that open can be called again.
 */
package net.zenvalin.android.client.common;

import app.archive.ResultCode;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

public class TextFileReader
{
    private BufferedReader reader = null;

    public ResultCode open (File file)
    {
        ResultCode result = ResultCode.MRET_SUCCESS;
        // A second open without close is refused, and the first file's reader is kept.
        if (null != this.reader)
        {
            result = ResultCode.MRET_ERR_DONE_ALREADY;
        }
        else
        {
            try
            {
                this.reader = new BufferedReader (new FileReader (file));
            }
            catch (FileNotFoundException e)
            {
                result = ResultCode.MRET_ERR_NO_EXIST;
                e.printStackTrace();
            }
            catch (Exception e)
            {
                result = ResultCode.MRET_ERR_FAIL;
            }
        }
        return result;
    }

    public void close ()
    {
        if (null != this.reader)
        {
            try
            {
                this.reader.close();
                // The reader is cleared only after close succeeds; if close throws, it stays set
                // and later opens return MRET_ERR_DONE_ALREADY.
                this.reader = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public String readLine ()
    {
        String val = null;
        if (null != this.reader)
        {
            try
            {
                val = this.reader.readLine();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return val;
    }

}
