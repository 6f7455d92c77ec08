/*
 * Packs one record's fields into a 4249-byte buffer at fixed offsets, plus a separate 12-byte area
 * for the short value. Numbers are stored as decimal UTF-8 text and strings as UTF-8; each is cut
 * to its slot width and followed by zeros up to the slot's end, and flags are single 0/1 bytes. A
 * getter finds the first zero byte in its slot, decodes the bytes before it, parses numbers, and
 * returns a fixed fallback when the slot is empty or unparsable. Each setter and its getter must
 * agree on offset and width, so moving a field means changing both.
 */
package net.zenvalin.store;

import app.archive.ResultCode;
import app.archive.TextUtil;

public class TaskRecord {

    /**
     * Holds only the short value and is separate from buffer, so it takes no part in buffer's
     * offsets.
     */
    final byte[] shortBytes = new byte[12];
    /**
     * Slots as offset/width: code 0/12, flag A 12, sub code 13/12, flag B 25, small 26/6, serial
     * 32/20, stamp 52/20, timestamp 72/20, count 92/7, index 99/7, offset 106/15, flag C 121,
     * payload 122/3072, label 3194/120, note 3314/120, title 3434/118, description 3552/118, size
     * 3670/12, hint 3682/15, detail 3697/512, total 4209/20. The slots sit back to back, so
     * widening one shifts every later offset.
     */
    final byte[] buffer = new byte[4249];

    public short getShortValue() {
        // The code treats the result as the position of the first zero byte, or negative when
        // there is none, so a slot with no zero is read whole.
        int realLen = TextUtil.indexOfZeroByte(shortBytes, 0, shortBytes.length);
        if (realLen < 0) {
            realLen = shortBytes.length;
        }

        String newValue;
        short shortVal = 0;
        try {
            newValue = new String(shortBytes, 0, realLen, "UTF-8");

            // Parsing as long and then casting keeps only the low 16 bits. Empty or non-numeric
            // text throws and falls back to 0.
            shortVal = (short) Long.parseLong(newValue);

        } catch (Exception e) {
            shortVal = 0;
        }

        return shortVal;
    }

    /**
     * Writes into bytes 0 to 11. An int needs at most 11 bytes ("-2147483648"), so the value
     * always fits with at least one zero after it.
     */
    public void setCode(int value) {
        byte[] buf;
        try {
            buf = String.valueOf(value).getBytes("UTF-8");
        } catch (Exception e) {
            buf = String.valueOf(value).getBytes();
        }

        int realLen = buf.length;
        int i;

        realLen = Math.min(realLen, 12);
        System.arraycopy(buf, 0, buffer, 0, realLen);

        //ensure trailing zeros.
        int index;
        // Zeroing the rest of the slot keeps a shorter value from picking up digits of a longer
        // earlier one: writing 7 over 123 gives '7' and zeros, not "723".
        for (i = realLen, index = 0 + i; i < 12; index = 0 + i) {
            buffer[index] = 0;
            i++;
        }

    }

    /**
     * A long needs up to 20 bytes ("-9223372036854775808"), exactly this slot's width. A
     * full-width value leaves no zero, and getSerial then reads all 20 bytes.
     */
    public void setSerial(long value) {
        byte[] buf;
        try {
            buf = String.valueOf(value).getBytes("UTF-8");
        } catch (Exception e) {
            buf = String.valueOf(value).getBytes();
        }

        int realLen = buf.length;
        int i;

        realLen = Math.min(realLen, 20);
        System.arraycopy(buf, 0, buffer, 32, realLen);

        //ensure trailing zeros.
        int index;
        for (i = realLen, index = 32 + i; i < 20; index = 32 + i) {
            buffer[index] = 0;
            i++;
        }

    }

    /**
     * Null leaves the slot unchanged. Text longer than 3072 UTF-8 bytes is cut at that byte count,
     * which can split a multi-byte character.
     */
    public void setPayload(String value) {

        if (value != null) {
            byte[] buf;
            try {
                buf = value.getBytes("UTF-8");
            } catch (Exception e) {
                buf = value.getBytes();
            }

            int realLen = buf.length;
            int i;

            realLen = Math.min(realLen, 3072);
            System.arraycopy(buf, 0, buffer, 122, realLen);

            //ensure trailing zeros.
            int index;
            for (i = realLen, index = 122 + i; i < 3072; index = 122 + i) {
                buffer[index] = 0;
                i++;
            }
        }
    }

    public void setShortValue(short value) {
        // Negative values are ignored and leave shortBytes as it was. A non-negative short needs
        // at most 5 bytes, so nothing is cut.
        if (value < 0) {
            return;
        }

        byte[] buf;
        try {
            buf = String.valueOf(value).getBytes("UTF-8");
        } catch (Exception e) {
            buf = String.valueOf(value).getBytes();
        }

        int realLen = buf.length;
        int i;

        realLen = Math.min(realLen, shortBytes.length);
        System.arraycopy(buf, 0, shortBytes, 0, realLen);


        //trailing zeroes
        for (i = realLen; i < shortBytes.length; i++) {
            shortBytes[i] = 0;
        }


    }

    /**
     * Writes 1 for true and 0 for false; isFlagA counts only the byte value 1 as true.
     */
    public void setFlagA(boolean f) {
        buffer[12] = (byte) (f ? 1 : 0);
    }

    /**
     * Returns -1 for an empty or non-numeric slot, so a stored -1 reads the same as no code.
     */
    public int getCode() {
        int idx = 0, realLen = 12;

        if ((idx = TextUtil.indexOfZeroByte(buffer, idx, 12)) >= 0) {
            // Subtracts the slot start (0 here) from the zero's position. For example, "305" puts
            // the zero at index 3, giving a length of 3.
            realLen = idx - 0;
        }

        String newValue;
        int code = -1;
        try {
            newValue = new String(buffer, 0, realLen, "UTF-8");

            code = (int) Long.parseLong(newValue);

        } catch (Exception e) {
            code = -1;
        }

        return code;
    }

    /**
     * The slot is 7 bytes, so a longer number is cut: 12345678 is stored as "1234567" and read
     * back as 1234567.
     */
    public void setCount(int value) {
        byte[] buf;
        try {
            buf = String.valueOf(value).getBytes("UTF-8");
        } catch (Exception e) {
            buf = String.valueOf(value).getBytes();
        }

        int realLen = buf.length;
        int i;

        realLen = Math.min(realLen, 7);
        System.arraycopy(buf, 0, buffer, 92, realLen);

        //ensure trailing zeros.
        int index;
        for (i = realLen, index = 92 + i; i < 7; index = 92 + i) {
            buffer[index] = 0;
            i++;
        }

    }

    /**
     * Uses the last slot, bytes 4209 to 4228.
     */
    public void setTotal(long value) {
        byte[] buf;
        try {
            buf = String.valueOf(value).getBytes("UTF-8");
        } catch (Exception e) {
            buf = String.valueOf(value).getBytes();
        }

        int realLen = buf.length;
        int i;

        realLen = Math.min(realLen, 20);
        System.arraycopy(buf, 0, buffer, 4209, realLen);

        //ensure trailing zeros.
        int index;
        for (i = realLen, index = 4209 + i; i < 20; index = 4209 + i) {
            buffer[index] = 0;
            i++;
        }

    }

    /**
     * Null is ignored. Encoding and copying share one try block, and any exception is swallowed
     * without a report.
     */
    public void setLabel(String value) {

        if (value != null) {
            byte[] buf;
            try {
                buf = value.getBytes("UTF-8");

                int realLen = buf.length;
                int i;

                realLen = Math.min(realLen, 120);
                System.arraycopy(buf, 0, buffer, 3194, realLen);


                //ensure trailing zeros.
                int index;
                for (i = realLen, index = 3194 + i; i < 120; index = 3194 + i) {
                    buffer[index] = 0;
                    i++;
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Stores the short's text in bytes 13 to 24. A short needs at most 6 bytes, so the rest of the
     * slot is always zeroed.
     */
    public void setSubCode(short value) {
        byte[] buf;
        try {
            buf = String.valueOf(value).getBytes("UTF-8");
        } catch (Exception e) {
            buf = String.valueOf(value).getBytes();
        }

        int realLen = buf.length;
        int i;

        realLen = Math.min(realLen, 12);
        System.arraycopy(buf, 0, buffer, 13, realLen);


        //ensure trailing zeros.
        int index;
        for (i = realLen, index = 13 + i; i < 12; index = 13 + i) {
            buffer[index] = 0;
            i++;
        }

    }

    /**
     * Byte 25 sits between the sub code and small slots; isFlagB counts only 1 as true.
     */
    public void setFlagB(boolean f) {
        buffer[25] = (byte) (f ? 1 : 0);
    }

    /**
     * Uses a 7-byte slot at 99, right after count, and cuts longer numbers the same way.
     */
    public void setIndex(int value) {
        byte[] buf;
        try {
            buf = String.valueOf(value).getBytes("UTF-8");
        } catch (Exception e) {
            buf = String.valueOf(value).getBytes();
        }

        int realLen = buf.length;
        int i;

        realLen = Math.min(realLen, 7);
        System.arraycopy(buf, 0, buffer, 99, realLen);

        //ensure trailing zeros.
        int index;
        for (i = realLen, index = 99 + i; i < 7; index = 99 + i) {
            buffer[index] = 0;
            i++;
        }

    }

    /**
     * Writes bytes 52 to 71, between serial and timestamp.
     */
    public void setStamp(long value) {
        byte[] buf;
        try {
            buf = String.valueOf(value).getBytes("UTF-8");
        } catch (Exception e) {
            buf = String.valueOf(value).getBytes();
        }

        int realLen = buf.length;
        int i;

        realLen = Math.min(realLen, 20);
        System.arraycopy(buf, 0, buffer, 52, realLen);

        //ensure trailing zeros.
        int index;
        for (i = realLen, index = 52 + i; i < 20; index = 52 + i) {
            buffer[index] = 0;
            i++;
        }

    }

    /**
     * Same handling as setLabel, at bytes 3314 to 3433.
     */
    public void setNote(String value) {
        if (value != null) {
            byte[] buf;
            try {
                buf = value.getBytes("UTF-8");

                int realLen = buf.length;
                int i;

                realLen = Math.min(realLen, 120);
                System.arraycopy(buf, 0, buffer, 3314, realLen);

                //ensure trailing zeros.
                int index;
                for (i = realLen, index = 3314 + i; i < 120; index = 3314 + i) {
                    buffer[index] = 0;
                    i++;
                }

            } catch (Exception e) {

            }
        }
    }

    /**
     * Six bytes fit any short, including "-32768". At full width no zero follows, and getSmall
     * then reads all 6 bytes.
     */
    public void setSmall(short value) {
        byte[] buf;
        try {
            buf = String.valueOf(value).getBytes("UTF-8");
        } catch (Exception e) {
            buf = String.valueOf(value).getBytes();
        }

        int realLen = buf.length;
        int i;

        realLen = Math.min(realLen, 6);
        System.arraycopy(buf, 0, buffer, 26, realLen);

        //ensure trailing zeros.
        int index;
        for (i = realLen, index = 26 + i; i < 6; index = 26 + i) {
            buffer[index] = 0;
            i++;
        }

    }

    /**
     * Byte 121 lies between the offset and payload slots.
     */
    public void setFlagC(boolean f) {
        buffer[121] = (byte) (f ? 1 : 0);
    }

    public boolean isFlagA() {

        return 1 == buffer[12];

    }

    /**
     * Returns 0 when the slot is empty or does not parse.
     */
    public short getSubCode() {
        int idx = 13, realLen = 12;

        if ((idx = TextUtil.indexOfZeroByte(buffer, idx, 12)) >= 0) {
            realLen = idx - 13;
        }

        String newValue;
        short code = 0;
        try {
            newValue = new String(buffer, 13, realLen, "UTF-8");

            code = (short) Long.parseLong(newValue);

        } catch (Exception e) {
            code = 0;
        }

        return code;
    }

    /**
     * Writes bytes 72 to 91; a 20-byte slot holds any long.
     */
    public void setTimestamp(long value) {
        byte[] buf;
        try {
            buf = String.valueOf(value).getBytes("UTF-8");
        } catch (Exception e) {
            buf = String.valueOf(value).getBytes();
        }

        int realLen = buf.length;
        int i;

        realLen = Math.min(realLen, 20);
        System.arraycopy(buf, 0, buffer, 72, realLen);

        //ensure trailing zeros.
        int index;
        for (i = realLen, index = 72 + i; i < 20; index = 72 + i) {
            buffer[index] = 0;
            i++;
        }

    }

    /**
     * Cut at 118 UTF-8 bytes; an exception is printed and the slot is left as it was.
     */
    public void setTitle(String value) {
        if (value != null) {
            byte[] buf;
            try {
                buf = value.getBytes("UTF-8");

                int realLen = buf.length;
                int i;

                realLen = Math.min(realLen, 118);
                System.arraycopy(buf, 0, buffer, 3434, realLen);


                //ensure trailing zeros.
                int index;
                for (i = realLen, index = 3434 + i; i < 118; index = 3434 + i) {
                    buffer[index] = 0;
                    i++;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Widens the short to long and reuses the serial slot; getSerialAsShort reads it back.
     */
    public void setSerialShort(short value) {
        setSerial(value);
    }

    /**
     * The 15-byte slot keeps only the first 15 characters, so 1234567890123456 is stored as
     * 123456789012345.
     */
    public void setOffset(long value) {
        byte[] buf;
        try {
            buf = String.valueOf(value).getBytes("UTF-8");
        } catch (Exception e) {
            buf = String.valueOf(value).getBytes();
        }

        int realLen = buf.length;
        int i;

        realLen = Math.min(realLen, 15);
        System.arraycopy(buf, 0, buffer, 106, realLen);

        //ensure trailing zeros.
        int index;
        for (i = realLen, index = 106 + i; i < 15; index = 106 + i) {
            buffer[index] = 0;
            i++;
        }

    }

    /**
     * Same handling as setTitle, at bytes 3552 to 3669.
     */
    public void setDescription(String value) {
        if (value != null) {
            byte[] buf;
            try {
                buf = value.getBytes("UTF-8");

                int realLen = buf.length;
                int i;

                realLen = Math.min(realLen, 118);
                System.arraycopy(buf, 0, buffer, 3552, realLen);

                //ensure trailing zeros.
                int index;
                for (i = realLen, index = 3552 + i; i < 118; index = 3552 + i) {
                    buffer[index] = 0;
                    i++;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public boolean isFlagB() {

        return 1 == buffer[25];
    }

    /**
     * An empty or non-numeric slot returns ResultCode.MRET_ERR's code narrowed to short, not 0 or
     * -1 as other getters return.
     */
    public short getSmall() {
        int idx = 26, realLen = 6;

        if ((idx = TextUtil.indexOfZeroByte(buffer, idx, 6)) >= 0) {
            realLen = idx - 26;
        }

        String newValue;
        short code = 0;
        try {
            newValue = new String(buffer, 26, realLen, "UTF-8");

            code = (short) Long.parseLong(newValue);

        } catch (Exception e) {
            code = (short) ResultCode.MRET_ERR.getCode();
        }

        return code;
    }

    /**
     * A long is written into a 12-byte slot, so text longer than 12 characters keeps only its
     * first 12.
     */
    public void setSize(long value) {
        byte[] buf;
        try {
            buf = String.valueOf(value).getBytes("UTF-8");
        } catch (Exception e) {
            buf = String.valueOf(value).getBytes();
        }

        int realLen = buf.length;
        int i;

        realLen = Math.min(realLen, 12);
        System.arraycopy(buf, 0, buffer, 3670, realLen);

        //ensure trailing zeros.
        int index;
        for (i = realLen, index = 3670 + i; i < 12; index = 3670 + i) {
            buffer[index] = 0;
            i++;
        }

    }

    /**
     * Falls back to the platform charset if UTF-8 encoding throws, and returns silently if that
     * throws too. The copy is also wrapped, so any failure leaves without a report.
     */
    public void setHint(String value) {
        if (value != null) {
            byte[] buf;
            try {
                buf = value.getBytes("UTF-8");
            } catch (Exception e) {
                try {
                    buf = value.getBytes();
                } catch (Exception e1) {
                    return;
                }
            }

            try {
                int realLen = buf.length;
                int i;

                realLen = Math.min(realLen, 15);
                System.arraycopy(buf, 0, buffer, 3682, realLen);

                //ensure trailing zeros.
                int index;
                for (i = realLen, index = 3682 + i; i < 15; index = 3682 + i) {
                    buffer[index] = 0;
                    i++;
                }

            } catch (Exception e) {

            }
        }

    }

    /**
     * Returns -1 when the slot is empty or does not parse, so a stored -1 looks the same as a
     * missing serial.
     */
    public long getSerial() {
        int idx = 32, realLen = 20;

        if ((idx = TextUtil.indexOfZeroByte(buffer, idx, 20)) >= 0) {
            realLen = idx - 32;
        }

        String newValue;
        long code = -1;
        try {
            newValue = new String(buffer, 32, realLen, "UTF-8");

            code = Long.parseLong(newValue);

        } catch (Exception e) {
            code = -1;
        }

        return code;
    }

    /**
     * The largest string slot after payload: up to 512 UTF-8 bytes at 3697.
     */
    public void setDetail(String value) {
        if (value != null) {
            byte[] buf;
            try {
                buf = value.getBytes("UTF-8");

                int realLen = buf.length;
                int i;

                realLen = Math.min(realLen, 512);
                System.arraycopy(buf, 0, buffer, 3697, realLen);

                //ensure trailing zeros.
                int index;
                for (i = realLen, index = 3697 + i; i < 512; index = 3697 + i) {
                    buffer[index] = 0;
                    i++;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the last slot and uses the same -1 fallback as getSerial.
     */
    public long getTotal() {
        int idx = 4209, realLen = 20;

        if ((idx = TextUtil.indexOfZeroByte(buffer, idx, 20)) >= 0) {
            realLen = idx - 4209;
        }

        String newValue;

        long code = -1;
        try {
            newValue = new String(buffer, 4209, realLen, "UTF-8");

            code = Long.parseLong(newValue);

        } catch (Exception e) {
            code = -1;
        }

        return code;
    }

    /**
     * Keeps the low 16 bits of the serial: 70000 becomes 4464 (70000 minus 65536), and the -1
     * fallback stays -1.
     */
    public short getSerialAsShort() {
        return (short) getSerial();
    }

    /**
     * Returns -1 for an empty or unparsable stamp slot.
     */
    public long getStamp() {
        int idx = 52, realLen = 20;

        if ((idx = TextUtil.indexOfZeroByte(buffer, idx, 20)) >= 0) {
            realLen = idx - 52;
        }

        String newValue;

        long code = -1;
        try {
            newValue = new String(buffer, 52, realLen, "UTF-8");

            code = Long.parseLong(newValue);

        } catch (Exception e) {
            code = -1;
        }

        return code;
    }

    /**
     * Returns -1 for an empty or unparsable timestamp slot.
     */
    public long getTimestamp() {
        int idx = 72, realLen = 20;

        if ((idx = TextUtil.indexOfZeroByte(buffer, idx, 20)) >= 0) {
            realLen = idx - 72;
        }

        String newValue;

        long code = -1;
        try {
            newValue = new String(buffer, 72, realLen, "UTF-8");

            code = Long.parseLong(newValue);

        } catch (Exception e) {
            code = -1;
        }

        return code;
    }

    /**
     * parseInt is enough because a 7-byte slot holds at most 9999999 or -999999; empty text
     * returns -1.
     */
    public int getCount() {
        int idx = 92, realLen = 7;

        if ((idx = TextUtil.indexOfZeroByte(buffer, idx, 7)) >= 0) {
            realLen = idx - 92;
        }

        String newValue;

        int code = -1;
        try {
            newValue = new String(buffer, 92, realLen, "UTF-8");

            code = Integer.parseInt(newValue);

        } catch (Exception e) {
            code = -1;
        }

        return code;
    }

    /**
     * Reads the same way as getCount, at offset 99.
     */
    public int getIndex() {
        int idx = 99, realLen = 7;

        if ((idx = TextUtil.indexOfZeroByte(buffer, idx, 7)) >= 0) {
            realLen = idx - 99;
        }

        String newValue;

        int code = -1;
        try {
            newValue = new String(buffer, 99, realLen, "UTF-8");

            code = Integer.parseInt(newValue);

        } catch (Exception e) {
            code = -1;
        }

        return code;
    }

    /**
     * Fifteen digits always fit a long, so only empty or non-numeric text returns -1.
     */
    public long getOffset() {
        int idx = 106, realLen = 15;

        if ((idx = TextUtil.indexOfZeroByte(buffer, idx, 15)) >= 0) {
            realLen = idx - 106;
        }

        String newValue;

        long code = -1;
        try {
            newValue = new String(buffer, 106, realLen, "UTF-8");

            code = Long.parseLong(newValue);

        } catch (Exception e) {
            code = -1;
        }

        return code;
    }

    public boolean isFlagC() {

        return 1 == buffer[121];
    }

    public String getPayload() {
        int idx = 122, realLen = 3072;

        // Decoding stops at the first zero byte, so text that itself contained a zero byte comes
        // back cut at that point. An empty slot gives "".
        if ((idx = TextUtil.indexOfZeroByte(buffer, idx, 3072)) >= 0) {
            realLen = idx - 122;
        }

        String newValue;
        try {
            newValue = new String(buffer, 122, realLen, "UTF-8");

        } catch (Exception e) {
            // Decodes with the platform charset if the UTF-8 decode throws.
            newValue = new String(buffer, 122, realLen);
        }

        return newValue;

    }


    public String getLabel() {
        int idx = 3194, realLen = 120;

        if ((idx = TextUtil.indexOfZeroByte(buffer, idx, 120)) >= 0) {
            realLen = idx - 3194;
        }

        String newValue;

        try {
            newValue = new String(buffer, 3194, realLen, "UTF-8");

        } catch (Exception e) {
            // Unlike getPayload, a decoding failure returns an empty string.
            newValue = "";
        }

        return newValue;


    }

    public String getNote() {
        int idx = 3314, realLen = 120;

        if ((idx = TextUtil.indexOfZeroByte(buffer, idx, 120)) >= 0) {
            realLen = idx - 3314;
        }

        String newValue;

        try {
            newValue = new String(buffer, 3314, realLen, "UTF-8");

        } catch (Exception e) {
            // Same fallback to "" as getLabel.
            newValue = "";
        }

        return newValue;

    }

    /**
     * Falls back to the platform charset on failure, like getPayload.
     */
    public String getTitle() {
        int idx = 3434, realLen = 118;

        if ((idx = TextUtil.indexOfZeroByte(buffer, idx, 118)) >= 0) {
            realLen = idx - 3434;
        }

        String newValue;
        try {
            newValue = new String(buffer, 3434, realLen, "UTF-8");

        } catch (Exception e) {
            newValue = new String(buffer, 3434, realLen);
        }
        return newValue;


    }

    public String getDescription() {
        int idx = 3552, realLen = 118;

        if ((idx = TextUtil.indexOfZeroByte(buffer, idx, 118)) >= 0) {
            realLen = idx - 3552;
        }

        String newValue;
        try {
            newValue = new String(buffer, 3552, realLen, "UTF-8");

        } catch (Exception e) {
            newValue = new String(buffer, 3552, realLen);
        }
        return newValue;


    }

    /**
     * Parses the text as an int and returns 0 when it is empty or does not parse.
     */
    public int getSize() {
        int idx = 3670, realLen = 12;

        if ((idx = TextUtil.indexOfZeroByte(buffer, idx, 12)) >= 0) {
            realLen = idx - 3670;
        }

        String newValue;

        int size = 0;
        try {
            newValue = new String(buffer, 3670, realLen, "UTF-8");
            size = Integer.parseInt(newValue);
        } catch (Exception e) {
            size = 0;
        }
        return size;
    }

    /**
     * Reads at most 15 bytes, the width setHint writes.
     */
    public String getHint() {
        int idx = 3682, realLen = 15;

        if ((idx = TextUtil.indexOfZeroByte(buffer, idx, 15)) >= 0) {
            realLen = idx - 3682;
        }

        String newValue;
        try {
            newValue = new String(buffer, 3682, realLen, "UTF-8");

        } catch (Exception e) {
            newValue = new String(buffer, 3682, realLen);
        }

        return newValue;

    }

    /**
     * Reads up to 512 bytes and stops at the first zero.
     */
    public String getDetail() {
        int idx = 3697, realLen = 512;

        if ((idx = TextUtil.indexOfZeroByte(buffer, idx, 512)) >= 0) {
            realLen = idx - 3697;
        }

        String newValue;
        try {
            newValue = new String(buffer, 3697, realLen, "UTF-8");

        } catch (Exception e) {
            newValue = new String(buffer, 3697, realLen);
        }
        return newValue;


    }
}
