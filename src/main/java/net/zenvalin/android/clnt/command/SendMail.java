/*
 * Builds a "sendmail" request in two lines. The first holds the recipient encrypted with the
 * delimiter value as key and the locale's language code; the second holds the mail type's wire
 * name and the body encrypted with the same key. The constructor turns null arguments into
 * defaults: the FREE type, empty strings, and no locale. Connections are opened and released like
 * RemoveFriend's: created when absent, acquired otherwise, and dropped after release.
 */
package net.zenvalin.android.clnt.command;

import java.util.Locale;

import app.archive.TextUtil;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

public class SendMail extends CommandTask {
    private TransferChannel connection = null;
    private String recipient = "";
    private MailType mailType = MailType.FREE;
    private String body = "";
    private String delimiter = "";
    /**
     * A null locale sends an empty language field after the tab.
     */
    private Locale locale = null;

    public SendMail(TransferChannel connection, String delimiter, String recipient, MailType mailType, String body, Locale locale) {
        // Nulls are replaced here so buildRequest() can use every field without checks.
        if(null == mailType) {
            mailType = MailType.FREE; // default
        }
        if(null == body) {
            body = "";
        }
        if(null == recipient) {
            recipient = "";
        }
        this.mailType = mailType;
        this.body = body;
        this.recipient = recipient;
        this.delimiter = TextUtil.nonNullOrDefault(delimiter, "", false);
        this.connection = connection;
        if(null != locale) {
            this.locale = locale;
        }
    }

    @Override
    public String buildRequest() {
        final StringBuffer sb = new StringBuffer();
        sb.append("sendmail").append("\n");
        // The recipient and the body are both passed through cryptTextWithKey with delimiter as
        // the key argument; only the language code is escaped instead.
        sb.append(TextUtil.cryptTextWithKey(this.recipient, delimiter, true)).append("\t").append(TextUtil.escapeControlChars(this.locale == null ? "" : this.locale.getLanguage())).append("\n");
        sb.append(this.mailType.wireName).append("\t").append(TextUtil.cryptTextWithKey(this.body, delimiter, true));
        return sb.toString();
    }

    @Override
    protected void releaseConnection(TransferChannel connection) {
        // Releasing the held channel also clears it, so the next openConnection() creates a fresh
        // one.
        if (this.connection == connection) {
            this.connection.release();
            this.connection = null;
        } else {
            connection.release();
        }
    }

    @Override
    protected TransferChannel openConnection() {
        // Creates a channel on first use; later calls acquire the held one again.
        if (null == this.connection) {
            this.connection = new TransferChannel();
        } else {
            this.connection.acquire();
        }
        return this.connection;
    }

    @Override
    protected BaseResponse createResponse() {
        return new ValueResponse();
    }
}
