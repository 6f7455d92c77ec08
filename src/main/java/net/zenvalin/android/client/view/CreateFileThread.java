/*
 * Creates a directory at path on its own thread through FileUtils.createDirectory. It hands a
 * ValueResponse with the result code to CreateFileResultHandler, posted on the activity's list
 * handler.
 */
package net.zenvalin.android.client.view;

import android.app.Dialog;

import java.io.File;

import app.archive.ResultCode;
import net.zenvalin.android.client.common.FileUtils;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;

class CreateFileThread extends Thread {
    final SFLLocalFSFileListActivity activity;
    private String path = "";
    private Dialog dialog = null;

    CreateFileThread(SFLLocalFSFileListActivity activity, String p, Dialog dialog) {
        super();
        this.activity = activity;
        path = p;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        BaseResponse baseResponse = new ValueResponse();
        boolean refresh = false;
        ResultCode result = ResultCode.MRET_SUCCESS;
        try {
            // A null path skips the call and reports MRET_ERR_INVALID_PARM with a fixed message.
            if(path == null) {
                baseResponse.setResCode(ResultCode.MRET_ERR_INVALID_PARM.getCode());
                baseResponse.setResult("invalid parameter");
            } else {
                result = FileUtils.createDirectory(activity, null, new File(path), true);
                baseResponse.setResCode(result.getCode());
                if(ResultCode.MRET_SUCCESS == result) {
                    // Only a successful create asks the handler to reload the listing.
                    refresh = true;
                }
            }
        } catch(Exception ex) {
            baseResponse.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
            baseResponse.setResult(ex.getMessage());
        } finally {
            // Because the post is in finally, the handler runs on every path. When an exception is
            // thrown, its message becomes the response result, with MRET_ERR_FAIL as the code.
            activity.getListHandler().post(new CreateFileResultHandler(activity, baseResponse, path, dialog, refresh));
        }
    }
}
