/*
 * Describes one device: devName, dispName, devType, devId, several on/off flags, two version
 * codes, desc, dormantTimeSec and upId. toJson serialises these as a standalone JSON object.
 * Unlike the response classes, it extends NameFilter directly and carries no result fields.
 * DeviceListResponse embeds these objects in its LIST array.
 */
package net.zenvalin.response;

import app.archive.TextUtil;

public abstract class DeviceInfo
	extends NameFilter
{

	protected boolean messenger = false;
	protected String devName = "";
	protected String dispName = "";
	protected String devType = "";
	protected String devId = "";
	/**
	 * pushSupport and mconnectable start true, and both version codes start at -1. An object whose
	 * fields are never assigned therefore reports "PUSHSUPPORT":"y" and "VERCODE":-1.
	 */
	protected boolean pushSupport = true;
	protected boolean off = false;
	protected boolean mconnectable = true;
	protected int verCode = -1;
	protected int protoVerCode = -1;
	protected String reservedKey = "";
	protected String reservedLabel = "";
	protected String desc = "";
	protected int dormantTimeSec = 0;
	protected String upId = "";

	public String getUpId()
	{
		return upId;
	}


	public int getDormantTimeSec()
	{
		return dormantTimeSec;
	}


	public void setDevName(String devName)
	{
		this.devName = TextUtil.nonNullOrDefault(devName, "", false);
	}

	public int getProtoVerCode() {return protoVerCode;}

	public void setDispName(String dispName)
	{
		this.dispName = TextUtil.nonNullOrDefault(dispName, "", false);
	}

	public void setDevType(String devType)
	{
		this.devType = TextUtil.nonNullOrDefault(devType, "", false);
	}



	public boolean isMconnectable()
	{
		return mconnectable;
	}

	/**
	 * Booleans are emitted as the quoted strings "y" or "n", not JSON true/false. dormantTimeSec
	 * and both version codes are bare numbers. reservedKey and reservedLabel are not written. UPID
	 * is the last key and has no trailing separator.
	 */
	public String toJson()
	{
		StringBuilder b = new StringBuilder();
		b.append("{");
		b.append("\"DEVNAME\":\"").append(TextUtil.escapeJsonString(devName)).append("\", ");
		b.append("\"DISPNAME\":\"").append(TextUtil.escapeJsonString(dispName)).append("\", ");
		b.append("\"DEVTYPE\":\"").append(TextUtil.escapeJsonString(devType)).append("\", ");
		b.append("\"DEVID\":\"").append(TextUtil.escapeJsonString(devId)).append("\", ");
		b.append("\"MESSENGER\":\"").append(messenger ? "y" : "n").append("\", ");
		b.append("\"PUSHSUPPORT\":\"").append(pushSupport ? "y" : "n").append("\", ");
		b.append("\"OFF\":\"").append(off ? "y" : "n").append("\", ");
		b.append("\"MCONNECTABLE\":\"").append(mconnectable ? "y" : "n").append("\", ");
		b.append("\"DESC\":\"").append(TextUtil.escapeJsonString(desc)).append("\", ");
		b.append("\"DORMANTTIMEINSEC\":").append(String.valueOf(dormantTimeSec)).append(", ");
		b.append("\"VERCODE\":").append(String.valueOf(verCode)).append(", ");
		b.append("\"PROTOVERCODE\":").append(String.valueOf(protoVerCode)).append(", ");
		b.append("\"UPID\":\"").append(TextUtil.escapeJsonString(upId)).append("\"");
		b.append("}");
		return b.toString();
	}

	public void setDevId(String devId)
	{
		// devId is the only setter in this class that passes true as the third argument to
		// TextUtil.nonNullOrDefault; the setters for devName, dispName and devType pass false.
		this.devId = TextUtil.nonNullOrDefault(devId, "", true);
	}

	public String getDevName()
	{
		return devName;
	}

	public String getDispName()
	{
		return dispName;
	}

	public String getDevType()
	{
		return devType;
	}

	public String getDevId()
	{
		return devId;
	}

	public String getDesc()
	{
		return desc;
	}

	public boolean isMessenger() {
		return messenger;
	}

	public boolean isPushSupport() {
		return pushSupport;
	}

	public boolean isOff() {
		return off;
	}

}
