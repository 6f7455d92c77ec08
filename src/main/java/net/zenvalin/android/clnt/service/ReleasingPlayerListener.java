/*
 * Media player callback that releases the player on completion, error, preparation and seek
 * completion, so one instance can serve all four listener roles.
 */
package net.zenvalin.android.clnt.service;

import android.media.MediaPlayer;

public class ReleasingPlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener
{

	public void onCompletion(MediaPlayer player)
	{
		player.release();
	}

	public boolean onError(MediaPlayer player, int what, int extra)
	{
		player.release();
		// Returning false tells MediaPlayer that the error was not handled.
		return false;
	}

	public void onPrepared(MediaPlayer player)
	{
		player.release();
	}

	public void onSeekComplete(MediaPlayer player)
	{
		player.release();
	}
	
}
