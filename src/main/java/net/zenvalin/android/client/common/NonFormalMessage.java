/*
 * Plain text message. processInput keeps the input as its text, ignores readOnly and always
 * reports success; a null input leaves the previous text.
 */
package net.zenvalin.android.client.common;

import app.archive.ResultCode;

/**
 * <p>
 * a general text message. 
 * </p> 
 */
public class NonFormalMessage extends FileInfo {
	private String text = "";
	
	public NonFormalMessage() {
		setStatus(MsgType.NonFormalMsg);
	}

	@Override
	public ResultCode processInput(String input, boolean readOnly) {
		do {
			if ( null != input ) {
				text = input;
			}
		} while (false);
		return ResultCode.MRET_SUCCESS;
	}
}
