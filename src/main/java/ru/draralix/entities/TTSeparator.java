/*
 * A TTEntity with no fields whose row formatting and detail navigation both do nothing, leaving
 * the holder untouched.
 */
package ru.draralix.entities;

import android.content.Context;
import android.graphics.Bitmap;

import ru.draralix.common.EntitiesArrayAdapter;

public class TTSeparator extends TTEntity {

	@Override
	public void formatHolder(EntitiesArrayAdapter.ViewHolder holder, Bitmap placeHolder, Bitmap folderHolder) {}
	@Override
	public void switchToDetail(Context ctx) {}
    
}
