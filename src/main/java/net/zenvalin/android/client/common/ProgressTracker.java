package net.zenvalin.android.client.common;

import app.archive.TextUtil;

/**
 * allow for a 1:chunkSize ratio of progress bar position
 * 
 * 
 *
 */
public class ProgressTracker {
	private long progress, total;
	
	public ProgressTracker() { progress = 0; total = 0; }
	
	public int getProgressChunks() { return TextUtil.shrinkToInt(progress, total); }
	
	public void update(long prog, long tot) {
		
		// an empty total counts as 150; a chunk is 1/150 of the total, at least 1
		long progressChunk = 1l;
		if (0 >= tot) tot = 150L;
		else {
			// Example: tot 3000 gives a chunk of 20, so prog 5 is stored as 20. tot 100 gives 0,
			// which is raised to 1.
			progressChunk = tot / 150L;
			if (progressChunk < 1) progressChunk = 1l;
		}
		
		// progress is at least one chunk
		progress = (prog < progressChunk) ? progressChunk : prog;
		
		total = tot;
		
	}
	
	/**
	 * Passes total as both arguments.
	 */
	public int getTotalChunks() { return TextUtil.shrinkToInt(total, total); }
	
	
}
