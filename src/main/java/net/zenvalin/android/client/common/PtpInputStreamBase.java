/*
 * Input stream that also exposes the transfer channel it reads from.
 */
package net.zenvalin.android.client.common;

import java.io.InputStream;
import net.zenvalin.http.FileTransferChannel;

abstract class PtpInputStreamBase extends InputStream {
	abstract public FileTransferChannel getComm();
}
