/*
 * Parses a reply listing ids: the common result fields, then each LIST entry turned into a long
 * and passed to the inherited addId. getErrorCode and getMessageIds read back the code and the
 * collected ids.
 */
package net.zenvalin.android.response;

import app.archive.ResultCode;
import app.archive.TextUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class IdListResponse extends  net.zenvalin.response.IdListResponse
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

				JSONArray jArr=jobj.optJSONArray("LIST");
				if (jArr!=null)
				{
					for (int index=0; index<jArr.length(); index++)
					{
						// Entries that are not numeric ids are skipped
						try { addId(Long.parseLong(jArr.optString(index,"").trim())); }
						catch (Exception ex)
						{
						}
					}
				}
				accepted=true;
			}
		}
		catch (Exception err) {err.printStackTrace();}
		return accepted;		
	}

	/** RESCODE of the reply. */
	public int getErrorCode()
	{
		return getResCode();
	}

	/** LIST: the ids of the waiting messages (Long). */
	public java.util.List getMessageIds()
	{
		return getIdList();
	}

}
