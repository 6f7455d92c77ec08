/*
 * Five connection modes, by transport, direct or relay use, or best effort.
 */
package net.zenvalin.http;

public enum ConnectionMode {
	TCPPTPONLY, TCPRELAYONLY
	, DIRECTCONNECTION, RELAYCONNECTION
	, BESTEFFORT;
}
