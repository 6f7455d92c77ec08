/*
 * Filter that sets flagBit9 on a non-null packet, raises flushRequested on the target session if
 * any, and returns false so a walking caller stops.
 */
package app.net;

import java.net.DatagramPacket;

class DatagramFilter implements PacketFilter {
   final Session owner;

   Session target;
   final DatagramPacket packet;

   DatagramFilter(Session connection, Session target) {
      owner = connection;

      this.target = null;
      packet = new DatagramPacket(Session.receiveBuffer, Session.receiveBuffer.length);

      this.target = target;
   }

   @Override
   public boolean accept(Packet _packet) {
      if (_packet == null) {
         return true;
      }

      _packet.header.flagBit9 = true;

      if (target != null) {
         target.flushRequested = true;
      }

      return false;
   }
}
