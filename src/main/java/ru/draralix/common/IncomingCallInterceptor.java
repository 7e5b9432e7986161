/*
 * Pauses playback when the phone-state extra leaves idle (ringing or off-hook) while the player is
 * playing, and records shouldContinue in preferences. When the state returns to idle, playback
 * resumes only if that flag is set, and the flag is then cleared. HeadsetInterceptor also clears
 * the flag, which blocks this resume.
 */
package ru.draralix.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import ru.draralix.android.PlayerService;

public class IncomingCallInterceptor extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra("state");

	    SharedPreferences mPrefs = context.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, 0);

	    PlayerService playerService = PlayerService.getSharedService();
		// NOTE: If playerService is null here then clearly we aren't playing so don't bother sending a pause.
		if (playerService != null) {
			if (!state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				// Pause playing
				if (playerService.getPlayerState() == PlayerService.PlayerStates.PLAYING) { 
					playerService.requestPause();
					if (mPrefs != null) {
						SharedPreferences.Editor ed = mPrefs.edit();
						ed.putBoolean("shouldContinue", true);
						ed.commit();
					}
				}
			} else if (mPrefs != null) {
				boolean shouldContinue = mPrefs.getBoolean("shouldContinue", false);
				if (shouldContinue) {
					playerService.requestPlay();
					SharedPreferences.Editor ed = mPrefs.edit();
					ed.putBoolean("shouldContinue", false);
					// Cleared after resuming so a later idle state does not start playback again.
					ed.commit();
				}
			}
		}
	}
}
