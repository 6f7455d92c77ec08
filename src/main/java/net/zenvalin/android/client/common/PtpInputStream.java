/*
 * Reads bytes from a peer transfer channel as an InputStream. The constructor takes a reference on
 * the channel and close gives it back once, so the stream shares the channel until it is closed.
 * Each read asks the channel to fill a ByteBuffer and retries while the channel reports
 * would-block or timeout. End of data returns -1, and any other result code throws IOException.
 */
package net.zenvalin.android.client.common;

import app.archive.IoUtils;
import app.archive.ResultCode;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import net.zenvalin.http.FileTransferChannel;

class PtpInputStream extends PtpInputStreamBase {
    private long bytesRead = 0;
    private long size = 0;
    private boolean closed = false;
    private FileTransferChannel comm = null;
    private String sessionId = "";
    ByteBuffer buffer;

    /**
     * The one-byte buffer serves the single-byte read. A null session id becomes an empty string.
     */
    PtpInputStream(final FileTransferChannel bC, long dataSize, String session) {
        buffer   = ByteBuffer.wrap(new byte[1]);
        comm     = bC;
        if (comm != null) comm.acquire();
        size     = dataSize;
        if (session != null) { sessionId = session; } else { sessionId = ""; }
    }
    
    @Override
    public FileTransferChannel getComm() {
        return comm;
    }

    @Override
    public void close() throws IOException {
        // comm is cleared after release, so a second close does not release the channel again.
        super.close();
        if (null != comm) {
            comm.release();
            comm = null;
            IoUtils.reportMessage(">>>>>> PTPStreaming input Stream close");
        }
        closed = true;
    }

    @Override
    public int read() throws IOException {
    	if (null == comm) {
            throw new IOException();
    	}
        
        ((Buffer) buffer).clear();
        ResultCode ret;
        // Each attempt waits up to 120 seconds. The loop ends only when a byte arrives, end of
        // data is reported or an error code throws.
        while (buffer.position() <= 0) {
            ret = comm.sendBuffer(buffer, 120000L);
            if (ResultCode.MRET_EOF == ret) {
            	break;
            }
            if (ret != ResultCode.MRET_SUCCESS
            		&& ret != ResultCode.MRET_ERR_WOULDBLOCK
            		&& ret != ResultCode.MRET_ERR_TIMEOUT) {
                closed = true;
                throw new IOException();
            }
        }
        
        if (buffer.position() <= 0) {
            closed = true;
            return -1;
        }
        
        bytesRead += buffer.position();

        // Masks the byte to an unsigned value from 0 to 255, so byte -1 returns 255.
        return buffer.array()[0] & 0xff;
    }
    
    @Override
    public int read(byte[] pbuf) throws IOException {
    	if (null == comm) {
            return -1;
    	}
        
        if (null == pbuf) {
        	return -1;
        }
        
        if (0 == pbuf.length) {
        	return 0;
        }
        
        ByteBuffer buffer = ByteBuffer.wrap(pbuf);
        ResultCode ret = ResultCode.MRET_SUCCESS;
        // Retries continue until ProxyUrlManager reports the session id as a reserved name. At
        // that point the stream counts as disconnected and throws.
        do {
            // True only after a fill attempt has placed data, and then the bytes received are
            // returned.
            if (buffer.position() > 0) {
                int tmp = buffer.position();
                bytesRead += tmp;
                if (0 == tmp && size <= bytesRead) return -1;
                return tmp;
            }
            // Short 800 ms attempts let the loop recheck the session between tries.
            ret = comm.sendBuffer(buffer, 800L);
            if (ResultCode.MRET_EOF == ret) {
                if (buffer.position() > 0) {
                    bytesRead += buffer.position();
                    return buffer.position();
                }
                closed = true;
                return -1;
            }
            if (ret != ResultCode.MRET_SUCCESS
            		&& ret != ResultCode.MRET_ERR_WOULDBLOCK
            		&& ret != ResultCode.MRET_ERR_TIMEOUT) {
                closed = true;
                throw new IOException();
            }
        } while (!ProxyUrlManager.getInstance().isReservedName(sessionId));

        IoUtils.reportMessage(">>>>>>>>>>>>>>>>>   Media Stream disconnected................");
        closed = true;
        throw new IOException();
    }

    @Override
    public int read(byte[] pbuf, int off, int len) throws IOException {
    	if (null == comm) {
            return -1;
    	}
        
        if (null == pbuf) {
        	return -1;
        }
        
        if (0 == len) {
        	return 0;
        }
        
        // The buffer window runs from off to off+len, so the count is position minus off. For
        // example, off 4 and len 10 with a fill ending at position 9 returns 5.
        ByteBuffer buffer = ByteBuffer.wrap(pbuf);
        ((Buffer) buffer).position(off);
        ((Buffer) buffer).limit(off + len);

        ResultCode ret = ResultCode.MRET_SUCCESS;
        do {
            if (buffer.position() > off) {
                int tmp = buffer.position() - off;
                bytesRead += tmp;
                return tmp;
            }
            ret = comm.sendBuffer(buffer, 800L);
            if (ResultCode.MRET_EOF == ret) {
                if (buffer.position() > off) {
                    int tmp = buffer.position() - off;
                    bytesRead += tmp;
                    return tmp;
                }
                closed = true;
                return -1;
            }
            if (ret != ResultCode.MRET_SUCCESS
            		&& ret != ResultCode.MRET_ERR_WOULDBLOCK
            		&& ret != ResultCode.MRET_ERR_TIMEOUT) {
                closed = true;
                throw new IOException();
            }
        } while (!ProxyUrlManager.getInstance().isReservedName(sessionId));

        IoUtils.reportMessage(">>>>>>>>>>>>>>>>>   Media Stream disconnected................");
        closed = true;
        throw new IOException();
    }
}
