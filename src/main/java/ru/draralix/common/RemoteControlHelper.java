/*
 * Unwraps the compat object and registers its RemoteControlClient with the given AudioManager.
 */
package ru.draralix.common;

import android.media.AudioManager;

/** Registers the lock screen's player controls with the audio manager. */
public class RemoteControlHelper {

	public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
		audioManager.registerRemoteControlClient(client.getActualRemoteControlClient());
	}
}
