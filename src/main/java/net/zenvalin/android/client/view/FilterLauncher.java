/*
 * Background task that opens the received-message list screen with a filter code as an extra, then
 * posts an optional callback on the given handler. Call setFilter before execute for the filter to
 * take effect. While isRunning() reports true, execute only posts the callback and opens nothing.
 */
package net.zenvalin.android.client.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.BackgroundTask;

/**
 * Launch Filter List with filter value
 */
class FilterLauncher extends BackgroundTask {

    private ResultCode filter = null;

    @Override
    public ResultCode getJob() {
        return ResultCode.MRET_SUCCESS;
    }

    public void setFilter(ResultCode f) {
        filter = f;
    }

    @Override
    public boolean execute(Handler h, Context ontext, final Runnable c) {

        boolean result;

        do {
            // Without a context nothing can be started, so execute returns false and the callback
            // is not posted.
            if (ontext == null) {
                result = false;
                break;
            }

            if ( isRunning() ) {
                if ( c != null ) {
                    h.post(c);
                }

                result = true;
                break;
            }

            Intent selectIntent = new Intent(ontext, SFLRecvMsgListActivity.class);
            selectIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A null filter sends ResultCode.INVALID_VALUE's code under the "FILTER" key instead
            // of failing.
            selectIntent.putExtra("FILTER", filter==null?ResultCode.INVALID_VALUE.getCode():filter.getCode() );
            ontext.startActivity(selectIntent);
            if ( c != null ) {
                h.post(c);
            }

            result = true;
        } while (false);

        return result;
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
