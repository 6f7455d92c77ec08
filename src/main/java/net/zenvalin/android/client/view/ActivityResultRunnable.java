/*
 * Forwards the stored work type to the activity's page-load error handler when run, and does
 * nothing when that work type is null.
 */
package net.zenvalin.android.client.view;

class ActivityResultRunnable implements Runnable
{
    final SFLUserDevListActivity activity;
    WorkType result = null;

    ActivityResultRunnable(SFLUserDevListActivity act, WorkType res)
    {
        activity = act;
        result = res;
    }

    @Override
    public void run()
    {
        if (null != result)
        {
            activity.onPageLoadError(result);
        }
    }
}
