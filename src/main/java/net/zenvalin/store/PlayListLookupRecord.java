/*
 * Fixed-width lookup entry that maps a 1536-byte path-and-type key to a numeric id. The id is
 * stored as up to 12 bytes of decimal UTF-8 text. PlayListLookupStore reads and writes the arrays
 * directly.
 */
package net.zenvalin.store;

import app.archive.TextUtil;

public class PlayListLookupRecord {

    final byte[] keyBytes;
    final byte[] idBytes;

    public PlayListLookupRecord() {

        keyBytes = new byte[1536];
        idBytes = new byte[12];

    }

    /**
     * Decodes the text up to the first zero byte and parses it; any parse failure yields 0.
     */
    public int getId() {

        int retVal = 0;
        int len = TextUtil.indexOfZeroByte(this.idBytes, 0, this.idBytes.length);
        if (len < 0) len = this.idBytes.length;
        try {
            retVal = Integer.parseInt(new String(this.idBytes, 0, len, "UTF-8"));
        } catch (Exception e1) {
            // nothing
        }
        return(retVal);
    }

    public void setId(int fileId) {

        // Only positive ids are written; zero or a negative id leaves the bytes unchanged. For
        // example, 42 stores '4','2' followed by ten zero bytes.
        if (fileId > 0) {
            String idStr = String.valueOf(fileId);
            byte[] nameBytes;
            try {
                nameBytes = idStr.getBytes("UTF-8");
            } catch (Exception e1) {
                nameBytes = idStr.getBytes();
            }
            int len = Math.min(nameBytes.length, this.idBytes.length);
            System.arraycopy(nameBytes, 0, this.idBytes, 0, len);
            for (int i = len; i < this.idBytes.length; i++) this.idBytes[i] = 0;
        }

    }

    /**
     * The key is the path followed directly by the type, each passed through
     * TextUtil.nonNullOrDefault with an empty default. For example, "/a/b.mp3" and "file" give
     * "/a/b.mp3file". When the combined text is empty, the key bytes are left as they were.
     */
    public void setKey(String path, String type) {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append(TextUtil.nonNullOrDefault(path, "", true)).append(TextUtil.nonNullOrDefault(type, "", true));
        String keyStr = strBuf.toString();
        if (!keyStr.isEmpty()) {
            byte[] keyBytes;
            try {
                keyBytes = keyStr.getBytes("UTF-8");
            } catch (Exception e1) {
                keyBytes = keyStr.getBytes();
            }
            int len = Math.min(keyBytes.length, this.keyBytes.length);
            System.arraycopy(keyBytes, 0, this.keyBytes, 0, len);
            for (int i = len; i < this.keyBytes.length; i++) this.keyBytes[i] = 0;
        }
    }

}
