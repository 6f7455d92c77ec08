/*
 * Holds one key-value record as fixed-size byte arrays: a 1024-byte name and a 32-byte value. Both
 * are stored as UTF-8 with zero padding. KeyValueDb passes these raw arrays to the record store,
 * and the getters decode each array up to its first zero byte.
 */
package net.zenvalin.store;

import app.archive.TextUtil;

public class KeyBuffer {
    final byte[] nameBytes = new byte[1024];
    final byte[] keyBytes = new byte[32];

    public String getName() {
        int indexOfZeroByte = TextUtil.indexOfZeroByte(this.nameBytes, 0, this.nameBytes.length);
        // A name that fills all 1024 bytes has no terminating zero, so the whole array is decoded.
        if (indexOfZeroByte < 0) {
            indexOfZeroByte = this.nameBytes.length;
        }
        try {
            return new String(this.nameBytes, 0, indexOfZeroByte, "UTF-8");
        } catch (Exception e) {
            // If UTF-8 decoding throws, the platform default charset is used instead.
            return new String(this.nameBytes, 0, indexOfZeroByte);
        }
    }

    public void setName(String str) {
        byte[] bytes;
        if (str != null) {
            try {
                bytes = str.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = str.getBytes();
            }
            // Longer strings are cut at 1024 bytes, which can split a multi-byte UTF-8 character.
            // The rest is zero-filled so that no bytes of a longer earlier name remain. A null
            // string leaves the buffer unchanged.
            int min = Math.min(bytes.length, this.nameBytes.length);
            System.arraycopy(bytes, 0, this.nameBytes, 0, min);
            for (int i = min; i < this.nameBytes.length; i++) {
                this.nameBytes[i] = 0;
            }
        }
    }

    public String getKey() {
        int indexOfZeroByte = TextUtil.indexOfZeroByte(this.keyBytes, 0, 32);
        int i = indexOfZeroByte >= 0 ? indexOfZeroByte + 0 : 32;
        try {
            return new String(this.keyBytes, 0, i, "UTF-8");
        } catch (Exception e) {
            return new String(this.keyBytes, 0, i);
        }
    }

    public void setKey(String str) {
        byte[] bytes;
        if (str != null) {
            try {
                bytes = str.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = str.getBytes();
            }
            // Same rule as setName with a 32-byte limit; e.g. a 40-byte value keeps only its first
            // 32 bytes.
            int min = Math.min(bytes.length, 32);
            System.arraycopy(bytes, 0, this.keyBytes, 0, min);
            for (int i = min; i < 32; i++) {
                this.keyBytes[i + 0] = 0;
            }
        }
    }
}
