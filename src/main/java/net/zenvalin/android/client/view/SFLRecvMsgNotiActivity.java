package net.zenvalin.android.client.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;

import net.zenvalin.android.clnt.ZenvaLinApplication;

/**
 * Opened by a received-message push (extra MSGID, long) or a send-file push (extra WAITID, int).
 * When the app is not running it goes through login with CMD=GOTONOTILIST, otherwise it opens the
 * received message list. Either way it finishes.
 */
public class SFLRecvMsgNotiActivity extends Activity {

	long msgId = -1L;
	int waitId = -1;
	Handler handler = new Handler();
	boolean okPressed = false;

	public void onCloseBtnClick(View v) {
		finish();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (null != intent) {
			msgId = intent.getLongExtra("MSGID", -1L);
			waitId = intent.getIntExtra("WAITID", -1);
		}
		openMessages();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * The first tap routes like onCreate; a second tap only closes the screen.
	 */
	public void onOkBtnClick(View v) {
		if (okPressed) {
			finish();
			return;
		}
		okPressed = true;
		openMessages();
	}

	private void openMessages() {
		ZenvaLinApplication app = (ZenvaLinApplication) getApplication();
		app.refreshKeepAwake();
		// The login runnable is posted 10 ms ahead and still runs after finish() below.
		if (!app.resolveKeepAwake(true)) {
			handler.postDelayed(new GoToNotiListTask(this), 10);
		} else {
			Intent intent = new Intent(this, SFLRecvMsgListActivity.class);
			// SINGLE_TOP reuses the message list if it is already on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		finish();
	}
}
