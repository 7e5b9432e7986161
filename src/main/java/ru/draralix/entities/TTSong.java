/*
 * Represents a song stored in the songs table via ORMLite and shown as a list row. formatHolder
 * fills the row with title, artist and a minutes:seconds duration, and asks the shared
 * TTOfflineStorage whether to show the offline badge and which colors to use. setIsOffline and
 * setIsFavorite keep a database table and a shared in-memory set in step.
 */
package ru.draralix.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.draralix.android.R;
import ru.draralix.api.FavoriteUtils;
import ru.draralix.common.Constants;
import ru.draralix.common.EntitiesArrayAdapter;
import ru.draralix.common.TTDatabaseHelper;
import ru.draralix.common.TTOfflineStorage;
import ru.draralix.common.Utils;

@DatabaseTable(tableName="songs")
public class TTSong extends TTEntity  {

    @TTField(description = "Title") @DatabaseField public String title;
    @TTField(description = "Artist") @DatabaseField public String artist;
    @DatabaseField public String album;
    @DatabaseField public String genre;
    @DatabaseField public Integer year;
    @DatabaseField public Integer track_number;
    @DatabaseField public String upload_date;
    @DatabaseField public String artist_id;
    @DatabaseField public String album_id;
    @DatabaseField public String album_artist;
    @DatabaseField public String genre_id;
    /**
     * Length in seconds, since formatHolder divides it by 60 for minutes and keeps the remainder
     * as seconds.
     */
    @DatabaseField public int duration;
    @DatabaseField public long file_size;
    /**
     * Cached duration text built on the first formatHolder call; it has no DatabaseField
     * annotation, so it is not stored in the songs table.
     */
    public String format_duration;

    /**
     * Cover art URLs have no DatabaseField annotation, so they are not stored in the table and
     * stay null unless assigned.
     */
    public String cover_art_url;
    public String big_cover_art_url;
    
    @Override
    public void formatHolder(EntitiesArrayAdapter.ViewHolder holder, Bitmap coverArt, Bitmap ignoredFolderHolder) {
        holder.textView.setText(title);
        holder.detailTextView.setVisibility(View.VISIBLE);

        // Seconds below 10 get a leading zero, so a duration of 125 splits into 2 and 5 and gives
        // 2:05.
        if(format_duration == null) {
            int dM = duration / 60;
            int dS = duration % 60;
            format_duration = dM + ":" +((dS < 10) ? "0" : "") + dS;
        }
        holder.textDuration.setText(format_duration);
            
        // Minutes and seconds are recomputed from duration and replace the label text, so 59
        // seconds shows as 0:59.
        int dM = duration / 60;
        int dS = duration % 60;
        holder.textDuration.setText(dM + ":" +((dS < 10) ? "0" : "") + dS);
        if(artist != null)
            holder.detailTextView.setText(artist);
        
        TTOfflineStorage offlineStorage = TTOfflineStorage.getSharedInstance();
        // Only songs whose id is in the shared offline set get the offline badge.
        if(offlineStorage.getIsOffline(id)) {
            holder.imgIdentity.setVisibility(View.VISIBLE);
            holder.imgIdentity.setImageResource(R.drawable._new_ic_list_item_offline);
        }
        
        // Colors change only when there is no network: songs without an offline copy are dimmed
        // and offline ones get normal colors; with a network the colors are left untouched.
        if(!offlineStorage.isNetworkAvailable()) {
            if(!offlineStorage.getIsOffline(id)) {
                holder.textView.setTextColor(Constants.LV_TEXT1_COLOR_OFFLINE);
                holder.detailTextView.setTextColor(Constants.LV_TEXT2_COLOR_OFFLINE);
                holder.textDuration.setTextColor(Constants.LV_TEXT1_COLOR_OFFLINE);
            } else {
                holder.textView.setTextColor(Constants.LV_TEXT1_COLOR_NORMAL);
                holder.detailTextView.setTextColor(Constants.LV_TEXT2_COLOR_NORMAL);
                holder.textDuration.setTextColor(Constants.LV_TEXT1_COLOR_NORMAL);
            }
        }
    }


    @Override
    public void switchToDetail(Context ctx) {
        return;
    }

    /**
     * Writes or deletes the OfflineSongs row for this id before updating the shared offline set,
     * so a database failure leaves the set unchanged; any exception, including unboxing a null
     * argument, is reported and not rethrown.
     */
    public void setIsOffline(Boolean offline) {
        try {
            Dao<OfflineSongs, String> os = TTDatabaseHelper.getSharedInstance().getOfflineSongsDao();
            if(offline) {
                os.createOrUpdate(new OfflineSongs(this));
                TTOfflineStorage.getSharedInstance().addToOffline(id);
            } else {
                os.deleteById(id);
                TTOfflineStorage.getSharedInstance().removeFromOffline(id);
            }
        } catch (Exception e) {
			Utils.reportError(e, false);
            e.printStackTrace();
        }
    }
    
    /**
     * Follows the same pattern for favorites, but only SQLException is caught, so other
     * exceptions, such as one from unboxing a null argument, reach the caller.
     */
    public void setIsFavorite(Boolean favorite) {
    	try {
        	Dao<FavoriteSong, String> os = TTDatabaseHelper.getSharedInstance().getFavoriteSongsDao();
			if(favorite) {
				os.createOrUpdate(new FavoriteSong(this));
				FavoriteUtils.getSharedInstance().addToFavorite(id);
			} else {
				os.deleteById(id);
				FavoriteUtils.getSharedInstance().removeFromFavorite(id);
			}
		} catch (SQLException e) {
			Utils.reportError(e, false);
        	e.printStackTrace();
		}
    }


	@Override
	public String toJSON() {
		try {
			// Adds the artist, album and genre names and ids to the base entity JSON; if building
			// the JSON fails, the error is reported and an empty string is returned.
			JSONObject obj = new JSONObject(super.toJSON());
			obj.put("artist", artist);
			obj.put("artist_id", artist_id);
			obj.put("album", album);
			obj.put("album_id", album_id);
			obj.put("genre", genre);
			obj.put("genre_id", genre_id);
			return obj.toString();
		} catch (JSONException e) {
			Utils.reportError(e, false);
			e.printStackTrace();
		}
		return "";
	}
	
    public String getDownloadUrl() {
    	// Appends the song id to a fixed download endpoint.
    	return "http://music-service.example/api/music/download/" + id;
    }
    
    public String getCoverArtUrl() {
    	return cover_art_url;
    }
    
    public String getBigCoverArtUrl() {
    	return big_cover_art_url;
    }
	
}
