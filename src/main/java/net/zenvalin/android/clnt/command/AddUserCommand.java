/*
 * Builds the "adduser" request that adds an account with a password, full name and group, and
 * manages the TransferChannel it runs over. openConnection creates a channel on first use and
 * calls acquire on the held one after that. releaseConnection releases the channel it is given,
 * and when that is the held one it clears the field, so the next openConnection makes a new
 * channel. Replies are read as a ValueResponse.
 */
package net.zenvalin.android.clnt.command;

import static app.archive.TextUtil.cryptTextWithKey;
import static app.archive.TextUtil.defaultIfEmpty;
import static app.archive.TextUtil.escapeControlChars;
import static app.archive.TextUtil.nonNullOrDefault;

import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;

public class AddUserCommand extends CommandTask
{
    private TransferChannel session = null;

    private String userName = "";
    private String password = "";
    private String fullName = "";
    private String group = "";

    // Constructor
    public AddUserCommand(TransferChannel session, String userName, String password, String fullName, String group)
    {
        // Each text argument goes through nonNullOrDefault with an empty default before it is
        // stored, and buildRequest reads only these stored values.
        this.userName = nonNullOrDefault(userName, "", false);
        this.password = nonNullOrDefault(password,"",false);
        this.fullName = nonNullOrDefault(fullName, "", false);
        this.group = nonNullOrDefault(group, "", false);
        this.session = session;
    }

    @Override
    public String buildRequest()
    {
        // Fields follow the verb one per line in fixed order, and defaultIfEmpty puts a tab in any
        // empty field so no line is blank. For example, user "bob", an empty full name and group
        // "staff" give "adduser\nbob\n<password text>\n\t\nstaff". Only the password goes through
        // cryptTextWithKey with MediaUtils.getKeyString(); the other fields go through
        // escapeControlChars.
        StringBuffer command = new StringBuffer();
        command.append("adduser\n")
                .append(defaultIfEmpty(escapeControlChars(this.userName), "\t"))
                .append("\n")
                .append(defaultIfEmpty(cryptTextWithKey(this.password, MediaUtils.getKeyString(), true), "\t"))
                .append("\n")
                .append(defaultIfEmpty(escapeControlChars(this.fullName), "\t"))
                .append("\n")
                .append(defaultIfEmpty(escapeControlChars(this.group), "\t"));
        return command.toString();
    }


    @Override
    protected void releaseConnection(TransferChannel session) {
        if (this.session == session) {
            this.session.release();
            this.session = null;
        } else {
            session.release();
        }
    }

    @Override
    protected TransferChannel openConnection()
    {
        if ( null == this.session ) {
            this.session = new TransferChannel();
        } else {
            this.session.acquire();
        }
        return this.session;
    }

    @Override
    protected BaseResponse createResponse()
    {
        return new ValueResponse();
    }

}
