/*
 * UI-thread handler for a finished user-info lookup on the password request screen. Any response
 * that is not a UserListResponse is replaced by a new UserListResponse carrying
 * MRET_ERR_INVALID_MSG. run clears the pending request under the shared lock and closes the
 * dialog. It then either fills in the found user's details or shows a failure alert chosen by
 * result code.
 */
package net.zenvalin.android.client.view;

import android.content.res.Resources;
import android.view.View;

import java.util.List;

import app.archive.ResultCode;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.response.UserListResponse;
import net.zenvalin.response.NameFilter;
import net.zenvalin.response.UserInfo;

/**
 * User가 아이디를 요청하는 Worker Thread 가 실행한 다음 UI Thread 가 마무리 작업을 하기위해서 실행하는 함수
 */
class UserInfoResultTask implements Runnable
{
    UserListResponse response;
    String id;

    final SFLRequestPWActivity activity;

    protected UserInfoResultTask(SFLRequestPWActivity parent, NameFilter resp, String userid)
    {
        do
        {
            activity = parent;
            response = null;
            id = "";

            if(resp instanceof UserListResponse)
            {
                response = (UserListResponse)resp;
            }
            else
            {
                UserListResponse invalidresp = new UserListResponse();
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
                // lookup that has already finished.
                activity.request = null;
            }

            // 대화상자가 있으면 지운다.
            activity.dismissRequestDialog();

            List<UserInfo> l = response.getUsers();

            // 자원을 얻는다.
            Resources res = activity.getResources();

            // Success also needs at least one user. Only the first user is shown, and its ID is
            // kept in loginId.
            if(response.getResCode() == ResultCode.MRET_SUCCESS.getCode() && l.size() > 0)
            {
                activity.reqPwBox.setVisibility(View.VISIBLE);
                // The text is cleared first and then rebuilt as the id line, a newline and the
                // email line, so repeated lookups do not pile up text.
                activity.emailText.setText("");
                // 성공메시지를 표시한다.
                UserInfo ui = l.get(0);
                activity.idEdit.requestFocus();
                activity.emailText.setText(res.getString(R.string.register_id_f, ui.getUserId()));
                activity.emailText.append("\n");
                activity.emailText.append(res.getString(R.string.register_email_f, ui.getEmailAddr()));
                activity.loginId= ui.getUserId();

                break;
            }

            String edtxt;
            // select error type
            ResultCode ec = ResultCode.fromCode(response.getResCode());

            // A success code with no users is reported with the invalid-id message, the same text
            // as MRET_ERR_INVALID_ID.
            if(ResultCode.MRET_SUCCESS == ec && l.size() <= 0)
            {
                edtxt = res.getString(R.string.invalidid_msg);
            }
            else if(ResultCode.MRET_ERR_INVALID_ID == ec)
            {
                edtxt = res.getString(R.string.invalidid_msg);
            }
            else if(ResultCode.MRET_ERR_INVALID_EMAILADDR == ec)
            {
                edtxt = res.getString(R.string.invalidemail_msg);
            }
            else
            {
                // Any other code, including MRET_ERR_INVALID_MSG set by the constructor, gets the
                // generic lookup failure text.
                edtxt = res.getString(R.string.getuserinfofail_msg);
            }

            // Alert 대화상자
            activity.showAlert(res.getString(R.string.fail), edtxt, 0, true);
        }
        while(false);
    }

}
