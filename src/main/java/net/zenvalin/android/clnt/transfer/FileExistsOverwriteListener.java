/*
 * Overwrite button handler: marks the task's source as local and starts the task again.
 */
package net.zenvalin.android.clnt.transfer;

import android.content.DialogInterface;

class FileExistsOverwriteListener implements DialogInterface.OnClickListener {
	final TransformTask owner;
	boolean done;

	FileExistsOverwriteListener(TransformTask transformTask) {
		owner = transformTask;
		done = false;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The done flag makes repeated clicks start the task only once.
		if (!done) {
			done = true;
			owner.sourceLocal = true;
			owner.start();
		}
	}
}
