/*
 * Maps integer message type codes to constants; fromCode scans the values and falls back to
 * INVALIDMSG, so fromCode(3) gives JSON and fromCode(7) gives INVALIDMSG.
 */
package net.zenvalin.store;

public enum MessageType {

    INVALIDMSG(0),

    COMMAND(1),

    DATA(2),

    JSON(3);

    private int code;

    private MessageType(int c)
    {
        code = c;
    }

    public static MessageType fromCode(int c)
    {
        MessageType retval = MessageType.INVALIDMSG;
        for (MessageType cur : MessageType.values()) {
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
