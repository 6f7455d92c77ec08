/*
 * Starts the stand-ins for the service's servers on this machine: the account server and the
 * broker, sharing one Accounts state. Used by the tests and the start command.
 */
package standin;

import java.io.IOException;

public class StandIns {

    public final Accounts accounts = new Accounts();
    public final Broker broker = new Broker(accounts);
    public AccountServer accountServer;
    public int accountPort;
    public int brokerPort;

    /** Starts both servers on 127.0.0.1; a port of 0 picks a free one. */
    public StandIns start(int accountPort, int brokerPort) throws IOException {
        this.brokerPort = broker.start(brokerPort);
        accountServer = new AccountServer(accounts, "127.0.0.1", this.brokerPort);
        this.accountPort = accountServer.start(accountPort);
        return this;
    }

    public void stop() throws IOException {
        accountServer.stop();
        broker.stop();
    }
}
