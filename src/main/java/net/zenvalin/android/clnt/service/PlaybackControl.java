/*
 * Playback operations: play, pause, release, and a start–end range setter that reports success.
 */
package net.zenvalin.android.clnt.service;

public interface PlaybackControl {
	public void play();
	public void pause();
	public void release();
	public boolean setRange(int start, int end);	
}
