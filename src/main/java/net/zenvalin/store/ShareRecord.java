/*
 * Holds the fixed byte layout of one share record as ShareInfoDb stores it. The 32-byte header
 * holds an access-flag key in bytes 0 to 9 and a decimal number in bytes 10 to 31. The 1127-byte
 * data holds a file path in bytes 0 to 1023, a zero separator at 1024 and a description in bytes
 * 1025 to 1126. Fields are UTF-8 and zero-padded, and a value that fills its field has no
 * terminator.
 */
package net.zenvalin.store;

import app.archive.TextUtil;

public class ShareRecord {
	public final static int RECORD_DATA_SIZE = 1127;
	public final static int RECORD_HEADER_SIZE = 32;

	final static int RECORD_KEY_SIZE = 10;
	final static int RECORD_NUMBER_SIZE = 22;
	final static int RECORD_FILENAME_SIZE = 1024;
	
	public ShareRecord() {
		data = new byte[RECORD_DATA_SIZE];
		header = new byte[RECORD_HEADER_SIZE];
	}
	
	public long getNumber() {
		long value = 0;
		String text = getNumberText();
		try {
			// An empty or unparsable field reads as 0, a value setNumber never writes.
			value = Long.parseLong( text );
		} catch( Exception ex ) {
		}
		return value;
	}

	public String getKey() {
		String key = null;
		// The zero's position serves as the length. With no zero, all 10 bytes are read.
		int len = TextUtil.indexOfZeroByte( header, 0, RECORD_KEY_SIZE );
		if( len < 0 )
			len = RECORD_KEY_SIZE;
		try {
			key = new String( header, RECORD_KEY_SIZE - RECORD_KEY_SIZE, len, "UTF-8" );
		} catch( Exception ex ) {
			key = new String( header, RECORD_KEY_SIZE - RECORD_KEY_SIZE, len );
		}
		return key;
	}

	/**
	 * Fills the given AccessFlags from the key field.
	 * 
	 * @param flag - flags to fill
	 */
	public void readKey( AccessFlags flag ) {
		AccessFlags.parseFlags( getKey(), flag );
	}
	
	public void setKey( AccessFlags flagObject ) {
		byte[] bytesKey;
		try {
			bytesKey = AccessFlags.describe( flagObject ).getBytes("UTF-8");
		} catch( Exception ex ) {
			bytesKey = AccessFlags.describe( flagObject ).getBytes();
		}
		
		int read = bytesKey.length;
		// At most 10 bytes are copied, and the bytes from the key's length up to 10 are zeroed.
		System.arraycopy( bytesKey, 0, header, RECORD_KEY_SIZE-RECORD_KEY_SIZE, Math.min( read, RECORD_KEY_SIZE ) );

		while( read < RECORD_KEY_SIZE ) {
			header[read] = 0;
			read++;
		}
	}

	public String getDescription() {
		String text = null;
		// The zero's position is used as an absolute index from 1025. With no zero, the text runs
		// to byte 1127, giving 102 bytes at most.
		int len = TextUtil.indexOfZeroByte( data, RECORD_FILENAME_SIZE + 1,
				                            data.length - RECORD_FILENAME_SIZE - 1 );
		if( len < 0 )
			len = data.length;
		try {
			text = 
				new String
				(
					data,
					RECORD_FILENAME_SIZE + 1,
					len - (RECORD_FILENAME_SIZE + 1), "UTF-8"
				);
		} catch( Exception ex ) {
			text = new String( data, RECORD_FILENAME_SIZE + 1, len - (RECORD_FILENAME_SIZE + 1) );
		}
		return text;
	}

	public String getNumberText() {
		String number = null;
		// The zero's position is an absolute header index, so the length is that index minus 10.
		// Example: "12345" has its zero at 15, so the length is 5. With no zero, the end at 32
		// gives all 22 bytes.
		int len = TextUtil.indexOfZeroByte( header, RECORD_KEY_SIZE, RECORD_NUMBER_SIZE );
		if( len < 0 )
			len = RECORD_HEADER_SIZE;
		try {
			number =
				new String
				(
					header, RECORD_KEY_SIZE, len - RECORD_KEY_SIZE, "UTF-8"
				);
		} catch( Exception ex ) {
			number = new String( header, RECORD_KEY_SIZE, len - RECORD_KEY_SIZE );
		}
		return number;
	}

	public String getFilePath() {
		String path = null;
		int len = TextUtil.indexOfZeroByte( data, 0, RECORD_FILENAME_SIZE );
		if( len < 0 )
			len = RECORD_FILENAME_SIZE;
		try {
			path = new String( data, 0, len, "UTF-8" );
		} catch( Exception ex ) {
			path = new String( data, 0, len );
		}
		return path;
	}
	
	public void setNumber( long number ) {
		// Zero and negative numbers leave the header unchanged. A long has at most 19 digits, so
		// it fits in 22 bytes.
		if( number > 0 ) {
			byte[] bytesNumber;
			String written = String.valueOf( number );
			try {
				bytesNumber = written.getBytes( "UTF-8" );
			} catch( Exception ex ) {
				bytesNumber = written.getBytes();
			}
			int read = bytesNumber.length;
			System.arraycopy( bytesNumber, 0, header, RECORD_KEY_SIZE, Math.min( read, RECORD_NUMBER_SIZE ) );
	
			while( read < RECORD_NUMBER_SIZE ) {
				header[RECORD_KEY_SIZE + read] = 0;
				read++;
			}
		}
	}

	public void setFilePath( String path ) {
		if( null == path )
			return;
		byte[] bytesName;
		try {
			bytesName = path.getBytes( "UTF-8" );
		} catch( Exception ex ) {
			bytesName = path.getBytes();
		}
		int read = bytesName.length;
		// A path over 1024 bytes is cut. A shorter one is zero-padded through index 1024, which
		// also writes the separator.
		System.arraycopy( bytesName, 0, data, 0, Math.min( read, RECORD_FILENAME_SIZE ) );
		while( read < RECORD_FILENAME_SIZE + 1 ) {
			data[read] = 0;
			read++;
		}
	}

	public void setDescription( String desc ) {
		if( null == desc )
			return;
		byte[] bytesDesc;
		try {
			bytesDesc = desc.getBytes( "UTF-8" );
		} catch (Exception e) {
			bytesDesc = desc.getBytes();
		}
		int read = bytesDesc.length;
		
		// Up to 102 bytes go after the separator, and the rest of data is zeroed.
		System.arraycopy
		( bytesDesc, 0, data, 1 + RECORD_FILENAME_SIZE,
			Math.min
			( read, data.length -1 - RECORD_FILENAME_SIZE )
		);
		
		while( read < data.length -1 - RECORD_FILENAME_SIZE ) {
			data[1 + RECORD_FILENAME_SIZE + read] = 0;
			read++;
		}
	}
	
	/**
	 * Package-visible so ShareInfoDb can pass both arrays straight to the record store.
	 */
	final byte[] data;
	final byte[] header;

}
