/*
 * Callback that creates a FileTransferChannel from an integer count argument.
 */
package net.zenvalin.android.client.common;

import net.zenvalin.http.FileTransferChannel;

interface SessionFactory {
	public FileTransferChannel createSession(int count);
}
