package net.zenvalin.android.client.view;

/**
 * What a file screen was opened for. Passed between screens as the Serializable extra
 * "FILEHANDLEMODE": picking files to send to a near device (NEARSEND), to download (DOWNLOAD), to
 * send (FILESEND), to upload (UPLOAD), to copy from one PC to another (CPPC2PC), to play (MUSIC,
 * VIDEO), or a folder to paste into (PASTE). Null means plain browsing.
 */
public enum SendType
{
    PASTE,
    NEARSEND,
    DOWNLOAD,
    FILESEND,
    MUSIC,
    UPLOAD,
    CPPC2PC,
    VIDEO
}
