package net.zenvalin.android.client.view;

/** background work type */
enum WorkType {
    /** foreground thread work type */
    FGWORK((short)0),
    /** background device list fetch thread work type */
    BGWORK_DEVLISTFETCH((short)1),
    /** background bookmark fetch thread work type */
    BGWORK_BOOKMARKFETCH((short)2),
    /** background user list fetch thread work type */
    BGWORK_USERLIST((short)3)
    ;

    /** object value */
    private short code;

    WorkType(short code) {
        this.code = code;
    }

    /**
     * Codes index pageLocks, pageTasks and pageCreators, so they must stay unique and run 0 to 3.
     */
    public short getCode() {
        return code;
    }

    /**
     * Returns the work type with the given value, or null if there is none
     */
    static WorkType fromCode(short val) {
        // Linear scan. An unknown value returns null.
        for (WorkType item : values()) {
            if (item.getCode() == val) {
                return item;
            }
        }
        return null;
    }
}
