/*
 * Starts the stand-ins for the service's servers on this machine: the account server and the
 * broker, sharing one Accounts state. Used by the tests and the start command (main): that one
 * also registers a test account and starts a PC device stand-in (PcDevice) serving a folder.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

public class StandIns {

    public final Accounts accounts = new Accounts();
    public final Broker broker = new Broker(accounts);
    public AccountServer accountServer;
    public int accountPort;
    public int brokerPort;

    /** Starts both servers on 127.0.0.1; a port of 0 picks a free one. */
    public StandIns start(int accountPort, int brokerPort) throws IOException {
        this.brokerPort = broker.start(brokerPort);
        accountServer = new AccountServer(accounts, broker, "127.0.0.1", this.brokerPort);
        this.accountPort = accountServer.start(accountPort);
        return this;
    }

    public void stop() throws IOException {
        accountServer.stop();
        broker.stop();
    }

    /**
     * Listens on 127.0.0.1:port (0 picks a free port) and serves each connection on a thread of
     * its own until the server socket is closed.
     */
    static ServerSocket listen(int port, Consumer<Socket> serve, String name, String connectionName)
            throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    daemon(() -> serve.accept(s), connectionName);
                } catch (IOException e) {
                    // closed
                }
            }
        }, name);
        return server;
    }

    /** Runs r on a daemon thread of the given name. */
    static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Start command: StandIns FOLDER USER PASSWORD [ACCOUNT_PORT [BROKER_PORT]]. Starts the account
     * server (default port 9900) and the broker (default: a free port) on 127.0.0.1, registers the
     * account USER with PASSWORD, and starts a PC device of that account serving FOLDER. The app
     * reaches them with -Dzenvalin.acenter.host=127.0.0.1 -Dzenvalin.acenter.port=ACCOUNT_PORT.
     * Runs until killed.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: StandIns FOLDER USER PASSWORD [ACCOUNT_PORT [BROKER_PORT]]");
            System.exit(2);
        }
        File folder = new File(args[0]);
        if (!folder.isDirectory()) {
            System.err.println("not a folder: " + folder);
            System.exit(2);
        }
        StandIns s = new StandIns().start(args.length > 3 ? Integer.parseInt(args[3]) : 9900,
                args.length > 4 ? Integer.parseInt(args[4]) : 0);
        s.accounts.addUser(args[1], args[2], args[1], "");
        PcDevice pc = new PcDevice("127.0.0.1", s.accountPort, args[1], args[2], args[1] + "-pc", folder);
        pc.start();
        System.out.println("account server 127.0.0.1:" + s.accountPort + ", broker 127.0.0.1:" + s.brokerPort
                + ", PC device " + pc.getUpid() + " of " + args[1] + " serving " + folder.getAbsolutePath());
        Thread.currentThread().join();
    }
}
