package net.zenvalin.android.clnt.command;

/** phase of a request */
enum RequestPhase
{
	/**
	 * Declaration order sets ordinal(); reordering changes ordinal and compareTo results.
	 */
	REQUEST,
	WAIT,
	CANCEL,
}
