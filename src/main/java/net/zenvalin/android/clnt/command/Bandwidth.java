/*
 * Wire labels for the optional bandwidth line of the login command.
 */
package net.zenvalin.android.clnt.command;

public enum Bandwidth {

    SMALL("small"),
    MEDIUM("medium"),
    LARGE("large");

    /**
     * Sent verbatim after "bandwidth\t" when Login has a bandwidth set.
     */
    String label = "";

    Bandwidth(String label) {
        this.label = label;
    }
}
