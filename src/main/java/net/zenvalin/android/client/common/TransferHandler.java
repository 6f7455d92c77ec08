/*
 * Declares four operations for an implementation: prepare with a Context, SortOrder and
 * notification flag, processItem for an indexed FileEntryResponse, finish, and getCount.
 */
package net.zenvalin.android.client.common;

import android.content.Context;
import app.archive.ResultCode;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.SortOrder;

public interface TransferHandler
{
	public ResultCode prepare (Context context, SortOrder so, boolean no_notification);
	public ResultCode processItem (int idx, FileEntryResponse item);
	public void finish ();
	public int getCount ();
}
