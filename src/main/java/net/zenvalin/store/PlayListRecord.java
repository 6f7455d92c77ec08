/*
 * Fixed-width playlist entry: a 12-byte decimal id key and a 1783-byte data block holding three
 * zero-padded UTF-8 text fields at fixed offsets. The path occupies bytes 0 to 1511, the sequence
 * text 1512 to 1767, and the modified text 1768 to 1782, so 1512 + 256 + 15 = 1783. Each setter
 * truncates to its field width and zeroes only the rest of that field, leaving the other fields
 * intact.
 */
package net.zenvalin.store;

import app.archive.TextUtil;

public class PlayListRecord {

    final byte[] idBytes;
    final byte[] dataBytes;

    public PlayListRecord() {

        idBytes = new byte[12];
        dataBytes = new byte[1783];

    }

    public int getId() {
        int retVal = 0;

        int len = TextUtil.indexOfZeroByte(this.idBytes, 0, this.idBytes.length);
        if (len < 0) len = this.idBytes.length;
        try {
            // Parses the text as a long and then casts it to int; unparsable text yields 0.
            retVal = (int)Long.parseLong(new String(this.idBytes, 0, len, "UTF-8"));
        } catch (Exception e1) {
            // nothing
        }
        return(retVal);
    }

    public void setId(int fileId) {

        // Accepts zero, unlike PlayListLookupRecord.setId; a negative id leaves the bytes
        // unchanged. Example: 7 stores '7' followed by eleven zero bytes.
        if (fileId >= 0) {
            byte[] nameBytes;
            try {
                nameBytes = String.valueOf(fileId).getBytes("UTF-8");
            } catch (Exception e1) {
                nameBytes = String.valueOf(fileId).getBytes();
            }
            int len = Math.min(nameBytes.length, this.idBytes.length);
            System.arraycopy(nameBytes, 0, this.idBytes, 0, len);
            for (int i = len; i < this.idBytes.length; i++) this.idBytes[i] = 0;
        }

    }

    public void setPath(String path) {
        if (path != null) {
            byte[] pathBytes;
            try {
                pathBytes = path.getBytes("UTF-8");
            } catch (Exception e1) {
                pathBytes = path.getBytes();
            }
            // Caps the path at 1512 bytes so it cannot spill into the sequence field.
            int len = Math.min(pathBytes.length, 1512);
            System.arraycopy(pathBytes, 0, this.dataBytes, 0, len);
            for (int i = len; i < 1512; i++) this.dataBytes[i] = 0;
        }

    }

    public String getPath() {
        String retVal = null;
        int len = TextUtil.indexOfZeroByte(this.dataBytes, 0, 1512);
        if (len < 0) len = 1512;
        try {
            retVal = new String(this.dataBytes, 0, len, "UTF-8");
        } catch (Exception e1) {
            retVal = new String(this.dataBytes, 0, len);
        }
        return(retVal);
    }

    public void setModified(String modified) {
        if (modified != null) {
            byte[] modBytes;
            try {
                modBytes = modified.getBytes("UTF-8");
            } catch (Exception e1) {
                modBytes = modified.getBytes();
            }
            int len = Math.min(modBytes.length, 15);
            System.arraycopy(modBytes, 0, this.dataBytes, 1768, len);
            for (int i = len; i < 15; i++) this.dataBytes[1768 + i] = 0;
        }
    }

    public void setModified(int modified) {
        setModified(String.valueOf(modified));
    }

    public String getModified() {

        String retVal = null;
        int len = TextUtil.indexOfZeroByte(this.dataBytes, 1768, 15);
        // The returned index is treated as a position in the whole array, so 1768 is subtracted to
        // get the length. When no zero byte is found, the whole 15-byte field is read.
        if (len < 0) len = 1768 + 15;
        try {
            retVal = new String(this.dataBytes, 1768, len - 1768, "UTF-8");
        } catch (Exception e1) {
            retVal = new String(this.dataBytes, 1768, len - 1768);
        }
        return(retVal);
    }

    /**
     * Parses the trimmed sequence text; empty or non-numeric text gives 0.
     */
    public int getSequence() {
        int retVal = 0;

        try {
            retVal = Integer.parseInt(getSequenceText().trim());
        } catch (Exception e) {
        }

        return(retVal);
    }

    public void setSequence(int sequence) {

        setSequenceText(String.valueOf(sequence));

    }

    public void setSequenceText(String sequence) {

        if (sequence != null) {
            byte[] seqBytes;
            try {
                seqBytes = sequence.getBytes("UTF-8");
            } catch (Exception e1) {
                seqBytes = sequence.getBytes();
            }
            // Sequence text can be up to 256 bytes. For example, setSequence(12) writes '1','2' at
            // offsets 1512 and 1513 and zeroes 1514 to 1767.
            int len = Math.min(seqBytes.length, 256);
            System.arraycopy(seqBytes, 0, this.dataBytes, 1512, len);
            for (int i = len; i < 256; i++) this.dataBytes[1512 + i] = 0;
        }

    }

    public String getSequenceText() {

        String retVal = null;
        int len = TextUtil.indexOfZeroByte(this.dataBytes, 1512, 256);
        if (len < 0) len = 1512 + 256;
        try {
            retVal = new String(this.dataBytes, 1512, len - 1512, "UTF-8");
        } catch (Exception e1) {
            retVal = new String(this.dataBytes, 1512, len - 1512);
        }
        return(retVal);

    }

}
