/*
 * Parses a status reply from a JSON text into the inherited login-status fields: result and code,
 * urgent message, post action, lock settings, message count, versions, display name and picture.
 * accepts must run first; getCode and the readers below only return what it stored, and the
 * protocol version is served under several names.
 */
package net.zenvalin.android.response;

import java.io.Serializable;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.response.LoginStatusResponse;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AppStatusResponse extends  LoginStatusResponse implements Serializable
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
				result=jobj.optString( "RESULT","");
				resCode=jobj.optInt( "RESCODE", ResultCode.MRET_ERR_FAIL.getCode() );
				jobId=jobj.optInt( "JOBID", 0);
				urgentMsgId=jobj.optString( "URGENTMSGID", "");
				urgentMsgUrl=jobj.optString("URGENTMSGURL","");
				postAction=jobj.optString("POSTACTION","");
				// LOCKCHKTIMEINSEC reads as -1 when absent, so a missing lock-check time stays
				// distinct from a sent 0.
				lockCheckTimeSec=jobj.optInt("LOCKCHKTIMEINSEC",-1);
				lockKey=jobj.optString("LOCKKEY","");
				devMsgCount=jobj.optInt("DEVMSGCNT",0);
				versionCode=jobj.optInt("VERSIONCODE",0);
				protocolVersion=jobj.optInt("PROTOVER",0);
                dispName=jobj.optString("DISPNAME","");
                picUrl=jobj.optString("PICURL","");
                picDate=jobj.optString("PICDATE","");

				accepted=true;
			}
		}
		catch (Exception err) {err.printStackTrace();}
		// False when the text is not a JSON object or the tokenizer throws; the exception is
		// printed rather than passed to the caller.
		return accepted;
	}
	
	/** RESCODE of the reply. */
	public int getCode()
	{
		return getResCode();
	}

	/*
	 * A device's login reply carries the protocol version the device speaks (PROTOVER), which the
	 * caller keeps with the session it marks in use. Callers read it under the names below.
	 */

	public int getSessionData()
	{
		return getProtocolVersion();
	}

	public int getSessionNo()
	{
		return getProtocolVersion();
	}

	public int getToken()
	{
		return getProtocolVersion();
	}

	public int getAppStatus()
	{
		return getProtocolVersion();
	}

	public int getSessionKey()
	{
		return getProtocolVersion();
	}

	public int getSessionToken()
	{
		return getProtocolVersion();
	}

	public int getValue()
	{
		return getProtocolVersion();
	}

}
