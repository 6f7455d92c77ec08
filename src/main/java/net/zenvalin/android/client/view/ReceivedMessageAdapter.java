/*
 * Backs a ListView whose items are Long message ids, drawing each row from the stored message and,
 * when the row is expanded, from the transfer task linked to it. For each row, getView loads the
 * message through ClientSession into the shared holders, parses it into recvMsg, and then fills
 * the cell with the sender, a file summary, the expiry status and either the message buttons or
 * the task's progress and result. The scratch objects (msgInfo, recvInfo, recvMsg, task, job,
 * jobProgress, sourceText, pathText, progressCalc) are fields that every getView and onItemClick
 * call overwrites, so no row keeps its own copy. onItemClick updates expandedIds, selectedId and
 * pressedId and then calls notifyDataSetChanged, and the next getView reads pressedId to run the
 * slide animation once. updateData supplies the id list, and bindListView attaches the adapter and
 * its listeners to a list.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.ClientSession;
import net.zenvalin.android.client.common.CommandType;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.FileMessage;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.ProgressTracker;
import net.zenvalin.android.client.common.TransferCommand;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.StringHolder;
import net.zenvalin.store.WaitSendInfo;
import net.zenvalin.android.clnt.R;

class ReceivedMessageAdapter extends BaseAdapter implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	/**
	 * Supplies the resources, the historyList selection, the refresher and the context for each
	 * row's click listener.
	 */
	final SFLRecvMsgListActivity activity;
	/**
	 * Set once in the constructor from the activity's LAYOUT_INFLATER_SERVICE and used to inflate
	 * new cells.
	 */
	LayoutInflater inflater = null;

	/**
	 * Message ids as Long objects, in display order; null means no data, and getCount then reports
	 * 0.
	 */
	List items = null;
	/**
	 * Cleared by updateData whenever a new batch arrives.
	 */
	boolean loading = false;

	/**
	 * Id whose expansion was just toggled by a click; getView animates that row once and then
	 * resets this to 0, and 0 means no row is waiting to animate.
	 */
	long pressedId = 0;
	/**
	 * Last clicked message id; a collapsed row with this id still gets a bold sender and file
	 * name.
	 */
	long selectedId = 0;

	/**
	 * Ids drawn with the unread icon; getView adds an id whenever the stored message is unread,
	 * and only onItemClick removes it.
	 */
	Set newIds = new HashSet();
	/**
	 * Ids whose details panel is open; onItemClick adds or removes the clicked id.
	 */
	Set expandedIds = new HashSet();

	/**
	 * Filled by ClientSession.loadMessage together with msgInfo; getView parses it as receive info
	 * and onItemClick writes it back unchanged when it marks a message read.
	 */
	StringHolder recvInfo = new StringHolder();
	/**
	 * Message text from loadMessage, parsed into recvMsg by both getView and onItemClick.
	 */
	StringHolder msgInfo = new StringHolder();

	/**
	 * Turns a done/total pair into chunk counts for a ProgressBar; getView reuses it, first for
	 * the main bar and then for the sub bar.
	 */
	ProgressTracker progressCalc = new ProgressTracker();

	/**
	 * Filled by parseLine from the job's file name, so within one getView call it describes the
	 * task bound to the current row.
	 */
	TransferCommand task = new TransferCommand();
	/**
	 * Record that DownloadManager.loadRecord fills for the current row's task id.
	 */
	WaitSendInfo job = DownloadManager.getInstance().newRecord();
	/**
	 * Receives one page entry from job.fetchPageWith or from DownloadManager.loadInfo; its path,
	 * name and packed sizes feed the source, recipient and sub-progress texts.
	 */
	MessageInfo jobProgress =  DownloadManager.getInstance().newInfo();
	/**
	 * Maps a job's file id to the page count last seen for it, so a change in that count can be
	 * detected on the next redraw; clearCache empties it.
	 */
	Hashtable subProgressIds = new Hashtable();

	/**
	 * Source line of the task panel, emptied at the start of each row's task section.
	 */
	StringBuffer sourceText = new StringBuffer();
	/**
	 * Holds the source label first and is then emptied and refilled with the destination label.
	 */
	StringBuffer pathText = new StringBuffer();

	/**
	 * Shared parse target; each getView or onItemClick call overwrites it with the message being
	 * handled.
	 */
	FileMessage recvMsg = new FileMessage();

	/**
	 * Runnable that is given a row position and posted with a 500 ms delay after an expanding row
	 * starts its animation.
	 */
	private ScrollToPosition highlightTask = new ScrollToPosition(this);

	/**
	 * Keeps the activity and gets the inflater from it; no data is loaded until updateData is
	 * called.
	 */
	ReceivedMessageAdapter(SFLRecvMsgListActivity activity)
	{
		super();
		this.activity = activity;
		this.inflater =
				(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returns the string id naming the task's action. For GET, CP and MV, isMulti or isMultiList
	 * wins over isDir: a CP task that is a directory and not multi gives R.string.copydir. MKFILE
	 * and SENDFILE ignore the shape. A null task or any other type gives 0, and getView then
	 * labels the source line with the type's wire name instead.
	 */
	protected int getActionTitleRes(TransferCommand task)
	{
		int idRes = 0;
		if(task != null)
		{
			CommandType type = task.getType();
			if(CommandType.GET == type)
			{
				idRes = (task.isMulti() || task.isMultiList() ? R.string.downloadmultifile : (task.isDir() ? R.string.downloaddir : R.string.downloadfile));
			}
			else if(CommandType.CP == type)
			{
				idRes = (task.isMulti() || task.isMultiList() ? R.string.copymultifile : (task.isDir() ? R.string.copydir : R.string.copyfile));
			}
			else if(CommandType.MV == type)
			{
				idRes = (task.isMulti() || task.isMultiList() ? R.string.movemultifile : (task.isDir() ? R.string.movedir : R.string.movefile));
			}
			else if(CommandType.MKFILE == type)
			{
				idRes = R.string.transformfile;
			}
			else if(CommandType.SENDFILE == type)
			{
				idRes = R.string.sendfileop;
			}
		}
		return idRes;
	}

	/**
	 * Drops the list without calling notifyDataSetChanged, so the view only shows zero rows after
	 * something else notifies.
	 */
	void clearItems()
	{
		items = null;
	}

	/**
	 * Stores the caller's list object itself, not a copy; a null list keeps the current items.
	 * With flush false, the list view is not told about the change.
	 */
	void updateData(int total, int offset, int size, List items, boolean flush)
	{
		if(items != null)
		{
			this.items = items;
		}
		loading = false;
		if(flush)
		{
			notifyDataSetChanged();
		}
	}

	/**
	 * Binds a {@link ListView} to this adapter.
	 */
	public void bindListView(ListView listView)
	{
		if(listView != null)
		{
			listView.setAdapter(this);
			listView.setOnItemClickListener(this);
			listView.setOnScrollListener(this);
			listView.setOnItemLongClickListener(this);
		}
	}

	/**
	 * Because the argument is a Long object, List.remove(Object) runs and deletes the first
	 * element equal to that id, not the element at an index. A null id, a null list or an
	 * exception thrown by the list all give false. The list view is not notified.
	 */
	public boolean removeItem(Long msgIdx)
	{
		boolean removed = false;

		if(items != null)
		{
			if(msgIdx != null)
			{
				try
				{
					removed = items.remove(msgIdx);
				}
				catch(Exception e)
				{
				}
			}
		}

		return removed;
	}

	/**
	 * Returns the string id for the destination line. Unlike getActionTitleRes, MKFILE and unknown
	 * types map to 0 here, and getView then hides the destination view. SENDFILE gets the
	 * recipient label.
	 */
	protected int getPathLabelRes(TransferCommand task)
	{
		int idRes = 0;
		if(task != null)
		{
			CommandType type = task.getType();
			if(CommandType.GET == type)
			{
				idRes = R.string.downloadpath;
			}
			else if(CommandType.CP == type)
			{
				idRes = R.string.copypath;
			}
			else if(CommandType.MV == type)
			{
				idRes = R.string.movepath;
			}
			else if(CommandType.SENDFILE == type)
			{
				idRes = R.string.sendfile_recipient_label;
			}
		}
		return idRes;
	}

	/**
	 * Forgets every cached page count, so each job is treated as seen for the first time on its
	 * next redraw and loadInfo is skipped.
	 */
	public void clearCache()
	{
		subProgressIds.clear();
	}

	@Override
	public int getCount()
	{
		return (items == null) ? 0 : items.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the Long id at the position, or null when there is no list or the position is
		// out of range.
		return (items == null || position < 0 || position >= items.size())
				? null : items.get(position);
	}

	/**
	 * The row id is the message id itself; 0 is returned when the position is out of range. The
	 * cast assumes every element is a Long.
	 */
	@Override
	public long getItemId(int position)
	{
		return (items == null || position < 0 || position >= items.size())
				? 0 : (long)((Long)items.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		RecvMsgClickListener clickListener = null;

		// A recycled view carries its RecvMsgClickListener as its tag, so a listener is created
		// and attached only for freshly inflated cells.
		if(convertView == null)
		{
			view = this.inflater.inflate(R.layout.sflrecvmsglistcell, parent, false);
		}
		else
		{
			view = convertView;
			clickListener = (RecvMsgClickListener)convertView.getTag();
		}

		if(clickListener == null)
		{
			clickListener = new RecvMsgClickListener(this.activity);
			view.setTag(clickListener);
		}

		// Reset on every bind because a recycled cell may have been styled for another row.
		view.setBackgroundResource(R.drawable.recvmsglist_item);
		if(items != null && (position >= 0 && position < items.size()))
		{
			long id = (long) ((Long) items.get(position));

			// Ids of 0 or less, or a failed load, leave the cell unfilled, so a recycled view
			// keeps the previous row's content apart from the background.
			if(0 < id)
			{
				if(ResultCode.MRET_SUCCESS ==
						ClientSession.getInstance().loadMessage(id, msgInfo, recvInfo))
				{
					Resources res = activity.getResources();

					TextView senderTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_sender);
					TextView fileTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_file);
					ImageView msgIconView = (ImageView)view.findViewById(R.id.sflrecvmsglistcell_msgicon);
					TextView msgDetailsTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_msgdetails);
					TextView statusExpireView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_msgstatus);
					TextView statusExpireRemainsView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_msgstatusend);
					View taskDetailsView = view.findViewById(R.id.sflrecvmsglistcell_taskdetails);
					View msgBtnsView = view.findViewById(R.id.sflrecvmsglistcell_msgbtns);
					View saveBtnView = view.findViewById(R.id.sflrecvmsglistcell_savebtn);
					View saveAsBtnView = view.findViewById(R.id.sflrecvmsglistcell_saveasbtn);
					View removeBtnView = view.findViewById(R.id.sflrecvmsglistcell_removebtn);

					// for animation
					View expandLayout = view.findViewById(R.id.sflrecvmsglistcell_detailsview);

					// An expanded row that was just clicked slides open once; clearing pressedId
					// keeps later redraws from repeating the animation. Every other row simply
					// sets the final visibility.
					if (expandLayout != null)
					{
						if (expandedIds.contains(id))
						{
							if (pressedId != id)
							{
								expandLayout.setVisibility(View.VISIBLE);
							} else
							{
								MediaUtils.animateViewSlideBack(expandLayout, view, true, false);
								pressedId = 0;

								// The delayed runnable is posted only when the list's selected
								// position is a different row.
								if(position != activity.historyList.getSelectedItemPosition()) {
									highlightTask.setPosition(position);
									view.postDelayed(highlightTask, 500);
								}
							}
							senderTextView.setTypeface(null, Typeface.BOLD);
							fileTextView.setTypeface(null, Typeface.BOLD);
						} else
						{
							// Collapsing mirrors the case above: only the clicked row animates
							// closed, and the others are hidden at once.
							if (pressedId != id)
							{
								expandLayout.setVisibility(View.GONE);
							}
							else
							{
								MediaUtils.animateViewSlide(expandLayout, view, false, false);
								pressedId = 0;
							}
							if (selectedId == id)
							{
								senderTextView.setTypeface(null, Typeface.BOLD);
								fileTextView.setTypeface(null, Typeface.BOLD);
							}
							else
							{
								senderTextView.setTypeface(null, Typeface.NORMAL);
								fileTextView.setTypeface(null, Typeface.NORMAL);
							}
						}
					}

					senderTextView.setTextColor(0xff111111);
					fileTextView.setTextColor(0xff888888);

					// Both the message and the receive info must parse; otherwise the error branch
					// below shows the raw receive info text.
					if(ResultCode.MRET_SUCCESS == recvMsg.parseMessage(msgInfo.text) &&
							(ResultCode.MRET_SUCCESS == recvMsg.parseReceiveInfo(recvInfo.text, true)))
					{
						StringBuffer sb = new StringBuffer();

						if(!recvMsg.isRead())
						{
							newIds.add(id);
						}

						if(newIds.contains(id))
						{
							msgIconView.setImageResource(R.drawable.ic_message);
						}
						else
						{
							msgIconView.setImageResource(R.drawable.ic_message_check);
						}

						if(recvMsg.isDownloaded())
						{
							statusExpireView.setBackgroundColor(Color.parseColor("#3e3e50"));
							statusExpireView.setTextColor(Color.parseColor("#b2ffffff"));
							statusExpireView.setText(res.getString(R.string.download_done));
							statusExpireRemainsView.setVisibility(View.GONE);
						}
						else
						{
							// modifiedTime is read as epoch seconds and compared with the current
							// time in seconds. For example, 93784 seconds left gives days=1,
							// hours=(93784%86400)/3600=2 and mins=(93784%3600)/60=3, so the
							// days-and-hours text is used with 1 and 2. Zero or less shows the
							// expired status.
							long expiresRemainsSeconds = recvMsg.modifiedTime - Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis()/1000;

							if(0 >= expiresRemainsSeconds)
							{
								statusExpireView.setBackgroundColor(Color.parseColor("#3e3e50"));
								statusExpireView.setTextColor(Color.parseColor("#b2ffffff"));
								statusExpireView.setText(res.getString(R.string.download_expired));
								statusExpireRemainsView.setVisibility(View.GONE);

							}
							else
							{
								statusExpireView.setBackgroundColor(Color.parseColor("#b388ff"));
								statusExpireView.setTextColor(Color.parseColor("#ffffff"));

								final int days = (int)(expiresRemainsSeconds / 86400);
								final int hours = (int)((expiresRemainsSeconds % 86400) / 3600);
								final int mins = (int)((expiresRemainsSeconds % 3600) / 60);

								if(0 < days)
								{
									statusExpireView.setText(res.getString(R.string.expiretime_f,
											days, hours));
								}
								else if(0 < hours)
								{
									statusExpireView.setText(res.getString(R.string.expirehour_f,
											hours, mins));
								}
								else
								{
									statusExpireView.setText(res.getString(R.string.expiremin_f, mins));
								}

								statusExpireRemainsView.setVisibility(View.VISIBLE);
								statusExpireRemainsView.setText(res.getString(R.string.expire_remains));
							}

						}

						// The summary gives the base folder name and the item count when a folder
						// name is present, and only the count otherwise.
						if(null != recvMsg.folderName && !recvMsg.folderName.isEmpty())
						{
							sb.append(res.getString(R.string.recvmsg_recvfile_msg_f,
									TextUtil.baseName(recvMsg.folderName), recvMsg.itemCount));
						}
						else
						{
							sb.append(res.getString(R.string.recvmsg_recvfilecnt_msg_f,
									recvMsg.itemCount));
						}

						String fileName = null;
						// With a decoded name and no filter, the file text becomes the formatted
						// base name followed by the summary in parentheses; otherwise it is the
						// summary alone.
						if(null != recvMsg.decodedName && !recvMsg.decodedName.isEmpty() &&
								!recvMsg.hasFilter)
						{
							fileName = res.getString(R.string.recvmsg_recvfolder_msg_f,
									TextUtil.baseName(recvMsg.decodedName))
									.concat("(").concat(sb.toString()).concat(")");
						}
						else
						{
							fileName = sb.toString();
						}

						String modDt = "";
						// The date is normalized and split into a date token and a time token,
						// then formatted as date, a space and short time; if splitting returns
						// null, the raw string is shown.
						if(null != recvMsg.modifiedDate && !recvMsg.modifiedDate.isEmpty())
						{
							String[] tokens = TextUtil.splitEightChars(TextUtil.normalizeDateString(recvMsg.modifiedDate));
							if(null != tokens)
							{
								modDt = TextUtil.formatKoreanDate(tokens[0], ",", ".", ".") + ' ' + TextUtil.formatShortDate(tokens[1], ":");
							}
							else
							{
								modDt = recvMsg.modifiedDate;
							}
						}


						sb.delete(0, sb.length());

						// The formatted strings go through Html.fromHtml, so markup inside the
						// inserted values is rendered as markup.
						senderTextView.setText(Html.fromHtml(res.getString(R.string.recvmsg_desc_msg_sender_f,
								TextUtil.nonNullOrDefault(recvMsg.fileCategoryName, "", false),
								TextUtil.nonNullOrDefault(recvMsg.fileCategory, "", false))));
						fileTextView.setText(Html.fromHtml(res.getString(R.string.recvmsg_desc_msg_file_f,
								fileName)));
						// The details text and the task or button area are filled only when the
						// panel is visible or the layout has no expandable part, which saves the
						// work for collapsed rows.
						if(expandLayout == null || expandLayout.getVisibility() == View.VISIBLE)
						{
							msgDetailsTextView.setText(Html.fromHtml(res.getString(R.string.recvmsg_desc_msg_details_f,
									fileName,
									modDt,
									MediaUtils.formatFileSize(recvMsg.totalSize),
									res.getString(true == recvMsg.permitMobile ? R.string.zenvalin_allow : R.string.zenvalin_notallow),
									res.getString(true == recvMsg.allowAllDevices ? R.string.recvmsg_permalldev_msg : R.string.recvmsg_permonedev_msg),
									recvMsg.fileName != null && !recvMsg.fileName.isEmpty() ? "<br/>" + recvMsg.fileName : "-"
							)));

							// A nonzero task id whose record loads switches the row to the task
							// panel; otherwise the message buttons are shown.
							int taskId = recvMsg.getTaskId();
							if (0 != taskId && ResultCode.MRET_SUCCESS == DownloadManager.getInstance().loadRecord((short) taskId, job))
							{
								boolean recipientSet = false;
								msgBtnsView.setVisibility(View.GONE);
								taskDetailsView.setVisibility(View.VISIBLE);

								// The job's file name holds the task's command line, which
								// parseLine turns into the type, the paths and the multi and dir
								// flags read below.
								String sourcePaths = job.getFileName().trim();
								task.parseLine(sourcePaths);

								CommandType type = null;
								DownloadManager.getInstance().isEntryActive(taskId);

								sourceText.delete(0, sourceText.length());
								pathText.delete(0, pathText.length());

								type = task.getType();

								String sourceName = null;

								// The source text is the job's file path, then ">\t" when that
								// path is non-empty, then a base name chosen by the task's shape
								// below.
								sourceText.append(job.getFilePath());
								if(false == job.getFilePath().isEmpty())
								{
									sourceText.append(">\t");
								}

								if(!task.isMulti() && !task.isMultiList())
								{
									sourceText.append(TextUtil.baseName(task.getPathName()));
								}
								else
								{
									// For multi SENDFILE tasks, the first file name is joined to
									// the task path; if there is none, the task path alone is
									// used.
									if(CommandType.SENDFILE == type)
									{
										sourceName = task.getFirstFileName();
										if(!sourceName.isEmpty())
										{
											sourceText.append(TextUtil.baseName(TextUtil.joinPath(task.getPathName(), sourceName)));
										}
										else
										{
											sourceText.append(TextUtil.baseName(task.getPathName()));
										}
									}
									else
									{
										// Other multi tasks take the path of the first entry on
										// page 0; the load and release calls bracket that fetch.
										// recipientSet records the result so the progress section
										// can reuse page 0, and the task path is used when nothing
										// was fetched.
										job.loadPages(0);
										recipientSet = job.fetchPageWith(jobProgress, false, false, true);
										if (recipientSet)
										{
											sourceName = jobProgress.getPath();
										}
										job.releasePages();

										sourceText.append(TextUtil.baseName(TextUtil.nonNullOrDefault(sourceName, task.getPathName(), true)));
									}
								}

								if(0 != getActionTitleRes(task))
								{
									// sourceNameCount counts the items besides the one named. For
									// SENDFILE it comes from the task's file count, and otherwise
									// from job.getSentBytes. With 5 items it becomes 4, and the
									// multi-file format receives the source text and 4. A count of
									// 0 or less, or a task that is not multi, shows the source
									// text alone.
									if(task.isDirOrMultiOrList())
									{
										int sourceNameCount = CommandType.SENDFILE == type ?
												task.getFileCount() : (int)job.getSentBytes();
										if (0 < sourceNameCount)
										{
											sourceNameCount--;
										}

										pathText.append(res.getString(R.string.sourcepath));
										if((!task.isMulti() && !task.isMultiList()) || sourceNameCount <= 0)
										{
											pathText.append(sourceText.toString());
										}
										else
										{
											pathText.append(res.getString(R.string.multifile_msg_f, sourceText.toString(), sourceNameCount));
										}
									}
									else
									{
										pathText.append(res.getString(R.string.sourcepath)).append(sourceText.toString());
									}
								}
								else
								{
									// No action title exists for this type, so its wire name
									// prefixes the source text.
									pathText.append(type.getWireName()).append(": ").append(sourceText.toString());
								}

								TextView taskSrcPathTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_tasksrcpath);
								taskSrcPathTextView.setTextColor(0xff111111);
								taskSrcPathTextView.setText(pathText.toString());

								TextView taskDstPathTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_taskdstpath);
								taskDstPathTextView.setTextColor(0xff111111);

								int idRes = getPathLabelRes(task);
								pathText.delete(0, pathText.length());
								if(0 == idRes)
								{
									taskDstPathTextView.setVisibility(View.GONE);
								}
								else if (CommandType.SENDFILE == type)
								{
									taskDstPathTextView.setVisibility(View.VISIBLE);
									pathText.append(res.getString(idRes));

									// The recipient name comes from the first entry on page 0. If
									// that fetch fails, sourceName keeps whatever value it held
									// before. job.getSentBytes counts the recipients: with 3, the
									// multi-recipient format receives the name and 2.
									job.loadPages(0);
									recipientSet = job.fetchPageWith(jobProgress, false, false, true);
									if (recipientSet)
									{
										sourceName = jobProgress.getName();
									}
									job.releasePages();

									if(null != sourceName && !sourceName.isEmpty())
									{
										int totalRecipient = (int)job.getSentBytes();
										if(1 < totalRecipient)
										{
											pathText.append(res.getString(R.string.multirecipient_msg_f,
													sourceName.toString(), totalRecipient-1));
										}
										else
										{
											pathText.append(sourceName);
										}
									}
									taskDstPathTextView.setText(pathText.toString());

								}
								else
								{
									// Other types show the job's URL, then ">\t" when the URL is
									// non-empty, then the target path with native separators.
									taskDstPathTextView.setVisibility(View.VISIBLE);
									pathText.append(res.getString(idRes)).append(job.getUrl());
									if (false == job.getUrl().isEmpty())
									{
										pathText.append(">\t");
									}
									pathText.append(TextUtil.toNativeSeparators(task.getTargetPathName()));
									taskDstPathTextView.setText(pathText.toString());
								}

								TextView resultTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_jobstatus);
								ResultCode code = job.getLastResult();
								boolean errRefresh = false;

								View retryBtnView = view.findViewById(R.id.sflrecvmsglistcell_retrybtn);
								View refreshBtnView = view.findViewById(R.id.sflrecvmsglistcell_refreshbtn);
								View gotoBtnView = view.findViewById(R.id.sflrecvmsglistcell_gotobtn);
								View viewBtnView = view.findViewById(R.id.sflrecvmsglistcell_viewbtn);
								View detailBtnView = view.findViewById(R.id.sflrecvmsglistcell_detailsbtn);
								View cancelBtnView = view.findViewById(R.id.sflrecvmsglistcell_cancelbtn);
								View removeTaskBtnView = view.findViewById(R.id.sflrecvmsglistcell_taskremovebtn);
								View progressStatusView = view.findViewById(R.id.sflrecvmsglistcell_progressstatusbox);

								// The task counts as completed once the job's offset reaches its
								// total count; for example, offset 10 with total 10.
								int totalSize = job.getTotalCount();
								boolean isCompleted = false;
								boolean pending = DownloadManager.getInstance().isPendingId(taskId);

								resultTextView.setTextColor(0xff111111);
								if(job.getOffset() >= totalSize)
								{
									isCompleted = true;
								}

								// SUCCESS and ERR_DONE both mean finished. ERR_DONE shows the fail
								// text when the page number, which also serves as the failed count
								// below, is above 0. SENDFILE has no go-to button. The view button
								// appears only when the target is empty, or the path for MKFILE.
								if(ResultCode.MRET_SUCCESS == code || ResultCode.MRET_ERR_DONE == code)
								{
									resultTextView.setText(ResultCode.MRET_ERR_DONE == code ? (job.getPageNumber() > 0 ? R.string.status_fail : R.string.status_done) : R.string.status_success);
									retryBtnView.setVisibility(View.GONE);
									refreshBtnView.setVisibility(View.GONE);
									if(CommandType.SENDFILE == type)
									{
										gotoBtnView.setVisibility(View.GONE);
									}
									else
									{
										gotoBtnView.setVisibility(View.VISIBLE);
									}
									if(CommandType.MKFILE == task.getType())
									{
										viewBtnView.setVisibility(task.getPathName().isEmpty() ? View.VISIBLE : View.GONE);
									}
									else
									{
										viewBtnView.setVisibility(task.getTarget().isEmpty() ? View.VISIBLE : View.GONE);
									}
									cancelBtnView.setVisibility(View.GONE);
									removeTaskBtnView.setVisibility(View.VISIBLE);
									progressStatusView.setVisibility(View.GONE);
								}
								else if(ResultCode.MRET_ERR_CANCELED == code)
								{
									resultTextView.setText(R.string.status_canceled);
									retryBtnView.setVisibility(View.VISIBLE);
									refreshBtnView.setVisibility(View.GONE);
									gotoBtnView.setVisibility(View.GONE);
									viewBtnView.setVisibility(View.GONE);
									cancelBtnView.setVisibility(View.GONE);
									removeTaskBtnView.setVisibility(View.VISIBLE);
									progressStatusView.setVisibility(View.GONE);
								}
								else if(ResultCode.MRET_PENDING == code || pending)
								{
									resultTextView.setText(totalSize > 0 && isCompleted ? R.string.status_refreshing : R.string.status_pending);
									retryBtnView.setVisibility(View.GONE);
									refreshBtnView.setVisibility(View.GONE);
									gotoBtnView.setVisibility(View.GONE);
									viewBtnView.setVisibility(View.GONE);
									if(CommandType.MKFILE == task.getType())
									{
										cancelBtnView.setVisibility(View.GONE);
									}
									else
									{
										cancelBtnView.setVisibility(View.VISIBLE);
										if(job.isPaused())
										{
											cancelBtnView.setEnabled(false);
										}
										else
										{
											cancelBtnView.setEnabled(true);
										}
									}
									removeTaskBtnView.setVisibility(View.GONE);

									// A completed task drops its cached page count, so a later run
									// starts with no previous count.
									if(totalSize > 0 && isCompleted)
									{
										if(totalSize > 0 && isCompleted)
										{
											subProgressIds.remove(job.getFileId());
										}
									}
									else
									{
										progressStatusView.setVisibility(View.VISIBLE);

										ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.sflrecvmsglistcell_progressbar);
										TextView subTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_subtaskdesc);
										ProgressBar subProgressBar = (ProgressBar)view.findViewById(R.id.sflrecvmsglistcell_subprogressbar);

										subTextView.setTextColor(0xff111111);

										// The main bar compares the job's offset with its
										// sent-bytes value.
										progressCalc.update(job.getOffset(), job.getSentBytes());
										progressBar.setMax(progressCalc.getTotalChunks());
										progressBar.setProgress(progressCalc.getProgressChunks());

										if(totalSize > 0)
										{
											subTextView.setVisibility(View.VISIBLE);
											subProgressBar.setVisibility(View.VISIBLE);

											// page 0 may already be fetched above; other pages are loaded here
											int pageIdx = (int)job.getOffset();
											if(0 < pageIdx)
											{
												recipientSet = false;
											}

											if(!recipientSet)
											{
												job.loadPages(pageIdx);
												recipientSet = job.fetchPageWith(jobProgress, false, false, true);
											}

											if(recipientSet)
											{
												// The first sighting of a file id only stores the
												// page count. When the count changes later, for
												// example from 3 to 4, the map stores 4 and loadInfo
												// is called with 3, which overwrites jobProgress
												// before the sizes are read.
												Integer lastPageCount = (Integer) subProgressIds.get(job.getFileId());
												if(null == lastPageCount || !lastPageCount.equals(jobProgress.getPageCount()))
												{
													subProgressIds.put(job.getFileId(), jobProgress.getPageCount());
													if(null != lastPageCount)
													{
														DownloadManager.getInstance().loadInfo(job.getFileId(), lastPageCount.intValue(), jobProgress);
													}
												}

												// The second packed value is the processed size and
												// the first is the total; progressCalc is reused
												// here, so the main bar must already be set.
												long processingSize = jobProgress.getSecondPacked(), totalProcessingSize = jobProgress.getFirstPacked();
												if(CommandType.SENDFILE == type)
												{
													subTextView.setText(R.string.sendfile_recipient_label);
													subTextView.append(jobProgress.getName());
												}
												else
												{
													subTextView.setText(jobProgress.getPath() + " ( " + MediaUtils.formatFileSize(processingSize) + " / " + MediaUtils.formatFileSize(totalProcessingSize) + " )");
												}

												progressCalc.update(processingSize, totalProcessingSize);
												subProgressBar.setMax(progressCalc.getTotalChunks());
												subProgressBar.setProgress(progressCalc.getProgressChunks());
											}
											else
											{
												subProgressIds.remove(job.getFileId());
											}

											job.releasePages();

										}
										else
										{
											subTextView.setVisibility(View.GONE);
											subProgressBar.setVisibility(View.GONE);
										}
									}
									// While pending, a refresh is scheduled every 500 ms so the
									// progress keeps updating.
									activity.refresher.scheduleRefresh(500L);
								}
								else
								{
									// Any other code is a failure. ERR_PENDING with nothing left
									// to count, meaning totalSize 0 or less or completed, offers
									// refresh instead of retry.
									resultTextView.setText(ResultCode.MRET_ERR_PENDING == code ? R.string.status_err_pending : R.string.status_fail);
									if(ResultCode.MRET_ERR_PENDING == code &&
											(totalSize <= 0 || isCompleted))
									{
										errRefresh = true;
									}
									if(errRefresh)
									{
										retryBtnView.setVisibility(View.GONE);
										refreshBtnView.setVisibility(View.VISIBLE);
										gotoBtnView.setVisibility(View.GONE);
										viewBtnView.setVisibility(View.GONE);
										cancelBtnView.setVisibility(View.GONE);
										removeTaskBtnView.setVisibility(View.VISIBLE);
										progressStatusView.setVisibility(View.GONE);
									}
									else
									{
										retryBtnView.setVisibility(View.VISIBLE);
										refreshBtnView.setVisibility(View.GONE);
										gotoBtnView.setVisibility(View.GONE);
										viewBtnView.setVisibility(View.GONE);
										cancelBtnView.setVisibility(View.GONE);
										removeTaskBtnView.setVisibility(View.VISIBLE);
										progressStatusView.setVisibility(View.GONE);
									}
								}

								// Unfinished outcomes show the numeric result code after the
								// status text.
								if(ResultCode.MRET_SUCCESS != code && ResultCode.MRET_ERR_DONE != code)
								{
									resultTextView.append("(code:" + String.valueOf(code.getCode()) + ")");
								}

								View resultTextStatusView = view.findViewById(R.id.sflrecvmsglistcell_result);
								// Multi, directory and SENDFILE tasks show counts and a details
								// button instead of the view button.
								if(CommandType.SENDFILE == type || task.isDirOrMultiOrList())
								{
									viewBtnView.setVisibility(View.GONE);
									detailBtnView.setVisibility(View.VISIBLE);

									if(CommandType.SENDFILE == type)
									{
										TextView doneTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_done);
										doneTextView.setTextColor(0xff111111);
										doneTextView.setText(res.getString(R.string.sendfile_donecnt_f,
												job.getOffset()));

										TextView donebyrelayTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_donebyrelay);
										donebyrelayTextView.setTextColor(0xff111111);
										donebyrelayTextView.setText("");

										TextView totalTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_total);
										totalTextView.setTextColor(0xff111111);
										totalTextView.setText(res.getString(R.string.sendfile_totalcnt_f,
												job.getSentBytes()));

										// The success count is done minus canceled minus failed;
										// for example, offset 10, batch size 2 and page number 1
										// give 7.
										if(ResultCode.MRET_SUCCESS == code || ResultCode.MRET_ERR_DONE == code)
										{
											int done = (int)job.getOffset();
											int censored = job.getBatchSize();
											int failed = job.getPageNumber();

											resultTextStatusView.setVisibility(View.VISIBLE);

											TextView subTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_successcnt);
											subTextView.setTextColor(0xff111111);
											subTextView.setText(res.getString(R.string.sendfile_successcnt_f,
													done - censored - failed));

											subTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_cancelcnt);
											subTextView.setTextColor(0xff111111);
											subTextView.setText(res.getString(R.string.sendfile_cancelcnt_f,
													censored));

											subTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_errcnt);
											subTextView.setTextColor(0xff111111);
											subTextView.setText(res.getString(R.string.sendfile_errcnt_f,
													failed));
										}
										else
										{
											resultTextStatusView.setVisibility(View.GONE);
										}
									}
									else
									{
										TextView doneTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_done);
										doneTextView.setTextColor(0xff111111);
										doneTextView.setText(res.getString(R.string.donecnt_f,
												job.getOffset()));

										TextView donebyrelayTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_donebyrelay);
										donebyrelayTextView.setTextColor(0xff111111);
										donebyrelayTextView.setText(res.getString(R.string.donebyrelaycnt_f,
												job.getTimestamp()));

										TextView totalTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_total);
										totalTextView.setTextColor(0xff111111);
										totalTextView.setText(res.getString(R.string.totalcnt_f,
												job.getSentBytes()));

										if(ResultCode.MRET_SUCCESS == code || ResultCode.MRET_ERR_DONE == code)
										{
											int done = (int)job.getOffset();
											int censored = job.getBatchSize();
											int failed = job.getPageNumber();

											resultTextStatusView.setVisibility(View.VISIBLE);

											TextView subTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_successcnt);
											subTextView.setTextColor(0xff111111);
											subTextView.setText(res.getString(R.string.successcnt_f,
													done - censored - failed));

											subTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_cancelcnt);
											subTextView.setTextColor(0xff111111);
											subTextView.setText(res.getString(R.string.cancelcnt_f,
													censored));

											subTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_errcnt);
											subTextView.setTextColor(0xff111111);
											subTextView.setText(res.getString(R.string.errcnt_f,
													failed));
										}
										else
										{
											resultTextStatusView.setVisibility(View.GONE);
										}
									}
								}
								else
								{
									detailBtnView.setVisibility(View.GONE);

									// MKFILE values are shown as plain numbers followed by "secs",
									// not as file sizes.
									if(CommandType.MKFILE == task.getType())
									{
										TextView doneTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_done);
										doneTextView.setTextColor(0xff111111);

										doneTextView.setText(res.getString(R.string.donesize_f,
												String.format("%1$d %2$s", job.getOffset(), "secs")));

										TextView donebyrelayTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_donebyrelay);
										donebyrelayTextView.setTextColor(0xff111111);
										donebyrelayTextView.setText(res.getString(R.string.donebyrelaysize_f,
												String.format("%1$d %2$s", job.getTimestamp(), "secs")));

										TextView totalTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_total);
										totalTextView.setTextColor(0xff111111);
										totalTextView.setText(res.getString(R.string.totalsize_f,
												String.format("%1$d %2$s", job.getSentBytes(), "secs")));
									}
									else
									{
										// Other single-item tasks show the offset, timestamp and
										// sent-bytes values as formatted file sizes.
										TextView doneTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_done);
										doneTextView.setTextColor(0xff111111);

										doneTextView.setText(res.getString(R.string.donesize_f,
												MediaUtils.formatFileSize(job.getOffset())));

										TextView donebyrelayTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_donebyrelay);
										donebyrelayTextView.setTextColor(0xff111111);
										donebyrelayTextView.setText(res.getString(R.string.donebyrelaysize_f,
												MediaUtils.formatFileSize(job.getTimestamp()),
												""));

										TextView totalTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_total);
										totalTextView.setTextColor(0xff111111);
										totalTextView.setText(res.getString(R.string.totalsize_f,
												MediaUtils.formatFileSize(job.getSentBytes()),
												""));
									}
									resultTextStatusView.setVisibility(View.GONE);
								}

								TextView jobDateTextView = (TextView)view.findViewById(R.id.sflrecvmsglistcell_jobdate);
								jobDateTextView.setTextColor(0xff111111);

								// The job's remark holds its date, split into a date token and a
								// time token, as the message date is above.
								String[] tokens = TextUtil.splitEightChars(job.getRemark());
								jobDateTextView.setText(TextUtil.formatKoreanDate(tokens[0], ",", ".", "."));
								jobDateTextView.append("  ");
								jobDateTextView.append(TextUtil.formatShortDate(tokens[1], ":"));

								// The task buttons and task id are bound with null message buttons
								// and message id 0, so this listener acts on the task.
								clickListener.bind((View)null, (View)null, (View)null, 0L, retryBtnView, refreshBtnView, gotoBtnView, viewBtnView, detailBtnView, cancelBtnView, removeTaskBtnView, taskId);
								retryBtnView.setOnClickListener(clickListener);
								refreshBtnView.setOnClickListener(clickListener);
								gotoBtnView.setOnClickListener(clickListener);
								viewBtnView.setOnClickListener(clickListener);
								detailBtnView.setOnClickListener(clickListener);
								cancelBtnView.setOnClickListener(clickListener);
								removeTaskBtnView.setOnClickListener(clickListener);
							}
							else if(recvMsg.isDownloaded())
							{
								// A downloaded message without a task keeps only the remove
								// button, bound to the message id.
								msgBtnsView.setVisibility(View.VISIBLE);
								taskDetailsView.setVisibility(View.INVISIBLE);
								taskDetailsView.setVisibility(View.GONE);
								saveBtnView.setVisibility(View.INVISIBLE);
								saveBtnView.setVisibility(View.GONE);
								saveAsBtnView.setVisibility(View.INVISIBLE);
								saveAsBtnView.setVisibility(View.GONE);
								removeBtnView.setVisibility(View.VISIBLE);

								clickListener.bind((View)null, (View)null, removeBtnView, id, (View)null, (View)null, (View)null, (View)null, (View)null, (View)null, (View)null, 0);

								removeBtnView.setOnClickListener(clickListener);
							}
							else
							{
								// A message not yet downloaded offers save, save-as and remove,
								// all bound to its message id.
								msgBtnsView.setVisibility(View.VISIBLE);
								taskDetailsView.setVisibility(View.INVISIBLE);
								taskDetailsView.setVisibility(View.GONE);
								saveBtnView.setVisibility(View.VISIBLE);
								saveAsBtnView.setVisibility(View.VISIBLE);
								removeBtnView.setVisibility(View.VISIBLE);
								saveBtnView.setOnClickListener(clickListener);
								saveAsBtnView.setOnClickListener(clickListener);

								clickListener.bind(saveBtnView, saveAsBtnView, removeBtnView, id, (View)null, (View)null, (View)null, (View)null, (View)null, (View)null, (View)null, 0);

								removeBtnView.setOnClickListener(clickListener);
							}
						}
					}
					else
					{
						// Error!!!...
						senderTextView.setText(recvInfo.text);
						// When parsing fails, the raw receive info text stands in as the sender
						// line, and only removal is offered.
						fileTextView.setText("");
						msgBtnsView.setVisibility(View.VISIBLE);
						saveBtnView.setVisibility(View.INVISIBLE);
						saveAsBtnView.setVisibility(View.INVISIBLE);
						removeBtnView.setVisibility(View.VISIBLE);

						msgIconView.setImageResource(R.drawable.ic_message);

						clickListener.bind((View)null, (View)null, removeBtnView, id, (View)null, (View)null, (View)null, (View)null, (View)null, (View)null, (View)null, 0);

						removeBtnView.setOnClickListener(clickListener);
					}
				}
			}
		}
		return view;
	}

	/**
	 * Clearing pressedId first means only the clicked row can animate. Clicking an expanded row
	 * collapses it. Clicking a collapsed row expands it, even if loading fails, and an unread
	 * message is first marked read and stored again. Only after that store succeeds is the app's
	 * unchecked count lowered, and never below 0.
	 */
	@Override
	public void onItemClick(AdapterView adview, View view, int position, long id)
	{
		long itemId;

		pressedId = 0;
		if(items != null && (position >= 0 && position < items.size()))
		{
			itemId = (long)((Long)items.get(position));
			if(0 < itemId)
			{
				selectedId = itemId;
				if(expandedIds.contains(itemId))
				{
					expandedIds.remove(itemId);
					pressedId = itemId;
				}
				else
				{
					int uncheckedCount;

					if(ResultCode.MRET_SUCCESS ==
							ClientSession.getInstance().loadMessage(itemId, msgInfo, recvInfo))
					{
						if(ResultCode.MRET_SUCCESS == recvMsg.parseMessage(msgInfo.text))
						{
							if(!recvMsg.isRead())
							{
								newIds.remove(itemId);
								recvMsg.setRead(true);

								if(ResultCode.MRET_SUCCESS ==
										ClientSession.getInstance().updateMessage(itemId, recvMsg.serialize(), recvInfo.text))
								{
									if(0 < (uncheckedCount = AppPrefs.getInstance().getUncheckedCount()))
									{
										AppPrefs.getInstance().setUncheckedCount(--uncheckedCount);
									}
								}
							}
						}
					}
					expandedIds.add(itemId);
					pressedId = itemId;
				}
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Returns false, so the long click is not consumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView adview, View view, int position, long id)
	{
		if(items != null && (position >= 0 && position < items.size()))
		{
			((Long)items.get(position)).longValue();
		}

		return false;
	}

	/**
	 * The scroll callbacks are registered by bindListView but do nothing.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount)
	{
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}
}
