package net.zenvalin.android.clnt.transfer;

import android.content.Context;

import java.util.Set;

import app.archive.IoUtils;
import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.ExternalStorage;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.WaitSendInfo;

/**
 * 本地媒体线程
 * 扫描本地目录，将文件放入任务队列
 */
class NearSendMediaThread extends Thread {
	final SendNearFileWork host;					//父类
	private String sourceDir = "";			//根目录
	private String targetDir = "";			//相对路径
	int taskId = 0;							//任务ID
	private Set selection = null;			//作用集
	private Context context = null;			//上下文对象
	
	/**
	 * 本地媒体线程
	 * @param parent 父对象
	 * @param context 上下文对象
	 * @param root 根目录
	 * @param dir 相对路径
	 * @param taskId 任务ID
	 * @param selection 作用集
	 * @param secure 未使用
	 */
	NearSendMediaThread(SendNearFileWork parent, Context context, String root, String dir, int taskId, Set selection, boolean secure) {
		super();
		host = parent;
		this.context = context;
		this.sourceDir = TextUtil.nonNullOrDefault(root, "", true);
		this.targetDir = TextUtil.nonNullOrDefault(dir, "", true);
		this.taskId = taskId;
		this.selection = selection;
	}
	
	/**
	 * Opens the task, puts the last 100 recorded paths into activeFileSet, then scans the source
	 * directory. On exit it always clears activeFileSet and frees taskId.
	 */
	@Override
	public void run() {
		
		int totalFiles = 0;			//已读取的记录数
		ResultCode result = ResultCode.MRET_SUCCESS;	//媒体集合操作结果
		
		WaitSendInfo msgInfo = ExternalStorage.getInstance().newRecord();
		try {
			IoUtils.reportMessage(">>>>>>>>>>>>>>>>>>>>LSLocalMediaThread start.......");	//启动本地媒体线程
			//open the task
			int tried = 0;
			do {
				/* 打开任务失败时，稍后重试 */
				result = ExternalStorage.getInstance().loadRecord((short)taskId, msgInfo);
				if( ResultCode.MRET_SUCCESS != result) {	//若失败，则休眠200ms后再试
					// tried is tested before the increment, so loadRecord runs 12 times with 11
					// sleeps of 200ms, about 2.2s, before giving up.
					if(tried++ > 10) {
						break;		//重试超过10次则放弃本地任务提交
					}
					try {
						Thread.sleep(200);					// wait for 200ms
					} catch(Exception expt) {
					}						
				}
				
			} while (ResultCode.MRET_SUCCESS != result);
			
			if(ResultCode.MRET_SUCCESS == result) { 	//若成功，则进行转储
				MessageInfo fileInfo = ExternalStorage.getInstance().newInfo();
				
				msgInfo.loadPages(0);
				// Only the last 100 records are kept. With 250 records the first 150 are skipped;
				// with fewer than 100 the count is negative and all are kept.
				int skipCount = msgInfo.getTotalCount() - 100;
				try {
					/* 跳过前面的记录，其余记录的文件路径加入活动文件集 */
					while (msgInfo.fetchNext(fileInfo)) {
						if (totalFiles++ < skipCount) {
							continue;
						}
						// Paths are lowercased under isOverwrite to match the comparison in
						// NearSendFileListHandler.
						if(host.isOverwrite) {
							host.activeFileSet.add(fileInfo.getPath().toLowerCase());
						} else {
							host.activeFileSet.add(fileInfo.getPath());
						}
					}
				} finally {
					msgInfo.releasePages();
				}
				
				FileQueueFilter op = new FileQueueFilter(this);
				op.reset();
				try {
					result = MediaUtils.scanFiles(context, this.sourceDir, this.targetDir, host.filterNegative, selection, op);				
				} finally {
					op.onEmpty();
				}
			}				

		}  catch (Exception e) {
			result = ResultCode.MRET_ERR_FAIL;
		} finally {
			//close the task
			synchronized (host.lock) {
				host.canStart = false;
				host.activeFileSet.clear();
				// Pending and success are not recorded as pendingResult. statsLock is taken inside
				// host.lock here.
				if (ResultCode.MRET_PENDING != result &&
						ResultCode.MRET_SUCCESS != result) {
					synchronized (host.statsLock) {
						host.pendingResult = result;
					}
				}
			}			
			
			synchronized(SendNearFileWork.ACTIVE_TASK_IDS) {
				// The key is removed as a short, since taskId is narrowed to short.
				SendNearFileWork.ACTIVE_TASK_IDS.remove((short)taskId);
			}	
		}
	}
}
