/*
 * Parses a reply that carries integer codes in LIST, along with the common result, code and job id
 * fields; each entry is appended to the inherited codes.
 */
package net.zenvalin.android.response;

import app.archive.ResultCode;
import app.archive.TextUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class IntListResponse extends   net.zenvalin.response.CodeListResponse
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
				result=jobj.optString("RESULT","");
				resCode=jobj.optInt( "RESCODE", ResultCode.MRET_ERR_FAIL.getCode() );
				jobId=jobj.optInt( "JOBID", 0);
				JSONArray jArr=jobj.optJSONArray("LIST");
				if (jArr!=null)
				{
					for (int index=0; index<jArr.length(); index++)
					{
						// A non-integer entry is stored as the no-exist code rather than skipped,
						// so position i of codes still matches entry i of LIST.
						codes.add( jArr.optInt(index,ResultCode.MRET_ERR_NO_EXIST.getCode()) );
					}
				}
				accepted=true;
			}
		}
		catch (Exception err) {err.printStackTrace();}
		return accepted;		
	}

}
