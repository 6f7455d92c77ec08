/*
 * Visits one packet; returning false asks the walking caller to stop.
 */
package app.net;

public interface PacketFilter {
   boolean accept(Packet packet);
}
