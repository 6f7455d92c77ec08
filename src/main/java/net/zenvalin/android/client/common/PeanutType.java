/*
 * Lists the peanut packs, each with a label string resource, a peanut count and a product key used
 * for lookups by fromKey and PayloadInfoStore.
 */
package net.zenvalin.android.client.common;

import net.zenvalin.android.clnt.R;

/**
 * peanut packs: label resource, peanut count and product key
 *
 */
public enum PeanutType {
	PEANUT_2(R.string.peanut_2, 2, "peanut_2"),
	PEANUT_3(R.string.peanut_3, 3, "peanut_3"),
	PEANUT_5(R.string.peanut_5, 5, "peanut_5"),
	PEANUT_7(R.string.peanut_7, 7, "peanut_7"),
	PEANUT_10(R.string.peanut_10, 10, "peanut_10");

	PeanutType(int buttonLabelResId, int peanuts, String code) { 
		resId = buttonLabelResId;
		count = peanuts;
		// A null code becomes an empty key, so getKey never returns null.
		if (code != null)
			key = code;
		else
			key = "";
	}
	
	/**
	 * Returns the first pack whose key matches ignoring case, e.g. "PEANUT_5" gives PEANUT_5; a
	 * null code or no match gives null.
	 */
	public static PeanutType fromKey(String code) {
		// case-insensitive match on the key
		if (null != code) {
			for (PeanutType p : PeanutType.values())
				if (p.getKey().compareToIgnoreCase(code) == 0) return p;
		}
		
		return null;
	}

	public int getResId() { return resId; }
	public int getPeanutCount() { return count; }
	public String getKey() { return key; }
	
	int resId = 0; int count = 0; String key = "";

}
