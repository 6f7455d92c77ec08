/*
 * Decides whether a send run by SendFileWork should stop. In the background, stopping depends only
 * on whether the owner's context is still the host's current context. In the foreground, a send
 * counts as canceled when a flag is set for its message id or session id and the matching stored
 * entry loads as a file-send message. Both ids start at 0, and a non-positive id skips its check,
 * so until the setters run the foreground check returns false.
 */
package net.zenvalin.android.clnt.transfer;

import net.zenvalin.android.clnt.command.CancelCallback;
import net.zenvalin.android.client.common.DownloadManager;
import net.zenvalin.store.MessageInfo;
import net.zenvalin.store.MsgType;
import net.zenvalin.store.WaitSendInfo;
import app.archive.ResultCode;

/**
 * helper class to check if pending send message has been canceled
 */
class PendingSendCheck implements CancelCallback {
    final SendFileWork owner;

    int msgId;
    int sessionId;

    PendingSendCheck(SendFileWork owner) {
        this.owner = owner;
        msgId = 0;
        sessionId = 0;
    }

    public void setMsgId(int id) {
        msgId = id;
    }

    @Override
    public boolean isCancelled3() {
        // Only one branch is evaluated: in the background, the stored flags are not consulted at
        // all.
        if(owner.isBackground) {
            // only need to check for corresponding context when we are in the background
            if ((owner.context == null) || (owner.getHost() == null) || (owner.context != owner.getHost().getContext())) {
                // context was cleared or replaced by another one, then shut down
                return true;
            }
        } else {
            ResultCode ret;
            if (msgId > 0) {
                // The id is narrowed to short, so only its low 16 bits form the key; for example
                // 40000 becomes -25536.
                if (DownloadManager.getInstance().isShortFlagSet((short)msgId)) {
                    WaitSendInfo record = DownloadManager.getInstance().newRecord();
                    ret = DownloadManager.getInstance().loadRecord((short) msgId, record);
                    // The flag alone is not enough; the stored record must load and be a file-send
                    // message.
                    if ((ResultCode.MRET_SUCCESS == ret) && (MsgType.SendFileMsg == record.getMessageType())) {
                        return true;
                    }
                }
            }
            if (sessionId > 0) {
                // The session check also passes msgId, so it looks up the pair, including msgId 0
                // if no message id was set.
                if (DownloadManager.getInstance().isLongFlagSet(msgId, sessionId)) {
                    MessageInfo info = DownloadManager.getInstance().newInfo();
                    ret = DownloadManager.getInstance().loadInfo(msgId, sessionId, info);
                    if ((ResultCode.MRET_SUCCESS == ret) && (MsgType.SendFileMsg == info.getMsgType())) {
                        return true;
                    }
                }
            }
        }
        // Also reached when a flagged entry fails to load or has another message type.
        return false;
    }

    @Override
    public void clearCancel() {
        //ignore
    }

    public void setSessionId(int id) {
        sessionId = id;
    }
}
