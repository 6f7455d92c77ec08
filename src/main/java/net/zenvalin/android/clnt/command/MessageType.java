/*
 * Selects the prefix and collapse key a push command carries.
 */
package net.zenvalin.android.clnt.command;

    public enum MessageType {
        WAKEUP,
        UPDATEMSG
    }
