package net.zenvalin.android.response;

public class ByteArrayValue extends ValueResponse
{
	/**
	 * The same array is stored and returned, so callers share it.
	 */
	byte[] payload=null;
	
	public void setPayload(byte[] payload)
	{
		this.payload=payload;
	}
	
	public byte[] getPayload()
	{
		return payload;
	}


	/** the received bytes (same as getPayload) */
	public byte[] getData()
	{
		return getPayload();
	}

	/** the received bytes (same as getPayload) */
	public byte[] getBytes()
	{
		return getPayload();
	}

}
