/*
 * Playlist row showing only its title. It opens the playlist's songs through PlaylistSongs' owner
 * list, PlaylistUtils.
 */
package ru.draralix.entities;

import android.content.Context;
import android.graphics.Bitmap;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.draralix.api.PlaylistUtils;
import ru.draralix.common.EntitiesArrayAdapter;

@DatabaseTable(tableName = "playlists")
public class TTPlaylist extends TTEntity {

	@DatabaseField public String title;
	@DatabaseField public String user_id;

	@Override
	public void formatHolder(EntitiesArrayAdapter.ViewHolder holder, Bitmap coverArt, Bitmap folderHolder) {
		holder.textView.setText(title);
	}

	@Override
	public void switchToDetail(Context ctx) {
		// The header carries only the title: no second line and no image.
		openList(ctx, PlaylistUtils.class, id, title, null, null);
	}
}
