/*
 * Called with the chosen item; MenuDialogItem.invoke returns its result.
 */
package net.zenvalin.android.client.common;

public interface MenuItemCallback
{
	public boolean onSelected(MenuDialogItem item);
}
