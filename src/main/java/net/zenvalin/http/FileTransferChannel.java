/*
 * Moves a file or stream over a network session, optionally split into Snappy-compressed frames,
 * and picks that session by racing several transport protocols. The caller first stores options,
 * then calls open() or connect() to put a Session into conn. openSendFile or openSendStream sets
 * up the send buffers and input, and sendFromInput then pumps the data out. openRecvFile or
 * openRecvStream sets up the receive buffers and output, receive pulls the data in, and
 * finishOutput settles the file. Compressed frames start with a 4-byte big-endian length whose top
 * bit marks a body sent uncompressed. Send and receive progress live in instance fields, so each
 * direction carries one transfer at a time.
 */
package net.zenvalin.http;

import app.net.Counter;
import app.net.Ready;
import app.net.Session;
import app.net.ConnectionException;
import app.net.util.NetUtil;
import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.iq80.snappy.CorruptionException;
import org.iq80.snappy.Snappy;

/**
 * Both constructors are private, so instances come only from create() or accept(). Each starts
 * with one counted reference, held by its creator.
 */
public class FileTransferChannel
{
    /**
     * Returns null and sets MRET_ERR_OVER_LIMIT when the constructor throws ConnectionException,
     * and sets MRET_SUCCESS otherwise. The constructor only records host, port and credentials, so
     * nothing goes over the network until open() or connect().
     */
    static public FileTransferChannel create(String hostName, int port, String userName, String password, ResultHolder result)
    {
        FileTransferChannel ret = null;
        try
        {
            if (result != null)
                result.returnCode = ResultCode.MRET_SUCCESS;
            ret = new FileTransferChannel(hostName, port, userName, password);
        }
        catch (ConnectionException e)
        {
            if (result != null)
                result.returnCode = ResultCode.MRET_ERR_OVER_LIMIT;
        }
        return ret;
    }

    /**
     * Worst-case size, as reported by the Snappy library, of size input bytes once compressed. A
     * buffer of this size plus 4 header bytes can hold any frame built from that many bytes.
     */
    static int maxCompressedLength(int size)
    {
        return Snappy.maxCompressedLength(size);
    }

    /**
     * Sends from the input opened by openSendFile or openSendStream until the input is used up,
     * timeout runs out (-1 for no limit), or a write fails. Returns the number of source bytes
     * credited as sent during this call. After a timeout, sendPos, sendLimit and sendCurrent still
     * describe the partly sent frame, so the next call resumes inside it.
     */
    public long sendFromInput(long timeout, ResultHolder result, boolean dequeue)
    {
        long ret = 0;

        if (result != null)
            result.returnCode = ResultCode.MRET_ERR_TIMEOUT;

        if (conn == null)
        {
            if (result != null)
                result.returnCode = ResultCode.MRET_ERR_OVER_LIMIT;
        }
        else if ((null == sendBuffer) || (compressSend && (null == sendFrameBuffer)))
        {
            if (result != null)
                result.returnCode = ResultCode.MRET_ERR_NO_MEM;
        }
        else if (!conn.isConnected())
        {
            if (result != null)
                result.returnCode = ResultCode.MRET_ERR_NOT_CONNECTED;
        }
        else if (inputStream != null)
        {
            long timestart = NetUtil.currentMillis();
            int cnt = 0;
            while (true)
            {
                cnt += 1;
                // Every 256th pass (cnt 255, 511, ...) sleeps for 1 ms, so a session that keeps
                // accepting zero bytes does not keep the thread busy without pause.
                if (255 == (cnt & 0xFF))
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (Exception e)
                    {
                    }
                }

                // A new frame is read only after the current one has gone out in full (sendPos has
                // reached sendLimit) and the input has not ended.
                if ((false == inputEof) && (sendPos >= sendLimit))
                {
                    if (compressSend)
                    {
                        long sr = 0;
                        // Fills sendFrameBuffer from offset 4 until it is full or the input ends,
                        // leaving room for the header a raw frame needs. The loop is needed
                        // because read may return fewer bytes than asked.
                        while (4 + sr < sendFrameBuffer.length)
                        {
                            try
                            {
                                long tn = inputStream.read(sendFrameBuffer, (int) (4 + sr), (int) (sendFrameBuffer.length - 4 - sr));
                                if (tn < 0)
                                {
                                    inputEof = true;
                                    break;
                                }
                                sr += tn;
                            }
                            catch (Exception e)
                            {
                                if (result != null)
                                    result.returnCode = ResultCode.MRET_ERR_FAIL;
                                return ret;
                            }
                        }
                        // sentTotal is this frame's uncompressed size. It is used later to turn
                        // bytes written on the wire back into source bytes.
                        sentTotal = sr;
                        // Reading nothing means the input had already ended. sendLimit 0 together
                        // with inputEof ends the loop at the next check.
                        if (0 == sr)
                            sendLimit = 0;
                        else
                        {
                            try
                            {
                                // Writes the compressed bytes into sendBuffer after its 4 header
                                // bytes. sendBuffer was sized as maxCompressedLength of the
                                // segment plus 4, so the result fits.
                                int cl = Snappy.compress(sendFrameBuffer, 4, (int) sr, sendBuffer, 4);
                                // The compressed form is sent only when it is smaller than the
                                // source. Example: 32768 bytes that compress to 10000 give
                                // sendLimit 10004 and header 00 00 27 10. If they compress to
                                // 32768 bytes or more, the raw bytes go out instead with header 80
                                // 00 80 00.
                                if (cl < sr)
                                {
                                    sendLimit = 4 + cl;

                                    sendBuffer[0] = (byte) ((cl >> 24) & 0x00FF);
                                    sendBuffer[1] = (byte) ((cl >> 16) & 0x00FF);
                                    sendBuffer[2] = (byte) ((cl >> 8) & 0x00FF);
                                    sendBuffer[3] = (byte) ((cl) & 0x00FF);
                                    sendCurrent = sendBuffer;
                                }
                                else
                                {
                                    // raw frame: the high bit of the length marks it as not compressed
                                    sendLimit = 4 + sr;
                                    long sl = (0x80000000L | (long) sr);

                                    sendFrameBuffer[0] = (byte) ((sl >> 24) & 0x00FF);
                                    sendFrameBuffer[1] = (byte) ((sl >> 16) & 0x00FF);
                                    sendFrameBuffer[2] = (byte) ((sl >> 8) & 0x00FF);
                                    sendFrameBuffer[3] = (byte) ((sl) & 0x00FF);

                                    sendCurrent = sendFrameBuffer;
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                if (result != null)
                                    result.returnCode = ResultCode.MRET_ERR_FAIL;
                                return ret;
                            }
                        }
                        // Each new frame is written from its first byte, and its source-byte
                        // credit starts again from zero.
                        sendPos = 0;
                        sentOffset = 0;
                    }
                    else
                    {
                        // Uncompressed mode reads straight into sendBuffer, with no header, until
                        // the buffer is full or the input ends. sendLimit follows the number of
                        // bytes read so far.
                        long sr = 0;
                        sendLimit = 0;
                        while (true)
                        {
                            try
                            {
                                long tn = inputStream.read(sendBuffer, (int) sr, (int) (sendBuffer.length - sr));
                                if (tn < 0)
                                {
                                    inputEof = true;
                                    break;
                                }
                                sr += tn;
                                sendLimit = sr;
                            }
                            catch (Exception e)
                            {
                                if (result != null)
                                    result.returnCode = ResultCode.MRET_ERR_FAIL;
                                return ret;
                            }

                            if (sr >= sendBuffer.length)
                                break;
                        }
                        sendPos = 0;
                    }
                }

                // Success is reported only when the input has ended and every byte read from it
                // has been written.
                if (inputEof && (sendPos >= sendLimit))
                {
                    if (result != null)
                        result.returnCode = ResultCode.MRET_SUCCESS;
                    break;
                }

                long cr = 0;
                // Timeout -1 means no limit. Otherwise the time already spent is checked before
                // each write, and only the rest of the budget is passed to that write.
                if (-1 != timeout)
                {
                    cr = NetUtil.unsignedDiff(timestart, NetUtil.currentMillis());
                    if (cr >= timeout)
                    {
                        if (result != null)
                            result.returnCode = ResultCode.MRET_ERR_TIMEOUT;
                        return ret;
                    }
                }

                // Applies an option queued by setPending exactly once, right before the next write
                // on this session.
                if (pendingSetting)
                {
                    pendingSetting = false;
                    conn.applyOption(pendingValue, pendingFlag);
                }

                // write returns the number of bytes it accepted, which may be 0 or fewer than
                // offered; the loop then writes the rest. -2 is handled as a timeout and any other
                // negative value as a socket failure.
                long ts = conn.write(sendCurrent, (int) sendPos, (int) (sendLimit - sendPos), (-1 == timeout) ? -1 : (timeout - cr), dequeue);
                if (ts != -2)
                    IoUtils.reportMessage(">> encWrite : " + ts + ", " + timeout + ", " + cr);
                if (ts >= 0)
                {
                    if (compressSend)
                    {
                        // Scales wire bytes by sentTotal/sendLimit and caps the sum so one frame
                        // never credits more than sentTotal. Example: writing 5002 of a 10004-byte
                        // frame that holds 32768 source bytes credits 5002*32768/10004 = 16384.
                        // Because the division rounds down, a write of 3000 credits 9826, so a
                        // frame's credits can add up to a little less than sentTotal.
                        if (sendLimit > 0)
                        {
                            // count progress in uncompressed bytes
                            long tc = ts;
                            tc *= sentTotal;
                            tc /= sendLimit;
                            if (tc + sentOffset > sentTotal)
                                tc = sentTotal - sentOffset;

                            ret += tc;
                            sentOffset += tc;
                        }
                    }
                    else
                        ret += ts;
                    // sendPos counts wire bytes of the current frame, separately from the
                    // source-byte credit above.
                    sendPos += ts;
                }
                else
                {
                    if (ts == -2)   // timeout
                    {
                        if (result != null)
                            result.returnCode = ResultCode.MRET_ERR_TIMEOUT;
                    }
                    else
                    {
                        if (result != null)
                            result.returnCode = ResultCode.MRET_ERR_SOCKET_FAIL;
                    }
                    break;
                }
            }
        }
        else
        {
            if (result != null)
                result.returnCode = ResultCode.MRET_ERR_NOT_OPEN;
        }

        return ret;
    }

    /**
     * Opens file for sending from byte pos and returns how many bytes remain to send (file length
     * minus pos), with the outcome in result. It sizes sendBuffer (and, when compressing,
     * sendFrameBuffer), replaces any earlier input and resets the send state, so the next
     * sendFromInput starts a fresh transfer.
     */
    public long openSendFile(File file, ResultHolder result, long pos, boolean compression)
    {
        long size = 0;

        if (null == file)
        {
            if (result != null)
                result.returnCode = ResultCode.MRET_ERR_INVALID_PARM;
        }
        else
        {
            // The compression mode is set before any check below, so it changes even when the open
            // fails.
            compressSend = compression;
            long fileSize = file.length();
            if (pos < 0)
                pos = 0;
            if (fileSize < 0)
                fileSize = 0;
            // A pos at or past the end is clamped to the end and gives size 0; the file is still
            // opened and positioned there.
            if (pos >= fileSize)
            {
                pos = fileSize;
                size = 0;
            }
            else
                size = fileSize - pos;

            int rawSize;
            int bufferSize;
            if (compressSend)
            {
                // Each compressed frame carries at most 32768 source bytes. A smaller input gets a
                // frame buffer of exactly its size, and an empty one gets 1 byte so the array is
                // never empty. Example: size 1000 gives rawSize 1000 and a sendBuffer of
                // maxCompressedLength(1000)+4 bytes.
                if (size > 32768)  // segment
                    rawSize = 32768;
                else
                    rawSize = (int) (0 >= size ? (1 + size) : size);

                bufferSize = maxCompressedLength(rawSize) + 4;
            }
            else
            {
                rawSize = 0;
                // The uncompressed chunk size grows with the input: 32768 above 100000000 bytes,
                // 8192 above 50000000, 4096 above 20000000, and 2048 otherwise. Example: a
                // 60000000-byte file goes out in writes of up to 8192 bytes.
                if (size > 100000000) // fixed CONFIG for large file
                    bufferSize = 32768;
                else if (size > 50000000)
                    bufferSize = 8192;
                else if (size > 20000000)
                    bufferSize = 4096;
                else
                    bufferSize = 2048;
            }
            // The earlier buffer is reused when its length already matches.
            if ((null == sendBuffer) || (sendBuffer.length != bufferSize))
                sendBuffer = new byte[bufferSize];

            if (null == sendBuffer)
            {
                if (result != null)
                    result.returnCode = ResultCode.MRET_ERR_NO_MEM;
                size = 0;
            }
            else
            {
                if (compressSend)
                {
                    // The frame buffer gets rawSize plus 4 bytes; the 4 extra bytes are where a
                    // raw frame's length header is written in place.
                    if ((null == sendFrameBuffer) || (sendFrameBuffer.length != rawSize))
                    {
                        rawSize += 4;
                        sendFrameBuffer = new byte[rawSize];
                    }
                    if (null == sendFrameBuffer)
                    {
                        sendBuffer = null;
                        if (result != null)
                            result.returnCode = ResultCode.MRET_ERR_NO_MEM;
                        return 0;
                    }
                }

                // Any input left over from an earlier open is closed first, so only one source is
                // active at a time.
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (Exception e)
                    {
                    }
                    inputStream = null;
                }

                // A missing path or a directory gives MRET_ERR_NO_EXIST and drops the buffers.
                // While a session exists, sendFromInput then reports MRET_ERR_NO_MEM until a later
                // open succeeds.
                if (file.exists() && !file.isDirectory())
                {
                    try
                    {
                        inputStream = new FileInputStream(file);
                        // Seeks through the file channel rather than reading and throwing away pos
                        // bytes.
                        if (pos > 0)
                        {
                            FileChannel channel = ((FileInputStream)inputStream).getChannel();
                            channel.position(pos);
                        }
                    }
                    catch (Exception e)
                    {
                        // If opening or seeking fails, inputStream is left null. The block below
                        // turns that into MRET_ERR_FAIL and drops the buffers.
                        inputStream = null;
                    }

                    if (null == inputStream)
                    {
                        sendBuffer = null;
                        sendFrameBuffer = null;
                        sendCurrent = null;
                        if (result != null)
                            result.returnCode = ResultCode.MRET_ERR_FAIL;
                        size = 0;
                    }
                    else
                    {
                        // With sendPos and sendLimit both at zero, the first pass of sendFromInput
                        // reads a new frame.
                        sendPos = 0;
                        sendLimit = 0;
                        sentOffset = 0;
                        sentTotal = 0;
                        inputEof = false;
                        sendCurrent = sendBuffer;
                        if (result != null)
                            result.returnCode = ResultCode.MRET_SUCCESS;
                    }
                }
                else
                {
                    if (result != null)
                        result.returnCode = ResultCode.MRET_ERR_NO_EXIST;
                    sendBuffer = null;
                    sendFrameBuffer = null;
                    sendCurrent = null;
                    size = 0;
                }
            }
        }

        return size;
    }

    /**
     * Works like openSendFile, but on a stream the caller passes in, with the caller giving its
     * total length as fileSize. From now on the channel closes the stream on the next open, on
     * reset, or when resources are released.
     */
    public long openSendStream(InputStream in, ResultHolder result, long fileSize, long pos, boolean compression)
    {
        long size = 0;

        if (null == in)
        {
            if (result != null)
                result.returnCode = ResultCode.MRET_ERR_INVALID_PARM;
        }
        else
        {
            compressSend = compression;

            if (pos < 0)
                pos = 0;
            if (fileSize < 0)
                fileSize = 0;
            if (pos >= fileSize)
            {
                size = 0;
                pos = fileSize;
            }
            else
                size = fileSize - pos;

            int rawSize;
            int bufferSize;
            if (compressSend)
            {
                if (size > 32768)  // segment
                    rawSize = 32768;
                else
                    rawSize = (int) (0 >= size ? (1 + size) : size);

                bufferSize = maxCompressedLength(rawSize) + 4;
            }
            else
            {
                rawSize = 0;
                if (size > 100000000) // fixed CONFIG for large file
                    bufferSize = 32768;
                else if (size > 50000000)
                    bufferSize = 8192;
                else if (size > 20000000)
                    bufferSize = 4096;
                else
                    bufferSize = 2048;
            }
            if ((null == sendBuffer) || (sendBuffer.length != bufferSize))
                sendBuffer = new byte[bufferSize];

            if (null == sendBuffer)
            {
                if (result != null)
                    result.returnCode = ResultCode.MRET_ERR_NO_MEM;
                size = 0;
            }
            else
            {
                if (compressSend)
                {
                    if ((null == sendFrameBuffer) || (sendFrameBuffer.length != rawSize))
                    {
                        rawSize += 4;
                        sendFrameBuffer = new byte[rawSize];
                    }
                    if (null == sendFrameBuffer)
                    {
                        sendBuffer = null;
                        if (result != null)
                            result.returnCode = ResultCode.MRET_ERR_NO_MEM;
                        return 0;
                    }
                }

                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (Exception e)
                    {
                    }
                    inputStream = null;
                }

                try
                {
                    inputStream = in;
                    if (pos > 0)
                    {
                        // A FileInputStream is positioned through its channel. Any other stream is
                        // moved forward with skip(), followed by reads that throw the bytes away.
                        if (!(in instanceof FileInputStream))
                        {
                            // skip, then read away what skip() left over
                            byte[] buf = sendBuffer;
                            // sendBuffer serves as scratch space here; the first frame sent
                            // overwrites it. A negative result from skip counts as nothing
                            // skipped.
                            long pos2 = in.skip(pos);
                            if (pos2 < 0)
                                pos2 = 0;
                            while (pos2 < pos)
                            {
                                if (null == buf)
                                    buf = new byte[1024];
                                int rn = in.read(buf, 0, Math.min((int) (pos - pos2), buf.length));

                                // If the stream ends before pos, positioning stops there without
                                // an error, and the open still reports success.
                                if (rn <= 0)
                                    break;

                                pos2 += rn;
                            }
                        }
                        else
                        {
                            FileChannel channel = ((FileInputStream)inputStream).getChannel();
                            channel.position(pos);
                        }
                    }
                }
                catch (Exception e)
                {
                    inputStream = null;
                }

                if (null == inputStream)
                {
                    sendBuffer = null;
                    sendFrameBuffer = null;
                    sendCurrent = null;
                    if (result != null)
                        result.returnCode = ResultCode.MRET_ERR_FAIL;
                    size = 0;
                }
                else
                {
                    sendPos = 0;
                    sendLimit = 0;
                    sentOffset = 0;
                    sentTotal = 0;
                    inputEof = false;
                    sendCurrent = sendBuffer;
                    if (result != null)
                        result.returnCode = ResultCode.MRET_SUCCESS;
                }
            }
        }

        return size;
    }

    /**
     * Passes the option straight to the current session, without storing it for later sessions.
     * Only a 0 from setOption counts as success; with no session the call returns
     * MRET_ERR_INVALID_STATE.
     */
    public ResultCode configure(int option, int value)
    {
        if (null == conn)
            return ResultCode.MRET_ERR_INVALID_STATE;

        int rc = conn.setOption(option, value);
        if (0 == rc)
            return ResultCode.MRET_SUCCESS;
        else
            return ResultCode.MRET_ERR_FAIL;
    }

    /**
     * Chooses which protocols to try, in priority order, from connectMode, the current network
     * type and the preferUdp and noRelay flags, then hands the list to connectWithProtocols.
     * TCPPFW comes first in every mode except RELAYCONNECTION, which tries only TCPRelay. UDP is
     * tried only on WIFI, and ahead of TCP when preferUdp is set. Example: the default mode on
     * WIFI without preferUdp tries TCPPFW, TCP, UDP, then TCPRelay unless noRelay is set.
     */
    public ResultCode connect(long msec, int oneDelay, int twoDelay)
    {
        // Without a provider the network type is NONE, which selects the non-WIFI orders below.
        if (null != networkTypeProvider)
            networkType = networkTypeProvider.getNetworkType();
        else
            networkType = NetworkType.NONE;

        if (ConnectionMode.TCPPTPONLY == connectMode)
        {
            return connectWithProtocols(msec, oneDelay, twoDelay, preferUdp, Protocol.TCPPFW, Protocol.TCP, null, null);
        }
        else if (ConnectionMode.TCPRELAYONLY == connectMode)
        {
            return connectWithProtocols(msec, oneDelay, twoDelay, preferUdp, Protocol.TCPPFW, noRelay ? null : Protocol.TCPRelay, null, null);
        }
        else if (ConnectionMode.DIRECTCONNECTION == connectMode)
        {
            if (NetworkType.WIFI == networkType)
            {
                if (preferUdp)
                    return connectWithProtocols(msec, oneDelay, twoDelay, preferUdp, Protocol.TCPPFW, Protocol.UDP, Protocol.TCP, null);
                return connectWithProtocols(msec, oneDelay, twoDelay, preferUdp, Protocol.TCPPFW, Protocol.TCP, Protocol.UDP, null);
            }
            else
                return connectWithProtocols(msec, oneDelay, twoDelay, preferUdp, Protocol.TCPPFW, Protocol.TCP, null, null);
        }
        else if (ConnectionMode.RELAYCONNECTION == connectMode)
            return connectWithProtocols(msec, oneDelay, twoDelay, preferUdp, Protocol.TCPRelay, null, null, null);
        else
        {
            // Any other mode, including the default BESTEFFORT, tries TCPPFW first and the relay
            // last.
            if (NetworkType.WIFI == networkType)
            {
                if (preferUdp)
                    return connectWithProtocols(msec, oneDelay, twoDelay, preferUdp, Protocol.TCPPFW, Protocol.UDP, Protocol.TCP, noRelay ? null : Protocol.TCPRelay);
                return connectWithProtocols(msec, oneDelay, twoDelay, preferUdp, Protocol.TCPPFW, Protocol.TCP, Protocol.UDP, noRelay ? null : Protocol.TCPRelay);
            }
            else
                return connectWithProtocols(msec, oneDelay, twoDelay, preferUdp, Protocol.TCPPFW, noRelay ? null : Protocol.TCPRelay, null, null);
        }
    }

    /**
     * Starts one Session per protocol and keeps one of them in conn. p0 wins as soon as it
     * connects. A later protocol wins only after it has stayed connected for its delay, and then
     * the lowest-index connected candidate up to it is taken. Polling goes on until msec has
     * passed. On a timeout the candidates stay in connections, so a repeat call resumes polling
     * them; every other exit closes them.
     */
    protected ResultCode connectWithProtocols(long msec, int oneDelay, int twoDelay, boolean preferUdp, Protocol p0, Protocol p1, Protocol p2, Protocol p3)
    {
        ResultCode result = ResultCode.MRET_SUCCESS;
        // index of the last protocol started in the first round; it and later ones wait twoDelay
        int lastIndex = 100;

        long timestart = NetUtil.currentMillis();
        // on timeout the pending sessions are kept so a later call can go on with them
        boolean release = true;

        try
        {
            // Delays of zero or less fall back to 500.
            if (oneDelay <= 0)
                oneDelay = 500;
            if (twoDelay <= 0)
                twoDelay = 500;

            do  // loop for multiple try of each connection
            {
                if (null != networkTypeProvider)
                    networkType = networkTypeProvider.getNetworkType();
                else
                    networkType = NetworkType.NONE;

                // connections is null at the start of a fresh attempt. Otherwise it still holds
                // the candidates of an earlier round, or of an earlier call that timed out.
                if (connections == null)
                {
                    Protocol[] protocols = { p0, p1, p2, p3 };

                    // Any existing session is closed before a new race starts.
                    if (conn != null)
                    {
                        conn.close();
                        conn = null;
                    }

                    // protocols up to the first missing one
                    int protocolCnt;
                    for (protocolCnt = 0; protocolCnt < protocols.length; protocolCnt++)
                    {
                        // A null or NONE entry ends the list. A protocol passed as null, such as
                        // the relay under noRelay, therefore also drops every protocol after it.
                        if ((null == protocols[protocolCnt]) || (Protocol.NONE == protocols[protocolCnt]))
                            break;
                    }
                    connections = new Session[protocolCnt];
                    connectTimes = new long[protocolCnt];

                    int i;
                    for (i = 0; i < connections.length; i += 1)
                    {
                        int pz;
                        // Each protocol is mapped to a numeric code for Session.makeFlags. A
                        // protocol with no code stops starting sessions.
                        if (Protocol.TCPPFW == protocols[i])
                            pz = 5;
                        else if (Protocol.TCP == protocols[i])
                            pz = 3;
                        else if (Protocol.TCPRelay == protocols[i])
                            pz = 4;
                        else if (Protocol.UDP == protocols[i])
                            pz = 1;
                        else if (Protocol.UDPRelay == protocols[i])
                            pz = 2;
                        else
                            break;
                        try
                        {
                            connectTimes[i] = 0;
                            connections[i] = new Session();
                            // Window and priority values stored on the channel are applied before
                            // connecting; a value of 0 leaves that setting unset.
                            if (sendWindow > 0)
                                connections[i].setSendWindow(sendWindow);
                            if (priority > 0)
                                connections[i].setPriority(priority);
                            if (recvWindow > 0)
                                connections[i].setRecvWindow(recvWindow);
                            // 0 means connected now. -2 leaves the attempt pending, to be polled
                            // in later rounds. -8 is reported as MRET_ERR_PEER_NOT_FOUND and stops
                            // starting more protocols. Any other code drops only this candidate.
                            int connectResult = connections[i].connect(host, port, userName, 40000, 1000, Session.makeFlags(pz, 0, 0, 0, 0));
                            if (0 == connectResult)
                            {
                                connectTimes[i] = NetUtil.currentMillis();
                                // Only p0 wins on the spot. A later protocol that connects at once
                                // only records its connect time and must still wait out its delay
                                // in the polling rounds.
                                if (0 == i)
                                {
                                    conn = connections[i];
                                    connections[i] = null;

                                    result = ResultCode.MRET_SUCCESS;
                                    return result;
                                }
                            }
                            else if (-2 == connectResult)
                            {
                                // still connecting
                            }
                            else if (-8 == connectResult)
                            {
                                result = ResultCode.MRET_ERR_PEER_NOT_FOUND;
                                connections[i].close();
                                connections[i] = null;
                                break;
                            }
                            else
                            {
                                connections[i].close();
                                connections[i] = null;
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                            if (0 == i)     // allow failure at later protocols
                            {
                                // An exception on p0 aborts the whole attempt with
                                // MRET_ERR_OVER_LIMIT, and the finally block closes whatever was
                                // started. An exception on a later protocol only stops starting
                                // further ones.
                                result = ResultCode.MRET_ERR_OVER_LIMIT;
                                return result;
                            }
                            break;
                        }
                    }
                    // When a call resumes candidates kept from an earlier timeout, this assignment
                    // never runs and lastIndex stays 100, so every index waits oneDelay.
                    lastIndex = i - 1;
                }
                else
                {
                    // If a session was already chosen, it is returned as is.
                    if (conn != null)
                    {
                        result = ResultCode.MRET_SUCCESS;
                        return result;
                    }

                    // A peer-not-found recorded in the first round ends the attempt in the next
                    // round.
                    if (ResultCode.MRET_ERR_PEER_NOT_FOUND == result)
                        return result;

                    int failedCount = 0;

                    // Checks candidates in priority order and stops at the first one that becomes
                    // conn. Empty slots count as failed.
                    for (int i = 0; i < connections.length; i += 1)
                    {
                        if (null == connections[i])
                        {
                            failedCount += 1;
                            continue;
                        }
                        if (!connections[i].isConnected())
                        {
                            // Repeats connect on a candidate that has not connected yet. -2 keeps
                            // it pending, -8 also records MRET_ERR_PEER_NOT_FOUND, and any other
                            // failure closes it and counts it as failed.
                            int connectResult = connections[i].connect(host, port, userName, 40000, 500, 0);
                            if (0 != connectResult)
                            {
                                if (-2 != connectResult)
                                {
                                    if (-8 == connectResult)
                                        result = ResultCode.MRET_ERR_PEER_NOT_FOUND;
                                    connections[i].close();
                                    connections[i] = null;
                                    failedCount += 1;
                                }
                                continue;
                            }
                            // A later protocol that has just connected only starts its wait here;
                            // p0 is taken at once.
                            connectTimes[i] = NetUtil.currentMillis();
                            if (0 != i)
                                continue;
                            conn = connections[i];
                            connections[i] = null;
                        }
                        else if (0 == i)
                        {
                            conn = connections[i];
                            connections[i] = null;
                        }
                        else
                        {
                            // A connect time of 0 means this connection was first noticed now, so
                            // its wait starts from this round.
                            if (connectTimes[i] <= 0)
                            {
                                connectTimes[i] = NetUtil.currentMillis();
                                continue;
                            }

                            // a lower priority session must stay connected for its delay first
                            if (!preferUdp && (((lastIndex <= i) ? twoDelay : oneDelay) * i) >= NetUtil.unsignedDiff(connectTimes[i], NetUtil.currentMillis()))
                                continue;

                            // take the highest priority working connection up to this one
                            int s;
                            // Worked delay: with both delays at 500 and three protocols (lastIndex
                            // 2), index 1 must have been connected for more than 500 and index 2
                            // for more than 1000 before either can win. With preferUdp there is no
                            // wait. The scan then hands over the lowest-index candidate that is
                            // connected and has a connect time, even if that candidate has not
                            // waited out its own delay.
                            for (s = 0; s <= i; s += 1)
                            {
                                if ((connectTimes[s] > 0) && (null != connections[s]) && connections[s].isConnected())
                                    break;
                            }
                            if (s > i)
                                s = i;
                            conn = connections[s];
                            connections[s] = null;
                        }
                        // Reached only after conn has been set, so the scan stops at the winner.
                        break;
                    }

                    // stop unused connections //
                    if (conn != null)
                    {
                        for (int i = 0; i < connections.length; i += 1)
                        {
                            if (null != connections[i])
                            {
                                connections[i].close();
                                connections[i] = null;
                            }
                        }

                        result = ResultCode.MRET_SUCCESS;
                        return result;
                    }

                    if (ResultCode.MRET_ERR_PEER_NOT_FOUND == result)
                        return result;

                    // When every candidate has failed, the attempt ends with MRET_ERR_FAIL, unless
                    // a more specific code was already recorded.
                    if (failedCount >= connections.length)
                    {
                        if (ResultCode.MRET_SUCCESS == result)
                            result = ResultCode.MRET_ERR_FAIL;
                        return result;
                    }
                }
            }
            while (msec >= NetUtil.unsignedDiff(timestart, NetUtil.currentMillis()));

            // Reaching here means msec has passed with no winner.
            release = false;
            result = ResultCode.MRET_ERR_TIMEOUT;
        }
        finally
        {
            if (release && (null != connections))
            {
                for (int i = 0; i < connections.length; i += 1)
                {
                    if (null != connections[i])
                    {
                        connections[i].close();
                        connections[i] = null;
                    }
                }
                connections = null;
            }
            // A return inside finally replaces the result already chosen. If the session rejects
            // the stored key, even a won race returns MRET_ERR_FAIL, and that session is left in
            // conn.
            if (conn != null)
            {
                if ((null != sessionKey) && !sessionKey.isEmpty()
                        && ((0 != conn.setEncryptKey(sessionKey)) || (0 != conn.setDecryptKey(sessionKey))))
                {
                    return ResultCode.MRET_ERR_FAIL;
                }
                if (ttl > 0)
                {
                    conn.setTtl(ttl);
                }
            }
        }
        return result;
    }

    /**
     * Prepares to receive size bytes into file, either directly or through the temporary path held
     * in tempPath, and sizes the receive buffers. receive then writes the data, and finishOutput
     * settles the file. With append, new data goes after whatever the chosen file already holds.
     */
    public ResultCode openRecvFile(File file, long size, StringBuffer tempPath, boolean append, boolean compression)
    {
        if (null == file)
            return ResultCode.MRET_ERR_INVALID_PARM;

        if (size < 0)
            size = 0;

        targetFile = file;
        // tempPath decides where the data is written. null writes straight to file. A file that
        // does not exist yet, without append, clears tempPath and writes straight to file. A
        // non-empty tempPath writes to that path, which finishOutput later moves over file.
        if (null == tempPath)
            tempFile = null;
        else if (!file.exists() && !append)     // first create file
        {
            tempFile = null;
            tempPath.delete(0, tempPath.length());
        }
        else if (tempPath.length() > 0)
            tempFile = new File(tempPath.toString());
        else
            tempFile = null;

        compressRecv = compression;

        int rawSize;
        // Compressed mode sizes buffer for the largest decoded frame, at most 32768 bytes.
        // Uncompressed mode uses the same size steps as the send side. The mask only clears the
        // sign bit.
        if (compressRecv)
        {
            if (size > 32768)  // segment
                rawSize = 32768;
            else
                rawSize = (int) size;
        }
        else if ((0x7FFFFFFFFFFFFFFFL & size) > 100000000)
            rawSize = 32768;
        else if ((0x7FFFFFFFFFFFFFFFL & size) > 50000000)
            rawSize = 8*1024;
        else if ((0x7FFFFFFFFFFFFFFFL & size) > 20000000)
            rawSize = 4*1024;
        else
            rawSize = 2*1024;

        // A compressed size of 0 gives 0 here and so ends up with a 1024-byte buffer.
        if (rawSize <= 0)
            rawSize = 1024;

        if ((null == buffer) || (buffer.length != rawSize))
            buffer = new byte[rawSize];

        if (null == buffer)
            return ResultCode.MRET_ERR_NO_MEM;

        // recvHeader holds one whole incoming frame, header included, so it is sized as the
        // largest compressed form of a full buffer plus 4. Example: a 32768-byte buffer gives
        // maxCompressedLength(32768)+4.
        if (compressRecv)
        {
            rawSize = maxCompressedLength(buffer.length) + 4;
            if (null == recvHeader || recvHeader.length != rawSize)
                recvHeader = new byte[rawSize];
            if (null == recvHeader)
            {
                buffer = null;
                return ResultCode.MRET_ERR_NO_MEM;
            }
        }

        // Any earlier output is closed before a new one is opened.
        if (outputStream != null)
        {
            try
            {
                outputStream.close();
            }
            catch (Exception e)
            {
            }
            outputStream = null;
        }
        try
        {
            outputStream = new FileOutputStream((null == tempFile) ? targetFile : tempFile, append);
        }
        catch (Exception e)
        {
            outputStream = null;
        }

        // When the open fails, the receive buffer is dropped. While a session exists, receive then
        // reports MRET_ERR_NO_MEM until a later open succeeds.
        if (null == outputStream)
        {
            buffer = null;
            return ResultCode.MRET_ERR_FAIL;
        }

        // Resets all receive progress: nothing decoded, pending or written yet, and the next
        // compressed read starts with a frame header.
        expectedLength = size & 0x7FFFFFFFFFFFFFFFL;
        flushedCount = pendingEnd = 0;
        recvCount = recvLength = 0;
        bytesWritten = 0;
        recvCurrent = buffer;

        return ResultCode.MRET_SUCCESS;
    }

    /**
     * Sets up the same buffers as openRecvFile, but writes into out; no file is involved, so
     * finishOutput only closes it. An earlier, different stream is closed now; passing the current
     * stream again keeps it open. From now on out is closed by finishOutput, by a later
     * openRecvFile, or when resources are released.
     */
    public ResultCode openRecvStream(OutputStream out, long size, boolean compression)
    {
        if (null == out)
            return ResultCode.MRET_ERR_INVALID_PARM;

        if (size < 0)
            size = 0;

        targetFile = null;
        tempFile = null;
        if ((outputStream != null) && (outputStream != out))
        {
            try
            {
                outputStream.close();
            }
            catch (Exception e)
            {
            }
        }
        outputStream = out;

        compressRecv = compression;

        int rawSize;
        if (compressRecv)
        {
            if (size > 32768)  // segment
                rawSize = 32768;
            else
                rawSize = (int) size;
        }
        else if ((size & 0x7FFFFFFFFFFFFFFFL) > 100000000)
            rawSize = 32768;
        else if ((size & 0x7FFFFFFFFFFFFFFFL) > 50000000)
            rawSize = 8*1024;
        else if ((size & 0x7FFFFFFFFFFFFFFFL) > 20000000)
            rawSize = 4*1024;
        else
            rawSize = 2*1024;

        if (rawSize <= 0)
            rawSize = 1024;

        if ((null == buffer) || (buffer.length != rawSize))
            buffer = new byte[rawSize];

        if (null == buffer)
            return ResultCode.MRET_ERR_NO_MEM;

        if (compressRecv)
        {
            rawSize = maxCompressedLength(buffer.length) + 4;
            if (null == recvHeader || recvHeader.length != rawSize)
                recvHeader = new byte[rawSize];
            if (null == recvHeader)
            {
                buffer = null;
                return ResultCode.MRET_ERR_NO_MEM;
            }
        }

        expectedLength = size & 0x7FFFFFFFFFFFFFFFL;
        flushedCount = pendingEnd = 0;
        recvCount = recvLength = 0;
        bytesWritten = 0;
        recvCurrent = buffer;

        return ResultCode.MRET_SUCCESS;
    }

    /**
     * Closes the chosen session, every pending candidate, both streams and the temporary input,
     * and drops all buffers; failures to close are ignored. The object can be used again
     * afterwards, since open() builds a new session and the open methods allocate new buffers.
     */
    protected void releaseResources() {
        if (conn != null) {
            conn.close();
            conn = null;
        }
        if (null != connections) {
            for (int i = 0; i < connections.length; i += 1) {
                if (null != connections[i]) {
                    connections[i].close();
                    connections[i] = null;
                }
            }
            connections = null;
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception ex) {
            }
            outputStream = null;
        }

        if(inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ex) {
            }
            inputStream = null;
        }

        if (tempInput != null) {
            try {
                tempInput.close();
            } catch (Exception ex) {
            }
            tempInput = null;
            tempChannel = null;
        }

        buffer = null;
        recvHeader = null;
        recvCurrent = null;

        sendBuffer = null;
        sendFrameBuffer = null;
        sendCurrent = null;
    }

    /**
     * Receives into the output opened by openRecvFile or openRecvStream until expectedLength bytes
     * have been written in total, msec runs out (-1 for no limit), the peer ends the stream, a
     * frame is invalid, or a write fails. Returns the bytes written to the output during this
     * call. recvCount, recvLength, pendingEnd and bytesWritten survive a timeout, so a later call
     * continues the same frame.
     */
    public long receive(long msec, ResultHolder result)
    {
        long ret = 0;

        // Starts as success, so reaching expectedLength, even with an expected length of 0,
        // reports MRET_SUCCESS.
        if (result != null)
            result.returnCode = ResultCode.MRET_SUCCESS;

        if (conn == null)
        {
            if (result != null)
                result.returnCode = ResultCode.MRET_ERR_OVER_LIMIT;
        }
        else if ((null == buffer) || (compressRecv && (null == recvHeader)))
        {
            if (result != null)
                result.returnCode = ResultCode.MRET_ERR_NO_MEM;
        }
        else if (!conn.isConnected())
        {
            if (result != null)
                result.returnCode = ResultCode.MRET_ERR_NOT_CONNECTED;
        }
        else if (outputStream != null)
        {
            int cnt = 0;
            long timestart = NetUtil.currentMillis();
            while (true)
            {
                cnt += 1;
                // Sleeps for 1 ms on every 100th pass, so a loop of zero-byte reads does not keep
                // the thread busy without pause.
                if (0 == (cnt % 100))
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (Exception e)
                    {
                    }
                }

                if (expectedLength <= bytesWritten)
                {
                    IoUtils.reportMessage("read complete: " + bytesWritten + ", " + expectedLength);
                    break;
                }

                // New data is read only while buffer has room; once pendingEnd reaches its length,
                // only the write step below runs.
                if (buffer.length > pendingEnd)
                {
                    long cr = 0;
                    if (-1 != msec)
                    {
                        cr = NetUtil.unsignedDiff(timestart, NetUtil.currentMillis());
                        if (cr >= msec)
                        {
                            if (result != null)
                                result.returnCode = ResultCode.MRET_ERR_TIMEOUT;
                            break;
                        }
                    }

                    if (compressRecv)
                    {
                        // A compressed read happens only when no decoded data is waiting to be
                        // written. recvLength 0 means the 4-byte header is still being read.
                        if ((0 == pendingEnd) && ((0 == recvLength) || (recvCount < recvLength)))
                        {
                            // read the 4 byte frame length first, then the frame body
                            long tn = (0 == recvLength) ? (4 - recvCount) : (recvLength - recvCount);
                            if (tn < 0)
                                tn = 0;
                            // Reads at offset recvCount, so the header fills bytes 0-3 and the
                            // body follows it. -1 is reported as MRET_EOF, other negative values
                            // other than -2 as MRET_ERR_SOCKET_FAIL, and a 0-byte read simply
                            // loops.
                            int len = conn.read(recvHeader, (int) recvCount, (int) tn, (-1 == msec) ? -1 : (msec - cr));
                            if (len < 0)
                            {
                                if (-2 == len)    // timeout
                                {
                                    if (result != null)
                                        result.returnCode = ResultCode.MRET_ERR_TIMEOUT;
                                }
                                else if (-1 == len)
                                {
                                    IoUtils.reportMessage("read socket error:" + len);
                                    if (result != null)
                                        result.returnCode = ResultCode.MRET_EOF;
                                }
                                else
                                {
                                    IoUtils.reportMessage("read socket error:" + len);
                                    if (result != null)
                                        result.returnCode = ResultCode.MRET_ERR_SOCKET_FAIL;
                                }
                                break;
                            }

                            if (len > 0)
                            {
                                lastActiveTime = NetUtil.currentMillis();
                                recvCount += len;
                            }
                            else
                            {
                                continue;
                            }

                            if (0 == recvLength)
                            {
                                if (recvCount >= 4)
                                {
                                    // Decodes the big-endian header; a set top bit makes nl
                                    // negative. Example: 00 00 27 10 gives nl 10000 and recvLength
                                    // 10004, decoded into buffer. 80 00 04 00 gives a raw
                                    // 1024-byte body with recvLength 1028.
                                    int nl = (((int) (recvHeader[0] & 0x00FF)) << 24) |
                                            (((int) (recvHeader[1] & 0x000000FF)) << 16) |
                                            (((int) (recvHeader[2] & 0x00FF)) << 8) |
                                            (((int) (recvHeader[3] & 0x00FF)));
                                    // compressed frames are decoded into buffer, raw frames (high bit set) stay in recvHeader
                                    if (0 <= nl)
                                        recvCurrent = buffer;
                                    else
                                        recvCurrent = recvHeader;

                                    recvLength = (0x7FFFFFFF & nl) + 4;
                                    // A frame whose header plus body would reach or pass the
                                    // length of recvHeader is rejected as MRET_ERR_INVALID_MSG.
                                    if (recvLength >= recvHeader.length)
                                    {
                                        if (result != null)
                                            result.returnCode = ResultCode.MRET_ERR_INVALID_MSG;
                                        break;
                                    }
                                }
                            }
                            else if (recvCount >= recvLength)
                            {
                                // A raw frame's body stays in recvHeader from offset 4. pendingEnd
                                // takes its length, and the header state is cleared for the next
                                // frame.
                                if (recvCurrent == recvHeader)
                                {
                                    pendingEnd = recvLength - 4;
                                    recvCount = recvLength = 0;
                                }
                                else
                                {
                                    try
                                    {
                                        // Checks the decoded length the frame declares against
                                        // buffer before decoding. A negative or too large length,
                                        // a negative result or a CorruptionException all end the
                                        // call with MRET_ERR_INVALID_MSG.
                                        int ul = Snappy.getUncompressedLength(recvHeader, 4);
                                        if ((ul < 0) || (ul > buffer.length))
                                        {
                                            if (result != null)
                                                result.returnCode = ResultCode.MRET_ERR_INVALID_MSG;
                                            break;
                                        }
                                        ul = Snappy.uncompress(recvHeader, 4, (int) recvLength - 4, buffer, 0);
                                        if (ul < 0)
                                        {
                                            if (result != null)
                                                result.returnCode = ResultCode.MRET_ERR_INVALID_MSG;
                                            break;
                                        }
                                        recvCount = recvLength = 0;
                                        pendingEnd = ul;
                                    }
                                    catch (CorruptionException ex)
                                    {
                                        if (result != null)
                                            result.returnCode = ResultCode.MRET_ERR_INVALID_MSG;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Uncompressed reads never ask for more than expectedLength. Example: with
                        // a 2048-byte buffer and 5000 bytes expected, two full buffers are
                        // written, and the third read asks for only 5000-4096 = 904 bytes.
                        long longSize = buffer.length - pendingEnd;
                        if ((bytesWritten + pendingEnd + longSize) > expectedLength)
                        {
                            longSize = expectedLength - bytesWritten - pendingEnd;
                        }
                        int count = conn.read(buffer, (int) pendingEnd, (int) (longSize), (-1 == msec) ? -1 : (msec - cr));
                        if (count < 0)
                        {
                            if (-2 == count)    // timeout
                            {
                                if (result != null)
                                    result.returnCode = ResultCode.MRET_ERR_TIMEOUT;
                            }
                            else if (-1 == count)
                            {
                                IoUtils.reportMessage("read socket error:" + count);
                                if (result != null)
                                    result.returnCode = ResultCode.MRET_EOF;
                            }
                            else
                            {
                                IoUtils.reportMessage("read socket error:" + count);
                                if (result != null)
                                    result.returnCode = ResultCode.MRET_ERR_SOCKET_FAIL;
                            }
                            break;
                        }
                        if (count > 0)
                        {
                            lastActiveTime = NetUtil.currentMillis();
                            pendingEnd += count;
                        }
                    }
                }

                // With nothing left to write, the range is reset and the loop goes back to
                // reading.
                if (flushedCount >= pendingEnd)
                {
                    flushedCount = pendingEnd = 0;
                    continue;
                }

                // saving stream
                byte[] buf;
                int off;
                int cap;
                // Raw frames are written from recvHeader, starting past its header; everything
                // else is written from buffer at offset 0. cap is how much data that array can
                // hold.
                if (recvCurrent == recvHeader)
                {
                    cap = recvHeader.length - 4;
                    buf = recvCurrent;
                    off = 4;
                }
                else
                {
                    cap = buffer.length;
                    buf = buffer;
                    off = 0;
                }

                try
                {
                    long sn = pendingEnd - flushedCount;
                    // write when the data is complete, the buffer is full or a frame was decoded
                    if ((expectedLength <= bytesWritten + sn) || (cap <= pendingEnd) || (compressRecv && (flushedCount < pendingEnd)))
                    {
                        // In uncompressed mode data builds up until the buffer is full or the
                        // expected total is reached. Each decoded compressed frame is written at
                        // once. Progress is counted only after write and flush both return.
                        outputStream.write(buf, (int) flushedCount + off, (int) sn);
                        outputStream.flush();

                        ret += sn;
                        bytesWritten += sn;
                        flushedCount = pendingEnd = 0;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    if (result != null)
                    {
                        // A message containing ENOSPC, the POSIX code for a full device, is
                        // reported as MRET_ERR_NO_SPACE; any other write error is reported as
                        // MRET_ERR_FAIL.
                        if (TextUtil.nonNullOrDefault(e.getMessage(), "", false).indexOf("ENOSPC") >= 0)
                            result.returnCode = ResultCode.MRET_ERR_NO_SPACE;
                        else
                            result.returnCode = ResultCode.MRET_ERR_FAIL;
                    }
                    break;
                }
            }
        }
        else
        {
            if (result != null)
                result.returnCode = ResultCode.MRET_ERR_NOT_OPEN;
        }

        return ret;
    }

    /**
     * Sets the key for both directions of the current session and stores it for sessions made
     * later by open() or connectWithProtocols. If the session rejects either direction, the stored
     * key stays unchanged. An empty key is stored, but later sessions then skip setting a key.
     */
    public ResultCode setSessionKey(String sessionKey)
    {
        if (null == sessionKey)
            return ResultCode.MRET_ERR_INVALID_PARM;
        if ((null != conn) && ((0 != conn.setEncryptKey(sessionKey)) || (0 != conn.setDecryptKey(sessionKey))))
            return ResultCode.MRET_ERR_FAIL;
        this.sessionKey = sessionKey;
        return ResultCode.MRET_SUCCESS;
    }

    /**
     * Builds the session on first use and applies every setting stored on the channel. It then
     * opens the session to the host and port given to create(), with the stored credentials; only
     * a 0 from Session.open counts as success. An existing session is opened again without being
     * rebuilt. A session built here stays in conn even when its key is rejected or the open fails.
     */
    public ResultCode open()
    {
        if (null == conn)
        {
            try
            {
                conn = new Session();

                // The callback made by the field initialiser is attached only when a network
                // status provider has been set.
                if (networkTypeProvider != null)
                    conn.setCallback(callback);
                if (sendWindow > 0)
                    conn.setSendWindow(sendWindow);
                if (priority > 0)
                    conn.setPriority(priority);
                if (recvWindow > 0)
                    conn.setRecvWindow(recvWindow);
                if ((null != sessionKey) && !sessionKey.isEmpty())
                {
                    if ((0 != conn.setEncryptKey(sessionKey)) ||
                            (0 != conn.setDecryptKey(sessionKey)))
                    {
                        return ResultCode.MRET_ERR_FAIL;
                    }
                }
                if (ttl > 0)
                {
                    conn.setTtl(ttl);
                }
                if (heartbeatInterval > 0)
                    conn.setHeartbeatInterval(heartbeatInterval);
            }
            catch (Exception e)
            {
                return ResultCode.MRET_ERR_OVER_LIMIT;
            }
        }

        ResultCode ret;
        if (0 == conn.open(host, port, 10000, true, userName, password))
        {
            if (null != networkTypeProvider)
                networkType = networkTypeProvider.getNetworkType();
            ret = ResultCode.MRET_SUCCESS;
        }
        else
            ret = ResultCode.MRET_ERR_FAIL;

        return ret;
    }

    public int getLastError()
    {
        return (null != conn) ? conn.getLastError() : 0;
    }

    public boolean isConnected()
    {
        return (null != conn) ? conn.isConnected() : false;
    }

    public String getRemoteAddress()
    {
        return (null == conn) ? "" : conn.getRemoteAddress();
    }

    /**
     * Clears only the send side: buffers, current frame and input stream. The session and the
     * receive state are kept, and while a session exists, sendFromInput reports MRET_ERR_NO_MEM
     * until another open.
     */
    public ResultCode reset() {
        sendBuffer = null;
        sendFrameBuffer = null;
        sendCurrent = null;

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception ex)
            {
            }
            inputStream = null;
        }

        return ResultCode.MRET_SUCCESS;
    }

    /**
     * Stores the value for sessions made later and applies it to the current one. The result
     * reflects only the current session, and is success when there is none. setRecvWindow and
     * setPriority follow the same rule.
     */
    public ResultCode setSendWindow(short value)
    {
        sendWindow = value;

        return (null != conn) ? ((0 == conn.setSendWindow(value)) ? ResultCode.MRET_SUCCESS : ResultCode.MRET_ERR_FAIL) : ResultCode.MRET_SUCCESS;
    }

    /**
     * The value is not stored, so it reaches only a session that already exists.
     */
    public void setBufferSize(int value)
    {
        if (null != conn)
            conn.setBufferSize(value);
    }

    /**
     * Listens for direct sessions on localPort of a registered (opened) channel and tells the
     * broker the external port, 0 when none is forwarded.
     */
    public ResultCode listen(int localPort, int externalPort)
    {
        if (null == conn)
            return ResultCode.MRET_ERR_NOT_OPEN;
        return (0 == conn.listen(localPort, externalPort)) ? ResultCode.MRET_SUCCESS : ResultCode.MRET_ERR_FAIL;
    }

    /**
     * Milliseconds since the broker (or peer) was last heard from; 0 without a session.
     */
    public long getIdleTime()
    {
        return (null != conn) ? conn.getIdleTime() : 0;
    }

    /**
     * Stored so that open() applies it to a new session; getHeartbeatInterval returns the
     * session's own value while one exists.
     */
    public void setHeartbeatInterval(int ms)
    {
        heartbeatInterval = ms;
        if (null != conn)
            conn.setHeartbeatInterval(ms);
    }

    public int getHeartbeatInterval()
    {
        return (null != conn) ? conn.getHeartbeatInterval() : heartbeatInterval;
    }

    /**
     * Read by connect(), so it takes effect from the next connect.
     */
    public void setNoRelay(boolean value)
    {
        this.noRelay = value;
    }

    public ResultCode setRecvWindow(short value)
    {
        recvWindow = value;

        return (null != conn) ? ((0 == conn.setRecvWindow(value)) ? ResultCode.MRET_SUCCESS : ResultCode.MRET_ERR_FAIL) : ResultCode.MRET_SUCCESS;
    }

    /**
     * complete tmp file write and close it
     */
    public ResultCode finishOutput(boolean complete, boolean discard, int limit)
    {
        // The receive buffers are dropped even when no output is open.
        recvHeader = null;
        recvCurrent = null;
        buffer = null;
        if (outputStream != null)
        {
            try
            {
                outputStream.close();
            }
            catch (Exception e)
            {
            }
            outputStream = null;
            // On complete, a temporary file replaces the target. The target is deleted, then the
            // temp file is renamed; if the rename fails, it is copied and then deleted, or marked
            // for deletion at exit. Without a temp file the data is already in place. A failed
            // copy returns MRET_ERR_FAIL and keeps the temp file.
            if (complete)
            {
                if (null != tempFile)
                {
                    try
                    {
                        targetFile.delete();
                        if (!tempFile.renameTo(targetFile))
                        {
                            if (ResultCode.MRET_SUCCESS != IoUtils.copyFile(tempFile, targetFile))
                                return ResultCode.MRET_ERR_FAIL;
                            if (!tempFile.delete())
                                tempFile.deleteOnExit();
                        }
                    }
                    catch (Exception e)
                    {
                        return ResultCode.MRET_ERR_FAIL;
                    }
                }
            }
            else
            {
                // On an incomplete transfer, the partial data is deleted when discard is set or
                // when the temp file holds fewer than limit bytes. Without a temp file, only
                // discard deletes the target itself. Example: discardTemp passes limit 256, so a
                // temp file under 256 bytes is removed.
                if ((null != targetFile) && (discard || ((null != tempFile) && (tempFile.length() < limit))))
                {
                    try
                    {
                        if (tempFile == null)
                            targetFile.delete();
                        else if (!tempFile.delete())
                            tempFile.deleteOnExit();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        return ResultCode.MRET_SUCCESS;
    }

    /**
     * response to accept, wrap to file channel
     */
    public FileTransferChannel accept(long timeout, ResultHolder result)
    {
        FileTransferChannel ret = null;
        Counter err = new Counter();

        if (null == conn)
        {
            if (result != null)
                result.returnCode = ResultCode.MRET_ERR_OVER_LIMIT;
        }
        else
        {
            err.count = 0;
            // Session.accept reports through err.count. 0 gives a new channel around the accepted
            // session, -11 gives MRET_ERR_EXIST_ALREADY, -2 gives MRET_ERR_TIMEOUT, and anything
            // else gives MRET_ERR_FAIL.
            Session sess = conn.accept(timeout, err);
            if (0 == err.count)
            {
                if (result != null)
                    result.returnCode = ResultCode.MRET_SUCCESS;
                // The new channel has no host, credentials or stored settings, only the session
                // and this channel's network type. It starts with its own reference count of 1.
                ret = new FileTransferChannel(sess);
                ret.networkType = networkType;
            }
            else
            {
                if (result != null)
                {
                    if (-11 == err.count)
                        result.returnCode = ResultCode.MRET_ERR_EXIST_ALREADY;
                    else if (-2 == err.count)
                        result.returnCode = ResultCode.MRET_ERR_TIMEOUT;
                    else
                        result.returnCode = ResultCode.MRET_ERR_FAIL;
                }
            }
        }

        return ret;
    }

    /**
     * Adds a reference; each acquire needs a matching release before resources are freed.
     */
    public void acquire()
    {
        synchronized (this)
        {
            refCount++;
        }
    }

    public void setTtl(int ttl)
    {
        this.ttl = ttl;
        if (null != conn)
            conn.setTtl(ttl);
    }

    /**
     * Queues one option for the next write by sendFromInput or sendBufferOnce. A second call
     * before that write replaces the first.
     */
    public void setPending(int value, boolean flag)
    {
        pendingSetting = true;
        pendingValue = value;
        pendingFlag = flag;
    }

    /**
     * connect(), connectWithProtocols and open() read the network type from this provider.
     */
    public void setNetworkProvider(NetworkStatus ns)
    {
        networkTypeProvider = ns;
    }

    /**
     * On WIFI this puts UDP ahead of TCP, and it lets later protocols win without waiting out
     * their delay.
     */
    public void setPreferUdp(boolean preferUdp)
    {
        this.preferUdp = preferUdp;
    }

    /**
     * Drops one reference and frees everything once none remain. refCount starts at 1, so a single
     * release without any acquire frees at once. A release when the count is already 0 frees
     * again, finding everything already null.
     */
    public void release()
    {
        synchronized (this)
        {
            if (refCount > 0)
            {
                refCount--;
            }
            if (refCount > 0)
            {
                return;
            }
        }
        releaseResources();
    }

    /**
     * Frees everything, whatever the reference count.
     */
    public void close() {
        releaseResources();
    }

    /**
     * Fills buffer by reading from the session into its backing array from its position until no
     * space remains, moving position forward after each read. -1 gives MRET_EOF, -2 a timeout, -9
     * MRET_ERR_NOPKT_TIMEOUT, and other negative values MRET_ERR_SOCKET_FAIL. On a timeout, the
     * data already read stays counted in position.
     */
    public ResultCode sendBuffer(ByteBuffer buffer, long msec)
    {
        ResultCode ret;

        if ((null == buffer) || !buffer.hasArray())
            return ResultCode.MRET_ERR_INVALID_PARM;

        if (null == conn)
            return ResultCode.MRET_ERR_OVER_LIMIT;

        long timestart = NetUtil.currentMillis();
        while (true)
        {
            int cnt = buffer.remaining();
            if (0 == cnt)
            {
                ret = ResultCode.MRET_SUCCESS;
                break;
            }
            long cr = 0;
            if (-1 != msec)
            {
                cr = NetUtil.unsignedDiff(timestart, NetUtil.currentMillis());
                if (cr >= msec)
                {
                    ret = ResultCode.MRET_ERR_TIMEOUT;
                    break;
                }
            }

            int len = conn.read(buffer.array(), buffer.arrayOffset() + buffer.position(), cnt, (-1 == msec) ? -1 : (msec - cr));
            if (len < 0)
            {
                if (-1 == len)
                    ret = ResultCode.MRET_EOF;
                else if (-2 == len)    // timeout
                    ret = ResultCode.MRET_ERR_TIMEOUT;
                else if (-9 == len)
                    ret = ResultCode.MRET_ERR_NOPKT_TIMEOUT;
                else
                    ret = ResultCode.MRET_ERR_SOCKET_FAIL;
                break;
            }

            if (len > 0)
            {
                ((Buffer) buffer).position(len + buffer.position());

                lastActiveTime = NetUtil.currentMillis();
            }
        }

        return ret;
    }

    /**
     * Makes a single write of buffer's remaining bytes and moves position forward by what was
     * written. A partial write returns MRET_ERR_TIMEOUT with the rest still remaining, so the
     * caller can try again. -1 gives MRET_EOF and other negative values MRET_ERR_FAIL. Any option
     * queued by setPending is applied first.
     */
    public ResultCode sendBufferOnce(ByteBuffer buffer, long msec, boolean dequeue)
    {
        ResultCode ret;

        if ((null == buffer) || !buffer.hasArray())
            return ResultCode.MRET_ERR_INVALID_PARM;

        if (null == conn)
            return ResultCode.MRET_ERR_OVER_LIMIT;

        int cnt = buffer.remaining();
        if (0 == cnt)
        {
            ret = ResultCode.MRET_SUCCESS;
            return ret;
        }

        if (pendingSetting)
        {
            pendingSetting = false;
            conn.applyOption(pendingValue, pendingFlag);
        }

        int len = conn.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining(), msec, dequeue);
        if (len != -2)
            IoUtils.reportMessage(">> encWrite : " + len + ", " + msec);
        if (len >= 0)
        {
            ((Buffer) buffer).position(len + buffer.position());
            ret = (0 == buffer.remaining()) ? ResultCode.MRET_SUCCESS : ResultCode.MRET_ERR_TIMEOUT;
        }
        else
        {
            if (-2 == len)    // timeout
                ret = ResultCode.MRET_ERR_TIMEOUT;
            else if (-1 == len)
            {
                ret = ResultCode.MRET_EOF;
            }
            else
                ret = ResultCode.MRET_ERR_FAIL;
        }

        return ret;
    }

    /**
     * Holds the channel for one user at a time; each lock() needs a matching unlock() by the same
     * thread.
     */
    public void lock()
    {
        useLock.lock();
    }

    /**
     * Does nothing unless this thread holds the lock, so an unmatched unlock does not throw as
     * ReentrantLock.unlock would. After nested lock() calls, each unlock releases one level.
     */
    public void unlock()
    {
        if (useLock.isHeldByCurrentThread())
            useLock.unlock();
    }

    /**
     * True when the session runs through the broker's relay, whose use the account server is told
     * of with an openconn command.
     */
    public boolean isOpenRequired()
    {
        return (null != conn) && conn.isRelayed();
    }

    public int getCount()
    {
        return (null != conn) ? conn.getCount() : 0;
    }

    public ResultCode setPriority(short value)
    {
        priority = value;

        return (null != conn) ? ((0 == conn.setPriority(value)) ? ResultCode.MRET_SUCCESS : ResultCode.MRET_ERR_FAIL) : ResultCode.MRET_SUCCESS;
    }

    /**
     * When tempActive is set, closes the partial receive through finishOutput with limit 256. It
     * also closes the temporary input and, when discardCache is set, deletes cacheFile if it is an
     * existing regular file. Both temp flags are cleared, and the result is always MRET_SUCCESS.
     */
    public ResultCode discardTemp(boolean discardCache)
    {
        if (tempActive)
        {
            finishOutput(false, discardCache, 256);
        }
        if (tempInput != null)
        {
            try
            {
                tempInput.close();
            }
            catch (Exception e)
            {
            }
            tempInput = null;
        }

        if (discardCache && (cacheFile != null) && cacheFile.exists() && cacheFile.isFile())
            try
            {
                cacheFile.delete();
            }
            catch (Exception e)
            {
            }

        tempOpened = false;
        tempActive = false;

        return ResultCode.MRET_SUCCESS;
    }

    /**
     * The mode can change only while not connected; the next connect() reads it.
     */
    public ResultCode setConnectMode(ConnectionMode connectMode)
    {
        if (isConnected())
            return ResultCode.MRET_ERR_FAIL;
        this.connectMode = connectMode;
        return ResultCode.MRET_SUCCESS;
    }

    public NetworkType getNetworkType()
    {
        return networkType;
    }

    public boolean isReady()
    {
        return (null != conn) ? conn.isReady() : false;
    }

    public long getRoundTrip()
    {
        return (null != conn) ? conn.getRoundTrip() : 0;
    }

    /**
     * True while the session goes through the broker's relay, so the peer must also be opened
     * on the server side.
     */
    public boolean isRelayRequired()
    {
        return (null != conn) && conn.isRelayed();
    }

    public String getSessionKey()
    {
        return sessionKey;
    }

    public String getUserName()
    {
        return userName;
    }

    /**
     * Used by accept() to wrap a session that has already been accepted.
     */
    private FileTransferChannel(Session conn)
    {
        this.conn = conn;
    }

    /**
     * Stores the target and credentials; a null argument leaves that field null.
     */
    private FileTransferChannel(String hostName, int port, String userName, String password) throws ConnectionException
    {
        if (null != hostName)
            this.host = hostName;
        this.port = port;
        if (null != userName)
            this.userName = userName;
        if (null != password)
            this.password = password;
    }

    /**
     * Candidate sessions of a connect race, in priority order. A slot is set to null when its
     * session fails or becomes conn.
     */
    private Session[] connections;
    /**
     * For each candidate, when it was first seen connected; 0 until then.
     */
    private long[] connectTimes;
    /**
     * The session every transfer uses; set by open(), connectWithProtocols or the accept
     * constructor.
     */
    private Session conn;
    /**
     * An empty key means new sessions get no key.
     */
    private String sessionKey = "";

    private String host;
    private int port;
    private String userName;
    private String password;

    /**
     * Receive buffer: raw data in uncompressed mode, the decoded frame in compressed mode.
     */
    private byte[] buffer;
    private OutputStream outputStream;
    /**
     * Total number of bytes expected; receive stops once bytesWritten reaches it.
     */
    private long expectedLength;
    /**
     * The data not yet written runs from flushedCount to pendingEnd in the current receive array.
     */
    private long flushedCount, pendingEnd;
    private long bytesWritten;

    private byte[] sendBuffer;
    private InputStream inputStream;
    /**
     * The next wire byte to write, and the end of the current frame in sendCurrent.
     */
    private long sendPos, sendLimit;
    private boolean inputEof;

    /**
     * Compressed mode only: source bytes from offset 4, sent as they are with a raw header when
     * compressing does not make them smaller.
     */
    private byte[] sendFrameBuffer;
    /**
     * sendBuffer or sendFrameBuffer, whichever holds the frame being written.
     */
    private byte[] sendCurrent;
    /**
     * Compressed mode only: the incoming frame, a 4-byte header followed by the body.
     */
    private byte[] recvHeader;
    /**
     * buffer for decoded frames and recvHeader for raw ones; tells receive which array to write
     * from.
     */
    private byte[] recvCurrent;

    /**
     * Source bytes already credited for the current frame, and that frame's full source size.
     */
    private long sentOffset;
    private long sentTotal;

    /**
     * Bytes of the current frame read so far, and its full size including the header; the size is
     * 0 while the header is unread.
     */
    private long recvCount, recvLength;

    boolean compressSend, compressRecv;
    boolean preferUdp;

    private File targetFile, tempFile;

    private int ttl;
    private NetworkType networkType;
    NetworkStatus networkTypeProvider;

    private long lastActiveTime;
    /**
     * Attached to a new session by open() when a provider is set.
     */
    private Ready callback = new NotOnMobileCondition(this);
    /**
     * Starts at 1 for the creator; see acquire and release.
     */
    private int refCount = 1;

    /**
     * Option queued by setPending, applied before the next write while pendingSetting is true.
     */
    private int pendingValue;
    private boolean pendingFlag;
    private boolean pendingSetting;

    private boolean noRelay;
    private int heartbeatInterval;
    /**
     * Taken only through lock and unlock; the transfer methods do not take it themselves.
     */
    private final java.util.concurrent.locks.ReentrantLock useLock = new java.util.concurrent.locks.ReentrantLock();

    /**
     * The default mode is handled by the last branch of connect().
     */
    ConnectionMode connectMode = ConnectionMode.BESTEFFORT;

    /**
     * Kept for sessions made later; 0 means not set.
     */
    short sendWindow;
    short recvWindow;
    short priority;

    /**
     * State for the temporary input, closed by discardTemp and releaseResources.
     */
    private boolean tempOpened;
    private FileInputStream tempInput;
    private FileChannel tempChannel;
    private boolean tempActive;

    private File cacheFile;
    private ResultCode lastResult = ResultCode.MRET_SUCCESS;
}
