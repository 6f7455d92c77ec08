/*
 * Acts as the item filter of a local media scan: for each file entry it stores a pending item
 * under the thread's task, with the file's base name as destination and the skip choice taken from
 * the owner. reset must run before the scan because it creates the reused info object and clears
 * the resume state. accept returns false only when the task id is not positive; every other entry
 * gets true, whether it was stored or passed over.
 */
package net.zenvalin.android.clnt.transfer;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.android.client.common.ItemFilter;
import net.zenvalin.response.FileEntryResponse;
import net.zenvalin.store.FileType;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.TransferStats;

import java.io.File;

class LocalMediaScanner implements ItemFilter {
	final LocalMediaThread thread;
	boolean skipping = false;
	MessageInfo info = null;
	ResultCode result = ResultCode.MRET_SUCCESS;
	TransferStats scratch = null;
	
	LocalMediaScanner(LocalMediaThread owner) {
		thread = owner;
	}
	
	public void reset() {
		if (info == null) {
			info = DownloadManager.getInstance().newInfo();
		}
		if (scratch == null) {
			scratch = new TransferStats();
		}
		result = ResultCode.MRET_SUCCESS;
		skipping = false;
	}
	
	@Override
	public boolean accept(FileEntryResponse entry) {
		boolean retval = false;
		if (thread.taskId <= 0) {
			return false;
		} else if( FileType.TYPE_FILE == entry.getState() ) {
			final String srcFileName = entry.getName();
			if ((srcFileName != null) && (!srcFileName.isEmpty())) {

				synchronized (thread.owner.pendingLock) {
					boolean sameFile = (thread.owner.pendingPaths
							.contains(thread.owner.caseInsensitive ? srcFileName.toLowerCase() 
									: 
									srcFileName)
							);
					// Entries are passed over until one appears in pendingPaths. From then on
					// skipping stays set and later entries are stored, except any that are
					// themselves in pendingPaths.
					if (sameFile) {
						skipping = true;
						return true;
					} else if (skipping || thread.owner.pendingPaths.isEmpty()) {
						// resume point already passed, or nothing to resume
					} else {
						return true;
					}
				}
				
				// Files that no longer exist on disk are passed over without a record.
				if (!(new File(srcFileName)).exists()) 
					return true;
				int recordId = DownloadManager.getInstance().allocateLongIndex(thread.taskId);
		    	if( 0 < recordId ){
		    		info.setPath(srcFileName);
					boolean skip_dir = thread.owner.skip;
		    		final String dstFileNm = 
		    			TextUtil.baseName(srcFileName);
		    		info.setName(dstFileNm);
		    		info.setFirstPacked(entry.getDeadline());
		    		info.setStatus(
		    				skip_dir ? ResultCode.MRET_ERR_CANCELED: ResultCode.MRET_PENDING);
		    		info.setPageCount(recordId);
		    		info.setSecondPacked(0);
		    		info.setReady(false);
		    		info.setLabel(
		    				skip_dir ? "" : TextUtil.formatCalendar(null));
		    		DownloadManager.getInstance().saveInfo(
		    				(short) thread.taskId, info, 
		    				false);
					retval = true;
		    	} else {
		    		retval = true;
		    	}
			} else {	// 이름비면
				retval = true;
			}
		} else {
			retval = true;
		}
		
		return retval;
	}

	public void finish() {
	}
}
