package net.zenvalin.android.client.view;

import android.view.KeyEvent;
import android.view.View;

class PickUserKeyListener implements View.OnKeyListener {

    PickUserKeyListener(SFLPickUserActivity bca) {
        activity = bca;
    }

    /**
     * This runs before the key reaches the EditText, so the length checked is the text before this
     * key.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // If the event is a key-down event on the "enter" button
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (KeyEvent.KEYCODE_ENTER == keyCode)) {
            // Perform action on key press

            activity.onQueryBtnClick(v);

            return true;
        } else {
            // check if need to toggle help text visibility
            if (activity.queryKeywordEdit.getText().toString().length() < 2 && View.VISIBLE != activity.helpText.getVisibility()) {
                // Help shows only when the query is shorter than 2 characters and no users are
                // listed.
                if (null == activity.userAdapter || 0 >= activity.userAdapter.getItemCount()) {
                    activity.helpText.setVisibility(View.VISIBLE);
                }
            }
        }
        return false;
    }

    final SFLPickUserActivity activity;
}
