/*
 * Holds one file record in memory: an integer id, string fields for name, path, mime type, hash,
 * md5, url, note and comment, and a 32-bit flags word. Each string setter passes its input through
 * TextUtil.nonNullOrDefault with an empty-string default. The flags word is split into two 16-bit
 * halves that public methods set and read separately, while the whole word is read or written only
 * through protected methods. FileInfoStore and IdCursor copy these fields to and from
 * RecordBuffer.
 */
package net.zenvalin.store;

import app.archive.TextUtil;

public class FileInfo {
    int fileId = 0;
    String name = "";
    String path = "";
    String mime = "";
    String hash = "";
    String md5 = "";
    String url = "";
    String note = "";
    int flags = 0;
    String comment = "";

    /**
     * Shifts right by 16 and masks to 16 bits, giving the upper half as 0..65535; e.g. 0x00030005
     * gives 3. The mask removes the sign bits of the arithmetic shift, so 0xFFFF0000 gives 65535,
     * not -1.
     */
    public static int extractHighBits(int i) {
        return (65535 & (i >> 16)) & -1;
    }

    public int getFileId() {
        return this.fileId;
    }

    /**
     * Zero and negative ids are ignored, so the field keeps its previous value, which starts at 0.
     */
    public void setFileId(int i) {
        if (i > 0) {
            this.fileId = i;
        }
    }

    public void setName(String str) {
        this.name = TextUtil.nonNullOrDefault(str, "", true);
    }

    public void setFlagsHigh(short s) {
        // The mask -65536 drops the short's sign extension below bit 16; e.g. flags 0x00010002
        // with s=5 becomes 0x00050002.
        this.flags = (s << 16) & -65536 | (this.flags & 65535);
    }

    public String getName() {
        return this.name;
    }

    public void setPath(String str) {
        this.path = TextUtil.nonNullOrDefault(str, "", true);
    }

    protected void setFlags(int i) {
        this.flags = i;
    }

    public void setFlagsLow(short s) {
        // Masking s with 65535 keeps a negative short from overwriting the upper half; s=-1 sets
        // bits 0-15 to 0xFFFF and leaves bits 16-31 as they were.
        this.flags = (-65536 & this.flags) | (65535 & s);
    }

    public String getPath() {
        return this.path;
    }

    public void setMime(String str) {
        this.mime = TextUtil.nonNullOrDefault(str, "", true);
    }

    public String getMime() {
        return this.mime;
    }

    public void setHash(String str) {
        this.hash = TextUtil.nonNullOrDefault(str, "", true);
    }

    public String getHash() {
        return this.hash;
    }

    public void setMd5(String str) {
        this.md5 = TextUtil.nonNullOrDefault(str, "", true);
    }

    public String getMd5() {
        return this.md5;
    }

    public void setUrl(String str) {
        this.url = TextUtil.nonNullOrDefault(str, "", true);
    }

    public String getUrl() {
        return this.url;
    }

    public void setNote(String str) {
        // Unlike the other string setters, this one passes false as the third argument.
        this.note = TextUtil.nonNullOrDefault(str, "", false);
    }

    public String getNote() {
        return this.note;
    }

    public void setComment(String str) {
        this.comment = TextUtil.nonNullOrDefault(str, "", true);
    }

    protected int getFlags() {
        return this.flags;
    }

    public int getFlagsHigh() {
        // Gives the same value as extractHighBits(flags).
        return (65535 & (this.flags >> 16)) & -1;
    }

    public int getFlagsLow() {
        return (65535 & this.flags) & -1;
    }

    public String getComment() {
        return this.comment;
    }
}
