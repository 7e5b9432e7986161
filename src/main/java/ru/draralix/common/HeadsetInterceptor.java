/*
 * Turns media-button key events, headset plug changes and the audio-becoming-noisy broadcast into
 * commands on the running PlayerService. Each command is sent only when a shared service instance
 * exists. After handling a media key, the receiver stops an ordered broadcast so other receivers
 * do not also act on it. Unplugging a headset also clears the shouldContinue preference, which
 * IncomingCallInterceptor sets and reads.
 */
package ru.draralix.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.KeyEvent;

import ru.draralix.android.PlayerService;

public class HeadsetInterceptor extends BroadcastReceiver {
	/**
	 * Compared against KeyEvent.getKeyCode() for separate play and pause keys.
	 */
	public static final int KEYCODE_MEDIA_PLAY = 126;
	public static final int KEYCODE_MEDIA_PAUSE = 127;

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
			KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event == null) {
				return;
			}
			int keycode = event.getKeyCode();
			int action  = event.getAction();
			// Only ACTION_DOWN is handled, so a single press sends one command and the matching
			// key-up is ignored.
			if ((keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
				keycode == KeyEvent.KEYCODE_HEADSETHOOK) && action == KeyEvent.ACTION_DOWN) {
				if (PlayerService.getSharedService() != null) {
					PlayerService.getSharedService().requestPauseToggle();
				}
				// abortBroadcast applies only to ordered broadcasts, so the check avoids calling
				// it on a normal one.
				if (isOrderedBroadcast()){
					abortBroadcast();
				}
			}
			if (keycode == KEYCODE_MEDIA_PLAY && action == KeyEvent.ACTION_DOWN) {
				if (PlayerService.getSharedService() != null) {
					PlayerService.getSharedService().requestPlay();
				}
				if (isOrderedBroadcast()){
					abortBroadcast();
				}
			}
			if (keycode == KEYCODE_MEDIA_PAUSE && action == KeyEvent.ACTION_DOWN) {
				if (PlayerService.getSharedService() != null) {
					PlayerService.getSharedService().requestPause();
				}
				if (isOrderedBroadcast()) {
					abortBroadcast();
				}
			}
			if (keycode == KeyEvent.KEYCODE_MEDIA_PREVIOUS && action == KeyEvent.ACTION_DOWN) {
				if (PlayerService.getSharedService() != null) {
					PlayerService.getSharedService().requestPrev();
				}
				if (isOrderedBroadcast()) {
					abortBroadcast();
				}
			}
			if (keycode == KeyEvent.KEYCODE_MEDIA_NEXT && action == KeyEvent.ACTION_DOWN) {
				if (PlayerService.getSharedService() != null) {
					PlayerService.getSharedService().requestNext();
				}
				if (isOrderedBroadcast()) {
					abortBroadcast();
				}
			}
		}
		if (Intent.ACTION_HEADSET_PLUG.equals(intentAction) && intent.hasExtra("state")) {
			PlayerService playerService = PlayerService.getSharedService();
			// The two defaults differ, so a state value other than 0 or 1 matches neither branch.
			if (intent.getIntExtra("state", 1) == 0 && playerService != null) {
				playerService.requestPause();
				SharedPreferences mPrefs = context.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, 0);
				boolean shouldContinue = mPrefs.getBoolean("shouldContinue", false);
				// headset unplugged: don't resume playback when a call ends
				if (shouldContinue) {
					// Clearing the flag stops IncomingCallInterceptor from resuming playback when
					// a later call ends.
					mPrefs.edit().putBoolean("shouldContinue", false).commit();
				}
			} else if (intent.getIntExtra("state", 0) == 1 && playerService != null) {
				// Plugging a headset back in resumes playback only when the service allows it.
				if (playerService.getShouldPlayOnHeadsetPlug()) {
					playerService.requestPlay();
				}
			}
		}
		// Pauses when audio is about to be rerouted away from the headset.
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction) &&  PlayerService.getSharedService() != null) {
			PlayerService.getSharedService().requestPause();
		}
		
	}

}
