/*
 * Share modes, each with a string code; fromCodeOrDefault maps a code back to its mode.
 */
package net.zenvalin.android.client.view;

public enum ShareMode {
    PICKUSER("pickuser")
    , SHAREADD("shareadd")
    ;

    ShareMode(String codeP) {
        code = codeP;
    }

    private String code = "";

    /**
     * The match is exact and case-sensitive. A null code or one with no match returns dev
     * unchanged.
     */
    public static ShareMode fromCodeOrDefault(String code2, ShareMode dev) {
        ShareMode ret = dev;

        if(null != code2) {
            for (ShareMode type : ShareMode.values()) {
                if (type.getCode().equals(code2)) {
                    ret = type;
                    break;
                }
            }
        }

        return ret;
    }

    public String getCode() {
        return code;
    }
}
