/*
 * Turns pages of a remote directory listing into queued download records for one task. For a move
 * command, rows are buffered across pages, in memory or in a temp file, and saved only when the
 * last page arrives. Other commands save each file entry at once. Entries before a resume point
 * named in owner.existingNames are skipped, and so are relative paths that are absolute or contain
 * "..". clearPending drops the buffer and the temp file.
 */
package net.zenvalin.android.clnt.transfer;

import app.archive.ResultCode;
import app.archive.TextUtil;
import java.io.File;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.Connector;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.TextFileReader;
import net.zenvalin.android.client.common.TextFileWriter;
import net.zenvalin.android.response.DirectoryListResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.response.NameFilter;
import net.zenvalin.store.FileType;
import net.zenvalin.store.MessageInfo;

class SyncTask implements ResultListener
{
	/**
	 * Set once a name from existingNames is seen and never reset, so entries on later pages are no
	 * longer skipped.
	 */
	boolean matched=false;
	/**
	 * Row buffer kept across pages for move listings under 5000 entries, or when the temp file
	 * cannot be opened.
	 */
	List<String> pendingLines=new LinkedList<String>();
	String remoteBase="";
	int taskId=0;
	String destPrefix="";
	String localBase="";
	SyncTask(ExtractTaskAction owner
			,FileTransferChannel channel
			,Connector connection
			,String destPrefix
			,String localDir
			,String remoteDir
			,int taskId
	)
	{
		this.owner=owner;
		this.taskId=taskId;
		this.remoteBase=TextUtil.nonNullOrDefault(remoteDir,"",true);
		// One trailing separator is removed so remoteBase.length()+1 is the offset just past the
		// joining separator. For example, "/data/" becomes "/data" (length 5), and offset 6 in
		// "/data/a/b.txt" starts at "a".
		if (this.remoteBase.endsWith(File.separator)) this.remoteBase=this.remoteBase.substring(0,this.remoteBase.length()-1);
		this.destPrefix=TextUtil.nonNullOrDefault(destPrefix,"",true);
		this.localBase=TextUtil.nonNullOrDefault(localDir,"",true);
		if (this.localBase.endsWith(File.separator)) this.localBase=this.localBase.substring(0,this.localBase.length()-1);
	}
	@Override
	public ResultCode onResult(NameFilter rPair)
	{
		// When non-empty, base, taken from localBase, is put in front of each relative path.
		String base=TextUtil.baseName(localBase);
		// One MessageInfo is reused for every entry, so each path that queues it sets every field
		// before saveInfo.
		MessageInfo download=DownloadManager.getInstance().newInfo();
		if (rPair instanceof DirectoryListResponse)
		{
			DirectoryListResponse listResp=(DirectoryListResponse)rPair;
			// Pending pages are handled like successful ones, since the listing can arrive in
			// several pages.
			if ((ResultCode.MRET_SUCCESS.getCode()==listResp.getStatus())
					||
					(ResultCode.MRET_PENDING.getCode()==listResp.getStatus())
					)
			{
				if (this.taskId>0)
				{
					TextFileWriter pendingListWriter=null;
					TextFileReader pendingListReader=null;
					// This local hides the field. Whether it and pendingListWriter are null
					// chooses between saving now and buffering.
					List<String> pendingLines=null;
					try
					{
						File pendingList=null;
						// small listings are kept in memory, large ones are spooled to a file until the last page arrives
						if (CommandType.MV==owner.commandType)
						{
							// Listings with a total of 5000 or more go to the temp file. Non-move
							// commands leave both buffers null.
							if (5000>listResp.getTotalCount()) {
								pendingLines=this.pendingLines;
							} else {
								pendingList=AppPrefs.getInstance().getTmpFileListFile(taskId);
								pendingListWriter=new TextFileWriter();
								// The second argument is true for pages past offset 0. If open
								// fails, rows fall back to the in-memory buffer.
								if (ResultCode.MRET_SUCCESS != pendingListWriter.open(pendingList, (listResp.getOffset()>0)))
								{
									pendingLines=this.pendingLines;
									pendingListWriter.close();
									pendingListWriter=null;
								}
							}
						}
						for (FileEntryResponse anItem:(List<FileEntryResponse>)listResp.getEntries())
						{
							// Only plain file entries are queued.
							if (FileType.TYPE_FILE==anItem.getState())
							{
								String fullPath=listResp.getPath()+(File.separator)+anItem.getName();
								// skip entries up to and including a resume point
								synchronized(owner.taskLock) {
									// Names are lowercased first when caseInsensitive. With an
									// empty existingNames nothing is skipped; otherwise every
									// entry before the first match is skipped, along with the
									// match itself.
									if (owner.existingNames.contains((owner.caseInsensitive)?fullPath.toLowerCase():fullPath) )
									{	matched=true;
										continue;
									} else if (!matched&&!owner.existingNames.isEmpty()) continue;
								}
								// Paths that would leave the base are dropped before an index is
								// allocated.
								if (leavesBase(TextUtil.substringFrom(fullPath, this.remoteBase.length() + 1))) continue;
								int num1=DownloadManager.getInstance().allocateLongIndex(this.taskId);
								// A non-positive index means nothing is stored for this entry. A
								// positive one becomes the record's page count.
								if (num1>0)
								{
									download.setPath(fullPath);
									// cancelAll is read once per entry. If set, the record gets
									// MRET_ERR_CANCELED and an empty label.
									boolean cancelAll=owner.cancelAll;
									String relativePath=TextUtil.substringFrom(fullPath, this.remoteBase.length() + 1);
									if ((pendingListWriter==null)&&(pendingLines==null))
									{
										if (!base.isEmpty())
										{
											relativePath=base+File.separator+relativePath;
										}
										download.setName(relativePath);
										download.setFirstPacked(anItem.getDeadline());
										download.setStatus((cancelAll)?ResultCode.MRET_ERR_CANCELED:ResultCode.MRET_PENDING);
										download.setPageCount(num1);
										download.setSecondPacked(0L);
										download.setReady(false);
										download.setLabel((cancelAll)?"":TextUtil.formatCalendar((Calendar)null));
										DownloadManager.getInstance().saveInfo((short)this.taskId, download, false);
									} else {
										// Row layout is index, deadline, cancel flag, full path,
										// relative path. For example: 12, 300, 0, /data/a.txt,
										// a.txt. The relative path comes last, so the later split
										// with limit 5 keeps it whole.
										String recordRow=	String.valueOf(num1)+"\t"
												+String.valueOf(anItem.getDeadline())+"\t"
												+((cancelAll)?"1":"0")+"\t"
												+fullPath+"\t"
												+((base.isEmpty())?relativePath:(base+File.separator+relativePath));
										if (pendingLines!=null){pendingLines.add(recordRow);}
										else if (pendingListWriter!=null)
										{
											pendingListWriter.write(recordRow.concat("\n"));
										}
									}
								}
							}
						}	//next anItem
						// The last page is found when offset plus count reaches totalCount, e.g.
						// 4000 + 1000 >= 5000. Only then are buffered rows turned into records.
						if ((CommandType.MV==owner.commandType)&&(listResp.getOffset()>=0)&&(listResp.getOffset()+listResp.getCount()>=listResp.getTotalCount()))
						{
							if (pendingLines!=null)
							{
								for (String aRow:pendingLines)
								{
									if (aRow!=null)
									{
										try
										{
											String[] rec1=aRow.split("\t", 5);
											// Rows with fewer than five fields, or whose relative
											// path leaves the base, are skipped. A parse error is
											// printed and the loop moves on to the next row.
											if ((rec1!=null)&&(rec1.length>4)&&!leavesBase(rec1[4]))
											{
												int anId=Integer.parseInt(rec1[0]);
												long aSize=Long.parseLong(rec1[1]);
												int cAll=1;
												// Any flag other than 1 counts as not canceled.
												if (1==Integer.parseInt(rec1[2])){cAll=1;} else {cAll=0;}
												String aFullPath=rec1[3];
												String aRelPath=rec1[4];
												download.setFirstPacked(aSize);
												download.setPath(aFullPath);
												download.setName(aRelPath);
												download.setStatus((cAll!=0)?ResultCode.MRET_ERR_CANCELED:ResultCode.MRET_PENDING);
												download.setPageCount(anId);
												download.setSecondPacked(0L);
												download.setReady(false);
												download.setLabel((cAll!=0)?"":TextUtil.formatCalendar((Calendar)null));
												DownloadManager.getInstance().saveInfo((short) taskId, download, false);
											}
										} catch (Exception e) {e.printStackTrace();}
									}
								}
								// Emptying the field-level buffer keeps its rows from being saved
								// again by a later listing.
								pendingLines.clear();
							} else {
								if (pendingListWriter != null) {
									// The writer is closed before the same file is reopened for
									// reading.
									pendingListWriter.close();
									pendingListWriter = null;
								}
								pendingList=AppPrefs.getInstance().getTmpFileListFile(taskId);
								pendingListReader=new TextFileReader();
								if (ResultCode.MRET_SUCCESS == pendingListReader.open(pendingList))
								{
									String aRow="";
									while ((aRow=pendingListReader.readLine())!=null) {
										try
										{
											String[] rec1=aRow.split("\t", 5);
											if ((rec1!=null)&&(rec1.length>4)&&!leavesBase(rec1[4]))
											{
												int anId=Integer.parseInt(rec1[0]);
												long aSize=Long.parseLong(rec1[1]);
												int cAll=1;
												if (1==Integer.parseInt(rec1[2])){cAll=1;} else {cAll=0;}
												String aFullPath=rec1[3];
												String aRelPath=rec1[4];
												download.setFirstPacked(aSize);
												download.setPath(aFullPath);
												download.setName(aRelPath);
												download.setStatus((cAll!=0)?ResultCode.MRET_ERR_CANCELED:ResultCode.MRET_PENDING);
												download.setPageCount(anId);
												download.setSecondPacked(0L);
												download.setReady(false);
												download.setLabel((cAll!=0)?"":TextUtil.formatCalendar((Calendar)null));
												DownloadManager.getInstance().saveInfo((short) taskId, download, false);
											}
										} catch (Exception e) {e.printStackTrace();}
									}
									// The temp file is deleted only after it has been read; if it
									// cannot be opened, it stays.
									pendingList.delete();
								}
								pendingListReader.close();
								pendingListReader = null;
							}
						}
					}
					finally
					{
						// Closes a writer or reader still open when an exception leaves the try
						// block.
						if (pendingListWriter!=null) pendingListWriter.close();
						if (pendingListReader!=null) pendingListReader.close();
					}
				}	//endif exists taskId
			}	//end if successful
		}	//end if list response
		return ResultCode.MRET_SUCCESS;
	}
	final ExtractTaskAction owner;
	private static boolean leavesBase(String relPath)
	{
		// Returns true when File sees the path as absolute or when any segment, split on slash or
		// backslash, is "..". For example, "a/../x" gives true, "a/b..c" gives false, and null
		// gives false.
		if (relPath==null) return false;
		if (new File(relPath).isAbsolute()) return true;
		for (String part:relPath.split("[/\\\\]"))
		{
			if ("..".equals(part)) return true;
		}
		return false;
	}
	void clearPending()
	{
		// Any exception is swallowed, so callers can clear without handling failures.
		try
		{
			this.pendingLines.clear(); AppPrefs.getInstance().getTmpFileListFile(this.taskId).delete();
		} catch (Exception e) {}
	}
}
