/*
 * Device artist: it opens its list through LocalArtistUtils, with the song count as the header
 * line.
 */
package ru.draralix.entities;

import android.content.Context;

import ru.draralix.api.LocalArtistUtils;

/** An artist of the device's own music. */
public class TTLocalArtist extends TTArtist {

	@Override
	public void switchToDetail(Context ctx) {
		openList(ctx, LocalArtistUtils.class, id, title, songsCountText(songs_count), null);
	}
}
