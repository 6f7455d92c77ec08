/*
 * Holds one record as a 12-byte key array plus a 3604-byte data array, and converts between Java
 * values and fixed-width, zero-terminated text slots inside them. Each setter encodes its argument
 * as UTF-8, falling back to the platform charset, copies at most the slot width and zero-fills the
 * rest of the slot. Each slot getter decodes up to the first zero byte in its slot, or the whole
 * slot when there is none. The data slots tile the array with no gaps: title 0–1023, label
 * 1024–1535, note 1536–1791, url 1792–2047, owner 2048–2303, path 2304–2559, body 2560–3583, count
 * 3584–3588 and tag 3589–3603.
 */
package net.zenvalin.store;

import app.archive.TextUtil;

// Fixed-width, zero-padded UTF-8 fields inside a 3604-byte record
public class RecordBuffer {
    /**
     * Key bytes, kept apart from buffer; an all-zero array reads back through getCode as 0,
     * because the empty string fails to parse.
     */
    final byte[] code = new byte[12];
    /**
     * The slot offsets used by the accessors add up to exactly these 3604 bytes, so widening any
     * slot means moving every slot after it.
     */
    final byte[] buffer = new byte[3604];

    public int getCode() {
        int ret = 0;

        int endPos = TextUtil.indexOfZeroByte(this.code, 0, this.code.length);
        // No zero byte means all 12 bytes are digits, so the whole array is decoded.
        if (endPos < 0) {
            endPos = this.code.length;
        }
        try {
            // The text is parsed as a long and then cast, so a 12-digit value beyond int range
            // wraps instead of failing; any unparsable text yields 0.
            ret = (int) Long.parseLong(new String(this.code, 0, endPos, "UTF-8"));
        } catch (Exception e) {
            ret = 0;
        }

        return ret;
    }

    public void setCode(int code) {
        // Negative codes are ignored and the previous key stays; a non-negative int has at most 10
        // digits, so it always fits the 12-byte key and Math.min never truncates here.
        if (code >= 0) {
            byte[] bytes = null;
            try {
                bytes = String.valueOf(code).getBytes("UTF-8");
            } catch (Exception e) {
                bytes = String.valueOf(code).getBytes();
            }
            int copyLen = Math.min(bytes.length, this.code.length);
            System.arraycopy(bytes, 0, this.code, 0, copyLen);
            // The zero-fill clears leftover digits, so writing 7 over a key holding 1234 leaves
            // "7" and not "7234".
            for (int i = copyLen; i < this.code.length; i++) {
                this.code[i] = 0;
            }
        }
    }

    public void setTitle(String title) {
        // A null title leaves the slot unchanged.
        if (title != null) {
            byte[] bytes = null;
            try {
                bytes = title.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = title.getBytes();
            }
            // Truncation counts bytes, not characters, so a title longer than 1024 UTF-8 bytes is
            // cut, and the cut may fall inside a multi-byte character.
            int copyLen = Math.min(bytes.length, 1024);
            System.arraycopy(bytes, 0, buffer, 0, copyLen);
            for (int i = copyLen; i < 1024; i++) {
                buffer[i] = 0;
            }
        }
    }

    public String getTitle() {
        String title = "";

        int endPos = TextUtil.indexOfZeroByte(this.buffer, 0, 1024);
        // A title that fills all 1024 bytes has no terminator, so the whole slot is decoded.
        if (endPos < 0) {
            endPos = 1024;
        }

        try {
            title = new String(this.buffer, 0, endPos, "UTF-8");
        } catch (Exception e) {
            title = new String(this.buffer, 0, endPos);
        }

        return title;
    }

    public void setLabel(int label) {
        // Stores the decimal text of the int; for example, 42 becomes the two bytes "42" followed
        // by zeros.
        this.setLabel(String.valueOf(label));
    }

    public void setLabel(String label) {
        if (null != label) {
            byte[] bytes = null;
            try {
                bytes = label.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = label.getBytes();
            }
            int copyLen = Math.min(bytes.length, 512);
            System.arraycopy(bytes, 0, buffer, 1024, copyLen);
            for (int i = copyLen; i < 512; i++) {
                buffer[i + 1024] = 0;
            }
        }
    }

    public String getLabel() {
        String label = "";

        // The found index is used as a position in the whole buffer, so subtracting the slot start
        // 1024 turns it into a length; a zero at 1029 gives a 5-byte label.
        int endPos = TextUtil.indexOfZeroByte(this.buffer, 1024, 512);
        if (endPos >= 0) {
            endPos -= 1024;
        } else {
            endPos = 512;
        }

        try {
            label = new String(this.buffer, 1024, endPos, "UTF-8");
        } catch (Exception e) {
            label = new String(this.buffer, 1024, endPos);
        }

        return label;
    }

    public void setTag(String tag) {
        if (null != tag) {
            byte[] bytes = null;
            try {
                bytes = tag.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = tag.getBytes();
            }
            int copyLen = Math.min(bytes.length, 15);
            // The tag occupies the last 15 bytes, 3589 to 3603, directly after the count slot.
            System.arraycopy(bytes, 0, buffer, 3589, copyLen);
            for (int i = copyLen; i < 15; i++) {
                buffer[i + 3589] = 0;
            }
        }
    }

    public String getTag() {
        String tag = "";

        int endPos = TextUtil.indexOfZeroByte(this.buffer, 3589, 15);
        if (endPos >= 0) {
            endPos -= 3589;
        } else {
            endPos = 15;
        }

        try {
            tag = new String(this.buffer, 3589, endPos, "UTF-8");
        } catch (Exception e) {
            tag = new String(this.buffer, 3589, endPos);
        }

        return tag;
    }

    public void setNote(int noteIndex) {
        // Writes the decimal text of the index into the 256-byte note slot at 1536.
        this.setNote(String.valueOf(noteIndex));
    }

    public void setNote(String note) {
        if (note != null) {
            byte[] bytes = null;
            try {
                bytes = note.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = note.getBytes();
            }
            int copyLen = Math.min(bytes.length, 256);
            System.arraycopy(bytes, 0, buffer, 1536, copyLen);
            for (int i = copyLen; i < 256; i++) {
                buffer[i + 1536] = 0;
            }
        }
    }

    // Parses the label field as a number
    public int getNoteAsInt() {
        int ret = 0;

        // Surrounding whitespace is trimmed before parsing; empty or non-numeric text yields 0,
        // the same value a stored "0" gives.
        String noteStr = this.getLabel().trim();
        try {
            ret = Integer.parseInt(noteStr);
        } catch (Exception e) {
            ret = 0;
        }

        return ret;
    }

    public String getNote() {
        String note = "";

        int endPos = TextUtil.indexOfZeroByte(this.buffer, 1536, 256);
        if (endPos >= 0) {
            endPos -= 1536;
        } else {
            endPos = 256;
        }

        try {
            note = new String(this.buffer, 1536, endPos, "UTF-8");
        } catch (Exception e) {
            note = new String(this.buffer, 1536, endPos);
        }

        return note;
    }

    public void setUrl(String url) {
        if (url != null) {
            byte[] bytes = null;
            try {
                bytes = url.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = url.getBytes();
            }
            int copyLen = Math.min(bytes.length, 256);
            // The url slot spans 1792 to 2047, between the note and owner slots.
            System.arraycopy(bytes, 0, buffer, 1792, copyLen);
            for (int i = copyLen; i < 256; i++) {
                buffer[i + 1792] = 0;
            }
        }
    }

    public String getUrl() {
        String url = "";

        int endPos = TextUtil.indexOfZeroByte(this.buffer, 1792, 256);
        if (endPos >= 0) {
            endPos -= 1792;
        } else {
            endPos = 256;
        }

        try {
            url = new String(this.buffer, 1792, endPos, "UTF-8");
        } catch (Exception e) {
            url = new String(this.buffer, 1792, endPos);
        }

        return url;
    }

    public void setPath(String path) {
        if (path != null) {
            byte[] bytes = null;
            try {
                bytes = path.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = path.getBytes();
            }
            int copyLen = Math.min(bytes.length, 256);
            System.arraycopy(bytes, 0, buffer, 2304, copyLen);
            for (int i = copyLen; i < 256; i++) {
                buffer[i + 2304] = 0;
            }
        }
    }

    public String getPath() {
        String path = "";

        int endPos = TextUtil.indexOfZeroByte(this.buffer, 2304, 256);
        if (endPos >= 0) {
            endPos -= 2304;
        } else {
            endPos = 256;
        }

        try {
            path = new String(this.buffer, 2304, endPos, "UTF-8");
        } catch (Exception e) {
            path = new String(this.buffer, 2304, endPos);
        }

        return path;
    }

    public void setOwner(String owner) {
        if (owner != null) {
            byte[] bytes = null;
            try {
                bytes = owner.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = owner.getBytes();
            }
            int copyLen = Math.min(bytes.length, 256);
            // Owner sits at 2048, before path at 2304, even though setPath appears first in the
            // class.
            System.arraycopy(bytes, 0, buffer, 2048, copyLen);
            for (int i = copyLen; i < 256; i++) {
                buffer[i + 2048] = 0;
            }
        }
    }

    public String getOwner() {
        String owner = "";

        int endPos = TextUtil.indexOfZeroByte(this.buffer, 2048, 256);
        if (endPos >= 0) {
            endPos -= 2048;
        } else {
            endPos = 256;
        }

        try {
            owner = new String(this.buffer, 2048, endPos, "UTF-8");
        } catch (Exception e) {
            owner = new String(this.buffer, 2048, endPos);
        }

        return owner;
    }

    public void setBody(String body) {
        if (body != null) {
            byte[] bytes = null;
            try {
                bytes = body.getBytes("UTF-8");
            } catch (Exception e) {
                bytes = body.getBytes();
            }
            int copyLen = Math.min(bytes.length, 1024);
            // Body is the second 1024-byte slot and ends at 3583, just before the count slot.
            System.arraycopy(bytes, 0, buffer, 2560, copyLen);
            for (int i = copyLen; i < 1024; i++) {
                buffer[i + 2560] = 0;
            }
        }
    }

    public String getBody() {
        String body = "";

        int endPos = TextUtil.indexOfZeroByte(this.buffer, 2560, 1024);
        if (endPos >= 0) {
            endPos -= 2560;
        } else {
            endPos = 1024;
        }

        try {
            body = new String(this.buffer, 2560, endPos, "UTF-8");
        } catch (Exception e) {
            body = new String(this.buffer, 2560, endPos);
        }

        return body;
    }

    public void setCount(long stepCount) {
        byte[] bytes = null;
        try {
            bytes = String.valueOf(stepCount).getBytes("UTF-8");
        } catch (Exception e) {
            bytes = String.valueOf(stepCount).getBytes();
        }
        // Only the first five characters of the decimal text are kept: 123456 is stored as "12345"
        // and read back as 12345, and -1234 is the widest negative value that survives intact.
        int copyLen = Math.min(bytes.length, 5);
        System.arraycopy(bytes, 0, buffer, 3584, copyLen);
        for (int i = copyLen; i < 5; i++) {
            buffer[i + 3584] = 0;
        }
    }

    public int getCount() {
        // -1 is returned for an empty slot or unparsable text; an all-zero slot gives endPos 0, an
        // empty string and a parse failure.
        int ret = -1;

        int endPos = TextUtil.indexOfZeroByte(this.buffer, 3584, 5);
        if (endPos >= 0) {
            endPos -= 3584;
        } else {
            endPos = 5;
        }
        try {
            ret = Integer.parseInt(new String(this.buffer, 3584, endPos, "UTF-8"));
        } catch (Exception e) {
            ret = -1;
        }

        return ret;
    }
}
