package net.zenvalin.android.clnt.command;

/**
 * Picks which searchfile request FileSearch builds; a STOP reply ends its loop.
 */
enum SearchPhase {
    START,
    CONTINUE,
    STOP
}
