package net.zenvalin.android.client.view;

/**
 * Which buttons of the explorer's tool bars show. The explorer fills a fresh object with every
 * button shown and lets the screen clear what it does not offer (applyItemFlags).
 */
public class ConfirmListener
{
	public boolean newFolderEnabled = true;
	public boolean copyEnabled = true;
	public boolean cutEnabled = true;
	public boolean deleteEnabled = true;
	public boolean pasteEnabled = true;
	public boolean compressEnabled = true;
	public boolean renameEnabled = true;
	public boolean downloadEnabled = true;
	public boolean uploadEnabled = true;
	public boolean selectEnabled = true;
	public boolean shareEnabled = true;
	public boolean sendEnabled = true;
	public boolean playEnabled = true;
	public boolean menuEnabled = true;
	public boolean searchEnabled = true;
	public boolean sortEnabled = true;
	public boolean bookmarkEnabled = true;
	public boolean backEnabled = true;
	public boolean homeEnabled = true;
	public boolean charsetEnabled = true;
	public boolean imageEnabled = true;
	public boolean audioEnabled = true;
	public boolean videoEnabled = true;
	public boolean refreshEnabled = true;
	public boolean hiddenFilesEnabled = true;
	public boolean copyToEnabled = true;
}
