/*
 * Holds the state of one file-send task and three cursors over its stored sub-entries: pageState,
 * primaryState and secondaryState. loadPagesInto walks a linked chain of task records that starts
 * at fileId and collects (record id, count) segments into a SessionState. It can also skip ahead
 * by a number of slots. fetchFrom then reads each segment's record, splits its payload into slot
 * ids, and fills a MessageInfo for the next nonzero slot. The data comes from the long store, or
 * from the longEntries and longFlags maps on the shared StoreBase when they hold an entry.
 * primaryState and secondaryState stay null until openPrimary or openSecondary runs, so those must
 * come before fetchPageCounted, fetchSecondary or the matching release call.
 */
package net.zenvalin.store;

import app.archive.ResultCode;
import app.archive.TextUtil;
import java.util.ArrayList;

public class WaitSendInfo {
	/**
	 * Shared source of store factories (createShortAccess, createLongAccess, openPageStore,
	 * openBackupStore) and of the per-record override maps read in fetchFrom.
	 */
	final StoreBase database;
	
    short fileId;
    int sendCount;
    boolean active;
    /**
     * lastResult and resultCode are kept in step by setLastResult and setResultCode.
     */
    ResultCode lastResult;
    int resultCode;
    long fileSize;
    long sentBytes;
    long offset;
    /**
     * Also holds the message id: setMessageId stores a MsgType value here, and getMessageType
     * reads it back.
     */
    long timestamp;
    int pageNumber;
    int batchSize;
    long lastSendTime;
    boolean paused;
    /**
     * Only pageState is created here; the other two are created by openPrimary and openSecondary.
     */
    SessionState pageState;
    SessionState primaryState;
    SessionState secondaryState;
    String fileName;
    String filePath;
    String url;
    String hash;
    String token;
    int priority;
    String remark;
    String description;
    
	public WaitSendInfo(StoreBase base) {
		this.database = base;
		this.fileId = 0;
		this.sendCount = 0;
		this.active = false;
		this.lastResult = ResultCode.MRET_ERR;
		this.resultCode = ResultCode.MRET_ERR.getCode();
		this.fileSize = 0;
		this.sentBytes = 0;
		this.offset = 0;
		this.timestamp = 0;
		this.pageNumber = 0;
		this.batchSize = 0;
		this.lastSendTime = 0;
		this.paused = false;
		this.pageState = new SessionState();
		this.primaryState = null;
		this.secondaryState = null;
		this.fileName = "";
		this.filePath = "";
		this.url = "";
		this.hash = "";
		this.token = "";
		this.priority = 0;
		this.remark = "";
		this.description = "";
	}
	
	/**
	 * Negative ids are ignored. items is created lazily, and loadPagesInto treats a null list as
	 * "chain not walked yet".
	 */
	void addSegment(SessionState sessionState, short fileId, short count)
	{
		if (fileId >= 0)
		{
			if (sessionState.items == null)
				sessionState.items = new ArrayList<ShortPair>();
			sessionState.items.add(new ShortPair(fileId, count));
		}
	}

	/**
	 * Leaves items non-null even when empty, so a later loadPagesInto does not walk the chain
	 * again.
	 */
	void clearSegments(SessionState sessionState)
	{
		if (sessionState.items != null)
			sessionState.items.clear();
	}

	/**
	 * Sums the counts of pageState's segments only. For segments (5,3) and (9,4) it returns 7.
	 * fetchFrom replaces a segment's count with its parsed slot total once that segment has been
	 * read.
	 */
	public int getTotalCount()
	{
		int totalCount = 0;
		
		if (pageState.items != null)
		{
			for (ShortPair item : pageState.items)
				totalCount += item.second;
		}

		return totalCount;
	}
	
	public void releasePages()
	{
		release(pageState);
	}

	/**
	 * Opens no stores, so the chain is walked only if pageState.channel is already open.
	 */
	public void loadPages(int expectedSize)
	{
		loadPagesSync(expectedSize, false);
	}
	
	public void loadPagesSync(int expectedSize, boolean shouldOpenStores)
	{
		loadPagesInto(pageState, expectedSize, shouldOpenStores);
	}

	public void setFileSize(long totalBytes)
	{
		fileSize = totalBytes;
	}

	public void setLastResult(ResultCode errorCode)
	{
		if (errorCode != null)
		{
			resultCode = errorCode.getCode();
			lastResult = errorCode;
		}
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public void setMessageId(MsgType msgType)
	{
		if (msgType != null)
			setTimestamp(msgType.getValue());
	}
	
	/**
	 * Drops the parsed slots and packet and closes both stores, but keeps items. A later load
	 * therefore keeps the same segments and does not walk the chain again.
	 */
	public void release(SessionState sessionState)
	{
		sessionState.slots = null;
		if (sessionState.channel != null)
		{
			sessionState.channel.close();
			sessionState.channel = null;
		}
		if (sessionState.store != null)
		{
			sessionState.store.closeDatabase();
			sessionState.store = null;
		}
		sessionState.packet = null;
	}
	
	/**
	 * Resets the cursor to segment 0, slot 0. A store that fails to open is closed and left null,
	 * and without a channel the chain walk is skipped.
	 */
	protected void loadPagesInto(SessionState sessionState, int expectedSize, boolean shouldOpenStores)
	{
		sessionState.slots = null;
		sessionState.count = 0;
		sessionState.limit = 0;
		if (shouldOpenStores)
		{
			if (sessionState.channel == null)
			{
		        sessionState.channel = this.database.createShortAccess();
		        if (ResultCode.MRET_SUCCESS != sessionState.channel.open())
		        {
		        	sessionState.channel.close();
		        	sessionState.channel = null;
		        }
			}
			if (sessionState.store == null)
			{
				sessionState.store = this.database.createLongAccess(fileId);
		        if (ResultCode.MRET_SUCCESS != sessionState.store.open())
		        {
		        	sessionState.store.closeDatabase();
		        	sessionState.store = null;
		        }
			}
		}
		// Each record with flag A adds a segment of (its id, its serial). The walk also ends when
		// a read fails.
		if ((sessionState.items == null) && (sessionState.channel != null))
		{
			if (sessionState.packet == null)
				sessionState.packet = new TaskRecord();
	        sessionState.packet.setShortValue(fileId);
	        // walk the chain of records until the link to the next one is 0
	        while (ResultCode.MRET_SUCCESS == sessionState.channel.getRecord(sessionState.packet))
	        {
				if (sessionState.packet.isFlagA())
					addSegment(sessionState, sessionState.packet.getShortValue(), sessionState.packet.getSerialAsShort());
				if (sessionState.packet.getSubCode() == 0)
					break;
				sessionState.packet.setShortValue(sessionState.packet.getSubCode());
	        }
		}
		// Moves the cursor past expectedSize slots. With counts 3, 4, 5 and expectedSize 5, the
		// first segment is passed (total 3, count 1); then 3 + 4 > 5, so limit becomes 2. If
		// expectedSize covers every segment, count ends at items.size() and fetchFrom returns
		// false.
		if ((expectedSize > 0) && (sessionState.items != null))
		{
			int totalCount = 0;
			for (ShortPair item : sessionState.items)
			{
				if (totalCount + item.second > expectedSize)
				{
					sessionState.limit = expectedSize - totalCount;
					break;
				}
				totalCount += item.second;
				sessionState.count++;
			}
		}
	}

	/**
	 * Zero and negative ids are ignored, so the previous id is kept.
	 */
	public void setFileId(short fileId)
	{
		if (fileId > 0)
			this.fileId = fileId;
	}
	
	public void setActive(boolean active)
	{
		this.active = active;
	}
	
	public boolean fetchNext(MessageInfo messageInfo)
	{
		return fetchPage(messageInfo, false);
	}

	public boolean fetchPage(MessageInfo messageInfo, boolean shouldIncludeStatus)
	{
		return fetchFrom(pageState, messageInfo, shouldIncludeStatus, false, false);
	}

	public boolean fetchPageWith(MessageInfo messageInfo, boolean shouldIncludeStatus, boolean shouldIncludeMetadata, boolean shouldCreateMissingInfo)
	{
		return fetchFrom(pageState, messageInfo, shouldIncludeStatus, shouldIncludeMetadata, shouldCreateMissingInfo);
	}

	/**
	 * With shouldIncludeStatus it returns the next slot id unfiltered. Otherwise it skips entries
	 * whose status is success, pending or canceled, counting them in countHolder, and returns true
	 * at the first other status.
	 */
	public boolean fetchPageCounted(MessageInfo messageInfo, boolean shouldIncludeStatus, boolean shouldIncludeMetadata, boolean shouldCreateMissingInfo, ShortHolder countHolder)
	{
		if (countHolder != null)
			countHolder.number = 0;
		if (shouldIncludeStatus)
			return fetchFrom(primaryState, messageInfo, shouldIncludeStatus, shouldIncludeMetadata, shouldCreateMissingInfo);
		while (fetchFrom(primaryState, messageInfo, shouldIncludeStatus, shouldIncludeMetadata, shouldCreateMissingInfo))
		{
			ResultCode errorCode = messageInfo.getStatus();
			if ((ResultCode.MRET_SUCCESS == errorCode) || (ResultCode.MRET_PENDING == errorCode) || (ResultCode.MRET_ERR_CANCELED == errorCode))
			{
				if (countHolder != null)
					countHolder.number++;
				continue;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true with messageInfo filled for the next nonzero slot, and advances limit past it.
	 * Returns false when the segments run out, a store cannot be opened, a chain record cannot be
	 * read, or an exception is thrown. The session's own stores are used when present; otherwise
	 * temporary ones are opened and closed in the finally block.
	 */
	public boolean fetchFrom(SessionState sessionState, MessageInfo messageInfo, boolean shouldIncludeStatus, boolean shouldIncludeMetadata, boolean shouldCreateMissingInfo)
	{
		TaskDatabase channelOverride = null;
		SubtaskDatabase storeOverride = null;
		
		if (sessionState.items == null)
			return false;

		try
		{
			int[] statusBuffer = null;
			boolean[] flagBuffer = null;
			SubtaskRecord subtaskRecord = null;
			channelOverride = sessionState.channel;
			storeOverride = sessionState.store;
			while (true)
			{
				if ((sessionState.count < 0) || (sessionState.count >= sessionState.items.size()))
					break;
				ShortPair item = sessionState.items.get(sessionState.count);
				if (item != null)
				{
					// A limit at or past the segment's count means the segment is finished; a
					// negative limit is also treated as finished.
					if ((sessionState.limit < 0) || (sessionState.limit >= item.second))
					{
						sessionState.slots = null;
						sessionState.count++;
						sessionState.limit = 0;
						continue;
					}
				}
				else
				{
					sessionState.slots = null;
					sessionState.count++;
					sessionState.limit = 0;
					continue;
				}
				// Slots are parsed once per segment. Tokens that fail to parse stay 0 and are
				// later skipped, so the payload "12, 15,x" gives [12, 15, 0].
				if (sessionState.slots == null)
				{
			        if (channelOverride == null)
			        {
				        channelOverride = this.database.createShortAccess();
				        if (ResultCode.MRET_SUCCESS != channelOverride.open())
				        	break;
			        }
		        	if (sessionState.packet == null)
		        		sessionState.packet = new TaskRecord();
			        sessionState.packet.setShortValue(item.first);
			        if (ResultCode.MRET_SUCCESS != channelOverride.getRecord(sessionState.packet))
			        	break;
			        // the record payload holds the slot ids as a comma-separated list
			        String csv = TextUtil.nonNullOrDefault(sessionState.packet.getPayload(), "", true);
			        String[] tokens = csv.split(",");
			        if (tokens != null)
			        {
			        	sessionState.slots = new int[tokens.length];
			        	for (int i = 0; i < tokens.length; i++)
			        	{
			        		try
			        		{
			        			sessionState.slots[i] = Integer.parseInt(tokens[i].trim());
			        		}
			        		catch (Exception e)
			        		{
			        		}
			        	}
			        }
				}
				// The stored count becomes the real number of parsed tokens, which the check above
				// and getTotalCount then use.
				item.second = (short) sessionState.slots.length;
				while (sessionState.limit < sessionState.slots.length)
				{
					if (sessionState.slots[sessionState.limit] == 0)
					{
						sessionState.limit++;
						continue;
					}
					// Status mode returns only the slot id and never opens the long store.
					if (shouldIncludeStatus)
					{
						messageInfo.setPageCount(sessionState.slots[sessionState.limit]);
						sessionState.limit++;
						return true;
					}
					if (storeOverride == null)
					{
						storeOverride = this.database.createLongAccess(fileId);
				        if (ResultCode.MRET_SUCCESS != storeOverride.open())
				        	return false;
					}
					// Metadata mode reads just status and the active flag; a slot whose status
					// cannot be read is skipped.
					if (shouldIncludeMetadata)
					{
						if (statusBuffer == null)
							statusBuffer = new int[1];
						if (flagBuffer == null)
							flagBuffer = new boolean[1];
						if (ResultCode.MRET_SUCCESS == storeOverride.readStatus(sessionState.slots[sessionState.limit], statusBuffer, flagBuffer))
						{
							messageInfo.setPageCount(sessionState.slots[sessionState.limit]);
							messageInfo.setStatus(ResultCode.fromCode(statusBuffer[0]));
							messageInfo.setActive(flagBuffer[0]);
							sessionState.limit++;
							return true;
						}
						sessionState.limit++;
						continue;
					}
					if (subtaskRecord == null)
						subtaskRecord = new SubtaskRecord();
					subtaskRecord.setId(sessionState.slots[sessionState.limit]);
					if (ResultCode.MRET_SUCCESS == storeOverride.readRecord(subtaskRecord))
					{
						if (messageInfo != null)
						{
							// per-record overrides are keyed by (fileId << 32) | record id
							TransferStats stats = (TransferStats)this.database.longEntries.get(((long)fileId << 32) | subtaskRecord.getId());
							if (stats != null)
							{
								messageInfo.setSecondPacked(stats.startTime);
								messageInfo.setTotalBytes(stats.endTime);
								messageInfo.setSentBytes(stats.totalSize);
							}
							else
							{
								messageInfo.setSecondPacked(subtaskRecord.getStartTime());
								messageInfo.setTotalBytes(subtaskRecord.getEndTime());
								messageInfo.setSentBytes(subtaskRecord.getSize());
							}
							Boolean flag = (Boolean)this.database.longFlags.get(((long)fileId << 32) | subtaskRecord.getId());
							if (flag != null)
								messageInfo.setReady(flag.booleanValue());
							else
								messageInfo.setReady(subtaskRecord.isFlag());
							messageInfo.setPageCount(subtaskRecord.getId());
							messageInfo.setPath(subtaskRecord.getData());
							messageInfo.setStatus(ResultCode.fromCode(subtaskRecord.getCode()));
							messageInfo.setActive(subtaskRecord.isReady());
							messageInfo.setFirstPacked(subtaskRecord.getCreateTime());
							messageInfo.setCode(subtaskRecord.getRetries());
							messageInfo.setName(subtaskRecord.getName());
							messageInfo.setLabel(subtaskRecord.getTag());
							messageInfo.setText(subtaskRecord.getNote());
						}
						sessionState.limit++;
						return true;
					}
					// A slot with no readable record is either skipped or, when
					// shouldCreateMissingInfo is set, reported with MRET_ERR_NO_EXIST and empty
					// fields. Map overrides still apply in that case.
					if (!shouldCreateMissingInfo)
					{
						sessionState.limit++;
						continue;
					}
					if (messageInfo != null)
					{
						TransferStats stats = (TransferStats)this.database.longEntries.get(((long)fileId << 32) | subtaskRecord.getId());
						if (stats != null)
						{
							messageInfo.setSecondPacked(stats.startTime);
							messageInfo.setTotalBytes(stats.endTime);
							messageInfo.setSentBytes(stats.totalSize);
						}
						Boolean flag = (Boolean)this.database.longFlags.get(((long)fileId << 32) | subtaskRecord.getId());
						if (flag != null)
							messageInfo.setReady(flag.booleanValue());
						messageInfo.setPageCount(sessionState.slots[sessionState.limit]);
						messageInfo.setPath("");
						messageInfo.setStatus(ResultCode.MRET_ERR_NO_EXIST);
						messageInfo.setActive(false);
						messageInfo.setFirstPacked(0L);
						messageInfo.setCode(0);
						messageInfo.setName("");
						messageInfo.setLabel("");
						messageInfo.setText("");
					}
					sessionState.limit++;
					return true;
				}
				// All slots of this segment are used up, so the cursor moves to the next segment.
				sessionState.slots = null;
				sessionState.count++;
				sessionState.limit = 0;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// close only the stores opened here, not the ones owned by the session
			if ((channelOverride != null) && (sessionState.channel != channelOverride))
			{
				channelOverride.close();
			}
			if ((storeOverride != null) && (sessionState.store != storeOverride))
			{
				storeOverride.closeDatabase();
			}
		}
		
		return false;
	}

	/**
	 * Each call sets a freshly opened page store as the channel. loadPagesInto rebuilds segments
	 * only when items is null, so reopening an existing state keeps its old segment list.
	 */
	public ResultCode openPrimary(int segmentCount)
	{
        TaskDatabase database = this.database.openPageStore();
        if (database == null)
        	return ResultCode.MRET_ERR_NOT_SUPPORT;
        if (primaryState == null)
        	primaryState = new SessionState();
        primaryState.channel = database;
        ResultCode resultCode = primaryState.channel.open();
        if (ResultCode.MRET_SUCCESS == resultCode)
        	loadPagesInto(primaryState, segmentCount, true);
        return resultCode;
	}

	public void releasePrimary()
	{
		release(primaryState);
	}
	
	public void setSentBytes(long sentBytes)
	{
		this.sentBytes = sentBytes;
	}

	public void setResultCode(short resultCode)
	{
		this.resultCode = resultCode;
		lastResult = ResultCode.fromCode(resultCode);
	}

	public void setPaused(boolean paused)
	{
		this.paused = paused;
	}

	/**
	 * This filter is the reverse of fetchPageCounted: it counts every entry that is not canceled
	 * and returns true at the first canceled one.
	 */
	public boolean fetchSecondary(MessageInfo messageInfo, boolean shouldIncludeStatus, boolean shouldIncludeMetadata, boolean shouldCreateMissingInfo, ShortHolder countHolder)
	{
		if (countHolder != null)
			countHolder.number = 0;
		if (shouldIncludeStatus)
			return fetchFrom(secondaryState, messageInfo, shouldIncludeStatus, shouldIncludeMetadata, shouldCreateMissingInfo);
		while (fetchFrom(secondaryState, messageInfo, shouldIncludeStatus, shouldIncludeMetadata, shouldCreateMissingInfo))
		{
			ResultCode errorCode = messageInfo.getStatus();
			if (ResultCode.MRET_ERR_CANCELED == errorCode)
				return true;
			if (countHolder != null)
				countHolder.number++;
		}
		return false;
	}

	public ResultCode openSecondary(int segmentCount)
	{
		TaskDatabase database = this.database.openBackupStore();
        if (database == null)
        	return ResultCode.MRET_ERR_NOT_SUPPORT;
        if (secondaryState == null)
        	secondaryState = new SessionState();
        secondaryState.channel = database;
        ResultCode resultCode = secondaryState.channel.open();
        if (ResultCode.MRET_SUCCESS == resultCode)
        	loadPagesInto(secondaryState, segmentCount, true);
        return resultCode;
	}

	public void releaseSecondary()
	{
		release(secondaryState);
	}
	
	public void setOffset(long offset)
	{
		this.offset = offset;
	}

	public short getFileId()
	{
		return fileId;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setHash(String hash)
	{
		this.hash = hash;
	}

	/**
	 * Negative counts are ignored.
	 */
	public void setSendCount(int sendCount)
	{
		if (sendCount >= 0)
			this.sendCount = sendCount;
	}

	public void setLastSendTime(long lastSendTime)
	{
		this.lastSendTime = lastSendTime;
	}

	public void setToken(String token)
	{
		this.token = token;
	}

	public void setPageNumber(int pageNumber)
	{
		this.pageNumber = pageNumber;
	}

	public int getSendCount()
	{
		return sendCount;
	}

	public ResultCode getLastResult()
	{
		return lastResult;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public void setBatchSize(int batchSize)
	{
		this.batchSize = batchSize;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setDescription(String description)
	{
		// A null description is stored as the empty-string default.
		this.description = TextUtil.nonNullOrDefault(description, "", true);
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public int getResultCode()
	{
		return resultCode;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public long getStoredSentBytes()
	{
		return sentBytes;
	}

	/**
	 * Falls back to fileSize when sentBytes is zero or negative; for example, sentBytes 0 with
	 * fileSize 1000 returns 1000.
	 */
	public long getSentBytes()
	{
		return (sentBytes > 0) ? sentBytes : fileSize;
	}

	public long getOffset()
	{
		return offset;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public int getPageNumber()
	{
		return pageNumber;
	}

	public int getBatchSize()
	{
		return batchSize;
	}

	public long getLastSendTime()
	{
		return lastSendTime;
	}

	public boolean isPaused()
	{
		return paused;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public String getUrl()
	{
		return url;
	}

	public String getHash()
	{
		return hash;
	}

	public String getToken()
	{
		return token;
	}

	public int getPriority()
	{
		return priority;
	}

	public String getRemark()
	{
		return remark;
	}

	public String getDescription()
	{
		return description;
	}

	/**
	 * The timestamp is cast to int and matched against each MsgType value. When nothing matches,
	 * SendFileMsg is returned.
	 */
	public MsgType getMessageType()
	{
		MsgType result = MsgType.SendFileMsg;
		
		try
		{
			int messageId = (int)getTimestamp();
			for (MsgType enumItem : MsgType.values())
			{
				if ((enumItem != null) && (enumItem.getValue() == messageId))
				{
					result = enumItem;
					break;
				}
			}
		}
		catch (Exception e)
		{
		}
		
		return result;
	}
	
}
