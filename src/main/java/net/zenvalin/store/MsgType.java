package net.zenvalin.store;

/**
 * Stage of a send-file job as kept in its store records: the job is a message still to be sent,
 * its files are being transferred, or the transfer is done.
 */
public enum MsgType {
    SendFileMsg(0),
    SendFileTransfer(1),
    SendFileTransferDone(2);

    private final int value;

    private MsgType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown values give SendFileMsg, as WaitSendInfo.getMessageType does.
     */
    public static MsgType fromCode(int value) {
        for (MsgType t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        return SendFileMsg;
    }
}
