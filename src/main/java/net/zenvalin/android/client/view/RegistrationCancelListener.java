package net.zenvalin.android.client.view;

import android.content.DialogInterface;

/**
 * SFL Android Client 회원가입 취소 Listener
 */
class RegistrationCancelListener implements DialogInterface.OnCancelListener {
    final SFLRegistrationActivity activity;

    /**
     * 생성자
     */
    RegistrationCancelListener(SFLRegistrationActivity parent) {
        activity = parent;
    }

    /**
     * 사용자가 Cancel Button 을 클릭할 경우 실행되는 함수
     */
    @Override
    public void onCancel(DialogInterface arg0) {

        boolean r = false;

        // The dialog is dismissed first. If cancel() reports a pending request, a dialog is shown
        // again until the worker's result arrives.
        activity.dismissRequestDialog();
        // request is read under lock because the worker and the result task set it from other
        // threads.
        synchronized (activity.lock) {
            if (activity.request != null) {
                r = activity.request.cancel();
            }
        }

        if (r) { // 명령이 취소 요청되면 timeout 을 기다린다.
            activity.showRequestDialog(-1L); // keep dialog.
        }
    }
}
