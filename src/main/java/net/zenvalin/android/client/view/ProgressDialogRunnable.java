/*
 * Holds settings for a UserDevListDialog and, when run on the main thread, closes the log-on
 * progress through onLogOnCancel and shows that dialog with activity.connectionListener as its
 * listener. configure must come before run; otherwise the dialog gets null lists, a null title and
 * every flag false.
 */
package net.zenvalin.android.client.view;

import java.util.List;

import app.archive.TextUtil;
import net.zenvalin.android.client.common.UserDevListDialog;

    class ProgressDialogRunnable implements Runnable {
        final SFLBaseLogOnActivity activity;
        List items;
        List selectedItems;
        boolean showProgress;
        boolean cancelable;
        String title;
        boolean showTitle;
        boolean autoDismiss;

        ProgressDialogRunnable(SFLBaseLogOnActivity activity) {
            this.activity = activity;
            items = null;
            selectedItems = null;
            showProgress = false;
            cancelable = false;
            showTitle = false;
            autoDismiss = false;
            title = null;
        }

        /**
         * Arguments land in fields by position, not by name: hideChildren goes to showProgress,
         * showTitle to cancelable, expandFavorites to showTitle and expandDevices to autoDismiss.
         * run then passes those fields to setHideChildren, setSkipFirstChild, setExpandFavorites
         * and setExpandDevices in that order, and s goes through TextUtil.nonNullOrDefault with an
         * empty default.
         */
        public void configure(String s, boolean hideChildren, boolean showTitle, boolean expandFavorites, boolean expandDevices, List items, List selectedItems) {
            title = TextUtil.nonNullOrDefault(s, "", false);
            this.items = items;
            this.selectedItems = selectedItems;
            showProgress = hideChildren;
            cancelable = showTitle;
            this.showTitle = expandFavorites;
            autoDismiss = expandDevices;
        }

        @Override
        public void run() {
            // Every run builds a new dialog: items become the favorite ids and selectedItems the
            // device list.
            activity.onLogOnCancel();

            (new UserDevListDialog(activity))
                    .setFavoriteIds(items)
                    .setTitleText(title)
                    .setHideChildren(showProgress)
                    .setSkipFirstChild(cancelable)
                    .setExpandFavorites(showTitle)
                    .setExpandDevices(autoDismiss)
                    .setDevices(selectedItems)
                    .setListener(activity.connectionListener).show();
        }
    }
