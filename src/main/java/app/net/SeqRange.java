/*
 * Sequence number and time pair, filled by PacketWindow.fillState.
 */
package app.net;

public class SeqRange {
   public long seq;
   public long time;

   public SeqRange() {
      super();

      seq = 0;
      time = 0;
   }
}
