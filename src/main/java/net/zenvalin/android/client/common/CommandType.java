/*
 * Command types, each with the text it has on the wire; fromWireName maps a header back and gives
 * NONE for null or unknown names, and NONE's own wire name is empty.
 */
package net.zenvalin.android.client.common;

public enum CommandType {
	GET("get"), PUT("put"), MV("mv"), CP("cp"), MKFILE("mkfile"), 
	SENDFILE("sendfile"), DEVSEND("devsend"), DEVRECV("devrecv"), NONE("");
	
	private CommandType(String name) {
		wireName = name;
	}
	public String getWireName() { return wireName; }
	String wireName = "";
	
	public static CommandType fromWireName(String name) {
		
		if (name == null) {
			return CommandType.NONE;
		}
		for (CommandType t : CommandType.values()) {
			if (t.wireName.equals(name)) {
				return t;
			}
		}
		return CommandType.NONE;
	}
}
