/*
 * Maps integer status codes to constants; fromCode scans the values and returns UNKNOWN for
 * anything else, so fromCode(1) is FAIL and fromCode(5) is UNKNOWN.
 */
package net.zenvalin.store;

public enum StatusCode {

    SUCCESS(0),

    FAIL(1),

    UNKNOWN(-1);

    private int code;

    private StatusCode(int c)
    {
        code = c;
    }

    public static StatusCode fromCode(int c)
    {
        StatusCode retval = StatusCode.UNKNOWN;
        for (StatusCode cur : StatusCode.values()) {
            if (c == cur.code) {
                retval = cur;
                break;
            }
        }
        return retval;
    }

    public int getCode()
    {
        return code;
    }
}
