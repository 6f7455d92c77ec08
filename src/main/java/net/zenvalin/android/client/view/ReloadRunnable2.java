package net.zenvalin.android.client.view;

/**
 * Wraps activity.isAlbumArtEnabled() (redraws the profile photo, name and id) so it can be passed
 * wherever a Runnable is expected.
 */
class ReloadRunnable2 implements Runnable {

    final SFLUserDevListActivity activity;

    ReloadRunnable2(SFLUserDevListActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.isAlbumArtEnabled();
    }

}
