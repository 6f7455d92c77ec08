/*
 * Runs background cache maintenance for the download managers. The thread polls once a second
 * until every DownloadManager in the shared instances list is open. It then starts one daemon
 * CacheTaskThread and loops forever: each pass walks every manager's slot records releasing
 * expired ones, deletes stale tag and temporary files, trims cache directories, then sleeps 90
 * minutes. Every loop checks DownloadManager.stopRequested under stateLock, and on exit the thread
 * sets paused and wakes threads waiting on that lock.
 */
package net.zenvalin.android.client.common;

import android.content.Context;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.store.SlotCursor;
import net.zenvalin.store.StoreBase;
import net.zenvalin.store.WaitSendInfo;

class CacheCleanerThread extends Thread
{
	/**
	 * Used for progress callbacks when it implements ProgressListener, and for cache trimming; a
	 * null context skips both.
	 */
	Context	context	= null;

	public CacheCleanerThread(Context context)
	{
		this.context = context;
	}

	public void run()
	{
		try
		{
			// Stays false until a readiness poll finds every listed manager open; an empty list
			// never runs the poll body, so it stays false.
			boolean allReady = false;
			int idx;
			while (true)
			{
				if (allReady)
				{
					// Started only once per run, since the cleaning loop below never returns to
					// the outer loop.
					Thread t2 = new CacheTaskThread(this);
					t2.setDaemon(true);
					t2.start();

					// One command object is reused for every record; reset() clears it before each
					// parse.
					TransferCommand cmd = new TransferCommand();

					while (true)
					{
						synchronized (DownloadManager.stateLock)
						{
							if (DownloadManager.stopRequested) return;
						}
						int cfgDays = AppPrefs.getInstance().getTaskExpirationDays();
						// Widened to long before multiplying so the millisecond value can't
						// overflow int: 7 days becomes 7 * 86,400,000 = 604,800,000 ms.
						long sessionDays = cfgDays;

						if (sessionDays > 0)
						{
							sessionDays *= 24 * 60 * 60 * 1000L;
							try
							{
								if ((context!=null) && (context instanceof ProgressListener))
								{
									((ProgressListener)context).onProgress(R.string.zenvalin_cleaning);
								}
								for (idx=0;idx<DownloadManager.instances.size();idx++)
								{
									DownloadManager dm = null;
									WaitSendInfo wsi = null;
									try
									{
										dm = DownloadManager.instances.get(idx);
									}
									catch (Exception ee)
									{
									}
									if (dm == null) continue;
									try
									{
										// Record buffer that readRecords fills on each call; stays
										// null if the manager can't create one.
										wsi = dm.newRecord();
									}
									catch (Exception ee)
									{
										wsi = null;
									}
									try
									{
										File baseDir = dm.baseDir;
										SlotCursor c = dm.openCursor(true);
										if (c != null)
										{
											try
											{
											// The cutoff time is taken once per manager, so a long
											// scan compares every record against the same moment.
											long curDate = System.currentTimeMillis();
											int notExpired = 0;
											int failedReleases = 0;
											while (true)
											{
												if (!c.readRecords(wsi, false, true)) break;
												//
												if ((dm.baseDir == null) || (!baseDir.equals(dm.baseDir))) break;
												//
												Calendar cal = TextUtil.parseCalendar(wsi.getRemark(), (TimeZone) null);
												// The remark parsed above is the record's date. Free
												// slots skip the age and command checks and go
												// straight to release; occupied slots must be older
												// than the cutoff first.
												if (StoreBase.freeSlot != wsi.getResultCode())
												{
													// Record is newer than now minus the expiration
													// window. The post-increment test breaks on the
													// 102nd such record in a row; only a record that
													// reaches the bottom of the loop resets the count.
													if ((curDate - sessionDays) < cal.getTimeInMillis())
													{
														// not expired yet; give up after too many of these in a row
														if (notExpired++ > 100) break;
														continue;
													}
													// The record's file name is parsed as a command
													// line; if it yields a nonzero message id and the
													// session executes that id successfully, the record
													// is kept rather than released.
													cmd.reset();
													cmd.parseLine(wsi.getFileName());
													if ((0L != cmd.getMessageId())
															&& (ResultCode.MRET_SUCCESS == ClientSession.getInstance().execute(cmd.getMessageId())))
													{
														continue;
													}
												}
												// Checked again just before releasing, so the scan
												// stops instead of releasing once the manager's base
												// directory has been cleared or switched.
												if ((dm.baseDir == null) || (!baseDir.equals(dm.baseDir))) break;
												//
												ResultCode rc = dm.releaseSlot(wsi.getFileId());
												// On a successful release the entry and record are
												// removed, and each successful delete is followed by
												// a 10 ms pause to throttle disk work.
												if (ResultCode.MRET_SUCCESS == rc)
												{
													dm.removeEntry(wsi.getFileId());
													//
													rc = ResultCode.MRET_SUCCESS;
													if (rc == dm.deleteRecord(wsi.getFileId()))
													{
														try
														{
															Thread.sleep(10);
														}
														catch (Exception ee)
														{
														}
													}
												}
												else
												{
													// Pauses 20 ms on every 256th failed release: the
													// low byte of the pre-increment count is 255 at 255,
													// 511, 767 and so on.
													if (255 == (failedReleases++&0xFF))
													{
														try
														{
															Thread.sleep(20);
														}
														catch (Exception ee)
														{
														}
													}
												}
												// Stop requests are honoured after every record, not
												// just between managers.
												synchronized (DownloadManager.stateLock)
												{
													if (DownloadManager.stopRequested) break;
												}
												notExpired = 0;
											}
											//
											}
											finally
											{
												// The cursor is released even if the scan throws.
												c.release();
											}
										} // if (c!=null)
									}
									catch (Exception ee)
									{
										ee.printStackTrace();
									}
									finally
									{
										// One-second pause between managers, whether or not the
										// scan succeeded.
										try { Thread.sleep(1000); } catch (Exception ee2) {}
									}
								} // for each DM.

								// stale tag files
								File tagDir = ProxyUrlManager.getInstance().getRootDir();
								// Deletes .id3 files in the proxy root whose age in ms exceeds
								// AppPrefs.getTagFileMaxAge(); a failure on one file doesn't stop
								// the rest.
								if (tagDir != null)
								{
									String[] names = tagDir.list();
									long now = System.currentTimeMillis();
									if (names != null)
									{
										for (int i = 0; i < names.length; i++)
										{
											String name = names[i];
											try
											{
												if ((name != null) && name.endsWith(".id3"))
												{
													File f = new File(tagDir, name);
													if (f.exists() && f.isFile()
															&& (AppPrefs.getTagFileMaxAge() < now - f.lastModified()))
													{
														f.delete();
													}
												}
											}
											catch (Exception ee)
											{
											}
										}
									}
								}

								// leftover temporary files: 30 minutes for files over 300 MB, 15 minutes otherwise
								try
								{
									File tempDir = AppPrefs.getInstance().getPrimaryTempDir();
									String[] names = tempDir.list();
									long now = System.currentTimeMillis();
									if (names != null)
									{
										for (int i = 0; i < names.length; i++)
										{
											File f = new File(tempDir, names[i]);
											try
											{
												// The age limit depends on size: a 400 MB file must
												// be untouched for 30 * 60000 = 1,800,000 ms, a 10
												// MB file for 900,000 ms.
												if ((f.length() > 300L * 1024 * 1024 ? 30 : 15) * 60000L < now - f.lastModified())
												{
													FileUtils.deletePath(DownloadManager.appContext, f, false, true, true, false, null);
												}
											}
											catch (Throwable ignored)
											{
											}
										}
									}
								}
								catch (Throwable t)
								{
									t.printStackTrace();
								}
								try
								{
									// Same age rule for the secondary temp directory, in its own
									// try so a failure in one directory doesn't skip the other.
									File tempDir = AppPrefs.getInstance().getSecondaryTempDir();
									String[] names = tempDir.list();
									long now = System.currentTimeMillis();
									if (names != null)
									{
										for (int i = 0; i < names.length; i++)
										{
											File f = new File(tempDir, names[i]);
											try
											{
												if ((f.length() > 300L * 1024 * 1024 ? 30 : 15) * 60000L < now - f.lastModified())
												{
													FileUtils.deletePath(DownloadManager.appContext, f, false, true, true, false, null);
												}
											}
											catch (Throwable ignored)
											{
											}
										}
									}
								}
								catch (Throwable t)
								{
									t.printStackTrace();
								}

								// All three trims run only when a context exists; the last passes
								// a null context to getFileCacheDir.
								if (context != null)
								{
									CacheTrimmer.trim(context.getCacheDir(), 25000000L, 24 * 60 * 60 * 1000);
									CacheTrimmer.trim(AppPrefs.getInstance().getFileCacheDir(context), 1L, 2 * 24 * 60 * 60 * 1000);
									if (context != null)
									{
										CacheTrimmer.trim(AppPrefs.getInstance().getFileCacheDir((Context) null), 1L, 2 * 24 * 60 * 60 * 1000);
									}
								}
							}
							catch (Exception e)
							{
							}
							finally
							{
								// Pairs every onProgress call with onFinished, even when the pass
								// threw.
								if ((context!=null) && (context instanceof ProgressListener))
								{
									((ProgressListener)context).onFinished();
								}
							}
							// Next full pass in 90 minutes.
							try { Thread.sleep(90*60*1000); } catch (Exception ee2) {}
						} // if days > 0
						else
						{
							// Expiration disabled (zero or negative days): nothing is cleaned, and
							// the setting is rechecked every 20 minutes.
							try { Thread.sleep(20*60*1000); } catch (Exception ee2) {}
						}
					}
				}
				//
				// another go around: cleaning starts once every manager is open.
				for (idx=0;idx<DownloadManager.instances.size();idx++)
				{
					try
					{
						// Any manager not yet open resets allReady and ends the poll; each open
						// manager leaves it true.
						DownloadManager dm = DownloadManager.instances.get(idx);
						if (!dm.isOpen())
						{
							allReady = false;
							break;
						}
					}
					catch (Exception e)
					{
						
					}
					allReady = true;
				}
				//
				synchronized (DownloadManager.stateLock)
				{
					if (DownloadManager.stopRequested) return;
				}
				try
				{
					// Readiness is polled once a second.
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
				}
			}
		}
		finally
		{
			// Runs on every exit, including stop requests: marks the managers paused and wakes any
			// thread waiting on stateLock.
			synchronized (DownloadManager.stateLock)
			{
				DownloadManager.paused = true;
				try
				{
					DownloadManager.stateLock.notifyAll();
				}
				catch (Exception ee2)
				{
					
				}
			}
		}
	}
}
