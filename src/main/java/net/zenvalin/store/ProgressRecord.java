/*
 * Packs a progress entry into two fixed arrays of decimal text: each numeric field is written as
 * UTF-8 digits padded with zero bytes and read back by cutting at the first zero byte. The 24-byte
 * header holds the sequence in bytes 0..11 and the page count in 12..23. The 83-byte body holds
 * status 0..5, timestamp 6..25, total size 26..45, length 46..57, a raw flag byte at 58 and key
 * text at 59..82. Getters return 0 or -1 when a field cannot be parsed, and setKey and getPath
 * share the same field.
 */
package net.zenvalin.store;

import app.archive.ResultCode;
import app.archive.TextUtil;

public class ProgressRecord
{
    final byte[] header = new byte[24];
    final byte[] body = new byte[83];
    public int getSequence()
    {
        int res = 0;

        // A field filled with all twelve digits has no zero byte, so the full 12 bytes are parsed.
        // A failed parse is printed and 0 is returned.
        int snuloffset = TextUtil.indexOfZeroByte(header, 0, 12);
        int len = (snuloffset >= 0) ? snuloffset : 12;
        try
        {
            res = Integer.parseInt(new String(header, 0, len, "UTF-8"));
        }
        catch (Exception ignore)
        {
            ignore.printStackTrace();
        }
        return res;
    }

    public void setSequence(int seq)
    {
        int objseq = 0;
        // Negative sequences leave the header unchanged, while zero is accepted. The text of any
        // int, at most 11 bytes with its sign, fits the 12-byte field.
        if (seq >= objseq)
        {

        }
        else
        {
            return;
        }

        byte[] idbytes = null;
        try
        {
            idbytes = String.valueOf(seq).getBytes("UTF-8");
        }
        catch (Exception exIgnore)
        {
            idbytes = String.valueOf(seq).getBytes();
        }
        int buflen =((idbytes != null) ? idbytes.length: 0);
        // the sequence occupies the first 12 bytes of the header
        int keylen = 12;

        int xlen = Math.min(buflen, keylen);
        System.arraycopy(idbytes, 0, header, 0, xlen);
        for (int nx = buflen; nx < keylen; nx++)
        {
            header[nx + 0] = 0;
        }
    }

    public void setTimestamp(long val)
    {
        byte[] numbarry = null;
        try
        {
            numbarry = String.valueOf(val).getBytes("UTF-8");
        }
        catch (Exception exIgnore)
        {
            numbarry = String.valueOf(val).getBytes();
        }

        // Twenty bytes hold the text of any long, the longest being 20 characters including the
        // minus sign.
        final int strtx = 6;
        final int STRFIELDLENGTH = 20;
        int barrylen = ((numbarry != null) ? numbarry.length : 0);
        int xlen = Math.min(barrylen, STRFIELDLENGTH);
        System.arraycopy(numbarry, 0, body, strtx, xlen);

        for (int nx = barrylen; nx < STRFIELDLENGTH; nx++)
        {
            body[strtx + nx] = 0;
        }
    }

    public void setStatus(short val)
    {
        byte[] numbarry = null;
        try
        {
            numbarry = String.valueOf(val).getBytes("UTF-8");
        }
        catch (Exception exIgnore)
        {
            numbarry = String.valueOf(val).getBytes();
        }
        final int strtx = 0;
        // Six bytes fit the text of any short, such as -32768.
        final int STRFIELDLENGTH = 6;
        int barrylen = ((numbarry != null) ? numbarry.length : 0);
        int xlen = Math.min(barrylen, STRFIELDLENGTH);
        System.arraycopy(numbarry, 0, body, strtx, xlen);

        for (int nx = barrylen; nx < STRFIELDLENGTH; nx++)
        {
            body[strtx + nx] = 0;
        }
    }

    public void setFlag(boolean val)
    {
        final int bval = (val) ? 1 : 0;
        final int boffset = 58;
        // The flag is stored as a raw 0 or 1 byte rather than as text, so isFlag compares against
        // 1 directly.
        body[boffset] = (byte) bval;
    }

    public int getPageCount()
    {
        int res = 0;

        // The returned offset is used as an index into the whole header, hence the subtraction of
        // 12. With no zero byte, len becomes 24 and the full 12-byte field is parsed.
        int snuloffset = TextUtil.indexOfZeroByte(header, 12, header.length - 12);
        int len = (snuloffset >= 0) ? snuloffset : header.length;
        try
        {
            res = Integer.parseInt(new String(header, 12, len - 12, "UTF-8"));
        }
        catch (Exception ignore)
        {
            ignore.printStackTrace();
        }
        return res;
    }

    public void setPageCount(int pagecount)
    {
        byte[] numbarry = null;
        try
        {
            numbarry = String.valueOf(pagecount).getBytes("UTF-8");
        }
        catch (Exception exIgnore)
        {
            numbarry = String.valueOf(pagecount).getBytes();
        }
        int barrylen = ((numbarry != null) ? numbarry.length : 0);
        // header is a final, initialized field, so the field length is always 12.
        int keylen = ((header != null) ? header.length - 12 : 0);

        final int strtx = 12;
        {
            int xlen = Math.min(barrylen, keylen);
            System.arraycopy(numbarry, 0, header, strtx, xlen);

            for (int nx = barrylen; nx < keylen; nx++)
            {
                header[strtx + nx] = 0;
            }
        }
    }

    public void setTotalSize(long val)
    {
        byte[] numbarry = null;
        try
        {
            numbarry = String.valueOf(val).getBytes("UTF-8");
        }
        catch (Exception exIgnore)
        {
            numbarry = String.valueOf(val).getBytes();
        }
        final int strtx = 26;
        final int STRFIELDLENGTH = 20;
        int barrylen = ((numbarry != null) ? numbarry.length : 0);
        int xlen = Math.min(barrylen, STRFIELDLENGTH);
        System.arraycopy(numbarry, 0, body, strtx, xlen);

        for (int nx = barrylen; nx < STRFIELDLENGTH; nx++)
        {
            body[strtx + nx] = 0;
        }
    }

    public short getStatus()
    {
        short nres = 0;
        final int strtx = 0;

        int snuloffset = TextUtil.indexOfZeroByte(body, strtx, 6);
        int len = (snuloffset >= 0) ? snuloffset + strtx : 6;
        try
        {
            // The text is parsed as a long and narrowed to short. Unparsable text yields the
            // numeric code of MRET_ERR instead of zero.
            nres = (short) Long.parseLong(new String(body, strtx, len, "UTF-8"));
        }
        catch (Exception ignore)
        {
            nres = (short) ResultCode.MRET_ERR.getCode();
        }
        return nres;
    }

    public void setLength(long val)
    {
        byte[] numbarry = null;
        try
        {
            numbarry = String.valueOf(val).getBytes("UTF-8");
        }
        catch (Exception exIgnore)
        {
            numbarry = String.valueOf(val).getBytes();
        }
        final int strtx = 46;
        // Only 12 bytes are kept, so a value whose text is longer is cut to its first 12
        // characters.
        final int STRFIELDLENGTH = 12;
        int barrylen = ((numbarry != null) ? numbarry.length : 0);
        int xlen = Math.min(barrylen, STRFIELDLENGTH);
        System.arraycopy(numbarry, 0, body, strtx, xlen);

        for (int nx = barrylen; nx < STRFIELDLENGTH; nx++)
        {
            body[strtx + nx] = 0;
        }
    }

    public long getTimestamp()
    {
        long nres = -1;
        final int strtx = 6;

        // For example, after setTimestamp(12345) the digits sit at 6..10 and byte 11 is zero. The
        // search returns 11, and 11 minus 6 gives len 5, so "12345" is parsed. A failed parse
        // leaves -1.
        int snuloffset = TextUtil.indexOfZeroByte(body, strtx, 20);
        int len = (snuloffset >= 0) ? snuloffset - strtx : 20;
        try
        {
            nres = Long.parseLong(new String(body, strtx, len, "UTF-8"));
        }
        catch (Exception ignore) { }
        return nres;
    }

    public void setKey(long key)
    {
        // Non-positive keys leave the field unchanged.
        if ( key > 0 )
        { /* okay - do nothing */ }
        else
        { return; }
        String snumber = String.valueOf(key);
        byte[] numbarry = null;
        try
        {
            numbarry = snumber.getBytes("UTF-8");
        }catch (Exception exIgnore){
            numbarry = snumber.getBytes();
        }
        final int strtx = 59;
        final int STRFIELDLENGTH = 24;
        int barrylen = ((numbarry != null) ? numbarry.length : 0);
        int xlen = Math.min(barrylen, STRFIELDLENGTH);
        System.arraycopy(numbarry, 0, body, strtx, xlen);

        for (int nx = barrylen; nx < STRFIELDLENGTH; nx++)
        {
            body[(strtx + nx)] = 0;
        }
    }

    public long getTotalSize()
    {
        long nres = -1;
        final int strtx = 26;

        // Uses the same absolute-offset handling as getTimestamp, over bytes 26..45, and returns
        // -1 when the text is unparsable.
        int snuloffset = TextUtil.indexOfZeroByte(body, strtx, 20);
        int len = (snuloffset >= 0) ? snuloffset - strtx : 20;
        try
        {
            nres = Long.parseLong(new String(body, strtx, len, "UTF-8"));
        }
        catch (Exception ignore) { }
        return nres;
    }

    public int getLength()
    {
        int nres = 0;
        final int strtx = 46;

        int snuloffset = TextUtil.indexOfZeroByte(body, strtx, 12);
        // The text is parsed as an int, so more digits than an int allows make the parse fail and
        // 0 is returned.
        int len = (snuloffset >= 0) ? snuloffset - strtx : 12;
        try
        {
            nres = Integer.parseInt(new String(body, strtx, len, "UTF-8"));
        }
        catch (Exception ignore) { }
        return nres;
    }

    public boolean isFlag()
    {
        boolean bres = false;
        final int boffset = 58;
        // Any byte other than 1 reads as false.
        bres = (1 == body[boffset]) ? true : false;
        return bres;
    }

    public String getPath()
    {
        String res;
        final int strtx = 59;
        final int STRFIELDLENGTH = 24;

        int snuloffset = TextUtil.indexOfZeroByte(body, strtx, STRFIELDLENGTH);
        // With no zero byte in the 24-byte field, the end of body (83) is used, giving len 24, the
        // whole field.
        snuloffset = (snuloffset >= 0) ? snuloffset : body.length;
        try
        {
            int len = snuloffset - strtx;
            res = new String(body, strtx, len, "UTF-8");
        }
        catch (Exception exIgnore)
        {
            int len = snuloffset - strtx;
            // If UTF-8 decoding fails, the bytes are decoded with the platform default charset
            // instead.
            res = new String(body, strtx, len);
        }

        return res;
    }

    public long getKey() {
        String filename = getPath();
        long id = 0;
        try {
            // The field holds the decimal text written by setKey, so it is parsed back as a long;
            // non-numeric text gives 0.
            id = Long.parseLong(filename);
        } catch (Exception ignore) {
        }
        return id;
    }
}
