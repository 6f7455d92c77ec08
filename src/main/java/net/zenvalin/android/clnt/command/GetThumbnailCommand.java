/*
 * Requests a thumbnail image for a path from a device over a FileTransferChannel and reports it as
 * a ByteArrayValue. buildCommand writes a newline-separated text command. run opens the
 * connection, checks the session key and link state, and sends that command as a header plus
 * payload. It then reads back a header and a payload whose length the header gives, and decodes
 * the reply as either a JSON text response or raw image bytes. handleResponse is called on every
 * outcome, and releaseConnection runs in the finally block on each path after a successful open.
 */
package net.zenvalin.android.clnt.command;

import android.text.TextUtils;

import java.nio.ByteBuffer;

import app.net.util.NetUtil;
import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.response.ByteArrayValue;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.store.ContentType;
import net.zenvalin.store.FileHeader;
import net.zenvalin.store.StatusCode;
import net.zenvalin.store.MessageType;

public class GetThumbnailCommand extends SocketCommand {
    private String path = "";
    /**
     * A null size, possible only through the first constructor, drops both the size line and the
     * flush line from the command; NONE keeps the size line but sends a tab.
     */
    private ThumbnailSize size = null;
    private boolean flush = false;

    public GetThumbnailCommand(FileTransferChannel connection, String path, ThumbnailSize thumbSize) {
        super(connection);
        this.path = TextUtil.nonNullOrDefault(path, "", true);
        this.size = thumbSize;
        setVerifyReply(true);
    }

    public GetThumbnailCommand(FileTransferChannel connection, String path, ThumbnailSize thumbSize, boolean flush) {
        super(connection);
        this.path = TextUtil.nonNullOrDefault(path, "", true);
        // Unlike the first constructor, a null size becomes NONE here, so the size line, and flush
        // if set, are always sent.
        this.size = (null == thumbSize) ? ThumbnailSize.NONE : thumbSize;
        this.flush = flush;
        setVerifyReply(true);
    }

    /**
     * Asks the device to build the thumbnail anew ("flush") instead of reusing a cached one.
     */
    public void setStreamMode(boolean flush) {
        this.flush = flush;
    }

    @Override
    public String buildCommand() {
        StringBuffer result = new StringBuffer();
        result.append("getthumbnail").append('\n');
        // An empty path is sent as a single tab so the line is never blank. Example: a plain path
        // "/p/x.jpg", size MEDIUM and flush true give "getthumbnail\n/p/x.jpg\nMEDIUM\nflush".
        result.append(TextUtil.defaultIfEmpty(TextUtil.escapeControlChars(TextUtil.toUnixSeparators(path)), "\t"));
        if (null != size) {
            result.append('\n');
            if (ThumbnailSize.NONE == size) {
                result.append('\t');
            } else {
                result.append(size.getValue());
            }
            // flush is written only after a size line, so with a null size it is dropped.
            if (flush) {
                result.append('\n').append("flush");
            }
        }
        return result.toString();
    }

    @Override
    protected void run() {
        BaseResponse omsg = createResponse();
        ResultCode nret = ResultCode.MRET_ERR;
        ResultHolder result = new ResultHolder();
        long lastIoTime = 0;
        int lastIoSize = 0;
        String command = TextUtil.nonNullOrDefault(buildCommand(), "", false);
        FileTransferChannel conn = openConnection(result);
        // A failed open returns before the try block, so releaseConnection is not called on this
        // path.
        if (ResultCode.MRET_SUCCESS != result.returnCode) {
            IoUtils.reportMessage(">>>>create socket fail....");
            omsg.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
            handleResponse(omsg);
            return;
        }
        try {
            if (null == conn) {
                omsg.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                handleResponse(omsg);
                return;

            }
            // Both constructors turn verifyReply on, so an empty session key counts as a
            // communication failure before anything is sent.
            if (verifyReply) {
                String sessionKey = conn.getSessionKey();
                if (null == sessionKey || TextUtils.isEmpty(sessionKey)) {
                    omsg.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                    handleResponse(omsg);
                    return;
                }
            }

            // 70000 = 70 seconds
            conn.setTtl(70000);
            if (!conn.isConnected()) {
                omsg.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                handleResponse(omsg);
                return;
            }

            // The same FileHeader first holds the outgoing command and later receives the reply.
            // syncHeader(false) is called after label, status and text are set, and before
            // getHeader and getRawPayload are sent.
            FileHeader sendHeader = new FileHeader();
            sendHeader.setLabel(String.valueOf(MessageType.COMMAND.getCode()));
            sendHeader.setStatus(StatusCode.SUCCESS);
            sendHeader.setText(command);
            sendHeader.syncHeader(false);

            // ioStep goes through three stages: 0 wraps the header, 1 wraps the payload, and 2
            // only bumps the counter to end the loop. A buffer stays non-null until a call returns
            // MRET_SUCCESS, so a partial transfer resumes on the next pass.
            int ioStep = 0;
            ByteBuffer buf = null;
            while (ioStep < 3) {
                if (null == buf) {
                    if (0 == ioStep) {
                        ++ioStep;
                        buf = ByteBuffer.wrap(sendHeader.getHeader());
                    } else if (1 == ioStep) {
                        ++ioStep;
                        buf = ByteBuffer.wrap(sendHeader.getRawPayload());
                    } else {
                        ++ioStep;
                        continue;
                    }
                    // lastIoSize starts at the fresh buffer's position, which is 0, and lastIoTime
                    // at now, so the stall timer restarts for each buffer.
                    lastIoSize = buf.position();
                    lastIoTime = NetUtil.currentMillis();
                }

                if (isCancelled2()) {
                    omsg.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
                    handleResponse(omsg);
                    return;
                }
                // Each call waits up to 1000 ms. Timeout and would-block results keep the buffer
                // and loop again; any other non-success result ends the command.
                nret = conn.sendBufferOnce(buf, 1000L, verifyReply);
                if (ResultCode.MRET_SUCCESS == nret) {
                    buf = null;
                } else if (ResultCode.MRET_ERR_TIMEOUT == nret || ResultCode.MRET_ERR_WOULDBLOCK == nret) {
                } else {
                    omsg.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                    handleResponse(omsg);
                    return;
                }

                // A stall is counted when the buffer position stops growing. If it stays still for
                // more than 40000 ms since the last progress, the command fails. Example: a
                // position stuck at 512 since t=1000 ms fails once the clock passes 41000 ms.
                if (null != buf) {
                    if (lastIoSize < buf.position()) {
                        lastIoSize = buf.position();
                        lastIoTime = NetUtil.currentMillis();
                    } else if (40000L <
                            NetUtil.unsignedDiff(lastIoTime, NetUtil.currentMillis())) {
                        omsg.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                        handleResponse(omsg);
                        return;
                    }
                }
            }

            ioStep = 0;
            buf = null;
            while (ioStep < 3) {
                if (null == buf) {
                    if (0 == ioStep) {
                        ++ioStep;
                        buf = ByteBuffer.wrap(sendHeader.getHeader());
                    } else if (1 == ioStep) {
                        ++ioStep;
                        // The payload length comes from the received header. A negative length
                        // fails the command; otherwise a buffer of exactly that size is allocated,
                        // so a length of 0 gives an empty payload.
                        int len = sendHeader.parseHeaderLength();
                        if (len < 0) {
                            omsg.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                            handleResponse(omsg);
                            return;
                        }
                        sendHeader.setPayload(new byte[len]);
                        buf = ByteBuffer.wrap(sendHeader.getRawPayload());
                    } else {
                        ++ioStep;
                        continue;
                    }
                    lastIoSize = buf.position();
                    lastIoTime = NetUtil.currentMillis();
                }

                if (isCancelled2()) {
                    omsg.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
                    handleResponse(omsg);
                    return;
                }
                // The reply loop uses the same 1000 ms wait, the same retry rule and the same
                // 40000 ms stall rule as the send loop.
                nret = conn.sendBuffer(buf, 1000L);
                if (ResultCode.MRET_SUCCESS == nret) {
                    buf = null;
                } else if (ResultCode.MRET_ERR_TIMEOUT == nret || ResultCode.MRET_ERR_WOULDBLOCK == nret) {
                } else {
                    omsg.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                    handleResponse(omsg);
                    return;
                }

                if (null != buf) {
                    if (lastIoSize < buf.position()) {
                        lastIoSize = buf.position();
                        lastIoTime = NetUtil.currentMillis();
                    } else if (40000L <
                            NetUtil.unsignedDiff(lastIoTime, NetUtil.currentMillis())) {
                        omsg.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                        handleResponse(omsg);
                        return;
                    }
                }
            }

            // syncHeader(true) runs after both reply buffers are filled and before the label and
            // format are read.
            sendHeader.syncHeader(true);
            MessageType mt = MessageType.INVALIDMSG;
            try {
                // A label that is not a number leaves mt as INVALIDMSG, which falls into the final
                // failure branch.
                int v = Integer.parseInt(sendHeader.getLabel());
                mt = MessageType.fromCode(v);
            } catch (Exception e) {
                //continue on errors
            }
            if (ContentType.TEXT == sendHeader.getFormat() && MessageType.JSON == mt) {
                // A JSON text reply is marked as a communication error only when accepts rejects
                // it; no success code is set on this branch.
                if (!omsg.accepts(sendHeader.getText())) {
                    omsg.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                }
            } else if (ContentType.BIN == sendHeader.getFormat() && MessageType.DATA == mt) {
                // The cast holds because createResponse returns a ByteArrayValue.
                omsg.setResCode(ResultCode.MRET_SUCCESS.getCode());
                ((ByteArrayValue) omsg).setPayload(sendHeader.getPayload());
            } else {
                omsg.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
            }
            handleResponse(omsg);
        } catch (Exception e) {
            // Any exception after the open is reported as a communication error.
            omsg.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
            handleResponse(omsg);
        } finally {
            releaseConnection(conn);
        }
    }

    @Override
    protected BaseResponse createResponse() {
        return new ByteArrayValue();
    }
}
