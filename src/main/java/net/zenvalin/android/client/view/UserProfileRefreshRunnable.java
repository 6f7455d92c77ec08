package net.zenvalin.android.client.view;

/**
 * Wraps activity.refreshUserProfile() (redraws the profile photo, name and id) so it can be passed
 * wherever a Runnable is expected.
 */
class UserProfileRefreshRunnable implements Runnable {

    final SFLUserDevListActivity activity;

    UserProfileRefreshRunnable(SFLUserDevListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.refreshUserProfile();
    }

}
