package net.zenvalin.android.client.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.BaseListAdapter;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.ProgressTracker;
import net.zenvalin.android.client.common.RangeRegistry;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.MsgType;
import net.zenvalin.store.WaitSendInfo;

class SubJobHistoryAdapter extends BaseListAdapter
		implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{

	//======== Fields ========

	LayoutInflater inflater = null;
	int totalCount = 0;             //total record matching
	/**
	 * -1 until the first addItems. Row position minus offset indexes items.
	 */
	int offset = -1;                //position of the first loaded item
	int count = -1;                 //items count
	/**
	 * Ordered by keyIndex; addItems only adds at either end, and only an addItems with null or
	 * clear() empties it.
	 */
	List rangeKeys = new ArrayList();   //composed keys marking the borders of loaded ranges
	List items = null;      //composed keys of the loaded jobs
	boolean loading = false;
	final SFLSubJobHistoryActivity activity;

	//======== Ctor/dtor ========
	SubJobHistoryAdapter(SFLSubJobHistoryActivity activity)
	{
		this.activity = activity;
		// job is one shared Job that loadJob refills for each bound row. Its values are valid only
		// during that createView call.
		job = activity.taskInfo;
		sourceBuffer = new StringBuffer();
		textBuffer = new StringBuffer();
		// -1 means not computed yet. Both are set on the first non-SENDFILE bind and then reused
		// for every row.
		prefixLength = -1;
		pathDepth = -1;
		// Created on the first pending SENDFILE row.
		pendingMap = null;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	//======== Functions ========

	protected int getPathLabelRes(final TransferCommand cmd)
	{
		int pathResId = 0;
		if (null != cmd) {
			final CommandType dlg = cmd.getType();

			if (CommandType.GET == dlg) {
				pathResId = R.string.downloadpath;
			} else if (CommandType.CP == dlg) {
				pathResId = R.string.copypath;
			} else if (CommandType.MV == dlg) {
				pathResId = R.string.movepath;
			} else if (CommandType.DEVRECV == dlg) {
				pathResId = R.string.devrecvpath;
			}
		}
		return pathResId;
	}


	//======== Inner data ========

	final TransferCommand jobItem = new TransferCommand();
	final ProgressTracker progressTracker = new ProgressTracker();

	MessageInfo job;
	StringBuffer sourceBuffer;
	StringBuffer textBuffer;
	int prefixLength;
	int pathDepth;

	Map pendingMap;


	//======== Virtualization of table ========

	//key of the last range border above the given position
	long rangeKeyFor(final int rowPos, final int offset)
	{
		final int rowIdx = rowPos - offset;

		//keep descending
		int tid = 0;
		int bnd = 0;
		for (int ii = rangeKeys.size() - 1; ii >= 0; ii--) {
			final long key = (Long) rangeKeys.get(ii);

			final int keyIdx = SFLSubJobHistoryActivity.highWord(key);
			if (keyIdx < rowIdx) {
				tid = keyIdx;
				bnd = SFLSubJobHistoryActivity.lowWord(key);
				break;
			}
		}
		return SFLSubJobHistoryActivity.packLongs(tid, bnd);
	}

	//overwrite all data, add to start/end of list on scroll
	void addItems(int offset, int count, int totalCount,
				  final List/*<Long>*/ newHolders, boolean notify)
	{
		// A null list resets the adapter to empty and clears all borders, but keeps offset.
		if (null != newHolders) {
			if (null == items) {
				this.totalCount = totalCount;
				this.offset = offset;
				this.count = count;
				this.items = newHolders;

			} else {
				final int extraData = 50;

				// At most 50 old items are kept before merging, trimmed on the side away from the
				// new page. With 80 held, halfSize is 30: a page above drops the last 30 (count -=
				// 30), a page below drops the first 30 (offset += 30).
				if (this.items.size() > extraData) {
					//drop the items beyond the kept amount, on the side away from the new data
					final int halfSize = this.items.size() - extraData;

					if (offset < this.offset) {
						for (int ii = 0; ii < halfSize; ii++) {
							this.items.remove(extraData);
						}
						this.count -= halfSize;

					} else {
						for (int ii = 0; ii < halfSize; ii++) {
							this.items.remove(0);
						}
						this.offset += halfSize;
					}

				}

				// A page above is prepended by adding the held items into newHolders, so the
				// caller's list becomes the window. An equal offset replaces the window, and a
				// higher one appends. count always ends equal to items.size().
				if (offset < this.offset) {
					newHolders.addAll(items);
					this.items = newHolders;
					this.offset = offset;
					this.count = this.items.size();
				} else if (offset == this.offset) {
					this.items = newHolders;
					this.offset = offset;
					this.count = this.items.size();
				} else {
					this.items.addAll(newHolders);
					this.count = this.items.size();
				}

				this.totalCount = totalCount;
			}

			// Both window ends are registered as borders so later page loads can start from a
			// known keyBound.
			if (this.items.size() > 0) {
				//register the bottom entry
				final long bottomKey = SFLSubJobHistoryActivity.packLongs(
						this.offset + this.count - 1,
						SFLSubJobHistoryActivity.lowWord(
								((Long) items.get(items.size() - 1)).longValue()
						)
				);

				// rangeKeys stays ordered by keyIndex because borders are only added at either
				// end: a key past the last border is appended, one before the first is prepended,
				// and one inside the known span is dropped. With borders {0, 99}, loading rows
				// 100..149 appends 149; top key 100 then lies inside {0..149} and is dropped,
				// leaving {0, 99, 149}.
				if (rangeKeys.size() > 0 && this.offset + this.count - 1 <= SFLSubJobHistoryActivity.highWord(((Long) rangeKeys.get(rangeKeys.size() - 1)).longValue())) {
					if (this.offset + this.count - 1 < SFLSubJobHistoryActivity.highWord(((Long) rangeKeys.get(0)).longValue())) {
						rangeKeys.add(0, bottomKey);
					}
				} else {
					rangeKeys.add(bottomKey);
				}

				//now add top entry
				final long topKey = SFLSubJobHistoryActivity.packLongs(
						this.offset,
						SFLSubJobHistoryActivity.lowWord(
								((Long) items.get(0)).longValue()
						)
				);

				if (rangeKeys.size() > 0 && this.offset <= SFLSubJobHistoryActivity.highWord(((Long) rangeKeys.get(rangeKeys.size() - 1)).longValue())) {
					if (this.offset < SFLSubJobHistoryActivity.highWord(((Long) rangeKeys.get(0)).longValue())) {
						rangeKeys.add(0, topKey);
					}
				} else {
					rangeKeys.add(topKey);
				}
			}
		} else {
			this.totalCount = 0;
			this.count = 0;
			this.items = null;
			rangeKeys.clear();
		}

		onItemsChanged();

		// Cleared before notifying so a scroll caused by the refresh can request the next page.
		loading = false;
		if (notify) {
			this.notifyDataSetChanged();
		}
	}

	public void attachListView(final ListView lv)
	{
		super.attachListView(lv);

		if (null != lv) {

			lv.setAdapter(this);
			lv.setOnItemClickListener(this);
			lv.setOnScrollListener(this);
			lv.setOnItemLongClickListener(this);
		}
	}

	//pivot at end of range given pos, to load possible next items
	long nextRangeKey(final int rowPos, final int offset)
	{
		final int rowIdx = this.offset + offset;
		int tid = 0;
		int bnd = 0;

		if (offset < 0 || null == items || items.size() <= 0) {
			if (rowIdx > 0) {
				//keep descending
				for (int ii = rangeKeys.size() - 1; ii >= 0; ii--) {
					final long key = (Long) rangeKeys.get(ii);

					final int keyIdx = SFLSubJobHistoryActivity.highWord(key);
					if (keyIdx >= rowIdx) {
						tid = keyIdx;
						bnd = SFLSubJobHistoryActivity.lowWord(key);
						break;
					}
				}
			}

		} else {

			//search for offset in rows
			if (offset < items.size()) {
				bnd = SFLSubJobHistoryActivity.lowWord(
						((Long) items.get(offset)).longValue()
				);

				tid = rowIdx;

			} else {
				//fallback to the last loaded row
				bnd = SFLSubJobHistoryActivity.lowWord(
						((Long) items.get(items.size() - 1)).longValue()
				);

				tid = this.offset + items.size() - 1;
			}
		}
		return SFLSubJobHistoryActivity.packLongs(tid, bnd);
	}


	//======== BaseAdapter Implementation ========

	@Override
	public Object getItemAt(int position)
	{
		final int idx = position - offset;
		return (null != items && idx >= 0 && idx < items.size() ?
				items.get(idx) : null);
	}

	/**
	 * Rows before offset count too, but they have no item and are drawn blank. Initially offset
	 * and count are both -1, so the sum -2 is clamped to 0.
	 */
	@Override
	public int getItemCount()
	{
		final int ret = offset + count;
		return (ret < 0 ? 0 : ret);
	}

	@Override
	public long getItemIdAt(int position)
	{
		final int idx = position - offset;
		return (null != items && idx >= 0 && idx < items.size() ?
				(long) ((Long) items.get(idx)).longValue() : 0);
	}

	/**
	 * offset, count and totalCount are left unchanged, so the row count stays until the next
	 * addItems.
	 */
	void clear()
	{
		items = null;
		rangeKeys.clear();
	}


	//======== View Implementation ========

	@Override
	public View createView(int position, View cv, ViewGroup parent)
	{
		// A recycled cell keeps its holder from the tag; a new one gets a holder tied to the
		// activity.
		View ret = cv;
		SubJobActionClickListener holder = null;

		if (null == ret) {
			ret = inflater.inflate(R.layout.sflsubjobhistorylistcell, parent, false);

		} else {
			holder = (SubJobActionClickListener) ret.getTag();
		}

		//associate holder with tag
		if (null == holder) {
			holder = new SubJobActionClickListener(activity);
			ret.setTag(holder);
		}

		//bind data
		boolean jobCanceled = false;
		int jobId = 0;
		final WaitSendInfo localHolder = activity.taskSession;

		// The session's command line is parsed into the shared jobItem on every bind, so all rows
		// use the same command type and paths.
		final String line = localHolder.getFileName().trim();
		jobItem.parseLine(line);

		//locate the job and load its state
		ResultCode returnCode = null;
		// Rows outside the loaded window keep jobId 0, skip loadJob and fall to the blank layout.
		if (null != items && position - offset >= 0 && position - offset < items.size()) {
			final long jobComposed = ((Long) items.get(position - offset)).longValue();
			jobId = SFLSubJobHistoryActivity.highWordUnsigned(jobComposed);
		}

		if (jobId > 0) {
			returnCode = activity.taskManager.loadInfo(activity.taskId,
					jobId, job);
		}

		if (ResultCode.MRET_SUCCESS == returnCode) {
			final Resources resource = activity.getResources();

			sourceBuffer.delete(0, sourceBuffer.length());
			textBuffer.delete(0, textBuffer.length());
			final CommandType jobType = jobItem.getType();

			//for sendfile, the recipient device is shown
			if (CommandType.SENDFILE == jobType) {
				final String deviceName = TextUtil.toNativeSeparators(job.getPath());
				sourceBuffer.append(deviceName);

				// A nonzero label style uses resource labels; 0 prefixes the command type label.
				if (0 != activity.getTitleResId(jobItem)) {
					textBuffer.append(resource.getString(R.string.recipientdevice)).append(' ').append(sourceBuffer.toString());
				} else {
					textBuffer.append(jobType.getWireName()).append(": ").append(sourceBuffer.toString());
				}

			} else {

				sourceBuffer.append(localHolder.getFilePath());

				if (pathDepth < 0) {
					pathDepth = jobItem.getWaitId();
				}

				if (prefixLength < 0) {
					// Length of the command path prefix, counting one extra separator when the
					// prefix lacks a trailing slash: "a/b" gives 4, as does "a/b/". An empty
					// prefix gives 0.
					String prefix = TextUtil.toNativeSeparators(TextUtil.nonNullOrDefault(jobItem.getPathName(), "", true));

					if (prefix.isEmpty() || prefix.endsWith("/")) {
						prefixLength = prefix.length();
					} else {
						prefixLength = prefix.length() + 1;
					}
				}

				// The ">\t" separator is added only after a nonempty file path.
				if (!localHolder.getFilePath().isEmpty()) {
					sourceBuffer.append(">\t");
				}

				// Depth 0 shows the whole target path; any other depth shows it relative to the
				// command prefix.
				if (0 == pathDepth) {
					final String targetPath = TextUtil.toNativeSeparators(
							job.getPath());
					sourceBuffer.append(targetPath);

				} else {
					String targetPath = TextUtil.nonNullOrDefault(job.getPath(), "", true);
					// The prefix is cut only when it is shorter than the target path; otherwise
					// the shortened full path is shown.
					if (prefixLength > 0 && prefixLength < targetPath.length()) {
						targetPath = TextUtil.toNativeSeparators(targetPath.substring(prefixLength));
					} else {
						targetPath = TextUtil.baseName(TextUtil.toNativeSeparators(targetPath));
					}

					sourceBuffer.append(targetPath);
				}

				if (0 != activity.getTitleResId(jobItem)) {
					textBuffer.append(resource.getString(R.string.sourcepath)).append(sourceBuffer.toString());
				} else {
					textBuffer.append(jobType.getWireName()).append(": ").append(sourceBuffer.toString());
				}
			}

			TextView view = (TextView) ret.findViewById(R.id.sflsubjobhistorylistcell_tasksrcpath);
			view.setTextColor(Color.BLACK);
			view.setText(textBuffer.toString());


			view = (TextView) ret.findViewById(R.id.sflsubjobhistorylistcell_taskdstpath);
			view.setTextColor(Color.BLACK);
			final int pathResId = getPathLabelRes(jobItem);

			textBuffer.delete(0, textBuffer.length());
			if (0 == pathResId) {
				view.setVisibility(View.GONE);

			} else {
				view.setVisibility(View.VISIBLE);
				textBuffer.append(resource.getString(pathResId))
						.append(localHolder.getUrl());
				if (!localHolder.getUrl().isEmpty()) {
					textBuffer.append(">\t");
				}
				textBuffer.append(
						TextUtil.toNativeSeparators(jobItem.getTargetPathName()))
						.append(File.separator)
						.append(job.getName());

				view.setText(textBuffer.toString());
			}

			view = (TextView) ret.findViewById(R.id.sflsubjobhistorylistcell_done);
			if (CommandType.SENDFILE == jobType) {
				if (MsgType.SendFileMsg == job.getMsgType()) {
					view.setText("");
				} else {
					view.setText(resource.getString(R.string.donecnt_f, job.getSecondHigh()));
				}
			} else {
				view.setText(resource.getString(R.string.donesize_f,
						MediaUtils.formatFileSize(job.getSecondPacked()), ""));
			}

			view = (TextView) ret.findViewById(R.id.sflsubjobhistorylistcell_donebyrelay);
			final MsgType msgType = CommandType.SENDFILE == jobType ?
					job.getMsgType() : null;
			if (CommandType.SENDFILE == jobType) {
				if (null != msgType) {
					view.setText("");

				} else {
					view.setText("");
				}

			} else {
				view.setText(resource.getString(R.string.donebyrelaysize_f,
						MediaUtils.formatFileSize(job.getTotalBytes()), ""));
			}

			view = (TextView) ret.findViewById(R.id.sflsubjobhistorylistcell_total);
			if (CommandType.SENDFILE == jobType) {
				if (MsgType.SendFileMsg == job.getMsgType()) {
					view.setText("");
				} else {
					view.setText(resource.getString(R.string.totalcnt_f,
							job.getFirstHigh(), ""));
				}
			} else {
				view.setText(resource.getString(R.string.totalsize_f,
						MediaUtils.formatFileSize(job.getFirstPacked()), ""));
			}

			view = (TextView) ret.findViewById(R.id.sflsubjobhistorylistcell_jobstatus);

			returnCode = job.getStatus();
			View retryBtn = ret.findViewById(R.id.sflsubjobhistorylistcell_retrybtn);
			final View refreshBtn = ret.findViewById(R.id.sflsubjobhistorylistcell_refreshbtn);
			final View gotoBtn = ret.findViewById(R.id.sflsubjobhistorylistcell_gotobtn);
			final View viewBtn = ret.findViewById(R.id.sflsubjobhistorylistcell_viewbtn);
			View detailsButton = ret.findViewById(R.id.sflsubjobhistorylistcell_detailsbtn);
			View cancelBtn = ret.findViewById(R.id.sflsubjobhistorylistcell_cancelbtn);
			final View progressBox = ret.findViewById(R.id.sflsubjobhistorylistcell_progressstatusbox);
			// Recycled cells may still read resume or stop, so the text is reset on every bind.
			if (cancelBtn instanceof Button) {
				((Button) cancelBtn).setText(R.string.cancel);
			}
			cancelBtn.setEnabled(true);

			jobCanceled = activity.taskManager.isLongFlagSet(
					activity.taskId, jobId);

			final short rangeState = RangeRegistry.getInstance().findRangeValue(
					activity.taskManager.getType(),
					activity.taskId, jobId
			);

			// A non-MKFILE, non-SENDFILE job still pending after the session ended with success or
			// ERR_DONE, and not canceled, is settled here: ERR_FAIL without a target, otherwise
			// ERR_PENDING. rangeState 2 (drawn as refreshing) is left alone. The new status is
			// written to the job and to taskManager, and a ready flag is cleared in both.
			if (CommandType.MKFILE != jobType && CommandType.SENDFILE != jobType &&
					(ResultCode.MRET_PENDING == returnCode || ResultCode.MRET_ERR_PENDING == returnCode) &&
					(ResultCode.MRET_ERR_DONE.getCode() == activity.taskSession.getResultCode() ||
							ResultCode.MRET_SUCCESS.getCode() == activity.taskSession.getResultCode()) &&
					!jobCanceled) {
				if (2 != rangeState && ResultCode.MRET_PENDING == returnCode) {
					//if no target device, consider fail
					returnCode = (jobItem.getTarget().isEmpty() ?
							ResultCode.MRET_ERR_FAIL : ResultCode.MRET_ERR_PENDING);
					job.setStatus(returnCode);
					activity.taskManager.setLongResult(activity.taskId, jobId, returnCode);

					if (job.isReady()) {
						activity.taskManager.setLongFlag(activity.taskId, jobId, false, false);
						job.setReady(false);
					}
				}
			}

			// Sub task tracking for a job is dropped once it is no longer pending, so a later
			// pending run starts with a fresh snapshot.
			if (null != pendingMap && ResultCode.MRET_PENDING != returnCode) {
				pendingMap.remove(Integer.valueOf(job.getPageCount()));
			}

			if (ResultCode.MRET_SUCCESS == returnCode) {
				view.setText(R.string.status_success);
				retryBtn.setVisibility(View.GONE);
				refreshBtn.setVisibility(View.GONE);

				if (CommandType.MKFILE == jobItem.getType()) {
					gotoBtn.setVisibility(View.VISIBLE);
					cancelBtn.setVisibility(View.GONE);
					viewBtn.setVisibility(jobItem.getPathName().isEmpty() ? View.VISIBLE : View.GONE);

				} else if (CommandType.SENDFILE == jobItem.getType()) {
					gotoBtn.setVisibility(View.GONE);

					if (MsgType.SendFileTransfer == job.getMsgType()) {
						view.setText(R.string.status_waittransfer);
						cancelBtn.setVisibility(View.VISIBLE);
						if (cancelBtn instanceof Button) {
							((Button) cancelBtn).setText(job.isReady() ? R.string.resume : R.string.stop);
						}
					} else {
						if (MsgType.SendFileMsg == job.getMsgType()) {
							view.setText(R.string.status_waittransfer);
						} else {
							view.setText(R.string.status_done);
						}
						cancelBtn.setVisibility(View.GONE);
					}

					viewBtn.setVisibility(View.GONE);

				} else {
					gotoBtn.setVisibility(View.VISIBLE);
					cancelBtn.setVisibility(View.GONE);
					viewBtn.setVisibility(jobItem.getTarget().isEmpty() ? View.VISIBLE : View.GONE);
				}


				final int oldProgressStatus = progressBox.getVisibility();
				// Only the row whose holder still tracks this job keeps its progress box. A
				// visible bar is filled once (max 100, progress 70 becomes 100). The next bind
				// finds progress == max and hides the box.
				if (0 == holder.subTaskId || jobId != holder.subTaskId) {
					progressBox.setVisibility(View.GONE);

				} else if (View.VISIBLE == oldProgressStatus) {
					//fill the bar of the just finished job
					final ProgressBar progressBar = (ProgressBar) ret.findViewById(R.id.sflsubjobhistorylistcell_progressbar);
					if (0 != progressBar.getMax() && 0L < job.getFirstPacked()
							&& progressBar.getMax() > progressBar.getProgress()) {
						progressBar.setProgress(progressBar.getMax());

					} else {
						progressBox.setVisibility(View.GONE);
					}

				} else if (View.INVISIBLE == oldProgressStatus) {
					progressBox.setVisibility(View.GONE);
				}

			} else if (ResultCode.MRET_ERR_CANCELED == returnCode) {
				if (CommandType.SENDFILE == jobItem.getType()) {
					if (MsgType.SendFileMsg == job.getMsgType()) {
						retryBtn.setVisibility(View.VISIBLE);
						cancelBtn.setVisibility(View.GONE);
						view.setText(R.string.status_canceled);

					} else if (MsgType.SendFileTransfer == job.getMsgType()) {
						retryBtn.setVisibility(View.GONE);
						cancelBtn.setVisibility(View.VISIBLE);
						if (cancelBtn instanceof Button) {
							((Button) cancelBtn).setText(job.isReady() ? R.string.resume : R.string.stop);
						}
						view.setText(R.string.status_waittransfer);

					} else {
						retryBtn.setVisibility(View.GONE);
						cancelBtn.setVisibility(View.GONE);
						view.setText(R.string.status_done);
					}

				} else if (CommandType.DEVRECV == jobItem.getType()) {
					retryBtn.setVisibility(View.GONE);
					cancelBtn.setVisibility(View.GONE);
					view.setText(R.string.status_canceled);

				} else {
					retryBtn.setVisibility(View.VISIBLE);
					cancelBtn.setVisibility(View.GONE);
					view.setText(R.string.status_canceled);
				}

				refreshBtn.setVisibility(View.GONE);
				gotoBtn.setVisibility(View.GONE);
				viewBtn.setVisibility(View.GONE);
				progressBox.setVisibility(View.GONE);

			} else if (ResultCode.MRET_ERR_PENDING == returnCode && CommandType.SENDFILE != jobType &&
					(!jobItem.getPathName().isEmpty()
							|| jobItem.getTarget().isEmpty())
					&&
					(CommandType.CP == jobItem.getType() ||
							CommandType.MV == jobItem.getType())) {
				//CP or MV: offer refresh instead of retry
				view.setText(R.string.status_err_pending);
				retryBtn.setVisibility(View.GONE);
				refreshBtn.setVisibility(View.VISIBLE);
				gotoBtn.setVisibility(View.GONE);
				viewBtn.setVisibility(View.GONE);
				cancelBtn.setVisibility(View.GONE);
				progressBox.setVisibility(View.GONE);

			} else if (ResultCode.MRET_PENDING == returnCode) {
				if (CommandType.SENDFILE == jobType) {
					if (null == pendingMap) {
						pendingMap = new HashMap();
					}

					//when sending a message, disable the cancel button if ready
					if (MsgType.SendFileMsg == job.getMsgType()) {
						cancelBtn.setVisibility(View.VISIBLE);
						// A message already marked ready cannot be canceled.
						cancelBtn.setEnabled(!job.isReady());
						view.setText(R.string.status_msgsending);

					} else if (MsgType.SendFileTransfer == job.getMsgType()) {
						cancelBtn.setVisibility(View.VISIBLE);
						if (cancelBtn instanceof Button) {
							((Button) cancelBtn).setText(job.isReady() ? R.string.resume : R.string.stop);
						}
						view.setText(R.string.status_transfering);

					} else {
						cancelBtn.setVisibility(View.GONE);
						view.setText(R.string.status_transfering);
					}

					retryBtn.setVisibility(View.GONE);
					refreshBtn.setVisibility(View.GONE);
					gotoBtn.setVisibility(View.GONE);
					viewBtn.setVisibility(View.GONE);

					// rangeState 2 shows refreshing, with no progress and no cancel.
					if (2 == rangeState) {
						progressBox.setVisibility(View.GONE);
						view.setText(R.string.status_refreshing);
						cancelBtn.setVisibility(View.GONE);

					} else {
						progressBox.setVisibility(View.VISIBLE);

						if (MsgType.SendFileMsg == msgType) {
							final long doneSize = job.getSecondLow();
							final long totalSize = job.getFirstLow();

							final ProgressBar progressBar = ((ProgressBar) ret.findViewById(R.id.sflsubjobhistorylistcell_progressbar));
							final TextView descrView = (TextView) ret.findViewById(R.id.sflsubjobhistorylistcell_subtaskdesc);
							descrView.setVisibility(View.GONE);

							progressTracker.update(doneSize, totalSize);
							progressBar.setMax(progressTracker.getTotalChunks());
							progressBar.setProgress(progressTracker.getProgressChunks());

							final ProgressBar childBar = ((ProgressBar) ret.findViewById(R.id.sflsubjobhistorylistcell_subprogressbar));
							childBar.setVisibility(View.GONE);

						} else {

							SubTaskState taskState = (SubTaskState) pendingMap.get(
									Integer.valueOf(job.getPageCount()));

							int firstPacked = job.getSecondHigh();
							int totalPack = job.getFirstHigh();
							String downloadId = job.getSecondLine();

							long firstSize = job.getSecondLow();
							long totalBytes = job.getFirstLow();

							// Per job (keyed by getPageCount) the current sub task id and a
							// snapshot are kept. When the id changes, the previous sub task is
							// drawn once more with a full child bar under its old id. The next
							// bind with the new id restarts the child bar at 0 and takes a new
							// snapshot. Both steps request another refresh.
							if (null == taskState) {
								taskState = new SubTaskState();
								taskState.changed = false;
								taskState.doneCount = firstPacked;
								taskState.doneBytes = totalBytes;
								if (null != downloadId) {
									taskState.text = downloadId;
								}

								pendingMap.put(Integer.valueOf(job.getPageCount()), taskState);

							} else if (!taskState.text.equals(downloadId)) {
								//sub task changed: show the finished previous one once more
								final String oldId = taskState.text;

								taskState.text = downloadId;
								taskState.changed = true;

								firstPacked = taskState.doneCount;
								firstSize = taskState.doneBytes;
								totalBytes = taskState.doneBytes;

								activity.refreshDelayer.schedule(500L);
								downloadId = oldId;

							} else if (taskState.changed) {
								firstSize = 0L;
								taskState.changed = false;
								taskState.doneCount = firstPacked;
								taskState.doneBytes = totalBytes;

								activity.refreshDelayer.schedule(500L);
							}

							// progressTracker is shared: read its chunks into the main bar before
							// the second update overwrites it with the child bar's values.
							progressTracker.update(firstPacked, totalPack);

							final ProgressBar progressBar = ((ProgressBar) ret.findViewById(R.id.sflsubjobhistorylistcell_progressbar));
							progressBar.setMax(progressTracker.getTotalChunks());
							progressBar.setProgress(progressTracker.getProgressChunks());

							final TextView tv = (TextView) ret.findViewById(R.id.sflsubjobhistorylistcell_subtaskdesc);
							tv.setVisibility(View.VISIBLE);
							tv.setText(downloadId);
							progressTracker.update(firstSize, totalBytes);

							final ProgressBar childBar = ((ProgressBar) ret.findViewById(R.id.sflsubjobhistorylistcell_subprogressbar));
							childBar.setVisibility(View.VISIBLE);
							childBar.setMax(progressTracker.getTotalChunks());
							childBar.setProgress(progressTracker.getProgressChunks());
						}
					}

				} else {
					retryBtn.setVisibility(View.GONE);
					refreshBtn.setVisibility(View.GONE);
					gotoBtn.setVisibility(View.GONE);
					viewBtn.setVisibility(View.GONE);

					if (2 == rangeState) {
						view.setText(R.string.status_refreshing);
						cancelBtn.setVisibility(View.GONE);
						progressBox.setVisibility(View.GONE);

					} else {
						view.setText(R.string.status_pending);
						cancelBtn.setVisibility(View.VISIBLE);
						cancelBtn.setEnabled(!job.isReady());
						progressBox.setVisibility(View.VISIBLE);

						progressTracker.update(job.getSecondPacked(), job.getFirstPacked());

						final ProgressBar progressBar = ((ProgressBar) ret.findViewById(R.id.sflsubjobhistorylistcell_progressbar));
						progressBar.setMax(progressTracker.getTotalChunks());
						progressBar.setProgress(progressTracker.getProgressChunks());

						View tv = ret.findViewById(R.id.sflsubjobhistorylistcell_subtaskdesc);
						tv.setVisibility(View.GONE);

						final ProgressBar childBar = ((ProgressBar) ret.findViewById(R.id.sflsubjobhistorylistcell_subprogressbar));
						childBar.setVisibility(View.GONE);
					}
				}

				//schedule the next refresh
				activity.refreshDelayer.schedule(500L);

			} else {
				// Failures show the status code after a colon; a SENDFILE transfer replaces this
				// with waiting text.
				view.setText(R.string.status_fail);
				view.append(":");
				view.append(String.valueOf(job.getStatus().getCode()));

				if (CommandType.SENDFILE == jobItem.getType()) {
					if (MsgType.SendFileMsg == job.getMsgType()) {
						retryBtn.setVisibility(View.VISIBLE);
						cancelBtn.setVisibility(View.GONE);

					} else if (MsgType.SendFileTransfer == job.getMsgType()) {
						view.setText(R.string.status_waittransfer);
						retryBtn.setVisibility(View.GONE);
						cancelBtn.setVisibility(View.VISIBLE);
						if (cancelBtn instanceof Button) {
							((Button) cancelBtn).setText(job.isReady() ? R.string.resume : R.string.stop);
						}

					} else {
						view.setText(R.string.status_done);
						retryBtn.setVisibility(View.GONE);
						cancelBtn.setVisibility(View.GONE);
					}

				} else if (CommandType.DEVRECV == jobItem.getType()) {
					retryBtn.setVisibility(View.GONE);
					cancelBtn.setVisibility(View.GONE);

				} else {
					retryBtn.setVisibility(View.VISIBLE);
					cancelBtn.setVisibility(View.GONE);
				}
				refreshBtn.setVisibility(View.GONE);
				gotoBtn.setVisibility(View.GONE);
				viewBtn.setVisibility(View.GONE);
				progressBox.setVisibility(View.GONE);
			}

			detailsButton.setVisibility(View.GONE);

			view = (TextView) ret.findViewById(R.id.sflsubjobhistorylistcell_jobdate);
			// Index 0 of the split label is formatted as the date and index 1 as the time.
			final String[] timeFields = TextUtil.splitEightChars(
					TextUtil.normalizeDateString(job.getLabel()));
			view.setText(TextUtil.formatKoreanDate(
					timeFields[0], ",", ".", "."));
			view.append("  ");
			view.append(TextUtil.formatShortDate(timeFields[1], ":"));

			// Views are recycled, so the holder is rebound to this row's job and buttons and set
			// as their listener on every bind.
			holder.bind(retryBtn, refreshBtn, gotoBtn, viewBtn, detailsButton,
					cancelBtn, jobId, jobItem.getType(), localHolder.getFilePath());

			retryBtn.setOnClickListener(holder);
			refreshBtn.setOnClickListener(holder);
			gotoBtn.setOnClickListener(holder);
			viewBtn.setOnClickListener(holder);
			detailsButton.setOnClickListener(holder);
			cancelBtn.setOnClickListener(holder);

		} else {

			TextView view = null;

			view = (TextView) ret.findViewById(R.id.sflsubjobhistorylistcell_tasksrcpath);
			view.setTextColor(Color.BLACK);
			view.setText("");

			view = (TextView) ret.findViewById(R.id.sflsubjobhistorylistcell_taskdstpath);
			view.setTextColor(Color.BLACK);
			view.setText("");

			view = (TextView) ret.findViewById(R.id.sflsubjobhistorylistcell_jobstatus);
			view.setText("");

			view = (TextView) ret.findViewById(R.id.sflsubjobhistorylistcell_jobdate);
			view.setText("");

			((TextView) ret.findViewById(R.id.sflsubjobhistorylistcell_done)).setText("");
			((TextView) ret.findViewById(R.id.sflsubjobhistorylistcell_donebyrelay)).setText("");
			((TextView) ret.findViewById(R.id.sflsubjobhistorylistcell_total)).setText("");

			//hide actions
			ret.findViewById(R.id.sflsubjobhistorylistcell_cancelbtn).setVisibility(View.GONE);
			ret.findViewById(R.id.sflsubjobhistorylistcell_retrybtn).setVisibility(View.GONE);
			ret.findViewById(R.id.sflsubjobhistorylistcell_refreshbtn).setVisibility(View.GONE);
			ret.findViewById(R.id.sflsubjobhistorylistcell_gotobtn).setVisibility(View.GONE);
			ret.findViewById(R.id.sflsubjobhistorylistcell_viewbtn).setVisibility(View.GONE);
			ret.findViewById(R.id.sflsubjobhistorylistcell_detailsbtn).setVisibility(View.GONE);
			ret.findViewById(R.id.sflsubjobhistorylistcell_progressstatusbox).setVisibility(View.GONE);
		}
		return ret;
	}


	//======== Interface Implementation ========

	@Override
	public void onItemClick(AdapterView parent, View child, int pos, long id)
	{
		final int idx = pos - offset;

		if (null != items && idx >= 0) {
			items.size();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View child, final int pos, long id)
	{
		final int idx = pos - offset;

		if (null != items && idx >= 0 && idx < items.size()) {
			SFLSubJobHistoryActivity.highWordUnsigned(
					((Long) items.get(idx)).longValue());
		}

		return false;
	}

	@Override
	public void onScroll(AbsListView arg0, int firstVisible, int visibleItems, int itemCount)
	{
		int size = 50;
		final int localSize = count;

		// A callback with both values 0 is ignored.
		if (0 != firstVisible || 0 != visibleItems) {
			//scrolled above the loaded range
			if (offset > 0 && firstVisible < offset) {
				keepPosition(offset);

				// loading is set before the request and cleared only in addItems, so only one page
				// request is outstanding at a time.
				if (!loading) {
					loading = true;

					if (offset < 50) {
						size = offset;
					}

					final int pivot = offset - size;
					final long rowId = rangeKeyFor(offset, size);

					this.activity.startLoading(pivot, size,
							SFLSubJobHistoryActivity.highWord(rowId),
							SFLSubJobHistoryActivity.lowWord(rowId)
					);
				}

			//scrolled to the end of the loaded range
			} else if (offset + localSize < totalCount &&
					firstVisible + visibleItems >= getItemCount() && !loading) {
				loading = true;

				final int pivot = offset + localSize;
				final long rowId = nextRangeKey(offset, localSize);

				this.activity.startLoading(pivot, 50,
						SFLSubJobHistoryActivity.highWord(rowId),
						SFLSubJobHistoryActivity.lowWord(rowId)
				);
			}
		}
	}

	//======== Events ========

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1)
	{
	}
}
