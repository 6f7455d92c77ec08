/*
 * Parses a file metadata reply from JSON into the inherited live-file fields: name, times,
 * compression, size and the live-encoding bitrates.
 */
package net.zenvalin.android.response;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.response.LiveFileMetaResponse;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FileInfoResponse extends LiveFileMetaResponse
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
                resCode=jobj.optInt( "RESCODE",  ResultCode.MRET_ERR_FAIL.getCode() );
                jobId=jobj.optInt( "JOBID", 0);
                name=jobj.optString("NAME","");
                ctime=jobj.optString("CTIME","");
                mtime=jobj.optString("MTIME","");
				// COMPRESS and LIVEENCODE are true only for "y" in either case; a missing key
				// reads as "" and so as false.
				compress=(jobj.optString("COMPRESS").compareToIgnoreCase("y")==0);
				// SIZE goes through text, so a JSON number or quoted digits both work:
				// "3000000000" gives 3000000000, while "abc" or an empty value gives 0.
				try {size=Long.parseLong(jobj.optString("SIZE","0"));}
				catch (Exception numberErr) { size=0; }
				live=(jobj.optString("LIVEENCODE").compareToIgnoreCase("y")==0);
				// Bitrates that are missing or not numeric read as 0.
				videoBitrate=jobj.optInt("ENCVIDEOBITRATE");
				audioBitrate=jobj.optInt("ENCAUDIOBITRATE");
				encTotalBitrate=jobj.optInt("ENCTOTALBITRATE");
				orgTotalBitrate=jobj.optInt("ORGTOTALBITRATE");
				accepted=true;
			}
		}
		catch (Exception err) {err.printStackTrace();}
		return accepted;		
	}		
}
