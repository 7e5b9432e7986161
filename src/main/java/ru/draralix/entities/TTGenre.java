/*
 * Genre row with a song count as its second line; it never shows an image.
 */
package ru.draralix.entities;

import android.content.Context;
import android.graphics.Bitmap;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.draralix.api.GenreUtils;
import ru.draralix.common.EntitiesArrayAdapter;

@DatabaseTable(tableName = "genres")
public class TTGenre extends TTEntity {

	@DatabaseField public String title;
	@DatabaseField public Integer songs_count;

	@Override
	public void formatHolder(EntitiesArrayAdapter.ViewHolder holder, Bitmap coverArt, Bitmap folderHolder) {
		holder.textView.setText(title);
		showDetail(holder, songsCountText(songs_count));
	}

	@Override
	public void switchToDetail(Context ctx) {
		// The count shown on the row is reused as the header's second line.
		openList(ctx, GenreUtils.class, id, title, songsCountText(songs_count), null);
	}
}
