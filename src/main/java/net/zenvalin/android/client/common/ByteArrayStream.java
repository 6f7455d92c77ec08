/*
 * Serves a byte array as an input stream through a ByteBuffer, counting consumed bytes in position
 * and setting closed once a read finds nothing left; a null array behaves as an empty one.
 */
package net.zenvalin.android.client.common;

import java.io.IOException;
import java.nio.ByteBuffer;
import net.zenvalin.http.FileTransferChannel;

class ByteArrayStream extends PtpInputStreamBase {

	private long position = 0;
	private long length = 0;
	private boolean closed = false;

    ByteBuffer buffer = null;
    
	/** stream over the given bytes; null gives an empty stream
	 * @param b
	 */
	ByteArrayStream( byte[] b) {
		if (b != null) {
			length = b.length;
			buffer = ByteBuffer.wrap(b);
		
		}
		else {
			length = 0;
			buffer = ByteBuffer.wrap(new byte[0]);
		
		}
		

	}
	
	public FileTransferChannel getComm() {
		return null;	
	}

	@Override
	public void close() throws IOException {
		super.close();
		if (buffer != null) {
			buffer = null;
		}
		closed = true;
	}

	
	/**
	 * Returns the next byte as 0 to 255 by masking off sign extension, or -1 at the end; reads
	 * work only before close(), which drops the buffer.
	 */
	public int read() {
		if (buffer.remaining() < 1) {
			closed = true;
			return -1;
		}
		position++;
		return (0xFF & (int) buffer.get());		
	}



	/**
	 * Copies min(bytes.length, remaining) bytes, e.g. 3 for an 8-byte array with 3 left; returns
	 * -1 at the end or for null, and 0 for an empty array.
	 */
	public int read(byte[] bytes) {
		int toRead = -1;
		if (buffer.remaining() < 1) {
			closed = true;
		}
		else if (bytes != null) {
			if (bytes.length == 0 ) {
				toRead = 0;
			}
			else {
				toRead = bytes.length;
				if (toRead  > buffer.remaining()) {
					toRead = buffer.remaining();
				}
				buffer.get(bytes, 0, toRead);
				position += toRead;
			}
		}
		return toRead;
	}

	public int read(byte[] bytes, int off, int len) {
		int toRead = -1;
		if (buffer.remaining() < 1) {
			closed = true;
			toRead = -1;
		}
		else if (bytes == null) {
			toRead = -1;
		}		
		else if (len == 0 ) {
			toRead = 0;
		}
		else {
			toRead = len;
			if (toRead  > buffer.remaining()) {
				toRead = buffer.remaining();
			}
			// off and len are checked only by ByteBuffer.get, which throws
			// IndexOutOfBoundsException when they don't fit the array.
			buffer.get(bytes, off, toRead);
			position += toRead;
		}
		return toRead;
	}
}
