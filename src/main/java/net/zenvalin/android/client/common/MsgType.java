package net.zenvalin.android.client.common;

/**
 * <p>
 * Kinds of messages and the class that handles each of them.
 * </p> 
 */
public enum MsgType {
	/** a general text message. */
	NonFormalMsg(0, NonFormalMessage.class),
	
	/** file information. */
	FileMsg(1, FileMessage.class);
	
	public final int code;
	private final Class messageClass;
	
	MsgType(int newCode, Class newClass) {
		code = newCode;
		messageClass = newClass;
	}
	
	/**
	 * Returns the first type with a matching code. Any unknown code maps to NonFormalMsg.
	 */
	public static MsgType fromCode(int codeValue) {
		for ( MsgType aType : MsgType.values() ) {
			if ( aType.code == codeValue ) {
				return aType;
			}
		}
		return NonFormalMsg;
	}
	
	/**
	 * Builds the handler through its no-argument constructor. Any failure gives null.
	 */
	public FileInfo createMessage() {
		if ( null == messageClass ) return null;
		try {
			return (FileInfo)messageClass.newInstance();
		}
		catch (Exception e) {
		}
		return null;
	}
}
