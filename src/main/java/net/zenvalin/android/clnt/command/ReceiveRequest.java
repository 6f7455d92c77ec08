/*
 * Builds a "relaymsg" request that carries a "receive" message for the target named by id.
 * buildMessage assembles the message text, and buildRequest then encrypts both the id and that
 * text with cryptTextWithKey under basePath, so buildMessage must run first. The channel is either
 * the one passed in or one created on first open, and releaseConnection lets go of it.
 */
package net.zenvalin.android.clnt.command;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.archive.TextUtil;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.http.TransferChannel;

public class ReceiveRequest extends CommandTask 
{
	private TransferChannel session = null;
	/**
	 * Public and set by default to UPID; a null type or id in the constructor leaves these
	 * defaults.
	 */
	public IdType idType = IdType.UPID;
	public String id = "";
	private String message = "";
	private String basePath = "";
	
	public ReceiveRequest(TransferChannel connection, String keyValue, IdType type, String devId)
	{
		basePath = TextUtil.nonNullOrDefault(keyValue, "", false);
		session = connection;
		if (devId != null)
		{
			id = devId;
		}
		
		if (type != null)
		{
			idType = type;
		}
	}
	
	@Override
	public String buildRequest()
	{
		StringBuffer strBuilder = new StringBuffer();
		strBuilder.append("relaymsg").append("\n");
		// Only UPID is tagged "upid"; every other IdType is sent as "devid".
		strBuilder.append((IdType.UPID == idType)? "upid\t": "devid\t");
		strBuilder.append(TextUtil.cryptTextWithKey(id, basePath, true));
		strBuilder.append("\n");
		strBuilder.append(TextUtil.cryptTextWithKey(message, basePath, true));
		
		return strBuilder.toString();
	}
	
	/**
	 * Message layout, tab- and newline-separated: flag and method; nonceKey and runtimeId;
	 * deviceName and distId; sourceId; targetId and pathKey; securityKey; file count with options;
	 * tarPath; then an optional pattern block. Every null string argument except runtimeId is
	 * first turned into an empty string.
	 */
	public void buildMessage(int flag, int method, String nonceKey, 
			String runtimeId, String deviceName, String distId, String sourceId, String targetId, 
			String pathKey, String securityKey, 
			int filecount, String tarPath, String folderPattern, String targetPattern,
			boolean adbPull, Map mediaMsg, boolean canUploadWithoutAccount, boolean writeable, boolean allowDstClt, long weightSize)
	{
		nonceKey = TextUtil.nonNullOrDefault(nonceKey, "", false);
		deviceName = TextUtil.nonNullOrDefault(deviceName, "", false);
		distId = TextUtil.nonNullOrDefault(distId, "", false);
		sourceId = TextUtil.nonNullOrDefault(sourceId, "", false);;
		targetId = TextUtil.nonNullOrDefault(targetId, "", false);
		pathKey = TextUtil.nonNullOrDefault(pathKey, "", false);
		securityKey = TextUtil.nonNullOrDefault(securityKey, "", false);
		tarPath = TextUtil.nonNullOrDefault(tarPath, "", true);
		folderPattern = TextUtil.nonNullOrDefault(folderPattern, "", false);
		targetPattern = TextUtil.nonNullOrDefault(targetPattern, "", false);

	
		StringBuffer strBuilder = new StringBuffer();
		strBuilder.append("receive").append("\n");
		strBuilder.append(String.valueOf(flag)).append('\t').append(String.valueOf(method));
		strBuilder.append("\n").append(TextUtil.defaultIfEmpty(TextUtil.escapeControlChars(nonceKey), ""));
		strBuilder.append("\t").append(TextUtil.defaultIfEmpty(TextUtil.escapeControlChars(runtimeId), ""));
		strBuilder.append("\n").append(TextUtil.defaultIfEmpty(TextUtil.escapeControlChars(deviceName), ""));
		strBuilder.append("\t").append(TextUtil.defaultIfEmpty(TextUtil.escapeControlChars(distId), ""));
		// An empty sourceId, securityKey or tarPath is written as a tab, so its line is still
		// present.
		strBuilder.append("\n").append(TextUtil.defaultIfEmpty(TextUtil.escapeControlChars(sourceId), "\t"));
		strBuilder.append("\n").append(TextUtil.defaultIfEmpty(TextUtil.escapeControlChars(targetId), ""));
		strBuilder.append("\t").append(TextUtil.defaultIfEmpty(TextUtil.escapeControlChars(pathKey), ""));
		strBuilder.append("\n").append(TextUtil.defaultIfEmpty(TextUtil.escapeControlChars(TextUtil.toUnixSeparators(securityKey)), "\t"));
		strBuilder.append("\n").append(TextUtil.defaultIfEmpty(String.valueOf(filecount), ""));
		// Options follow "totalsz:"; for example, filecount 3, weightSize 1024, writeable true and
		// the other flags false give "3\ttotalsz:1024;permmobile".
		strBuilder.append("\t").append("totalsz:" + weightSize);
		if (writeable) strBuilder.append(";" + "permmobile");
		if (allowDstClt) strBuilder.append(";" + "allowalldev");
		if (canUploadWithoutAccount) strBuilder.append(";" + "caseinsensitive");
		
		strBuilder.append("\n").append(TextUtil.defaultIfEmpty(TextUtil.escapeControlChars(TextUtil.toUnixSeparators(tarPath)), "\t"));
		
		// A media map takes precedence over folderPattern. Its block starts with "negative" when
		// adbPull is set and "positive" otherwise, then the case word from
		// canUploadWithoutAccount, then one key-tab-value line per entry in the map's iteration
		// order; null entries are skipped.
		if (mediaMsg != null)
		{
			strBuilder.append('\n').append(adbPull? "negative": "positive").append('\n').append(canUploadWithoutAccount? "caseinsensitive": "casesensitive");
			Set entries = mediaMsg.entrySet();
			Iterator it = entries.iterator();
			while (it.hasNext())
			{
				Map.Entry entry = (Map.Entry)it.next();
				if (entry != null)
				{
					strBuilder.append('\n').append(TextUtil.escapeControlChars(TextUtil.toUnixSeparators((String)entry.getKey()))).append('\t').append(TextUtil.escapeControlChars((String)entry.getValue()));
				}
			}			
		}
		else if (folderPattern != null && !folderPattern.isEmpty())
		{
			// Without a map, a non-empty folderPattern gives one positive, case-sensitive line
			// that pairs it with targetPattern.
			strBuilder.append('\n').append("positive").append('\n').append("casesensitive").append('\n').append(TextUtil.escapeControlChars(TextUtil.toUnixSeparators(folderPattern))).append('\t').append(TextUtil.escapeControlChars(targetPattern));
		}
		
		message = strBuilder.toString();
	}
	
	@Override
	protected void releaseConnection(TransferChannel connection)
	{
		// Releasing the stored session clears it, so the next openConnection creates a fresh
		// channel.
		if (session == connection)
		{
			session.release();
			session = null;
		}
		else
		{
			connection.release();
		}
	}
	
	@Override
	protected TransferChannel openConnection()
	{
		// A channel is created only when none is held; otherwise the held one is acquired again.
		if (session == null)
		{
			session = new TransferChannel();
		}
		else
		{
			session.acquire();
		}
		
		return session;
	}

	@Override
	protected BaseResponse createResponse() 
	{
		return new ValueResponse();
	}
}
