/*
 * Runs a session's processors one after another on its own thread, then wakes every thread waiting
 * on the session's send, receive and close monitors and calls onProcessExit. State is read and
 * changed only under stateLock, and lastActiveTime only under timeLock.
 */
package app.net;

import app.net.util.NetUtil;

class ConnectionThread extends Thread {
   final Session owner;

   Session connection;

   ConnectionThread(Session conn) {
      super();

      connection = owner = conn;
   }

   @Override
   public void run() {

      int i = 0;
      PacketProcessor processor;

      while (true) {

         synchronized (connection.stateLock) {
            // The run ends at the array's end or its first null slot; state 6 or 2 then becomes 7.
            if ( (i >= connection.processors.length) ||
                 (connection.processors[i] == null)) {
               if (6 == connection.state || 2 == connection.state) {
                  connection.state = 7;
               }
               break;
            }

            processor = connection.processors[i];
         }

         synchronized (connection.timeLock) {
            connection.lastActiveTime = NetUtil.currentMillis();
         }

         // Each processor starts with interrupted cleared and a fresh lastActiveTime.
         connection.interrupted = false;

         processor.process(connection);

         synchronized (connection.stateLock) {
            // State 6 after a processor means set state to 2 and run the next one; any other state
            // ends the loop, with a remaining 2 turned into 7.
            if (6 == connection.state) {
               connection.state = 2;
               i = i + 1;
               continue;
            }

            if (6 == connection.state || 2 == connection.state) {
               connection.state = 7;
            }
         }
         break;
      }

      // Waiters are woken only after the loop, so threads blocked on sending, receiving or closing
      // see the final state.
      synchronized (connection.sendMonitor) {
         try {
            connection.sendMonitor.notifyAll();
         } catch (Exception te) {
         }
      }
      synchronized (connection.receiveMonitor) {
         try {
            connection.receiveMonitor.notifyAll();
         } catch (Exception te) {
         }
      }
      synchronized (connection.closeMonitor) {
         try {
            connection.closeMonitor.notifyAll();
         } catch (Exception te) {
         }
      }

      NetUtil.debugLog("processConnection exit.......\n");

      connection.onProcessExit();
   }
}
