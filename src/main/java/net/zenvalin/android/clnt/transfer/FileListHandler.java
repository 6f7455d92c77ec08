/*
 * Turns paged directory-listing results for a folder transfer into pending items stored under the
 * task through DownloadManager. Each file entry on a page gets a reserved record index and a
 * destination name relative to basePath. With directory mapping on, the first sub-directory
 * segment is resolved once, possibly by asking the server and waiting on the owner's waitLock for
 * a response, and the result is cached in dirNameMap and the task's list file. For MV commands,
 * items are buffered in memory or in a temporary file and saved after the last page; for other
 * commands each item is saved at once. Entries up to a path recorded in owner.pendingPaths are
 * skipped so an interrupted run can resume.
 */
package net.zenvalin.android.clnt.transfer;

import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.Connector;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.TextFileReader;
import net.zenvalin.android.client.common.TextFileWriter;
import net.zenvalin.android.clnt.command.ResultListener;
import net.zenvalin.android.response.DirectoryListResponse;
import net.zenvalin.http.FileTransferChannel;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.response.NameFilter;
import net.zenvalin.response.PathResponse;
import net.zenvalin.store.FileType;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.TransferStats;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class FileListHandler implements ResultListener {
	final FolderTransferTask owner;

	/**
	 * Set once an entry matches owner.pendingPaths and kept for later pages. Until then, while
	 * pendingPaths is non-empty, file entries are skipped as already handled.
	 */
	boolean matched = false;
	
	FileTransferChannel session;
	
	Connector listener;
	
	/**
	 * Tab-separated item lines buffered for MV listings below 5000 entries, or when the temporary
	 * list file cannot be opened. They are kept across pages and replayed once the last page
	 * arrives.
	 */
	List pendingLines = new LinkedList();

    TextFileWriter listWriter;
    String basePath = "";
    String srcPath = "";
    String dstPath = "";
    /**
     * Maps the first path segment below basePath to its destination segment. An empty value means
     * that directory's files are stored as canceled.
     */
    Hashtable dirNameMap = new Hashtable();
    int taskId = 0;

	/**
	 * Null paths become empty, and a trailing separator is removed from basePath and dstPath, so
	 * the later offsets of length()+1 step over exactly one separator. With a positive taskId, the
	 * directory map is handed to the owner under that id.
	 */
	FileListHandler(
			final FolderTransferTask owner,
			final FileTransferChannel _session,
			final Connector _listener,
			final String srcPath,
			final String dstPath,
			final String basePath,
	        final int taskId) {
        this.listWriter = new TextFileWriter();
		this.owner = owner;
		
		this.taskId = taskId;
		this.basePath = TextUtil.nonNullOrDefault(basePath, "", true);
		if( this.basePath.endsWith(File.separator) ) {
			this.basePath = this.basePath.substring(0, this.basePath.length()-1);
		}
		
		this.session = _session;
		this.listener = _listener;
		this.srcPath = TextUtil.nonNullOrDefault(srcPath, "", true);
		this.dstPath = TextUtil.nonNullOrDefault(dstPath, "", true);
		if( this.dstPath.endsWith(File.separator) ) {
			this.dstPath = this.dstPath.substring(0, this.dstPath.length()-1);
		}
		
		if (this.taskId > 0) {
			owner.registerDirMap(this.taskId, dirNameMap);
		}
	}

	/**
	 * Handles one page of a directory listing; result types other than DirectoryListResponse fall
	 * through to MRET_SUCCESS.
	 */
	@Override
	public ResultCode onResult(final NameFilter nFilter) {
		final MessageInfo infoVal = DownloadManager.getInstance().newInfo();
		TransferStats stats = new TransferStats();
		if( nFilter instanceof DirectoryListResponse ) {
			final DirectoryListResponse dirList = 
				(DirectoryListResponse) nFilter;
			if ((ResultCode.MRET_SUCCESS.getCode() == dirList.getResCode()) || (ResultCode.MRET_PENDING.getCode() == dirList
					.getResCode())) {
				// Without a positive task id there is nowhere to store items, so the page is
				// acknowledged and ignored.
				if (taskId <= 0) {
					return ResultCode.MRET_SUCCESS;
				}
				
				ResultCode resCode = ResultCode.MRET_SUCCESS;
				// The task's list file is opened in append mode, so directory mappings from
				// earlier pages are kept.
				if (owner.dirMapping) {
					listWriter.open(owner.getListFile(taskId), true);
				}
				TextFileWriter tmpListWriter = null;
				TextFileReader tmpListReader = null;
				try {
					List largePendingList = null;
					if ( (owner.commandType == CommandType.MV) ) {
						// small lists stay in memory, larger ones go to a temporary file
						if ( 5000 > dirList.getTotalCnt()) {
							largePendingList = pendingLines;
						} else {
							tmpListWriter = new TextFileWriter();
							File listFile = AppPrefs.getInstance().getTmpFileListFile(taskId);
							// The temporary file is opened for appending only when the page does
							// not start at 0, so the first page replaces an older file and later
							// pages extend it. If opening fails, the in-memory list is used
							// instead.
							if (ResultCode.MRET_SUCCESS != tmpListWriter.open(listFile, dirList.getStart() > 0)) {
								largePendingList = pendingLines;
								tmpListWriter.close();
								tmpListWriter = null;
							}
						}
					}
					
					for( final Iterator it = dirList.getList().iterator();
							it.hasNext(); ) {
						final FileEntryResponse entry = 
							(FileEntryResponse) it.next();
						// Entries of other types are skipped; directories matter only as segments
						// of file paths.
						if( FileType.TYPE_FILE == entry.getState() ) {
							final String srcFileName = dirList.getDirPath() + 
							File.separator + entry.getName();
							String dstFileNm = "";
							
							synchronized (owner.pendingLock) {
								boolean sameFile = (owner.pendingPaths
										.contains(owner.caseInsensitive ? srcFileName.toLowerCase() 
												: 
												srcFileName)
										);
								if (sameFile) {
									// resume point found; this entry was already handled
									matched = true;
									continue;
								} else if (!matched && !owner.pendingPaths.isEmpty()) {
									// resume point not reached yet, skip this one
									continue;
								}
							}

							
							// A record index is reserved for each file. When the index is zero or
							// negative, the entry is dropped without a record.
							final int recordId = DownloadManager.getInstance().allocateLongIndex(taskId);
							if( 0 < recordId ){
								infoVal.setPath(srcFileName);
								// The owner's current overwrite and rename answers are copied
								// before each file, so a choice made on an earlier file applies
								// from here on. skip_dir is local because one file can be marked
								// skipped without changing the owner.
								owner.overwriteDirs = owner.overwrite;
								owner.renameDirs = owner.rename;
								boolean skip_dir = owner.skip;
								if ( owner.dirMapping && srcFileName.length() > basePath.length() ) {
									final String rootdir = basePath;
									final int subPathPos = rootdir.length()+1;
									// path is the first segment below basePath: for basePath /a
									// and source /a/d/f.txt, subPathPos is 3 and path is d.
									String path = TextUtil.substringRange(srcFileName, subPathPos, srcFileName.indexOf(File.separatorChar, subPathPos));
									if( path.isEmpty() ) {
										dstFileNm = TextUtil.substringFrom(srcFileName, subPathPos);
									} else {
										// Each segment is resolved once per handler, and later
										// files under the same directory reuse the cached name.
										String altName = (String)dirNameMap.get(path);
										if (altName == null) {
											if (!owner.overwriteDirs) {
												final String testName = dstPath+File.separator+path;
												// The server resolves the candidate destination
												// under dstPath, and the part of the returned path
												// after dstPath becomes the proposed name; for
												// example, a response path /dst/x gives x.
												PathResponse pathResp = owner.resolveEntry(session, listener, srcPath, testName);
												if (pathResp == null || ResultCode.MRET_SUCCESS.getCode() != pathResp.getResCode()) {
													if (pathResp == null) {
														resCode = ResultCode.MRET_ERR_FAIL;
													} else {
														resCode = ResultCode.fromCode(pathResp.getResCode());
													}
													System.out.println("$$$$$$$$$$$$$$$$$$$$$$ 2. FileListHandler handle return  : "+resCode);
													// A failed lookup ends this page with the server's
													// code, or with MRET_ERR_FAIL when no response came
													// back; the finally block still closes the writers.
													return resCode;
												}
												altName = TextUtil.substringFrom(pathResp.getPath(), dstPath.length()+1);
												IoUtils.reportMessage("$$$$$$$$$$$$$$$$$$$$$$$ altName : "+altName);

												// No question is asked when the resolved name equals
												// the original segment or a rename or skip answer is
												// already set. A skip maps the segment to empty.
												if (altName.equals(path) || owner.renameDirs || skip_dir) {
													if (skip_dir) {
														altName = "";
													}
												} else {
													// responded is cleared before the request so an
													// earlier answer is not taken for this one. The loop
													// polls every 3 seconds until an answer arrives or
													// a cancel forces skip.
													synchronized (owner.waitLock) {
														owner.responded = false;
													}
													owner.requestDirListing(testName);

													// wait until the request is answered
													while (true) {
														// A cancel ends the wait and marks the directory
														// skipped even if no answer came.
														if (owner.cancelChecker.isCancelled3()) {
															skip_dir = true;
															break;
														}
														try {
															synchronized (owner.waitLock) {
																if (owner.responded) {
																	break;
																}
																try {
																	owner.waitLock.wait(3000);
																} catch (InterruptedException e) {
																}
															}
														} catch ( Exception e ){}
													}
													// Checked again after an answer, so a cancel that
													// arrived in the meantime still skips the directory.
													if (owner.cancelChecker.isCancelled3()) {
														skip_dir = true;
													}
													// The answer is read from overwriteDirs and
													// renameDirs: overwrite keeps the original segment,
													// rename keeps the resolved name, and neither maps
													// the directory to empty.
													if (owner.overwriteDirs) {
														altName = path;
													} else if (!owner.renameDirs) {
														altName = "";
													}
												}

											} else {
												altName = path;
											}
											// The mapping is cached and written to the list file
											// at once. Flushing keeps it on disk even if the
											// transfer stops before the page ends.
											dirNameMap.put(path, altName);
											owner.writeDirEntry(listWriter, path, altName);
											listWriter.flush();
											IoUtils.reportMessage("$$$$$$$$$$$$$$$$$$$$$$ New Directory : "+rootdir+File.separator+path);
										}
										// Continuing the example, with altName d2 the destination
										// is d2/f.txt; with an empty altName it is d/f.txt and the
										// file is stored as canceled.
										if (!altName.isEmpty()) {
											dstFileNm = altName + 
									 				TextUtil.substringFrom(srcFileName, rootdir.length()+1+path.length());										
										} else {
											dstFileNm = TextUtil.substringFrom(srcFileName, rootdir.length()+1);
											skip_dir = true;
										}
									}
									IoUtils.reportMessage(" $$$$$$$$$$$$$$$$$$$$$$$$$$$$ szDstFileNm : " + dstFileNm);
								} else {
									// Without mapping, the destination is the path relative to
									// basePath; for example, /a/d/f.txt becomes d/f.txt.
									dstFileNm = TextUtil.substringFrom(srcFileName, basePath.length()+1);
								}
								
								// MV pages are buffered and saved only after the last page, while
								// other commands save each item right away.
								if ((tmpListWriter != null) || (largePendingList != null) ) {
							        // Line layout is record index, deadline, skip flag 1 or 0,
							        // source path and destination name, joined by tabs; for
							        // example, 12, 500, 0, /a/d/f.txt and d/f.txt.
							        String fileInfo = String.valueOf(recordId).concat("\t")
									.concat(String.valueOf(entry.getDeadline())).concat("\t")
									.concat(skip_dir ? "1" : "0").concat("\t")
									.concat(srcFileName).concat("\t")
									.concat(dstFileNm);
									if (largePendingList != null) {
							        	largePendingList.add(fileInfo);
							        } else if (tmpListWriter != null){
							           	tmpListWriter.write(fileInfo.concat("\n"));
							        }
								} else {
									infoVal.setName(dstFileNm);
									infoVal.setFirstPacked(entry.getDeadline());
									infoVal.setStatus(
											skip_dir ? ResultCode.MRET_ERR_CANCELED: ResultCode.MRET_PENDING);
									infoVal.setPageCount(recordId);
									infoVal.setSecondPacked(0);
									infoVal.setReady(false);
									infoVal.setLabel(
											skip_dir ? "" : TextUtil.formatCalendar(null));
									DownloadManager.getInstance().saveInfo(
											(short) taskId, infoVal, 
											false);
								}
							}
						}
					}
					// last chunk received: store the collected entries
					if ( (owner.commandType == CommandType.MV) && (0 <= dirList.getStart()) && ((dirList.getStart() + dirList.getLength()) >= dirList.getTotalCnt()) ) {
						// A page is last when start plus length reaches totalCnt, for example
						// start 4000, length 1000 and totalCnt 5000. The buffered lines are then
						// saved with the same fields as the direct path uses.
						if (largePendingList != null) {	
					        Iterator fileInfoIter = largePendingList.iterator();
					        while (fileInfoIter.hasNext()) {
					        	final String fileInfo = (String)fileInfoIter.next();
					        	if (fileInfo == null)
					        		continue;
					        	try {
						           	// The limit of 5 keeps any tab inside the destination name in
						           	// the last field. Lines with fewer fields are ignored, and a
						           	// line that fails to parse is printed and skipped.
						           	final String[] fileInfoAttrs = fileInfo.split("\t", 5);
						           	if ((fileInfoAttrs != null) && (fileInfoAttrs.length > 4)) {
						           		final int recordId = Integer.parseInt(fileInfoAttrs[0]);
						           		infoVal.setFirstPacked(Long.parseLong(fileInfoAttrs[1]));
						           		final boolean skip_dir = (1 == Integer.parseInt(fileInfoAttrs[2])) ? true : false;
						           		infoVal.setPath(fileInfoAttrs[3]);
						           		infoVal.setName(fileInfoAttrs[4]);
						           		infoVal.setStatus(
						    					skip_dir ? ResultCode.MRET_ERR_CANCELED: ResultCode.MRET_PENDING);
						           		infoVal.setPageCount(recordId);
						           		infoVal.setSecondPacked(0);
						           		infoVal.setReady(false);
						           		infoVal.setLabel(
						    					skip_dir ? "" : TextUtil.formatCalendar(null));
						           		DownloadManager.getInstance().saveInfo(
						           				(short) taskId, infoVal, 
						           				false);
						           	}
					        	} catch (Exception fe) {
					        		fe.printStackTrace();
					        	}
					       	}
					        // Cleared so the buffer starts empty for a later listing handled by
					        // the same instance.
					        largePendingList.clear();
						} else if (tmpListWriter != null) { 
				        	if (tmpListWriter != null) {
				        		tmpListWriter.close();
				        		tmpListWriter = null;
				        	}
						   	File listFile = AppPrefs.getInstance().getTmpFileListFile(taskId);
				        	tmpListReader = new TextFileReader();
			
				            if (ResultCode.MRET_SUCCESS == tmpListReader.open(listFile)) {
				                String fileInfo;
				                while ((fileInfo = tmpListReader.readLine()) != null) {
				                	try {
				                        String[] fileInfoAttrs = fileInfo.split("\t", 5);
				                        if ((fileInfoAttrs != null) && (fileInfoAttrs.length > 4)) {
				                        	int recordId = Integer.parseInt(fileInfoAttrs[0]);
						           			infoVal.setFirstPacked(Long.parseLong(fileInfoAttrs[1]));
						           			boolean skip_dir = (1 == Integer.parseInt(fileInfoAttrs[2])) ? true : false;
						           			infoVal.setPath(fileInfoAttrs[3]);
						           			infoVal.setName(fileInfoAttrs[4]);
						           			infoVal.setStatus(
						           					skip_dir ? ResultCode.MRET_ERR_CANCELED: ResultCode.MRET_PENDING);
						           			infoVal.setPageCount(recordId);
						           			infoVal.setSecondPacked(0);
						           			infoVal.setReady(false);
						           			infoVal.setLabel(
						           					skip_dir ? "" : TextUtil.formatCalendar(null));
						           			DownloadManager.getInstance().saveInfo(
						           					(short) taskId, infoVal, 
						           					false);
				                        }
				                	} catch (Exception fe) {
				                		fe.printStackTrace();
				                	}
				               	}
							   	// The temporary file is deleted only after it was opened and read.
							   	listFile.delete();
				            }
				        	tmpListReader.close();
				        	tmpListReader = null;
						}
					}
				} finally {
					// Runs on every exit, including the early error return, so the list file and
					// temporary file are not left open.
					listWriter.close();
					if (tmpListWriter != null) {
						tmpListWriter.close();
						tmpListWriter = null;
					}
					if (tmpListReader != null) {
						tmpListReader.close();
						tmpListReader = null;
					}
				}
				
				return resCode;
			} else {
				// Any other result code is only logged, and the method still returns MRET_SUCCESS.
				System.out.println("$$$$$$$$$$$$$$$$$$$$$$ 1. FileListHandler handle return SUCCESS : "+dirList.getResCode());
			}
		}
		
		return ResultCode.MRET_SUCCESS;
	}

	/**
	 * Drops buffered lines and deletes the task's temporary list file; any exception is ignored.
	 */
	void discardPending() {
        try {
        	pendingLines.clear();
            File listFile = AppPrefs.getInstance().getTmpFileListFile(taskId);
            if ( listFile != null ) {
            	listFile.delete();
            }
        } catch(Exception fe) {
        	
        }
	}
}
