/*
 * UI-thread handler for a finished registration request. The constructor normalises the response:
 * anything that is not a BaseResponse becomes a ValueResponse carrying MRET_ERR_INVALID_MSG. run
 * clears the activity's pending request under the shared lock and closes the request dialog. It
 * then either stores the credentials and clears the session, list and device caches, or maps the
 * result code to an error message.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.DeviceInfoCache;
import net.zenvalin.android.client.common.ListCache;
import net.zenvalin.android.client.common.SessionPoolRegistry;
import net.zenvalin.android.response.ValueResponse;
import net.zenvalin.response.BaseResponse;
import net.zenvalin.response.NameFilter;

/**
 * User가 회원가입 버튼을 클릭하여 Worker Thread 가 작업을 끝마치면 실행되는 함수
 */
class RegistrationResultTask implements Runnable
{
    BaseResponse response;
    String id;
    String email;
    final SFLRegistrationActivity activity;

    protected RegistrationResultTask(SFLRegistrationActivity parent, NameFilter resp, String userid, String mail)
    {
        do
        {
            activity = parent;
            response = null;

            id = "";
            email = "";

            // A null resp also fails this test, so response is never null after construction.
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
            email = mail;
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
                // Clearing request under the same lock that the cancel listener checks means a
                // cancel arriving now finds nothing to cancel.
                activity.request = null;
            }

            // 대화상자가 있으면 지운다.
            activity.dismissRequestDialog();

            // 자원을 얻는다.
            Resources res = activity.getResources();

            if(response.getResCode() == ResultCode.MRET_SUCCESS.getCode())
            {
                AppPrefs appprefs = AppPrefs.getInstance();
                appprefs.setUserId(id);
                // setPassword receives the fourth constructor argument, and RegistrationThread
                // passes the password in that position.
                appprefs.setPassword(email);
                appprefs.savePersonalInfo();

                // 세션 풀 삭제
                SessionPoolRegistry spr = SessionPoolRegistry.getInstance();
                // The session pool, list cache and device info cache are cleared only on success;
                // failures leave them untouched.
                spr.clear();

                ListCache lc = ListCache.getInstance();
                lc.clear();

                DeviceInfoCache dic = DeviceInfoCache.getInstance();
                dic.clear();

                // 성공메시지를 표시한다.
                activity.showAlert(res.getString(R.string.success), res.getString(R.string.registration_success_msg), 2, true);

                break;
            }

            String edtxt;
            // select error type
            ResultCode ec = ResultCode.fromCode(response.getResCode());

            // Codes without a matching branch, including MRET_ERR_INVALID_MSG from the constructor
            // and MRET_ERR_FAIL from the worker's exception path, fall through to the generic
            // registration failure message.
            if(ResultCode.MRET_ERR_INVALID_ID == ec)
            {
                edtxt = res.getString(R.string.invalidid_msg);
            } else if(ResultCode.MRET_ERR_INVALID_PASSWD == ec)
            {
                edtxt = res.getString(R.string.invalidpw_msg);
            } else if(ResultCode.MRET_ERR_INVALID_EMAILADDR == ec)
            {
                edtxt = res.getString(R.string.invalidemail_msg);
            } else if(ResultCode.MRET_ERR_INVALID_NAME == ec)
            {
                edtxt = res.getString(R.string.invalidname_msg);
            } else if(ResultCode.MRET_ERR_DUPLICATE_ID == ec)
            {
                edtxt = res.getString(R.string.duplicateid_msg);
            }
            else if(ResultCode.MRET_ERR_DUPLICATE_EMAILADDR == ec)
            {
                edtxt = res.getString(R.string.duplicateemail_msg);
            }
            else
            {
                edtxt = res.getString(R.string.registration_fail_msg);
            }

            // Alert 대화상자
            activity.showAlert(res.getString(R.string.fail), edtxt, 0, true);
        }
        while(false);
    }

}
