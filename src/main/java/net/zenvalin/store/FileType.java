/*
 * Maps file kinds to short text labels and back.
 */
package net.zenvalin.store;

public enum FileType {

    TYPE_UNKNOWN(""),
    TYPE_FILE("file"),
    TYPE_DIR("dir");

    private String label;

    FileType(String label) {
        this.label = label;
    }

    /**
     * Matches labels exactly and case-sensitively. A null or unknown label yields TYPE_UNKNOWN
     * because equals is false for every constant.
     */
    public static FileType fromLabel(String label) {
        FileType retVal = TYPE_UNKNOWN;
        for (FileType ty : FileType.values()) {
            if (ty.label.equals(label)) {
                retVal = ty;
                break;
            }
        }
        return(retVal);
    }

    public String getLabel() {
        return(this.label);
    }

}
