package net.zenvalin.android.conn;

import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import app.archive.ResultCode;
import app.archive.TextUtil;
import app.net.util.NetUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.ClientSession;
import net.zenvalin.android.client.common.FileCacheManager;
import net.zenvalin.android.client.common.FileInfo;
import net.zenvalin.android.client.common.WaitSendDbManager;
import net.zenvalin.android.response.DirectoryEntryResponse;
import net.zenvalin.android.response.DirectoryListResponse;
import net.zenvalin.android.response.FileMetaResponse;
import net.zenvalin.android.response.FileWaitResponse;
import net.zenvalin.android.response.MediaFileResponse;
import net.zenvalin.android.response.TransferListResponse;
import net.zenvalin.android.response.TransferProgressResponse;
import net.zenvalin.android.response.TransferStatusResponse;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.NetworkType;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.store.Command;
import net.zenvalin.store.FileHeader;
import net.zenvalin.store.FileType;
import net.zenvalin.store.ContentType;
import net.zenvalin.store.LongHolder;
import net.zenvalin.store.MessageType;
import net.zenvalin.store.NameValuePair;
import net.zenvalin.store.PathCache;
import net.zenvalin.store.RecordInfo;
import net.zenvalin.store.ResponseParser;
import net.zenvalin.store.TaskStatus;

/**
 * File server worker: takes a peer session that TransferWorker has logged in, reads the peer's
 * commands one after another and answers each on the phone's own files, with replies in the JSON
 * that the client commands parse. A session that stays quiet is parked on the idle queue, where a
 * ReceiveWorker watches it. The static methods serve the same server from the local binder
 * (FileServiceBinder): wait-send registration, send results and received messages.
 */
public class HandlerWorker extends ServiceTaskThread
{
	/** time a parked session may stay silent: own account / other accounts */
	static final long IDLE_LIMIT_SAME = 10 * 60 * 1000L;
	static final long IDLE_LIMIT_OTHER = 5 * 60 * 1000L;
	/** chunk of a file body handed to the channel per call */
	static final int SEND_SLICE_MS = 3000;

	final Handler handler;
	final BlockingQueue idleQueue;
	final BlockingQueue activeQueue;
	final CancelFlagAdapter listener;

	/** queue this worker takes sessions from, and the queue a quiet session is parked on */
	BlockingQueue takeQueue;
	BlockingQueue parkQueue;
	/** how long a served session may stay silent before it is parked */
	int commandWait = 3000;

	final FileHeader message = new FileHeader();
	final ResponseParser parser = new ResponseParser();
	final ProgressCallback progress = new ProgressCallback(this);
	final MediaFileScanner scanner = new MediaFileScanner(this);

	HandlerWorker(Service service, Handler handler, BlockingQueue idleQueue, BlockingQueue activeQueue,
			CancelFlagAdapter listener)
	{
		super(service);
		this.handler = handler;
		this.idleQueue = idleQueue;
		this.activeQueue = activeQueue;
		this.listener = listener;
		this.takeQueue = activeQueue;
		this.parkQueue = idleQueue;
	}

	@Override
	protected boolean isCancelled()
	{
		return (null != listener && listener.isCancelled3()) || isInterrupted();
	}

	@Override
	protected Service getService()
	{
		return super.getService();
	}

	@Override
	public void run()
	{
		if (null == takeQueue) return;
		while (!isCancelled()) {
			NetworkSession session = null;
			try {
				session = (NetworkSession) takeQueue.poll(3000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ex) {
				// the manager interrupts its workers only to stop them
				break;
			} catch (Exception ex) {
				if (isCancelled()) break;
			}
			if (null == session) continue;
			try {
				session = serve(session);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (null != session) {
					session.close();
				}
			}
		}
		// the server is stopping: sessions still waiting in this worker's queue are closed
		while (true) {
			NetworkSession left = (NetworkSession) takeQueue.poll();
			if (null == left) break;
			left.close();
		}
	}

	/**
	 * Answers the session's commands until it goes quiet, fails or the server stops.
	 * @return the session when it still has to be closed, null when it was parked
	 */
	NetworkSession serve(NetworkSession session)
	{
		FileTransferChannel channel = session.getConnection();
		if (null == channel) return session;
		while (!isCancelled()) {
			ResultCode ret = receiveWithRetry(channel, message, ContentType.TEXT, MessageType.COMMAND, commandWait, 20000);
			if (ResultCode.MRET_SUCCESS == ret) {
				session.touch();
				if (!handleCommand(session, message.getText())) {
					return session;
				}
				continue;
			}
			if (ResultCode.MRET_ERR_TIMEOUT != ret) {
				// broken link, garbage or a half read message: the session is dropped
				return session;
			}
			// nothing arrived: park the session unless it has been silent too long
			if (session.isExpired(IDLE_LIMIT_SAME, IDLE_LIMIT_OTHER) || null == parkQueue) {
				return session;
			}
			try {
				if (parkQueue.offer(session, 1000, TimeUnit.MILLISECONDS)) {
					session.releaseLocks();
					return null;
				}
			} catch (Exception ex) {
			}
		}
		return session;
	}

	/**
	 * @return false when the session must be closed after this command
	 */
	boolean handleCommand(NetworkSession session, String text)
	{
		if (!parser.parse(text)) {
			return sendReply(session, error(new ValueResponse(), ResultCode.MRET_ERR_INVALID_MSG, "Invalid message"));
		}
		// a command without any line feed carries only its header, which the parser keeps from
		// the message before
		Command cmd = (null != text && text.indexOf('\n') < 0) ? Command.fromText(text.trim()) : parser.getCommand();
		switch (cmd) {
		case CHKALIVE:
			return sendReply(session, error(new ValueResponse(), ResultCode.MRET_SUCCESS, "Success"));
		case LSDIR:
			return sendReply(session, listDirectory(session));
		case GETINFO:
			return sendReply(session, getInfo(session));
		case GETDIRFILECNT:
			return sendReply(session, countFiles(session));
		case SEARCHFILE:
			return sendReply(session, searchFiles(session));
		case MKDIR:
			return sendReply(session, makeDirectory(session));
		case RENAME:
			return sendReply(session, rename(session));
		case RM:
			return sendReply(session, remove(session, false));
		case RMDIR:
			return sendReply(session, remove(session, true));
		case GETTHUMBNAIL:
			return sendThumbnail(session);
		case GET:
			return sendFile(session);
		case PUT:
			return receiveFile(session);
		case CP:
			return sendReply(session, copyOrMove(session, false));
		case MV:
			return sendReply(session, copyOrMove(session, true));
		case GETJOB:
		case CANCELJOB:
			// every command runs to its end before the reply, so no job is ever left running
			return sendReply(session, error(new ValueResponse(), ResultCode.MRET_ERR_NO_EXIST, "No such job"));
		case SHUTDOWN:
			sendReply(session, error(new ValueResponse(), ResultCode.MRET_SUCCESS, "Success"));
			return false;
		default:
			return sendReply(session, error(new ValueResponse(), ResultCode.MRET_ERR_NOT_SUPPORT, "Not supported"));
		}
	}

	static BaseResponse error(BaseResponse response, ResultCode code, String text)
	{
		response.setResCode(code.getCode());
		response.setResult(text);
		return response;
	}

	boolean sendReply(NetworkSession session, BaseResponse response)
	{
		message.setText(response.toJson());
		ResultCode ret = sendWithRetry(session.getConnection(), message, MessageType.JSON, false, 10000);
		return ResultCode.MRET_SUCCESS == ret;
	}

	//////////////////////////////////////////////////////////////
	// paths and permissions
	//////////////////////////////////////////////////////////////

	static File storageRoot()
	{
		File root = Environment.getExternalStorageDirectory();
		return (null != root) ? root : new File("/");
	}

	/**
	 * Turns a path as sent on the wire into a local file. An empty path is the storage root.
	 */
	static File localFile(String wirePath)
	{
		String path = TextUtil.toNativeSeparators(TextUtil.nonNullOrDefault(wirePath, "", true).trim());
		if (path.isEmpty() || path.equals(File.separator)) {
			return storageRoot();
		}
		if (!path.startsWith(File.separator)) {
			return new File(storageRoot(), path);
		}
		return new File(path);
	}

	/**
	 * The account's own devices reach every file. Any other user reads what the share store grants
	 * to it (a shared folder, or the wait-send record its login names) and writes only where its
	 * share entry has the write flag. A recipient under a wait also lists and looks at the wait's
	 * folder itself, which the share store keeps locked (a folder to look into, not to read), but
	 * no folder below it that the wait does not send.
	 */
	static boolean canAccess(NetworkSession session, File file, boolean write)
	{
		if (session.isSameAccount()) return true;
		String user = session.getUserName();
		if (write) {
			TaskStatus status = new TaskStatus();
			File dir = file.isDirectory() ? file : file.getParentFile();
			return null != dir
					&& ResultCode.MRET_SUCCESS == FileCacheManager.getInstance().lookupEntry(dir.getAbsolutePath(), user, status, true)
					&& status.flags.write && !PathCache.isExpired(status.timestamp);
		}
		FileTransferChannel channel = session.getConnection();
		boolean mobile = null != channel && NetworkType.MOBILE == channel.getNetworkType();
		FileCacheManager shares = FileCacheManager.getInstance();
		if (ResultCode.MRET_SUCCESS == shares.checkPermission(file.getAbsolutePath(), user, session.getWaitId(), 0, mobile, false)) {
			return true;
		}
		File parent = file.getParentFile();
		return 0 != session.getWaitId() && file.isDirectory()
				&& ResultCode.MRET_SUCCESS == shares.checkPermission(file.getAbsolutePath(), user, session.getWaitId(), 0, mobile, true)
				&& (null == parent || ResultCode.MRET_SUCCESS != shares.checkPermission(parent.getAbsolutePath(), user, session.getWaitId(), 0, mobile, true));
	}

	static void fillEntry(DirectoryEntryResponse entry, File file, Calendar calendar)
	{
		entry.setPath(file.getAbsolutePath());
		entry.setDispName(file.getName());
		if (file.isDirectory()) {
			String[] names = file.list();
			entry.setSize((null != names) ? names.length : 0);
			entry.setFileType(FileType.TYPE_DIR);
			entry.setThumbnail(false);
		} else {
			entry.setSize(file.length());
			entry.setFileType(file.isFile() ? FileType.TYPE_FILE : FileType.TYPE_UNKNOWN);
			String mime = mimeType(file.getName());
			entry.setMimeType(mime);
			entry.setThumbnail(mime.startsWith("image/") || mime.startsWith("video/"));
		}
		calendar.setTimeInMillis(file.lastModified());
		entry.setCtime(TextUtil.formatCalendar(calendar));
		entry.setMtime(TextUtil.formatCalendar(calendar));
	}

	static String extension(String name)
	{
		int dot = name.lastIndexOf('.');
		return (dot <= 0) ? "" : name.substring(dot + 1);
	}

	static String mimeType(String name)
	{
		int dot = name.lastIndexOf('.');
		if (dot <= 0) return "";
		String ext = name.substring(dot + 1).toLowerCase(Locale.US);
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return (null != mime) ? mime : "";
	}

	//////////////////////////////////////////////////////////////
	// file commands
	//////////////////////////////////////////////////////////////

	/**
	 * lsdir\n&lt;sort&gt;\t(asc|desc)\n&lt;path&gt;\t[skiphidden;][waitid:N;][filter:F;][\n&lt;start&gt;[\n&lt;count&gt;]]
	 */
	BaseResponse listDirectory(NetworkSession session)
	{
		DirectoryListResponse response = new DirectoryListResponse();
		NameValuePair order = parser.getPair(0);
		NameValuePair target = parser.getPair(1);
		if (null == target) {
			return error(response, ResultCode.MRET_ERR_INVALID_PARM, "Path must be specified");
		}
		File dir = localFile(target.getName());
		boolean skipHidden = false;
		String filter = "";
		for (String option : target.getValue().split(";")) {
			if (option.equals("skiphidden")) {
				skipHidden = true;
			} else if (option.startsWith("filter:")) {
				filter = option.substring(7);
			}
		}
		int start = parseInt(parser.getPair(2), 0);
		int count = parseInt(parser.getPair(3), -1);

		if (!canAccess(session, dir, false)) {
			return error(response, ResultCode.MRET_ERR_PERMISSION, "Permission denied");
		}
		if (!dir.exists()) {
			return error(response, ResultCode.MRET_ERR_NO_EXIST, "No such directory");
		}
		if (!dir.isDirectory()) {
			return error(response, ResultCode.MRET_ERR_INVALID_PATH, "Not a directory");
		}

		File[] files = dir.listFiles();
		List entries = new ArrayList();
		Pattern match = filter.isEmpty() ? null : Pattern.compile(globPattern(filter), Pattern.CASE_INSENSITIVE);
		int dirCount = 0;
		if (null != files) {
			for (File f : files) {
				if (skipHidden && f.getName().startsWith(".")) continue;
				if (null != match && !f.isDirectory() && !match.matcher(f.getName()).matches()) continue;
				if (!session.isSameAccount() && !canAccess(session, f, false)) continue;
				entries.add(f);
				if (f.isDirectory()) dirCount++;
			}
		}
		sortFiles(entries, (null != order) ? order.getName() : "", null == order || !"desc".equals(order.getValue()));

		response.setDirPath(dir.getAbsolutePath());
		response.setTotalCnt(entries.size());
		response.setTotalDirCnt(dirCount);
		response.setStart(start);
		response.setPermission(session.isSameAccount() ? "rwlM" : "r");
		response.setNoCaseFileSystem(false);
		try {
			StatFs fs = new StatFs(dir.getAbsolutePath());
			response.setFreeBytes(fs.getAvailableBytes());
			response.setTotalBytes(fs.getTotalBytes());
		} catch (Exception ex) {
			response.setFreeBytes(-1);
			response.setTotalBytes(-1);
		}
		Calendar calendar = Calendar.getInstance();
		int end = (count < 0) ? entries.size() : Math.min(entries.size(), start + count);
		for (int i = Math.max(0, start); i < end; i++) {
			DirectoryEntryResponse entry = new DirectoryEntryResponse();
			fillEntry(entry, (File) entries.get(i), calendar);
			response.addItem(entry);
		}
		response.setLength(Math.max(0, end - Math.max(0, start)));
		return error(response, ResultCode.MRET_SUCCESS, "Success");
	}

	/** The pair's name as an int; otherwise when it is missing, no number or out of int range */
	static int parseInt(NameValuePair pair, int otherwise)
	{
		long value = parseLongName(pair, otherwise);
		return (value == (int) value) ? (int) value : otherwise;
	}

	static int parseIntValue(String text)
	{
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception ex) {
			return 0;
		}
	}

	/** "*.jpg" becomes ".*\.jpg"; every other regex character stands for itself */
	static String globPattern(String glob)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < glob.length(); i++) {
			char ch = glob.charAt(i);
			if ('*' == ch) sb.append(".*");
			else if ('?' == ch) sb.append('.');
			else sb.append(Pattern.quote(String.valueOf(ch)));
		}
		return sb.toString();
	}

	/**
	 * Directories first, then by the sort label the client sent (name, size, type or date).
	 */
	static void sortFiles(List files, final String label, final boolean ascending)
	{
		final String key = label.toLowerCase(Locale.US);
		java.util.Collections.sort(files, new Comparator() {
			@Override
			public int compare(Object a, Object b) {
				File fa = (File) a;
				File fb = (File) b;
				if (fa.isDirectory() != fb.isDirectory()) {
					return fa.isDirectory() ? -1 : 1;
				}
				int r;
				if (key.contains("size")) {
					r = Long.compare(fa.length(), fb.length());
				} else if (key.contains("date") || key.contains("time")) {
					r = Long.compare(fa.lastModified(), fb.lastModified());
				} else if (key.contains("type")) {
					r = extension(fa.getName()).compareToIgnoreCase(extension(fb.getName()));
					if (0 == r) r = fa.getName().compareToIgnoreCase(fb.getName());
				} else {
					r = fa.getName().compareToIgnoreCase(fb.getName());
				}
				return ascending ? r : -r;
			}
		});
	}

	/** getinfo\n&lt;path&gt; */
	BaseResponse getInfo(NetworkSession session)
	{
		MediaFileResponse response = new MediaFileResponse();
		// the reply's JSON needs a type, a refusal's too
		response.setFileType(FileType.TYPE_UNKNOWN);
		NameValuePair target = parser.getPair(0);
		File file = localFile((null != target) ? target.getName() : "");
		if (!canAccess(session, file, false)) {
			return error(response, ResultCode.MRET_ERR_PERMISSION, "Permission denied");
		}
		if (!file.exists()) {
			return error(response, ResultCode.MRET_ERR_NO_EXIST, "No such file");
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(file.lastModified());
		response.setPath(file.getAbsolutePath());
		response.setFileType(file.isDirectory() ? FileType.TYPE_DIR : FileType.TYPE_FILE);
		response.setSize(file.isDirectory() ? 0 : file.length());
		String mime = file.isDirectory() ? "" : mimeType(file.getName());
		response.setMimeType(mime);
		response.setThumbnail(mime.startsWith("image/") || mime.startsWith("video/"));
		response.setCtime(TextUtil.formatCalendar(calendar));
		response.setMtime(TextUtil.formatCalendar(calendar));
		// no transcoding on this server: files are offered as they are
		response.setStreaming(false);
		return error(response, ResultCode.MRET_SUCCESS, "Success");
	}

	/**
	 * getdirfilecnt\n&lt;path&gt;[\n(negative|positive)[\tskiphidden][\n&lt;name&gt;...]]: INTV = number of
	 * files below the directory, STRV = their total size.
	 */
	BaseResponse countFiles(NetworkSession session)
	{
		ValueResponse response = new ValueResponse();
		NameValuePair target = parser.getPair(0);
		File dir = localFile((null != target) ? target.getName() : "");
		if (!canAccess(session, dir, false)) {
			return error(response, ResultCode.MRET_ERR_PERMISSION, "Permission denied");
		}
		if (!dir.exists()) {
			return error(response, ResultCode.MRET_ERR_NO_EXIST, "No such directory");
		}
		NameValuePair mode = parser.getPair(1);
		boolean negative = null == mode || !"positive".equals(mode.getName());
		boolean skipHidden = null != mode && "skiphidden".equals(mode.getValue());
		Set names = new HashSet();
		for (int i = 2; null != parser.getPair(i); i++) {
			names.add(parser.getPair(i).getName());
		}
		long[] totals = new long[2];
		File[] top = dir.isDirectory() ? dir.listFiles() : new File[] { dir };
		if (null != top) {
			for (File f : top) {
				if (skipHidden && f.getName().startsWith(".")) continue;
				if (!names.isEmpty() && names.contains(f.getName()) == negative) continue;
				countTree(f, totals);
				if (isCancelled()) {
					return error(response, ResultCode.MRET_ERR_CANCELED, "Cancelled");
				}
			}
		}
		response.setIntValue((int) totals[0]);
		response.setStrValue(String.valueOf(totals[1]));
		return error(response, ResultCode.MRET_SUCCESS, "Success");
	}

	void countTree(File file, long[] totals)
	{
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (null == children) return;
			for (File child : children) {
				if (isCancelled()) return;
				countTree(child, totals);
			}
		} else {
			totals[0]++;
			totals[1] += file.length();
		}
	}

	/**
	 * searchfile\nstart\t0\n&lt;name&gt;\n&lt;max&gt;\n&lt;dir&gt; answers every match at once; the JOBID of the
	 * reply is the cursor that continue and stop carry. A continue then gets MRET_EOF, which ends
	 * the client's polling, and a stop gets success.
	 */
	BaseResponse searchFiles(NetworkSession session)
	{
		DirectoryListResponse response = new DirectoryListResponse();
		NameValuePair phase = parser.getPair(0);
		if (null == phase || !"start".equals(phase.getName())) {
			response.setJobId((null != phase) ? parseIntValue(phase.getValue()) : 0);
			if (null != phase && "continue".equals(phase.getName())) {
				return error(response, ResultCode.MRET_EOF, "End of search");
			}
			return error(response, ResultCode.MRET_SUCCESS, "Success");
		}
		NameValuePair name = parser.getPair(1);
		int max = parseInt(parser.getPair(2), 300);
		NameValuePair where = parser.getPair(3);
		File dir = localFile((null != where) ? where.getName() : "");
		if (!canAccess(session, dir, false)) {
			return error(response, ResultCode.MRET_ERR_PERMISSION, "Permission denied");
		}
		String glob = (null != name) ? name.getName().trim() : "";
		Pattern match = Pattern.compile(glob.isEmpty() ? ".*" : globPattern(glob.contains("*") ? glob : "*" + glob + "*"),
				Pattern.CASE_INSENSITIVE);
		List found = new ArrayList();
		java.util.ArrayDeque pending = new java.util.ArrayDeque();
		pending.add(dir);
		while (!pending.isEmpty() && found.size() < max && !isCancelled()) {
			File[] children = ((File) pending.poll()).listFiles();
			if (null == children) continue;
			for (File child : children) {
				if (!session.isSameAccount() && !canAccess(session, child, false)) continue;
				if (match.matcher(child.getName()).matches()) {
					found.add(child);
					if (found.size() >= max) break;
				}
				if (child.isDirectory()) pending.add(child);
			}
		}
		Calendar calendar = Calendar.getInstance();
		for (Object f : found) {
			DirectoryEntryResponse entry = new DirectoryEntryResponse();
			fillEntry(entry, (File) f, calendar);
			response.addItem(entry);
		}
		response.setDirPath(dir.getAbsolutePath());
		response.setTotalCnt(found.size());
		response.setLength(found.size());
		response.setJobId(1 + searchCursor++);
		return error(response, ResultCode.MRET_SUCCESS, "Success");
	}

	int searchCursor = 0;

	/** mkdir\n&lt;path&gt;[\nrecursive] */
	BaseResponse makeDirectory(NetworkSession session)
	{
		ValueResponse response = new ValueResponse();
		NameValuePair target = parser.getPair(0);
		if (null == target || target.getName().isEmpty()) {
			return error(response, ResultCode.MRET_ERR_INVALID_PARM, "Path must be specified");
		}
		File dir = localFile(target.getName());
		if (!canAccess(session, dir, true)) {
			return error(response, ResultCode.MRET_ERR_PERMISSION, "Permission denied");
		}
		if (dir.exists()) {
			return error(response, ResultCode.MRET_ERR_EXIST_ALREADY, "Already exists");
		}
		boolean recursive = hasOption("recursive");
		boolean made = recursive ? dir.mkdirs() : dir.mkdir();
		if (!made) {
			return error(response, (null != dir.getParentFile() && dir.getParentFile().exists())
					? ResultCode.MRET_ERR_FILE : ResultCode.MRET_ERR_NO_EXIST, "Fail to create directory");
		}
		return error(response, ResultCode.MRET_SUCCESS, "Success");
	}

	boolean hasOption(String name)
	{
		for (int i = 1; null != parser.getPair(i); i++) {
			if (name.equals(parser.getPair(i).getName())) return true;
		}
		return false;
	}

	/** rename\n&lt;old path&gt;\n&lt;new path or name&gt; */
	BaseResponse rename(NetworkSession session)
	{
		ValueResponse response = new ValueResponse();
		NameValuePair from = parser.getPair(0);
		NameValuePair to = parser.getPair(1);
		if (null == from || null == to || from.getName().isEmpty() || to.getName().isEmpty()) {
			return error(response, ResultCode.MRET_ERR_INVALID_PARM, "Path must be specified");
		}
		File source = localFile(from.getName());
		String newName = TextUtil.toNativeSeparators(to.getName());
		File target = newName.contains(File.separator) ? localFile(to.getName()) : new File(source.getParentFile(), newName);
		if (!canAccess(session, source, true) || !canAccess(session, target, true)) {
			return error(response, ResultCode.MRET_ERR_PERMISSION, "Permission denied");
		}
		if (!source.exists()) {
			return error(response, ResultCode.MRET_ERR_NO_EXIST, "No such file");
		}
		if (target.exists()) {
			return error(response, ResultCode.MRET_ERR_EXIST_ALREADY, "Already exists");
		}
		if (!source.renameTo(target)) {
			return error(response, ResultCode.MRET_ERR_FILE, "Fail to rename");
		}
		scanIfMedia(source);
		scanIfMedia(target);
		return error(response, ResultCode.MRET_SUCCESS, "Success");
	}

	void scanIfMedia(File file)
	{
		scanner.setPaths("", storageRoot().getAbsolutePath());
		scanner.accept(file);
	}

	/**
	 * rm\n&lt;path&gt;[\nrecursive][\nforce][\nexceptrootdir][\nskiphiddenontoplevel][\nfilterset\t(negative|positive)\n&lt;name&gt;...\nlist\tend]
	 * or rmdir\n&lt;path&gt;[\n(negative|positive)[\tskiphidden]\n&lt;name&gt;...]
	 */
	BaseResponse remove(NetworkSession session, boolean directoryForm)
	{
		ValueResponse response = new ValueResponse();
		NameValuePair target = parser.getPair(0);
		if (null == target || target.getName().trim().isEmpty()) {
			return error(response, ResultCode.MRET_ERR_INVALID_PARM, "Path must be specified");
		}
		File file = localFile(target.getName());
		if (!canAccess(session, file, true)) {
			return error(response, ResultCode.MRET_ERR_PERMISSION, "Permission denied");
		}
		if (!file.exists()) {
			return error(response, ResultCode.MRET_ERR_NO_EXIST, "No such file");
		}
		boolean recursive = directoryForm || hasOption("recursive");
		boolean exceptRoot = directoryForm || hasOption("exceptrootdir");
		boolean skipHidden = hasOption("skiphiddenontoplevel");
		Boolean negative = null;
		Set names = new HashSet();
		for (int i = 1; null != parser.getPair(i); i++) {
			NameValuePair pair = parser.getPair(i);
			if ("filterset".equals(pair.getName()) || (directoryForm && 1 == i
					&& ("negative".equals(pair.getName()) || "positive".equals(pair.getName())))) {
				String mode = "filterset".equals(pair.getName()) ? pair.getValue() : pair.getName();
				negative = Boolean.valueOf("negative".equals(mode));
				if (directoryForm && "skiphidden".equals(pair.getValue())) skipHidden = true;
				continue;
			}
			if ("list".equals(pair.getName()) && "end".equals(pair.getValue())) break;
			if (null != negative) names.add(pair.getName());
		}
		if (!directoryForm && null == negative && !file.isDirectory()) {
			return error(response, file.delete() ? ResultCode.MRET_SUCCESS : ResultCode.MRET_ERR_FILE,
					"Remove");
		}
		if (file.isDirectory() && !recursive) {
			String[] left = file.list();
			if (null != left && left.length > 0) {
				return error(response, ResultCode.MRET_ERR_DIR_NOT_EMPTY, "Directory not empty");
			}
			return error(response, file.delete() ? ResultCode.MRET_SUCCESS : ResultCode.MRET_ERR_FILE, "Remove");
		}
		progress.reset();
		File[] top = file.isDirectory() ? file.listFiles() : new File[] { file };
		if (null != top) {
			for (File child : top) {
				if (skipHidden && child.getName().startsWith(".")) continue;
				if (null != negative && names.contains(child.getName()) == negative.booleanValue()) continue;
				deleteTree(child);
				if (isCancelled()) break;
			}
		}
		if (file.isDirectory() && !exceptRoot && null == negative) {
			if (!file.delete() && ResultCode.MRET_SUCCESS == progress.getResult()) {
				progress.onFileFailed(file.getAbsolutePath(), ResultCode.MRET_ERR_FILE, 0, 0);
			}
		}
		ResultCode result = progress.getResult();
		return error(response, result, ResultCode.MRET_SUCCESS == result ? "Success" : "Fail to remove");
	}

	void deleteTree(File file)
	{
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (null != children) {
				for (File child : children) {
					if (isCancelled()) return;
					deleteTree(child);
				}
			}
		}
		if (file.delete()) {
			progress.onFileDone(file.getAbsolutePath(), ResultCode.MRET_SUCCESS, 0, 0);
		} else {
			progress.onFileFailed(file.getAbsolutePath(), ResultCode.MRET_ERR_FILE, 0, 0);
		}
	}

	/**
	 * getthumbnail\n&lt;path&gt;\n&lt;size&gt;[\nflush]: the reply is a DATA message holding a JPEG, or JSON
	 * on failure.
	 */
	boolean sendThumbnail(NetworkSession session)
	{
		NameValuePair target = parser.getPair(0);
		File file = localFile((null != target) ? target.getName() : "");
		if (!canAccess(session, file, false)) {
			return sendReply(session, error(new ValueResponse(), ResultCode.MRET_ERR_PERMISSION, "Permission denied"));
		}
		if (!file.isFile()) {
			return sendReply(session, error(new ValueResponse(), ResultCode.MRET_ERR_NO_EXIST, "No such file"));
		}
		NameValuePair sizePair = parser.getPair(1);
		int edge = thumbnailEdge((null != sizePair) ? sizePair.getName().trim() : "");
		Bitmap bitmap = null;
		try {
			String mime = mimeType(file.getName());
			if (mime.startsWith("video/")) {
				bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
				if (null != bitmap) bitmap = ThumbnailUtils.extractThumbnail(bitmap, edge, edge);
			} else {
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
				int sample = 1;
				while (bounds.outWidth / (sample * 2) >= edge && bounds.outHeight / (sample * 2) >= edge) {
					sample *= 2;
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = sample;
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			}
		} catch (Throwable ex) {
			bitmap = null;
		}
		if (null == bitmap) {
			return sendReply(session, error(new ValueResponse(), ResultCode.MRET_ERR_NOT_SUPPORT, "No thumbnail"));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		message.setBinary(out.toByteArray());
		return ResultCode.MRET_SUCCESS == sendWithRetry(session.getConnection(), message, MessageType.DATA, false, 10000);
	}

	static int thumbnailEdge(String size)
	{
		if (size.equalsIgnoreCase("LARGE") || size.equalsIgnoreCase("VGA")) return 640;
		if (size.equalsIgnoreCase("MEDIUM") || size.equalsIgnoreCase("CIF")) return 352;
		if (size.equalsIgnoreCase("QVGA")) return 320;
		try {
			int value = Integer.parseInt(size);
			if (value > 0) return value;
		} catch (Exception ex) {
		}
		return 160;
	}

	/**
	 * get\n&lt;path&gt;\nprogress\t&lt;d&gt;:&lt;t&gt;[\nenc][\nrmsrc][\nnocompress][\npermmobile][\noffset:N][\nwaitid\t...][\nthumbnail\t...]:
	 * a FileMetaResponse, then the body from the offset; with a thumbnail option the client ends
	 * with the 8-byte count it received.
	 */
	boolean sendFile(NetworkSession session)
	{
		FileMetaResponse meta = new FileMetaResponse();
		NameValuePair target = parser.getPair(0);
		File file = localFile((null != target) ? target.getName() : "");
		long offset = 0;
		boolean compress = true;
		boolean trailer = false;
		boolean removeSource = false;
		int waitSub = 0;
		for (int i = 1; null != parser.getPair(i); i++) {
			String name = parser.getPair(i).getName();
			if (name.equals("waitid")) {
				String value = parser.getPair(i).getValue();
				waitSub = parseIntValue(value.substring(value.indexOf(':') + 1));
			} else if (name.startsWith("offset:")) {
				try {
					offset = Long.parseLong(name.substring(7).trim());
				} catch (Exception ex) {
					offset = 0;
				}
			} else if (name.equals("nocompress")) {
				compress = false;
			} else if (name.equals("thumbnail")) {
				trailer = true;
			} else if (name.equals("rmsrc")) {
				removeSource = true;
			}
		}
		if (!canAccess(session, file, false)) {
			return sendReply(session, error(meta, ResultCode.MRET_ERR_PERMISSION, "Permission denied"));
		}
		if (!file.isFile()) {
			return sendReply(session, error(meta, ResultCode.MRET_ERR_NO_EXIST, "No such file"));
		}
		long size = file.length();
		if (offset < 0 || offset > size) offset = 0;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(file.lastModified());
		meta.setName(file.getName());
		meta.setSize(size);
		meta.setCompress(compress);
		meta.setCtime(TextUtil.formatCalendar(calendar));
		meta.setMtime(TextUtil.formatCalendar(calendar));
		if (!sendReply(session, error(meta, ResultCode.MRET_SUCCESS, "Success"))) {
			return false;
		}

		FileTransferChannel channel = session.getConnection();
		net.zenvalin.http.ResultHolder sendResult = new net.zenvalin.http.ResultHolder();
		long left = channel.openSendFile(file, sendResult, offset, compress);
		if (ResultCode.MRET_SUCCESS != sendResult.returnCode && left > 0) {
			return false;
		}
		long sent = 0;
		long lastProgress = NetUtil.currentMillis();
		while (sent < left) {
			if (isCancelled()) return false;
			long n = channel.sendFromInput(SEND_SLICE_MS, sendResult, false);
			if (n > 0) {
				sent += n;
				lastProgress = NetUtil.currentMillis();
				session.touch();
			}
			if (ResultCode.MRET_SUCCESS == sendResult.returnCode) {
				break;
			}
			if (ResultCode.MRET_ERR_TIMEOUT != sendResult.returnCode
					|| 60000 < NetUtil.unsignedDiff(lastProgress, NetUtil.currentMillis())) {
				return false;
			}
		}
		recordSent(session, waitSub, file, size);
		if (trailer) {
			byte[] count = new byte[8];
			ByteBuffer buffer = ByteBuffer.wrap(count);
			long start = NetUtil.currentMillis();
			while (buffer.hasRemaining()) {
				ResultCode ret = channel.sendBuffer(buffer, 2000);
				if (ResultCode.MRET_SUCCESS == ret) break;
				if (ResultCode.MRET_ERR_TIMEOUT != ret || 90000 < NetUtil.unsignedDiff(start, NetUtil.currentMillis())) {
					return false;
				}
			}
		}
		if (removeSource && session.isSameAccount()) {
			file.delete();
		}
		return true;
	}

	/**
	 * put\n&lt;size&gt;\n&lt;path&gt;[\nenc][\noverwrite][\nmkdirs][\nrename][\ncompress][\npermmobile][\nretry:[continue:]N]:
	 * a TransferStatusResponse whose OFFSET is where the client resumes, then the body.
	 */
	boolean receiveFile(NetworkSession session)
	{
		TransferStatusResponse status = new TransferStatusResponse();
		long size = parseLongName(parser.getPair(0), -1);
		NameValuePair target = parser.getPair(1);
		if (size < 0 || null == target || target.getName().isEmpty()) {
			return sendReply(session, error(status, ResultCode.MRET_ERR_INVALID_PARM, "Size and path must be specified"));
		}
		File file = localFile(target.getName());
		boolean overwrite = false, makeDirs = false, rename = false, compress = false, resume = false;
		for (int i = 2; null != parser.getPair(i); i++) {
			String name = parser.getPair(i).getName();
			if (name.equals("overwrite")) overwrite = true;
			else if (name.equals("mkdirs")) makeDirs = true;
			else if (name.equals("rename")) rename = true;
			else if (name.equals("compress")) compress = true;
			else if (name.startsWith("retry:continue:")) resume = true;
		}
		if (!canAccess(session, file, true)) {
			return sendReply(session, error(status, ResultCode.MRET_ERR_PERMISSION, "Permission denied"));
		}
		File parent = file.getParentFile();
		if (null != parent && !parent.exists()) {
			if (!makeDirs || !parent.mkdirs()) {
				return sendReply(session, error(status, ResultCode.MRET_ERR_NO_EXIST, "No such directory"));
			}
		}
		File partial = new File(file.getAbsolutePath() + ".part");
		long offset = (resume && partial.isFile() && partial.length() <= size) ? partial.length() : 0;
		if (file.exists() && 0 == offset) {
			if (rename) {
				file = freeName(file);
				partial = new File(file.getAbsolutePath() + ".part");
			} else if (!overwrite) {
				return sendReply(session, error(status, ResultCode.MRET_ERR_EXIST_ALREADY, "Already exists"));
			}
		}
		status.setName(file.getName());
		status.setOffset(offset);
		status.setSize(size);
		if (!sendReply(session, error(status, ResultCode.MRET_SUCCESS, "Success"))) {
			return false;
		}

		FileTransferChannel channel = session.getConnection();
		ResultCode ret = channel.openRecvFile(partial, size - offset, null, offset > 0, compress);
		if (ResultCode.MRET_SUCCESS != ret) {
			return false;
		}
		net.zenvalin.http.ResultHolder recvResult = new net.zenvalin.http.ResultHolder();
		long received = 0;
		long lastProgress = NetUtil.currentMillis();
		boolean complete = (size - offset) <= 0;
		while (!complete) {
			if (isCancelled()) break;
			long n = channel.receive(SEND_SLICE_MS, recvResult);
			if (n > 0) {
				received += n;
				lastProgress = NetUtil.currentMillis();
				session.touch();
			}
			if (received >= size - offset) {
				complete = true;
				break;
			}
			if ((ResultCode.MRET_SUCCESS != recvResult.returnCode && ResultCode.MRET_ERR_TIMEOUT != recvResult.returnCode)
					|| 60000 < NetUtil.unsignedDiff(lastProgress, NetUtil.currentMillis())) {
				break;
			}
		}
		channel.finishOutput(complete, false, 0);
		if (!complete) {
			// the part file stays for a "retry:continue:" upload
			return false;
		}
		if (file.exists()) file.delete();
		if (!partial.renameTo(file)) {
			return false;
		}
		scanIfMedia(file);
		return true;
	}

	/**
	 * cp|mv\n&lt;src dir&gt;\t&lt;src name&gt;\n&lt;dst dir&gt;\t&lt;dst name&gt;\nprogress\t...[\noverwrite][\nmkdirs][\nrename]...:
	 * copies or moves on this device's files before it answers, so the reply is final (FINISH)
	 * and the client polls no job.
	 */
	BaseResponse copyOrMove(NetworkSession session, boolean move)
	{
		TransferStatusResponse status = new TransferStatusResponse();
		NameValuePair from = parser.getPair(0);
		NameValuePair to = parser.getPair(1);
		if (null == from || null == to) {
			return error(status, ResultCode.MRET_ERR_INVALID_PARM, "Source and destination must be specified");
		}
		File source = from.getValue().isEmpty() ? localFile(from.getName()) : new File(localFile(from.getName()), from.getValue());
		File targetDir = localFile(to.getName());
		String name = to.getValue().isEmpty() ? source.getName() : to.getValue();
		boolean overwrite = hasOption("overwrite");
		boolean makeDirs = hasOption("mkdirs");
		boolean rename = hasOption("rename");
		if (!canAccess(session, source, move) || !canAccess(session, new File(targetDir, name), true)) {
			return error(status, ResultCode.MRET_ERR_PERMISSION, "Permission denied");
		}
		if (!source.exists()) {
			return error(status, ResultCode.MRET_ERR_SRC_NO_EXIST, "No such source");
		}
		if (!targetDir.isDirectory() && !(makeDirs && targetDir.mkdirs())) {
			return error(status, ResultCode.MRET_ERR_DST_NO_EXIST, "No such destination");
		}
		File target = new File(targetDir, name);
		if (target.getAbsolutePath().equals(source.getAbsolutePath())) {
			return error(status, ResultCode.MRET_ERR_SRCDST_SAME, "Source and destination are the same");
		}
		if (target.exists()) {
			if (rename) {
				target = freeName(target);
			} else if (!overwrite || target.isDirectory()) {
				return error(status, ResultCode.MRET_ERR_EXIST_ALREADY, "Already exists");
			} else {
				target.delete();
			}
		}
		long[] totals = new long[2];
		countAll(source, totals);
		progress.reset();
		if (!(move && source.renameTo(target))) {
			copyTree(source, target);
			if (move && ResultCode.MRET_SUCCESS == progress.getResult()) {
				deleteTree(source);
			}
		}
		scanIfMedia(target);
		status.setName(target.getName());
		status.setSize(totals[1]);
		status.setDone(ResultCode.MRET_SUCCESS == progress.getResult() ? totals[1] : 0);
		status.setFinish(true);
		ResultCode result = progress.getResult();
		return error(status, result, ResultCode.MRET_SUCCESS == result ? "Success" : "Fail to copy");
	}

	void copyTree(File source, File target)
	{
		if (isCancelled()) return;
		if (source.isDirectory()) {
			if (!target.isDirectory() && !target.mkdirs()) {
				progress.onFileFailed(target.getAbsolutePath(), ResultCode.MRET_ERR_FILE, 0, 0);
				return;
			}
			File[] children = source.listFiles();
			if (null != children) {
				for (File child : children) {
					copyTree(child, new File(target, child.getName()));
				}
			}
			return;
		}
		java.io.InputStream in = null;
		java.io.OutputStream out = null;
		try {
			in = new java.io.FileInputStream(source);
			out = new java.io.FileOutputStream(target);
			byte[] buffer = new byte[32768];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				if (isCancelled()) break;
			}
			target.setLastModified(source.lastModified());
			progress.onFileDone(target.getAbsolutePath(), ResultCode.MRET_SUCCESS, 0, 0);
		} catch (Exception ex) {
			progress.onFileFailed(target.getAbsolutePath(), ResultCode.MRET_ERR_FILE, 0, 0);
		} finally {
			try {
				if (null != in) in.close();
			} catch (Exception ex) {
			}
			try {
				if (null != out) out.close();
			} catch (Exception ex) {
			}
		}
	}

	static long parseLongName(NameValuePair pair, long otherwise)
	{
		if (null == pair) return otherwise;
		try {
			return Long.parseLong(pair.getName().trim());
		} catch (Exception ex) {
			return otherwise;
		}
	}

	/** "a.txt" becomes "a(1).txt", "a(2).txt"... until the name is free */
	static File freeName(File file)
	{
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String ext = (dot > 0) ? name.substring(dot) : "";
		for (int i = 1; ; i++) {
			File candidate = new File(file.getParentFile(), base + "(" + i + ")" + ext);
			if (!candidate.exists()) return candidate;
		}
	}

	//////////////////////////////////////////////////////////////
	// wait-send records: files this device offers to other users
	//////////////////////////////////////////////////////////////

	/**
	 * The fields of a waitsend registration that a peer login for it is checked against.
	 */
	public static class WaitRecord
	{
		public int waitId = 0;
		/** end in seconds (the expiry the message names), the second half of the "waitid\t&lt;id&gt;:&lt;ts&gt;" login option */
		public long longWaitId = 0;
		public String owner = "";
		/** expiry in seconds, 0 for none */
		public long expireAt = 0;
	}

	/**
	 * Downloads made under one wait id, for getsendresult: the wait's totals, and by the sub id
	 * (the recipient device's index that its gets name) each device's progress.
	 */
	static class SendProgress
	{
		int totalFiles = 0;
		long totalBytes = 0;
		int doneFiles = 0;
		long doneBytes = 0;
		String lastFile = "";
		/** a device's progress went out in a getsendresult reply */
		boolean reported = false;
		final Hashtable devices = new Hashtable();
	}

	/** progress of the wait records registered since the service started, by wait id */
	static final Hashtable sendProgress = new Hashtable();

	/**
	 * Copies the wait-send record of waitId into info.
	 * @return MRET_SUCCESS; MRET_ERR_NO_EXIST when no record has that id, or it was stopped or has
	 *         expired
	 */
	static ResultCode getTransferInfo(int waitId, String peer, WaitRecord info)
	{
		if (waitId <= 0) return ResultCode.MRET_ERR_NO_EXIST;
		RecordInfo record = new RecordInfo();
		if (ResultCode.MRET_SUCCESS != WaitSendDbManager.getInstance().read(waitId, TextUtil.nonNullOrDefault(peer, "", false), record)) {
			return ResultCode.MRET_ERR_NO_EXIST;
		}
		// enabled marks a stopped (cancelled) send
		if (record.enabled || PathCache.isExpired(record.endTime)) return ResultCode.MRET_ERR_NO_EXIST;
		if (null != info) {
			info.waitId = record.key;
			info.longWaitId = record.endTime;
			info.owner = record.description;
			info.expireAt = record.endTime;
		}
		return ResultCode.MRET_SUCCESS;
	}

	/**
	 * Binder requests of the file server: waitsend (FileWaitResponse), cancelsend (ValueResponse).
	 * @param local true when the request comes from this device's own app
	 * @param svrid the user id the request is made for
	 */
	public static void processRequest(ResponseParser parser, boolean local, String svrid, BaseResponse response)
	{
		if (null == parser || null == response) return;
		if (!local) {
			error(response, ResultCode.MRET_ERR_PERMISSION, "Permission denied");
			return;
		}
		switch (parser.getCommand()) {
		case WAITSEND:
			registerWait(parser, svrid, response);
			break;
		case CANCELSEND:
			cancelWait(parser, response);
			break;
		default:
			error(response, ResultCode.MRET_ERR_NOT_SUPPORT, "Not supported");
			break;
		}
	}

	/**
	 * waitsend\n&lt;recipient&gt;...\nlist\tend\n&lt;base path&gt;[\n(negative|positive)\twaittime:N[;skiphidden][;permmobile];allowdevcnt:N\n&lt;name&gt;...]:
	 * stores the record in the wait-send db and shares the base path (with the named entries, or
	 * without them for negative) for the record's id with each recipient user in the share store
	 * that peer logins are checked against. Without a wait time the wait lasts the days the app
	 * keeps its jobs.
	 */
	static void registerWait(ResponseParser parser, String svrid, BaseResponse response)
	{
		int i = 0;
		Set recipients = new HashSet();
		for (; null != parser.getPair(i); i++) {
			NameValuePair pair = parser.getPair(i);
			if ("list".equals(pair.getName()) && "end".equals(pair.getValue())) {
				i++;
				break;
			}
			recipients.add(pair.getName());
		}
		NameValuePair base = parser.getPair(i++);
		if (null == base || base.getName().trim().isEmpty()) {
			error(response, ResultCode.MRET_ERR_INVALID_PARM, "Path must be specified");
			return;
		}
		String basePath = base.getName().trim();
		boolean negative = false, skipHidden = false, permMobile = false;
		int allowDevCount = 1;
		long waitSeconds = AppPrefs.getInstance().getTaskExpirationDays() * 86400L;
		Set names = new HashSet();
		NameValuePair mode = parser.getPair(i++);
		if (null != mode) {
			negative = "negative".equals(mode.getName());
			for (String option : mode.getValue().split(";")) {
				if (option.startsWith("waittime:")) {
					try {
						long seconds = Long.parseLong(option.substring(9).trim());
						if (seconds > 0) waitSeconds = seconds;
					} catch (Exception ex) {
					}
				} else if (option.equals("skiphidden")) {
					skipHidden = true;
				} else if (option.equals("permmobile")) {
					permMobile = true;
				} else if (option.startsWith("allowdevcnt:")) {
					try {
						allowDevCount = Integer.parseInt(option.substring(12).trim());
					} catch (Exception ex) {
					}
				}
			}
			for (; null != parser.getPair(i); i++) {
				names.add(parser.getPair(i).getName());
			}
		}
		File root = localFile(basePath);
		if (!root.exists()) {
			error(response, ResultCode.MRET_ERR_NO_EXIST, "No such file");
			return;
		}

		SendProgress progress = new SendProgress();
		String firstFileName = "";
		File[] top = root.isDirectory() ? root.listFiles() : new File[] { root };
		if (null != top) {
			Arrays.sort(top);
			for (File f : top) {
				if (root.isDirectory()) {
					if (skipHidden && f.getName().startsWith(".")) continue;
					if (!names.isEmpty() && names.contains(f.getName()) == negative) continue;
				}
				long[] totals = new long[2];
				countAll(f, totals);
				progress.totalFiles += (int) totals[0];
				progress.totalBytes += totals[1];
				if (firstFileName.isEmpty()) firstFileName = f.getName();
			}
		}

		long now = System.currentTimeMillis() / 1000;
		RecordInfo record = new RecordInfo();
		record.key = WaitSendDbManager.getInstance().nextId();
		if (0 == record.key) {
			error(response, ResultCode.MRET_ERR_FAIL, "Fail to store the wait");
			return;
		}
		// the main record of a wait is the one stored under an empty name; per-device records
		// carry the device's name
		record.name = "";
		record.description = TextUtil.nonNullOrDefault(svrid, "", false);
		record.enabled = false;
		record.level = (short) allowDevCount;
		record.startTime = now;
		record.endTime = (waitSeconds > 0) ? now + waitSeconds : 0;
		ResultCode ret = WaitSendDbManager.getInstance().save(record);
		for (Iterator it = recipients.iterator(); ResultCode.MRET_SUCCESS == ret && it.hasNext();) {
			ret = FileCacheManager.getInstance().storeAll(root.getAbsolutePath(), names.isEmpty() ? null : names,
					!negative, (String) it.next(), record.key, !permMobile, record.endTime);
		}
		if (ResultCode.MRET_SUCCESS != ret) {
			error(response, ret, "Fail to store the wait");
			return;
		}
		sendProgress.put(Integer.valueOf(record.key), progress);

		if (response instanceof FileWaitResponse) {
			FileWaitResponse wait = (FileWaitResponse) response;
			wait.setWaitId(record.key);
			wait.setFirstFileName(firstFileName);
			wait.setFileCount(progress.totalFiles);
			wait.setTotalSize(progress.totalBytes);
			Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			end.setTimeInMillis(record.endTime * 1000);
			wait.setExpireDateTime(0 == record.endTime ? "" : TextUtil.formatCalendar(end));
		}
		response.setJobId(record.key);
		response.setStrValue(String.valueOf(record.startTime));
		error(response, ResultCode.MRET_SUCCESS, "Success");
	}

	static void countAll(File file, long[] totals)
	{
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (null != children) {
				for (File child : children) countAll(child, totals);
			}
		} else {
			totals[0]++;
			totals[1] += file.length();
		}
	}

	/** cancelsend\n&lt;wait id&gt;\t&lt;file id&gt;\n(cancel|resume): stops or resumes the wait record */
	static void cancelWait(ResponseParser parser, BaseResponse response)
	{
		int waitId = parseInt(parser.getPair(0), 0);
		NameValuePair mode = parser.getPair(1);
		RecordInfo record = new RecordInfo();
		if (waitId <= 0 || ResultCode.MRET_SUCCESS != WaitSendDbManager.getInstance().read(waitId, "", record)) {
			error(response, ResultCode.MRET_ERR_NO_EXIST, "No such wait");
			return;
		}
		record.enabled = null == mode || !"resume".equals(mode.getName());
		ResultCode ret = WaitSendDbManager.getInstance().save(record);
		error(response, ret, ResultCode.MRET_SUCCESS == ret ? "Success" : "Fail to update the wait");
	}

	/** counts a finished download against the device sub of the wait the peer logged in for */
	static void recordSent(NetworkSession session, int sub, File file, long size)
	{
		SendProgress wait = (SendProgress) sendProgress.get(Integer.valueOf(session.getWaitId()));
		if (null != wait) {
			synchronized (wait) {
				SendProgress progress = (SendProgress) wait.devices.get(Integer.valueOf(sub));
				if (null == progress) {
					progress = new SendProgress();
					wait.devices.put(Integer.valueOf(sub), progress);
				}
				progress.doneFiles++;
				progress.doneBytes += size;
				progress.lastFile = file.getName();
				progress.reported = false;
			}
		}
	}

	/**
	 * getsendresult\n&lt;wait id&gt;\n&lt;max&gt;\t&lt;timeout&gt;[\n&lt;seq&gt;\t&lt;code&gt;...]: the progress of the downloads
	 * made under the wait record: one item for each recipient device asked for (seq, its sub id)
	 * that downloaded since the last reply; none when nothing changed, which ends the caller's
	 * polling.
	 */
	public static void getTransferList(ResponseParser parser, TransferListResponse response, Object unused)
	{
		if (null == parser || null == response) return;
		int waitId = parseInt(parser.getPair(0), 0);
		RecordInfo record = new RecordInfo();
		if (waitId <= 0 || ResultCode.MRET_SUCCESS != WaitSendDbManager.getInstance().read(waitId, "", record)) {
			error(response, ResultCode.MRET_ERR_NO_EXIST, "No such wait");
			return;
		}
		response.setCancel(record.enabled);
		response.setTimeout(PathCache.isExpired(record.endTime));
		SendProgress wait = (SendProgress) sendProgress.get(Integer.valueOf(waitId));
		if (null != wait) {
			synchronized (wait) {
				for (int i = 2; null != parser.getPair(i); i++) {
					SendProgress progress = (SendProgress) wait.devices.get(Integer.valueOf(parseInt(parser.getPair(i), 0)));
					if (null == progress || progress.reported) continue;
					progress.reported = true;
					TransferProgressResponse item = new TransferProgressResponse();
					item.setWaitDevId(parseInt(parser.getPair(i), 0));
					item.setFileName(progress.lastFile);
					item.setDoneFiles(progress.doneFiles);
					item.setTotalFiles(wait.totalFiles);
					item.setDoneBytes(progress.doneBytes);
					item.setTotalBytes(wait.totalBytes);
					item.setCancel(record.enabled);
					item.setStatus((short) (progress.doneFiles >= wait.totalFiles ? ResultCode.MRET_SUCCESS.getCode()
							: ResultCode.MRET_PENDING.getCode()));
					response.addTransfer(item);
				}
			}
		}
		error(response, ResultCode.MRET_SUCCESS, "Success");
	}

	/**
	 * Stores a message received through the account server in the received-message store
	 * (ClientSession): file parses it (a "receive" message for FileMsg, any text otherwise) and is
	 * kept, serialized, under the message id together with the message text. id.amount is set to
	 * the stored message's id.
	 */
	public static void buildPath(FileInfo file, String msgId, String sender, String senderName, String text,
			LongHolder id, ValueResponse response)
	{
		if (null == file) {
			error(response, ResultCode.MRET_ERR_INVALID_PARM, "Invalid message");
			return;
		}
		long stored;
		try {
			stored = Long.parseLong(TextUtil.nonNullOrDefault(msgId, "", true).trim());
		} catch (Exception ex) {
			error(response, ResultCode.MRET_ERR_INVALID_PARM, "Invalid message id");
			return;
		}
		ResultCode ret = file.processInput(text, true);
		if (ResultCode.MRET_SUCCESS != ret && ResultCode.MRET_ERR_NOT_SUPPORT != ret) {
			error(response, ret, "Invalid message");
			return;
		}
		ClientSession store = ClientSession.getInstance();
		if (null == store) {
			error(response, ResultCode.MRET_ERR_NOT_OPEN, "Message store not open");
			return;
		}
		file.setName(TextUtil.nonNullOrDefault(senderName, "", false));
		file.setPath(TextUtil.nonNullOrDefault(sender, "", false));
		file.setTimestamp(System.currentTimeMillis());
		ret = store.saveEntry(stored, file.serialize(), TextUtil.nonNullOrDefault(text, "", false));
		if (ResultCode.MRET_SUCCESS != ret) {
			error(response, ret, "Fail to store the message");
			return;
		}
		if (null != id) id.amount = stored;
		error(response, ResultCode.MRET_SUCCESS, "Success");
	}
}
