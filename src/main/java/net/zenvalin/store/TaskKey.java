/*
 * Fills a fixed 24-byte key from two ints. TaskIdStore.removeEntry sets both parts on a fresh
 * instance and passes key straight to the store.
 */
package net.zenvalin.store;

public class TaskKey {
    // key: main task id (12 bytes) + sub task id (12 bytes); flag: one byte

    final byte[] key = new byte[24];
    final byte[] flag = new byte[1];

    public void setFirstPart(int value) {
        // A negative value is ignored, so the first half keeps its earlier bytes, which are all
        // zero on a fresh key.
        if (value < 0) {
            return;
        }

        byte[] buf;
        try {
            buf = String.valueOf(value).getBytes("UTF-8");
        } catch (Exception e) {
            buf = String.valueOf(value).getBytes();
        }

        int realLen = buf.length;
        int i;

        realLen = Math.min(realLen, 12);
        System.arraycopy(buf, 0, key, 0, realLen);

        //ensure trailing zeros.
        int index;
        // For 7, one digit is copied and indices 1 to 11 are zeroed. An int needs at most 11
        // bytes, so nothing is cut.
        for (i = realLen, index = 0 + i; i < 12; index = 0 + i) {
            key[index] = 0;
            i++;
        }

    }

    public void setSecondPart(int value) {
        byte[] buf;
        try {
            buf = String.valueOf(value).getBytes("UTF-8");
        } catch (Exception e) {
            buf = String.valueOf(value).getBytes();
        }


        int realLen = buf.length;
        int i;

        realLen = Math.min(realLen, key.length - 12);
        System.arraycopy(buf, 0, key, 12, realLen);

        //ensure trailing zeros.
        int index;
        for (i = realLen, index = 12 + i; i < key.length - 12; index = 12 + i) {
            key[index] = 0;
            i++;
        }
    }


}
