/*
 * Mail kinds with the token SendMail writes before the body.
 */
package net.zenvalin.android.clnt.command;

public enum MailType {

    PCDOWNLINK("pcdownlink"),
    FREE("free");

    /**
     * The first field of the second request line in SendMail.
     */
    String wireName = "";

    private MailType(String wireName) {
        this.wireName = wireName;
    }
}
