/*
 * Device folder: instead of an id, it passes its path to the list of device songs.
 */
package ru.draralix.entities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import ru.draralix.android.EntityListActivity;
import ru.draralix.api.LocalSongsUtils;
import ru.draralix.common.Constants;
import ru.draralix.common.EntitiesArrayAdapter;

/** A folder of the device's storage; its list is the songs and folders under its path. */
public class TTLocalFolder extends TTEntity {

	public String visibleName;
	public String path;

	@Override
	public void formatHolder(EntitiesArrayAdapter.ViewHolder holder, Bitmap coverArt, Bitmap folderHolder) {
		holder.textView.setText(visibleName);
		showImage(holder, folderHolder);
	}

	@Override
	public void switchToDetail(Context ctx) {
		// Builds the intent itself rather than through openList, because the list is found by
		// SP_ENTITY_PATH, not by an id.
		Intent intent = new Intent(ctx, EntityListActivity.class);
		Bundle b = new Bundle();
		b.putString(Constants.SP_ENTITY_NAME, LocalSongsUtils.class.getCanonicalName());
		b.putString(Constants.SP_ENTITY_PATH, path);
		b.putString(Constants.B_HEADER1, visibleName);
		intent.putExtras(b);
		ctx.startActivity(intent);
	}
}
