/*
 * Holds the settings of one file operation and lets callers choose its kind through chained calls.
 * Each of copy, setRange, compress, prepare, uncompress and clip first passes this object to the
 * owner through setTask and then calls setCopyMode. setCopyMode always resets the operation to CP,
 * so compress, uncompress and clip set their own type only after that call. The configure
 * overloads fill the source, name, target, texts and item options in one call, while the getters
 * return the stored values.
 */
package net.zenvalin.android.client.common;

import app.archive.TextUtil;

import java.util.List;

/**
 * a file operation (copy, compress, uncompress, clip) that registers itself with its owner
 *
 */
public class FileOperation
{
	boolean checked;
	String name;
	FileSystemType source;
	boolean includeHidden;
	String targetDir;
	String targetName;
	String description;
	String payload;
	String comment;
	FileOperationType operation;
	boolean keepOriginal;
	boolean followLinks;
	long startTime;
	int priority;
	int quality;
	long deadline;
	List items;
	/**
	 * Receives this object through setTask from every method that chooses the kind of operation.
	 */
	final TaskHolder owner;

	public FileOperation copy() { owner.setTask(this); setCopyMode(true); return this; }
	/**
	 * Same as copy (CP, checked true), plus the timing fields stored as given.
	 */
	public FileOperation setRange(long startTime, int priority, int quality, long deadline) { owner.setTask(this); setCopyMode(true); this.startTime = startTime; this.priority = priority; this.quality = quality; this.deadline = deadline; return this; }
	/**
	 * The format goes into payload, which no getter here returns.
	 */
	public FileOperation compress(String format) { owner.setTask(this); setCopyMode(false); operation = FileOperationType.COMPRESS; payload = TextUtil.nonNullOrDefault(format, "", false); return this; }
	/**
	 * Delegates with an empty name, so getName returns "" afterwards.
	 */
	public FileOperation configure(FileSystemType source, String targetDir, String targetFileName, String description, String comment, List items, boolean followLinks, boolean includeHidden, boolean keepOriginal) { return configure(source, "", targetDir, targetFileName, description, comment, items, followLinks, includeHidden, keepOriginal); }
	public FileOperation configure(FileSystemType source, String name, String targetDir, String targetFileName, String description, String comment, List items, boolean followLinks, boolean includeHidden, boolean keepOriginal) { setSource(source); setName(name); setTargetDir(targetDir); setTargetName(targetFileName); setDescription(description); setComment(comment); setItemOptions(items, followLinks, includeHidden);  setKeepOriginal(keepOriginal); return this; }
	public void setItemOptions(List items, boolean followLinks, boolean includeHidden) { this.items = items; this.followLinks = followLinks; this.includeHidden = includeHidden; }
	public void setSource(FileSystemType source) { this.source = source; }
	/**
	 * Always resets the type to CP, so callers that want another type must set it after this call;
	 * checked is true for copy and setRange, false otherwise.
	 */
	public void setCopyMode(boolean boolVal) { operation = FileOperationType.CP; checked = boolVal; }
	public FileOperation prepare() { owner.setTask(this); setCopyMode(false); return this; }
	public void setName(String name) { this.name = name; }
	public void setKeepOriginal(boolean keepOriginal) { this.keepOriginal = keepOriginal; }
	public FileOperation uncompress() { owner.setTask(this); setCopyMode(false); operation = FileOperationType.UNCOMPRESS; return this; }
	public void setTargetDir(String targetDir) { this.targetDir = TextUtil.nonNullOrDefault(targetDir, "", true); }
	public FileOperation clip() { owner.setTask(this); setCopyMode(false); operation = FileOperationType.CLIP; return this; }
	public void setTargetName(String targetFileName) { this.targetName = TextUtil.nonNullOrDefault(targetFileName, "", true); }
	public FileSystemType getSource() { return source; }
	public void setDescription(String description) { this.description = TextUtil.nonNullOrDefault(description, "", true); }
	/**
	 * The constructor leaves name null; this maps that case to "".
	 */
	public String getName() { return name == null ? "" : name; }
	public void setComment(String comment) { this.comment = TextUtil.nonNullOrDefault(comment, "", true); }
	public FileOperationType getOperation() { return operation; }
	public boolean isChecked() { return checked; }
	public boolean isIncludeHidden() { return includeHidden; }
	public String getTargetDir() { return targetDir; }
	public String getTargetName() { return targetName; }
	public String getDescription() { return description; }
	public String getComment() { return comment; }
	public long getStartTime() { return startTime; }
	public int getPriority() { return priority; }
	public int getQuality() { return quality; }
	public long getDeadline() { return deadline; }
	public boolean isFollowLinks() { return followLinks; }
	public boolean isKeepOriginal() { return keepOriginal; }
	public List getItems() { return items; }
	
	/**
	 * Starts in the same state copy() leaves, CP with checked true, but does not register with the
	 * owner until a kind-setting method is called.
	 */
	public FileOperation(TaskHolder taskHolder)
	{
		owner = taskHolder;
		name = null;
		source = null;
		checked = true;
		includeHidden = false;
		targetDir = "";
		targetName = "";
		description = "";
		payload = "";
		comment = "";
		operation = FileOperationType.CP;
		keepOriginal = false;
		followLinks = false;
		startTime = 0;
		priority = 0;
		quality = 0;
		deadline = 0;
		items = null;
	}
	
}
