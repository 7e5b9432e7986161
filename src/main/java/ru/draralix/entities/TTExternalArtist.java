/*
 * Free-music artist: its header has no second line.
 */
package ru.draralix.entities;

import android.content.Context;

import ru.draralix.api.externalmusic.ArtistsDataAdapter;

/** An artist of the free-music catalogue; its list is read through ArtistsDataAdapter. */
public class TTExternalArtist extends TTArtist {

	@Override
	public void switchToDetail(Context ctx) {
		openList(ctx, ArtistsDataAdapter.class, id, title, null, image_url, "freemusic");
	}
}
