/*
 * Free-music genre, shown by a name translated where possible. Its rows and header show only the
 * name, with no count or image.
 */
package ru.draralix.entities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import ru.draralix.android.TTApplication;
import ru.draralix.api.externalmusic.GenresDataAdapter;
import ru.draralix.common.EntitiesArrayAdapter;

/** A genre of the free-music catalogue; its list is read through GenresDataAdapter. */
public class TTExternalGenre extends TTGenre {

	/** The tag of the catalogue genre that has none. */
	public static final String EMPTY_GENRE_NAME = "";

	public String name;

	/** The genre name in the user's language where the app has one, else as the catalogue gives it. */
	public static String getTranslatedName(String name) {
		// A null name returns EMPTY_GENRE_NAME instead of reaching toLowerCase.
		if (name == null)
			return EMPTY_GENRE_NAME;
		Resources res = TTApplication.R();
		// Looks up the string resource "genre_" plus the lower-cased name, e.g. "Rock" becomes
		// genre_rock. getIdentifier returns 0 when there is no such resource.
		int id = res.getIdentifier("genre_" + name.toLowerCase(), "string", TTApplication.getAppContext().getPackageName());
		return id != 0 ? res.getString(id) : name;
	}

	@Override
	public void formatHolder(EntitiesArrayAdapter.ViewHolder holder, Bitmap coverArt, Bitmap folderHolder) {
		// Shows only the name; unlike TTGenre, the second line and image are left untouched.
		holder.textView.setText(getTranslatedName(name));
	}

	@Override
	public void switchToDetail(Context ctx) {
		openList(ctx, GenresDataAdapter.class, id, getTranslatedName(name), null, null, "freemusic");
	}
}
