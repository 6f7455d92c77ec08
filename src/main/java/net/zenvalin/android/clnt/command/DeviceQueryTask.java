/*
 * Asks the bound file-server service for a playback URL and reports the outcome as a
 * UserListResponse through handleResponse. onService calls getPlaybackUrl with the stored file
 * name, mode and index, then hands the returned text to the response's accepts. A null binder, a
 * null reply, a rejected reply or an exception each produce a zeroed failure response, so
 * handleResponse is called once on each path.
 */
package net.zenvalin.android.clnt.command;

import android.content.Context;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.client.common.IPTPFileSvrService;
import net.zenvalin.android.response.UserListResponse;

public class DeviceQueryTask extends BinderTask {
    private String fileName = "";
    private String target = "";
    private int mode = -1;
    private int index = -1;

    public DeviceQueryTask(Context ctx, String fileName, String govid, int mode, int idx) {
        super(ctx);
        this.fileName = TextUtil.nonNullOrDefault(fileName, "", true);
        target = govid;
        this.mode = mode;
        index = idx;
    }

    @Override
    protected void onService(IPTPFileSvrService binder) {
        UserListResponse result = new UserListResponse();
        if (null != binder) {
            try {
                String msg = binder.getPlaybackUrl(fileName, mode, index);
                // For a non-null reply that accepts takes, no failure fields are set here, so the
                // response goes out as accepts left it.
                if (null == msg || !result.accepts(msg)) {
                    result.setTotalCount(0);
                    result.setLength(0);
                    result.setStart(0);
                    result.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
                    result.setResult("fail");
                }
            } catch (Exception e) {
                result.setTotalCount(0);
                result.setLength(0);
                result.setStart(0);
                result.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
                // The exception message becomes the result text, unlike the fixed "fail" used on
                // the other failure paths.
                result.setResult(e.getMessage());
                e.printStackTrace();
            } finally {
                handleResponse(result);
            }
        } else {
            result.setTotalCount(0);
            result.setLength(0);
            result.setStart(0);
            result.setResCode(ResultCode.MRET_ERR_FAIL.getCode());
            result.setResult("fail");
            handleResponse(result);
        }
    }
}
