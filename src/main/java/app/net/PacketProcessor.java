/*
 * Step run against a session by ConnectionThread, one after another.
 */
package app.net;

interface PacketProcessor {

   void process(Session connection);

}
