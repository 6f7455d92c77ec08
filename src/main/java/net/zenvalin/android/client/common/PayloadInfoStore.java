/*
 * One shared cache that maps each PeanutType key to a string read from the PRODUCTPAYLOADINFO
 * preferences. setContext must be given a non-null context before loadPayloadInfo can fill the
 * cache.
 */
package net.zenvalin.android.client.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Hashtable;

public class PayloadInfoStore
{
	static PayloadInfoStore instance = new PayloadInfoStore();
	private Context context = null;
	private Hashtable payloadCache = new Hashtable();

	
	private PayloadInfoStore()
	{
		 
	}
	
	public static PayloadInfoStore getInstance() { return instance; }

	/**
	 * keeps the context unless it is null; always returns true
	 */
	public boolean setContext(Context ref) { if (ref != null) context = ref; return true; }

	/**
	 * Without a context, returns false and leaves the cache as it was. Otherwise it replaces the
	 * cache with one entry per PeanutType, using "" for keys missing from the preferences.
	 */
	public boolean loadPayloadInfo() {
		
		boolean bret = false;
		
		if (context != null)
		{
			SharedPreferences prefs = context.getSharedPreferences("PRODUCTPAYLOADINFO", Context.MODE_PRIVATE);
			
			// reset all cached values and store all available preferences
			payloadCache.clear();
			
			for (PeanutType productType : PeanutType.values())
			{
				payloadCache.put(productType.getKey(), prefs.getString(productType.getKey(), ""));
			}
			
			bret = true;
		}

		return bret;
		
	}

	
}
