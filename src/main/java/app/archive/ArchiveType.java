/*
 * Enumerates archive formats, each paired with the lower-case file extension that getExtension
 * returns.
 */
package app.archive;

public enum ArchiveType
{
    ZIP ("zip"),
    TAR ("tar"),
    JAR ("jar"),
    AR  ("ar"),
    RAR ("rar");

    private String extension;

    ArchiveType(String enc)
    {
        extension = enc;
    }

    public String getExtension() { return extension; }
}
