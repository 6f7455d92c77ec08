package net.zenvalin.android.client.view;

/**
 * What a pending send-file row last showed for one job: the sub-task id (text), its done count and
 * bytes, and whether the sub-task just changed and is drawn once more as finished.
 */
class SubTaskState {
	boolean changed = false;
	int doneCount = 0;
	long doneBytes = 0L;
	String text = "";
}
