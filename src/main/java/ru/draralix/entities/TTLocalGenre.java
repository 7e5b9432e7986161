package ru.draralix.entities;

import android.content.Context;

import ru.draralix.api.LocalGenreUtils;

/** A genre of the device's own music. */
public class TTLocalGenre extends TTGenre {

	@Override
	public void switchToDetail(Context ctx) {
		openList(ctx, LocalGenreUtils.class, id, title, songsCountText(songs_count), null);
	}
}
