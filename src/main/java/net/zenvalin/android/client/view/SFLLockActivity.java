/*
 * A passcode keypad screen whose mode comes from the "CMD" intent extra read in onCreate: a plain
 * check, turning the lock off or on, changing the key, or changing the lock time. Ten digit
 * buttons share one click listener and a back button has a delete listener, while four input views
 * show how many digits have been entered. The package-visible fields are the state shared with the
 * listener and runnable helpers, each of which is built with this activity. onResume and onPause
 * register the screen as the app's current activity and flag the session, except in check mode,
 * which only marks a pending check.
 */
package net.zenvalin.android.client.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.clnt.ZenvaLinApplication;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.LockTimeOption;

/**
 * Passcode lock screen.
 */
public class SFLLockActivity extends Activity {
    /**
     * Entry i is the id wired into keyButtons[i] in onCreate, in order btn0 through btn9.
     */
    static final int[] keypadButtonIds = {R.id.sfllock_btn0, R.id.sfllock_btn1, R.id.sfllock_btn2, R.id.sfllock_btn3, R.id.sfllock_btn4, R.id.sfllock_btn5, R.id.sfllock_btn6, R.id.sfllock_btn7, R.id.sfllock_btn8, R.id.sfllock_btn9};
    /**
     * updatePasscodeView lights the first enteredCount of these four slots.
     */
    static final int[] inputIds = {R.id.sfllock_keypad_input1, R.id.sfllock_keypad_input2, R.id.sfllock_keypad_input3, R.id.sfllock_keypad_input4};
    
    String pendingInput = "";
    /**
     * Stays LOCKCHK when the intent has no CMD or an unrecognized one.
     */
    LockState lockMode = LockState.LOCKCHK;
    TextView messageText = null;
    char[] passcode = {0, 0, 0, 0};
    private View[] inputViews = new View[inputIds.length];
    int enteredCount = 0;
    int attemptCount = 0;
    /**
     * Sized to match keypadButtonIds, since onCreate fills it by the same index.
     */
    Button[] keyButtons = new Button[10];
    /**
     * Null until onCreate, so the runnables below must not be posted before then.
     */
    protected Handler handler = null;
    /**
     * These helpers are built during field initialization, before onCreate, and receive this
     * activity.
     */
    Runnable timeoutTask = new LockCheckRunnable(this);
    TextUpdateRunnable lockReceiver = new TextUpdateRunnable(this);
    Runnable resetTask = new LockRetryRunnable(this);
    View.OnClickListener keyClickListener = new LockKeypadListener(this);
    View.OnClickListener backClickListener = new LockDeleteListener(this);
    
    /**
     * Builds a non-cancelable single-choice dialog of the configured lock time options, so only a
     * choice or Cancel closes it.
     */
    public void showLockTimeDialog() {
        LockTimeOption[] optList = AppPrefs.getInstance().getLockTimeOptions();
        ArrayAdapter<LockTimeOption> adapter = new ArrayAdapter<LockTimeOption>(this,
                android.R.layout.simple_list_item_single_choice, optList);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.applocktime_mod_title)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new FinishOnClickListener(this));
        int lockTime = AppPrefs.getInstance().getLockCheckSeconds();
        int index = 0;
        
        // Preselect the first option not shorter than the current lock time
        while(index < optList.length) {
            if(lockTime > optList[index].seconds)
                ++index;
            else
                break;
        }
        
       // A lock time longer than every option, for example 600, leaves index equal to the length,
       // and the selection falls back to the first option.
       if (index >= optList.length)
           index = 0;
        
        builder.setSingleChoiceItems(adapter, index, new DeviceSelectListener(this, adapter));
        
        AlertDialog dlg = builder.create();
        dlg.show();
    }
    
    /**
     * Touches only the digit buttons, not the back button, and needs onCreate to have filled
     * keyButtons.
     */
    protected void setKeysEnabled(boolean bEnabled) {
        for (int i = 0; i < keyButtons.length; ++i)
            keyButtons[i].setEnabled(bEnabled);
    }
    
    /**
     * With enteredCount 2, slots 0 and 1 show the pressed drawable and slots 2 and 3 show the
     * normal one.
     */
    protected void updatePasscodeView() {
        for (int i = 0; i < inputViews.length; ++i) {
            if (i < enteredCount)
                inputViews[i].setBackgroundResource(R.drawable.keypad_input_pressed);
            else
                inputViews[i].setBackgroundResource(R.drawable.keypad_input_normal);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView for the title bar removal to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.sfllock);
        
        messageText = (TextView)findViewById(R.id.sfllock_msgtext);
        
        Intent parent_intent = getIntent();
        Resources res = getResources();
        handler = new Handler();
        
        // If no branch matches, messageText keeps whatever the layout supplies.
        if (parent_intent != null) {
            String cmd = TextUtil.nonNullOrDefault(parent_intent.getStringExtra("CMD"), "", true);
            
            if ("LOCKOFF".equals(cmd)) {
                lockMode = LockState.LOCKOFF;
                messageText.setText(res.getString(R.string.zenvalin_lock_inputpasswd));
            } else if ("LOCKON".equals(cmd)) {
                lockMode = LockState.LOCKON;
                messageText.setText(res.getString(R.string.zenvalin_lock_inputnewpasswd));
            } else if ("LOCKCHK".equals(cmd)) {
                lockMode = LockState.LOCKCHK;
                messageText.setText(res.getString(R.string.zenvalin_lock_inputpasswd));
            }  else if ("LOCKKEYMOD".equals(cmd)) {
                // Key change starts in a checking state, so the current passcode is asked for
                // first.
                lockMode = LockState.LOCKKEYMODCHK;
                messageText.setText(res.getString(R.string.zenvalin_lock_inputpasswd));
            } else if ("LOCKTIMEMOD".equals(cmd)) {
                lockMode = LockState.LOCKTIMEMODCHK;
                messageText.setText(res.getString(R.string.zenvalin_lock_inputpasswd));
            }
        }
        
        for (int i = 0; i < keypadButtonIds.length; ++i) {
            keyButtons[i] = (Button)findViewById(keypadButtonIds[i]);
            keyButtons[i].setOnClickListener(keyClickListener);
        }
        
        Button btnBack = (Button)findViewById(R.id.sfllock_btnback);
        btnBack.setOnClickListener(backClickListener);

        for (int i = 0; i < inputIds.length; ++i) {
            inputViews[i] = findViewById(inputIds[i]);
        }
     }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bHandled = false;
        
        // Back on the lock check leaves to the home screen instead of bypassing the lock
        if (keyCode == KeyEvent.KEYCODE_BACK && lockMode == LockState.LOCKCHK) {
            // Launches the home screen as a new task, leaving this screen in place under it.
            Intent i = new Intent(Intent.ACTION_MAIN);
            
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            bHandled = true;
        } else {
            // In every other mode, Back gets the default handling.
            bHandled = super.onKeyDown(keyCode, event);
        }
        
        return bHandled;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        if (lockMode != LockState.LOCKCHK) {
            // The session flag is cleared only if no other activity has since registered as
            // current, so a newer screen's flag is not overwritten.
            if (((ZenvaLinApplication)getApplication()).getCurrentActivity() == this)
                AppPrefs.getInstance().setSessionActive(false);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        if (lockMode != LockState.LOCKCHK) {
            ((ZenvaLinApplication)getApplication()).setCurrentActivity(this);
            AppPrefs.getInstance().setSessionActive(true);
        } else {
            // Check mode never registers itself as current; it records that a lock check is
            // pending instead.
            AppPrefs.getInstance().markPendingCheck();
        }
    }
}
