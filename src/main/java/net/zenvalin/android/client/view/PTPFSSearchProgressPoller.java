/*
 * Polls transfer progress for one task slot and pushes it into the activity's progress bar,
 * re-posting itself on the activity handler every 1000 ms. Each run refills the shared
 * progressInfo from ArchiveStore. It ends the chain once the record's last result is no longer
 * pending, and reports only values larger than the last one.
 */
package net.zenvalin.android.client.view;

import app.archive.IoUtils;
import app.archive.ResultCode;
import net.zenvalin.android.client.common.ArchiveStore;
import net.zenvalin.store.TransferStats;
import net.zenvalin.store.WaitSendInfo;

class PTPFSSearchProgressPoller 
implements Runnable
{
    final SFLPTPFSSearchResultActivity activity;

    long totalSize = 0;
    int taskSlot = 0;
    /**
     * Starts at 0, so a progress of 0 is never reported.
     */
    long lastProgress = 0;
    TransferStats progressInfo = new TransferStats();

    PTPFSSearchProgressPoller(SFLPTPFSSearchResultActivity activity_, long totalSize_, int taskSlot) 
    { 
        activity = activity_;
        totalSize = totalSize_;
        this.taskSlot = taskSlot;
    }

    @Override
    public void run()
    {
        boolean stopProgress = false;
        
        // The slot is narrowed to short, so it must fit in 16 bits to address the right record.
        ArchiveStore.getInstance().getShortStats((short)taskSlot, progressInfo);
        
        long progress = progressInfo.startTime;
        
        // A negative lastOffset triggers a record load. Returning without re-posting, as
        // stopProgress does below, ends the polling chain.
        if(progressInfo.lastOffset < 0)
        {
            WaitSendInfo sendInfo = ArchiveStore.getInstance().newRecord();
            ArchiveStore.getInstance().loadRecord((short)taskSlot, sendInfo);
            if(ResultCode.MRET_PENDING != sendInfo.getLastResult())
            { stopProgress = true; }
        }

        // For sizes wider than 32 bits the upper half is used, e.g. 0x500000000 >> 32 = 5.
        if(totalSize > 0xffffffffL)
        { progress >>= 32; }

        if(stopProgress)
        { return; }

        if(lastProgress < progress)
        {
            IoUtils.reportMessage(">>>Progress TaskID : " + taskSlot + ", Progress : " + progress);
            // Masking keeps the low 31 bits, so the int is never negative, e.g. 0x80000005 becomes
            // 5.
            activity.setProgressValue((int)(progress & Integer.MAX_VALUE));
            lastProgress = progress;
        }
        activity.getHandler().postDelayed(PTPFSSearchProgressPoller.this, 1000);
    }
}
