/*
 * Parses an account reply from a JSON text into the inherited auth fields: result, code, job id,
 * account id, auth key and display name. accepts fills them and reports whether the text was a
 * JSON object; getAccountInfo then reads back the account id.
 */
package net.zenvalin.android.response;

import java.io.Serializable;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.response.AuthResponse;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AccountInfoResponse extends  AuthResponse implements Serializable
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
                // Missing keys fall back to empty text, RESCODE to the failure code and JOBID to
                // 0, so a bare {} is still accepted.
                result=jobj.optString("RESULT","");
                resCode=jobj.optInt( "RESCODE", ResultCode.MRET_ERR_FAIL.getCode() );
                jobId=jobj.optInt( "JOBID", 0);
                upId=jobj.optString("UPID");
                authKey=jobj.optString("AUTHKEY");
                dispName=jobj.optString("DISPNAME");
				accepted=true;
			}
		}
		catch (Exception err) {err.printStackTrace();}
		return accepted;		
	}


	/** UPID: the account id of the device the getupid request named. */
	public String getAccountInfo()
	{
		return getUpId();
	}

}
