/*
 * Fixed-width byte form of an owner entry as stored on disk: a 1024-byte name key and a 64-byte
 * value. Setters encode UTF-8, truncate to the field size and zero-fill the rest. Getters decode
 * up to the first zero byte, or the whole field when there is none.
 */
package net.zenvalin.store;

import app.archive.TextUtil;

public class OwnerRecord {

    /**
     * Package-private so FileOwnerStore can pass these arrays straight to the record store.
     */
    final byte[] nameBytes;
    final byte[] valueBytes;

    public OwnerRecord() {

        nameBytes = new byte[1024];
        valueBytes = new byte[64];

    }

    public String getName() {
        String retVal = null;
        int len = TextUtil.indexOfZeroByte(this.nameBytes, 0, this.nameBytes.length);
        if (len < 0) len = this.nameBytes.length;
        try {
            retVal = new String(this.nameBytes, 0, len, "UTF-8");
        } catch (Exception e1) {
            retVal = new String(this.nameBytes, 0, len);
        }
        return(retVal);
    }

    public void setName(String name) {

        if (name != null) {
            byte[] nameBytes;
            try {
                nameBytes = name.getBytes("UTF-8");
            } catch (Exception e1) {
                nameBytes = name.getBytes();
            }
            // Example: "bob" copies 3 bytes and zeroes bytes 3 to 1023, so leftover bytes from a
            // longer earlier name cannot survive.
            int len = Math.min(nameBytes.length, this.nameBytes.length);
            System.arraycopy(nameBytes, 0, this.nameBytes, 0, len);
            for (int i = len; i < this.nameBytes.length; i++) this.nameBytes[i] = 0;
        }

    }

    public String getValue() {
        String retVal = null;
        int len = TextUtil.indexOfZeroByte(this.valueBytes, 0, this.valueBytes.length);
        if (len < 0) len = this.valueBytes.length;
        try {
            retVal = new String(this.valueBytes, 0, len, "UTF-8");
        } catch (Exception e1) {
            retVal = new String(this.valueBytes, 0, len);
        }
        return(retVal);
    }

    public void setValue(String value) {

        if (value != null) {
            byte[] valueBytes;
            try {
                valueBytes = value.getBytes("UTF-8");
            } catch (Exception e1) {
                valueBytes = value.getBytes();
            }
            // Values longer than 64 UTF-8 bytes are cut at 64. A value of exactly 64 bytes has no
            // terminating zero, and getValue handles that by reading the full field.
            int len = Math.min(valueBytes.length, this.valueBytes.length);
            System.arraycopy(valueBytes, 0, this.valueBytes, 0, len);
            for (int i = len; i < this.valueBytes.length; i++) this.valueBytes[i] = 0;
        }

    }

}
