package net.zenvalin.android.client.common;

/**
 * Called once per child click. path and mime stay null when nothing was resolved, and md5 and
 * filename default to "".
 */
public interface SelectionListener {
	void onSelected(final UserDevListDialog dlg, 
					final String path, 
					final String mime, 
					final String md5, 
					final String filename);
}
