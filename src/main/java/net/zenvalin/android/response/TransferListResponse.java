/*
 * Parses a transfer status reply: result fields, timeout and cancel flags, the largest byte count
 * done, and one TransferProgressResponse per LIST entry appended to the inherited transfers.
 */
package net.zenvalin.android.response;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.response.TransferStatusListResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TransferListResponse extends TransferStatusListResponse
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
				jobId=jobj.optInt("JOBID",0);
				// TIMEOUT and CANCEL are true only for "y" in either case; missing keys default to
				// "n".
				timeout=(jobj.optString("TIMEOUT","n").compareToIgnoreCase("y")==0);
                maxDoneBytes=jobj.optLong("MAXDONEBYTES",0L);
				cancel=(jobj.optString("CANCEL","n").compareToIgnoreCase("y")==0);
				JSONArray jArr=jobj.optJSONArray("LIST");
				if (jArr!=null)
				{
					// One instance is kept until an entry parses; entries that are not JSON
					// objects are skipped, so [obj, 5, obj] adds two transfers. transfers is not
					// cleared here.
					TransferProgressResponse progResp=null;
					for (int index=0; index<jArr.length(); index++)
					{
						// An instance that failed to parse is reused for the next entry
						if (progResp==null) progResp=new TransferProgressResponse();
						if (progResp.parseJsonObject(jArr.optJSONObject(index)))
						{
							transfers.add(progResp);
							progResp=null;
						}
					}
				}
                accepted=true;
			}
		}
		catch (Exception err) {err.printStackTrace();}
		return accepted;	
	}
}
