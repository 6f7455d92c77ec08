/*
 * Sends a user-picture upload command over a TransferChannel: buildRequest produces a
 * newline-separated header naming the user, the file and its size, and run then streams the file
 * body after the header exchange. The source can be a plain file or an entry inside an archive,
 * which is opened through ArchiveUtils with a zip path that may be stored in
 * FileInfoDatabaseManager. The task is also its own TransferListener: its callbacks record the
 * latest code in the shared result field. It forwards progress and completion to an optional outer
 * listener, which must be set with setListener before run. Run reports each outcome it reaches,
 * early failures included, through super.handleResponse.
 */
package net.zenvalin.android.clnt.command;

import android.content.Context;

import java.io.File;
import java.io.InputStream;

import app.archive.ArchiveType;
import app.archive.ArchiveUtils;
import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.StreamSource;
import app.archive.TextUtil;
import app.archive.TransferListener;
import app.net.util.NetUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileInfoDatabaseManager;
import net.zenvalin.android.client.common.SafFileHandler;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.http.TransferChannel;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;
import net.zenvalin.store.KeyValueEntry;
import net.zenvalin.store.ResultHolder;

public class PutUserPicTask extends CommandTask implements TransferListener
{
	private File 						file		= null;
	/**
	 * Set in the constructor only for a regular file, and recomputed in run from the archive entry
	 * length or file.length(); a value of zero or less makes run send the header alone.
	 */
	private long 						fileSize	= 0;

	/**
	 * Falls back to the AppPrefs user id when the caller passes null or empty, then goes through
	 * TextUtil.nonNullOrDefault with an empty default.
	 */
	private String 						userName	= "";
	/**
	 * Written by the listener callbacks below; when ArchiveUtils.openEntry returns null, run uses
	 * this code as the response code.
	 */
	private ResultCode 					result		= ResultCode.MRET_SUCCESS;
	/**
	 * Looked up only while null or empty, so a value found for a zip archive is reused on later
	 * runs of the same task.
	 */
	private String zipPath = null;

	private int							retryCount	= 1;
	private Context context = null;
	private SafFileHandler uploadInfo = null;
	/**
	 * Shared by openConnection and releaseConnection: the first open creates the channel and later
	 * opens acquire the same instance.
	 */
	TransferChannel connection = null;
	private TransferListener listener = null;


	public PutUserPicTask(TransferChannel conn, Context appContext, String username, File srcFile) {
		super();
		this.connection = conn;
		context = appContext;
		file = srcFile;
		if (null != file && (file.isFile())) {
			fileSize = file.length();
		}

		if (null == username || username.isEmpty()) {
			AppPrefs prefs = AppPrefs.getInstance();
			userName = prefs.getUserId();
		} else {
			userName = username;
		}
		userName = TextUtil.nonNullOrDefault(userName, "", true);
	}

	@Override
	public boolean isCancelled() {
		return true;
	}

	@Override
	protected ResultCode handleResponse(NameFilter resp) {
		int ret = 0;
		BaseResponse res = (BaseResponse)resp;

		if (null == res || ResultCode.MRET_SUCCESS.getCode() != res.getResCode()) {
			if (null != res) {
				ret = res.getResCode();
				if (ResultCode.MRET_ERR_INVALID_PATH.getCode() == ret) {
					res.setResCode(ResultCode.MRET_ERR_INVALID_DSTPATH.getCode());
				} else if (ResultCode.MRET_ERR_NO_EXIST.getCode() == ret) {
					res.setResCode(ResultCode.MRET_ERR_DST_NO_EXIST.getCode());
				} else if (ResultCode.MRET_ERR_PERMISSION.getCode() == ret) {
					res.setResCode(ResultCode.MRET_ERR_PERMISSION_FOR_DST.getCode());
				} else if (ResultCode.MRET_ERR_MODIFY_OTHERS.getCode() == ret) {
					res.setResCode(ResultCode.MRET_ERR_MODIFY_OTHERS_FOR_DST.getCode());
				}
			}
		}
		return super.handleResponse(resp);
	}

	@Override
	public String buildRequest() {
		StringBuffer sb = new StringBuffer();
		//Command
		sb.append("putuserpic");
		sb.append("\n").append( userName );
		// A null file writes a tab so the name line is never empty; user u1 and a 2048-byte
		// pic.png give "putuserpic\nu1\npic.png\n2048".
		sb.append("\n").append( (file == null ? "\t" : file.getName()) );
		sb.append("\n").append( String.valueOf(fileSize) );

		return sb.toString();
	}
	
	public void setListener(TransferListener ls) {
		listener = ls;
	}

	@Override
	protected void releaseConnection(TransferChannel conn) {
		if (null != conn) {
			if (connection == conn) {
				connection.release();
				connection = null;
			} else {
				conn.release();
			}
		}
	}
	@Override
	public boolean onProgress(long transSize, long totalSize) {
		boolean cont = true;

		if (isCancelled2()) {
			cont = false;
			result = ResultCode.MRET_ERR_CANCELED;
		}
		return cont;
	}
	
	@Override
	public boolean onFileDone(String fileName, ResultCode resCode, long transSize, long totalSize) {
		boolean cont = true;

		if (isCancelled2()) {
			cont = false;
			result = ResultCode.MRET_ERR_CANCELED;
		} else {
			result = resCode;
		}
		return cont;
	}
	
	@Override
	public boolean onFileFailed(String fileName, ResultCode resCode, long transSize, long totalSize) {
		boolean cont = true;

		if (isCancelled2()) {
			cont = false;
			result = ResultCode.MRET_ERR_CANCELED;
		} else {
			result = resCode;
		}
		return cont;
	}

	@Override
	protected TransferChannel openConnection() {
		TransferChannel conn = null;
		if (null == connection) {
			connection = new TransferChannel();
		} else {
			connection.acquire();
		}
		conn = connection;
		return conn;
	}
	
	@Override
	protected void run() {
		String srcName = "";
		ResultHolder hr = new ResultHolder();
		TransferChannel conn = null;
		ValueResponse resp = null;
		StreamSource srcEntry = null;
		InputStream inFile = null;
		File fileArchive = null;
		
		if (null != file) {
			srcName = file.getAbsolutePath();
			// A null result, or the file itself, means the path is not inside an archive; then the
			// file must exist and be a regular file. An existing directory gives
			// MRET_ERR_INVALID_SRCPATH, and a missing path gives MRET_ERR_SRC_NO_EXIST.
			fileArchive = ArchiveUtils.resolveArchiveFile(srcName);
			if (null == fileArchive || fileArchive.equals(file)) {
				fileArchive = null;
				boolean ret = file.exists();
				if (!ret || !file.isFile()) {
					resp = (ValueResponse)createResponse();
					resp.setResCode(ret ? ResultCode.MRET_ERR_INVALID_SRCPATH.getCode()
							: ResultCode.MRET_ERR_SRC_NO_EXIST.getCode());
					resp.setResult(file.getAbsolutePath());
					super.handleResponse(resp);
					return;
				}
			}
		}
		
		if (isCancelled2()) {
			resp = (ValueResponse)createResponse();
			resp.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
			super.handleResponse(resp);
			return;
		}
		
		conn = openConnection();
		try {
			// An outer listener whose isFinished returns false ends the task as canceled before
			// anything is sent.
			if (null != listener && !listener.isFinished()) {
				resp = (ValueResponse)createResponse();
				resp.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
				super.handleResponse(resp);
			} else {
				if (null == conn) {
					resp = (ValueResponse)createResponse();
					resp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
					super.handleResponse(resp);
				} else {
					if (null != fileArchive) {
						// The stored zip path is keyed by the archive's absolute path and is used
						// only when the archive has the zip extension.
						if ((null == zipPath || zipPath.isEmpty())) {
							KeyValueEntry entry = FileInfoDatabaseManager.getInstance().newEntry();
							String ext = ArchiveUtils.getExtension(fileArchive.getName());
							entry.setKey(fileArchive.getAbsolutePath());
							if ((null != ext && ext.equals(ArchiveType.ZIP.getExtension()))
									&& (ResultCode.MRET_SUCCESS == FileInfoDatabaseManager.getInstance().lookup(entry.getKey(), entry))) {
								zipPath = entry.getValue();
							}
						}
						if (null == uploadInfo) {
							uploadInfo = new SafFileHandler(context, null);
						}
						srcEntry = ArchiveUtils.openEntry(fileArchive, file.getAbsolutePath(), zipPath, 
								uploadInfo, this);
						if (null != srcEntry) {
							fileSize = srcEntry.getLength();
							inFile = srcEntry.getStream();
						} else {
							resp = (ValueResponse)createResponse();
							resp.setResCode(result.getCode());
							// The run method calls super.handleResponse, so the destination remapping
							// in this class does not apply. Archive failures map to
							// source-specific codes instead.
							if (ResultCode.MRET_ERR_INVALID_PATH.getCode() == resp.getResCode()) {
								resp.setResCode(ResultCode.MRET_ERR_INVALID_SRCPATH.getCode());
							} else if (ResultCode.MRET_ERR_NO_EXIST.getCode() == resp.getResCode()) {
								resp.setResCode(ResultCode.MRET_ERR_SRC_NO_EXIST.getCode());
							}
							super.handleResponse(resp);
							return;
						}
					} else {
						fileSize = null == file ? 0 : file.length();
					}
					String fileName = (this.file == null ? "" : this.file.getName());
					// This pre-transfer onFileDone call with (0, 1) lets the outer listener cancel
					// before the header is sent.
					if (null != listener && !listener.onFileDone(fileName, ResultCode.MRET_SUCCESS, 0, 1)) {
						//Cancelled by client;
						resp = (ValueResponse)createResponse();
						resp.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
						super.handleResponse(resp);
					} else {
						try {
							// With no body, super.run performs the whole request and response in
							// one step.
							if (fileSize <= 0 || null == file) {
								//无文件,或发送体为空
								super.run();
								resp = (ValueResponse)getResponse();
								super.handleResponse(resp);
							} else {
								// set once the body transfer has been opened; the channel is reset afterwards
								boolean opened = false;
								// The header goes out with exchange(true, false); the response is
								// read only after the body, through exchange(false, true).
								super.exchange(true, false);
								connection = conn;
								try {
									IoUtils.reportMessage(">>> beginWriteFrFile start");
									if (null != inFile) {
										// After a successful open the channel holds the stream, so
										// inFile is cleared to keep the outer finally block from
										// closing it.
										conn.openStreamForRead(inFile, hr, fileSize, 1, false);
										if (ResultCode.MRET_SUCCESS == hr.result) {
											//释放, 表示由connect释放;
											inFile = null;
										}
									} else {
										conn.openFileForRead(file, hr, 0, false);
									}
									if (ResultCode.MRET_SUCCESS == hr.result) {
										opened = true;
										long lastXmit = System.currentTimeMillis();
										// The per-call send timeout grows with size: below
										// 2,000,000 bytes it is 2000 ms, below 10,000,000 it is
										// 2500 ms, otherwise 3000 ms; a 4,000,000-byte picture
										// gets 2500 ms.
										int timeoutMs = 3000;
										{
											long len = fileSize;
											if (len < 2000000) {
												timeoutMs = 2000;
											} else if (len < 5000000) {
												timeoutMs = 2500;
											} else if (len < 10000000) {
												timeoutMs = 2500;
											} else if (len < 30000000) {
												timeoutMs = 3000;
											} else {
												timeoutMs = 3000;
											}
										}
										lastXmit = NetUtil.currentMillis();
										long transfered = 0;
										long readSize = 0;
										do {
											// Each pass checks cancellation and the outer
											// listener's progress verdict before sending the next
											// chunk.
											if (isCancelled2() || (null != listener
													&& !listener.onProgress(transfered, fileSize))) {
												resp = (ValueResponse) createResponse();
												resp.setResCode(ResultCode.MRET_ERR_CANCELED.getCode());
												super.handleResponse(resp);
												break;
											}
											readSize = conn.sendFromInput(timeoutMs, hr);
											if (readSize > 0) {
												lastXmit = NetUtil.currentMillis();
												transfered += readSize;
											}
											// Success means the whole body was sent, so the server
											// response is read and handled.
											if (ResultCode.MRET_SUCCESS == hr.result) {
												if (null != listener) {
													listener.onProgress(transfered, fileSize);
												}
												super.exchange(false, true);
												resp = (ValueResponse)getResponse();
												super.handleResponse(resp);
												break;
											} else if (ResultCode.MRET_ERR_TIMEOUT == hr.result
													|| ResultCode.MRET_ERR_WOULDBLOCK == hr.result) {
												// A timeout or would-block that still moved data
												// retries at once. Without progress, the loop keeps
												// retrying until more than 70 seconds pass since the
												// last successful send; a 71-second stall ends with
												// MRET_ERR_COMMUNICATION.
												if (readSize > 0) {
													continue;
												}
												
												long curTime = NetUtil.currentMillis();
												long diff = NetUtil.unsignedDiff(lastXmit, curTime);
												if (diff <= 70 * 1000) {
													continue;
												} else{
													IoUtils.reportMessage(">>>>> PutUserPicTask ret : " + hr.result);
												}
											} else {
												IoUtils.reportMessage(">>>>> PutUserPicTask ret : " + hr.result);
											}
											if (null == resp) {
												resp = (ValueResponse)createResponse();
											}
											// Timeouts and would-block are reported as
											// communication errors; any other failure keeps its
											// own code.
											int ret = ResultCode.MRET_ERR_TIMEOUT == hr.result
													|| ResultCode.MRET_ERR_WOULDBLOCK == hr.result
														? ResultCode.MRET_ERR_COMMUNICATION.getCode() : hr.result.getCode();
											resp.setResCode(ret);
											super.handleResponse(resp);
											break;
										} while (true);
									} else {
										resp = (ValueResponse)createResponse();
										resp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
										super.handleResponse(resp);
									}
								} finally {
									// The channel is reset only when the body transfer was
									// actually opened.
									if (null != conn && opened) {
										conn.reset();
									}
								}
							}
						} finally {
							// Runs on every path through the transfer, success included, so the
							// outer listener gets onFileFailed with the final code, or
							// MRET_ERR_FAIL when no response exists.
							if (null == resp) {
								resp = (ValueResponse)super.getResponse();
							}
							if (null != listener) {
								listener.onFileFailed(fileName, null == resp ? ResultCode.MRET_ERR_FAIL 
										: ResultCode.fromCode(resp.getResCode()), 1, 1);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (null == resp) {
				resp = (ValueResponse)createResponse();
			}
			// Any exception during the exchange is reported as a communication error, reusing a
			// response already created.
			resp.setResCode(ResultCode.MRET_ERR_COMMUNICATION.getCode());
			super.handleResponse(resp);
		} finally {
			// Cleanup closes the archive entry, any stream the channel did not take over, and the
			// connection, whatever path run took.
			if (null != srcEntry) {
				srcEntry.close();
			}
			if (null != inFile) {
				try {
					inFile.close();
				}catch (Exception e) {
				}
			}
			releaseConnection(conn);
			if (null != listener) {
				listener.isCancelled();
			}
		}
	}

	@Override
	protected BaseResponse createResponse() {
		// Always a ValueResponse, which keeps the casts in run valid.
		return new ValueResponse();
	}

	@Override
	public boolean isFinished() {
		// Returns false only after cancellation is seen, recording MRET_ERR_CANCELED in result.
		boolean cont = true;

		if (isCancelled2()) {
			cont = false;
			result = ResultCode.MRET_ERR_CANCELED;
		}
		return cont;
	}


}
