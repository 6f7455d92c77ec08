package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.util.Random;

import standin.Accounts;
import standin.Broker;

import org.junit.Test;

/**
 * A UDP session keeps its bytes whole and in order when datagrams are lost both ways (one in
 * eight dropped between the two ends), also when the sender closes right after writing, and the
 * peer sees the end of the stream after the close.
 */
public class UdpLinkLossTest {

    @Test
    public void bytesArriveWholeAndInOrderDespiteLoss() throws Exception {
        Accounts accounts = new Accounts();
        Accounts.Device registered = accounts.device("user", "dev", "phone");
        Broker broker = new Broker(accounts);
        Session device = new Session();
        final DatagramSocket proxy = new DatagramSocket(0);
        try {
            int brokerPort = broker.start(0);
            assertEquals(0, device.open("127.0.0.1", brokerPort, 3000, true, registered.upid, registered.secret));
            ServerSocket probe = new ServerSocket(0);
            int port = probe.getLocalPort();
            probe.close();
            assertEquals(0, device.listen(port, 0));

            final SocketAddress deviceAddr = new InetSocketAddress("127.0.0.1", port);
            final SocketAddress[] clientAddr = new SocketAddress[1];
            final Random loss = new Random(7);
            Thread relay = new Thread() {
                @Override
                public void run() {
                    byte[] buf = new byte[2048];
                    DatagramPacket dp = new DatagramPacket(buf, buf.length);
                    try {
                        while (true) {
                            dp.setLength(buf.length);
                            proxy.receive(dp);
                            boolean fromDevice = deviceAddr.equals(dp.getSocketAddress());
                            if (!fromDevice)
                                clientAddr[0] = dp.getSocketAddress();
                            if (loss.nextInt(8) == 0)
                                continue;
                            proxy.send(new DatagramPacket(buf, dp.getLength(), fromDevice ? clientAddr[0] : deviceAddr));
                        }
                    } catch (Exception e) {
                        // proxy closed
                    }
                }
            };
            relay.setDaemon(true);
            relay.start();

            UdpLink link = new UdpLink(new Session(), new DatagramSocket(), true,
                    new InetSocketAddress("127.0.0.1", proxy.getLocalPort()), 77, 1000, 64);
            assertTrue(link.connect(5000));
            Session accepted = device.accept(3000, new Counter());
            assertNotNull(accepted);

            byte[] data = new byte[300000];
            new Random(9).nextBytes(data);
            for (int pos = 0; pos < data.length; pos += 10000) {
                byte[] frame = new byte[4 + 10000];
                frame[2] = (byte) (10000 >> 8);
                frame[3] = (byte) 10000;
                System.arraycopy(data, pos, frame, 4, 10000);
                link.out.write(frame, 0, frame.length);
            }
            // closed before the peer has acknowledged the tail: what is lost is still resent
            link.close(false);
            byte[] got = new byte[data.length];
            int n = 0;
            while (n < got.length) {
                int r = accepted.read(got, n, got.length - n, 10000);
                assertTrue("read " + r, r > 0);
                n += r;
            }
            assertArrayEquals(data, got);
            assertEquals(-1, accepted.read(got, 0, 1, 5000));
        } finally {
            proxy.close();
            device.close();
            broker.stop();
        }
    }
}
