/*
 * Folder row of a music source. It shows the generic folder bitmap and opens the folder's list
 * through FolderUtils.
 */
package ru.draralix.entities;

import android.content.Context;
import android.graphics.Bitmap;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.draralix.api.FolderUtils;
import ru.draralix.common.EntitiesArrayAdapter;

@DatabaseTable(tableName = "folders")
public class TTFolder extends TTEntity {

	@DatabaseField public String name;
	@DatabaseField public String parent_id;
	@DatabaseField public String music_source_id;

	@Override
	public void formatHolder(EntitiesArrayAdapter.ViewHolder holder, Bitmap coverArt, Bitmap folderHolder) {
		holder.textView.setText(name);
		// Shows the shared folderHolder bitmap; coverArt is ignored.
		showImage(holder, folderHolder);
	}

	@Override
	public void switchToDetail(Context ctx) {
		// The header carries only the folder name: no second line and no image.
		openList(ctx, FolderUtils.class, id, name, null, null);
	}
}
