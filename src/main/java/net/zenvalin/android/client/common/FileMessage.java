/*
 * Turns a RECEIVE command into file metadata fields, and reads stored message state through
 * FileInfo's deserialize. processInput reads numbered name/value pairs in a fixed order. Pairs 0
 * to 7 are required, and a missing one returns MRET_ERR_INVALID_MSG. Pairs 8 and 9 are optional,
 * and pairs from 10 on become extra parameters unless readOnly is set. Fields are not reset
 * between calls, so any value a message leaves out keeps what an earlier parse set.
 */
package net.zenvalin.android.client.common;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.store.Command;
import net.zenvalin.store.NameValuePair;
import net.zenvalin.store.ResponseParser;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class FileMessage extends FileInfo {
	ResponseParser parser = new ResponseParser();
	
	public int fileNumber = 0;
	public int fileAttribute = 0;
	public long modifiedTime = 0;
	public String fileName = "";
	public String filePath = "";
	public String fileNote = "";
	public String fileType = "";
	public String fileCategory = "";
	public String fileCategoryName = "";
	
	public String folderName = "";
	public String modifiedDate = "";
	public long totalSize = 0;
	
	public boolean allowAllDevices = false;
	public boolean permitMobile = false;
	public boolean caseSensitive = true;
	
	public int itemCount = 0;
	public String decodedName = "";
	
	public boolean negativeFilter = false;
	public boolean skipHidden = false;
	public boolean hasFilter = false;
	
	/**
	 * Stays null until a pair at index 10 or higher is stored.
	 */
	public Map extraParams = null;
	
	public FileMessage() {
		setStatus(MsgType.FileMsg);
	}

	@Override
	public ResultCode processInput(String input, boolean readOnly) {
		// The do-while(false) lets break jump to the success return; a null input returns success
		// with every field unchanged.
		do {
			if (input == null) break;
			if (!parser.parse(input)) return ResultCode.MRET_ERR_INVALID_MSG;
			
			if (Command.RECEIVE != parser.getCommand()) {
				return ResultCode.MRET_ERR_NOT_SUPPORT;
			}
			
			NameValuePair pair = parser.getPair(0);
			if (null == pair) return ResultCode.MRET_ERR_INVALID_MSG;

			try {
				// The file number must parse as an integer, but a bad attribute only becomes 0.
				fileNumber = Integer.parseInt(pair.getName());
			}
			catch ( Exception e ) {
				return ResultCode.MRET_ERR_INVALID_MSG;
			}
			try {
				fileAttribute = Integer.parseInt(pair.getValue());
			}
			catch ( Exception e ) {
				fileAttribute = 0;
			}
			pair = parser.getPair(1);
			if (null == pair) return ResultCode.MRET_ERR_INVALID_MSG;			
			fileName = pair.getName();		
			modifiedDate = pair.getValue();
			
			// Read as UTC and kept in seconds, e.g. 90061000 ms becomes 90061; an unreadable date
			// leaves modifiedTime as it was.
			Calendar cld = TextUtil.parseCalendar(modifiedDate, TimeZone.getTimeZone("UTC"));
			if ( null != cld ) {
				modifiedTime = cld.getTimeInMillis()/1000;
			}
			
			pair = parser.getPair(2);
			if (null == pair) return ResultCode.MRET_ERR_INVALID_MSG;
			
			filePath = pair.getName();
			fileNote = pair.getValue();
			
			pair = parser.getPair(3);
			if (null == pair) return ResultCode.MRET_ERR_INVALID_MSG;
			
			// Only the name of pair 3 is used; its value is ignored.
			fileType = pair.getName();
			
			pair = parser.getPair(4);
			if (null == pair) return ResultCode.MRET_ERR_INVALID_MSG;	
			
			fileCategory = pair.getName();
			fileCategoryName = pair.getValue();
			
			pair = parser.getPair(5);
			if (null == pair) return ResultCode.MRET_ERR_INVALID_MSG;			
			folderName = pair.getName();
			
			pair = parser.getPair(6);
			if (null == pair) return ResultCode.MRET_ERR_INVALID_MSG;
			try {
				itemCount = Integer.parseInt(pair.getName());
			}
			catch ( Exception e ) {
				itemCount = 0;
			}
			
			// The value of pair 6 holds semicolon-separated flags; e.g. "totalsz:2048;permmobile"
			// sets totalSize to 2048 and permitMobile to true. Unknown tokens are skipped, and a
			// bad size gives 0.
			String[] detailPairs = pair.getValue().split(";");
			if ( null == detailPairs ) return ResultCode.MRET_ERR_INVALID_MSG;
			
			for ( String element : detailPairs ) {
				if ( element.startsWith("totalsz:") ) {
					try {
						totalSize = Long.parseLong(element.substring("totalsz:".length()));
					}
					catch ( Exception e ) {
						totalSize = 0;
					}
				}
				else if ( element.equals("permmobile") ) {
					permitMobile = true;
				}
				else if ( element.equals("allowalldev") ) {
					allowAllDevices = true;
				}
				else if ( element.equals("caseinsensitive") ) {
					caseSensitive = false;
				}
			}
			
			pair = parser.getPair(7);
			if (null == pair) return ResultCode.MRET_ERR_INVALID_MSG;
			decodedName = TextUtil.toNativeSeparators(pair.getName());
			
			pair = parser.getPair(8);
			if ( null != pair ) {
				hasFilter = true;
				// The filter counts as negative when the name equals "negative" in any case, and
				// only then can the value turn skipHidden on.
				negativeFilter = ("negative".compareToIgnoreCase(pair.getName())==0);
				if ( negativeFilter ) {
					skipHidden = ("skiphidden".compareToIgnoreCase(pair.getValue())==0);
				}
				else {
					skipHidden = false;
				}				
			}
			else {
				hasFilter = false;
			}
			
			pair = parser.getPair(9);
			if ( null != pair ) {
				// When present, pair 9 overrides the caseinsensitive flag; any name other than
				// "casesensitive" makes matching case-insensitive.
				caseSensitive = ("casesensitive".compareToIgnoreCase(pair.getName())==0);
			}
			
			// Read-only parsing stops here and still reports success.
			if ( readOnly ) break;
			
			int extParam = 10;
			// Reads consecutive pairs until the first missing index, so a gap ends the extras.
			while ( true ) {
				pair = parser.getPair(extParam);
				if ( null == pair ) break;
				
				if ( null == extraParams ) {
					extraParams = new HashMap();
				}
				
				// Keys get native separators and are lowercased first when matching is
				// case-insensitive; a repeated key keeps the last value.
				extraParams.put(caseSensitive?TextUtil.toNativeSeparators(pair.getName()):
					TextUtil.toNativeSeparators(pair.getName().toLowerCase()),
							pair.getValue());
				
				extParam++;
			}

		} while (false);
		return ResultCode.MRET_SUCCESS;
	}

	@Override
	public boolean isDirty() {
		// Always false, whatever was parsed.
		return false;
	}

	/*
	 * The stored form of a received message (see LongComparisons): the serialized FileInfo fields
	 * carry its state. The hidden flag marks it read, the read-only flag marks it downloaded (set
	 * once a download task took it), and the level holds that task's id.
	 */

	/** Reads the stored message state (the serialized fields). */
	public ResultCode parseMessage(String text) {
		return deserialize(text);
	}

	/** Reads the stored message state that heads a message. */
	public ResultCode parseHeader(String text) {
		return deserialize(text);
	}

	/** Reads the RECEIVE command text stored with the message (see processInput). */
	public ResultCode parseReceiveInfo(String text, boolean readOnly) {
		return processInput(text, readOnly);
	}

	public boolean isRead() {
		return isHidden();
	}

	public void setRead(boolean read) {
		setHidden(read);
	}

	public boolean isDownloaded() {
		return isReadOnly();
	}

	/** The id of the download task of the message. */
	public int getTaskId() {
		return getLevel();
	}

}
