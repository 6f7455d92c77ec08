/*
 * Media playback bar with play/pause, rewind, fast forward, previous/next, info, repeat and
 * shuffle buttons, a seek bar and time labels, all acting on a MediaControl. bindViews finds the
 * controls by id, either among this view's own children after XML inflation or in the layout that
 * setAnchorView inflates. show attaches the bar to a FrameLayout anchor or makes the root visible,
 * refreshes progress and icons, and posts SHOW_PROGRESS and a delayed FADE_OUT to a
 * ControllerHandler; hide removes or hides the bar and cancels the progress message. Touches,
 * trackball events and most keys call show(3000), which pushes the fade back. Progress is kept in
 * per-mille of the duration on a bar whose max is 1000.
 */
package net.zenvalin.android.client.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

import net.zenvalin.android.clnt.R;

public class SFLBaseMediaController extends FrameLayout {

	/**
	 * Null until setMediaPlayer; most methods do nothing, or return 0, while it is null.
	 */
	MediaControl mediaPlayer;
	private Context context;
	private ViewGroup anchorView;
	/**
	 * Root of the bound controls: the inflated layout, or this view after XML inflation. While
	 * null, updatePlayPauseIcon does nothing and setPrevNextListeners does not reveal the buttons.
	 */
	private View rootView;

	private View.OnClickListener nextListener, prevListener;
	/**
	 * Shared buffer behind timeFormatter; formatTime empties it before every format.
	 */
	StringBuilder timeBuilder;
	Formatter timeFormatter;
	ImageButton shuffleButton;
	ImageButton repeatButton;
	/**
	 * Set by show and cleared by hide; while true, show skips attaching the bar again.
	 */
	boolean shown;
	TextView currentTimeView;
	private ProgressBar progressBar;
	private ImageButton pauseButton;
	private ImageButton fastForwardButton;
	private ImageButton rewindButton;
	ImageButton infoButton;
	private ImageButton nextButton;
	private ImageButton prevButton;
	private boolean initialized;
	private TextView durationView;

	/**
	 * While true, updateProgress leaves the bar and labels alone, so a drag in progress is not
	 * overwritten.
	 */
	boolean dragging;

	private boolean useFastForward = true;
	private boolean useInfo = true;
	private boolean usePlayMode = true;
	private boolean useShuffle = true;
	/**
	 * While false, bindViews hides next and previous; setPrevNextListeners sets it and never
	 * clears it.
	 */
	private boolean hasPrevNext = false;

	Handler handler = new ControllerHandler(this);

	public SFLBaseMediaController(Context context) {
		// This path binds no views; the controls exist only after setAnchorView inflates them.
		this(context, true, true, true, true);

		Log.i("SFLMediaController", "SFLMediaController");
	}

	public SFLBaseMediaController(Context context, AttributeSet attrs) {
		// When built from XML, bindViews runs here before the children are added, so its lookups
		// can come back null; onFinishInflate binds again once the children exist.
		super(context, attrs);
		rootView = null;
		this.context = context;
		useFastForward = true;
		initialized = true;
		bindViews(this);
		Log.i("SFLMediaController", "SFLMediaController");
	}

	public SFLBaseMediaController(Context context, boolean useFastForward, boolean useInfo, boolean usePlayMode,
			boolean useShuffle) {
		super(context);

		this.context = context;
		this.useFastForward = useFastForward;
		this.useInfo = useInfo;
		this.usePlayMode = usePlayMode;
		this.useShuffle = useShuffle;

		Log.i("SFLMediaController", "SFLMediaController");
	}

	/**
	 * Every lookup is null-checked, so a layout without some control still works; each call
	 * replaces the fields and creates a new builder and formatter.
	 */
	private void bindViews(View v) {
		pauseButton = (ImageButton) v.findViewById(R.id.sflmediacontoller_pause);
		if (pauseButton != null) {
			pauseButton.requestFocus();
			pauseButton.setOnClickListener(pauseListener);
		}

		fastForwardButton = (ImageButton) v.findViewById(R.id.sflmediacontoller_ffwd);
		if (fastForwardButton != null) {
			fastForwardButton.setOnClickListener(fastForwardListener);
			fastForwardButton.setVisibility(useFastForward ? View.VISIBLE : View.GONE);
		}

		rewindButton = (ImageButton) v.findViewById(R.id.sflmediacontoller_rew);
		if (rewindButton != null) {
			rewindButton.setOnClickListener(rewindListener);
			rewindButton.setVisibility(useFastForward ? View.VISIBLE : View.GONE);
		}

		nextButton = (ImageButton) v.findViewById(R.id.sflmediacontoller_next);
		if (nextButton != null && !hasPrevNext) {
			nextButton.setVisibility(View.GONE);
		}

		prevButton = (ImageButton) v.findViewById(R.id.sflmediacontoller_prev);
		if (prevButton != null && !hasPrevNext) {
			prevButton.setVisibility(View.GONE);
		}

		infoButton = (ImageButton) v.findViewById(R.id.sflmediacontoller_info);
		if (infoButton != null) {
			infoButton.setOnClickListener(infoListener);
			infoButton.setVisibility(useInfo ? View.VISIBLE : View.GONE);
		}

		repeatButton = (ImageButton) v.findViewById(R.id.sflmediacontoller_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(repeatListener);
			repeatButton.setVisibility(usePlayMode ? View.VISIBLE : View.GONE);
		}

		shuffleButton = (ImageButton) v.findViewById(R.id.sflmediacontoller_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(shuffleListener);
			shuffleButton.setVisibility(useShuffle ? View.VISIBLE : View.GONE);
		}

		progressBar = (ProgressBar) v.findViewById(R.id.sflmediacontroller_progress);
		if (progressBar != null) {
			if (progressBar instanceof SeekBar) {
				SeekBar seeker = (SeekBar) progressBar;
				seeker.setOnSeekBarChangeListener(progressListener);
			}
			// A max of 1000 makes progress per-mille: updateProgress and setProgress both use that
			// scale.
			progressBar.setMax(1000);
		}

		durationView = (TextView) v.findViewById(R.id.sflmediacontroller_time);
		currentTimeView = (TextView) v.findViewById(R.id.sflmediacontroller_time_current);
		timeBuilder = new StringBuilder();
		timeFormatter = new Formatter(timeBuilder, Locale.getDefault());

		updateNavButtons();
	}

	/**
	 * Example: 3725000 ms is 3725 s, which formats as "1:02:05"; 65000 ms has no hours and formats
	 * as "01:05".
	 */
	final String formatTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		timeBuilder.setLength(0);
		return hours > 0 ? timeFormatter.format("%d:%02d:%02d", Integer.valueOf(hours), Integer.valueOf(minutes),
				Integer.valueOf(seconds)).toString() : timeFormatter.format("%02d:%02d", Integer.valueOf(minutes),
				Integer.valueOf(seconds)).toString();
	}

	/**
	 * Only disables buttons; setEnabled turns them back on first and then calls this again.
	 */
	private void disableUnavailableButtons() {
		if (mediaPlayer != null) {
			try {
				if (pauseButton != null && !mediaPlayer.canPause()) {
					pauseButton.setEnabled(false);
				}
				if (rewindButton != null && !mediaPlayer.canSeekBackward()) {
					rewindButton.setEnabled(false);
				}
				if (fastForwardButton != null && !mediaPlayer.canSeekForward()) {
					fastForwardButton.setEnabled(false);
				}
			} catch (IncompatibleClassChangeError ex) {
				// Controls lacking these checks keep their buttons enabled.
			}
		}
	}

	/**
	 * Returns the position in ms, or 0 with no player or during a drag.
	 */
	public final int updateProgress() {
		if (mediaPlayer == null || dragging) {
			return 0;
		}
		int position = mediaPlayer.getCurrentPosition();
		int duration = mediaPlayer.getDuration();
		if (progressBar != null) {
			if (duration > 0) {
				// Uses long arithmetic because position times 1000 can pass the int range, e.g.
				// 3000000 ms gives 3e9; a duration of 0 or less leaves the primary progress
				// unchanged.
				long pos = 1000L * position / duration;
				progressBar.setProgress((int) pos);
			}
			int percent = mediaPlayer.getBufferPercentage();
			// Buffer percentage 0..100 is scaled to the 0..1000 range of the bar.
			progressBar.setSecondaryProgress(percent * 10);
		}
		if (durationView != null) {
			durationView.setText(formatTime(duration));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(formatTime(position));
		}

		return position;
	}

	final void togglePlayPause() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			} else {
				mediaPlayer.play();
			}
			// The player changes state first, so the icon shows the new state.
			updatePlayPauseIcon();
		}
	}

	private void updateNavButtons() {
		if (nextButton != null) {
			nextButton.setOnClickListener(nextListener);
			nextButton.setEnabled(nextListener != null);
		}

		if (prevButton != null) {
			prevButton.setOnClickListener(prevListener);
			prevButton.setEnabled(prevListener != null);
		}
	}

	protected View makeControllerView(ViewGroup parent) {
		// Passing a parent attaches the layout to it and returns the parent; setAnchorView passes
		// null, so the layout's own root comes back.
		rootView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.sflmediacontroller, parent);
		return rootView;
	}

	/*
	 * Remove the controller from the screen.
	 */
	public void hide() {
		try {
			// An anchored bar is removed from the anchor; an unanchored one is only set GONE.
			if (anchorView != null) {
				anchorView.removeView(this);
			} else if (rootView != null) {
				rootView.setVisibility(View.GONE);
			}
			handler.removeMessages(SHOW_PROGRESS);
		} catch (IllegalArgumentException ex) {
			Log.w("MediaController", "already removed");
		}
		shown = false;
	}

	/**
	 * Show the controller on screen. A fade-out message is scheduled after
	 * 'timeout' milliseconds.
	 * 
	 * @param timeout
	 *            The timeout in milliseconds. Use 0 to schedule no fade-out.
	 */
	public void show(int timeout) {
		if (!shown) {
			updateProgress();
			if (pauseButton != null) {
				pauseButton.requestFocus();
			}
			disableUnavailableButtons();

			// Only a FrameLayout anchor gets the bar added, at full width and docked at the
			// bottom; with no anchor the existing root is made visible instead.
			if (anchorView != null && anchorView instanceof FrameLayout) {
				FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

				anchorView.addView(this, tlp);
			} else if (anchorView == null && rootView != null) {
				rootView.setVisibility(View.VISIBLE);
			}
			shown = true;
		}
		updateIcons();

		// Request a progress update.
		handler.sendEmptyMessage(SHOW_PROGRESS);

		Message msg = handler.obtainMessage(FADE_OUT);
		// A nonzero timeout replaces any pending fade-out; with 0, a fade-out scheduled earlier
		// stays pending.
		if (timeout != 0) {
			handler.removeMessages(FADE_OUT);
			handler.sendMessageDelayed(msg, timeout);
		}
	}

	public void setPrevNextListeners(View.OnClickListener next, View.OnClickListener prev) {
		nextListener = next;
		prevListener = prev;
		hasPrevNext = true;

		// Without a root the buttons are not bound yet; the next bindViews applies these
		// listeners, because hasPrevNext is now true.
		if (rootView != null) {
			updateNavButtons();

			if (nextButton != null) {
				nextButton.setVisibility(View.VISIBLE);
			}
			if (prevButton != null) {
				prevButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Does nothing without a player; requires the info, repeat and shuffle buttons. A null repeat mode shows the
	 * same icon as MODE_REPEATONE.
	 */
	public void updateIcons() {
		updatePlayPauseIcon();
		if (mediaPlayer == null) {
			return;
		}
		if (mediaPlayer.isPlaylistShown()) {
			infoButton.setBackgroundResource(R.drawable.music_ctl_playlist_btn);
		} else {
			infoButton.setBackgroundResource(R.drawable.music_ctl_albumart_btn);
		}

		RepeatMode repeatMode = mediaPlayer.getRepeatMode();
		// A null mode and any mode not matched below get the repeat-one icon.
		if (repeatMode == null) {
			repeatButton.setBackgroundResource(R.drawable.music_ctl_onerepeat_btn);
		} else if (RepeatMode.MODE_REPEATONE == repeatMode) {
			repeatButton.setBackgroundResource(R.drawable.music_ctl_onerepeat_btn);
		} else if (RepeatMode.MODE_PLAYALL == repeatMode) {
			repeatButton.setBackgroundResource(R.drawable.music_ctl_autoplay_btn);
		} else if (RepeatMode.MODE_REPEATALL == repeatMode) {
			repeatButton.setBackgroundResource(R.drawable.music_ctl_repeat_btn);
		} else {
			repeatButton.setBackgroundResource(R.drawable.music_ctl_onerepeat_btn);
		}

		if (mediaPlayer.isShuffle()) {
			shuffleButton.setBackgroundResource(R.drawable.music_ctl_shuffle_btn);
		} else {
			shuffleButton.setBackgroundResource(R.drawable.music_ctl_noshuffle_btn);
		}
	}

	public void updatePlayPauseIcon() {
		if (rootView != null && pauseButton != null && mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				pauseButton.setBackgroundResource(R.drawable.music_ctl_pause_btn);
			} else {
				pauseButton.setBackgroundResource(R.drawable.music_ctl_play_btn);
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// With no player, every key is consumed, volume keys included.
		if (mediaPlayer == null) {
			return true;
		}

		int keyCode = event.getKeyCode();
		// Only the first down event of a press acts; repeats and key-ups are consumed without
		// effect.
		final boolean uniqueDown = (event.getRepeatCount() == 0) && (event.getAction() == KeyEvent.ACTION_DOWN);
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
				|| keyCode == KeyEvent.KEYCODE_SPACE) {
			if (uniqueDown) {
				togglePlayPause();
				show(3000);
				if (pauseButton != null) {
					pauseButton.requestFocus();
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
			if (uniqueDown && !mediaPlayer.isPlaying()) {
				mediaPlayer.play();
				updatePlayPauseIcon();
				show(3000);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
			if (uniqueDown && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				updatePlayPauseIcon();
				show(3000);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			// Volume keys go on unchanged and do not restart the fade timer.
			return super.dispatchKeyEvent(event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			if (uniqueDown) {
				hide();
			}
			return true;
		}

		// Any other key restarts the fade timer and is dispatched normally.
		show(3000);
		return super.dispatchKeyEvent(event);
	}

	private View.OnClickListener pauseListener = new ShowClickListener(this);

	private View.OnClickListener infoListener = new PlaylistToggleListener(this);

	private View.OnClickListener repeatListener = new RepeatModeListener(this);

	private View.OnClickListener shuffleListener = new ShuffleListener(this);

	@Override
	public void onFinishInflate() {
		// Inflated from a layout, the buttons are this view's own children, there only by now: this
		// view is then the root that setPrevNextListeners, show and the play/pause icon act on.
		if (rootView == null) {
			rootView = this;
		}
		bindViews(rootView);
	}

	private SeekBar.OnSeekBarChangeListener progressListener = new SeekBarListener(this);

	private View.OnClickListener rewindListener = new RewindListener(this);

	private View.OnClickListener fastForwardListener = new ForwardListener(this);

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		show(3000);
		// Touches are consumed so that they do not reach views behind the bar.
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		show(3000);
		// Returns false, so the trackball event still goes on to other handlers.
		return false;
	}

	public void setAnchorView(ViewGroup view) {
		anchorView = view;

		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// Replaces any children with a freshly inflated layout and binds the controls in it; this
		// must run before show can attach the bar to the anchor.
		removeAllViews();
		View v = makeControllerView(null);
		bindViews(v);
		addView(v, frameParams);
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (pauseButton != null) {
			pauseButton.setEnabled(enabled);
		}
		if (fastForwardButton != null) {
			fastForwardButton.setEnabled(enabled);
		}
		if (rewindButton != null) {
			rewindButton.setEnabled(enabled);
		}
		if (nextButton != null) {
			// Next and previous stay disabled unless a listener was set for them.
			nextButton.setEnabled(enabled && nextListener != null);
		}
		if (prevButton != null) {
			prevButton.setEnabled(enabled && prevListener != null);
		}
		if (infoButton != null) {
			infoButton.setEnabled(enabled);
		}
		if (repeatButton != null) {
			repeatButton.setEnabled(enabled);
		}
		if (shuffleButton != null) {
			shuffleButton.setEnabled(enabled);
		}
		if (progressBar != null) {
			progressBar.setEnabled(enabled);
		}
		// Runs after enabling, so buttons the player cannot use are disabled again.
		disableUnavailableButtons();
		super.setEnabled(enabled);
	}

	public void setMediaPlayer(MediaControl media_player_control) {
		mediaPlayer = media_player_control;
		// Only the play/pause icon refreshes here; the other icons update on the next show.
		updatePlayPauseIcon();
	}

	/**
	 * Moves the player to pos (ms) and shows the new position.
	 */
	public void seekTo(int pos) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(pos);
			updateProgress();
		}
	}

	/**
	 * Sets the progress bar directly, in per-mille (0..1000).
	 */
	public void setProgress(int progress) {
		if (progressBar != null) {
			progressBar.setProgress(progress);
		}
	}

	public void setUseFastForward(boolean useFastForward) {
		this.useFastForward = useFastForward;
		if (fastForwardButton != null) {
			fastForwardButton.setVisibility(useFastForward ? View.VISIBLE : View.GONE);
		}
		if (rewindButton != null) {
			rewindButton.setVisibility(useFastForward ? View.VISIBLE : View.GONE);
		}
	}

	public void setUseInfo(boolean useInfo) {
		this.useInfo = useInfo;
		if (infoButton != null) {
			infoButton.setVisibility(useInfo ? View.VISIBLE : View.GONE);
		}
	}

	public void setUsePlayMode(boolean usePlayMode) {
		this.usePlayMode = usePlayMode;
		if (repeatButton != null) {
			repeatButton.setVisibility(usePlayMode ? View.VISIBLE : View.GONE);
		}
	}

	public void setUseShuffle(boolean useShuffle) {
		this.useShuffle = useShuffle;
		if (shuffleButton != null) {
			shuffleButton.setVisibility(useShuffle ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Message codes handled by the ControllerHandler; show posts both and hide removes
	 * SHOW_PROGRESS.
	 */
	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;

}
