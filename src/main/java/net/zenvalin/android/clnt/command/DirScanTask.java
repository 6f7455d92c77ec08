/*
 * Walks a directory tree by having run list currentPath over and over and pass each batch to
 * handleResponse. handleResponse removes filtered entries from the starting directory, queues
 * subdirectories in pendingDirs and, once a directory's announced entry count is reached, moves
 * currentPath to the next queued path. run, handleResponse and the archive callbacks share
 * currentPath, processedCount, finished and result, so batches must reach handleResponse in the
 * order run produces them. Every response except the last one of the whole walk is relabelled
 * MRET_PENDING before it goes to the superclass handler. The walk stops when that handler returns
 * anything but success or when an error code arrives, and configureFilter must be called before
 * run for filtering or hidden-file skipping to apply.
 */
package net.zenvalin.android.clnt.command;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import app.archive.ArchiveType;
import app.archive.ArchiveUtils;
import app.archive.FileInfo;
import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import app.archive.TransferListener;
import net.zenvalin.android.client.common.FileInfoDatabaseManager;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.android.response.DirectoryListResponse;
import net.zenvalin.store.FileType;
import net.zenvalin.store.KeyValueEntry;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;
import net.zenvalin.response.FileEntryResponse;

/**
 * Lists a local directory tree, or the entries inside an archive, breadth-first. Each listing is
 * passed through handleResponse in batches. The class is also the TransferListener for ArchiveUtils,
 * so cancellation can stop an archive walk.
 */
public class DirScanTask extends CancellableRequest implements TransferListener
{

	private String lastRoot = "";
	/**
	 * Directory being listed now; handleResponse replaces it with the next queued path, and with
	 * null once the queue is empty.
	 */
	private String currentPath = "";
	/**
	 * Raw entries of currentPath already handed to handleResponse, counted before filtering; it
	 * becomes each new batch's start offset and is reset to 0 when the next directory is chosen.
	 */
	private int processedCount = 0;
	private int batchSize = 0;
	
	/**
	 * Ends the do-while in run; only handleResponse changes it.
	 */
	boolean finished = false;
	private ArrayDeque pendingDirs = new ArrayDeque(); //pending directory queue

	/**
	 * Last code recorded by the archive callbacks; run copies it into the response when
	 * listEntries returns null.
	 */
	private ResultCode result = ResultCode.MRET_SUCCESS;

	/**
	 * Names matched exactly against entries of the starting directory; null turns filtering off.
	 */
	private Set filter = null;
	private boolean includeFilter = true;
	private boolean skipHidden = false;
	private String archiveName = null;

	public DirScanTask(String rootPath)
	{				
		currentPath = TextUtil.nonNullOrDefault(rootPath, "", true);
		processedCount = 0;
		batchSize = 300;
	}
	
	/**
	 * Handles one batch. A successful batch is filtered, its subdirectories are queued and its
	 * unfiltered size is added to processedCount; an error code ends the walk; a null or already
	 * pending response is only forwarded. Example with 450 entries sent as 200, 200 and 50:
	 * processedCount becomes 200 and then 400, both below totalCnt, so those batches go out as
	 * pending; it then reaches 450, which equals totalCnt, and the next queued directory is
	 * selected.
	 */
	@Override
	protected ResultCode handleResponse(NameFilter response)
	{
		ResultCode res = ResultCode.MRET_SUCCESS;
	
		DirectoryListResponse listRes = (DirectoryListResponse)response;
		if (listRes != null && ResultCode.MRET_SUCCESS.getCode() == listRes.getResCode())
		{
			List list = listRes.getList();
			// Taken before filtering, so processedCount counts every entry the batch carried and
			// can match totalCnt.
			int size = list.size();
			
			//filter
			int i = 0;
			while (i < list.size())
			{
				FileEntryResponse entry = (FileEntryResponse)list.get(i);
				// Filtering applies only while the starting directory is listed. With
				// includeFilter true, names found in the set are removed; with false, names
				// missing from it are removed. Removal happens before the directory check, so a
				// removed directory is never queued.
				if (null != filter && lastRoot == currentPath)
				{
					if (includeFilter == true)
					{
						if (filter.contains(entry.getName()))
						{
							list.remove(i);
							// i is not advanced because the removal shifts the next entry into
							// slot i.
							continue;
						}						
					}
					else
					{
						if (!filter.contains(entry.getName()))
						{
							list.remove(i);
							continue;
						}
					}
				}
				
				//add the sub-directory path to the pending queue
				if (FileType.TYPE_DIR == entry.getState())
				{
					String parent = listRes.getDirPath();
					String path = parent + File.separator + entry.getName();

					// Skips the directory being listed and paths already waiting, so a path is
					// queued at most once at a time.
					if (!currentPath.equals(path) && !pendingDirs.contains(path))
					{
						try 
						{
							// Dot entries and symbolic links are not queued, which keeps the walk
							// from looping; if the link check throws, the trace is printed and the
							// entry is left out.
							if (!entry.getName().equals(".") && !entry.getName().equals("..") && !FileUtils.isSymbolicLink(new File(path)))
							{
								pendingDirs.add(path);
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
					else
					{
						IoUtils.reportMessage(">>> duplicate directory path");
					}
				}
				i++;
			}
			
			//check if the directory contents are fetched in one time.
			processedCount += size;
			// The directory is complete once the raw entries seen reach the total the listing
			// announced.
			if (processedCount >= listRes.getTotalCnt())
			{
				//get next directory in the pending queue
				currentPath = (String)pendingDirs.poll();
				// An empty queue means this batch closes the whole walk, so it keeps its success
				// code.
				if (currentPath == null)
				{
					//this is the last response to the directory list
					res = super.handleResponse(response);
					finished = true;
				}
				else
				{
					//mark the response as pending, more directories follow
					listRes.setResCode(ResultCode.MRET_PENDING.getCode());
					res = super.handleResponse(response);
					// A non-success return from the superclass handler stops the walk after this
					// directory.
					if (ResultCode.MRET_SUCCESS == res)  //continue
					{
						finished = false;
					}
					else
					{
						finished = true;
					}
					
					// Offsets restart at 0 for the newly selected directory.
					processedCount = 0;
				}
				
			}
			else
			{
				//this is an intermediate response, mark it as pending
				listRes.setResCode(ResultCode.MRET_PENDING.getCode());
				res = super.handleResponse(response);
				if (ResultCode.MRET_SUCCESS == res)  //continue
				{
					finished = false;
				}
				else
				{
					finished = true;
				}
			}						
		}
		else if (listRes != null && ResultCode.MRET_PENDING.getCode() != listRes.getResCode())
		{
			//error, marks the whole batch job need to stop
			finished = true;
			
			res = super.handleResponse(response);
		}
		else
		{
			// Null or MRET_PENDING input is forwarded without touching finished.
			res = super.handleResponse(response);
		}
		
		return res;
	}
	
	/**
	 * Stores the name set and mode for filtering the starting directory. Hidden-file skipping is
	 * kept only in include mode and is forced off in exclude mode.
	 */
	public void configureFilter(boolean include, boolean skipHidden, Set filter)
	{
		this.filter = filter;
		this.includeFilter = include;
		
		if (includeFilter)
		{
			this.skipHidden = skipHidden;
		}
		else
		{
			this.skipHidden = false;
		}
	}

	@Override
	public boolean isCancelled() 
	{
		return true;
	}

	/**
	 * ArchiveUtils progress callback: returning false asks it to stop, and the cancel code is
	 * saved in result for run to report.
	 */
	@Override
	public boolean onProgress(long currentBytes, long totalBytes) 
	{
		boolean needContinue = true;
		if (isCancelled2())
		{
			result = ResultCode.MRET_ERR_CANCELED;
			needContinue = false;
		}
		
		return needContinue;
	}

	/**
	 * Stores the file's own code, or the cancel code when cancelled, so result ends up holding the
	 * last outcome; returning false stops the archive read.
	 */
	@Override
	public boolean onFileDone(String name, ResultCode resultCode, long currentBytes, long totalBytes) 
	{
		boolean needContinue =true;
		if (isCancelled2())
		{
			result = ResultCode.MRET_ERR_CANCELED;
			needContinue =false;
		}
		else
		{
			result = resultCode;
		}
		
		return needContinue;
	}

	/**
	 * Unlike onFileDone, a failure code is not stored; only cancellation changes result.
	 */
	@Override
	public boolean onFileFailed(String name, ResultCode resultCode, long currentBytes, long totalBytes) 
	{
		boolean needContinue = true;
		if (isCancelled2())
		{
			result = ResultCode.MRET_ERR_CANCELED;
			needContinue =false;
		}
		
		return needContinue;
	}
	
	/**
	 * Returns true to go on and false once cancelled, recording the cancel code.
	 */
	@Override
	public boolean isFinished() 
	{
		boolean needContinue = true;
		if (isCancelled2())
		{
			result = ResultCode.MRET_ERR_CANCELED;
			needContinue = false;
		}
		
		return needContinue;
	}
	
	/**
	 * Each pass lists currentPath once. handleResponse may change currentPath and finished, so the
	 * loop repeats until the queue is empty, an error arrives or the handler stops the walk.
	 */
	@Override
	protected void run() 
	{
		// One Calendar is reused to format every local entry's modification time.
		Calendar cal = Calendar.getInstance();
		// Stored by reference, because handleResponse filters only while currentPath is this same
		// object.
		lastRoot = currentPath;
				
		do 
		{
			File currentDir = new File(currentPath);
			DirectoryListResponse listResponse = new DirectoryListResponse();
			listResponse.setResCode(ResultCode.MRET_SUCCESS.getCode());
			// A non-null result means the path is read from that archive, not from the file
			// system.
			File archiveFile = ArchiveUtils.resolveArchiveFile(currentDir.getAbsolutePath());
			if (null != archiveFile)
			{
				// The archive name is looked up once per task, only for files with the ZIP
				// extension, and keyed by the archive's absolute path. If the lookup fails,
				// archiveName stays null and is tried again on the next pass.
				if (archiveName == null || archiveName.isEmpty())
				{
					KeyValueEntry entry = FileInfoDatabaseManager.getInstance().newEntry();
					
					String parentPath = ArchiveUtils.getExtension(archiveFile.getName());
					String key = archiveFile.getAbsolutePath();
					entry.setKey(key);
					if (parentPath != null && parentPath.equals(ArchiveType.ZIP.getExtension()))
					{
						if (ResultCode.MRET_SUCCESS == FileInfoDatabaseManager.getInstance().lookup(entry.getKey(), entry))
						{
							archiveName = entry.getValue();
						}
					}
				}
			}
			else
			{
				archiveFile = null;
				if (!currentDir.exists())
				{
					listResponse.setResCode(ResultCode.MRET_ERR_NO_EXIST.getCode());
				}
				else if (!currentDir.isDirectory())
				{
					listResponse.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
				}
			}

			// A missing path (NO_EXIST) or a non-directory (INVALID_PARM) goes straight to
			// handleResponse, which ends the scan.
			if (ResultCode.MRET_SUCCESS.getCode() != listResponse.getResCode())
			{
				handleResponse(listResponse);
			}
			else
			{
				boolean aborted = false;
				if (null != archiveFile)
				{
					// The task itself is the listener, so cancellation seen in its callbacks can
					// halt the archive read.
					FileInfo[] infoList = ArchiveUtils.listEntries(archiveFile, currentPath, archiveName, this);
					
					listResponse.setResCode(ResultCode.MRET_SUCCESS.getCode());
					listResponse.setDirPath(currentPath);
					// Start is the count of this directory's entries already reported, for example
					// 200 for the second batch.
					listResponse.setStart(processedCount);
					if (infoList != null)
					{
						listResponse.setTotalCnt(infoList.length);
						int subIndex = 0;
						FileEntryResponse fileEntry = null;
						for (FileInfo info : infoList)
						{
							if (null == fileEntry)
							{
								fileEntry = new DirectoryEntryResponse();
							}
							
							fileEntry.setPath(info.name);
							fileEntry.setCtime(TextUtil.formatCalendar(info.modified));
							fileEntry.setMtime(fileEntry.getCtime());
							// Entries with the selected flag are reported as directories with size
							// 0 and sharing off; all others as files with their stored size.
							if (info.selected)
							{
								fileEntry.setSize(0L);
								fileEntry.setThumbnail(false);
								fileEntry.setShare(false);									
								fileEntry.setFileType(FileType.TYPE_DIR);								
							}
							else
							{
								fileEntry.setSize(info.size);
								fileEntry.setThumbnail(false);	
								fileEntry.setFileType(FileType.TYPE_FILE);								
							}
							
							listResponse.addItem(fileEntry);
							// Cleared so that each entry added to the list is a separate object.
							fileEntry = null;
							subIndex++;
							
							//Report entries in batches, in order to free up the memory
							if (subIndex % 200 == 0)
							{
								listResponse.setLength(listResponse.getList().size());
								handleResponse(listResponse);
								
								//create a new respond to fulfill the previous statistics in the directory list 
								listResponse = new DirectoryListResponse();
								listResponse.setResCode(ResultCode.MRET_SUCCESS.getCode());
								listResponse.setDirPath(currentPath);
								listResponse.setStart(processedCount);
								listResponse.setTotalCnt(infoList.length);	
								
								// Cancellation is checked only at batch boundaries. The partial
								// response carries the cancel code, and handleResponse ends the scan
								// on it.
								if (isCancelled2())
								{
									listResponse.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
									break;
								}
							}
						}
						
						// Length counts only the entries in the batch still to be sent, not the
						// directory total.
						listResponse.setLength(listResponse.getList().size());
					}
					else
					{
						listResponse.setLength(0);
						listResponse.setTotalCnt(0);						
						// When listEntries returns null, a code the callbacks recorded, such as a
						// cancel, replaces success, so handleResponse ends the walk.
						if (ResultCode.MRET_SUCCESS != result)
						{
							listResponse.setResCode(result.getCode());
						}
					}
				}
				else
				{
					// File.list returns null when the path cannot be read as a directory; that
					// case is reported as an empty listing.
					String[] fileNames = currentDir.list();
					
					listResponse.setResCode(ResultCode.MRET_SUCCESS.getCode());
					listResponse.setDirPath(currentPath);
					listResponse.setStart(processedCount);

					if (fileNames != null)
					{
						listResponse.setTotalCnt(fileNames.length);
						
						//sort by file name 
						Arrays.sort(fileNames);						
						
						int subIndex = 0;
						FileEntryResponse fileEntry = null;
						for (String name : fileNames)
						{
							File subFile = new File(currentDir, name);
							// Hidden entries are skipped in every directory of the walk and are
							// not counted in subIndex.
							if (skipHidden && subFile.isHidden())
							{
								continue;
							}
							
							if (null == fileEntry)
							{
								fileEntry = new DirectoryEntryResponse();
							}
							
							fileEntry.setPath(name);
							if (subFile.isDirectory())
							{
								fileEntry.setSize(0L);
								fileEntry.setFileType(FileType.TYPE_DIR);								
							}
							else
							{
								fileEntry.setSize(subFile.length());
								// Anything that is neither a directory nor a regular file is
								// reported as TYPE_UNKNOWN with its length.
								fileEntry.setFileType(subFile.isFile()? FileType.TYPE_FILE: FileType.TYPE_UNKNOWN);								
							}

							//set the last modify time
							cal.setTimeInMillis(subFile.lastModified());
							fileEntry.setCtime(TextUtil.formatCalendar(cal));
							fileEntry.setMtime(fileEntry.getCtime());
							fileEntry.setThumbnail(false);
							
							listResponse.addItem(fileEntry);
							fileEntry = null;
							subIndex++;
							
							//Report entries in batches, in order to free up the memory
							if (subIndex % 200 == 0)
							{
								listResponse.setLength(listResponse.getList().size());
								handleResponse(listResponse);
								
								//create a new respond to fulfill the previous statistics in the directory list 
								listResponse = new DirectoryListResponse();
								listResponse.setResCode(ResultCode.MRET_SUCCESS.getCode());
								listResponse.setDirPath(currentPath);
								listResponse.setStart(processedCount);
								listResponse.setTotalCnt(fileNames.length);	
								
								// As in the archive branch, cancellation is checked only after
								// each full batch; aborted keeps totalCnt at the full name count
								// and not the visible count.
								if (isCancelled2())
								{
									listResponse.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
									aborted = true;
									break;
								}
							}
						}
						
						if (!aborted)
						{
							// The final total is the count of visible entries, so skipped hidden
							// names do not hold the directory open. Example: 450 names with 10
							// hidden give batches of 200, 200 and 40 and a totalCnt of 440, which
							// processedCount reaches exactly.
							listResponse.setTotalCnt(subIndex);
						}
						
						//rest length
						listResponse.setLength(listResponse.getList().size());
					}
					else
					{
						listResponse.setLength(0);
						listResponse.setTotalCnt(0);
					}
				}
				
				//report response to the callback
				handleResponse(listResponse);
			}
					
		} while(!finished);
	}
}
