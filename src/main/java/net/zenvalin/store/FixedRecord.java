/*
 * Packs one record into two fixed-size byte arrays, a 76-byte header and a 132-byte payload, with
 * each value kept at a set offset and width. Numbers are stored as decimal UTF-8 text, except the
 * enabled flag and the level, which are single raw bytes. Each setter copies its bytes in and
 * zero-fills the rest of its field. Each getter reads from the field start up to the first zero
 * byte (or the whole field if there is none), decodes the text and, for numbers, parses it. A
 * fresh instance is all zeros, so any field never set reads back as an empty string or 0, and the
 * offsets in each getter must match those in its setter.
 */
package net.zenvalin.store;

import app.archive.ResultCode;
import app.archive.TextUtil;

public class FixedRecord
{
    /**
     * Header layout: bytes 0 to 11 hold the count text and bytes 12 to 75 hold the name.
     */
    final byte [] header  = new byte [ 19 * 4 ];
    /**
     * Payload layout: state text at 0 to 5, enabled flag at 6, description at 7 to 70, start time
     * at 71 to 94, end time at 95 to 118, level byte at 119 and index text at 120 to 131.
     */
    final byte [] payload = new byte [ 33 * 4 ];

    public int     getCount () 
    {
        int len;
        int off;

        off = 0;
        // The result is used as an absolute position in the array, since len - off becomes the
        // text length; a negative result means the 12-byte field has no zero byte, so all 12 bytes
        // are taken.
        len = TextUtil.indexOfZeroByte ( this.header, off, 3 * 4 );

        if ( 0 > len )
        {
            len = 3 * 4;
        }

        int tmpVal = 0;
        
        try 
        {
            // An empty or non-numeric field throws here, and the method then returns 0.
            tmpVal = Integer.parseInt ( new String ( this.header, off, (len-off), "UTF-8" ) );
        }
        catch ( Exception ex )
        {

        }

        return tmpVal;
    }


    public void       setCount ( int val )
    {
        // A negative value is ignored and the field keeps its old bytes; the largest int has 10
        // digits, so every accepted value fits in 12 bytes.
        if ( val < 0  )
        {
            return;
        }

        int len;
        byte [] tmpBuf;
        int off;

        try
        {        
            tmpBuf = String.valueOf(val).getBytes("UTF-8");
        }
        catch (Exception ex)
        {
            tmpBuf = String.valueOf(val).getBytes();
        }

        len    = tmpBuf.length;
        off    = 0;
        System.arraycopy ( tmpBuf, 0, this.header, off, Math.min ( len, 3 * 4) );

        // Padding starts at the text length, so text that fills the whole field gets no zero
        // terminator, and the getter then reads the full width.
        for ( int i = len ; i < (3 * 4); i++ )
        {
            this.header[ i + off] = 0;
        }
    }

    public void    setStartTime(long filesize)
    {
        // Zero and negative values are ignored, leaving the field as it was (zero bytes on a fresh
        // record, which read back as 0); the longest long, 19 digits, fits in the 24 bytes.
        if ( filesize <= 0 )
        {
            return;
        }

        byte [] tmpBuf;
        int len;
        int off;
        String temp = String.valueOf ( filesize );

        try
        {        
            tmpBuf = temp.getBytes("UTF-8");
        }
        catch (Exception ex)
        {
            tmpBuf = temp.getBytes();
        }

        len    = tmpBuf.length;
        off    = 71;
        System.arraycopy ( tmpBuf, 0, this.payload, off, Math.min ( len, (8 * 3)) );

        for ( int i = len ; i < (8 * 3); i++ )
        {
            this.payload[ i + off] = 0;
        }
    }
    
    
    public void       setName  ( String name) 
    {
        if ( name == null )
        {
            return;
        }

        int len;
        byte [] tmpBuf;
        // The name begins right after the 12-byte count and may use the remaining 64 header bytes.
        int off = ( 3 * 4 );

        try
        {        
            tmpBuf = name.getBytes("UTF-8");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            tmpBuf = name.getBytes();
        }

        len    = tmpBuf.length;
        // Text longer than 64 bytes is cut at byte 64, which can split a multi-byte UTF-8
        // character.
        System.arraycopy ( tmpBuf, 0, this.header, off, Math.min ( len, (this.header.length - off)) );

        for ( int i = len ; i < (this.header.length - off); i++ )
        {
            this.header[ i + off] = 0;
        }

        // The last header byte is always zeroed, so at most 63 name bytes survive and the name
        // field always ends in a zero byte; a 70-byte name, for example, reads back as its first
        // 63 bytes.
        this.header[ this.header.length-1] = 0;
    }

    public void setState  ( short state) 
    {
        byte [] tmpBuf;
        int len;

        try
        {        
            tmpBuf = String.valueOf(state).getBytes("UTF-8");
        }
        catch (Exception ex)
        {
            tmpBuf = String.valueOf(state).getBytes();
        }

        len    = tmpBuf.length;
        // The limit of 6 keeps the text off the enabled byte at index 6; "-32768", the longest
        // short, fills all 6 bytes and leaves no terminator.
        System.arraycopy ( tmpBuf, 0, this.payload, 0, Math.min ( len, 6) );

        for ( int i = len ; i < 6; i++ )
        {
            this.payload[ i + 0] = 0;
        }
    }

    public void setEnabled( boolean val ) 
    {
        // Stored as a raw byte rather than text; isEnabled treats only the value 1 as true.
        this.payload[6] = (byte)(val ? 1: 0);
    }

    public String  getName  ()       
    { 
        int len;
        int off;

        off = ( 3 * 4 );;
        len = TextUtil.indexOfZeroByte ( this.header, off, (this.header.length - off) );

        if ( 0 > len )
        {
            len = this.header.length;
        }

        String tmpVal;
        
        try 
        {
            tmpVal = new String ( this.header, off, (len-off), "UTF-8" );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
            tmpVal = new String ( this.header, off, (len-off) );
        }

        return tmpVal;
    }

    public void       setIndex ( int index) 
    {
        byte [] tmpBuf;
        int len;
        int off;

        // An index of 0 is not written, so the field keeps its previous bytes, which read back as
        // 0 on a fresh record.
        if ( index == 0 )
        {
            return;
        }

        try
        {        
            tmpBuf = String.valueOf(index).getBytes("UTF-8");
        }
        catch (Exception ex)
        {
            tmpBuf = String.valueOf(index).getBytes();
        }

        len    = tmpBuf.length;
        off    = 120;
        // Index text uses the last 12 payload bytes; "-2147483648" is 11 bytes long, so every int
        // fits.
        System.arraycopy ( tmpBuf, 0, this.payload, off, Math.min ( len, (4 * 3)) );

        for ( int i = len ; i < (4 * 3); i++ )
        {
            this.payload[ i + off] = 0;
        }
    }

    public void       setEndTime  ( long filesize)      
    {  
        if ( filesize <= 0 )
        {
            return;
        }

        byte [] tmpBuf;
        int len;
        int off;

        String temp = String.valueOf ( filesize );

        try
        {        
            tmpBuf = temp.getBytes("UTF-8");
        }
        catch (Exception ex)
        {
            tmpBuf = temp.getBytes();
        }

        len    = tmpBuf.length;
        // The end time starts at byte 95, directly after the 24 bytes of start time that begin at
        // 71.
        off    = (24 * 4) - 1;
        System.arraycopy ( tmpBuf, 0, this.payload, off, Math.min ( len, (8 * 3)) );

        for ( int i = len ; i < (8 * 3); i++ )
        {
            this.payload[ i + off] = 0;
        }
    }

    public void       setDescription  ( String description) 
    {
        if ( description == null )
        {
            return;
        }

        int len;
        byte [] tmpBuf;

        try
        {        
            tmpBuf = description.getBytes("UTF-8");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            tmpBuf = description.getBytes();
        }

        len    = tmpBuf.length;
        // The description is cut at 64 bytes, so it ends at byte 70 and never reaches the start
        // time at 71.
        System.arraycopy ( tmpBuf, 0, this.payload, 7, Math.min ( len, (16 * 4)) );

        for ( int i = len ; i < (16 * 4); i++ )
        {
            this.payload[ i + 7] = 0;
        }
    }

    public void       setLevel ( short level)
    {
        // Only the low 8 bits are kept: -1 is stored as 0xFF and reads back as -1, while 200 would
        // read back as -56, because getLevel sign-extends the byte.
        this.payload[119] = (byte)level;
    }

    public short   getState ()
    {
        int len;
        int off;

        off = 0;
        len = TextUtil.indexOfZeroByte ( this.payload, off, 6 );

        if ( 0 > len )
        {
            len = (off + 6);
        }

        String priString = "";

        try
        {
            priString = new String ( this.payload, off, (len-off), "UTF-8" );
        }
        catch ( Exception e)
        {

        }

        long tmpPri;

        try
        {
            tmpPri = Long.parseLong(priString);
        }
        catch (Exception e )
        {
            // If the state text is empty or cannot be parsed, the code of ResultCode.MRET_ERR is
            // returned, narrowed to short.
            tmpPri = ResultCode.MRET_ERR.getCode();
        }

        return (short) tmpPri;
    }

    public boolean isEnabled()
    {
        return ( 1 == this.payload[6] );
    }

    public String  getDescription  () 
    {
        int len;
        int off;

        off = 7;
        len = TextUtil.indexOfZeroByte ( this.payload, off, (16 * 4) );

        if ( 0 > len )
        {
            len = off + (16 * 4);
        }

        String tmpVal;
        
        try 
        {
            tmpVal = new String ( this.payload, off, (len-off), "UTF-8" );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
            tmpVal = new String ( this.payload, off, (len-off) );
        }

        return tmpVal;
    }

    public String  getStartText  ()      
    {  
        int len;
        int off;

        off = 71;
        len = TextUtil.indexOfZeroByte ( this.payload, off, (8 * 3) );

        if ( 0 > len )
        {
            len = off + (8 * 3);
        }

        String tmpString = "";

        try
        {
            tmpString = new String ( this.payload, off, (len-off), "UTF-8" );
        }
        catch ( Exception e)
        {
            tmpString = new String ( this.payload, off, (len-off) );
        }

        return tmpString;
    }
    
    public String  getEndText  ()      
    {  
        int len;
        int off;

        off = ( 24 * 4 ) - 1;
        len = TextUtil.indexOfZeroByte ( this.payload, off, (8 * 3) );

        if ( 0 > len )
        {
            len = off + (8 * 3);
        }

        String tmpString = "";

        try
        {
            tmpString = new String ( this.payload, off, (len-off), "UTF-8" );
        }
        catch ( Exception e)
        {
            tmpString = new String ( this.payload, off, (len-off) );
        }

        return tmpString;
    }
    
    public long  getStartTime () 
    {
        String startString = getStartText();

        long tmpSize;

        try
        {
            // An empty field, which setStartTime leaves when given zero or less, fails to parse
            // and gives 0.
            tmpSize = Long.parseLong(startString);
        }
        catch (Exception e )
        {
            tmpSize = 0;
        }

        return tmpSize;
    }

    public long  getEndTime () 
    {
        String endString = getEndText();

        long tmpSize;

        try
        {
            tmpSize = Long.parseLong(endString);
        }
        catch (Exception e )
        {
            tmpSize = 0;
        }

        return tmpSize;
    }


    public short getLevel()
    {
        // The byte is sign-extended to short, so the value returned lies between -128 and 127.
        return this.payload[119]; 
    }

    public int getIndex () 
    {
        int len;
        int off;

        off = 120;
        len = TextUtil.indexOfZeroByte ( this.payload, off, (4 * 3) );

        if ( 0 > len )
        {
            // 132 is the payload length, which is also the end of the 12-byte index field that
            // starts at 120.
            len = (33 * 4);
        }

        String tmpString = "";
        
        try
        {
            tmpString = new String ( this.payload, off, (len-off), "UTF-8" );
        }
        catch ( Exception e)
        {

        }

        int tmpNum = 0;

        try
        {
            // Empty or unparsable text gives 0, the same value that setIndex declines to write.
            tmpNum = Integer.parseInt(tmpString);
        }
        catch (Exception e )
        {
            tmpNum = 0;
        }

        return tmpNum;
    }
    
}
