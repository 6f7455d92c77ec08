/*
 * Click handler that forwards the name and email from the UserInfoEditDialog given to setItem,
 * along with the dialog itself, to runEncodedTask.
 */
package net.zenvalin.android.client.view;

import android.view.View;

import net.zenvalin.android.client.common.UserInfoEditDialog;

class JpItemClickListener implements View.OnClickListener {
    final SFLSettingActivity activity;
    UserInfoEditDialog item;

    JpItemClickListener(SFLSettingActivity ac) {
        activity = ac;
        item = null;
    }

    void setItem(UserInfoEditDialog it) {
        item = it;
    }

    @Override
    public void onClick(View v) {
        // Until setItem is called item is null and clicks do nothing.
        if (item != null) {
            activity.runEncodedTask(item.getName(), item.getEmail(), item);
        }
    }
}
