package net.zenvalin.android.response;

import java.io.Serializable;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.response.BaseResponse;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Generic reply carrying one int and one string, used as the base of IntValueResponse and
 * ByteArrayValue.
 */
public class ValueResponse extends BaseResponse implements Serializable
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
                // A missing RESCODE reads as the failure code. A missing INTV becomes 0 and a
                // missing STRV becomes empty.
                resCode=jobj.optInt( "RESCODE", ResultCode.MRET_ERR_FAIL.getCode() );
                jobId=jobj.optInt( "JOBID", 0);
                intValue=jobj.optInt("INTV",0);
                strValue=jobj.optString("STRV","");
				accepted=true;
			}
		}
		catch (Exception err) {err.printStackTrace();}
		return accepted;		
	}		
}
