package net.zenvalin.android.client.view;

/** Current state of the file transfer. */
enum SendState { 
	SENDING,
	SENDSTOP,
	/**
	 * SENDDONE only when sent > 0 and sent >= total.
	 */
	SENDDONE,
}
