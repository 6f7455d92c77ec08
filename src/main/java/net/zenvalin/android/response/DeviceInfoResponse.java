/*
 * Turns one device entry, a JSON object, into the inherited device fields. parseJsonObject does
 * the field mapping and is shared: accepts calls it after tokenizing a whole reply, and
 * DeviceListResponse calls it once per list entry.
 */
package net.zenvalin.android.response;

import app.archive.TextUtil;
import net.zenvalin.response.DeviceInfo;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DeviceInfoResponse extends DeviceInfo
{	
	public boolean parseJsonObject(JSONObject jobj)
	{
		boolean ret=false;
		if (jobj!=null)
		{
			try
			{
                devName=jobj.optString("DEVNAME","");
                dispName=jobj.optString("DISPNAME","");
                devType=jobj.optString("DEVTYPE","");
                devId=jobj.optString("DEVID","");
                desc=jobj.optString("DESC","");
				// A flag is true only for "y" or "Y"; any other text, such as "yes", gives false.
				// MCONNECTABLE alone defaults to "y", so a missing key reads as true while the
				// other three read as false.
				messenger="y".compareToIgnoreCase(jobj.optString("MESSENGER","n")) == 0;
				pushSupport="y".compareToIgnoreCase(jobj.optString("PUSHSUPPORT","n")) == 0;
				off="y".compareToIgnoreCase(jobj.optString("OFF","n")) == 0;
				mconnectable="y".compareToIgnoreCase(jobj.optString("MCONNECTABLE","y")) == 0;
                dormantTimeSec=jobj.optInt("DORMANTTIMEINSEC",0);
                // Missing version codes become -1.
                verCode=jobj.optInt("VERCODE",-1);
                protoVerCode=jobj.optInt("PROTOVERCODE",-1);
                upId=jobj.optString("UPID","");
				ret=true;
			}
			catch (Exception err) { err.printStackTrace(); }
		}
		return ret;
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
				accepted=parseJsonObject(jobj) ;
		    }
		}
		catch (Exception err) {err.printStackTrace();}
		return accepted;		
	}
	

	
}
