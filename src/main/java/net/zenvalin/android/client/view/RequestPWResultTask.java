/*
 * UI-thread handler for a finished password request. Responses that are not BaseResponse
 * instances, null included, are replaced by a ValueResponse with MRET_ERR_INVALID_MSG, so run
 * always has a response to read. run clears the activity's pending request under the shared lock,
 * closes the dialog, and shows either a success alert or one of three failure messages chosen by
 * result code.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

/**
 * User가 비밀번호를 요청하는 Worker Thread 가 실행한 다음 UI Thread 가 마무리 작업을 하기위해서 실행하는 함수
 */
class RequestPWResultTask implements Runnable
{
    BaseResponse response;
    final SFLRequestPWActivity activity;
    String id;

    protected RequestPWResultTask(SFLRequestPWActivity parent, NameFilter resp, String userid)
    {
        do
        {
            activity = parent;
            response = null;
            id = "";

            if(resp instanceof BaseResponse)
            {
                response = (BaseResponse)resp;
            }
            else
            {
                ValueResponse invalidresp = new ValueResponse();
                invalidresp.setResCode(ResultCode.MRET_ERR_INVALID_MSG.getCode());
                response = invalidresp;
            }

            id = userid;
        }
        while(false);
    }

    /**
     * UI Thread 가 실행하는 함수
     */
    @Override
    public void run()
    {
        do
        {
            synchronized(activity.lock)
            {
                // Clearing request under activity.lock stops the cancel listener from cancelling a
                // request that has already finished.
                activity.request = null;
            }

            // 대화상자가 있으면 지운다.
            activity.dismissRequestDialog();

            // 자원을 얻는다.
            Resources res = activity.getResources();

            if(response.getResCode() == ResultCode.MRET_SUCCESS.getCode())
            {
                // 성공메시지를 표시한다.
                activity.showAlert(res.getString(R.string.success), res.getString(R.string.requestpw_success_msg),
                                   2, true);

                break;
            }

            String edtxt;
            // select error type
            ResultCode ec = ResultCode.fromCode(response.getResCode());
            // Only the invalid-id and invalid-email codes get their own messages. Every other
            // failure, including MRET_ERR_FAIL posted by RequestPWThread on an exception, shows
            // the generic password-request failure text.
            if(ResultCode.MRET_ERR_INVALID_ID == ec)
            {
                edtxt = res.getString(R.string.invalidid_msg);
            } else if(ResultCode.MRET_ERR_INVALID_EMAILADDR == ec)
            {
                edtxt = res.getString(R.string.invalidemail_msg);
            } else
            {
                edtxt = res.getString(R.string.requestpw_fail_msg);
            }

            // Alert 대화상자
            activity.showAlert(res.getString(R.string.fail), edtxt, 0, true);
        }
        while(false);
    }

}
