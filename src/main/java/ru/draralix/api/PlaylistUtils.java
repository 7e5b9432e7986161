/*
 * Supplies the playlist hooks that CommonUtils declares (request class "music", entity "playlist",
 * TTPlaylist type and DAO, songs read from the local database) and adds server requests for
 * creating playlists and for adding, removing and reordering their songs. Song lists are sent as
 * URL-encoded JSON arrays of ids. Only creation turns the server's Handler messages into
 * callbacks; the other calls pass on the caller's Handler or none at all.
 */
package ru.draralix.api;

import android.os.Handler;
import android.os.Message;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.draralix.common.TTDatabaseHelper;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTPlaylist;
import ru.draralix.entities.TTSong;

public class PlaylistUtils extends CommonUtils {
	
	private static PlaylistUtils sharedInstance = null;
	public static PlaylistUtils getSharedInstance() {
		if (sharedInstance == null)
			sharedInstance = new PlaylistUtils();
		return sharedInstance;
	}
	
	@Override
	protected String utilClass() {
		return "music";
	}
	@Override
	protected String utilEntity() {
		return "playlist";
	}
	@Override
	protected List<TTSong> EntitySongs(String entityId) throws SQLException {
		return TTDatabaseHelper.getSharedInstance().getPlaylistSongs(entityId);
	}
	@Override
	public Class<? extends TTEntity> entityType() {
		return TTPlaylist.class;
	}
	@Override
	public Dao<TTPlaylist, String> getEntityDao(OrmLiteSqliteOpenHelper databaseHelper) throws SQLException {
		return databaseHelper.getDao(TTPlaylist.class);
	}
	
	
	/**
	 * Passes the id and handler unchanged to the base class's Value.
	 */
	public void Playlist(String id, Handler handler) {
		super.Value(id, handler);
	}
	
	/**
	 * Callbacks for PlaylistCreate; the no-argument Handler binds to the calling thread's Looper,
	 * so PlaylistCreate needs a thread that has one, and both callbacks run on that thread.
	 */
	public interface OnPlaylistCreate {
		void playlistCreated(String playlistName, String playlistId);
		void failedToCreatePlaylist();
	}
	public void PlaylistCreate(final String playlistName, final OnPlaylistCreate onPlaylistCreate) {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A message with what 2 counts as success and passes msg.obj's text as the new id,
				// what 1 counts as failure, and any other code is ignored.
				if (msg.what == 2) {
					onPlaylistCreate.playlistCreated(playlistName, msg.obj.toString());
				} else if (msg.what == 1) {
					onPlaylistCreate.failedToCreatePlaylist();
				}
			}
		};
		// quote escapes and wraps the name, so My "Mix" becomes {"title":"My \"Mix\""}, which is
		// then URL-encoded as the playlist parameter.
		String playlistNameJson = JSONObject.quote(playlistName);
		String playlistNameUrlenc = URLEncoder.encode("{\"title\":" + playlistNameJson + "}");
		RequestUtils.getInstance().postRequest("/api/music/playlists/create", "playlist=" + playlistNameUrlenc, handler);
	}
	
	public void PlaylistDelete(String id) {
		super.Delete(id);
	}
	public void PlaylistUpdate(TTPlaylist entity) {
		super.Update(entity);
	}
	public void PlaylistSongsAdd(String playlistId, String songId, Handler handler) {
		// songId goes into the form body as it is, with no URL encoding.
		RequestUtils.getInstance().postRequest("/api/music/playlists/" + playlistId + "/songs/add", "song_id=" + songId, handler);
	}
	
	public void PlaylistSongsAddMany(String playlistId, ArrayList<String> songs, Handler handler) {
		JSONArray json = new JSONArray(songs);
		// For example, ids a and b become song_ids=%5B%22a%22%2C%22b%22%5D.
		RequestUtils.getInstance().postRequest("/api/music/playlists/" + playlistId + "/songs/add_many", "song_ids=" + URLEncoder.encode(json.toString()), handler);
	}
	
	public void PlaylistSongsRemoveMany(String playlistId, ArrayList<String> songs) {
		JSONArray json = new JSONArray(songs);
		// Uses the postRequest form without a Handler, so no result reaches the caller.
		RequestUtils.getInstance().postRequest("/api/music/playlists/" + playlistId + "/songs/remove_many", "song_ids=" + URLEncoder.encode(json.toString()));
	}
	
	public void PlaylistSongsReorder(String playlistId, ArrayList<String> songIds, int newIndex) {
		JSONArray json = new JSONArray(songIds);
		// Sends the target index together with the encoded id array in a single form body, e.g.
		// index=3&song_ids=<encoded array>.
		RequestUtils.getInstance().postRequest("/api/music/playlists/" + playlistId + "/songs/reorder", "index=" + newIndex + "&song_ids=" + URLEncoder.encode(json.toString()));
	}
	
	
}
