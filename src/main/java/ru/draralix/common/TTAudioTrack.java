/*
 * Plays a downloaded song through MediaPlayer, driven from two directions. start() runs a worker
 * that polls the download stream, builds and prepares the player once the file is complete, and
 * then ticks once a second. The owner's requestPlay, requestPause, requestSeek and requestStop
 * record what is wanted and act on the player only when one exists. State and player change only
 * under the object's lock, while listener callbacks are queued on a single-thread notifier and run
 * outside that lock. preparePlayer replays the remembered wanted state and seek after prepare(),
 * and the notifier shuts once the state is Ended or Error.
 */
package ru.draralix.common;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays one song's audio file through MediaPlayer once its stream has the whole file. Play, pause,
 * seek and stop are requests: they take effect as soon as the player is ready. The listener hears
 * of every state change; the equalizer effects follow the player's audio session.
 */
public class TTAudioTrack {

	public enum AudioTrackState {
		Initial, Playing, Paused, Ended, Error;

		/**
		 * Ended and Error are final: request() ignores calls once the state is either one, and
		 * notifyListener shuts the notifier after telling of it.
		 */
		public boolean isTerminated() {
			return this == Ended || this == Error;
		}
	}

	public interface AudioTrackStateChangeListener {
		void onAudioTrackStateChange(TTAudioTrack audioTrack);
	}

	/** State and position (seconds) read together. */
	public static class AudioTrackFullState {
		public AudioTrackState state;
		public int seconds;
	}

	private final String songId;
	private final TTAudioFileStream audioFileStream;
	/**
	 * state is what the player is doing; wantedState is what the owner last asked for. They differ
	 * while the file downloads: requests then only set wantedState, which preparePlayer applies
	 * after prepare(). Ended in wantedState marks a stop request.
	 */
	private AudioTrackState state = AudioTrackState.Initial;
	private AudioTrackState wantedState;
	/**
	 * Seek target in seconds, with -1 meaning none was asked for. It is kept so a seek made before
	 * the player exists is applied after prepare(). For example, requestSeek(30) during the
	 * download becomes seekTo(30000).
	 */
	private int seekRequest = -1;
	private MediaPlayer player;
	private AudioTrackStateChangeListener listener;
	/**
	 * A single thread, so callbacks run in the order the changes were queued.
	 */
	private final ExecutorService notifier = Executors.newSingleThreadExecutor();
	private BassBoost bassBoost;
	private Virtualizer virtualizer;
	private PresetReverb reverb;
	private Equalizer equalizer;

	public TTAudioTrack(String songId, TTAudioFileStream audioFileStream, AudioTrackState initialState, int sdk) {
		this.songId = songId;
		this.audioFileStream = audioFileStream;
		// Only recorded here; state stays Initial until preparePlayer has a player to apply it to.
		this.wantedState = initialState;
	}

	public synchronized void setListener(AudioTrackStateChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Waits for the file in the background, starts the player on it, then tells the listener of
	 * the playing position each second until the track ends.
	 */
	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Polls every 200 ms until the download ends one way or another, or the owner
				// stops the track. An interrupt ends the thread without preparing.
				while (!audioFileStream.getState().isTerminated() && !isStopped()) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						return;
					}
				}
				// After a stop, requestStop has already set the state to Ended, so preparePlayer
				// returns without making a player.
				preparePlayer(audioFileStream);
				// While it plays, the listener hears the position move once a second.
				while (!isStopped() && !getState().isTerminated()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
					// Paused ticks send nothing, since the position does not move.
					if (getState() == AudioTrackState.Playing)
						notifyListener();
				}
			}
		}, "track " + songId).start();
	}

	/** Whether the owner asked for the stop; a track that played to its end was not stopped. */
	public synchronized boolean isStopped() {
		return wantedState == AudioTrackState.Ended;
	}

	/** Starts the player on the complete file, or fails the track with its stream. */
	private void preparePlayer(TTAudioFileStream stream) {
		// The lock covers building and preparing the player, so a request made meanwhile waits and
		// then finds the player ready.
		synchronized (this) {
			// Guards against a second call and against a track that is already stopped or failed.
			if (player != null || state.isTerminated())
				return;
			// The stream ended in a state other than Downloaded, so the track fails without ever
			// having a player.
			if (stream.getState() != TTAudioFileStream.DownloadState.Downloaded) {
				setState(AudioTrackState.Error);
			} else if (wantedState != AudioTrackState.Ended) {
				try {
					player = new MediaPlayer();
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.setDataSource(stream.getFile().getAbsolutePath());
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// Completion and errors arrive through the player's callbacks;
							// changeState takes the lock and then tells the listener.
							changeState(AudioTrackState.Ended);
						}
					});
					player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							changeState(AudioTrackState.Error);
							// Returning true marks the error as handled, so MediaPlayer does not
							// also call the completion listener.
							return true;
						}
					});
					// prepare() blocks on this worker thread while holding the lock.
					player.prepare();
					// Effects attach to the player's audio session, so they can only be made after
					// the player exists.
					applyKeptEffects();
					if (seekRequest >= 0)
						player.seekTo(seekRequest * 1000);
					// Applies the owner's last request. Anything other than Playing, including an
					// untouched Initial, leaves the track Paused.
					apply(wantedState);
				} catch (Exception e) {
					Utils.reportError(e, false);
					// Any failure while setting up the player is reported and fails the track; the
					// listener hears of it below.
					setState(AudioTrackState.Error);
				}
			}
		}
		// Runs after the lock is released and reports the outcome: Playing, Paused or Error.
		notifyListener();
	}

	public void requestPlay() {
		request(AudioTrackState.Playing);
	}

	public void requestPause() {
		request(AudioTrackState.Paused);
	}

	public void requestStop() {
		synchronized (this) {
			// Stopping happens once; a second call returns at once.
			if (wantedState == AudioTrackState.Ended)
				return;
			wantedState = AudioTrackState.Ended;
			if (player != null) {
				// Player and effects are released under the lock, so later calls find player null
				// and touch neither.
				player.release();
				player = null;
			}
			releaseEffects();
			// Set directly rather than through changeState, so no callback goes out. An Error
			// state is kept as it is.
			if (!state.isTerminated())
				state = AudioTrackState.Ended;
		}
		// The owner asked for the stop, so the listener isn't told: to it, Ended means the song
		// played to its end.
		notifier.shutdown();
	}

	/**
	 * Before the player exists the seek is only remembered; with a player it also moves the
	 * playback at once. The listener is not told.
	 */
	public synchronized void requestSeek(int seconds) {
		seekRequest = seconds;
		if (player != null)
			player.seekTo(seconds * 1000);
	}

	/** Only a request that changes the state is told to the listener, which itself makes requests. */
	private void request(AudioTrackState wanted) {
		synchronized (this) {
			// After an end or an error, requests change nothing, not even wantedState.
			if (state.isTerminated())
				return;
			wantedState = wanted;
			// Without a player the request is only recorded for preparePlayer to apply later.
			if (player == null || state == wanted)
				return;
			apply(wanted);
		}
		notifyListener();
	}

	/**
	 * Called under the lock with a non-null player. pause() is called only on a player that is
	 * playing, and the state becomes Paused either way.
	 */
	private void apply(AudioTrackState wanted) {
		if (wanted == AudioTrackState.Playing) {
			player.start();
			setState(AudioTrackState.Playing);
		} else {
			if (player.isPlaying())
				player.pause();
			setState(AudioTrackState.Paused);
		}
	}

	private void changeState(AudioTrackState newState) {
		synchronized (this) {
			setState(newState);
		}
		notifyListener();
	}

	/**
	 * Callers hold the lock; this method does not take it itself.
	 */
	private void setState(AudioTrackState newState) {
		state = newState;
	}

	/**
	 * The listener hears of changes on the track's own notifier thread, never on the thread that
	 * made a request: a caller may hold its own locks while it asks for play or pause.
	 */
	private void notifyListener() {
		final AudioTrackStateChangeListener l;
		synchronized (this) {
			l = listener;
		}
		// execute() on a shut executor throws, so calls made after a stop or an end are dropped.
		if (l != null && !notifier.isShutdown()) {
			notifier.execute(new Runnable() {
				@Override
				public void run() {
					l.onAudioTrackStateChange(TTAudioTrack.this);
				}
			});
		}
		// The callback for Ended or Error is queued before the shutdown, so it still runs; nothing
		// queued after it does.
		if (getState().isTerminated())
			notifier.shutdown();
	}

	public synchronized AudioTrackState getState() {
		return state;
	}

	/** The position in seconds: where the player is, or where it will start. */
	public synchronized int getPlayPosition() {
		// Converts the player's milliseconds to whole seconds: 95400 gives 95. After an end, the
		// position falls back to the last seek target.
		if (player != null && !state.isTerminated())
			return player.getCurrentPosition() / 1000;
		// A seekRequest of -1 (no seek) reports 0.
		return Math.max(seekRequest, 0);
	}

	/**
	 * Both values are read under one lock, so the state and the position belong together.
	 */
	public synchronized void getAudioTrackFullState(AudioTrackFullState fullState) {
		fullState.state = state;
		fullState.seconds = getPlayPosition();
	}

	public String getSongId() {
		return songId;
	}

	public TTAudioFileStream getAudioFileStream() {
		return audioFileStream;
	}

	public synchronized void eqUpdateBassBoost(boolean isEnabled, short strength) {
		// Before a player exists the call does nothing; applyKeptEffects attaches the kept
		// settings after prepare().
		if (player == null)
			return;
		if (bassBoost == null)
			bassBoost = new BassBoost(0, player.getAudioSessionId());
		bassBoost.setStrength(strength);
		bassBoost.setEnabled(isEnabled);
	}

	public synchronized void eqUpdateVirtualizer(boolean isEnabled, short strength) {
		if (player == null)
			return;
		if (virtualizer == null)
			virtualizer = new Virtualizer(0, player.getAudioSessionId());
		virtualizer.setStrength(strength);
		virtualizer.setEnabled(isEnabled);
	}

	public synchronized void eqUpdateReverberation(boolean isEnabled, short preset) {
		if (player == null)
			return;
		if (reverb == null)
			reverb = new PresetReverb(0, player.getAudioSessionId());
		reverb.setPreset(preset);
		reverb.setEnabled(isEnabled);
	}

	public synchronized void eqUpdatePresetEqualizer(boolean isEnabled, short preset) {
		if (player == null)
			return;
		if (equalizer == null)
			equalizer = new Equalizer(0, player.getAudioSessionId());
		// The device's presets come first; Custom and the user presets after them have the band
		// levels the equalizer screen keeps.
		if (preset >= 0 && preset < equalizer.getNumberOfPresets()) {
			equalizer.usePreset(preset);
		} else if (preset >= 0) {
			short[] levels = EqualizerSettings.getSharedInstance().getEqualizerPresetBandLevels(preset);
			// Band i gets levels[i].
			for (short band = 0; band < levels.length; band++)
				equalizer.setBandLevel(band, levels[band]);
		}
		// Enabling comes last, after the levels are set.
		equalizer.setEnabled(isEnabled);
	}

	/** A track that starts playing takes the effects the equalizer screen kept. */
	private void applyKeptEffects() {
		EqualizerSettings kept = EqualizerSettings.getSharedInstance();
		// Effects switched off in the kept settings are not created at all.
		if (kept.getBassBoostIsEnabled())
			eqUpdateBassBoost(true, kept.getBassBoostStrength());
		if (kept.getVirtualizerIsEnabled())
			eqUpdateVirtualizer(true, kept.getVirtualizerStrength());
		// The preset equalizer also needs the kept settings to report getIsInitialized().
		if (kept.getPresetEqualizerIsEnabled() && kept.getIsInitialized())
			eqUpdatePresetEqualizer(true, kept.getPresetEqualizerPreset());
	}

	/**
	 * The fields go back to null, and since player is null after a stop, no eqUpdate call makes
	 * new effects.
	 */
	private void releaseEffects() {
		if (bassBoost != null)
			bassBoost.release();
		if (virtualizer != null)
			virtualizer.release();
		if (reverb != null)
			reverb.release();
		if (equalizer != null)
			equalizer.release();
		bassBoost = null;
		virtualizer = null;
		reverb = null;
		equalizer = null;
	}
}
