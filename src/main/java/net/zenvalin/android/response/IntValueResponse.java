/*
 * Holds a value reply, with an integer in INTV and text in STRV, plus enabled, locked and visible
 * flags and since and until times. accepts fills only the reply fields; the five extra fields
 * change only through their setters and start as false or 0.
 */
package net.zenvalin.android.response;

import java.io.Serializable;

import app.archive.ResultCode;
import app.archive.TextUtil;
import org.json.JSONObject;
import org.json.JSONTokener;

public class IntValueResponse extends ValueResponse implements Serializable
{
	/**
	 * accepts never touches these five fields; they keep these defaults until a setter runs.
	 */
	boolean enabled=false;
	boolean locked=false;
	long sinceTime=0;
	long untilTime=0;
	boolean visible=false;
	
	public boolean getLocked()
	{
		return locked;
	}

	public long getUntilTime()
	{
		return untilTime;
	}

	public void setSinceTime(long sinceTime)
	{
		this.sinceTime=sinceTime;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled=enabled;
	}

	public boolean getEnabled()
	{
		return enabled;
	}
	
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
                resCode=jobj.optInt( "RESCODE", ResultCode.MRET_ERR_FAIL.getCode());
                jobId=jobj.optInt( "JOBID", 0);
                // A missing or non-numeric INTV reads as 0 and a missing STRV as empty text.
                intValue=jobj.optInt("INTV",0);
                strValue=jobj.optString("STRV","");
				accepted=true;
			}
		}
		catch (Exception err) {err.printStackTrace();}
		return accepted;		
	}	

	public long getSinceTime()
	{
		return sinceTime;
	}

	public void setUntilTime(long untilTime)
	{
		this.untilTime=untilTime;
	}

	public void setLocked(boolean locked)
	{
		this.locked=locked;
	}

	public void setVisible(boolean visible)
	{
		this.visible=visible;
	}

	public boolean getVisible()
	{
		return visible;
	}

}
