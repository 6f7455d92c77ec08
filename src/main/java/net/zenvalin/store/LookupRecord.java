/*
 * Holds one lookup entry as two fixed byte arrays. The 12-byte key carries a decimal id, and the
 * 2048-byte body carries the four strings of setValues joined with no separator; both are UTF-8
 * text padded with zero bytes.
 */
package net.zenvalin.store;

import app.archive.TextUtil;

public class LookupRecord
{
    final byte[] body = new byte[2048];
    final byte[] key = new byte[12];

    public int getId()
    {
        int nres = 0;
        final int strtx = 0;

        // The first zero byte bounds the digits. For example, after setId(42) the key is "42"
        // followed by ten zero bytes, the search gives 2, and "42" parses to 42. Unparsable text
        // yields 0.
        int snuloffset = TextUtil.indexOfZeroByte(key, strtx, 12);
        int len = (snuloffset >= 0) ? snuloffset + strtx : 12;
        try
        {
            nres = Integer.parseInt(new String(key, strtx, len, "UTF-8"));
        }
        catch (Exception ignore) { }
        return nres;
    }

    public void setId(int val)
    {
        // Zero and negative ids leave the key unchanged.
        if ( val > 0 )
        { /* okay - do nothing */ }
        else
        { return; }
        String snumber = String.valueOf(val);
        byte[] numbarry = null;
        try
        {
            numbarry = snumber.getBytes("UTF-8");
        }catch (Exception exIgnore){
            numbarry = snumber.getBytes();
        }
        final int strtx = 0;
        final int STRFIELDLENGTH = 12;
        int barrylen = ((numbarry != null) ? numbarry.length : 0);
        int xlen = Math.min(barrylen, STRFIELDLENGTH);
        System.arraycopy(numbarry, 0, key, strtx, xlen);

        for (int nx = barrylen; nx < STRFIELDLENGTH; nx++)
        {
            key[(strtx + nx)] = 0;
        }
    }


    public void setValues(String path, String linkpath, String statecode, String peername)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(TextUtil.nonNullOrDefault(path, "", true)).append(TextUtil.nonNullOrDefault(linkpath, "", true));
        sb.append(TextUtil.nonNullOrDefault(statecode, "", true)).append(TextUtil.nonNullOrDefault(peername, "", true));
        String fullval = sb.toString();

        // When all four strings are null or empty the body is left untouched. Text longer than
        // 2048 bytes is cut, and the padding loop then does nothing.
        if ( ! fullval.isEmpty() )
        {
            byte[] numbarry = null;
            try
            {
                numbarry = fullval.getBytes("UTF-8");
            }catch (Exception exIgnore) {
                numbarry = fullval.getBytes();
            }

            final int strtx = 0;
            int barrylen = numbarry.length;
            final int STRFIELDLENGTH = body.length;
            int xlen = Math.min(barrylen, STRFIELDLENGTH);
            System.arraycopy(numbarry, 0, body, strtx, xlen);

            for (int nx = barrylen; nx < STRFIELDLENGTH; nx++)
            {
                body[strtx + nx] = 0;
            }
        }
    }

}
