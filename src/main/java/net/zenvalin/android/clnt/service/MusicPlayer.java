/*
 * Plays a playlist of songs through a single Android MediaPlayer, choosing each next song by
 * repeat mode and shuffle and streaming remote entries through ProxyUrlManager. The playlist is a
 * Vector of database ids; the currentItem record is loaded from MediaPlayListDbManager to turn an
 * id into currentPath. currentItem is also the lock for the playlist and index, songInfo is a
 * shared parser locked on each use, and failureCounts counts errors per server so failing servers
 * get skipped. initPlayer must run first, then a song is chosen (selectSong, moveToNext,
 * getNextIndex), startPlayback prepares it asynchronously, and onPrepared starts it. onCompletion
 * advances to the next song, and release tears everything down and saves settings.
 */
package net.zenvalin.android.clnt.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import app.archive.ResultCode;
import app.archive.TextUtil;
import net.zenvalin.android.clnt.R;
import net.zenvalin.android.client.common.AppPrefs;
import net.zenvalin.android.client.common.FileRequestInfo;
import net.zenvalin.android.client.common.MediaPlayListDbManager;
import net.zenvalin.android.client.common.MediaUtils;
import net.zenvalin.android.client.common.ProxyUrlManager;
import net.zenvalin.android.client.common.RepeatMode;
import net.zenvalin.android.client.common.ThumbnailCache;
import net.zenvalin.android.clnt.receiver.SFLMediaButtonIntentReceiver;
import net.zenvalin.android.clnt.receiver.SFLMusicPlayerNotiViewEventReceiver;
import net.zenvalin.http.NetworkType;
import net.zenvalin.store.PageInfo;

/**
 * In initPlayer this object is registered as the player's prepared, error, completion and seek
 * listener and as the audio focus listener; the prepared, completion and error callbacks do
 * nothing until startPlayback has set active.
 */
public class MusicPlayer implements AudioManager.OnAudioFocusChangeListener, android.media.MediaPlayer.OnCompletionListener, android.media.MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

	public boolean isPlaying() {
		return (mediaPlayer == null ? false : mediaPlayer.isPlaying());
	}

	/**
	 * Returns 0 when no player exists, for example after release, so progress math gets 0 instead
	 * of touching a null player.
	 */
	public int getDuration() {
		return (mediaPlayer == null ? 0 : mediaPlayer.getDuration());
	}

	public int getCurrentPosition() {
		return (mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition());
	}

	/**
	 * paused is recorded before the player call so isPaused reflects the request;
	 * handleFocusChange also pauses through here when focus is lost.
	 */
	public void pausePlayback() {
		if (mediaPlayer != null) {
			paused = true;

			mediaPlayer.pause();
		}
	}

	public void resumePlayback() {
		if (mediaPlayer != null) {
			paused = false;

			mediaPlayer.start();
		}
	}

	/**
	 * Stops and frees the player, then hides the notification, frees the audio effects,
	 * unregisters media buttons and abandons focus. When stopPlayback refuses because a prepare or
	 * seek is in flight, the player is not released here; detachListeners points its callbacks at
	 * idleListener and the reference is dropped instead.
	 */
	public void release() {
		if (mediaPlayer != null) {
			if (stopPlayback()) {
				mediaPlayer.release();
			} else {
				// we need to keep mediaPlayer alive and
				// release when possible internally
				detachListeners();
			}

			// Clearing the field makes the getters return 0 or false and lets initPlayer build a
			// fresh player on its next call.
			mediaPlayer = null;

			// Settings are saved only when a player existed, since saveSettings relies on the
			// context stored by initPlayer.
			saveSettings();
		}

		notiReceiver.hideNotification(context);

		// clear out equalizer/bass booster
		if (equalizer != null) {
			// Release failures are swallowed so the remaining teardown steps still run.
			try {
				equalizer.release();
			} catch (Exception e) {
				// do nothing
			}

			equalizer = null;
		}

		if (bassBoost != null) {
			try {
				bassBoost.release();
			} catch (Exception e) {
				// do nothing
			}

			bassBoost = null;
		}

		// unregister media button events
		if (mediaButtonReceiver != null) {
			mediaButtonReceiver.unregister();

			mediaButtonReceiver = null;
		}

		if (audioManager != null) {
			// audioManager is cleared with the focus so the next initPlayer fetches it again and
			// requests focus anew.
			audioManager.abandonAudioFocus(this);

			audioManager = null;
		}
	}

	public int getAudioSessionId() {
		return (mediaPlayer == null ? 0 : mediaPlayer.getAudioSessionId());
	}

	public int getPlaylistSize() {
		return (playlist.size());
	}

	public boolean isSeeking() {
		return (seeking);
	}

	/**
	 * Reports false before initPlayer has supplied a context, even if the receiver object exists.
	 */
	public boolean isReceiverActive() {
		return (context == null ? false : notiReceiver.isRegistered());
	}

	public boolean isPreparing() {
		return (preparing);
	}

	public boolean isPaused() {
		return (paused);
	}

	/**
	 * Adds a song path or URL to the user's stored playlist and to the in-memory queue. Returns
	 * MRET_ERR_INVALID_PARM for null or empty input and MRET_ERR_EXIST_ALREADY when the database
	 * already has this URL for the user; otherwise it returns the result of saving. Only on a
	 * successful save is the id appended to playlist, added to playedIds and given a songInfoMap
	 * entry.
	 */
	public ResultCode addSong(String songUrl) {
		ResultCode ret = ResultCode.MRET_ERR_FAIL;
		int id;

		if (songUrl != null && !songUrl.isEmpty()) {
			ret = ResultCode.MRET_ERR_FAIL;

			String userId = AppPrefs.getInstance().getUserId();

			// currentItem is both the lock and a reusable record, so its previous contents are
			// overwritten here before saving.
			synchronized (currentItem) {
				if (MediaPlayListDbManager.getInstance().findId(userId, songUrl) > 0) {
					ret = ResultCode.MRET_ERR_EXIST_ALREADY;
				} else {
					id = MediaPlayListDbManager.getInstance().nextId();

					currentItem.setId(id);
					currentItem.setPath(songUrl);
					currentItem.setSequence(userId);
					currentItem.setModified(TextUtil.formatCalendar((Calendar) null));

					ret = ResultCode.MRET_SUCCESS;

					ret = MediaPlayListDbManager.getInstance().save(currentItem);

					if (ResultCode.MRET_SUCCESS == ret) {
						// add to list of un-played songs
						playedIds.add(id);

						// add to playlist
						playlist.add(id);

						synchronized (songInfo) {
							songInfo.reset();

							// A parse that succeeds with a non-empty fileName marks a remote entry
							// and caches its server, token and file path; any other result caches
							// the raw path with empty server and token.
							if (ResultCode.MRET_SUCCESS == songInfo.parse(currentItem.getPath())) {
								if (songInfo.fileName.isEmpty()) {
									songInfoMap.put(id, new StringHolder("", "", currentItem.getPath()));
								} else {
									songInfoMap.put(id, new StringHolder(songInfo.ptpServer, songInfo.token, songInfo.filePath));
								}
							} else {
								songInfoMap.put(id, new StringHolder("", "", currentItem.getPath()));
							}
						} // synchronized

					}
				}
			} // synchronized
		} else {
			// invalid parameters
			ret = ResultCode.MRET_ERR_INVALID_PARM;
		}

		return (ret);
	}

	/**
	 * Makes the given path current and starts it; without a player nothing changes and false is
	 * returned.
	 */
	public boolean playPath(String path) {
		boolean ret = false;

		if (path != null && mediaPlayer != null) {
			currentPath = path;

			ret = startPlayback();
		}

		return (ret);
	}

	/**
	 * Resets the player and starts an asynchronous prepare of currentPath; audio only starts later
	 * in onPrepared. Returns false while a prepare or seek is pending, with no player or empty
	 * path, when a remote song would use a blocked mobile network, or when the data source is
	 * rejected.
	 */
	public boolean startPlayback() {
		paused = false;

		// The path comes from currentPath, so a caller must first choose a song with selectSong,
		// moveToNext, moveToPrevious, getNextIndex or playPath.
		String path = getCurrentSongKey();

		// stopped is cleared even when this call later returns false, so a following onPrepared or
		// onCompletion may continue playback.
		stopped = false;

		boolean ret = false;

		if (!seeking && !preparing) {
			if (path != null && !path.isEmpty() && mediaPlayer != null) {
				// remote songs are not played over mobile network unless allowed
				if (!AppPrefs.getInstance().isUseMobileNetwork() && NetworkType.MOBILE == MediaUtils.getNetworkType()) {
					synchronized (songInfo) {
						songInfo.reset();

						if (ResultCode.MRET_SUCCESS == songInfo.parse(path) && !songInfo.fileName.isEmpty()) {
							return (false);
						}
					} // synchronized
				}

				// re-request audio focus
				if (audioFocusGranted && audioManager != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this)) {
					audioFocusGranted = false;
				}

				if (!audioFocusGranted && audioManager != null) {
					int focus = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

					if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == focus) {
						audioFocusGranted = true;
					} else {
						audioFocusGranted = false;
					}
				}

				// reset returns the player to the idle state, which setDataSource requires
				// whatever state the last song left it in.
				mediaPlayer.reset();

				try {
					// With nothing pending in shuffle or play-all mode, every entry is re-queued
					// first, so the current song is then removed from a full set.
					if (playedIds.isEmpty() && (shuffle || playMode != null && RepeatMode.MODE_PLAYALL == playMode)) {
						markPlayedFrom(0);
					}

					try {
						// The current song is taken out of the pending set so getNextIndex does
						// not pick it again; an out-of-range index is ignored.
						Integer id = (Integer) playlist.get(currentIndex);

						if (id != null) {
							playedIds.remove(id);
						}
					} catch (Exception e) {
						// do nothing
					}

					boolean local;

					synchronized (songInfo) {
						// A non-empty fileId means the song is streamed through the proxy URL;
						// otherwise the path is handed to the player as a local file.
						if (ResultCode.MRET_SUCCESS == songInfo.parse(path)) {
							tempFilePath = songInfo.fileId;

							local = !(tempFilePath != null && !tempFilePath.isEmpty());
						} else {
							local = true;
						}
					} // synchronized

					mediaPlayer.setDataSource(local ? path : ProxyUrlManager.getInstance().getStreamUrl(path));
					mediaPlayer.prepareAsync();

					// Both flags are set only after prepareAsync is accepted; preparing then
					// blocks seek, stopPlayback and another start until onPrepared or onError
					// clears it.
					active = true;
					preparing = true;

					if (!tempFilePath.isEmpty()) {
						// stopPlayback reserves this name when it cannot stop mid-prepare; here
						// and in each callback the reservation is removed again.
						ProxyUrlManager.getInstance().removeReservedName(tempFilePath);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();

					return (false);
				} catch (IllegalStateException e) {
					e.printStackTrace();

					return (false);
				} catch (IOException e) {
					e.printStackTrace();

					return (false);
				}

				ret = true;
			} else {
				ret = false;
			}
		} else {
			ret = false;
		}

		return (ret);
	}

	/**
	 * Seeks are ignored while preparing; seeking then blocks startPlayback and stopPlayback until
	 * onSeekComplete clears it.
	 */
	public void seek(int millsecond) {
		// perform seek only when mediaPlayer is present
		// and not preparing
		if (!preparing) {
			if (mediaPlayer != null) {
				mediaPlayer.seekTo(millsecond);

				seeking = true;
			}
		}
	}

	/**
	 * Daemon threads do not keep the process's VM from exiting, so this background work never
	 * holds the app open.
	 */
	public void startCachePruner() {
		Thread t = new PlaylistSortThread(this);

		t.setDaemon(true);
		t.start();
	}

	/**
	 * Returns without starting a thread once threadStarted is true; only that check is made under
	 * the currentItem lock.
	 */
	public void startPlaylistUpdater() {
		synchronized (currentItem) {
			if (threadStarted) {
				return;
			}
		}

		Thread t = new PlaylistSaveThread(this);

		t.setDaemon(true);
		t.start();
	}

	public void setListener(PlaybackControl pc) {
		playerListener = pc;
	}

	/**
	 * Copies the cached server, token and path of the entry at songLoc into info, which may be
	 * null to test only whether an entry exists. Returns false when songLoc is out of range or the
	 * id has no songInfoMap entry.
	 */
	public boolean getSongInfo(int songLoc, StringHolder info) {
		synchronized (currentItem) {
			if (songLoc >= 0 && songLoc < playlist.size()) {
				try {
					// get song info map
					StringHolder result = (StringHolder) songInfoMap.get(playlist.get(songLoc));

					// verify non-null value
					if (result == null) {
						return (false);
					}

					if (info != null) {
						info.first = result.first;
						info.second = result.second;
						info.third = result.third;
					}

					return (true);
				} catch (Exception e) {
					// do nothing
				}
			}

			return (false);
		} // synchronized
	}

	/**
	 * Returns 0 for an out-of-range position; this read is not taken under the currentItem lock.
	 */
	public int getSongId(int songLoc) {
		if (songLoc >= 0 && songLoc < playlist.size()) {
			try {
				return ((Integer) playlist.get(songLoc));
			} catch (Exception e) {
				// do nothing
			}
		}

		return (0);
	}

	public int getCurrentIndex() {
		synchronized (currentItem) {
			return (currentIndex);
		}
	}

	/**
	 * Moves the id at from to position to and shifts currentIndex so it keeps pointing at the same
	 * song. Example: [a,b,c,d] with currentIndex 2 (c) and moveSong(0,3) gives [b,c,d,a]; because
	 * 0 < 2 <= 3, currentIndex drops to 1, still c.
	 */
	public void moveSong(int from, int to) {
		synchronized (currentItem) {
			Integer id = null;

			try {
				// An invalid from makes remove throw, id stays null and the list is left
				// untouched.
				id = (Integer) playlist.remove(from);
			} catch (Exception e) {
				// do nothing
			}

			if (id != null) {
				try {
					playlist.insertElementAt(id, to);

					// keep current position on the same song
					if (from == currentIndex) {
						currentIndex = to;
					} else if (from < currentIndex && currentIndex <= to) {
						currentIndex--;
					} else if (to <= currentIndex && currentIndex < from) {
						currentIndex++;
					}
				} catch (Exception e) {
					// out of range target, put it at either end
					if (to < 0) {
						playlist.add(0, id);
					} else {
						playlist.add(id);
					}
				}
			}
		} // synchronized
	}

	/**
	 * Removes the entry at songLoc from the list, database, info cache and pending set. Removing
	 * an entry before currentIndex shifts it down so it keeps the same song. Removing the current
	 * entry leaves the index in place, where it now names the following song. Returns
	 * MRET_ERR_INVALID_PARM for an out-of-range position.
	 */
	public ResultCode removeSong(int songLoc) {
		ResultCode ret = ResultCode.MRET_ERR_FAIL;
		Integer id = null;

		synchronized (currentItem) {
			if (songLoc >= 0 && songLoc < playlist.size()) {
				// remove from playlist
				id = (Integer) playlist.remove(songLoc);

				if (id != null) {
					// adjust current position
					if (songLoc < currentIndex) {
						// Example: [a,b,c] with currentIndex 2 (c); removing position 0 gives
						// [b,c] and currentIndex 1, still c.
						currentIndex--;
					}

					// remove from db
					ret = ResultCode.MRET_SUCCESS;

					MediaPlayListDbManager.getInstance().deleteById(id.intValue());

					// remove from info cache
					songInfoMap.remove(id);

					// remove from un-played set
					playedIds.remove(id);
				} else {
					// no such index in playlist
					ret = ResultCode.MRET_ERR_NO_EXIST;
				}
			} else {
				ret = ResultCode.MRET_ERR_INVALID_PARM;
			}
		} // synchronized

		return (ret);
	}

	/**
	 * Steps forward, wrapping past the end to 0, then scans toward the end for the first entry
	 * that is playable: a remote entry whose server has failed at most twice, or a local file that
	 * exists. Sets currentPath and returns the index, or -1 when a database load fails, the scan
	 * runs off the end, or the list is empty, where the first get throws.
	 */
	public int moveToNext() {
		synchronized (currentItem) {
			currentIndex++;

			if (currentIndex < 0) {
				currentIndex = 0;
			}

			// adjust loc if it is beyond list range
			if (currentIndex >= playlist.size()) {
				currentIndex = 0;
			}

			// load the new song
			try {
				do {
					if (ResultCode.MRET_SUCCESS != MediaPlayListDbManager.getInstance().load(((Integer) playlist.get(currentIndex)).intValue(), currentItem)) {
						// failed to load item
						return (-1);
					}

					// build path to play next
					String clientId;

					synchronized (songInfo) {
						songInfo.reset();

						if (ResultCode.MRET_SUCCESS == songInfo.parse(currentItem.getPath()) && !songInfo.fileName.isEmpty()) {
							// Remote entries are kept in currentPath in the form toLocalPath
							// gives, which startPlayback parses again to pick the proxy stream.
							currentPath = ProxyUrlManager.toLocalPath(currentItem.getPath(), null);

							clientId = songInfo.ptpServer;
						} else {
							currentPath = currentItem.getPath();

							clientId = "";
						}
					} // synchronized

					// determine if fail count has exceeded, if so,
					// then move on to next
					if (clientId != null && !clientId.isEmpty()) {
						synchronized (failureCounts) {
							Integer fc = (Integer) failureCounts.get(clientId);

							// Up to two recorded failures are tolerated; the third onError for a
							// server makes every song from it skipped until onPrepared,
							// onSeekComplete or a wrap clears its count.
							if (fc == null || fc.intValue() <= 2) {
								// found one that's not failed
								if (currentIndex > 0 && !shuffle) {
									markPlayedFrom(currentIndex);
								}

								return (currentIndex);
							}
						}
					} else if ((new File(currentPath)).exists()) {
						// file exist on phone
						if (currentIndex > 0 && !shuffle) {
							markPlayedFrom(currentIndex);
						}

						return (currentIndex);
					}
				} while (++currentIndex < playlist.size());

				// indicate we've played all of them
				if (currentIndex >= playlist.size()) {
					currentIndex = playlist.size() - 1;
				}

				return (-1);
			} catch (Exception e) {
				return (-1);
			}
		} // synchronized
	}

	/**
	 * Mirror of moveToNext: steps back, wrapping below 0 to the last entry, and scans toward the
	 * start with the same playability rules. Unlike moveToNext it never re-queues entries in
	 * playedIds.
	 */
	public int moveToPrevious() {
		synchronized (currentItem) {
			currentIndex--;

			// check upper range
			if (currentIndex >= playlist.size()) {
				currentIndex = playlist.size() - 1;
			}

			// check lower range
			if (currentIndex < 0) {
				currentIndex = playlist.size() - 1;
			}

			// load the new song
			try {
				do {
					if (ResultCode.MRET_SUCCESS != MediaPlayListDbManager.getInstance().load(((Integer) playlist.get(currentIndex)).intValue(), currentItem)) {
						// failed to load item
						return (-1);
					}

					// build path to play next
					String clientId;

					synchronized (songInfo) {
						songInfo.reset();

						if (ResultCode.MRET_SUCCESS == songInfo.parse(currentItem.getPath()) && !songInfo.fileName.isEmpty()) {
							currentPath = ProxyUrlManager.toLocalPath(currentItem.getPath(), null);

							// save client id for later lookup
							clientId = songInfo.ptpServer;
						} else {
							currentPath = currentItem.getPath();

							clientId = "";
						}
					} // synchronized

					// determine if fail count has exceeded, if so,
					// then move on to previous
					if (clientId != null && !clientId.isEmpty()) {
						synchronized (failureCounts) {
							Integer fc = (Integer) failureCounts.get(clientId);

							if (fc == null || fc.intValue() <= 2) {
								// found one that's not failed
								return (currentIndex);
							}
						}
					} else if ((new File(currentPath)).exists()) {
						// file exist on phone
						return (currentIndex);
					}
				} while (--currentIndex >= 0);

				// set to first playable page
				if (currentIndex < 0) {
					currentIndex = 0;
				}

				return (-1);
			} catch (Exception e) {
				return (-1);
			}
		} // synchronized
	}

	/**
	 * Chooses the song after the current one from playMode and shuffle, sets currentIndex and
	 * currentPath, and returns the index or -1 when playback should end. A null mode or repeat-one
	 * returns the current index at once and leaves currentPath unchanged, so the same song plays
	 * again.
	 */
	public int getNextIndex() {
		synchronized (currentItem) {
			// repeat one (or no mode) stays on the current song
			if (playMode == null || RepeatMode.MODE_REPEATONE == playMode) {
				return (currentIndex);
			}

			// compute next page if user takes action
			if (shuffle || RepeatMode.MODE_PLAYALL == playMode) {
				if (RepeatMode.MODE_PLAYALL == playMode) {
					if (playedIds.isEmpty()) {
						// all played and ended
						failureCounts.clear();

						return (-1);
					}
				} else if (RepeatMode.MODE_REPEATALL == playMode) {
					if (playedIds.isEmpty()) {
						// all played then we want to reset to all our playlist
						failureCounts.clear();

						markPlayedFrom(0);
					}
				}

				// make a 1, 10, 100, 1000 generator
				int maxVariance = 1;

				while ((playlist.size() / maxVariance) > 0) {
					maxVariance *= 10;
				}

				int newLoc;

				if (shuffle) {
					// introduce randomness into next position
					newLoc = (int) (Math.random() * maxVariance) + currentIndex;
				} else {
					newLoc = currentIndex + 1;
				}

				// The empty check comes before the modulo, which would otherwise divide by zero.
				if (playlist.isEmpty()) {
					return (-1);
				}

				// wrap around mode
				newLoc = newLoc % playlist.size();

				// start looking for a non-played entry
				int startLoc = newLoc;
				int endLoc = playlist.size();

				// scan from new position to end and wrap back to beginning of list
				for (int loc = startLoc; loc <= endLoc; loc++) {
					if (loc >= endLoc) {
						if (startLoc == endLoc) {
							playedIds.clear();

							// no more additional entries
							return (-1);
						}

						// wrap to the beginning
						endLoc = startLoc;

						loc = 0;
					}

					// check if there is a record
					Integer recId = (Integer) playlist.get(loc);

					if (recId != null && playedIds.contains(recId)) {
						// we found one
						currentIndex = loc;

						break;
					}
				}
			} else {
				// Without shuffle and outside play-all, the index advances by one and wraps to 0
				// past the end, clearing failure counts at the wrap.
				currentIndex++;

				// check lower range
				if (currentIndex < 0) {
					currentIndex = 0;
				}

				// simply if it's beyond range
				if (currentIndex >= playlist.size()) {
					// reset the failure counts when we've reached end of page range
					failureCounts.clear();

					// check repeat mode
					if (RepeatMode.MODE_PLAYALL == playMode) {
						return (-1);
					}

					// reset to 0
					currentIndex = 0;
				}
			}

			// Checks the chosen entry and those after it until one plays. A remote entry must
			// still be pending, or the mode must be sequential repeat-all, and its server must
			// have failed at most twice. Because clientId is non-empty here, every remote entry is
			// refused while mobile is true. Each refused remote id is dropped from playedIds
			// before the scan moves on.
			try {
				// determine if we're on mobile network
				boolean mobile = false;

				if (!AppPrefs.getInstance().isUseMobileNetwork() && NetworkType.MOBILE == MediaUtils.getNetworkType()) {
					mobile = true;
				}

				// verify page exists in file system and has not failed
				do {
					Integer recId = (Integer) playlist.get(currentIndex);

					if (ResultCode.MRET_SUCCESS != MediaPlayListDbManager.getInstance().load(recId.intValue(), currentItem)) {
						return (-1);
					}

					// build path to play next
					String clientId;

					synchronized (songInfo) {
						songInfo.reset();

						if (ResultCode.MRET_SUCCESS == songInfo.parse(currentItem.getPath()) && !songInfo.fileName.isEmpty()) {
							currentPath = ProxyUrlManager.toLocalPath(currentItem.getPath(), null);

							clientId = songInfo.ptpServer;
						} else {
							currentPath = currentItem.getPath();

							clientId = "";
						}
					} // synchronized

					// determine if fail count has exceeded, if so, then move on to next
					if (clientId != null && !clientId.isEmpty()) {
						synchronized (failureCounts) {
							// remote songs are skipped on mobile network, as are already played ones
							if ((!mobile || clientId.isEmpty())
									&& (recId == null || playedIds.contains(recId) || !shuffle && playMode == RepeatMode.MODE_REPEATALL)) {
								Integer fc = (Integer) failureCounts.get(clientId);

								if (fc == null || fc.intValue() <= 2) {
									return (currentIndex);
								}
							}

							if (recId != null) {
								playedIds.remove(recId);
							}
						}
					} else if ((new File(currentPath)).exists()) {
						return (currentIndex);
					}
				} while (++currentIndex < playlist.size());

				// we're done either way
				if (currentIndex >= playlist.size()) {
					currentIndex = playlist.size() - 1;
				}

				return (-1);
			} catch (Exception e) {
				// a failure
				return (-1);
			}
		} // synchronized
	}

	// puts every song from the given position on into the un-played set
	private void markPlayedFrom(int loc) {
		synchronized (currentItem) {
			for (int i = 0; i < playlist.size(); i++) {
				if (i >= loc) {
					Integer id = (Integer) playlist.get(i);

					playedIds.add(id);
				}
			}
		} // synchronized
	}

	/**
	 * Unlike clearPlaylist(false), this also deletes the user's stored playlist rows.
	 */
	public void clearAll() {
		clearPlaylist(true);
	}

	/**
	 * Returns false without stopping while a prepare or seek is pending, which tells release not
	 * to free the player. In that case the streamed file's name stays reserved with
	 * ProxyUrlManager. stopped is set either way, so onPrepared will not start audio and
	 * onCompletion will not advance.
	 */
	public boolean stopPlayback() {
		boolean ret = true;

		paused = false;

		stopped = true;

		if (!preparing && !seeking) {
			if (mediaPlayer != null) {
				mediaPlayer.stop();

				seeking = false;
				preparing = false;
			}
		} else {
			if (!tempFilePath.isEmpty()) {
				ProxyUrlManager.getInstance().addReservedName(tempFilePath);
			}

			ret = false;
		}

		return (ret);
	}

	/**
	 * Switching to play-all re-queues every entry; null is stored as given, and getNextIndex then
	 * treats it like repeat-one.
	 */
	public void setPlayMode(RepeatMode mode) {
		if (mode != null) {
			if (RepeatMode.MODE_PLAYALL == mode) {
				// set the all playlist to unplayed status
				markPlayedFrom(0);
			}
		}

		playMode = mode;
	}

	public void setShuffle(boolean shuffle) {
		this.shuffle = shuffle;
	}

	/**
	 * clearTable also deletes the current user's rows through removeByName with the user id.
	 */
	public void clearPlaylist(boolean clearTable) {
		synchronized (currentItem) {
			playlist.clear();

			if (clearTable) {
				MediaPlayListDbManager.getInstance().removeByName(AppPrefs.getInstance().getUserId());
			}

			songInfoMap.clear();

			currentPath = "";

			failureCounts.clear();

			playedIds.clear();
		} // synchronized
	}

	public void clearCurrentPath() {
		currentPath = "";
	}

	/**
	 * Makes the entry at loc current after clamping loc into the list, for example 9 becomes 3 on
	 * a 4-song list and -2 becomes 0. Returns the index, or -1 when the record cannot be loaded.
	 * In sequential mode, moving to a different index re-queues it and the entries after it.
	 */
	public int selectSong(int loc) {
		int ret = -1;
		int oldPage = -1;

		synchronized (currentItem) {
			if (loc >= playlist.size()) {
				loc = playlist.size() - 1;
			}
			if (loc < 0) {
				loc = 0;
			}

			try {
				oldPage = currentIndex;

				currentIndex = loc;

				if (ResultCode.MRET_SUCCESS == MediaPlayListDbManager.getInstance().load(((Integer) playlist.get(loc)).intValue(), currentItem)) {
					synchronized (songInfo) {
						songInfo.reset();

						if (ResultCode.MRET_SUCCESS == songInfo.parse(currentItem.getPath()) && !songInfo.fileName.isEmpty()) {
							currentPath = ProxyUrlManager.toLocalPath(currentItem.getPath(), null);
						} else {
							currentPath = currentItem.getPath();
						}
					} // synchronized

					ret = loc;
				}
			} catch (Exception e) {
				// When loading throws, -1 is returned and the current path is cleared, so no
				// stale song plays, though currentIndex already points at loc.
				currentPath = "";
				ret = -1;
			}
		} // synchronized

		// markPlayedFrom is called after the lock is released; it takes the currentItem lock
		// itself.
		if (!shuffle) {
			if (ret >= 0) {
				if (oldPage != ret) {
					markPlayedFrom(ret);
				}
			}
		}

		return (ret);
	}

	/**
	 * Returns the playable path for loc without changing currentPath, in local form for remote
	 * entries. Returns null for an out-of-range position and an empty string when the record
	 * cannot be loaded, though currentItem is overwritten either way.
	 */
	public String getSongPath(int loc) {
		String ret = null;

		synchronized (currentItem) {
			if (loc >= 0 && loc < playlist.size()) {
				try {
					if (ResultCode.MRET_SUCCESS == MediaPlayListDbManager.getInstance().load(((Integer) playlist.get(loc)).intValue(), currentItem)) {
						synchronized (songInfo) {
							if (ResultCode.MRET_SUCCESS == songInfo.parse(currentItem.getPath()) && !songInfo.fileName.isEmpty()) {
								return (ProxyUrlManager.toLocalPath(currentItem.getPath(), null));
							}
						} // synchronized

						return (currentItem.getPath());
					}
				} catch (Exception e) {
					// do nothing
				}

				ret = "";
			}
		} // synchronized

		return (ret);
	} // getSongPath

	public String getCurrentSongKey() {
		return (TextUtil.nonNullOrDefault(currentPath, "", false));
	}

	// **********************************************************************************
	// loadSettings / saveSettings
	// **********************************************************************************
	public boolean loadSettings() {
		// Reads play mode, shuffle and current index from the MUSICCONF preferences. A missing or
		// unrecognised mode falls back to MODE_PLAYALL, missing shuffle means off, and a negative
		// index becomes 0. Returns false and changes nothing without a context.
		boolean ret = false;

		if (context != null) {
			prefsLoaded = true;

			SharedPreferences prefs = context.getSharedPreferences("MUSICCONF", Context.MODE_PRIVATE);

			// load playmode
			String mode = prefs.getString("PLAYMODE", "");

			// Matching ignores case and uses RepeatMode.toString(), the same form saveSettings
			// writes.
			if (mode.compareToIgnoreCase(RepeatMode.MODE_REPEATONE.toString()) == 0) {
				playMode = RepeatMode.MODE_REPEATONE;
			} else if (mode.compareToIgnoreCase(RepeatMode.MODE_REPEATALL.toString()) == 0) {
				playMode = RepeatMode.MODE_REPEATALL;
			} else if (mode.compareToIgnoreCase(RepeatMode.MODE_PLAYALL.toString()) == 0) {
				playMode = RepeatMode.MODE_PLAYALL;
			} else {
				playMode = RepeatMode.MODE_PLAYALL;
			}

			// load shuffle
			String sh = prefs.getString("SHUFFLE", "N");

			currentIndex = prefs.getInt("CURPLAYIDX", 0);

			if (currentIndex < 0) {
				currentIndex = 0;
			}

			shuffle = (sh.compareToIgnoreCase("Y") == 0);

			ret = true;
		}

		return (ret);
	}

	public boolean saveSettings() {
		// save to preferences file
		SharedPreferences.Editor editor = context.getSharedPreferences("MUSICCONF", Context.MODE_PRIVATE).edit();

		// A null play mode leaves the stored PLAYMODE untouched, so loadSettings later reads the
		// previous value.
		if (playMode != null) {
			editor.putString("PLAYMODE", playMode.toString());
		}

		editor.putString("SHUFFLE", (shuffle ? "Y" : "N"));
		editor.putInt("CURPLAYIDX", currentIndex);

		// commit writes synchronously and reports whether the write succeeded.
		return (editor.commit());
	}

	public RepeatMode getPlayMode() {
		return (playMode);
	}

	public boolean isShuffle() {
		return (shuffle);
	}

	/**
	 * Used by release when the player cannot be stopped: callbacks are redirected to idleListener
	 * so this object stops reacting, and the reference is dropped. It locks on this like
	 * initPlayer, so the two cannot interleave.
	 */
	protected void detachListeners() {
		synchronized (this) {
			if (mediaPlayer != null) {
				mediaPlayer.setOnSeekCompleteListener(idleListener);
				mediaPlayer.setOnCompletionListener(idleListener);
				mediaPlayer.setOnPreparedListener(idleListener);
				mediaPlayer.setOnErrorListener(idleListener);

				mediaPlayer = null;
			}
		}
	}

	/**
	 * Stores the context and, if no player exists, creates one with a partial wake lock on the
	 * music stream. It registers this object for the player's callbacks, attaches an equalizer and
	 * bass boost to its audio session and applies saved effect settings. It also clears preparing
	 * and seeking and registers media buttons once. Audio focus is requested only when no audio
	 * manager is held, that is on first use or after release.
	 */
	protected void initPlayer(Context ctxt) {
		synchronized (this) {
			// save context
			context = ctxt;

			// init mediaplayer
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();

				mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnSeekCompleteListener(this);

				// init equalizer/bassbooster
				try {
					// Priority 0 is used for both effects; if creation fails the field stays null
					// and applyEqualizerSettings skips that effect.
					equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
				} catch (Exception e) {
					// do nothing
				}

				try {
					bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
				} catch (Exception e) {
					// do nothing
				}

				applyEqualizerSettings();
			}

			preparing = false;

			seeking = false;

			// request audio focus
			if (audioManager == null && ctxt != null) {
				audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

				if (audioManager != null) {
					int ret = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

					if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == ret) {
						audioFocusGranted = true;
					} else {
						audioFocusGranted = false;
					}
				}
			}

			// register media button
			if (mediaButtonReceiver == null && ctxt != null) {
				// init media button receiver for our app
				mediaButtonReceiver = new SFLMediaButtonIntentReceiver();

				mediaButtonReceiver.registerDefault(ctxt);
			}
		}
	}

	/**
	 * Applies EQUALIZERCONF preferences to the effects: BANDLEVELS as a comma list, CURPRESET,
	 * ENABLED and BBSTRENGTH. Returns false only when there is no context; errors for either
	 * effect are printed and the other effect is still applied.
	 */
	public boolean applyEqualizerSettings() {
		boolean ret = true;

		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences("EQUALIZERCONF", Context.MODE_PRIVATE);

			if (equalizer != null) {
				try {
					Equalizer.Settings equalizerSettings = equalizer.getProperties();

					String bandLevels = prefs.getString("BANDLEVELS", "");

					// Example: "300,-1500,,abc" sets band 0 to 300, sets band 1 to -1500 or the
					// device minimum if that is higher, skips band 2, and leaves band 3 unchanged
					// after its parse fails. An empty preference yields one empty item, which is
					// skipped.
					String[] levels = bandLevels.split(",");

					short[] levelRange = equalizer.getBandLevelRange();

					if (levelRange != null && levelRange.length >= 2) {
						// bandLevelRange[0] is the min, [1] is the max
						short minLevel = levelRange[0];
						short maxLevel = levelRange[1];

						if (equalizerSettings == null) {
							equalizerSettings = new Equalizer.Settings();
						}

						if (levels != null) {
							if (equalizerSettings.bandLevels == null) {
								// A missing array is sized to the device's band count; extra
								// stored values beyond that count are ignored by the loop bound.
								equalizerSettings.bandLevels = new short[equalizer.getNumberOfBands()];
							}

							for (int i = 0; i < levels.length && i < equalizerSettings.bandLevels.length; i++) {
								if (levels[i] == null || levels[i].isEmpty()) {
									continue; // skip empty level settings
								}

								try {
									short lv = (short) Integer.parseInt(levels[i].trim());

									// min|max check
									if (lv < minLevel) {
										lv = minLevel;
									}

									if (lv > maxLevel) {
										lv = maxLevel;
									}

									// assign band level set by the user
									equalizerSettings.bandLevels[i] = lv;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}

					// assign preset number
					short maxPreset = equalizer.getNumberOfPresets();

					short newPreset = (short) prefs.getInt("CURPRESET", 0);

					// Example: with 5 presets a stored 9 becomes 4 and a stored -3 becomes -1;
					// with no presets any value becomes -1.
					if (newPreset >= maxPreset) {
						newPreset = (short) (maxPreset - 1);
					}

					if (newPreset < -1) {
						newPreset = -1;
					}

					// assign new settings
					equalizerSettings.curPreset = newPreset;

					equalizer.setProperties(equalizerSettings);

					equalizer.setEnabled(prefs.getBoolean("ENABLED", false));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (bassBoost != null) {
				try {
					BassBoost.Settings bassBoosterSettings = bassBoost.getProperties();

					if (bassBoosterSettings == null) {
						bassBoosterSettings = new BassBoost.Settings();
					}

					// Strength is clamped to BassBoost's 0–1000 range, so a stored 1500 becomes
					// 1000, and the effect is enabled only for a strength above 0.
					short st = (short) prefs.getInt("BBSTRENGTH", 0);

					if (st > 1000) {
						st = 1000;
					}

					if (st < 0) {
						st = 0;
					}

					bassBoosterSettings.strength = st;

					if (bassBoosterSettings.strength > 0) {
						bassBoost.setEnabled(true);
					} else {
						bassBoost.setEnabled(false);
					}

					bassBoost.setProperties(bassBoosterSettings);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			ret = false;
		}

		return (ret);
	}

	/**
	 * Creates and acquires a partial wake lock only if none is held, so repeated calls hold just
	 * one. onCompletion wraps its work in this call and releaseWakeLock.
	 */
	void acquireWakeLock(Context ctxt) {
		if (ctxt != null) {
			synchronized (wakeLockMonitor) {
				try {
					if (wakeLock == null) {
						PowerManager pm = (PowerManager) ctxt.getSystemService(Context.POWER_SERVICE);

						if (pm != null) {
							wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SFLMusicPlayerWakeLock");

							if (wakeLock != null) {
								// Without reference counting, a single release drops the lock
								// however many times acquire ran.
								wakeLock.setReferenceCounted(false);

								wakeLock.acquire();
							}
						}
					}
				} catch (Exception e) {
					// do nothing
				}
			}
		}
	}

	/**
	 * Clearing the field lets the next acquireWakeLock create a fresh lock.
	 */
	void releaseWakeLock() {
		synchronized (wakeLockMonitor) {
			try {
				if (wakeLock != null) {
					wakeLock.release();

					wakeLock = null;
				}
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	// show the notification view, replacing a shown one
	public void updateNotification(final Bitmap bitmap, final String title) {
		// Does nothing before initPlayer has stored a context.
		if (context != null) {
			if (notiReceiver.isRegistered()) {
				notiReceiver.hideNotification(context);
			}

			notiReceiver.showNotification(context, bitmap, title);
		}
	}

	/**
	 * Only updates a notification already shown; it never creates one.
	 */
	public void updateNotificationWithFlag(final Bitmap bitmap, final String title, Boolean playFlag) {
		if (context != null) {
			if (notiReceiver.isRegistered()) {
				notiReceiver.updateNotification(context, bitmap, title, playFlag);
			}
		}
	}

	/**
	 * Only hides a registered notification; showing it again is left to updateNotification or
	 * onPrepared.
	 */
	public void refreshNotification() {
		if (context != null) {
			if (notiReceiver.isRegistered()) {
				notiReceiver.hideNotification(context);
			}
		}
	}

	// **********************************************************************************
	// handleFocusChange
	//
	// Pauses playback when audio focus is lost and resumes it on regaining
	// focus if it was playing before. Ducking requests are ignored.
	// **********************************************************************************
	public void handleFocusChange(int focusChange) {
		if (AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK != focusChange) {
			if (AudioManager.AUDIOFOCUS_GAIN == focusChange) {
				if (resumeAfterFocus) {
					resumePlayback();
				}

				resumeAfterFocus = false;

				focusLost = false;
			} else {
				// focus lost, pause current session
				focusLost = true;

				// Every value other than AUDIOFOCUS_GAIN and AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
				// including AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, lands here. resumeAfterFocus
				// remembers whether audio was running, so a later gain resumes only a song this
				// loss paused.
				if (isPlaying()) {
					resumeAfterFocus = true;
				} else {
					resumeAfterFocus = false;
				}

				pausePlayback();
			}
		}
	}

	/**
	 * Besides pausing and resuming, only a permanent loss unregisters media buttons and a gain
	 * restores them; transient losses keep the receiver registered.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		// handle the audio focus change and disable pause resume if required
		{
			handleFocusChange(focusChange);

			// setup the media button based on focus changes
			if (AudioManager.AUDIOFOCUS_GAIN == focusChange) {
				if (mediaButtonReceiver != null) {
					mediaButtonReceiver.resumeRegistration();
				}
			} else if (AudioManager.AUDIOFOCUS_LOSS == focusChange) {
				if (mediaButtonReceiver != null) {
					mediaButtonReceiver.saveContextAndUnregister();
				}
			}
		}
	}

	/**
	 * The wake lock is held while the next song is chosen and its prepare started, then released
	 * in the finally block. playerListener.play() is notified before getNextIndex runs, and
	 * nothing is started when the user has stopped playback.
	 */
	@Override
	public void onCompletion(android.media.MediaPlayer mp) {
		acquireWakeLock(context);

		try {
			// if we're not active, disregard the request
			if (!active) {
				return;
			}

			preparing = false;

			if (!tempFilePath.isEmpty()) {
				ProxyUrlManager.getInstance().removeReservedName(tempFilePath);
			}

			if (playerListener != null) {
				playerListener.play();
			}

			// get next song and trigger it
			if (getNextIndex() >= 0 && !stopped) {
				startPlayback();
			}
		} finally {
			releaseWakeLock();
		}
	}

	/**
	 * While active, clears the pending flags, counts one failure against the song's server, or
	 * against "" for a local file, asks playerListener.setRange for the return value and resets
	 * the player. No count is kept when currentPath is empty. When inactive the error is reported
	 * as handled.
	 */
	@Override
	public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
		boolean ret = false;

		if (active) {

			preparing = false;

			seeking = false;

			if (!tempFilePath.isEmpty()) {
				ProxyUrlManager.getInstance().removeReservedName(tempFilePath);
			}

			String clientId;

			synchronized (songInfo) {
				// parse songInfo information
				songInfo.reset();

				if (ResultCode.MRET_SUCCESS == songInfo.parse(currentPath) && !songInfo.fileName.isEmpty()) {
					clientId = songInfo.ptpServer;
				} else if (currentPath != null && !currentPath.isEmpty()) {
					// file or no parsing
					clientId = "";
				} else {
					clientId = null;
				}
			} // synchronized

			// update failure counts
			synchronized (failureCounts) {
				if (clientId != null) {
					// Example: the first error for a server stores 1 and the third stores 3, past
					// the limit of 2 used when choosing songs.
					Integer fc = (Integer) failureCounts.get(clientId);

					if (fc == null) {
						failureCounts.put(clientId, 1);
					} else {
						failureCounts.put(clientId, fc.intValue() + 1);
					}
				}
			}

			// invoke listener for error
			if (playerListener != null) {
				ret = playerListener.setRange(what, extra);
			} else {
				ret = false;
			}

			pendingReset = true;

			// reset returns the player to idle so the next startPlayback can set a new data
			// source.
			mp.reset();
		} else {
			// handled the error here
			ret = true;
		}

		return (ret);
	}

	/**
	 * Once prepared, clears preparing, refreshes the notification with album art, clears the
	 * server's failure count and notifies playerListener.pause(). It then starts audio unless
	 * stopped, or keeps it paused during a phone call after a focus loss.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// if we're not active, disregard the request
		if (!active) {
			return;
		}

		preparing = false;

		if (!tempFilePath.isEmpty()) {
			ProxyUrlManager.getInstance().removeReservedName(tempFilePath);
		}

		String clientId;
		String filePath = "";
		String filePathForId3 = "";
		String songPath;

		AppPrefs.getInstance().getUserId();

		synchronized (songInfo) {
			songPath = currentPath;

			if (songPath != null) {
				// set filename to the path (or url)
				filePathForId3 = songPath;
				filePath = songPath;
			}

			songInfo.reset();

			if (ResultCode.MRET_SUCCESS == songInfo.parse(currentPath) && !songInfo.fileName.isEmpty()) {
				clientId = songInfo.ptpServer;
				filePath = songInfo.filePath;
				filePathForId3 = songInfo.fileId;
			} else {
				// file or no parsing
				clientId = "";
			}
		} // synchronized

		// update the notification view
		if (notiReceiver != null && notiReceiver.isRegistered() && context != null) {
			byte[] jacket = null;

			try {
				// Album art is looked up in the Media cache folder, then ALBUMJACKET, then from
				// the file itself: a thumbnail for local files, or the ID3 tag of the cached
				// download for remote ones. One cache object serves several folders, so its
				// location is switched before each load or save.
				if (albumArtCache == null) {
					albumArtCache = new ThumbnailCache(context.getCacheDir(), "Media");
				} else {
					albumArtCache.setLocation(context.getCacheDir(), "Media");
				}

				jacket = albumArtCache.load(clientId, filePath, "");

				if (jacket == null || jacket.length == 0) {
					albumArtCache.setLocation(context.getCacheDir(), "ALBUMJACKET");

					jacket = albumArtCache.load(clientId, filePath, "");
				}

				if (jacket == null || jacket.length == 0) {
					if (clientId.isEmpty()) {
						// local file, use media extractor
						jacket = MediaUtils.getMediaThumbnailBytes(context, filePath, true);
					} else {
						// if found from id3 tag, then we shall cache it for next time round
						String fullPathForId3 = filePathForId3 != null && !filePathForId3.isEmpty()
								? ProxyUrlManager.getInstance().resolveFile(filePathForId3 + ".id3").getAbsolutePath() : songPath;

						// remote file, use downloaded file in cache
						Mp3File file = new Mp3File(fullPathForId3);

						if (file.hasId3v2Tag()) {
							ID3v2 frame = file.getId3v2Tag();

							if (frame != null) {
								// acquire the jacket
								jacket = frame.getAlbumImage();

								// Art found in the tag is saved to ALBUMJACKET, and any lyrics to
								// SONGLYRICS, so later plays hit the cache.
								if (jacket != null && jacket.length > 0) {
									// save for next use
									albumArtCache.setLocation(context.getCacheDir(), "ALBUMJACKET");

									albumArtCache.save(clientId, filePath, "", jacket, false);

									// check if the lyrics is present
									String lyrics = frame.getLyrics();

									if (lyrics != null && !lyrics.isEmpty()) {
										albumArtCache.setLocation(context.getCacheDir(), "SONGLYRICS");

										albumArtCache.save(clientId, filePath, "", lyrics.getBytes(), false);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}

			// always define this
			Bitmap bitmap = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Two-pass decode: the first pass reads only bounds, and the sample size shrinks the
			// image toward 72 pixels. For 600x500, max(500/72, 600/72) = max(6, 8) = 8 gives about
			// 75x62.
			options.inJustDecodeBounds = true;
			BitmapFactory.Options cacheOptions = new BitmapFactory.Options();

			if (jacket != null && jacket.length > 0) {
				try {
					BitmapFactory.decodeByteArray(jacket, 0, jacket.length, options);

					if (options.outWidth > 72 && options.outHeight > 72) {
						cacheOptions.inSampleSize = Math.max(options.outHeight / 72, options.outWidth / 72);
					} else {
						cacheOptions.inSampleSize = 1;
					}

					bitmap = BitmapFactory.decodeByteArray(jacket, 0, jacket.length, cacheOptions);
				} catch (Exception e) {
					bitmap = null;

					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					bitmap = null;

					e.printStackTrace();
				}
			}

			// if no album art, load from resource
			if (bitmap == null) {
				try {
					Resources res = context.getResources();

					// options still has inJustDecodeBounds set, so the default drawable is
					// measured the same way before its scaled decode.
					BitmapFactory.decodeResource(res, R.drawable.music_album_defult, options);

					if (options.outWidth > 72 && options.outHeight > 72) {
						cacheOptions.inSampleSize = Math.max(options.outHeight / 72, options.outWidth / 72);
					} else {
						cacheOptions.inSampleSize = 1;
					}

					bitmap = BitmapFactory.decodeResource(res, R.drawable.music_album_defult, cacheOptions);
				} catch (Exception e) {
					bitmap = null;

					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					bitmap = null;

					e.printStackTrace();
				}
			}

			// The title shown is the base name of filePath, and the play flag is passed as true.
			notiReceiver.updateNotification(context, bitmap, TextUtil.baseName(filePath), true);
		}

		// clear fail counts if we've successfully streamed out the file
		synchronized (failureCounts) {
			// A successful prepare clears the count for the server, or for "" when the song is
			// local.
			if (clientId != null) {
				failureCounts.remove(clientId);
			}
		}

		if (playerListener != null) {
			playerListener.pause();
		}

		// indicate pending reset operation
		pendingReset = false;

		// check if the phone is ringing
		TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// Any non-idle call state after a focus loss keeps the song paused with resumeAfterFocus
		// set, so handleFocusChange starts it when focus returns.
		if (focusLost && phoneMgr.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			// raise the flag indicating we want to continue playback
			// when audio focus regained
			resumeAfterFocus = true;

			mediaPlayer.pause();
		} else if (!stopped) {
			// When stopPlayback ran during the prepare, the player is left prepared but silent.
			mediaPlayer.start();

			// clear the resume flag
			resumeAfterFocus = false;
		}
	}

	/**
	 * Unlike the other callbacks this runs without checking active: it clears seeking, clears the
	 * song's failure count and notifies playerListener.release().
	 */
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		seeking = false;

		if (!tempFilePath.isEmpty()) {
			ProxyUrlManager.getInstance().removeReservedName(tempFilePath);
		}

		String clientId = null;

		synchronized (songInfo) {
			songInfo.reset();

			// determine if this id failed
			if (ResultCode.MRET_SUCCESS == songInfo.parse(currentPath) && !songInfo.fileName.isEmpty()) {
				clientId = songInfo.ptpServer;
			} else if (currentPath != null && !currentPath.isEmpty()) {
				// file or no parsing
				clientId = "";
			}
		}

		synchronized (failureCounts) {
			// remove from fail list on successful play
			if (clientId != null) {
				failureCounts.remove(clientId);
			}
		}

		if (playerListener != null) {
			playerListener.release();
		}

		// indicate pending reset operation
		pendingReset = false;
	}

	// data
	MediaPlayer mediaPlayer = null;
	Equalizer equalizer = null;
	BassBoost bassBoost = null;
	/**
	 * Path of the song startPlayback will prepare; remote entries are held in toLocalPath form,
	 * and an empty value means nothing is selected.
	 */
	String currentPath = "";
	/**
	 * fileId of the last streamed remote song, reserved and unreserved with ProxyUrlManager around
	 * prepares and seeks.
	 */
	String tempFilePath = "";
	/**
	 * Shared parser; every user locks it, resets it, parses and reads its fields inside one block.
	 */
	FileRequestInfo songInfo = new FileRequestInfo();
	PlaybackControl playerListener = null;
	/**
	 * Integer database ids in play order, mostly accessed under the currentItem lock.
	 */
	Vector playlist = new Vector();
	/**
	 * Maps an id to a StringHolder of server, token and path, filled by addSong.
	 */
	Hashtable songInfoMap = new Hashtable();
	/**
	 * Maps a server id, or "" for local files, to its error count; servers above 2 are skipped
	 * when choosing songs.
	 */
	Hashtable failureCounts = new Hashtable();
	/**
	 * Scratch record the database load writes into; it also serves as the lock for playlist,
	 * currentIndex and playedIds work.
	 */
	PageInfo currentItem = MediaPlayListDbManager.getInstance().createInfo();
	ReleasingPlayerListener idleListener = new ReleasingPlayerListener();
	int currentIndex = 0;
	boolean pendingReset = false;
	boolean stopped = false;
	boolean preparing = false;
	boolean seeking = false;
	boolean paused = false;
	Context context = null;
	private boolean resumeAfterFocus = false;
	private boolean focusLost = false;
	/**
	 * Set by the first accepted prepare; until then the prepared, completion and error callbacks
	 * return early.
	 */
	private boolean active = false;
	private RepeatMode playMode = RepeatMode.MODE_PLAYALL;
	private boolean shuffle = false;
	/**
	 * Ids still due to play in shuffle and play-all; startPlayback removes the one it starts and
	 * markPlayedFrom refills it.
	 */
	private Set playedIds = Collections.synchronizedSet(new HashSet());
	private ThumbnailCache albumArtCache = null;
	private SFLMusicPlayerNotiViewEventReceiver notiReceiver = new SFLMusicPlayerNotiViewEventReceiver();
	private boolean prefsLoaded = false;
	OrderComparator pendingTask = new OrderComparator(null);
	PowerManager.WakeLock wakeLock = null;
	/**
	 * Guards creation and release of wakeLock across the callback thread and other callers.
	 */
	Object wakeLockMonitor = new Object();
	private AudioManager audioManager = null;
	private SFLMediaButtonIntentReceiver mediaButtonReceiver = null;
	/**
	 * Tracks whether focus is held so startPlayback knows to abandon and request it again.
	 */
	private boolean audioFocusGranted = false;
	boolean threadStarted = false;
}
