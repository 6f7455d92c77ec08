/*
 * Three transfer task kinds: FILETASK, NEARFILESENDTASK and NEARFILERECVTASK.
 */
package net.zenvalin.android.client.common;

public enum TransferType
{
	FILETASK,
	NEARFILESENDTASK,
	NEARFILERECVTASK
}
