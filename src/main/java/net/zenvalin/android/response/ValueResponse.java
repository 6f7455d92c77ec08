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

	/** The seed, key or id the reply carries in STRV. */
	public String getValue() {return getStrValue();}

	/** The seed a getseed reply carries in STRV. */
	public String getAccessKey() {return getStrValue();}

	/** Parses a reply as accepts does. */
	public boolean parse(String jsonString) {return accepts(jsonString);}

	/** RESCODE of the reply. */
	public int getErrorCode() {return getResCode();}

	/** RESCODE of the reply. */
	public int getStatusCode() {return getResCode();}

	/** id of a message stored by the file server (STRV). */
	public String getMessageId() {return getStrValue();}

	/** number of new messages the file server stored (INTV). */
	public int getNewCount() {return getIntValue();}

}
