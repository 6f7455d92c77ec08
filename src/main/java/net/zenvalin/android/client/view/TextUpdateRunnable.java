/*
 * Re-enables the lock activity's keys when run, first setting the message text to textResId when
 * it is zero or more; the initial -1 leaves the text unchanged.
 */
package net.zenvalin.android.client.view;

class TextUpdateRunnable
    implements Runnable
{

    final SFLLockActivity activity;
    int textResId;

    TextUpdateRunnable(SFLLockActivity lockactivity)
    {
        activity = lockactivity;
        textResId = -1;
    }

    @Override
    public void run()
    {
        if(textResId >= 0 && activity.messageText != null)
            activity.messageText.setText(textResId);
        activity.setKeysEnabled(true);
    }

    public void setTextResId(int i)
    {
        textResId = i;
    }
}
