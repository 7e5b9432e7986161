/*
 * Album row kept in the albums table and shown in lists. Title and artist carry TTField, which
 * marks them as sortable. formatHolder fills a row with the title, artist and cover.
 * switchToDetail opens the album's list through AlbumUtils, and subclasses override it for other
 * sources.
 */
package ru.draralix.entities;

import android.content.Context;
import android.graphics.Bitmap;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.draralix.api.AlbumUtils;
import ru.draralix.common.EntitiesArrayAdapter;

@DatabaseTable(tableName = "albums")
public class TTAlbum extends TTEntity {

	@TTField(description = "Title") @DatabaseField public String title;
	@TTField(description = "Artist") @DatabaseField public String artist;
	@DatabaseField public String artist_id;
	@DatabaseField public Integer songs_count;
	@DatabaseField public String cover_art_url;
	@DatabaseField public String big_cover_art_url;
	@DatabaseField public Integer year;
	@DatabaseField public String upload_date;

	@Override
	public void formatHolder(EntitiesArrayAdapter.ViewHolder holder, Bitmap coverArt, Bitmap folderHolder) {
		holder.textView.setText(title);
		showDetail(holder, artist);
		showImage(holder, coverArt);
	}

	@Override
	public void switchToDetail(Context ctx) {
		// The header shows title and artist, with the large cover rather than the row's small one.
		openList(ctx, AlbumUtils.class, id, title, artist, big_cover_art_url);
	}
}
