/*
 * Lets a caller cancel a running album scan between items. The scan calls isFinished to arm and
 * clear the block flags, checks onProgress before each item, and calls isCancelled to disarm when
 * done. commitIfArmed sets both flags only while armed, so a cancel outside a scan is refused and
 * returns false. Every access synchronizes on this instance, so flags set by one thread are seen
 * by the scan thread.
 */
package net.zenvalin.android.client.view;

import app.archive.ResultCode;
import app.archive.TransferListener;

/**
 * 处理进度回调及取消控制
 *
 */
class SelectionHelper implements TransferListener {
    final SFLLocalContentListActivity activity;
    boolean sendBlocked = false;
    boolean receiveBlocked = false;
    boolean armed = false;
    ResultCode lastResult = ResultCode.MRET_SUCCESS;

    SelectionHelper(SFLLocalContentListActivity activity) {
        this.activity = activity;
    }

    /**
     * 开始处理，清除取消标记
     */
    @Override
    public boolean isFinished() {
        synchronized (SelectionHelper.this) {
            sendBlocked = false;
            receiveBlocked = false;
            armed = true;
            return true;
        }
    }

    /**
     * 处理结束，不再允许取消
     */
    @Override
    public boolean isCancelled() {
        synchronized (SelectionHelper.this) {
            armed = false;
            return true;
        }
    }

    /**
     * 选择列表当前的执行状态
     * 
     * @param count 当前执行到第几项
     * @param sum 需要执行的总条数
     */
    @Override
    public boolean onProgress(long count, long sum) {
        synchronized (SelectionHelper.this) {
            // Only sendBlocked matters here; the progress values are ignored.
            return !sendBlocked;
        }
    }

    /**
     * 记录处理结果，返回是否继续
     * 
     * @param retCode 处理结果；
     */
    @Override
    public boolean onFileDone(String fileName, ResultCode retCode, long receivedBytes,
            long fileBytes) {
        synchronized (SelectionHelper.this) {
            lastResult = retCode;
            return !sendBlocked;
        }
    }

    @Override
    public boolean onFileFailed(String fileName, ResultCode retCode, long receivedBytes,
            long fileBytes) {
        synchronized (SelectionHelper.this) {
            // lastResult keeps whichever of onFileDone or onFileFailed ran last, but this one
            // answers from receiveBlocked instead of sendBlocked.
            lastResult = retCode;
            return !receiveBlocked;
        }
    }

    /**
     * 请求取消正在进行的处理
     * 
     * @return 是否处于可取消状态
     */
    public boolean commitIfArmed() {
        synchronized (SelectionHelper.this) {
            if (armed) {
                sendBlocked = true;
                receiveBlocked = true;
                return true;
            }
            return false;
        }
    }

}
