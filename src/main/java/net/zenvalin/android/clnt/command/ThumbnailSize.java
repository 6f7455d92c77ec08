/*
 * Thumbnail sizes used in the getthumbnail command, each with the text sent for it; NONE has empty
 * text.
 */
package net.zenvalin.android.clnt.command;

public enum ThumbnailSize {
    NONE(""),
    LARGE("LARGE"),
    MEDIUM("MEDIUM"),
    CIF("CIF"),
    QVGA("QVGA"),
    VGA("VGA");

    String value = "";

    ThumbnailSize(String v) {
        value = v;
    }

    public String getValue() {
        return value;
    }
}
