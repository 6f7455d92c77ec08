/*
 * Wraps a FileWriter over one file at a time, which truncates or appends as open is told. write
 * and flush act only between a successful open and close. Failures come back as ResultCode values
 * or printed stack traces rather than thrown exceptions.
 */
package net.zenvalin.android.client.common;

import app.archive.ResultCode;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class TextFileWriter
{
    private FileWriter writer = null;

    public ResultCode open (File file, boolean append)
    {
        ResultCode result = ResultCode.MRET_SUCCESS;
        // Refuses to reopen while a writer is held, so the first file stays open.
        if (null != this.writer)
        {
            result = ResultCode.MRET_ERR_DONE_ALREADY;
        }
        else
        {
            try
            {
                this.writer = new FileWriter (file, append);
            }
            catch (IOException e)
            {
                result = ResultCode.MRET_ERR_FAIL;
                e.printStackTrace();
            }
            catch (Exception e)
            {
                result = ResultCode.MRET_ERR_FAIL;
            }
        }
        return result;
    }

    public ResultCode write (String val)
    {
        ResultCode result = ResultCode.MRET_SUCCESS;
        // Null text is checked before the open state, so write(null) reports MRET_ERR_INVALID_PARM
        // even when nothing is open.
        if (null == val)
        {
            result = ResultCode.MRET_ERR_INVALID_PARM;
        }
        else if (null == this.writer)
        {
            result = ResultCode.MRET_ERR_NOT_OPEN;
        }
        else
        {
            try
            {
                // FileWriter may hold text in a buffer, so call flush or close to be sure it
                // reaches the file.
                this.writer.write(val);
            }
            catch (Exception e)
            {
                result = ResultCode.MRET_ERR_FAIL;
                e.printStackTrace();
            }
        }
        return result;
    }

    public void close ()
    {
        if (null != this.writer)
        {
            try
            {
                this.writer.close();
                // If close throws, writer stays set and open keeps returning
                // MRET_ERR_DONE_ALREADY.
                this.writer = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void flush ()
    {
        if (null != this.writer)
        {
            try
            {
                this.writer.flush();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

}
