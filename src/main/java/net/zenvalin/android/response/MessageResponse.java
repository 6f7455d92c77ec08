package net.zenvalin.android.response;

import app.archive.ResultCode;
import app.archive.TextUtil;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MessageResponse extends net.zenvalin.response.MessageResponse
{
	@Override public boolean accepts(String jsonString)
	{
		boolean accepted=false;
		jsonString= TextUtil.nonNullOrDefault(jsonString,"",false);
		JSONTokener parser= new JSONTokener(jsonString);
		try
		{
			Object json=parser.nextValue();
			if ((json!=null)&&(json instanceof JSONObject))
			{
				JSONObject jobj=(JSONObject) json;
				accepted=parseJsonObject(jobj) ;
		    }
		}
		catch (Exception err) {err.printStackTrace();}
		return accepted;		
	}
	
	/**
	 * Public so a caller holding an already parsed object can fill a message. Null input, or a
	 * thrown error, returns false.
	 */
	public boolean parseJsonObject(JSONObject jobj)
	{
		boolean ret=false;
		if (jobj!=null)
		{
			try
			{
                result=jobj.optString("RESULT","");
                resCode=jobj.optInt( "RESCODE",  ResultCode.MRET_ERR_FAIL.getCode() );
                jobId=jobj.optInt( "JOBID", 0);
				try
				{
					// MSGID is trimmed and read as a long, so " 42 " gives 42. An absent or
					// non-numeric id becomes 0.
					msgId = Long.parseLong(jobj.optString("MSGID","").trim());
				}
				catch (Exception numberErr) 
				{
					msgId=0; 
				}
				msg=jobj.optString("MSG","");
				senderId=jobj.optString("SENDERID","");
				senderDispName=jobj.optString("SENDERDISPNM","");
				regTime=jobj.optString("REGTIME","");
				ret=true;
			}
			catch (Exception err) { err.printStackTrace(); }
		}
		return ret;
	}	


	/** RESCODE of the reply. */
	public int getErrorCode()
	{
		return getResCode();
	}

	/** MSGID as text, the id the message is stored under. */
	public String getMsgId()
	{
		return String.valueOf(msgId);
	}

	/** SENDERID: who sent the message. */
	public String getPrefix()
	{
		return getSenderId();
	}

	/** SENDERDISPNM: the sender's display name. */
	public String getDataLen()
	{
		return getSenderDispName();
	}

	/** MSG: the message text, still encrypted as it came from the server. */
	public String getMessage()
	{
		return getMsg();
	}

}
