/*
 * Holds one RemoteControlClient built from a media-button PendingIntent and passes playback state
 * and transport flags straight through to it. Metadata goes through a separate editor wrapper
 * whose setters return the wrapper, so calls can be chained.
 */
package ru.draralix.common;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * The lock screen's player controls: wraps RemoteControlClient, which every supported Android
 * version has.
 */
public class RemoteControlClientCompat {

	private final RemoteControlClient client;

	public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
		client = new RemoteControlClient(mediaButtonIntent);
	}

	/**
	 * Exposed for RemoteControlHelper, which registers this client with the AudioManager.
	 */
	public RemoteControlClient getActualRemoteControlClient() {
		return client;
	}

	public void setPlaybackState(int state) {
		client.setPlaybackState(state);
	}

	public void setTransportControlFlags(int transportControlFlags) {
		client.setTransportControlFlags(transportControlFlags);
	}

	/**
	 * With startEmpty true, the metadata already set is dropped; with false, edits build on it.
	 * Nothing reaches the client until apply() is called on the returned editor.
	 */
	public MetadataEditorCompat editMetadata(boolean startEmpty) {
		return new MetadataEditorCompat(client.editMetadata(startEmpty));
	}

	/** Collects the song's metadata; apply() hands it to the lock screen. */
	public static class MetadataEditorCompat {

		private final RemoteControlClient.MetadataEditor editor;

		MetadataEditorCompat(RemoteControlClient.MetadataEditor editor) {
			this.editor = editor;
		}

		public MetadataEditorCompat putString(int key, String value) {
			editor.putString(key, value);
			return this;
		}

		public MetadataEditorCompat putLong(int key, long value) {
			editor.putLong(key, value);
			return this;
		}

		/** The cover art. */
		public MetadataEditorCompat putBitmap(Bitmap bitmap) {
			editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap);
			return this;
		}

		public void apply() {
			editor.apply();
		}
	}
}
