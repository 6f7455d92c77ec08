/*
 * Phases of a listing; DirectoryListing keeps its phase at START.
 */
package net.zenvalin.android.clnt.command;

enum ListPhase {
    START,
    CONTINUE,
    STOP
}
