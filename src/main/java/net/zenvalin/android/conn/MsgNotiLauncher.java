package net.zenvalin.android.conn;

import android.content.Intent;

import net.zenvalin.android.client.view.SFLRecvMsgNotiActivity;
import net.zenvalin.store.LongHolder;

class MsgNotiLauncher implements Runnable {

	MsgNotiLauncher(final HandlerWorker worker, final LongHolder msgid) {
		outer = worker;
		msg = msgid;
	}

	@Override
	public void run() {

		Intent intent = new Intent(outer.getService(), SFLRecvMsgNotiActivity.class);
		intent.putExtra("MSGID", msg.amount);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		outer.getService().startActivity(intent);
	}

	final HandlerWorker outer;
	private final LongHolder msg;
}
