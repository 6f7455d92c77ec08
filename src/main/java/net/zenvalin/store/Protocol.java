package net.zenvalin.store;

/**
 * TCP/UDP protocol type.
 */
public enum Protocol {

    /**
     * TCP protocol type
     */
    PROTO_TCP,
    /**
     * UDP protocol type
     */
    PROTO_UDP
}
