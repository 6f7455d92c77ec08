/*
 * Parses one file transfer's progress into the inherited status fields: waiting device, status,
 * file counts, byte counts, cancel flag and file name. The input is either a whole JSON reply
 * through accepts or a list entry through parseJsonObject.
 */
package net.zenvalin.android.response;

import app.archive.TextUtil;
import net.zenvalin.response.FileTransferStatus;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TransferProgressResponse extends FileTransferStatus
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
				accepted=parseJsonObject(jobj) ;
		    }
		}
		catch (Exception err) {err.printStackTrace();}
		return accepted;		
	}
	
	public boolean parseJsonObject(JSONObject jobj)
	{
		boolean ret=false;
		if (jobj!=null)
		{
			try
			{
				waitDevId=jobj.optInt("WAITDEVID",0);
				// The int is narrowed to short, keeping the low 16 bits: 70000 becomes 4464.
				status=(short) jobj.optInt("STATUS",0);
                doneFiles=jobj.optInt("DONEFILES",0);
                totalFiles=jobj.optInt("TOTALFILES",0);
				// Byte counts go through text to a long; unparsable text becomes 0.
				try {doneBytes=Long.parseLong(jobj.optString("DONEBYTES","0"));}
				catch (Exception numberErr) { doneBytes=0; }
				try { totalBytes=Long.parseLong(jobj.optString("TOTALBYTES", "0")); }
				catch (Exception numberErr) {totalBytes=0;  }
				cancel=(jobj.optString("CANCEL","n").compareToIgnoreCase("y")==0);
				fileName=jobj.optString("FILE","");
				ret=true;
			}
			catch (Exception err) { err.printStackTrace(); }
		}
		return ret;
	}	
	
}
