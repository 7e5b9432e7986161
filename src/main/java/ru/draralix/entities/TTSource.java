/*
 * Represents a music source stored in the sources table and shown as a list row with a folder
 * image and a summary of its song count and total size. Selecting it opens EntityListActivity on
 * the source's root folder.
 */
package ru.draralix.entities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DecimalFormat;

import ru.draralix.android.EntityListActivity;
import ru.draralix.android.R;
import ru.draralix.android.TTApplication;
import ru.draralix.api.FolderUtils;
import ru.draralix.common.Constants;
import ru.draralix.common.EntitiesArrayAdapter;
import ru.draralix.common.UnicodePluralRules;

@DatabaseTable(tableName="sources")
public class TTSource extends TTEntity {

    /**
     * Shared formatter that prints at most two decimal places and drops trailing zeros.
     */
    static final DecimalFormat twoDecimalForm = new DecimalFormat("#.##");

    @DatabaseField public String name;
    @DatabaseField public String device_name;
    @DatabaseField public String device_id;
    @DatabaseField public Integer songs_count;
    @DatabaseField public Long files_size;
    @DatabaseField public String root_folder_id;
    
    /**
     * Cached summary text, built on the first formatHolder call and reused afterwards.
     */
    public String format_content;

    @Override
    public void formatHolder(EntitiesArrayAdapter.ViewHolder holder, Bitmap coverArt, Bitmap folderHolder) {
        holder.textView.setText(name);
        holder.detailTextView.setVisibility(View.VISIBLE);
        if(format_content == null) {
        	// A null songs_count or files_size is shown as zero.
        	int count = songs_count == null ? 0 : songs_count;
        	long size = files_size == null ? 0L : files_size;
        	// The plural form of the song phrase is chosen from the count.
        	String formatString = UnicodePluralRules.getPluralString(R.array.j__android__SongListActivity__n_songs_in_directory__plurals, count);
            // Size is shown in gigabytes: 1610612736 bytes divided by 1073741824 gives 1.5,
            // printed as 1.5 followed by the GB suffix string.
            format_content = new StringBuilder(String.format(formatString, count)).append(", ").
            		append(twoDecimalForm.format(size / (1024.0 * 1024.0 * 1024.0))).append(TTApplication.R().getString(R.string.j__android__SettingsActivity__space_gb_space)).
            		toString();
        }
        holder.detailTextView.setText(format_content);
        holder.imageView.setVisibility(View.VISIBLE);
        holder.imageView.setImageBitmap(folderHolder);
    }

    @Override
    public void switchToDetail(Context ctx) {
    	Intent intent = new Intent(ctx, EntityListActivity.class);
    	Bundle b = new Bundle();
    	// Passes the canonical name of FolderUtils as entityName, the root folder id as entityId
    	// and the source name as the header.
    	b.putString("entityName", FolderUtils.class.getCanonicalName());
    	b.putString("entityId", root_folder_id);
    	b.putString(Constants.B_HEADER1, name);
    	intent.putExtras(b);
    	ctx.startActivity(intent);
    }

}
