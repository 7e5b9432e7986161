/*
 * Artist row kept in the artists table. Its second line and detail header both show the song
 * count, worded by songsCountText.
 */
package ru.draralix.entities;

import android.content.Context;
import android.graphics.Bitmap;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.draralix.api.ArtistUtils;
import ru.draralix.common.EntitiesArrayAdapter;

@DatabaseTable(tableName = "artists")
public class TTArtist extends TTEntity {

	@DatabaseField public String title;
	@DatabaseField public Integer songs_count;
	@DatabaseField public String image_url;

	@Override
	public void formatHolder(EntitiesArrayAdapter.ViewHolder holder, Bitmap coverArt, Bitmap folderHolder) {
		holder.textView.setText(title);
		showDetail(holder, songsCountText(songs_count));
		showImage(holder, coverArt);
	}

	@Override
	public void switchToDetail(Context ctx) {
		// The header's second line repeats the row's count; image_url serves as the header
		// picture.
		openList(ctx, ArtistUtils.class, id, title, songsCountText(songs_count), image_url);
	}
}
