package net.zenvalin.android.client.view;

import android.content.Intent;
import android.view.MenuItem;

/**
 * Opens the guidance screen from the receive activity's menu.
 */
class NavigateToGuidanceListener implements MenuItem.OnMenuItemClickListener {
    final SFLNearDevReceiveActivity activity;

    NavigateToGuidanceListener(SFLNearDevReceiveActivity _activity) {
        activity = _activity;
    }
    /**
     * Returning true marks the click as handled, so no other menu handling runs for it.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Intent intent = new Intent(activity, SFLGuidanceActivity.class);
        //이동할 액티비티의 인텐트 오브젝트 생성
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        //이미 떠 있는 액티비티가 있으면 다시 띄우지 않고, 기존에 있던 것으로 보여줌
        activity.startActivity(intent);
        //인텐트 오브젝트를 이용해 액티비티 이동
        return true;
    }
}
