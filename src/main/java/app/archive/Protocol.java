/*
 * Transfer schemes that IoUtils.parseScheme recognises, plus NONE for no input and NOSPEC for an
 * unknown scheme.
 */
package app.archive;

public enum Protocol
{
    NONE,
    NOSPEC,
    PTP,
    HTTP,
    HTTPS,
    FTP,
    SFTP,
}
