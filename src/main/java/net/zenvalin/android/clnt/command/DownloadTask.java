/*
 * Downloads one remote file to local storage over a FileTransferChannel and keeps its progress in
 * a StoreBase, so an interrupted transfer can be resumed. run() works out the source, the
 * destination and any partial temp file, taking them from the store when resuming. It applies the
 * overwrite and auto-rename rules, opens a connection and runs the parent's exchange; buildCommand
 * supplies the request text and handleResponse registers the store record and rewrites the reply
 * to pending with the local id. run() then opens a sink and receives until success, failure,
 * cancellation or a 70-second stall, storing progress as it goes. Mode setters such as
 * setTaskId/setSubTask, setResume and setWaitId take effect only if called before run().
 */
package net.zenvalin.android.clnt.command;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;

import app.net.util.NetUtil;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.android.response.FileMetaResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.http.ResultHolder;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.StoreBase;
import net.zenvalin.store.WaitSendInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Holds a single download request. Its fields come from the constructors and setters, but run()
 * overwrites several of them (sourcePath, destFile, removeSource, offset, resume) from the store
 * when resuming.
 */
public class DownloadTask extends SocketCommand {

	/**
	 * Remote path, passed through TextUtil.nonNullOrDefault with an empty default in both
	 * constructors; written as the second line of the get command.
	 */
	String sourcePath = "";
	/**
	 * Local target; may be a regular file or an existing directory, in which case run() appends
	 * the server-supplied name and checks it with isInsideDir.
	 */
	File   destFile = null;

	StoreBase store = null;
	Context  context = null;
	boolean overwrite = false;
	boolean autoRename = false;
	boolean encrypt    = false;
	boolean removeSource = false;
	boolean allowWait   = false;
	/**
	 * Store slot of the top-level task; it is narrowed to short for most store calls, so only its
	 * low 16 bits reach those record APIs.
	 */
	int     taskId      = 0;
	/**
	 * Index under taskId; 0 or less makes handleResponse allocate a new one.
	 */
	int     subTaskId   = 0;
	int     waitId      = 0;
	int     waitSubId   = 0;
	/**
	 * Emitted verbatim as "progress\tdone:total" in the command.
	 */
	private int progressDone  = 0;
	private int progressTotal = 0;
	boolean hasSubTask = false;
	boolean noCompress = false;
	boolean permMobile = false;
	/**
	 * Byte position to resume from; sent as "offset:" when positive and added to received byte
	 * counts when progress is stored.
	 */
	long    offset     = 0;
    private boolean resume = false;
    private boolean appendMode = false;
	private int thumbSize = 0;
    /**
     * Eight bytes that hold the final received position as a big-endian long, sent after a
     * successful transfer when thumbSize > 0.
     */
    private byte[] offsetBuffer = new byte[8];

	/**
	 * Tri-state: TRUE forces the content-URI route in run(), FALSE disables it, and null lets
	 * run() decide with FileUtils.isOnExternalStorage.
	 */
	Boolean preferSaf = null;
    private ResolutionPreset thumbnail = null;
	private boolean flushThumb = false;

	/**
	 * Falls back to DownloadManager.getInstance() when store is null. It calls
	 * super.setVerifyReply directly because this class's own override of setVerifyReply sets the
	 * encrypt flag instead.
	 */
	public DownloadTask(FileTransferChannel connection, String sourcePath, File destFile,
                        boolean removeSource, int thumbSize, Context context,
                        int progressDone, int progressTotal, StoreBase store) {
		super(connection);
		this.sourcePath = TextUtil.nonNullOrDefault(sourcePath,"",false);
		this.destFile = destFile;
		this.context  = context;
		this.removeSource = removeSource;
		this.thumbSize = thumbSize;
		setProgress(progressDone,progressTotal);
		this.store = (store == null)?DownloadManager.getInstance():store;
        super.setVerifyReply(true);
	}

	/**
	 * Same as the first constructor plus a thumbnail preset; forceThumbnail appends "flush" to the
	 * thumbnail line in buildCommand.
	 */
	public DownloadTask(FileTransferChannel connection, String sourcePath, File destFile,
                        boolean removeSource, ResolutionPreset thumbnail, boolean forceThumbnail,
                        int thumbSize, Context context, int progressDone, int progressTotal,
                        StoreBase store) {
		super(connection);
		this.sourcePath = TextUtil.nonNullOrDefault(sourcePath,"",false);
		this.destFile = destFile;
		this.context  = context;
		this.removeSource = removeSource;
        this.thumbnail = thumbnail;
		this.flushThumb = forceThumbnail;
		this.thumbSize = thumbSize;
		setProgress(progressDone,progressTotal);
		this.store = (store == null)?DownloadManager.getInstance():store;
        super.setVerifyReply(true);
	}

	@Override
	protected ResultCode handleResponse( NameFilter response ) {
		FileMetaResponse resp = (FileMetaResponse) response;
		if ((resp != null) && (ResultCode.MRET_SUCCESS.getCode() == resp.getResCode() ) ) {
			// Narrowed local copy; allocation below does not update the field this.taskId, and the
			// new id leaves only through resp.setJobId.
			short taskId = (short)this.taskId;
			if (hasSubTask) {
				if (taskId > 0 ) {
					int subTaskId = this.subTaskId;
					MessageInfo info = store.newInfo();
					// A non-positive subtask id means a new slot; otherwise the existing entry is
					// reloaded so that its name and path are kept.
					if (subTaskId <= 0) {

						//資源が整ったところで Subtask　登録する
						subTaskId = store.allocateLongIndex(taskId);
					} else {
						store.loadInfo(taskId, subTaskId, info);
					}
					if (subTaskId > 0) {
						// With auto-rename only the last path component of the stored name is
						// replaced. A stored "pics/a.jpg" and destFile "b.jpg" give "pics/b.jpg";
						// a name without a separator becomes just "b.jpg".
						if (autoRename && (destFile != null) && (destFile.isDirectory() == false)) {
							String name = info.getName();
							int nChr = name.lastIndexOf( File.separatorChar );
							if (nChr < 0) {
								name = destFile.getName();
							} else {
								name = name.substring(0,nChr + 1) + destFile.getName();
							}
							info.setName(name);
						}
						if (TextUtils.isEmpty(info.getPath())) {
							info.setPath( resp.getName() );
						}
						// The page-count field carries the subtask id; run() reads it back through
						// getPageCount when updating stats.
						info.setPageCount(subTaskId);
						info.setStatus(ResultCode.MRET_PENDING);
                        // secondPacked is the current position and firstPacked the expected end:
                        // offset 1000 and a reported size 5000 store 1000 and 6000. run() later
                        // sizes its receive timeout from firstPacked.
                        info.setSecondPacked(offset);
                        info.setReady(false);
						if (resp.getJobId() > 0) {
							info.setCode(resp.getJobId());
						}
						info.setFirstPacked(offset + resp.getSize());
						store.saveInfo(taskId,info,false);
                        // The job id now carries the subtask id, which run() reads back through
                        // response.getJobId().
                        resp.setResCode(ResultCode.MRET_PENDING.getCode());
                        resp.setJobId(subTaskId);
					}
				}
			} else {
				WaitSendInfo info = store.newRecord();
				if (taskId <= 0) {
					//資源が整ったところで Task　登録する
					taskId = store.allocateSlot();
				} else {
					store.loadRecord(taskId, info);
				}
				if (taskId > 0) {
					TransferCommand command = new TransferCommand();
					// A record that already holds a serialized command is reparsed, so its earlier
					// settings survive; only the target path may change.
					if (TextUtils.isEmpty(info.getFileName()) == false)  {
						command.parseLine(info.getFileName());
						//自動命名の場合には保存先を変更する
						if ( autoRename && (destFile != null) && (destFile.isDirectory() == false) ) {
							command.setTargetPath(destFile.getAbsolutePath());
						}
					} else {
						// For a fresh record a GET command is built. A directory target gets the
						// source's base name appended, e.g. "/sd/dl" and "/srv/a.txt" give
						// "/sd/dl/a.txt".
						command.setType(CommandType.GET);
						command.setPath(sourcePath);
						command.setLabel(localAddress);
						if (destFile != null) {
							if (destFile.isDirectory()) {
								command.setTargetPath(new File(destFile, TextUtil.baseName(sourcePath)).getAbsolutePath());
							} else {
								command.setTargetPath(destFile.getAbsolutePath());
							}
						}
						command.setEncrypt(encrypt);
						command.setOverwrite(overwrite);
						info.setFileName(command.toString());
					}
					info.setFileId(taskId);
					info.setLastResult(ResultCode.MRET_PENDING);
					// These mirror the subtask fields: offset 0 and size 5000 store offset 0,
					// sentBytes 5000 and fileSize 5000.
					info.setOffset( offset );
					info.setPaused(false);
					if (resp.getJobId() > 0) {
						info.setPriority(resp.getJobId());
					}
					info.setSentBytes( offset + resp.getSize());
					info.setFileSize( resp.getSize() );
					store.saveRecord(info);
					resp.setResCode(ResultCode.MRET_PENDING.getCode());
					resp.setJobId(taskId);
				} else {
					resp.setJobId(0);
				}
			}

		} else if (resp != null) {
			// The server reports errors against the path it was given, which here is the download
			// source, so they become the _SRC variants; any other code passes unchanged.
			int nCode = resp.getResCode();
			if (ResultCode.MRET_ERR_INVALID_PATH.getCode() == nCode)
				resp.setResCode(ResultCode.MRET_ERR_INVALID_SRCPATH.getCode());
			else if (ResultCode.MRET_ERR_NO_EXIST.getCode() == nCode)
				resp.setResCode(ResultCode.MRET_ERR_SRC_NO_EXIST.getCode());
			else if (ResultCode.MRET_ERR_PERMISSION.getCode() == nCode)
				resp.setResCode(ResultCode.MRET_ERR_PERMISSION_FOR_SRC.getCode());
			else if (ResultCode.MRET_ERR_MODIFY_OTHERS.getCode() == nCode)
				resp.setResCode(ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_SRC.getCode());
		}
		return super.handleResponse(response);
	}

	@Override
	public String buildCommand() {
		StringBuffer cr = new StringBuffer();
		cr.append("get\n" ).append( TextUtil.escapeControlChars(TextUtil.toUnixSeparators(sourcePath)) );
		cr.append("\nprogress\t").append(String.format("%d:%d", progressDone,progressTotal));
		if (encrypt)
			cr.append("\nenc");
		// rmsrc is sent only when removeSource comes with a positive thumbSize.
		if (removeSource && thumbSize > 0) {
			cr.append("\nrmsrc");
		}
		if (noCompress) {
			cr.append("\nnocompress");
		}
		if (permMobile) {
			cr.append("\npermmobile");
		}
		if (offset>0) {
			cr.append("\noffset:").append(String.valueOf(offset));
		}
		if (waitId>0) {
			cr.append("\nwaitid\t").append( String.valueOf(waitId) ).append(":").append( String.valueOf(waitSubId));
		}
		// The thumbnail line always ends with ":", and "flush" follows only when forced.
		if (null != thumbnail) {
			cr.append("\nthumbnail\t").append(thumbnail.getLabel()).append(":");
			if (flushThumb) {
				cr.append("flush");
			}
		}
		return cr.toString();
	}

	/**
	 * Selects single-task mode; clearing hasSubTask makes handleResponse and run() use
	 * WaitSendInfo records.
	 */
	public void setTaskId(int taskId) {
		this.hasSubTask = false;
		this.taskId     = taskId;
	}

	public void setProgress(int done, int total) {
		this.progressDone = done;
		this.progressTotal = total;
	}

	public void setPreferSaf(Boolean flag) {
		preferSaf = flag;
	}

	public void setAllowWait(boolean flag) {
		allowWait = flag;
	}

	/**
	 * Append mode applies only while resuming, so setResume(false, true) leaves appendMode false.
	 */
	public void setResume(boolean flag, boolean append) {
		this.resume = flag;
		this.appendMode = (flag && append);
	}

	/**
	 * Checks the command's own cancel state first, then the subtask flag. With a subtask and
	 * allowWait false it stops there, so a cancel flag on the parent task is not seen; otherwise
	 * the parent task's short flag is checked as well.
	 */
	public boolean isCanceled(int taskId, int subTaskId, boolean hasSubTask) {
		if (super.isCancelled2())
			return true;
		if (subTaskId > 0) {
			if (store.isLongFlagSet(taskId,subTaskId)) {
				return true;
			}
			if (allowWait == false)
				return false;
		}
		if (taskId > 0) {
			if (store.isShortFlagSet((short)taskId))
				return true;
		}
		return false;
	}

	/**
	 * Selects subtask mode; a subTaskId of 0 or less lets handleResponse allocate one.
	 */
	public void setSubTask(int taskId, int subTaskId) {
		this.hasSubTask = true;
		this.taskId = taskId;
		this.subTaskId = subTaskId;
	}

	public void setPermMobile(boolean flag) {
		this.permMobile = flag;
	}

	public void setWaitId(int waitId, int waitSubId) {
		this.waitId = waitId;
		this.waitSubId = waitSubId;
	}

	/**
	 * Sets the encrypt flag, which buildCommand sends as "enc"; this override does not reach the
	 * parent's own verify setting.
	 */
	@Override
	public void setVerifyReply( boolean flag ) {
		this.encrypt = flag;
	}

	@Override
	protected void run() {

		FileMetaResponse response = null;
		ResultCode result = ResultCode.MRET_ERR;
		ResultHolder holder = new ResultHolder();
		FileTransferChannel connection = null;
		long totalSize = 0;

		// Holds the partial or temp file path; it becomes null when data goes straight to the
		// destination, and openRecvFile then receives null.
		StringBuffer cmdBuicStringBuffer = new StringBuffer();
		File tmpFile = null;
		try {
			// Conflict checking is switched off only for a resumed job whose server job id was
			// already recorded.
			boolean checkConflict = true;
			do {
				// Resume path: rebuilds source, destination and partial file from the stored
				// record instead of the constructor arguments.
				if (resume) {
					short taskId = (short)this.taskId;
					int subTaskId = this.subTaskId;
					if (taskId <= 0) {
						response = (FileMetaResponse) createResponse();
						response.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
						response.setResult("Invalid Task ID  : " + String.valueOf(taskId));
						response.setJobId( hasSubTask?this.subTaskId:this.taskId );
						super.handleResponse(response);
						break;
					}
					WaitSendInfo info = store.newRecord();
					TransferCommand command = new TransferCommand();
					ResultCode lastStatus   = ResultCode.MRET_SUCCESS;
					ResultCode loadStatus      = store.loadRecord(taskId, info);
					if (lastStatus != loadStatus) {
						response = (FileMetaResponse) createResponse();
						response.setResCode(loadStatus.getCode());
						response.setResult("fail to get task info  : " + String.valueOf(taskId));
						response.setJobId( hasSubTask?this.subTaskId:this.taskId );
						super.handleResponse(response);
						break;
					}
					command.parseLine(info.getFileName());
					if (hasSubTask) {
						if (subTaskId <= 0) {
							response = (FileMetaResponse) createResponse();
							response.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
							response.setResult("Invalid  SubTask ID  : " + String.valueOf(subTaskId));
							response.setJobId( hasSubTask?this.subTaskId:this.taskId );
							super.handleResponse(response);
							break;
						}
						MessageInfo subInfo = store.newInfo();
						lastStatus = ResultCode.MRET_SUCCESS;
						loadStatus = store.loadInfo(taskId, subTaskId, subInfo);
						if (lastStatus != loadStatus) {
							response = (FileMetaResponse) createResponse();
							response.setResCode(loadStatus.getCode());
							response.setResult("fail to get subtask info  : " + String.valueOf(subTaskId));
							response.setJobId( hasSubTask?this.subTaskId:this.taskId );
							super.handleResponse(response);
							break;
						}

						//初回ジョブと辻褄合わせする
						if (subInfo.getCode() == 0) {
							resume = false;
							appendMode = false;
							checkConflict = true;
						} else {
							checkConflict = false;
						}
						sourcePath = subInfo.getPath();
						destFile = new File( command.getTargetPathName(), subInfo.getName());
						removeSource = command.isRemoveSource();
						// Relative partial paths are resolved against the target directory;
						// absolute ones are used as stored.
						if (subInfo.getText().length() > 0) {
							if (subInfo.getText().startsWith(File.separator))
								cmdBuicStringBuffer.append( subInfo.getText() );
							else
								cmdBuicStringBuffer.append( TextUtil.joinPath(command.getTargetPathName(), subInfo.getText()) );
						}
						// Restores the accumulated total from the subtask's total-bytes field; the
						// single-task branch keeps it in the timestamp field.
						totalSize = subInfo.getTotalBytes();
					} else {
						//初回ジョブと辻褄合わせする
						if (info.getPriority() == 0) {
							resume = false;
							appendMode = false;
							checkConflict = true;
						} else {
							checkConflict = false;
						}
						sourcePath = command.getPathName();
						destFile = new File( command.getTargetPathName());
						removeSource = command.isRemoveSource();
						if (info.getDescription().length() > 0) {
							if (info.getDescription().startsWith(File.separator))
								cmdBuicStringBuffer.append( info.getDescription() );
							else
								cmdBuicStringBuffer.append( TextUtil.joinPath(destFile.getParent(), info.getDescription()) );
						}
						totalSize = info.getTimestamp();
					}
					// Reset before being recomputed, so a resume without append mode restarts at
					// byte 0.
					offset = 0;
					if (cmdBuicStringBuffer.length() > 0) {
						tmpFile = new File(cmdBuicStringBuffer.toString());
						// Touching the existing partial file updates its modification time. In
						// append mode its length becomes the resume offset, e.g. a 4096-byte
						// partial file yields "offset:4096".
						if (tmpFile.exists()) {
							tmpFile.setLastModified( System.currentTimeMillis() );
							if (appendMode)
								offset = tmpFile.length();
						}
						else {
							// A missing partial file is recreated. If that fails, a new temp file
							// in the app temp dir is used; if that also fails, a ".sfl<millis>"
							// name in the same parent directory goes into the buffer without being
							// created.
							try {
								if (tmpFile.createNewFile()==false)
									tmpFile = null;
							} catch( IOException e) {
								tmpFile = null;
								e.printStackTrace();
							}
							if (tmpFile == null) {
								try {
									tmpFile = File.createTempFile( "sfl", null,  AppPrefs.getInstance().getTmpDir(context) );
									cmdBuicStringBuffer.delete( 0, cmdBuicStringBuffer.length());
									cmdBuicStringBuffer.append( tmpFile.getAbsolutePath() );
								} catch( IOException e) {
									String parent = TextUtil.parentPath(cmdBuicStringBuffer.toString());
									cmdBuicStringBuffer.delete( 0, cmdBuicStringBuffer.length());
									cmdBuicStringBuffer.append( TextUtil.joinPath( parent,".sfl" + String.valueOf(System.currentTimeMillis())) );
									e.printStackTrace();
								}
							}
						}
					} else {
						// With no recorded partial file, the destination's current length becomes
						// the resume offset in append mode, and the buffer is dropped.
						if ((destFile != null) && destFile.exists()) {
							if (appendMode)
								offset = destFile.length();
						}
						//一時ファイルを使わずに保存先へ直接書き込む
						cmdBuicStringBuffer = null;
					}
				} else {
					// A fresh download always receives into a new temp file; if it cannot be
					// created, a bare "sfl<millis>" name is passed instead.
					try {
						tmpFile = File.createTempFile( "sfl", null,  AppPrefs.getInstance().getTmpDir(context) );
						cmdBuicStringBuffer.append( tmpFile.getAbsolutePath() );
					} catch( IOException e) {
						cmdBuicStringBuffer.append( "sfl" ).append( System.currentTimeMillis());
						tmpFile = null;
						e.printStackTrace();
					}
					checkConflict = true;
				}

				//ファイルの個別保存先が必要である場合　変換する
				File dstFile = destFile;
				// Only an existing regular file conflicts; a directory destination is resolved
				// later from the server-supplied name.
				if (checkConflict && (dstFile!=null) && dstFile.isFile() && dstFile.exists()) {
					//目的地のファイル衝突設定に応じて処理する
					if (overwrite || autoRename) {
						//上書き設定あるか、自動命名に応じて設定する
						if (autoRename) {
							// Auto-rename tries index suffixes from 1 upward until a free name is
							// found, and replaces destFile so later replies report the new name.
							// Overwrite alone leaves dstFile unchanged.
							int nIndex = 0;
							while ((dstFile==null)||dstFile.exists()) {
								dstFile = new File( TextUtil.appendIndexSuffix(destFile.getAbsolutePath(),++nIndex));
							}
							destFile  = dstFile;
						}
					} else {
						//ﾌｧｲﾙ衝突エラーを返答する
						result = ResultCode.MRET_ERR_EXIST_ALREADY;
						response = (FileMetaResponse) createResponse();
						response.setResCode(result.getCode());
						response.setResult(dstFile.getAbsolutePath());
						response.setJobId( hasSubTask?this.subTaskId:this.taskId );
						super.handleResponse(response);
						break;
					}
				}

				//保存先ファイルが有効でない場合には　エラーを返却する
				if ((dstFile ==null) || (dstFile.exists()==false) && (dstFile.getParentFile().exists() == false)) {
					result = ResultCode.MRET_ERR_INVALID_DSTPATH;
					response = (FileMetaResponse) createResponse();
					response.setResCode(result.getCode());
					response.setResult((dstFile != null) ? dstFile.getAbsolutePath() : "");
					response.setJobId( hasSubTask?this.subTaskId:this.taskId );
					if (destFile != null)
						response.setName( destFile.getName() );
					super.handleResponse(response);
					break;
				}

				// Uses the field taskId, so a task not yet allocated skips this early cancel
				// check.
				if ( (taskId>0) && isCanceled(taskId, hasSubTask?subTaskId:0, resume) ) {
					result = ResultCode.MRET_ERR_CANCELED;
					response = (FileMetaResponse) createResponse();
					response.setResCode(result.getCode());
					response.setJobId( hasSubTask?this.subTaskId:this.taskId );
					if (destFile != null)
						response.setName( destFile.getName() );
					super.handleResponse(response);
					break;
				}


				// サーバと通信に必要な接続を行う
				connection = openConnection(holder);
				// A non-success holder code and a null connection are both reported as
				// communication errors.
				if (ResultCode.MRET_SUCCESS != holder.returnCode) {
					response = (FileMetaResponse) createResponse();
					response.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
					response.setJobId( hasSubTask?this.subTaskId:this.taskId );
					if (destFile != null)
						response.setName( destFile.getName() );
					super.handleResponse(response);
					break;
				}
				if (connection==null) {
					response = (FileMetaResponse) createResponse();
					response.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
					response.setJobId( hasSubTask?this.subTaskId:this.taskId );
					if (destFile != null)
						response.setName( destFile.getName() );
					super.handleResponse(response);
					break;
				}

				// Captured before the exchange; when true, each received chunk is also added to
				// totalSize.
				boolean needsRollback = connection.isReady();

				//サーバに送信する処理を行う
				super.run();

				// サーバからの返事を取り出す
				response = (FileMetaResponse) super.getResponse();

				//受信可能と認識したら　準備を行う
				if ((ResultCode.MRET_SUCCESS.getCode()==response.getResCode())||(ResultCode.MRET_PENDING.getCode()==response.getResCode())) {

					// Reception starts only for a success or pending reply; handleResponse turns a
					// successful registration into MRET_PENDING.
					final boolean compress = response.isCompress();

					long start = System.currentTimeMillis();

					// The ids come back through the reply: in subtask mode the job id is the
					// subtask id set by handleResponse, otherwise it is the task slot.
					int taskId;
					int subtaskId;
					MessageInfo uiState = null;
					WaitSendInfo  preferences  = null;
					if (hasSubTask) {
						taskId = this.taskId;
						subtaskId = response.getJobId();
						uiState = store.newInfo();
						store.loadInfo(taskId, subtaskId, uiState);
						uiState.setPageCount(subtaskId);
					} else {
						taskId = response.getJobId();
						subtaskId = 0;
						preferences  = store.newRecord();
						store.loadRecord((short)taskId,preferences);
						preferences.setFileId((short)taskId);
					}
					// For a directory destination the file name comes from the server. isInsideDir
					// rejects names that resolve outside that directory, e.g. "../x" under
					// "/sd/dl".
					if (destFile.exists() && destFile.isDirectory()) {
						dstFile = new File(destFile, response.getName());
						if (isInsideDir(destFile, dstFile) == false) {
							response.setResCode(ResultCode.MRET_ERR_INVALID_DSTPATH.getCode());
							response.setName( destFile.getName() );
							super.handleResponse(response);
							break;
						}
					}
					OutputStream outputStream = null;
					ResultCode unicodeResultCode;

                    // Files in the app's private files dir are opened with openFileOutput; if that
                    // throws, a null stream is passed on and openRecvStream decides the result.
                    if ( (null!=context) && context.getFilesDir().equals(dstFile.getParentFile())) {
                        try {
                            outputStream = context.openFileOutput(dstFile.getName(), Context.MODE_PRIVATE);
                        } catch( Exception e ) {
                            e.printStackTrace();
                        }
                        unicodeResultCode = connection.openRecvStream(outputStream, response.getSize(), compress);
                    } else if (AppPrefs.getInstance().getTmpDir(context).equals(dstFile.getParentFile())) {
                        unicodeResultCode = connection.openRecvFile(dstFile, response.getSize(), null,false, compress);
                    } else {
                        // On KitKat and later with a context: preferSaf TRUE forces the
                        // content-URI route, null chooses it for external storage, and FALSE never
                        // does.
                        boolean useSaf = false;
                        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT && (null!=context)) {
                            if (null != preferSaf && preferSaf) {
                                useSaf = true;
                            } else if (null == preferSaf && FileUtils.isOnExternalStorage(context, dstFile)) {
                                useSaf = true;
                            }
                        }
                        if (useSaf == false) {
                            unicodeResultCode = connection.openRecvFile(dstFile, response.getSize(), cmdBuicStringBuffer,(resume&&appendMode),compress);
                            // A non-empty buffer now names the receiver's partial file. A path
                            // under the temp dir (resolved with this context or with null) is
                            // stored in full, any other path only by its base name. It goes into
                            // the subtask text or the record description, which a later resume
                            // reads. tmpFile is cleared so that finally keeps it.
                            if (cmdBuicStringBuffer != null && cmdBuicStringBuffer.length() > 0) {
                                //受信側が返した一時ファイルの場所を記録する
                                String tmpPath = cmdBuicStringBuffer.toString();
                                tmpFile = null;
                                cmdBuicStringBuffer.delete(0, cmdBuicStringBuffer.length());
                                if (null != context && tmpPath.startsWith(AppPrefs.getInstance().getTmpDir(context).getAbsolutePath())) {
                                    cmdBuicStringBuffer.append(tmpPath);
                                }
                                if (cmdBuicStringBuffer.length() <= 0) {
                                    if (tmpPath.startsWith(AppPrefs.getInstance().getTmpDir((Context) null).getAbsolutePath())) {
                                        cmdBuicStringBuffer.append(tmpPath);
                                    } else {
                                        cmdBuicStringBuffer.append(TextUtil.baseName(tmpPath));
                                    }
                                }
                                if (hasSubTask) {
                                    uiState.setText(cmdBuicStringBuffer.toString());
                                    store.saveInfo((short)taskId,uiState,false);
                                } else {
                                    preferences.setDescription(cmdBuicStringBuffer.toString());
                                    store.saveRecord(preferences);
                                }
                            } else if (tmpFile != null && tmpFile.length() < 1024) {
                                try {
                                    tmpFile.delete(); //空っぽファイルは削除する
                                } catch( Exception e) {
                                    // 削除失敗は無視する
                                }
                            }
                        } else {
                            try {
                                // Before Lollipop the URI comes from
                                // FileUtils.getOrInsertMediaUri, and from Lollipop on from a
                                // DocumentFile. "wa" appends when resuming in append mode; "w" is
                                // used otherwise.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    Uri uri = FileUtils.getOrInsertMediaUri(context,dstFile.getAbsolutePath());
                                    if (null == uri) {
                                        unicodeResultCode = ResultCode.MRET_ERR_FAIL;
                                    } else {
                                        ContentResolver resolver = context.getContentResolver();
                                        outputStream = resolver.openOutputStream( uri, resume&&appendMode?"wa":"w");
                                        unicodeResultCode = connection.openRecvStream(outputStream, response.getSize(), compress);
                                    }
                                } else {
                                    DocumentFile docFile = FileUtils.getDocumentFile(context,null,dstFile, false,true);
                                    if (null == docFile) {
                                        unicodeResultCode = ResultCode.MRET_ERR_FAIL;
                                    } else {
                                        ContentResolver resolver = context.getContentResolver();
                                        Uri uri = docFile.getUri();
                                        outputStream = resolver.openOutputStream( uri, resume&&appendMode?"wa":"w");
                                        unicodeResultCode = connection.openRecvStream(outputStream, response.getSize(), compress);
                                    }
                                }
                            } catch(FileNotFoundException e) {
                                // A FileNotFoundException from openOutputStream maps to
                                // MRET_ERR_NO_EXIST, and any other failure to MRET_ERR_FAIL.
                                unicodeResultCode = ResultCode.MRET_ERR_NO_EXIST;
                            } catch( Exception e ) {
                                e.printStackTrace();
                                unicodeResultCode = ResultCode.MRET_ERR_FAIL;
                            }
                        }
                    }

                    if (ResultCode.MRET_SUCCESS == unicodeResultCode) {
                        // TTL and priority used during the transfer; finally resets them to 70000
                        // and 32.
                        connection.setTtl(120000);
                        connection.setPriority((short) 0x0100);
                        long totalWorks = 0;
                        int nTimeout = 0;
                        long startMillis = 0;
                        long transfered = 0;
                        if (hasSubTask) {
                            totalWorks = uiState.getFirstPacked();
                        } else {
                            totalWorks = preferences.getFileSize();
                        }
                        // The per-receive timeout grows with the expected size: 7,000,000 bytes
                        // falls in the under-10,000,000 band and waits 4000 ms per call.
                        if (totalWorks < 2000000) {
                            nTimeout = 2000; //2秒
                        } else if (totalWorks < 5000000) {
                            nTimeout = 3000; //3秒
                        } else if (totalWorks < 10000000) {
                            nTimeout = 4000; //4秒
                        } else if (totalWorks < 30000000) {
                            nTimeout = 6000; //6秒
                        } else {
                            nTimeout = 10000; //10秒
                        }
                        startMillis = NetUtil.currentMillis();
                        boolean stopFlag = false;
                        // Each pass checks cancellation and receives once, then branches on
                        // holder.returnCode: success finishes, timeout or would-block retries, and
                        // anything else fails.
                        while (stopFlag == false) {
                            if (isCanceled( taskId, hasSubTask?subtaskId:0, resume)) {
                                if (hasSubTask) {
                                    uiState.setStatus(ResultCode.MRET_ERR_CANCELED);
                                    store.saveInfo((short)taskId,uiState,false);
                                } else {
                                    preferences.setLastResult(ResultCode.MRET_ERR_CANCELED);
                                    store.saveRecord(preferences);
                                }
                                stopFlag = true;
                                connection.finishOutput(false, false, 1024);
                                response.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
                                if (destFile != null)
                                    response.setName( destFile.getName() );
                                super.handleResponse(response);
                                break;
                            }
                            // A positive count resets the stall timer and stores offset +
                            // transfered as the position, e.g. offset 4096 plus 1000 received
                            // stores 5096. The milliseconds elapsed since start go into sentBytes
                            // or lastSendTime.
                            long readed = connection.receive(nTimeout, holder);
                            if ( readed > 0) {
                                startMillis = NetUtil.currentMillis();
                                transfered += readed;
                                if (needsRollback) {
                                    totalSize += readed;
                                }
                                if (hasSubTask) {
                                    uiState.setSecondPacked(offset + transfered);
                                    uiState.setTotalBytes(totalSize);
                                    uiState.setSentBytes(System.currentTimeMillis() - start);
                                    store.updateLongStats(this.taskId, uiState.getPageCount(), offset + transfered, totalSize, false, uiState.getSentBytes());
                                } else {
                                    preferences.setOffset(offset + transfered);
                                    preferences.setTimestamp(totalSize);
                                    preferences.setLastSendTime(System.currentTimeMillis() - start);
                                    store.updateShortStats(preferences.getFileId(), offset + transfered, totalSize, 0, 0, false, preferences.getLastSendTime());
                                }
                            }
                            // On completion the stored position is set to the expected end, and
                            // output is finished with the success flag.
                            if (ResultCode.MRET_SUCCESS == holder.returnCode) {
                                if (hasSubTask) {
                                    uiState.setSecondPacked( uiState.getFirstPacked() );
                                    uiState.setStatus(ResultCode.MRET_SUCCESS);
                                    store.saveInfo((short)taskId,uiState,false);
                                } else {
                                    preferences.setSentBytes(preferences.getFileSize());
                                    preferences.setLastResult(ResultCode.MRET_SUCCESS);
                                    store.saveRecord(preferences);
                                }

                                stopFlag = true;
                                connection.finishOutput(true, false, 1024);
                                response.setResCode(ResultCode.MRET_SUCCESS.getCode());
                                if (destFile != null)
                                    response.setName( destFile.getName() );

                                //最後の１回　転送終了一を送信する
                                if (thumbSize > 0) {
                                    int nLastPosition = 0;
                                    long startTimeout = NetUtil.currentMillis();
                                    ByteBuffer sizeByteBuffer = ByteBuffer.wrap( offsetBuffer );
                                    sizeByteBuffer.putLong( transfered + offset);
                                    ((Buffer) sizeByteBuffer).rewind();
                                    while (stopFlag) {
                                        if (isCancelled2()) {
                                            response.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
                                            break;
                                        }
                                        unicodeResultCode = connection.sendBufferOnce( sizeByteBuffer, 1000L ,this.verifyReply );
                                        if ( ResultCode.MRET_SUCCESS == unicodeResultCode ) {
                                            response.setResCode(ResultCode.MRET_SUCCESS.getCode());
                                            break;
                                        } else if ( ResultCode.MRET_ERR_TIMEOUT == unicodeResultCode ) {
                                            if (nLastPosition < sizeByteBuffer.position()) {
                                                nLastPosition = sizeByteBuffer.position();
                                                startTimeout = NetUtil.currentMillis();
                                            }
                                            if (NetUtil.unsignedDiff(startTimeout,NetUtil.currentMillis()) > 20000) {
                                                response.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                                                break;
                                            }
                                        } else if ( ResultCode.MRET_ERR_WOULDBLOCK == unicodeResultCode) {
                                            if (nLastPosition < sizeByteBuffer.position()) {
                                                nLastPosition = sizeByteBuffer.position();
                                                startTimeout = NetUtil.currentMillis();
                                                continue;
                                            }
                                            if (NetUtil.unsignedDiff(startTimeout,NetUtil.currentMillis()) > 20000) {
                                                response.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                                                break;
                                            }
                                        } else {
                                            response.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                                            break;
                                        }
                                    }
                                }
                                super.handleResponse(response);
                                break;
                            }
                            // A timeout just after data arrived loops at once. Seventy seconds
                            // without a chunk ends the transfer, and the stored status records the
                            // holder code while the reply reports a communication error.
                            if ((ResultCode.MRET_ERR_TIMEOUT == holder.returnCode) || (ResultCode.MRET_ERR_WOULDBLOCK == holder.returnCode)){
                                if (readed > 0) {
                                    continue;
                                }
                                if (NetUtil.unsignedDiff(startMillis,NetUtil.currentMillis()) > 70000) {
                                    if (hasSubTask) {
                                        uiState.setStatus(holder.returnCode);
                                        store.saveInfo((short)taskId,uiState,false);
                                    } else {
                                        preferences.setLastResult(holder.returnCode);
                                        store.saveRecord(preferences);
                                    }
                                    stopFlag = true;
                                    connection.finishOutput(false, false, 1024);
                                    response.setResCode((holder.returnCode==ResultCode.MRET_ERR_NO_SPACE)?ResultCode.MRET_ERR_NO_SPACE.getCode():ResultCode.MRET_ERR_COMMUNICATION.getCode());
                                    if (destFile != null)
                                        response.setName( destFile.getName() );
                                    super.handleResponse(response);
                                    break;
                                }
                                continue;
                            }
                            // Any other holder code is a failure: MRET_ERR_NO_SPACE is passed to
                            // the caller, and everything else becomes a communication error.
                            stopFlag = true;
                            if (hasSubTask) {
                                uiState.setStatus(holder.returnCode);
                                store.saveInfo((short)taskId,uiState,false);
                            } else {
                                preferences.setLastResult(holder.returnCode);
                                store.saveRecord(preferences);
                            }
                            connection.finishOutput(false, false, 1024);
                            response.setResCode((holder.returnCode==ResultCode.MRET_ERR_NO_SPACE)?ResultCode.MRET_ERR_NO_SPACE.getCode():ResultCode.MRET_ERR_COMMUNICATION.getCode());
                            if (destFile != null)
                                response.setName( destFile.getName() );
                            super.handleResponse(response);
                            break;
                        }

                    } else {
                        // The sink could not be opened; any stream opened above is closed before
                        // reporting.
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch( Exception e) {
                                // クローズ失敗は無視する
                            }
                        }
                        response.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
                        if (destFile != null)
                            response.setName( destFile.getName() );
                        super.handleResponse(response);
                    }
                }
			} while(false);
		} catch( Exception e) {
			// Also covers an IOException from isInsideDir; a response is created when the failure
			// came before one existed.
			e.printStackTrace();
			if (response == null) {
				response = (FileMetaResponse) createResponse();
			}
			response.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
			response.setJobId( hasSubTask?this.subTaskId:this.taskId );
			if (destFile != null)
				response.setName( destFile.getName() );
			super.handleResponse(response);
		} finally {
			// tmpFile is cleared once its path is recorded for resume, so only an unrecorded temp
			// file under 1024 bytes is deleted here.
			if (tmpFile != null) {
				if ( tmpFile.length() < 1024) {
					try {
						tmpFile.delete();
					} catch( Exception e) {
						// 削除失敗は無視する
					}
				}
			}

			// Restores the idle TTL and priority before release; releaseConnection is called even
			// when connection is null.
			if (connection != null) {
				connection.setTtl(70000);
				connection.setPriority((short)32);
			}

			releaseConnection(connection);

		}
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. The added trailing
	 * separator keeps "/sd/dl2/x" from matching the base "/sd/dl". Throws IOException if
	 * canonicalization fails.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * With both flags set, auto-rename takes effect in run(); with neither, an existing
	 * destination file fails with MRET_ERR_EXIST_ALREADY.
	 */
	public void setAutoRename(boolean flag) {
		autoRename = flag;
	}

	public void setOverwrite(boolean flag) {
		overwrite = flag;
	}

	@Override
	protected BaseResponse createResponse() {
		return new FileMetaResponse();
	}

}
