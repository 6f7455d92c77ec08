package net.zenvalin.android.conn;

import android.app.Service;
import android.os.Handler;

import java.util.concurrent.BlockingQueue;

/**
 * Watches the parked sessions: it takes a quiet session from the idle queue, waits a short while
 * for its next command and answers it like a HandlerWorker; a session that is still quiet goes back
 * to the idle queue until it expires, one that spoke is handed back to the HandlerWorkers.
 */
public class ReceiveWorker extends HandlerWorker
{
	ReceiveWorker(Service service, Handler handler, BlockingQueue idleQueue, BlockingQueue activeQueue,
			CancelFlagAdapter listener)
	{
		super(service, handler, idleQueue, activeQueue, listener);
		this.takeQueue = idleQueue;
		this.parkQueue = idleQueue;
		this.commandWait = 300;
	}

	@Override
	boolean handleCommand(NetworkSession session, String text)
	{
		boolean keep = super.handleCommand(session, text);
		// a session that speaks again is served by the HandlerWorkers from now on
		this.parkQueue = keep ? activeQueue : idleQueue;
		return keep;
	}

	@Override
	NetworkSession serve(NetworkSession session)
	{
		this.parkQueue = idleQueue;
		return super.serve(session);
	}
}
