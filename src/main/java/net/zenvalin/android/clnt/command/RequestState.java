/*
 * Phases of a MediaFileCommand job: mkfile request, getjob polling, canceljob.
 */
package net.zenvalin.android.clnt.command;

enum RequestState {
    REQUEST,
    WAIT,
    CANCEL
}
