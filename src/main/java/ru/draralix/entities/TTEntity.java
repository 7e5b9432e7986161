/*
 * Base class for every list entity: it holds the id key and the shared row and navigation helpers
 * that subclasses call from formatHolder and switchToDetail. JSON goes both ways by reflection
 * over public fields, including inherited ones: toJSON writes them, fromJSON fills them. A public
 * field added to any subclass therefore joins its JSON without further code. openList packs the
 * header and source into extras for EntityListActivity.
 */
package ru.draralix.entities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.j256.ormlite.field.DatabaseField;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

import ru.draralix.android.EntityListActivity;
import ru.draralix.android.R;
import ru.draralix.common.Constants;
import ru.draralix.common.EntitiesArrayAdapter;
import ru.draralix.common.UnicodePluralRules;
import ru.draralix.common.Utils;

/**
 * Base of everything a list shows. Its public fields are its JSON: toJSON writes those that are
 * set, fromJSON reads those that the object holds.
 */
public abstract class TTEntity {

	/**
	 * The shared key column of every entity table.
	 */
	@DatabaseField(id = true)
	public String id;

	public String getId() {
		return id;
	}

	/**
	 * coverArt and folderHolder are bitmaps the adapter supplies; each subclass shows whichever
	 * one fits it.
	 */
	public abstract void formatHolder(EntitiesArrayAdapter.ViewHolder holder, Bitmap coverArt, Bitmap folderHolder);

	public abstract void switchToDetail(Context ctx);

	/** Rows without a second line hide it; rows that have one show it again in formatHolder. */
	public void disableDetailText(EntitiesArrayAdapter.ViewHolder holder) {
		// Some rows have no detail view, so a null view is skipped.
		if (holder.detailTextView != null)
			holder.detailTextView.setVisibility(View.GONE);
	}

	public String toJSON() {
		JSONObject obj = new JSONObject();
		try {
			// getFields covers public fields of this class and all its superclasses.
			for (Field field : getClass().getFields()) {
				// Null fields are left out, but primitive fields are always written, e.g. a
				// duration of 0 still appears.
				if (!Modifier.isStatic(field.getModifiers()) && field.get(this) != null)
					obj.put(field.getName(), field.get(this));
			}
		} catch (Exception e) {
			// A reflection error stops the loop; the fields written so far are still returned.
			Utils.reportError(e, false);
		}
		return obj.toString();
	}

	public void fromJSON(JSONObject json) {
		fromJSON(json, this);
	}

	/** Sets each public field of the entity whose name the object holds with a non-null value. */
	public static TTEntity fromJSON(JSONObject json, TTEntity entity) {
		for (Field field : entity.getClass().getFields()) {
			String name = field.getName();
			// Missing keys and JSON nulls leave the field as it was, so fields keep their earlier
			// values where the JSON has nothing.
			if (Modifier.isStatic(field.getModifiers()) || !json.has(name) || json.isNull(name))
				continue;
			try {
				Class<?> type = field.getType();
				// Only String, int, long, double and boolean fields, boxed or not, are filled;
				// fields of any other type are skipped.
				if (type == String.class)
					field.set(entity, json.getString(name));
				else if (type == Integer.class || type == int.class)
					field.set(entity, json.getInt(name));
				else if (type == Long.class || type == long.class)
					field.set(entity, json.getLong(name));
				else if (type == Double.class || type == double.class)
					field.set(entity, json.getDouble(name));
				else if (type == Boolean.class || type == boolean.class)
					field.set(entity, json.getBoolean(name));
			} catch (Exception e) {
				// Errors are caught per field, so a value that does not convert leaves that field
				// alone and the rest are still read.
				Utils.reportError(e, false);
			}
		}
		return entity;
	}

	/** Opens the list of what this entity holds, read through the given utils class. */
	protected void openList(Context ctx, Class<?> utils, String entityId, String header1, String header2,
			String imageUrl) {
		// A null originActivity marks a list of the user's own library.
		openList(ctx, utils, entityId, header1, header2, imageUrl, null);
	}

	/** The same, for a list of the free-music catalogue when originActivity is "freemusic". */
	protected void openList(Context ctx, Class<?> utils, String entityId, String header1, String header2,
			String imageUrl, String originActivity) {
		Intent intent = new Intent(ctx, EntityListActivity.class);
		Bundle b = new Bundle();
		b.putString("originActivity", originActivity);
		// The list activity receives the utils class by its canonical name, which tells it where
		// to read the list from.
		b.putString(Constants.SP_ENTITY_NAME, utils.getCanonicalName());
		b.putString(Constants.SP_ENTITY_ID, entityId);
		b.putString(Constants.B_HEADER1, header1);
		b.putString(Constants.B_HEADER2, header2);
		b.putString(Constants.B_IMAGE_URL, imageUrl);
		intent.putExtras(b);
		ctx.startActivity(intent);
	}

	/** Shows the second line of a row. */
	protected void showDetail(EntitiesArrayAdapter.ViewHolder holder, String text) {
		// Sets the second line visible again, because disableDetailText may have hidden it on a
		// reused row.
		holder.detailTextView.setVisibility(View.VISIBLE);
		holder.detailTextView.setText(text);
	}

	/** Shows the row's picture. */
	protected void showImage(EntitiesArrayAdapter.ViewHolder holder, Bitmap bitmap) {
		if (holder.imageView != null) {
			// Rows with no image view are skipped.
			holder.imageView.setVisibility(View.VISIBLE);
			holder.imageView.setImageBitmap(bitmap);
		}
	}

	/** "n songs" in the user's language. */
	protected static String songsCountText(Integer count) {
		// A null count is shown as 0, e.g. a genre without songs_count gets the plural text for 0.
		int n = count == null ? 0 : count;
		return String.format(UnicodePluralRules.getPluralString(
				R.array.j__android__SongListActivity__n_songs_in_directory__plurals, n), n);
	}
}
