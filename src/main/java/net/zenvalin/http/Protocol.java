/*
 * Transport protocols: TCP and UDP, each direct or relayed, plus TCPPFW and NONE.
 */
package net.zenvalin.http;

public enum Protocol {

	NONE, TCPPFW, TCP, TCPRelay, UDP, UDPRelay;

}
