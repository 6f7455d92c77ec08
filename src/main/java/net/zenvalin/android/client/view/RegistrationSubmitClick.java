package net.zenvalin.android.client.view;

import android.view.View;

/**
 * 사용자가 Button을 클릭하면 실행되는 Listener Class
 */
class  RegistrationSubmitClick  implements View.OnClickListener {
    final SFLRegistrationActivity activity;
    /**
     * 생성자
     */
    RegistrationSubmitClick(SFLRegistrationActivity parent) {
        activity = parent;
    }

    /**
     * 사용자가 버튼을 누를때마다 실행되는 함수
     */
    @Override
    public void onClick(View v) {
        // Only delegates to the activity. This listener keeps no state of its own.
        activity.validateAndRegister();
    }
}
