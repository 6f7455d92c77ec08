/*
 * Parses a device list reply: the common result fields, then each LIST entry through
 * DeviceInfoResponse.parseJsonObject, appending the parsed devices to the inherited devices list.
 */
package net.zenvalin.android.response;

import app.archive.ResultCode;
import app.archive.TextUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DeviceListResponse extends net.zenvalin.response.DeviceListResponse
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
				// A missing or non-array LIST leaves devices untouched and the reply is still
				// accepted. Non-object entries reach parseJsonObject as null and are skipped:
				// [obj, "x", obj] adds two devices. The list is not cleared here, so a second
				// parse appends again.
				JSONArray jArr=jobj.optJSONArray("LIST");
				if (jArr!=null)
				{
					DeviceInfoResponse devInfo=null;
					for (int index=0; index<jArr.length(); index++)
					{
						// An instance that failed to parse is reused for the next entry
						if (devInfo==null) devInfo=new DeviceInfoResponse();
						if (devInfo.parseJsonObject(jArr.optJSONObject(index)))
						{
							devices.add(devInfo);
							devInfo=null;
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
