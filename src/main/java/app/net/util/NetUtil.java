package app.net.util;

import app.archive.TextUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Clock, address and packet cipher helpers of the transport.
 *
 * The packet cipher is the protocol's own encoding: a 16-byte block cipher (substitution with the
 * byte table held by TextUtil, a row shift and a xor chain for diffusion, 12 rounds under a key
 * schedule folded from the key bytes) run in CBC mode from an initial vector folded from the iv
 * bytes, with PKCS#7 padding. encryptPacket and decryptPacket are exact inverses, so what one side
 * encrypts with a key and iv the other side decrypts with the same key and iv.
 */
public class NetUtil {

    /** Cipher block size in bytes. */
    public static final int BLOCK_SIZE = 16;

    /** Mode tag returned in the top byte of cipherValueMode: CBC with PKCS#7 padding. */
    public static final int MODE_CBC = 1;

    private static final int ROUNDS = 12;

    /** Stands in for an empty key, so an empty key still gives a fixed, reversible encoding. */
    private static final byte[] NO_KEY = { 0 };

    private static final int[] SBOX = new int[256];
    private static final int[] INV_SBOX = new int[256];

    private static final long BASE_WALL = System.currentTimeMillis();
    private static final long BASE_NANO = System.nanoTime();

    private static volatile boolean debugEnabled = false;

    static {
        short[] table = TextUtil.sBox;
        String[] inverse = TextUtil.hexPairs;
        for (int i = 0; i < 256; i++) {
            SBOX[i] = table[i] & 0xFF;
            INV_SBOX[i] = Integer.parseInt(inverse[i], 16) & 0xFF;
        }
    }

    private NetUtil() {
    }

    // ------------------------------------------------------------------ clock

    /**
     * Milliseconds on a clock that starts at the wall time of class loading and never runs
     * backwards.
     */
    public static long currentMillis() {
        return BASE_WALL + (System.nanoTime() - BASE_NANO) / 1000000L;
    }

    /**
     * Milliseconds from from to to. A to below from is taken as a wrap of a 32-bit clock value,
     * e.g. from 0xFFFFFF00 to 0x10 gives 0x110.
     */
    public static long unsignedDiff(long from, long to) {
        if (to >= from)
            return to - from;
        return (to - from) + 0x100000000L;
    }

    public static long elapsed(long from, long to) {
        return unsignedDiff(from, to);
    }

    public static long elapsedMillis(long from, long to) {
        return unsignedDiff(from, to);
    }

    // ------------------------------------------------------------------ misc

    public static void setDebug(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void debugLog(String message) {
        if (debugEnabled && message != null)
            System.out.println(message);
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, or "" when there is
     * none.
     */
    public static String localIpv4Address() {
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                NetworkInterface nif = ifs.nextElement();
                try {
                    if (!nif.isUp() || nif.isLoopback())
                        continue;
                } catch (Exception e) {
                    continue;
                }
                Enumeration<InetAddress> addrs = nif.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (a instanceof Inet4Address && !a.isLoopbackAddress())
                        return a.getHostAddress();
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * True when both are null, or both have the same length and bytes.
     */
    public static boolean bytesEqual(byte[] a, byte[] b) {
        if (a == b)
            return true;
        if (a == null || b == null || a.length != b.length)
            return false;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i])
                return false;
        }
        return true;
    }

    // ------------------------------------------------------------------ packet cipher

    /**
     * Output size for len input bytes in the low 24 bits, the mode (MODE_CBC) in the top byte.
     * Encrypting pads to the next whole block (always at least one padding byte), so 10 gives 16
     * and 16 gives 32; decrypting needs at most len bytes.
     */
    public static int cipherValueMode(int len, boolean encrypt) {
        if (len < 0)
            len = 0;
        int size = encrypt ? ((len / BLOCK_SIZE) + 1) * BLOCK_SIZE : len;
        return (MODE_CBC << 24) | (size & 0xFFFFFF);
    }

    /**
     * Encrypts inLen bytes of in into out. Returns the bytes written (a whole number of blocks),
     * -1 when out has too little room, -2 on bad arguments. An empty key is allowed; an empty iv
     * starts the chain from a block folded from the key. extra and flags are reserved and not
     * read.
     */
    public static int encryptPacket(byte[] in, int inOff, int inLen, byte[] out, int outOff, int outLen,
                                    byte[] key, int keyLen, byte[] iv, int ivLen, Object extra, int flags) {
        return cipherPacket(true, in, inOff, inLen, out, outOff, outLen, key, keyLen, iv, ivLen);
    }

    private static int encryptBlocks(byte[] in, int inOff, int inLen, byte[] out, int outOff, int outLen,
                                     int[][] rk, byte[] chain) {
        int total = ((inLen / BLOCK_SIZE) + 1) * BLOCK_SIZE;
        if (total > outLen)
            return -1;
        int[] block = new int[BLOCK_SIZE];
        int pad = total - inLen;

        for (int pos = 0; pos < total; pos += BLOCK_SIZE) {
            for (int i = 0; i < BLOCK_SIZE; i++) {
                int p = pos + i;
                int v = (p < inLen) ? (in[inOff + p] & 0xFF) : pad;
                block[i] = v ^ (chain[i] & 0xFF);
            }
            encryptBlock(block, rk);
            for (int i = 0; i < BLOCK_SIZE; i++) {
                out[outOff + pos + i] = (byte) block[i];
                chain[i] = (byte) block[i];
            }
        }
        return total;
    }

    /** Checks the arguments, takes NO_KEY for an empty key, then runs the blocks either way. */
    private static int cipherPacket(boolean encrypt, byte[] in, int inOff, int inLen, byte[] out, int outOff,
                                    int outLen, byte[] key, int keyLen, byte[] iv, int ivLen) {
        if (in == null || out == null || inOff < 0 || inLen < 0 || outOff < 0 || outLen < 0
                || inOff + inLen > in.length || outOff + outLen > out.length || keyLen < 0
                || (key != null && keyLen > key.length) || (key == null && keyLen > 0))
            return -2;
        if (keyLen == 0) {
            key = NO_KEY;
            keyLen = NO_KEY.length;
        }
        int[][] rk = expandKey(key, keyLen);
        byte[] chain = foldIv(key, keyLen, iv, ivLen);
        if (encrypt)
            return encryptBlocks(in, inOff, inLen, out, outOff, outLen, rk, chain);
        return decryptBlocks(in, inOff, inLen, out, outOff, outLen, rk, chain);
    }

    /**
     * Decrypts inLen bytes of in (a whole number of blocks) into out with the key and iv used to
     * encrypt them. Returns the plain length, -1 when out has too little room or the data or its
     * padding does not fit (a wrong key shows up this way), -2 on bad arguments.
     */
    public static int decryptPacket(byte[] in, int inOff, int inLen, byte[] out, int outOff, int outLen,
                                    byte[] key, int keyLen, byte[] iv, int ivLen, Object extra, int flags) {
        return cipherPacket(false, in, inOff, inLen, out, outOff, outLen, key, keyLen, iv, ivLen);
    }

    private static int decryptBlocks(byte[] in, int inOff, int inLen, byte[] out, int outOff, int outLen,
                                     int[][] rk, byte[] chain) {
        if (inLen == 0 || (inLen % BLOCK_SIZE) != 0)
            return -1;
        byte[] plain = new byte[inLen];
        int[] block = new int[BLOCK_SIZE];

        for (int pos = 0; pos < inLen; pos += BLOCK_SIZE) {
            for (int i = 0; i < BLOCK_SIZE; i++)
                block[i] = in[inOff + pos + i] & 0xFF;
            decryptBlock(block, rk);
            for (int i = 0; i < BLOCK_SIZE; i++) {
                plain[pos + i] = (byte) (block[i] ^ (chain[i] & 0xFF));
                chain[i] = in[inOff + pos + i];
            }
        }

        int pad = plain[inLen - 1] & 0xFF;
        if (pad < 1 || pad > BLOCK_SIZE)
            return -1;
        for (int i = inLen - pad; i < inLen; i++) {
            if ((plain[i] & 0xFF) != pad)
                return -1;
        }
        int len = inLen - pad;
        if (len > outLen)
            return -1;
        System.arraycopy(plain, 0, out, outOff, len);
        return len;
    }

    /**
     * Round keys: the key bytes are folded into 16 bytes through the substitution table, then each
     * round key is the previous one rotated by one byte, substituted and mixed with the round
     * number.
     */
    private static int[][] expandKey(byte[] key, int keyLen) {
        int[][] rk = new int[ROUNDS + 1][BLOCK_SIZE];
        int[] k = new int[BLOCK_SIZE];
        for (int i = 0; i < BLOCK_SIZE; i++)
            k[i] = SBOX[(i * 17 + keyLen) & 0xFF];
        for (int i = 0; i < Math.max(keyLen, BLOCK_SIZE) * 2; i++) {
            int j = i % BLOCK_SIZE;
            int kb = key[i % keyLen] & 0xFF;
            k[j] = SBOX[(k[j] ^ kb ^ k[(j + BLOCK_SIZE - 1) % BLOCK_SIZE] ^ i) & 0xFF];
        }
        System.arraycopy(k, 0, rk[0], 0, BLOCK_SIZE);
        for (int r = 1; r <= ROUNDS; r++) {
            int[] prev = rk[r - 1];
            int[] cur = rk[r];
            for (int i = 0; i < BLOCK_SIZE; i++)
                cur[i] = SBOX[prev[(i + 1) % BLOCK_SIZE]] ^ prev[i] ^ ((r * 29 + i) & 0xFF);
        }
        return rk;
    }

    /**
     * The starting chain block: the iv bytes (or the key bytes when there is no iv) folded into 16
     * bytes through the substitution table.
     */
    private static byte[] foldIv(byte[] key, int keyLen, byte[] iv, int ivLen) {
        byte[] src = key;
        int srcLen = keyLen;
        if (iv != null && ivLen > 0) {
            src = iv;
            srcLen = Math.min(ivLen, iv.length);
        }
        int[] c = new int[BLOCK_SIZE];
        for (int i = 0; i < BLOCK_SIZE; i++)
            c[i] = SBOX[(0xA5 ^ (i * 31) ^ srcLen) & 0xFF];
        for (int i = 0; i < Math.max(srcLen, BLOCK_SIZE) * 2; i++) {
            int j = i % BLOCK_SIZE;
            int b = src[i % srcLen] & 0xFF;
            c[j] = SBOX[(c[j] ^ b ^ c[(j + 3) % BLOCK_SIZE] ^ (i >> 4)) & 0xFF];
        }
        byte[] out = new byte[BLOCK_SIZE];
        for (int i = 0; i < BLOCK_SIZE; i++)
            out[i] = (byte) c[i];
        return out;
    }

    private static void encryptBlock(int[] s, int[][] rk) {
        int[] t = new int[BLOCK_SIZE];
        for (int r = 0; r < ROUNDS; r++) {
            for (int i = 0; i < BLOCK_SIZE; i++)
                s[i] = SBOX[s[i] ^ rk[r][i]];
            // row shift: byte (row, col) of the 4x4 state moves to column (col - row)
            for (int row = 0; row < 4; row++)
                for (int col = 0; col < 4; col++)
                    t[row * 4 + ((col + 4 - row) & 3)] = s[row * 4 + col];
            System.arraycopy(t, 0, s, 0, BLOCK_SIZE);
            // xor chain across the block
            for (int i = 0; i < BLOCK_SIZE - 1; i++)
                s[i + 1] ^= rotl(s[i], 1 + (i & 3));
            s[0] ^= s[BLOCK_SIZE - 1];
        }
        for (int i = 0; i < BLOCK_SIZE; i++)
            s[i] ^= rk[ROUNDS][i];
    }

    private static void decryptBlock(int[] s, int[][] rk) {
        int[] t = new int[BLOCK_SIZE];
        for (int i = 0; i < BLOCK_SIZE; i++)
            s[i] ^= rk[ROUNDS][i];
        for (int r = ROUNDS - 1; r >= 0; r--) {
            s[0] ^= s[BLOCK_SIZE - 1];
            for (int i = BLOCK_SIZE - 2; i >= 0; i--)
                s[i + 1] ^= rotl(s[i], 1 + (i & 3));
            for (int row = 0; row < 4; row++)
                for (int col = 0; col < 4; col++)
                    t[row * 4 + col] = s[row * 4 + ((col + 4 - row) & 3)];
            System.arraycopy(t, 0, s, 0, BLOCK_SIZE);
            for (int i = 0; i < BLOCK_SIZE; i++)
                s[i] = INV_SBOX[s[i]] ^ rk[r][i];
        }
    }

    private static int rotl(int v, int n) {
        return ((v << n) | (v >>> (8 - n))) & 0xFF;
    }
}
