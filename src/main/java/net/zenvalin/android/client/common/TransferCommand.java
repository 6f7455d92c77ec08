/*
 * Holds one transfer command and converts it to and from a line-based text form: type, source path
 * with optional alias, label, target or payload, option flags, and wait and size data. parseLine
 * resets every field and then fills them from a ResponseParser. Pair 0 gives path and label, pair
 * 1 the target or payload, and later pairs the options. toString writes them back in the same
 * order, one pair per line with a tab between name and value. It leaves out false, zero and empty
 * values, so they reparse as defaults. storePayload and getPayload keep a payload inline or in the
 * LoginSession item store.
 */
package net.zenvalin.android.client.common;

import static app.archive.TextUtil.defaultIfEmpty;
import static app.archive.TextUtil.escapeControlChars;
import static app.archive.TextUtil.nonNullOrDefault;
import static app.archive.TextUtil.toNativeSeparators;
import static app.archive.TextUtil.toUnixSeparators;

import net.zenvalin.store.NameValuePair;
import net.zenvalin.store.ResponseParser;
import net.zenvalin.store.StringHolder;
import app.archive.ResultCode;

public class TransferCommand {

	/**
	 * NONE until a known header or setType sets it.
	 */
	protected CommandType type = CommandType.NONE;
	protected String label = "";
	/**
	 * Kept with Unix separators by setPath; getPathName gives the native form.
	 */
	protected String path = "";
	protected String alias = "";
	protected String target = "";
	protected String targetPath = "";
	/**
	 * Stored with a prefix: "s:" plus the text inline, or "l:" plus an id of a LoginSession item.
	 * It is held raw when parseLine reads it; read it through getPayload.
	 */
	protected String payload = ""; //data payload
	
	/**
	 * Each flag maps to one option name in parseLine and toString, e.g. removeSource to "rmsrc".
	 */
	protected boolean encrypt = false;
	protected boolean overwrite = false;
	protected boolean rename = false;
	protected boolean mkdirs = false;
	protected boolean removeSource = false;
	protected boolean skipHidden = false;
	protected boolean noCaseFs = false;
	protected boolean permMobile = false;
	protected boolean allowAllDevices = false;
	protected boolean filterSet = false;
	protected boolean recvDirDone = false;
	/**
	 * waitId 0 means no wait is attached; toString then writes no waitid line, so waitSub and
	 * waitTimeout set alone are not sent.
	 */
	protected int waitId = 0;
	protected int waitSub = 0;
	protected long waitTimeout = 0;
	protected long messageId = 0;
	protected String firstFileName = "";
	protected String mediaType = "";
	protected String expireDate = "";
	protected int fileCount = 0;
	protected long totalFileSize = 0;
	protected int waitTime = 0;
	
	/**
	 * SINGLE is the default and toString never writes it; isSingle also counts null as SINGLE.
	 */
	protected TransferMode mode = TransferMode.SINGLE;
	/**
	 * toString sends it only when it starts with "streaming".
	 */
	protected String streamingTag = "";
	
	/** Attached waitid subject */
	public int getWaitId() { return this.waitId; }
	public int getWaitSub() { return this.waitSub; }
	public long getWaitTimeout() { return this.waitTimeout; }

	public long getMessageId() {
		return messageId;
	}

	public String getFirstFileName() {
		return firstFileName;
	}

	public String getMediaType() {
		return mediaType;
	}

	public String getExpireDate() {
		return expireDate;
	}

	public int getFileCount() {
		return fileCount;
	}

	public long getTotalFileSize() {
		return totalFileSize;
	}

	public int getWaitTime() {
		return waitTime;
	}

	public TransferCommand() {
	}
	
	public TransferCommand(String line) {
		parseLine(line);
	}
	
	/**
	 * Restores type, paths, label, target, payload, flags, mode, streaming tag, wait data and
	 * message id. The alias, file count, total size, first file name, media type, expiry date and
	 * waitTime keep their values, whereas parseLine clears them all.
	 */
	public void reset() {
		this.type = CommandType.NONE;
		this.label = "";
		this.path = "";
		this.target = "";
		this.targetPath = "";
		this.payload = "";
		
		this.encrypt = false;
		this.overwrite = false;
		this.rename = false;
		this.mkdirs = false;
		this.removeSource = false;
		this.skipHidden = false;
		this.noCaseFs = false;
		this.permMobile = false;
		this.allowAllDevices = false;
		this.filterSet = false;
		this.recvDirDone = false;
		this.mode = TransferMode.SINGLE;
		this.streamingTag = "";
		this.waitId = 0;
		this.waitSub = 0;
		this.waitTimeout = 0;
		this.messageId = 0;
	}

	/** Attach file transfer count information */
	public void setFileCount(int fileCount) { this.fileCount = fileCount; }

	/** Attach waitid subject */
	public void setWait(int waitId, int waitSub, long waitTimeout) {
		this.waitId = waitId;
		this.waitSub = waitSub;
		this.waitTimeout = waitTimeout;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	/**
	 * Every field is reset first, so a field whose option is absent from the line ends at its
	 * default, not at its previous value.
	 */
	public void parseLine(String commandLine) {
		type = CommandType.NONE;
		label = "";
		path = "";
		alias = "";
		target = "";
		targetPath = "";
		payload = "";

		encrypt = false;
		overwrite = false;
		rename = false;
		mkdirs = false;
		removeSource = false;
		skipHidden = false;
		noCaseFs = false;
		permMobile = false;
		allowAllDevices = false;
		filterSet = false;
		recvDirDone = false;
		mode = TransferMode.SINGLE;
		streamingTag = "";
		waitId = 0;
		waitSub = 0;
		waitTimeout = 0;
		messageId = 0;
		firstFileName = "";
		mediaType = "";
		expireDate = "";
		fileCount = 0;
		totalFileSize = 0;
		waitTime = 0;

		if (commandLine == null) {
			type = CommandType.NONE;
		}

		ResponseParser parser = new ResponseParser();
		parser.parse(commandLine);
		type = CommandType.fromWireName(parser.getHeader());

		// Pairs are read by index until getPair returns null; for the first two pairs the
		// position, not the name, decides what they mean.
		for (int i = 0; ; i++) {
			NameValuePair p = parser.getPair(i);
			if (p == null) {
				break;
			}
			if (i == 0) {
				path = nonNullOrDefault(p.getName(), "", true);
				if (path != null) {
					// The name may hold path and alias joined by a tab, as toString writes them;
					// e.g. "docs/a.txt\tA" gives path "docs/a.txt" and alias "A", and parts after
					// the second are dropped.
					String[] pathParts = path.split("\t");
					if (pathParts != null) {
						if (pathParts.length > 0) {
							path = pathParts[0];
						}
						if (pathParts.length > 1) {
							alias = pathParts[1];
						}
					}
				}
				label = nonNullOrDefault(p.getValue(), "", true);
			}
			else if (1 == i) {
				// For SENDFILE the second name is the payload, kept with its prefix so getPayload
				// can decode it; otherwise the name is the target path and the value the target.
				if (CommandType.SENDFILE == type) {
					payload = nonNullOrDefault(p.getName(), "", true);
				}
				else {
					targetPath = nonNullOrDefault(p.getName(), "", true);
					target = nonNullOrDefault(p.getValue(), "", true);
				}
			}
			else {
				// Options are tested with separate ifs, so when dir, multi and multilist all
				// appear, the last one in the line sets the mode.
				String cfg = nonNullOrDefault(p.getName(), "", true);
				
				if (cfg.equals("enc")) {
					encrypt = true;
				}
				if (cfg.equals("overwrite")) {
					overwrite = true;
				}
				if (cfg.equals("rename")) {
					rename = true;
				}
				if (cfg.equals("mkdirs")) {
					mkdirs = true;
				}
				if (cfg.equals("rmsrc")) {
					removeSource = true;
				}
				if (cfg.equals("skiphidden")) {
					skipHidden = true;
				}
				if (cfg.equals("nocasefs")) {
					noCaseFs = true;
				}
				if (cfg.equals("permmobile")) {
					permMobile = true;
				}
				if (cfg.equals("allowalldev")) {
					allowAllDevices = true;
				}
				if (cfg.equals("filterset")) {
					filterSet = true;
				}
				if (cfg.equals("recvdirdone")) {
					recvDirDone = true;
				}
				if (cfg.equals("dir")) {
					mode = TransferMode.DIR;
				}
				if (cfg.equals("multi")) {
					mode = TransferMode.MULTI;
				}
				if (cfg.equals("multilist")) {
					mode = TransferMode.MULTILIST;
				}
				
				// Any name beginning with "streaming" is kept whole as the tag.
				if (cfg.startsWith("streaming")) {
					streamingTag = cfg;
				}

				// The value is id[:sub[:timeout]]; e.g. "12:3:5000" gives waitId 12, waitSub 3,
				// waitTimeout 5000, and "12" gives waitId 12, waitSub 0. Parts past the third are
				// ignored.
				if (cfg.equals("waitid")) {
					// A parse failure stops at the failing part and keeps what was set before it:
					// "12:x" leaves waitId 12 and waitSub 0.
					try {
						String waitVal = p.getValue().trim();

						String[] waitParts = waitVal.split(":");
						waitSub = 0;
						// Reached only when the value is all colons, e.g. ":", whose split is
						// empty; parsing the whole value then fails and waitId keeps its value.
						if (waitParts == null || waitParts.length <= 0) {
							waitId = Integer.parseInt(waitVal);
						}
						else if (waitParts.length <= 1) {
							waitId = Integer.parseInt(waitParts[0].trim());
						}
						else if (waitParts.length <= 2) {
							waitId = Integer.parseInt(waitParts[0].trim());
							waitSub = Integer.parseInt(waitParts[1].trim());
						}
						else {
							waitId = Integer.parseInt(waitParts[0].trim());
							waitSub = Integer.parseInt(waitParts[1].trim());
							waitTimeout = Long.parseLong(waitParts[2].trim());
						}
					}
					catch (Exception e) {}
				}

				// A numeric option that fails to parse is ignored, leaving 0 from the reset above
				// or the value of an earlier option of the same name.
				if (cfg.equals("msgid")) {
					try {
						messageId = Long.parseLong(p.getValue());
					}
					catch (Exception e) {}
				}

				if (cfg.equals("firstfilenm")) {
					firstFileName = p.getValue();
				}

				if (cfg.equals("mediatype")) {
					mediaType = p.getValue();
				}

				if (cfg.equals("expiredate")) {
					expireDate = p.getValue();
				}

				if (cfg.equals("filecnt")) {
					try {
						fileCount = Integer.parseInt(p.getValue());
					}
					catch (Exception e) {}
				}

				if (cfg.equals("totfilesz")) {
					try {
						totalFileSize = Long.parseLong(p.getValue());
					}
					catch (Exception e) {}
				}

				if (cfg.equals("waittime")) {
					try {
						waitTime = Integer.parseInt(p.getValue());
					}
					catch (Exception e) {}
				}
			}
		}
	}

	/**
	 * Null is stored as NONE so that toString can always call getWireName.
	 */
	public void setType(CommandType type) {
		if (type == null) {
			type = CommandType.NONE;
		}
		this.type = type;
	}

	public void setMode(TransferMode mode) {
		this.mode = mode;
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

	public CommandType getType() {
		return type;
	}

	public void setTotalFileSize(long tfs) {
		this.totalFileSize = tfs;
	}

	public void setLabel(String label) {
		label = nonNullOrDefault(label, "", true);
		this.label = label;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Unix separators make the wire form the same on every platform.
	 */
	public void setPath(String path) {
		path = toUnixSeparators(nonNullOrDefault(path, "", true));
		this.path = path;
	}

	public void setRename(boolean rename) {
		this.rename = rename;
	}

	public String getPathName() {
		return toNativeSeparators(this.path);
	}

	/** The path as stored, with Unix separators (see getPathName). */
	public String getPath() {
		return this.path;
	}

	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}

	public void setAlias(String alias) {
		alias = nonNullOrDefault(alias, "", true);
		this.alias = alias;
	}

	public void setMkdirs(boolean mkdirs) {
		this.mkdirs = mkdirs;
	}

	public String getAlias() {
		return alias;
	}

	public void setTarget(String target) {
		target = nonNullOrDefault(target, "", true);
		this.target = target;
	}

	public void setSkipHidden(boolean skipHidden) {
		this.skipHidden = skipHidden;
	}
	
	/**
	 * Short payloads are kept inline ("s:"), longer ones are stored separately
	 * and referenced by id ("l:").
	 */
	public ResultCode storePayload(String newPayload) {
		ResultCode rc = ResultCode.MRET_SUCCESS;
		newPayload = nonNullOrDefault(newPayload, "", false);

		// Over 20 characters goes to the item store; e.g. "hello" becomes "s:hello", while a
		// 25-character text is stored under an id and the field becomes "l:<id>".
		boolean useLong = newPayload.length() > 20;

		// An existing "l:" payload reuses its id: long text updates that item, inserting it if the
		// update fails, and short text deletes the item and goes inline. An id that does not parse
		// counts as 0 and is treated as a fresh insert.
		if (payload != null && payload.startsWith("l:")) {
			long itemId = 0;
			try {
				itemId = Long.parseLong(payload.substring(2));
			}
			catch (Exception e) {}

			if (useLong) {
				if (0 == itemId) {
					// New ids are the current time in milliseconds.
					itemId = System.currentTimeMillis();
					ResultCode storeOk = ResultCode.MRET_SUCCESS;
					rc = LoginSession.getInstance().insertItem(itemId, "", newPayload);
					// On failure the payload keeps its previous value and the store's code is
					// returned.
					if (storeOk == rc) {
						payload = String.format("l:%s", String.valueOf(itemId));
					}
				}
				else {
					if (ResultCode.MRET_SUCCESS != LoginSession.getInstance().updateItem(itemId, "", newPayload)) {
						rc = LoginSession.getInstance().insertItem(itemId, "", newPayload);
					}
				}
			}
			else {
				LoginSession.getInstance().deleteItem(itemId);
				// Empty text is stored with no prefix, and getPayload returns it as it is.
				if (newPayload.isEmpty()) {
					payload = newPayload;
				}
				else {
					payload = String.format("s:%s", newPayload);
				}
			}
		}
		else {
			if (useLong) {
				long itemId = System.currentTimeMillis();
				ResultCode storeOk = ResultCode.MRET_SUCCESS;
				rc = LoginSession.getInstance().insertItem(itemId, "", newPayload);
				if (storeOk == rc) {
					payload = String.format("l:%s", String.valueOf(itemId));
				}
			}
			else {
				if (newPayload.isEmpty()) {
					payload = newPayload;
				}
				else {
					payload = String.format("s:%s", newPayload);
				}
			}
		}

		return rc;
	}

	public String getTarget() {
		return this.target;
	}

	public void setNoCaseFs(boolean noCaseFs) {
		this.noCaseFs = noCaseFs;
	}
	
	/**
	 * Reverses storePayload: "s:" text loses the prefix, an "l:" id is loaded from LoginSession,
	 * and a payload with no known prefix is returned unchanged.
	 */
	public String getPayload() {
		String rc = "";
		if (payload == null) {
			rc = "";
		}
		else if (payload.startsWith("s:")) {
			rc = payload.substring(2);
		}
		else if (payload.startsWith("l:")) {
			long itemId = 0;
			try {
				itemId = Long.parseLong(payload.substring(2));
			}
			catch (Exception e) {}
			// An id of 0, or one that does not parse, yields an empty string with no lookup.
			if (0 == itemId) {
				rc = "";
			}
			else {
				StringHolder retValue = new StringHolder();
				LoginSession.getInstance().loadItem(itemId, null, retValue);
				// A null result from the load is reported as an empty string.
				rc = retValue.text == null ? "" : retValue.text;
			}
		}
		else {
			rc = payload;
		}
		return rc;
	}

	/**
	 * Same separator rule as setPath; getTargetPathName gives the native form.
	 */
	public void setTargetPath(String targetPath) {
		targetPath = toUnixSeparators(nonNullOrDefault(targetPath, "", true));
		this.targetPath = targetPath;
	}

	public void setPermMobile(boolean permMobile) {
		this.permMobile = permMobile;
	}

	public String getTargetPathName() {
		return toNativeSeparators(this.targetPath);
	}

	public void setStreamingTag(String streamingTag) {
		streamingTag = nonNullOrDefault(streamingTag, "", true);
		this.streamingTag = streamingTag;
	}

	public void setAllowAllDevices(boolean allowAllDevices) {
		this.allowAllDevices = allowAllDevices;
	}

	public void setFirstFileName(String firstFileName) {
		firstFileName = nonNullOrDefault(firstFileName, "", false);
		this.firstFileName = firstFileName;
	}

	public void setFilterSet(boolean filterSet) {
		this.filterSet = filterSet;
	}

	public boolean isEncrypt() {
		return encrypt;
	}

	public void setMediaType(String mediaType) {
		mediaType = nonNullOrDefault(mediaType, "", false);
		this.mediaType = mediaType;
	}

	public void setRecvDirDone(boolean recvDirDone) {
		this.recvDirDone = recvDirDone;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setExpireDate(String expireDate) {
		expireDate = nonNullOrDefault(expireDate, "", false);
		this.expireDate = expireDate;
	}

	public boolean isRemoveSource() {
		return removeSource;
	}

	public boolean isSkipHidden() {
		return skipHidden;
	}

	public boolean isNoCaseFs() {
		return noCaseFs;
	}

	public boolean isPermMobile() {
		return permMobile;
	}

	public boolean isAllowAllDevices() {
		return allowAllDevices;
	}

	public boolean isFilterSet() {
		return filterSet;
	}

	public TransferMode getMode() {
		return mode;
	}

	public boolean isDirOrMulti() {
		return TransferMode.DIR == mode || TransferMode.MULTI == mode;
	}

	/**
	 * Same as isDirOrMulti plus MULTILIST.
	 */
	public boolean isDirOrMultiOrList() {
		return TransferMode.DIR == mode || TransferMode.MULTI == mode || TransferMode.MULTILIST == mode;
	}

	public boolean isDir() {
		return TransferMode.DIR == mode;
	}

	/**
	 * Writes the header line, then the pairs in the order parseLine reads them; flags appear only
	 * when true and values only when nonzero or non-empty.
	 */
	@Override
	public String toString() {
	
		StringBuffer rc = new StringBuffer();
		
		rc.append(type.getWireName() + '\n');
		// Path and alias are joined with a tab before escaping; parseLine splits them apart again.
		if (alias != null && !alias.isEmpty()) {
			rc.append(escapeControlChars(path.concat("\t").concat(alias)));
		}
		else {
			rc.append(escapeControlChars(path));
		}
		rc.append('\t' + label + '\n');
		
		if (type == CommandType.SENDFILE) {
			// The payload goes out in its stored prefixed form, and an empty one is written as a
			// lone tab so the line is not blank.
			rc.append(defaultIfEmpty(escapeControlChars(payload), "\t") + "\n");
		}
		else {
			rc.append(targetPath + '\t' + target + '\n');
		}
		if (encrypt) {
			rc.append("enc\n");
		}
		if (overwrite) {
			rc.append("overwrite\n");
		}
		if (rename) {
			rc.append("rename\n");
		}
		if (mkdirs) {
			rc.append("mkdirs\n");
		}
		if (removeSource) {
			rc.append("rmsrc\n");
		}
		if (skipHidden) {
			rc.append("skiphidden\n");
		}
		if (noCaseFs) {
			rc.append("nocasefs\n");
		}
		if (permMobile) {
			rc.append("permmobile\n");
		}
		if (allowAllDevices) {
			rc.append("allowalldev\n");
		}
		if (filterSet) {
			rc.append("filterset\n");
		}
		if (recvDirDone) {
			rc.append("recvdirdone\n");
		}

		// SINGLE writes nothing, matching parseLine's default.
		if (TransferMode.DIR == mode) {
			rc.append("dir\n");
		}
		else if (TransferMode.MULTI == mode) {
			rc.append("multi\n");
		}
		else if (TransferMode.MULTILIST == mode) {
			rc.append("multilist\n");
		}
		
		if (streamingTag.startsWith("streaming")) {
			rc.append(streamingTag).append("\n");
		}

		// Always three parts, e.g. "waitid\t12:0:0", which parseLine reads back through its
		// three-part branch.
		if (waitId != 0) {
			rc.append("waitid"  + '\t' + String.valueOf(waitId) + ":" + String.valueOf(waitSub) + ":" + String.valueOf(waitTimeout) + "\n");
		}

		if (0 != messageId) {
			rc.append("msgid"  + '\t' + String.valueOf(messageId) + "\n");
		}

		if (fileCount != 0) {
			rc.append("filecnt"  + '\t' + String.valueOf(fileCount) + "\n");
		}

		if (0 != totalFileSize) {
			rc.append("totfilesz"  + '\t' + String.valueOf(totalFileSize) + "\n");
		}

		if (waitTime != 0) {
			rc.append("waittime"  + '\t' + String.valueOf(waitTime) + "\n");
		}

		if (firstFileName != null && !firstFileName.isEmpty()) {
			rc.append("firstfilenm"  + '\t' + firstFileName + "\n");
		}

		if (mediaType != null && !mediaType.isEmpty()) {
			rc.append("mediatype"  + '\t' + mediaType + "\n");
		}

		if (expireDate != null && !expireDate.isEmpty()) {
			rc.append("expiredate"  + '\t' + expireDate + "\n");
		}
		
		return rc.toString();
	}

	public boolean isMulti() {
		return TransferMode.MULTI == mode;
	}

	public boolean isMultiList() {
		return TransferMode.MULTILIST == mode;
	}

	public boolean isSingle() {
		return mode == null || TransferMode.SINGLE == mode;
	}

	public String getStreamingTag() {
		return streamingTag;
	}

}
