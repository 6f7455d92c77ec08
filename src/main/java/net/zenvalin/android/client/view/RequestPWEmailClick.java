package net.zenvalin.android.client.view;

import android.view.View;

/**
 * 사용자가 Button을 클릭하면 실행되는 Listener Class
 */
class RequestPWEmailClick implements View.OnClickListener {
    final SFLRequestPWActivity activity;
    /**
     * 생성자
     */
    RequestPWEmailClick(SFLRequestPWActivity parent) {
        activity = parent;
    }

    /**
     * 사용자가 버튼을 누를때마다 실행되는 함수
     */
    @Override
    public void onClick(View v) {
        // The keyboard is hidden before the email request is submitted.
        activity.hideKeyboard();
        activity.lookupLoginId();
    }
}
