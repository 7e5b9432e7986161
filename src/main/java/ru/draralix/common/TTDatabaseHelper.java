/*
 * Opens the library through one shared helper, which serves the DAO getters and the list queries.
 * When a sort is given, song and album lists are passed to EntitySelectionUtils to be sorted. Both
 * creation and every upgrade only create missing tables, so existing rows survive. clear() and
 * swapWithDatabase() lock on the class, the same lock static getSharedInstance() holds, so no
 * caller can get the old instance while the file is being replaced.
 */
package ru.draralix.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.draralix.android.R;
import ru.draralix.android.TTApplication;
import ru.draralix.api.EntitySelectionUtils;
import ru.draralix.entities.DBVersion;
import ru.draralix.entities.FavoriteSong;
import ru.draralix.entities.FolderSongs;
import ru.draralix.entities.OfflineSongs;
import ru.draralix.entities.PlayerSongs;
import ru.draralix.entities.PlaylistSongs;
import ru.draralix.entities.TTAlbum;
import ru.draralix.entities.TTArtist;
import ru.draralix.entities.TTFolder;
import ru.draralix.entities.TTGenre;
import ru.draralix.entities.TTPlaylist;
import ru.draralix.entities.TTSong;
import ru.draralix.entities.TTSource;

/**
 * The local library, draralix.db: the tables BackgroundSync writes, read through OrmLite. A full
 * sync builds a new file and swapWithDatabase puts it in this one's place.
 */
public class TTDatabaseHelper extends OrmLiteSqliteOpenHelper {

	public static final String DATABASE_NAME = "draralix.db";
	/**
	 * Raising this runs onUpgrade, which only adds tables that do not exist yet.
	 */
	private static final int DATABASE_VERSION = 4;

	/**
	 * The tables onCreate makes, in this order. folder_subfolders is not listed; it is made by raw
	 * SQL in onCreate.
	 */
	private static final Class<?>[] TABLES = { TTAlbum.class, TTArtist.class, TTGenre.class, TTPlaylist.class,
			TTSong.class, TTSource.class, TTFolder.class, DBVersion.class, FolderSongs.class, PlaylistSongs.class,
			OfflineSongs.class, PlayerSongs.class, FavoriteSong.class };

	/** How song and album lists can be ordered; the sort dialog names each by its title. */
	public enum SORT {
		UPLOAD_DATE(R.string.ui__sort__upload_date),
		TITLE(R.string.ui__sort__title),
		ARTIST(R.string.ui__sort__artist),
		TRACKS(R.string.ui__sort__tracks),
		YEAR(R.string.ui__sort__year);

		private final int titleResId;

		SORT(int titleResId) {
			this.titleResId = titleResId;
		}

		public int getTitleResId() {
			return titleResId;
		}

		/** The sort with that name; ARTIST when there is none. */
		public static SORT get(String name) {
			// The match is on the exact enum name: "YEAR" gives YEAR, but "year" or null gives
			// ARTIST.
			if (name != null) {
				for (SORT sort : values()) {
					if (sort.name().equals(name))
						return sort;
				}
			}
			return ARTIST;
		}
	}

	private static TTDatabaseHelper sharedInstance;

	public static synchronized TTDatabaseHelper getSharedInstance() {
		if (sharedInstance == null)
			sharedInstance = new TTDatabaseHelper(TTApplication.getAppContext());
		return sharedInstance;
	}

	public TTDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES)
				TableUtils.createTableIfNotExists(connectionSource, table);
			// Its columns are the ones getFolderSubfolders joins on.
			database.execSQL("CREATE TABLE IF NOT EXISTS `folder_subfolders` (`folder_id` VARCHAR , `subfolder_id` VARCHAR , `id` INTEGER PRIMARY KEY AUTOINCREMENT )");
		} catch (SQLException e) {
			// onCreate cannot throw SQLException, so it is wrapped, and a failure aborts opening
			// the database.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// There is no migration: existing tables keep their columns, and only missing tables are
		// created.
		onCreate(database, connectionSource);
	}

	public void clear() {
		synchronized (TTDatabaseHelper.class) {
			// Closes the connection and drops the shared reference only when it points to this
			// helper, so the next getSharedInstance() opens a new one.
			close();
			if (sharedInstance == this)
				sharedInstance = null;
		}
	}

	/** Puts the given database file in place of the library; the next getSharedInstance() reads it. */
	public void swapWithDatabase(File newDatabase) throws Exception {
		synchronized (TTDatabaseHelper.class) {
			// clear() takes the same class lock again, which works because Java monitors are
			// reentrant.
			clear();
			File current = TTApplication.getAppContext().getDatabasePath(DATABASE_NAME);
			// Removes the old file's rollback journal so SQLite does not apply it to the new file.
			new File(current.getPath() + "-journal").delete();
			// If the rename fails, the old file stays in place but the helper has already been
			// closed.
			if (!newDatabase.renameTo(current))
				throw new Exception("Could not move " + newDatabase + " to " + current);
		}
	}

	public Dao<TTSong, String> getSongDao() throws SQLException {
		return getDao(TTSong.class);
	}

	public Dao<TTAlbum, String> getAlbumDao() throws SQLException {
		return getDao(TTAlbum.class);
	}

	public Dao<TTArtist, String> getArtistDao() throws SQLException {
		return getDao(TTArtist.class);
	}

	public Dao<TTGenre, String> getGenreDao() throws SQLException {
		return getDao(TTGenre.class);
	}

	public Dao<TTPlaylist, String> getPlaylistDao() throws SQLException {
		return getDao(TTPlaylist.class);
	}

	public Dao<TTSource, String> getSourceDao() throws SQLException {
		return getDao(TTSource.class);
	}

	public Dao<TTFolder, String> getFolderDao() throws SQLException {
		return getDao(TTFolder.class);
	}

	public Dao<PlaylistSongs, Integer> getPlaylistSongsDao() throws SQLException {
		return getDao(PlaylistSongs.class);
	}

	public Dao<FolderSongs, Integer> getFolderSongsDao() throws SQLException {
		return getDao(FolderSongs.class);
	}

	public Dao<DBVersion, Integer> getDbVersionDao() throws SQLException {
		return getDao(DBVersion.class);
	}

	public Dao<OfflineSongs, String> getOfflineSongsDao() throws SQLException {
		return getDao(OfflineSongs.class);
	}

	public Dao<FavoriteSong, String> getFavoriteSongsDao() throws SQLException {
		return getDao(FavoriteSong.class);
	}

	public Dao<PlayerSongs, String> getPlayerSongsDao() throws SQLException {
		return getDao(PlayerSongs.class);
	}

	public List<TTSong> getSongs(SORT sort) throws SQLException {
		// Loads every row, then sorts it in memory; a null sort keeps the order the DAO returned.
		return sortedSongs(getSongDao().queryForAll(), sort);
	}

	public List<TTAlbum> getAlbums(SORT sort) throws SQLException {
		List<TTAlbum> albums = getAlbumDao().queryForAll();
		if (sort != null)
			EntitySelectionUtils.applyAlbumSort(albums, sort);
		return albums;
	}

	public List<TTArtist> getArtists() throws SQLException {
		return getArtistDao().queryBuilder().orderBy("title", true).query();
	}

	public List<TTGenre> getGenres() throws SQLException {
		return getGenreDao().queryBuilder().orderBy("title", true).query();
	}

	public List<TTPlaylist> getPlaylists() throws SQLException {
		return getPlaylistDao().queryBuilder().orderBy("title", true).query();
	}

	public List<TTSong> getFavoriteSongs() throws SQLException {
		QueryBuilder<FavoriteSong, String> favorites = getFavoriteSongsDao().queryBuilder().selectColumns("id");
		// A subquery over the favorites' id column. With no ORDER BY, the order is whatever SQLite
		// gives.
		return getSongDao().queryBuilder().where().in("id", favorites).query();
	}

	/** The playlist's songs in their playlist order; a song in it twice is listed twice. */
	public List<TTSong> getPlaylistSongs(String playlistId) throws SQLException {
		// Songs at the same playlist_position are ordered by row id, so the order of insertion
		// decides.
		return songsByRawQuery("SELECT s.* FROM songs s JOIN playlist_songs ps ON ps.song_id = s.id"
				+ " WHERE ps.playlist_id = ? ORDER BY ps.playlist_position, ps.id", playlistId);
	}

	public List<TTFolder> getFolderSubfolders(String folderId) throws SQLException {
		Dao<TTFolder, String> dao = getFolderDao();
		// Rows from f.* are mapped by the DAO's raw row mapper, matched by column name.
		GenericRawResults<TTFolder> results = dao.queryRaw("SELECT f.* FROM folders f JOIN folder_subfolders fs"
				+ " ON fs.subfolder_id = f.id WHERE fs.folder_id = ? ORDER BY f.name", dao.getRawRowMapper(), folderId);
		return results.getResults();
	}

	public List<TTSong> getFolderSongs(String folderId, SORT sort) throws SQLException {
		// SQL orders by title; a non-null sort then re-sorts the list in memory.
		return sortedSongs(songsByRawQuery("SELECT s.* FROM songs s JOIN folder_songs fs ON fs.song_id = s.id"
				+ " WHERE fs.folder_id = ? ORDER BY s.title", folderId), sort);
	}

	/** An album's songs, in track order unless a sort is given. */
	public List<TTSong> getAlbumSongs(String albumId, SORT sort) throws SQLException {
		// SelectArg binds the id as a query parameter rather than putting it into the SQL text.
		return sortedSongs(getSongDao().queryBuilder().orderBy("track_number", true).orderBy("title", true)
				.where().eq("album_id", new SelectArg(albumId)).query(), sort);
	}

	public List<TTSong> getArtistSongs(String artistId, SORT sort) throws SQLException {
		// Ordering by album name first keeps each album's tracks together in track order.
		return sortedSongs(getSongDao().queryBuilder().orderBy("album", true).orderBy("track_number", true)
				.where().eq("artist_id", new SelectArg(artistId)).query(), sort);
	}

	public List<TTSong> getGenreSongs(String genreId, SORT sort) throws SQLException {
		return sortedSongs(getSongDao().queryBuilder().orderBy("artist", true).orderBy("title", true)
				.where().eq("genre_id", new SelectArg(genreId)).query(), sort);
	}

	/** Songs whose title, artist or album holds the query. */
	public List<TTSong> getSongSearchResults(String query, SORT sort) throws SQLException {
		// % and _ inside the query keep their LIKE meaning.
		String like = "%" + query + "%";
		QueryBuilder<TTSong, String> qb = getSongDao().queryBuilder();
		// Each SelectArg is bound on its own, so the same pattern is passed three times.
		qb.where().like("title", new SelectArg(like)).or().like("artist", new SelectArg(like)).or()
				.like("album", new SelectArg(like));
		return sortedSongs(qb.orderBy("title", true).query(), sort);
	}

	public List<TTPlaylist> getPlaylistSearchResults(String query) throws SQLException {
		return getPlaylistDao().queryBuilder().orderBy("title", true).where()
				.like("title", new SelectArg("%" + query + "%")).query();
	}

	/** Albums whose title or artist holds the query. */
	public List<TTAlbum> getAlbumSearchResults(String query) throws SQLException {
		String like = "%" + query + "%";
		return getAlbumDao().queryBuilder().orderBy("title", true).where().like("title", new SelectArg(like)).or()
				.like("artist", new SelectArg(like)).query();
	}

	public List<TTArtist> getArtistSearchResults(String query) throws SQLException {
		return getArtistDao().queryBuilder().orderBy("title", true).where()
				.like("title", new SelectArg("%" + query + "%")).query();
	}

	public List<TTGenre> getGenreSearchResults(String query) throws SQLException {
		return getGenreDao().queryBuilder().orderBy("title", true).where()
				.like("title", new SelectArg("%" + query + "%")).query();
	}

	public TTSource getSourceById(String id) throws SQLException {
		// Returns null when no row has that id.
		return getSourceDao().queryForId(id);
	}

	private List<TTSong> songsByRawQuery(String sql, String arg) throws SQLException {
		Dao<TTSong, String> dao = getSongDao();
		// Returns a new ArrayList, which sortedSongs may sort in place.
		return new ArrayList<TTSong>(dao.queryRaw(sql, dao.getRawRowMapper(), arg).getResults());
	}

	private static List<TTSong> sortedSongs(List<TTSong> songs, SORT sort) {
		// The sort's result is not used; the same list object is returned.
		if (sort != null)
			EntitySelectionUtils.applySongSort(songs, sort);
		return songs;
	}
}
