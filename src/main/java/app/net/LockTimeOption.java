package app.net;

/**
 * Last step of a session's teardown (ResetHandler runs it once the peer reset the link): closes
 * the data link, which wakes readers and writers and lets queued data be read before -1.
 */
class LockTimeOption implements PacketProcessor {

   static final LockTimeOption INSTANCE = new LockTimeOption();

   static public PacketProcessor getInstance() {
      return INSTANCE;
   }

   @Override
   public void process(Session connection) {
      connection.shutdownLink();
      synchronized (connection.stateLock) {
         connection.state = Session.STATE_CLOSED;
      }
   }
}
