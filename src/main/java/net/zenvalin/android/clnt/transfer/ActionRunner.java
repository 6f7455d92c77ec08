/*
 * Adapts a TransformTask to Runnable, so that running this object calls the task's start method.
 */
package net.zenvalin.android.clnt.transfer;

class ActionRunner implements Runnable {
	final TransformTask owner;

	ActionRunner(TransformTask transformTask) {
		owner = transformTask;
	}

	/**
	 * @see Runnable#run()
	 */
	@Override
	public void run() {
		owner.start();
	}
}
