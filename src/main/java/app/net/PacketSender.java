package app.net;

/**
 * Filter run over the pending packets of a send window: it picks the packets that are due to be
 * (re)sent, i.e. not yet flushed (acknowledged) and unsent for at least the retransmit interval,
 * and hands them to the session's output queue.
 */
class PacketSender implements PacketFilter {
   final Session owner;
   final java.util.List<Packet> due = new java.util.ArrayList<Packet>();
   long now;
   long retransmitAfter;
   int limit;

   PacketSender(Session owner, long now, long retransmitAfter, int limit) {
      this.owner = owner;
      this.now = now;
      this.retransmitAfter = retransmitAfter;
      this.limit = limit;
   }

   /**
    * Returns false once limit packets are due, which ends the visit.
    */
   @Override
   public boolean accept(Packet packet) {
      if (packet == null)
         return true;
      if (packet.flushed)
         return true;
      long sent = packet.header.sendTime;
      if (sent == 0 || app.net.util.NetUtil.unsignedDiff(sent, now & 0xFFFFFFFFL) >= retransmitAfter)
         due.add(packet);
      return due.size() < limit;
   }
}
