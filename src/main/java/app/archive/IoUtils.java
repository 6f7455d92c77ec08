/*
 * Static helpers that classify a URL-like string by its scheme prefix, copy one file to another
 * through NIO channels, and decide whether a host resolves outside the IPv4 ranges 10.x,
 * 172.16–31.x and 192.168.x. At class load it also builds a map from each string in a prefix table
 * to that string's length. The report and log methods accept a message and do nothing with it.
 */
package app.archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class IoUtils
{
    /**
     * Digit strings two to four characters long; the static block below keys each one to its
     * length.
     */
    static String[] phonePrefixes =
    {
        "010",
        "011",
        "016",
        "017",
        "018",
        "019",
        "02",
        "031",
        "032",
        "033",
        "041",
        "042",
        "043",
        "051",
        "052",
        "053",
        "054",
        "055",
        "061",
        "062",
        "063",
        "064",
        "060",
        "070",
        "080",
        "0303",
        "0502",
        "0505",
        "0506"
    };

    /**
     * Raw map from prefix string to its Integer length (2, 3 or 4), filled once in the static
     * initializer.
     */
    static Map  prefixLengths = new HashMap();

    static
    {
        for (String prefix : phonePrefixes) {
            prefixLengths.put(prefix, new Integer(prefix.length()));
        }
    }

    public static void reportMessage(String message)
    {
    }

    public static void logMessage(String message)
    {
    }

    public static Protocol parseScheme(String str)
    {
        if (str == null || str.isEmpty()) {
            return Protocol.NONE;
        }

        if (str.toLowerCase().startsWith("http:")) {
            return Protocol.HTTP;
        }
        else if (str.toLowerCase().startsWith("https:")) {
            return Protocol.HTTPS;
        }
        else if (str.toLowerCase().startsWith("ftp:")) {
            return Protocol.FTP;
        }
        else if (str.toLowerCase().startsWith("sftp:")) {
            return Protocol.SFTP;
        }
        else if (str.toLowerCase().startsWith("ptp:")) {
            return Protocol.PTP;
        }

        return Protocol.NOSPEC;
    }

    /**
     * Copies src into dst, creating or truncating dst, with transferFrom, and loops until the
     * position reaches src's length. It returns MRET_SUCCESS only then, and MRET_ERR_FAIL if
     * opening either file or any transfer throws.
     */
    public static ResultCode copyFile(File src, File dst)
    {
        ResultCode  ret = ResultCode.MRET_ERR_FAIL;
        FileChannel in = null;
        FileChannel out = null;

        try {
            in = new FileInputStream(src).getChannel();
            out = new FileOutputStream(dst).getChannel();

            long pos = 0;

            // stops at the first failed transfer
            while (true) {
                try {
                    // The length is reread on each pass, so the target follows a source that grows
                    // during the copy; an empty source succeeds on the first pass with a zero-byte
                    // transfer.
                    long size = src.length();
                    pos += out.transferFrom(in, pos, size - pos);
                    if (size <= pos) {
                        ret = ResultCode.MRET_SUCCESS;
                        break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ret = ResultCode.MRET_ERR_FAIL;
                    break;
                }
            }

        } catch (Exception e) {

        } finally {
            // Both channels are closed whatever happened, with close errors ignored, so neither
            // file stays open after the call.
            if (in != null) {
                try {
                    in.close();

                } catch (Exception e) {
                }
            }

            if (out != null) {
                try {
                    out.close();

                } catch (Exception e) {
                }
            }
        }

        return ret;
    }

    /**
     * Resolves the name, which may need a DNS lookup, and returns true only when the first two
     * bytes fall outside the three private ranges. A null host, an unresolvable host or an address
     * shorter than two bytes gives false.
     */
    public static boolean isPublicHost(String host)
    {
        boolean public_host = false;

        if (host == null) {
            return false;
        }

        InetAddress addr;

        try {
            addr = InetAddress.getByName(host);

        } catch (UnknownHostException e) {
            e.printStackTrace();
            return public_host;
        }

        byte raw[] = addr.getAddress();
        if (raw == null || raw.length < 2) {
            return public_host;
        }

        // convert to unsigned int
        short sa = raw[0];
        short sb = raw[1];

        // Masking with 0xFF turns the signed byte into 0..255; byte -64, for example, becomes 192,
        // so the comparisons below work.
        sa = (short) (sa & 0xFF);
        sb = (short) (sb & 0xFF);

        if (10 == sa) {
            // nothing to do
        }
        else if (172 == sa && 16 <= sb && sb <= 31) {
            // nothing to do
        }
        else if (192 == sa && 168 == sb) {
            // nothing to do
        }
        else {
            public_host = true;
        }

        return public_host;
    }
}
