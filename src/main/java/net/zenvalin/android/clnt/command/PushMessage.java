/*
 * Builds a text push command: the constructor picks a prefix and collapse key from the message
 * type, stores the key and adds one target, and addTarget can add more before buildRequest writes
 * one line per target. The prefix and each target id pass through TextUtil.cryptTextWithKey with
 * the key, while the collapse key is sent as plain text. The channel given to the constructor is
 * reused across requests: openConnection resets and reacquires it, and releaseConnection releases
 * it and clears the field, so the next open creates a fresh TransferChannel. Responses are parsed
 * as IntListResponse.
 */
package net.zenvalin.android.clnt.command;

import java.util.ArrayList;
import java.util.List;

import app.archive.TextUtil;
import net.zenvalin.android.response.IntListResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.http.TransferChannel;

public class PushMessage extends CommandTask {
    private TransferChannel connection = null;
    private String prefix = "";
    private String collapseKey = "";
    private boolean delayOnIdle = false;
    private List targets = new ArrayList();

    private String key = "";

    public PushMessage(TransferChannel l_transferChannel, String l_privateKey, MessageType messageType, TargetType targetType, String target ) {
        if ( MessageType.WAKEUP == messageType ) {
            this.prefix = "wakeup:";
            this.collapseKey = "wakeup:";
        } else if ( MessageType.UPDATEMSG == messageType ) {
            this.prefix = "updatemsg:";
            this.collapseKey = "updatemsg:";
        } else {
            // Any other value, including null, falls back to the wakeup prefix.
            this.prefix = "wakeup:";
            this.collapseKey = "wakeup:";
        }

        this.delayOnIdle = false;
        this.key = TextUtil.nonNullOrDefault(l_privateKey, "", false);

        this.connection = l_transferChannel;
        this.addTarget( targetType, target );
    }

    @Override
    public String buildRequest() {

        StringBuffer request = new StringBuffer();

        request.append("pushmsg\n").append( TextUtil.cryptTextWithKey( prefix, key, true ) );

        if ( this.delayOnIdle ) {
            request.append( "\noption\tdelayonidle" );
        }

        if ( null != collapseKey && !collapseKey.isEmpty() ) {
            request.append( "\ncollapsekey\t" ).append( collapseKey );
        }

        for(Object rawTarget : targets ) {
            PushTarget target = (PushTarget)rawTarget;
            if ( null != target ) {
                // Only UPID uses the upid tag; DEVICEID targets go out as devid.
                request.append( TargetType.UPID == target.type  ? "\nupid\t" : "\ndevid\t");
                request.append(  TextUtil.cryptTextWithKey( target.id, key, true )   );
            }
        }

        return request.toString();
    }


    @Override
    protected void releaseConnection(TransferChannel l_connection) {
        if ( connection == l_connection ) {
            connection.release();
            // Clearing the field makes the next openConnection create a new channel.
            connection = null;
        } else {
            l_connection.release(); //release it anyway
        }
    }

    public boolean addTarget(TargetType targetType, String pushTarget) {
        if ( null == pushTarget || pushTarget.isEmpty() ) {
            // Null or empty ids are refused, so the constructor then adds no target.
            return false;
        }

        PushTarget target = new PushTarget();
        target.set( targetType, pushTarget );

        // Duplicates are kept, and each becomes its own line.
        targets.add( target );

        return true;
    }

    @Override
    protected TransferChannel openConnection() {

        // Reuses the held channel after reset instead of opening another; the release after the
        // request is matched by an acquire, so the caller's channel stays open for its next request.
        if ( null == this.connection ) {
            this.connection = new TransferChannel();
        } else {
            this.connection.reset();
            this.connection.acquire();
        }
        return this.connection;
    }

    @Override
    protected BaseResponse createResponse() {
        return new IntListResponse();
    }

}
