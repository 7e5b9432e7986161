/*
 * Free-music album: it keeps TTAlbum's row but opens its list from the catalogue.
 */
package ru.draralix.entities;

import android.content.Context;

import ru.draralix.api.externalmusic.AlbumsDataAdapter;

/** An album of the free-music catalogue; its list is read through AlbumsDataAdapter. */
public class TTExternalAlbum extends TTAlbum {

	@Override
	public void switchToDetail(Context ctx) {
		openList(ctx, AlbumsDataAdapter.class, id, title, artist, big_cover_art_url, "freemusic");
	}
}
