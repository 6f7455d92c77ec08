/*
 * Lists a remote directory tree breadth-first by building "lsdir" commands for a
 * FileTransferChannel, asking for up to 300 entries per page. buildCommand encodes the directory
 * in rootPath, the sort order and the page offset processedCount. handleResponse filters each
 * reply, queues subdirectories and moves rootPath to the next one, while run keeps calling the
 * inherited run on one opened session until finished is set. Error codes outside a fixed list lead
 * to up to two reconnect rounds through the retry handler. setFilter, setWaitId and
 * setRetryHandler must be called before run.
 */
package net.zenvalin.android.clnt.command;

import java.io.File;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Set;

import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.Connector;
import net.zenvalin.android.response.DirectoryListResponse;
import net.zenvalin.store.FileType;
import net.zenvalin.store.SortOrder;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.ResultHolder;

public class ListDirRequest extends SocketCommand 
{

	/**
	 * Keeps the starting path object; it is compared by reference with rootPath to tell whether
	 * the starting directory is being listed.
	 */
	private String currentPath = "";
	/**
	 * Directory requested next; replaced by each polled path, and null once the queue is empty.
	 */
	private String rootPath = "";
	private int processedCount = 0;
	private int batchSize = 0;
	private SortOrder sortOrder = SortOrder.SortNone;
	private boolean ascending = true;
	
	boolean finished = false;
	private ArrayDeque pendingDirs = new ArrayDeque(); //pending directory queue

	private Set filter = null;
	private boolean includeFilter = true;
	private boolean ignoreCase = false;
	private boolean skipHidden = false;
	private int waitId = 0;
	private Connector retryHandler = null;
	/**
	 * Consecutive failed replies that led to reconnects; every successful reply resets it to 0.
	 */
	private int retryCount = 0;
	
	public ListDirRequest(FileTransferChannel connection, String rootPath, SortOrder order, boolean ascend)
	{				
		super(connection);
	
		this.rootPath = TextUtil.nonNullOrDefault(rootPath, "", true);
		processedCount = 0;
		batchSize = 300;
		
		sortOrder = order;
		ascending = ascend;
		super.setVerifyReply(true);
	}
	
	@Override
	protected ResultCode handleResponse(NameFilter response)
	{
		ResultCode res = ResultCode.MRET_SUCCESS;
	
		DirectoryListResponse listRes = (DirectoryListResponse)response;
		if (listRes != null && ResultCode.MRET_SUCCESS.getCode() == listRes.getResCode())
		{
			List list = listRes.getList();
			int size = list.size();
			
			//filter
			retryCount = 0;
			int i = 0;
			while (i < list.size())
			{
				FileEntryResponse entry = (FileEntryResponse)list.get(i);
				// Only the starting directory is filtered. With includeFilter true, matching names
				// are removed; with false, non-matching ones are. ignoreCase lowercases the entry
				// name before lookup, so only lowercase set entries can match.
				if (null != filter && currentPath == rootPath)
				{
					if (includeFilter == true)
					{
						if (filter.contains(ignoreCase ? entry.getName().toLowerCase() : entry.getName()))
						{
							list.remove(i);
							continue;
						}						
					}
					else
					{
						if (!filter.contains(ignoreCase ? entry.getName().toLowerCase() : entry.getName()))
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

					// Link directories are not queued; paths equal to the directory being listed,
					// or already queued, are reported and not queued.
					if (!rootPath.equals(path) && !pendingDirs.contains(path))
					{
						if (!entry.isLink())
						{
							pendingDirs.add(path);
						}
					}
					else
					{
						IoUtils.reportMessage(">>> PTPFile Server send duplicate directory path");
					}
				}
				i++;
			}
			
			//check if the directory contents are fetched in one time.
			processedCount += size;
			// Example: if the server returns pages of 300, 300 and 100 for 700 entries,
			// processedCount becomes 300 and 600 (forwarded as pending), then 700, which completes
			// the directory.
			if (processedCount >= listRes.getTotalCnt())
			{
				//get next directory in the pending queue
				rootPath = (String)pendingDirs.poll();
				if (rootPath == null)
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
					if (ResultCode.MRET_SUCCESS == res)  //continue
					{
						finished = false;
					}
					else
					{
						finished = true;
					}
					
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
			
			return res;
		}
		else if (listRes != null && ResultCode.MRET_PENDING.getCode() != listRes.getResCode())
		{
			//error, marks the whole batch job need to stop unless a retry succeeds
			int resultCode = listRes.getResCode();
			// These codes end the walk at once, with no retry.
			if (resultCode == ResultCode.MRET_ERR_NO_EXIST.getCode() ||
				resultCode == ResultCode.MRET_ERR_PERMISSION.getCode() ||
				resultCode == ResultCode.MRET_ERR_PERMISSION_FOR_SRC.getCode() ||
				resultCode == ResultCode.MRET_ERR_PERMISSION_FOR_DST.getCode() ||
				resultCode == ResultCode.MRET_ERR_PERMISSION_FOR_MOBILE.getCode() ||
				resultCode == ResultCode.MRET_ERR_EXPIRED.getCode() ||
				resultCode == ResultCode.MRET_ERR_INVALID_PATH.getCode() ||
				resultCode == ResultCode.MRET_ERR_INVALID_PARM.getCode() ||
				resultCode == ResultCode.MRET_ERR_INVALID_SRCPATH.getCode())
			{
				finished = true;
			}
			else
			{
				//other errors
				if (null != socket && null != retryHandler && retryCount++ < 2)
				{
					finished = true;
					//try to reconnect
					for (int i = 0; i < 2; i++)
					{						
						res = retryHandler.connect(socket, cancelCheck);						
						if (ResultCode.MRET_SUCCESS == res)
						{
							// The failed page was never counted, so processedCount still points at
							// it and the next command built asks for that page again.
							finished = false;
							break;
						}
						else if (ResultCode.MRET_ERR_CANCELED == res)
						{
							break;
						}
						
						try 
						{
							Thread.sleep(1000);
						}
						catch (Exception ex)
						{							
						}
					}
				}
				else
				{
					finished = true;
				}
			}
		}
		
		// Only a finished walk is forwarded to the superclass handler; after a successful
		// reconnect, MRET_PENDING is returned and the failed reply is not forwarded. A null or
		// pending reply while finished is false takes the same path.
		if (finished)
		{
			res = super.handleResponse(response);
		}
		else
		{
			res = ResultCode.MRET_PENDING;
		}
		
		return res;
	}
	
	/**
	 * Produces, for example, "lsdir\n<label>\tasc\n/data/photos\tskiphidden;waitid:5;\n300\n300"
	 * for the second page of the starting directory. The path gets Unix separators and control
	 * escaping; skiphidden is sent only for the starting directory and waitid only when positive.
	 * processedCount and batchSize never go negative here, so both numbers are always appended.
	 */
	@Override
	public String buildCommand() 
	{						
		StringBuffer strBuilder = new StringBuffer();
		strBuilder.append("lsdir\n").append(sortOrder.getLabel()).append("\t").append(ascending? "asc":"desc").append("\n");
		strBuilder.append(TextUtil.defaultIfEmpty(TextUtil.escapeControlChars(TextUtil.toUnixSeparators(rootPath)), "")).append("\t");
		if (currentPath == rootPath && skipHidden)
		{
			strBuilder.append("skiphidden;");
		}
			
		if (waitId > 0)
		{
			strBuilder.append("waitid:").append(String.valueOf(waitId)).append(";");
		}
		
		if (processedCount >= 0)
		{
			strBuilder.append("\n").append(String.valueOf(processedCount));
			if (batchSize >= 0)
			{
				strBuilder.append("\n").append(String.valueOf(batchSize));
			}
		}
		
		return strBuilder.toString();				
	}
	
	public void setWaitId(int id)
	{
		waitId = id;
	}	
		
	public void setRetryHandler(Connector handler)
	{
		retryHandler = handler;
	}
	
	/**
	 * Hidden skipping is kept only in include mode; ignoreCase applies to entry names, not to the
	 * set.
	 */
	public void setFilter(boolean includeFilter, boolean skipHidden, Set entries, boolean ignoreCase)
	{
		this.filter = entries;
		this.includeFilter = includeFilter;
	
		if (this.includeFilter)
		{
			this.skipHidden = skipHidden;
		}
		else
		{
			this.skipHidden = false;
		}
		
		this.ignoreCase = ignoreCase;
	}
	
	@Override
	protected void run() 
	{
		// currentPath keeps the starting object while handleResponse replaces rootPath with each
		// polled directory.
		currentPath = rootPath;
		ResultHolder error = null;
				
		// One session is opened for the whole walk and released once, after the loop.
		FileTransferChannel session = super.openConnection(error);
		do 
		{
			super.run();
			// Each pass leaves the inherited socket set to the session opened above.
			super.socket = session;
			
		}  while(!finished);
		
		if (null != session)
		{
			session.release();
		}
	}
	
	/**
	 * Passed to retryHandler.connect so a reconnect attempt can see this request's cancellation.
	 */
	CancelCallback cancelCheck = new CancelCheck(this);

	/**
	 * Replies are parsed into DirectoryListResponse, the type handleResponse casts to.
	 */
	@Override
	protected BaseResponse createResponse() 
	{
		return new DirectoryListResponse();
	}
}
