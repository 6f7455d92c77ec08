package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.MenuItem;

/**
 * Opens the settings screen from the receive activity's menu. Returning true marks the click as
 * handled.
 */
class NavigateToSettingsListener implements MenuItem.OnMenuItemClickListener {
    final SFLNearDevReceiveActivity activity;

    NavigateToSettingsListener(SFLNearDevReceiveActivity _activity) {
        activity = _activity;
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Intent intent = new Intent(activity, SFLSettingActivity.class);
        //이동할 액티비티의 인텐트 오브젝트 생성
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        //이미 떠 있는 액티비티가 있으면 다시 띄우지 않고, 기존에 있던 것으로 보여줌
        activity.startActivity(intent);
        //인텐트 오브젝트를 이용해 액티비티 이동
        return true;
    }
}
