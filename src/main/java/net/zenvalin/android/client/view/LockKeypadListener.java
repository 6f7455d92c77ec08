/*
 * Digit key handler for the passcode lock screen: it appends the pressed key's digit and, once the
 * entry reaches the passcode length, acts on it according to the activity's lockMode. Setting or
 * changing a key takes two matching entries before it is saved. Removing the key or passing a lock
 * check needs the stored key, and five wrong entries in a row disable the keys and schedule
 * lockReceiver for 15 seconds later. When an entry leaves enteredCount at zero, timeoutTask is
 * posted after 500 ms instead of refreshing the display at once.
 */
package net.zenvalin.android.client.view;

import android.view.View;
import android.widget.Button;

import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;

class LockKeypadListener implements android.view.View.OnClickListener
{
    final SFLLockActivity activity;

    LockKeypadListener(SFLLockActivity lockactivity)
    {
        activity = lockactivity;
    }

    @Override
    public void onClick(View view)
    {
        int i = 0;
        Button abutton[] = activity.keyButtons;
        try
        {
            // A view that is not one of keyButtons runs through the loop without changing the
            // entry.
            for(; i < abutton.length; i++)
            {
                if(view != abutton[i])
                    continue;
                // A negative count is clamped to zero before it is used as an index.
                if(activity.enteredCount < 0)
                    activity.enteredCount = 0;
                // A press when the entry is already full is ignored; e.g. with a 4-character
                // passcode and a count of 4, nothing is appended.
                if(activity.enteredCount < activity.passcode.length)
                {
                    // the key's index is the digit it enters
                    activity.passcode[activity.enteredCount++] = (char)(i + 48);
                    if(activity.enteredCount >= activity.passcode.length)
                    {
                        // The display is refreshed while the entry is still full, before any
                        // branch below resets enteredCount.
                        activity.updatePasscodeView();
                        String s = new String(activity.passcode);
                        if(activity.lockMode == LockState.LOCKON)
                        {
                            // The first entry of a new key is kept in pendingInput, and the user
                            // is asked to type it again.
                            activity.pendingInput = s;
                            activity.lockMode = LockState.LOCKONCONFIRM;
                            activity.enteredCount = 0;
                            activity.messageText.setText(R.string.zenvalin_lock_inputconfirmpasswd);
                        } else
                        if(activity.lockMode == LockState.LOCKONCONFIRM)
                            if(s.equals(activity.pendingInput))
                            {
                                // Both entries match, so the key is stored and persisted before
                                // the screen closes.
                                AppPrefs.getInstance().setLockKey(s);
                                AppPrefs.getInstance().savePersonalInfo();
                                activity.finish();
                            } else
                            {
                                // On a mismatch the first entry is discarded, and the flow
                                // restarts from entering a new key.
                                activity.pendingInput = "";
                                activity.lockMode = LockState.LOCKON;
                                activity.enteredCount = 0;
                                activity.messageText.setText(R.string.zenvalin_lock_invalid_inputnewpasswd);
                            }
                        else
                        if(activity.lockMode == LockState.LOCKKEYMOD)
                        {
                            // This is the same two-step flow as LOCKON, for changing the key;
                            // LOCKKEYMODCHK below moves here once the current key matches.
                            activity.pendingInput = s;
                            activity.lockMode = LockState.LOCKKEYMODCONFIRM;
                            activity.enteredCount = 0;
                            activity.messageText.setText(R.string.zenvalin_lock_inputconfirmpasswd);
                        } else
                        if(activity.lockMode == LockState.LOCKKEYMODCONFIRM)
                            if(s.equals(activity.pendingInput))
                            {
                                AppPrefs.getInstance().setLockKey(s);
                                AppPrefs.getInstance().savePersonalInfo();
                                activity.finish();
                            } else
                            {
                                // A mismatch returns to the first step of the change flow, with
                                // its own error message.
                                activity.pendingInput = "";
                                activity.lockMode = LockState.LOCKKEYMOD;
                                activity.enteredCount = 0;
                                activity.messageText.setText(R.string.zenvalin_lock_invalid_inputmodpasswd);
                            }
                        else
                        if(activity.lockMode == LockState.LOCKOFF)
                        {
                            // Turning the lock off needs the stored key; a match removes it by
                            // storing an empty key.
                            if(s.equals(AppPrefs.getInstance().getLockKey()))
                            {
                                activity.attemptCount = 0;
                                AppPrefs.getInstance().setLockKey("");
                                AppPrefs.getInstance().savePersonalInfo();
                                activity.finish();
                            } else
                            {
                                activity.enteredCount = 0;
                                // Wrong entries accumulate in attemptCount across presses; e.g.
                                // the fifth miss in a row takes it from 4 to 5 and triggers the
                                // lockout.
                                activity.attemptCount++;
                                if(activity.attemptCount >= 5)
                                {
                                    // Lockout: the counter restarts, the keys are disabled, and
                                    // lockReceiver gets the enter-password prompt and is posted to
                                    // run 15000 ms later.
                                    activity.attemptCount = 0;
                                    activity.messageText.setText(R.string.zenvalin_lock_invalid_keypadlocked);
                                    activity.setKeysEnabled(false);
                                    activity.lockReceiver.setTextResId(R.string.zenvalin_lock_inputpasswd);
                                    activity.handler.postDelayed(activity.lockReceiver, 15000L);
                                } else
                                {
                                    activity.messageText.setText(R.string.zenvalin_lock_invalid_inputpasswd);
                                }
                            }
                        } else
                        if(activity.lockMode == LockState.LOCKCHK || activity.lockMode == LockState.LOCKKEYMODCHK || activity.lockMode == LockState.LOCKTIMEMODCHK)
                            if(s.equals(AppPrefs.getInstance().getLockKey()))
                            {
                                // A correct check routes by mode: a key change, a lock-time
                                // change, or a plain unlock.
                                activity.attemptCount = 0;
                                if(activity.lockMode == LockState.LOCKKEYMODCHK)
                                {
                                    activity.pendingInput = "";
                                    activity.lockMode = LockState.LOCKKEYMOD;
                                    activity.enteredCount = 0;
                                    activity.messageText.setText(R.string.zenvalin_lock_inputmodpasswd);
                                } else
                                if(activity.lockMode == LockState.LOCKTIMEMODCHK)
                                {
                                    // For a lock-time change the keypad step ends here, and the
                                    // choice is made in the lock-time dialog.
                                    activity.pendingInput = "";
                                    activity.lockMode = LockState.LOCKTIMEMOD;
                                    activity.enteredCount = 0;
                                    activity.messageText.setText("");
                                    activity.showLockTimeDialog();
                                } else
                                {
                                    // A plain lock check calls AppPrefs.resetActivity and closes
                                    // the lock screen.
                                    AppPrefs.getInstance().resetActivity();
                                    activity.finish();
                                }
                            } else
                            {
                                // A wrong entry in any check mode follows the same five-strike
                                // lockout as LOCKOFF.
                                activity.enteredCount = 0;
                                activity.attemptCount++;
                                if(activity.attemptCount >= 5)
                                {
                                    activity.attemptCount = 0;
                                    activity.messageText.setText(R.string.zenvalin_lock_invalid_keypadlocked);
                                    activity.setKeysEnabled(false);
                                    activity.lockReceiver.setTextResId(R.string.zenvalin_lock_inputpasswd);
                                    activity.handler.postDelayed(activity.lockReceiver, 15000L);
                                } else
                                {
                                    activity.messageText.setText(R.string.zenvalin_lock_invalid_inputpasswd);
                                }
                            }
                        // This leaves the key loop after a full entry is handled, skipping the
                        // first-digit prompt update below.
                        break;
                    }
                    // After the first digit of a new entry, the message shows the prompt for the
                    // current mode; LOCKTIMEMOD has no prompt here.
                    if(1 == activity.enteredCount)
                        if(activity.lockMode == LockState.LOCKON)
                            activity.messageText.setText(R.string.zenvalin_lock_inputnewpasswd);
                        else
                        if(activity.lockMode == LockState.LOCKONCONFIRM)
                            activity.messageText.setText(R.string.zenvalin_lock_inputconfirmpasswd);
                        else
                        if(activity.lockMode == LockState.LOCKKEYMOD)
                            activity.messageText.setText(R.string.zenvalin_lock_inputmodpasswd);
                        else
                        if(activity.lockMode == LockState.LOCKKEYMODCONFIRM)
                            activity.messageText.setText(R.string.zenvalin_lock_inputconfirmpasswd);
                        else
                        if(activity.lockMode == LockState.LOCKOFF)
                            activity.messageText.setText(R.string.zenvalin_lock_inputpasswd);
                        else
                        if(activity.lockMode == LockState.LOCKCHK || activity.lockMode == LockState.LOCKKEYMODCHK || activity.lockMode == LockState.LOCKTIMEMODCHK)
                            activity.messageText.setText(R.string.zenvalin_lock_inputpasswd);
                }
                // Scanning stops once the pressed key has been found.
                break;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // A count of zero here means an entry was just reset or nothing was entered, so
            // timeoutTask is posted instead of refreshing now; this also runs after a caught
            // exception.
            if(activity.enteredCount <= 0)
            {
                activity.handler.postDelayed(activity.timeoutTask, 500L);
            } else
            {
                activity.updatePasscodeView();
            }
        }
    }
}
