/*
 * Device album: it opens its list through LocalAlbumUtils, with no header image.
 */
package ru.draralix.entities;

import android.content.Context;

import ru.draralix.api.LocalAlbumUtils;

/** An album of the device's own music. */
public class TTLocalAlbum extends TTAlbum {

	@Override
	public void switchToDetail(Context ctx) {
		openList(ctx, LocalAlbumUtils.class, id, title, artist, null);
	}
}
