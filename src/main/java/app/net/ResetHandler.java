/*
 * Single shared processor that marks a session reset and disconnected, then hands it to
 * LockTimeOption's shared processor.
 */
package app.net;

class ResetHandler implements PacketProcessor {

   static ResetHandler INSTANCE;

   static {
      INSTANCE = new ResetHandler();
   }

   static public PacketProcessor getInstance()
   {
      return INSTANCE;
   }

   @Override
   public void process(Session connection) {
      connection.resetReceived = true;
      connection.connected = false;
      LockTimeOption.getInstance().process(connection);
   }
}
