/*
 * Builds the "moddevinfo" request that sets a device name and info for a given upid, and reports
 * the parsed request fields through IoUtils. openConnection creates a TransferChannel on first use
 * and acquires the held one after that. releaseConnection releases the channel it is given and
 * clears the field when that is the held one. Replies are read as a ValueResponse.
 */
package net.zenvalin.android.clnt.command;

import static app.archive.TextUtil.defaultIfEmpty;
import static app.archive.TextUtil.escapeControlChars;
import static app.archive.TextUtil.nonNullOrDefault;

import app.archive.IoUtils;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.store.NameValuePair;
import net.zenvalin.store.ResponseParser;
import net.zenvalin.response.BaseResponse;

public class ModDevInfoCommand extends CommandTask
{
    private TransferChannel session = null;

    private String upid = "";
    private String deviceName = "";
    private String deviceInfo = "";

    // Constructor
       public ModDevInfoCommand(TransferChannel session, String upid, String deviceName, String deviceInfo)
       {
           this.upid = nonNullOrDefault(upid, "", false);
           this.deviceName = nonNullOrDefault(deviceName,"",false);
           this.deviceInfo = nonNullOrDefault(deviceInfo, "", false);

           this.session = session;
       }

    @Override
    public String buildRequest()
    {
        StringBuffer command = new StringBuffer();
        // The first line after the verb is the pair "upid<TAB><upid>", so it is never empty and
        // needs no tab fallback. Name and info follow one per line, with a tab standing in for an
        // empty value; an empty info, for example, gives "moddevinfo\nupid\tU1\nMyBox\n\t".
        command.append("moddevinfo\n")
                .append("upid").append("\t").append(nonNullOrDefault(escapeControlChars(this.upid), "", true))
                .append("\n")
                .append(defaultIfEmpty(escapeControlChars(this.deviceName), "\t"))
                .append("\n")
                .append(defaultIfEmpty(escapeControlChars(this.deviceInfo), "\t"));

        // The built text is parsed back with ResponseParser only to report its first three pairs
        // through IoUtils.reportMessage, skipping any that are missing. The request returned is
        // the unparsed text.
        ResponseParser parser = new ResponseParser();
        parser.parse(command.toString());
        NameValuePair value = parser.getPair(0);
        if (value != null) {
            IoUtils.reportMessage(">>>> parm : " + value.getName() + ", " + value.getValue());
        }

        NameValuePair value1 = parser.getPair(1);
        if (value1 != null) {
            IoUtils.reportMessage(">>>> parm : " + value1.getName() + ", " + value1.getValue());
        }

        NameValuePair value2 = parser.getPair(2);
        if (value2 != null) {
            IoUtils.reportMessage(">>>> parm : " + value2.getName() + ", " + value2.getValue());
        }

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
