/*
 * Builds or updates a local music catalog database from a paged remote JSON API on one
 * low-priority background thread. run compares the stored local version with the server's version.
 * When they differ, or a force flag is set, it first tries the incremental change messages through
 * DbUpdater and falls back to a full rebuild. A full rebuild creates a fresh SQLite file named
 * after the remote version and writes every collection in one transaction through shared
 * precompiled inserts. It then carries offline and favorite songs over from the current database
 * and hands the new file to TTDatabaseHelper to swap in.
 */
package ru.draralix.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.io.File;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.draralix.android.TTApplication;
import ru.draralix.entities.DBVersion;

/**
 * Progress goes through the inherited startProgress, setTotalElements, onNewElementProcessed and
 * finishProgress calls; the instance fields below hold per-run state that one sync pass shares
 * across its private methods.
 */
public class BackgroundSync extends AbstractProgressRunnable {
    /**
     * Number of items asked for per paged request; each download loop also advances its start
     * offset by this amount.
     */
    private static final int REQUEST_PAGE_SIZE = 200;

    /**
     * A pool with exactly one thread, so runs submitted through runInBackground queue up and never
     * overlap, which is what lets the shared instance fields be reused run after run.
     */
    private static ExecutorService threadPool = Executors.newFixedThreadPool(1, new LowPriorityThreadFactory());
    /**
     * Created lazily by getSharedInstance without locking, so the first call decides the single
     * instance that later callers get.
     */
    private static BackgroundSync sSharedInstance = null;

    /**
     * Version read from the local db_version row at the start of run, or -1 when none is stored;
     * also sent to the server to ask for changes since it.
     */
    private long mLocalDbVersion;
    /**
     * Server version read at the start of run; it names the new database file and is written into
     * its db_version row.
     */
    private long mRemoteDbVersion;
    /**
     * Path of the database being built in fullSynchronize; swapDatabases hands this same file
     * over.
     */
    private File mDatabaseFile;
    /**
     * Open handle to the database under construction; valid only between openOrCreateDatabase and
     * close inside fullSynchronize.
     */
    private SQLiteDatabase mNewDatabase;

    /**
     * Insert statements compiled once per full sync by createStatements and reused for every row.
     * Each download method rebinds all parameters of a statement before execute, so nothing
     * carries over from the previous row.
     */
    private SQLiteStatement statement_InsertFolderSong = null;
    private SQLiteStatement statement_InsertFolder = null;
    private SQLiteStatement statement_InsertFolderSubfolder = null;
    private SQLiteStatement statement_InsertSource = null;
    private SQLiteStatement statement_InsertPlaylistSong = null;
    private SQLiteStatement statement_InsertPlaylist = null;
    private SQLiteStatement statement_InsertSong = null;
    private SQLiteStatement statement_InsertGenre = null;
    private SQLiteStatement statement_InsertArtist = null;
    private SQLiteStatement statement_InsertAlbum = null;

    public static BackgroundSync getSharedInstance() {
        if (sSharedInstance == null) {
            sSharedInstance = new BackgroundSync();
        }

        return sSharedInstance;
    }

    /**
     * Reads the force-sync flag from the app's private preferences. An absent key yields true, so
     * a device that has never stored the flag always takes the full-sync path.
     */
    private boolean maybeForceUpdate() {
        SharedPreferences mPrefs = TTApplication.getAppContext().getSharedPreferences(
                Constants.SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        return mPrefs.getBoolean(Constants.SHOULD_FORCE_SYNC, true);
    }

    /**
     * Whole sync pass; any exception ends it with finishProgress(false), and only non-constraint
     * failures are also sent to Utils.reportError.
     */
    @Override
    public void run() {
        try {
            // Both versions are fetched before any decision, and the remote lookup needs the
            // network even when nothing will change.
            mLocalDbVersion = getLocalDbVersion();
            mRemoteDbVersion = getRemoteDbVersion();

            boolean needForceSync = maybeForceUpdate();
            // When versions match and no force is requested, startProgress is skipped but
            // finishProgress(true) still runs below.
            if (mLocalDbVersion != mRemoteDbVersion || needForceSync) {
                startProgress();
                // If cannot apply updates incrementally, just resync all
                if (needForceSync || !tryToApplyChanges()) {
                    fullSynchronize();
                }
            }

            finishProgress(true);
        } catch (Exception e) {
            e.printStackTrace();

            if (!(e instanceof SQLiteConstraintException)) {
                Utils.reportError(e, false);
            }

            finishProgress(false);
        }
    }

    /**
     * Replays the server's change list through DbUpdater one item at a time and returns true only
     * if the list was applied to the end. A false return makes run fall back to fullSynchronize.
     */
    private boolean tryToApplyChanges() {
        boolean result = false;
        try {
            JSONObject object = getRemoteDbChanges();
            // A zero totalCount means nothing has changed since mLocalDbVersion, so only the local
            // version row is moved forward.
            if (object.getInt("totalCount") != 0) {
                JSONArray array = object.getJSONArray("items");

                for (int i = 0; i < array.length(); ++i) {
                    object = array.getJSONObject(i);

                    int object_type = object.getInt("object_type");
                    int db_update_type = object.getInt("db_update_type");
                    // An item with both type fields zero ends the replay early and returns the
                    // result of the previous item. If it is the first item, the result is false
                    // and run does a full rebuild; after a successful item it is true.
                    if (object_type == 0 && db_update_type == 0) {
                        return result;
                    }

                    int db_version = object.getInt("db_version");
                    String id = object.getString("object_id");
                    String extra_data = object.getString("extra_data");

                    // Each message is handed over with its own db_version, and the loop stops at
                    // the first one DbUpdater rejects.
                    result = DbUpdater.processUpdateMessage(db_version, object_type, db_update_type, id, extra_data, false);

                    if (!result) {
                        return result;
                    }
                }
            } else {
                // nothing to update
                DBVersion dbVersion = new DBVersion();
                // Row id 0 is the single version row; getLocalDbVersion reads the same id.
                dbVersion.id = 0;
                dbVersion.version = mRemoteDbVersion;
                TTDatabaseHelper.getSharedInstance().getDbVersionDao().createOrUpdate(dbVersion);
                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Builds a complete replacement database in a separate file and swaps it in. For example,
     * remote version 57 gives the file draralix-57.db in the app's database directory.
     */
    private void fullSynchronize() throws Exception {
        mDatabaseFile = TTApplication.getAppContext().getDatabasePath(String.format("draralix-%d.db", mRemoteDbVersion));

        // A leftover file from an earlier interrupted run is removed first; openOrCreateDatabase
        // would otherwise reopen it with its old tables, and createSchema would then fail.
        if (mDatabaseFile.exists() && !mDatabaseFile.delete()) {
            throw new Exception("New database already exists and can not delete it");
        }

        try {
            mNewDatabase = SQLiteDatabase.openOrCreateDatabase(mDatabaseFile, null);

            // The new database is closed before swapping whether or not the download succeeded, so
            // swapDatabases only receives a closed file.
            try {
                createSchema();
                downloadData();
            } finally {
                mNewDatabase.close();
            }

            swapDatabases();
        } finally {
            if (mDatabaseFile.exists() && !mDatabaseFile.delete()) {
                throw new Exception("Could not delete database file " + mDatabaseFile.toString());
            }
        }
    }

    /**
     * All inserts run in one transaction, so the new file either gets everything or is rolled back
     * before it is deleted. The order matters: copyOfflineSongs and copyFavoriteSongs look songs
     * up in the new songs table, so they must come after downloadSongs.
     */
    private void downloadData() throws Exception {
        mNewDatabase.beginTransaction();
        try {
            createStatements();
            long totalElements = calculateTotalElements();
            // When every endpoint reports zero items, no collection is downloaded, yet the version
            // row is still written, leaving an empty but versioned catalog.
            if (totalElements != 0) {
                downloadAlbums();
                downloadArtists();
                downloadGenres();
                downloadSongs();
                downloadPlaylists();
                downloadMusicSources();
                copyOfflineSongs();
                copyFavoriteSongs();
            }
            setNewLocalDbVersion();
            mNewDatabase.setTransactionSuccessful();
        } finally {
            // Statements are closed before endTransaction ends the transaction, including on
            // failure paths where only some were compiled.
            closeStatements();
            mNewDatabase.endTransaction();
        }
    }

    /**
     * Sums the server-side counts to size the progress bar before downloading. For example, 10
     * albums, 5 artists, 3 genres, 100 songs, 2 playlists and 1 source give 10+5+3+200+2+1 = 221.
     */
    private long calculateTotalElements() throws Exception {
        long totalElements = 0L;
        totalElements += getTotalForRequest("/api/music/albums");
        totalElements += getTotalForRequest("/api/music/artists");
        totalElements += getTotalForRequest("/api/music/genres");
        // The doubling matches the onNewElementProcessed calls in downloadMusicSourceFolderSongs,
        // which tick once per folder song on top of the one tick per song in downloadSongs.
        totalElements += 2 * getTotalForRequest("/api/music/songs"); // songs are processed again as folder songs
        totalElements += getTotalForRequest("/api/music/playlists");
        totalElements += getTotalForRequest("/api/upload/sources");

        setTotalElements(totalElements);
        return totalElements;
    }

    /**
     * Requests a single item (start 0, limit 1) only to read the totalCount field of the response.
     */
    private int getTotalForRequest(String request) throws Exception {
        URL url = new URL(String.format("http://musicsync.example" + request + "?start=%d&limit=%d",
                0,
                1));
        String responseJsonStr = Utils.makeGetRequest(url);
        JSONObject object = new JSONObject(responseJsonStr);

        return object.getInt("totalCount");
    }

    /**
     * Null checks let this run even if createStatements failed partway, closing only the
     * statements that were compiled.
     */
    private void closeStatements() {
        if (statement_InsertFolderSong != null) {
            statement_InsertFolderSong.close();
        }
        if (statement_InsertFolder != null) {
            statement_InsertFolder.close();
        }
        if (statement_InsertFolderSubfolder != null) {
            statement_InsertFolderSubfolder.close();
        }
        if (statement_InsertSource != null) {
            statement_InsertSource.close();
        }
        if (statement_InsertPlaylistSong != null) {
            statement_InsertPlaylistSong.close();
        }
        if (statement_InsertPlaylist != null) {
            statement_InsertPlaylist.close();
        }
        if (statement_InsertSong != null) {
            statement_InsertSong.close();
        }
        if (statement_InsertGenre != null) {
            statement_InsertGenre.close();
        }
        if (statement_InsertArtist != null) {
            statement_InsertArtist.close();
        }
        if (statement_InsertAlbum != null) {
            statement_InsertAlbum.close();
        }
    }

    /**
     * Parameter positions follow the column lists written here, not the column order in
     * createSchema; every bind index in the download methods depends on these lists.
     */
    private void createStatements() throws Exception {
        statement_InsertFolderSong = mNewDatabase.compileStatement("insert into `folder_songs` (`folder_id`, `song_id`) values (?, ?)");
        statement_InsertFolder = mNewDatabase.compileStatement("insert into `folders` (`music_source_id`, `name`, `parent_id`, `id`) values (?, ?, ?, ?)");
        statement_InsertFolderSubfolder = mNewDatabase.compileStatement("insert into `folder_subfolders` (`folder_id`, `subfolder_id`) values (?, ?)");
        statement_InsertSource = mNewDatabase.compileStatement("insert into `sources` (`device_id`, `device_name`, `name`, `root_folder_id`, `songs_count`, `files_size`, `id`) values (?, ?, ?, ?, ?, ?, ?)");
        statement_InsertPlaylistSong = mNewDatabase.compileStatement("insert into `playlist_songs` (`song_id`, `playlist_id`, `playlist_position`) values (?,?,?)");
        statement_InsertPlaylist = mNewDatabase.compileStatement("insert into `playlists` (`title`, `user_id`, `id`) values (?, ?, ?)");
        statement_InsertSong = mNewDatabase.compileStatement("insert into `songs` (`album_id`, `album_artist`, `artist_id`, `duration`, `file_size`, `genre_id`, `title`, `track_number`, `upload_date`, `year`, `id`, artist, album, genre) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        statement_InsertGenre = mNewDatabase.compileStatement("insert into `genres` (`songs_count`, `title`, `id`) values (?, ?, ?)");
        statement_InsertArtist = mNewDatabase.compileStatement("insert into `artists` (`image_url`, `songs_count`, `title`, `id`) values (?, ?, ?, ?)");
        statement_InsertAlbum = mNewDatabase.compileStatement("insert into `albums` (`artist_id`, `cover_art_url`, `songs_count`, `title`, `upload_date`, `year`, `id`, artist, `big_cover_art_url`) values (?, ?, ?, ?, ?, ?, ?, ?, ?)");
    }

    /**
     * Writes the remote version into row id 0 of the new file, so after the swap getLocalDbVersion
     * reads it and the next run sees matching versions.
     */
    private void setNewLocalDbVersion()  {
        mNewDatabase.execSQL("insert into `db_version` (`version`, `id`) values (?, 0)", new Object[] { mRemoteDbVersion });
    }

    /**
     * Default overload that sorts by title.
     */
    private JSONObject getResponse(String request, int start) throws Exception {
        return getResponse(request, start, "title");
    }

    /**
     * Builds the paged URL as request?start=S&limit=200 plus &sort=X when a sort is given. For
     * example, start 400 with sort name gives ?start=400&limit=200&sort=name; a null or empty sort
     * leaves the parameter off.
     */
    private JSONObject getResponse(String request, int start, String sort) throws Exception {
        URL url = new URL(String.format("http://musicsync.example" + request + "?start=%d&limit=%d%s",
                start,
                REQUEST_PAGE_SIZE, TextUtils.isEmpty(sort) ? "" : "&sort=" + sort));
        String responseJsonStr = Utils.makeGetRequest(url);
        JSONObject responseJson = new JSONObject(responseJsonStr);
        return responseJson;
    }

    /**
     * Paging pattern shared by the download methods: do-while so at least one page is requested
     * even when the total is zero, with the loop bound taken from the latest page's totalCount.
     * With 450 items, pages start at 0, 200 and 400, and the loop stops at 600.
     */
    private void downloadAlbums() throws Exception {
        int start = 0;
        int totalCount;
        do {
            // The sort argument also carries the extra bigCovers=true parameter, since getResponse
            // appends it verbatim after &sort=.
            JSONObject responseJson = getResponse("/api/music/albums", start, "title&bigCovers=true");
            totalCount = responseJson.getInt("totalCount");
            JSONArray itemsJson = responseJson.getJSONArray("items");
            int n = itemsJson.length();
            for(int i = 0; i < n; ++i) {
                JSONObject itemJson = itemsJson.getJSONObject(i);
                statement_InsertAlbum.bindString(1, itemJson.getString("artist_id"));
                // Nullable JSON fields are bound as SQL NULL rather than read with getString,
                // which would give the text "null" for a JSON null.
                if (itemJson.isNull("cover_art_url")) {
                    statement_InsertAlbum.bindNull(2);
                } else {
                    statement_InsertAlbum.bindString(2, itemJson.getString("cover_art_url"));
                }
                statement_InsertAlbum.bindLong(3, itemJson.getInt("songs_count"));
                statement_InsertAlbum.bindString(4, itemJson.getString("title"));
                if (itemJson.isNull("upload_date")) {
                    statement_InsertAlbum.bindNull(5);
                } else {
                    statement_InsertAlbum.bindString(5, itemJson.getString("upload_date"));
                }
                if (itemJson.isNull("year")) {
                    statement_InsertAlbum.bindNull(6);
                } else {
                    statement_InsertAlbum.bindLong(6, itemJson.getInt("year"));
                }
                // The album's own id goes last because it is the last column in the insert's list.
                statement_InsertAlbum.bindString(7, itemJson.getString("id"));
                bindString(statement_InsertAlbum, 8, itemJson, "artist");
                if (itemJson.isNull("big_cover_art_url")) {
                    statement_InsertAlbum.bindNull(9);
                } else {
                    statement_InsertAlbum.bindString(9, itemJson.getString("big_cover_art_url"));
                }
                statement_InsertAlbum.execute();
                onNewElementProcessed();
            }

            start += REQUEST_PAGE_SIZE;
        } while(start < totalCount);
    }

    /**
     * Artists may come without an image or title; both become NULL, while songs_count and id must
     * be present or getInt and getString throw and abort the sync.
     */
    private void downloadArtists() throws Exception {
        int start = 0;
        int totalCount;
        do {
            JSONObject responseJson = getResponse("/api/music/artists", start);
            totalCount = responseJson.getInt("totalCount");
            JSONArray itemsJson = responseJson.getJSONArray("items");
            int n = itemsJson.length();
            for(int i = 0; i < n; ++i) {
                JSONObject itemJson = itemsJson.getJSONObject(i);
                if (itemJson.isNull("image_url")) {
                    statement_InsertArtist.bindNull(1);
                } else {
                    statement_InsertArtist.bindString(1, itemJson.getString("image_url"));
                }
                statement_InsertArtist.bindLong(2, itemJson.getInt("songs_count"));
                if (itemJson.isNull("title")) {
                    statement_InsertArtist.bindNull(3);
                } else {
                    statement_InsertArtist.bindString(3, itemJson.getString("title"));
                }
                statement_InsertArtist.bindString(4, itemJson.getString("id"));
                statement_InsertArtist.execute();
                onNewElementProcessed();
            }

            start += REQUEST_PAGE_SIZE;
        } while(start < totalCount);
    }

    /**
     * Genres require all three fields; a missing one throws a JSONException that aborts the whole
     * full sync.
     */
    private void downloadGenres() throws Exception {
        int start = 0;
        int totalCount;
        do {
            JSONObject responseJson = getResponse("/api/music/genres", start);
            totalCount = responseJson.getInt("totalCount");
            JSONArray itemsJson = responseJson.getJSONArray("items");
            int n = itemsJson.length();
            for(int i = 0; i < n; ++i) {
                JSONObject itemJson = itemsJson.getJSONObject(i);
                statement_InsertGenre.bindLong(1, itemJson.getInt("songs_count"));
                statement_InsertGenre.bindString(2, itemJson.getString("title"));
                statement_InsertGenre.bindString(3, itemJson.getString("id"));
                statement_InsertGenre.execute();
                onNewElementProcessed();
            }

            start += REQUEST_PAGE_SIZE;
        } while(start < totalCount);
    }

    /**
     * Songs are keyed by the JSON field song_id, not id, and that value goes into the id column
     * that the favorite and offline copies later check against.
     */
    private void downloadSongs() throws Exception {
        int start = 0;
        int totalCount;
        do {
            JSONObject responseJson = getResponse("/api/music/songs", start);
            totalCount = responseJson.getInt("totalCount");
            JSONArray itemsJson = responseJson.getJSONArray("items");
            int n = itemsJson.length();
            for(int i = 0; i < n; ++i) {
                JSONObject itemJson = itemsJson.getJSONObject(i);
                statement_InsertSong.bindString(1, itemJson.getString("album_id"));
                statement_InsertSong.bindString(2, itemJson.getString("album_artist"));
                statement_InsertSong.bindString(3, itemJson.getString("artist_id"));
                // Duration is read with getInt while file_size uses getLong, since file sizes can
                // exceed the int range.
                statement_InsertSong.bindLong(4, itemJson.getInt("duration"));
                statement_InsertSong.bindLong(5, itemJson.getLong("file_size"));
                statement_InsertSong.bindString(6, itemJson.getString("genre_id"));
                statement_InsertSong.bindString(7, itemJson.getString("title"));
                if (itemJson.isNull("track_number")) {
                    statement_InsertSong.bindNull(8);
                } else {
                    statement_InsertSong.bindLong(8, itemJson.getInt("track_number"));
                }
                if (itemJson.isNull("upload_date")) {
                    statement_InsertSong.bindNull(9);
                } else {
                    statement_InsertSong.bindString(9, itemJson.getString("upload_date"));
                }
                if (itemJson.isNull("year")) {
                    statement_InsertSong.bindNull(10);
                } else {
                    statement_InsertSong.bindLong(10, itemJson.getLong("year"));
                }
                statement_InsertSong.bindString(11, itemJson.getString("song_id"));
                bindString(statement_InsertSong, 12, itemJson, "artist");
                bindString(statement_InsertSong, 13, itemJson, "album");
                bindString(statement_InsertSong, 14, itemJson, "genre");
                statement_InsertSong.execute();
                onNewElementProcessed();
            }

            start += REQUEST_PAGE_SIZE;
        } while(start < totalCount);
    }

    /**
     * Each playlist row is inserted before its songs are fetched, so nested requests run for every
     * playlist while the outer page is being processed.
     */
    private void downloadPlaylists() throws Exception {
        int start = 0;
        int totalCount;
        do {
            JSONObject responseJson = getResponse("/api/music/playlists", start);
            totalCount = responseJson.getInt("totalCount");
            JSONArray itemsJson = responseJson.getJSONArray("items");
            int n = itemsJson.length();
            for(int i = 0; i < n; ++i) {
                JSONObject itemJson = itemsJson.getJSONObject(i);
                statement_InsertPlaylist.bindString(1, itemJson.getString("title"));
                statement_InsertPlaylist.bindString(2, itemJson.getString("user_id"));
                statement_InsertPlaylist.bindString(3, itemJson.getString("id"));
                statement_InsertPlaylist.execute();
                downloadPlaylistSongs(itemJson.getString("id"));
                // Progress ticks once per playlist; the songs inside a playlist add no ticks,
                // matching the single playlist count in calculateTotalElements.
                onNewElementProcessed();
            }

            start += REQUEST_PAGE_SIZE;
        } while(start < totalCount);
    }

    /**
     * Stores song ids in server order, with no sort parameter so the server's own order is kept.
     */
    private void downloadPlaylistSongs(String playlistId) throws Exception {
        int start = 0;
        int totalCount;
        do {
            JSONObject responseJson = getResponse("/api/music/playlists/" + playlistId + "/songs", start, null);
            totalCount = responseJson.getInt("totalCount");
            JSONArray itemsJson = responseJson.getJSONArray("items");
            int n = itemsJson.length();
            for(int i = 0; i < n; ++i) {
                JSONObject itemJson = itemsJson.getJSONObject(i);
                statement_InsertPlaylistSong.bindString(1, itemJson.getString("song_id"));
                statement_InsertPlaylistSong.bindString(2, playlistId);
                // The position runs on across pages: the sixth item (i = 5) of the page that
                // starts at 200 gets position 205.
                statement_InsertPlaylistSong.bindLong(3, start + i);
                statement_InsertPlaylistSong.execute();
            }

            start += REQUEST_PAGE_SIZE;
        } while(start < totalCount);
    }

    /**
     * Binds JSON null or an absent key as SQL NULL, since JSONObject.isNull is true for both;
     * otherwise it binds the value as text.
     */
    private static void bindString(SQLiteStatement statement, int index, JSONObject obj, String name) throws Exception {
        if(obj.isNull(name)) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, obj.getString(name));
        }
    }

    /**
     * Same as bindString but reads the value with getLong, so non-numeric text throws.
     */
    private static void bindLong(SQLiteStatement  statement, int index, JSONObject obj, String name) throws Exception {
        if(obj.isNull(name)) {
            statement.bindNull(index);
        } else {
            statement.bindLong(index, obj.getLong(name));
        }
    }

    /**
     * Sources are sorted by name, and each inserted source triggers a recursive download of its
     * whole folder tree before the next source is handled.
     */
    private void downloadMusicSources() throws Exception {
        int start = 0;
        int totalCount;
        do {
            JSONObject responseJson = getResponse("/api/upload/sources", start, "name");
            totalCount = responseJson.getInt("totalCount");
            JSONArray itemsJson = responseJson.getJSONArray("items");
            int n = itemsJson.length();
            for(int i = 0; i < n; ++i) {
                JSONObject itemJson = itemsJson.getJSONObject(i);
                bindString(statement_InsertSource, 1, itemJson, "device_id");
                bindString(statement_InsertSource, 2, itemJson, "device_name");
                bindString(statement_InsertSource, 3, itemJson, "name");
                bindString(statement_InsertSource, 4, itemJson, "root_folder_id");
                bindLong(statement_InsertSource, 5, itemJson, "songs_count");
                bindLong(statement_InsertSource, 6, itemJson, "files_size");
                bindString(statement_InsertSource, 7, itemJson, "id");
                statement_InsertSource.execute();
                // getString is used here rather than the null-tolerant helper, so a source without
                // id or root_folder_id throws and ends the sync.
                downloadMusicSourceFolder(itemJson.getString("id"), itemJson.getString("root_folder_id"));
                onNewElementProcessed();
            }

            start += REQUEST_PAGE_SIZE;
        } while(start < totalCount);
    }

    /**
     * Fetches the root folder as one object (not a page) and stores its own fields. It then walks
     * the tree below it depth-first and finally stores the root folder's songs.
     */
    private void downloadMusicSourceFolder(String musicSourceId, String sourceFolderId) throws Exception {
        URL url = new URL(String.format("http://musicsync.example/api/upload/source_folders/%s", sourceFolderId));
        String responseJsonStr = Utils.makeGetRequest(url);
        JSONObject itemJson = new JSONObject(responseJsonStr);
        // The root row takes music_source_id and parent_id from the response, while subfolder rows
        // below take them from the caller's arguments.
        bindString(statement_InsertFolder, 1, itemJson, "music_source_id");
        bindString(statement_InsertFolder, 2, itemJson, "name");
        bindString(statement_InsertFolder, 3, itemJson, "parent_id");
        bindString(statement_InsertFolder, 4, itemJson, "id");
        statement_InsertFolder.execute();
        downloadMusicSourceFolderSubfolders(musicSourceId, sourceFolderId);
        downloadMusicSourceFolderSongs(sourceFolderId);
    }

    /**
     * Recursive depth-first walk: every subfolder is inserted as a folder row with its parent set,
     * linked in folder_subfolders, fully expanded and given its songs before the next sibling.
     * Recursion depth equals the depth of the folder tree.
     */
    private void downloadMusicSourceFolderSubfolders(String musicSourceId, String sourceFolderId) throws Exception {
        int start = 0;
        int totalCount;
        do {
            JSONObject responseJson = getResponse("/api/upload/source_folders/" + sourceFolderId + "/subfolders", start, "name");
            totalCount = responseJson.getInt("totalCount");
            JSONArray itemsJson = responseJson.getJSONArray("items");
            int n = itemsJson.length();
            for(int i = 0; i < n; ++i) {
                JSONObject itemJson = itemsJson.getJSONObject(i);
                statement_InsertFolder.bindString(1, musicSourceId);
                bindString(statement_InsertFolder, 2, itemJson, "name");
                // The parent is the folder being listed, not a parent_id field from the response.
                statement_InsertFolder.bindString(3, sourceFolderId);
                bindString(statement_InsertFolder, 4, itemJson, "id");
                statement_InsertFolder.execute();
                statement_InsertFolderSubfolder.bindString(1, sourceFolderId);
                statement_InsertFolderSubfolder.bindString(2, itemJson.getString("id"));
                statement_InsertFolderSubfolder.execute();
                // The recursive call happens inside the page loop, so a deep tree keeps several
                // pages' worth of partially processed JSON alive on the stack.
                downloadMusicSourceFolderSubfolders(musicSourceId, itemJson.getString("id"));
                downloadMusicSourceFolderSongs(itemJson.getString("id"));
            }

            start += REQUEST_PAGE_SIZE;
        } while(start < totalCount);
    }

    /**
     * Links each song of a folder to it and counts one progress tick per link, which is the second
     * half of the doubled song total.
     */
    private void downloadMusicSourceFolderSongs(String sourceFolderId) throws Exception {
        int start = 0;
        int totalCount;
        do {
            JSONObject responseJson = getResponse("/api/upload/source_folders/" + sourceFolderId + "/songs", start);
            totalCount = responseJson.getInt("totalCount");
            JSONArray itemsJson = responseJson.getJSONArray("items");
            int n = itemsJson.length();
            for(int i = 0; i < n; ++i) {
                JSONObject itemJson = itemsJson.getJSONObject(i);
                statement_InsertFolderSong.bindString(1, sourceFolderId);
                statement_InsertFolderSong.bindString(2, itemJson.getString("song_id"));
                statement_InsertFolderSong.execute();
                onNewElementProcessed();
            }

            start += REQUEST_PAGE_SIZE;
        } while(start < totalCount);
    }

    /**
     * Carries offline entries over from the current draralix.db, keeping only those whose song_id
     * exists in the freshly downloaded songs table. Nothing happens when no current database file
     * exists.
     */
    private void copyOfflineSongs() throws Exception {
        File currentDatabaseFile = TTApplication.getAppContext().getDatabasePath("draralix.db");
        if (currentDatabaseFile.exists()) {
            SQLiteStatement statement = null;
            SQLiteStatement checkStatement = null;
            SQLiteDatabase currentDatabase = null;
            Cursor cursor = null;
            try {
                statement = mNewDatabase.compileStatement("insert into `offline_songs` (`id`, `song_id`) values (?,?)");
                checkStatement = mNewDatabase.compileStatement("select exists (select * from `songs` where `id` = ?)");
                // The old database is opened read-only alongside the new one inside the new
                // database's open transaction.
                currentDatabase = SQLiteDatabase.openDatabase(currentDatabaseFile.toString(), null, SQLiteDatabase.OPEN_READONLY);
                cursor = currentDatabase.rawQuery("select `id`, `song_id` from `offline_songs`", new String[0]);
                // On an empty table moveToFirst leaves the cursor after the last row, so the loop
                // body never runs.
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    String song_id = cursor.getString(1);
                    checkStatement.bindString(1, song_id);
                    // The exists query returns 1 or 0; 0 means the song is not in the new catalog,
                    // so that offline entry is dropped.
                    if (checkStatement.simpleQueryForLong() != 0) {
                        statement.bindString(1, song_id);
                        // Both columns receive the same song_id value.
                        statement.bindString(2, song_id);
                        statement.execute();
                    }
                    cursor.moveToNext();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (currentDatabase != null) {
                    currentDatabase.close();
                }
                if (checkStatement != null) {
                    checkStatement.close();
                }
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    /**
     * Carries favorites over from the current database. A row with a path is kept even if its song
     * is gone from the new catalog; one without a path is kept only when that song still exists.
     * Any error is reported and swallowed, so the full sync goes on without the remaining
     * favorites.
     */
    private void copyFavoriteSongs() throws Exception {
        File currentDatabaseFile = TTApplication.getAppContext().getDatabasePath("draralix.db");
        if (currentDatabaseFile.exists()) {
            SQLiteStatement statement = null;
            SQLiteStatement checkStatement = null;
            SQLiteDatabase currentDatabase = null;
            Cursor cursor = null;
            try {
                statement = mNewDatabase.compileStatement("insert into `favorite_songs` (`id`, `album_id`, album, `album_artist`, `artist_id`, artist, `duration`, `file_size`, `genre_id`, genre, `title`, `track_number`, `upload_date`, `year`, `cover_art_url`, `big_cover_art_url`, `path`)  values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                checkStatement = mNewDatabase.compileStatement("select exists (select * from `songs` where `id` = ?)");
                currentDatabase = SQLiteDatabase.openDatabase(currentDatabaseFile.toString(), null, SQLiteDatabase.OPEN_READONLY);
                // Tells the later binding step whether the cursor has a seventeenth column.
                boolean needBigCover = true;
                try {
                    // The first query asks for big_cover_art_url; a current database whose
                    // favorite_songs table lacks that column makes it throw, and the shorter query
                    // below is used instead.
                    cursor = currentDatabase.rawQuery("select `id`, `album_id`, album, `album_artist`, `artist_id`, artist, `duration`, `file_size`, `genre_id`, genre, `title`, `track_number`, `upload_date`, `year`, `cover_art_url`, `path`, `big_cover_art_url` from `favorite_songs`", new String[0]);
                } catch (SQLiteException e) {
                    needBigCover = false;
                    cursor = currentDatabase.rawQuery("select `id`, `album_id`, album, `album_artist`, `artist_id`, artist, `duration`, `file_size`, `genre_id`, genre, `title`, `track_number`, `upload_date`, `year`, `cover_art_url`, `path` from `favorite_songs`", new String[0]);
                }
                cursor.moveToFirst();
                while(!cursor.isAfterLast()) {
                    // Column 15 is path in both query variants, so the offline test works
                    // whichever query succeeded.
                    boolean isOffline = cursor.getString(15) != null;
                    long isExists = 0;
                    // The existence lookup is skipped for rows with a path, since they are kept
                    // regardless.
                    if (!isOffline) {
                        String song_id = cursor.getString(0);
                        checkStatement.bindString(1, song_id);
                        isExists = checkStatement.simpleQueryForLong();
                    }

                    if (isOffline || isExists != 0) {
                        bindNullOrNotString(statement,1, cursor.getString(0));
                        bindNullOrNotString(statement,2, cursor.getString(1));
                        bindNullOrNotString(statement,3, cursor.getString(2));
                        bindNullOrNotString(statement,4, cursor.getString(3));
                        bindNullOrNotString(statement,5, cursor.getString(4));
                        bindNullOrNotString(statement,6, cursor.getString(5));
                        // Numeric columns are read with getLong, so a NULL duration, size, track
                        // number or year is copied as 0 rather than NULL.
                        statement.bindLong(7, cursor.getLong(6));
                        statement.bindLong(8, cursor.getLong(7));
                        bindNullOrNotString(statement,9, cursor.getString(8));
                        bindNullOrNotString(statement,10, cursor.getString(9));
                        bindNullOrNotString(statement,11, cursor.getString(10));
                        statement.bindLong(12, cursor.getLong(11));
                        bindNullOrNotString(statement,13, cursor.getString(12));
                        statement.bindLong(14, cursor.getLong(13));
                        bindNullOrNotString(statement,15, cursor.getString(14));
                        // the insert takes big_cover_art_url before path; the select gives path first
                        bindNullOrNotString(statement,17, cursor.getString(15));
                        // Without the big cover column, parameter 16 is never bound and is
                        // inserted as NULL.
                        if (needBigCover) {
                            bindNullOrNotString(statement,16, cursor.getString(16));
                        }
                        statement.execute();
                    }
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                Utils.reportError(e, false);
                e.printStackTrace();
            } finally {

                if (cursor != null) {
                    cursor.close();
                }
                if (currentDatabase != null) {
                    currentDatabase.close();
                }
                if (checkStatement != null) {
                    checkStatement.close();
                }
                if (statement != null) {
                    statement.close();
                }

            }
        }
    }

    /**
     * Binds text or NULL depending on the cursor value; used for the favorite copy, where
     * getString returns null for NULL cells.
     */
    private void bindNullOrNotString(SQLiteStatement statement, int column, String value) {
        if (value != null) {
            statement.bindString(column, value);
        } else {
            statement.bindNull(column);
        }
    }

    /**
     * Hands the closed new file to TTDatabaseHelper; fullSynchronize then deletes whatever is
     * still at that path.
     */
    private void swapDatabases() throws Exception {
        TTDatabaseHelper.getSharedInstance().swapWithDatabase(mDatabaseFile);
    }

    /**
     * Creates every table the download and copy steps write to, plus player_songs. It also sets
     * user_version in the new file, and all of it runs before the data transaction starts.
     */
    private void createSchema() throws Exception {
        final String[] schema = {
                "CREATE TABLE `albums` (`artist_id` VARCHAR, artist text , `cover_art_url` VARCHAR , `big_cover_art_url` VARCHAR , `songs_count` INTEGER , `title` VARCHAR , `upload_date` VARCHAR , `year` INTEGER , `id` VARCHAR , PRIMARY KEY (`id`) )",
                "CREATE TABLE `artists` (`image_url` VARCHAR , `songs_count` INTEGER , `title` VARCHAR , `id` VARCHAR , PRIMARY KEY (`id`) )",
                "CREATE TABLE `db_version` (`version` BIGINT , `id` INTEGER , PRIMARY KEY (`id`) )",
                "CREATE TABLE `folder_songs` (`folder_id` VARCHAR , `song_id` VARCHAR , `id` INTEGER PRIMARY KEY AUTOINCREMENT )",
                "CREATE TABLE `folder_subfolders` (`folder_id` VARCHAR , `subfolder_id` VARCHAR , `id` INTEGER PRIMARY KEY AUTOINCREMENT )",
                "CREATE TABLE `folders` (`music_source_id` VARCHAR , `name` VARCHAR , `parent_id` VARCHAR , `id` VARCHAR , PRIMARY KEY (`id`) )",
                "CREATE TABLE `genres` (`songs_count` INTEGER , `title` VARCHAR , `id` VARCHAR , PRIMARY KEY (`id`) )",
                "CREATE TABLE `offline_songs` (`id` VARCHAR , `song_id` VARCHAR , PRIMARY KEY (`id`) )",
                "CREATE TABLE `player_songs` (`id` VARCHAR , `album_id` VARCHAR, album text , `album_artist` VARCHAR , `artist_id` VARCHAR, artist text , `duration` INTEGER , `file_size` INTEGER , `genre_id` VARCHAR, genre text , `title` VARCHAR , `track_number` INTEGER , `upload_date` VARCHAR , `year` INTEGER , `cover_art_url` VARCHAR , `big_cover_art_url` VARCHAR, `path` VARCHAR , PRIMARY KEY (`id`) )",
                "CREATE TABLE `favorite_songs` (`id` VARCHAR , `album_id` VARCHAR, album text , `album_artist` VARCHAR , `artist_id` VARCHAR, artist text , `duration` INTEGER , `file_size` INTEGER , `genre_id` VARCHAR, genre text , `title` VARCHAR , `track_number` INTEGER , `upload_date` VARCHAR , `year` INTEGER , `cover_art_url` VARCHAR , `big_cover_art_url` VARCHAR, `path` VARCHAR , PRIMARY KEY (`id`) )",
                "CREATE TABLE `playlist_songs` (`song_id` VARCHAR , `playlist_id` VARCHAR , `id` INTEGER PRIMARY KEY AUTOINCREMENT, `playlist_position` INTEGER)",
                "CREATE TABLE `playlists` (`title` VARCHAR , `user_id` VARCHAR , `id` VARCHAR , PRIMARY KEY (`id`) )",
                "CREATE TABLE `songs` (`album_id` VARCHAR, album text , `album_artist` VARCHAR , `artist_id` VARCHAR, artist text , `duration` INTEGER , `file_size` INTEGER , `genre_id` VARCHAR, genre text , `title` VARCHAR , `track_number` INTEGER , `upload_date` VARCHAR , `year` INTEGER , `id` VARCHAR , PRIMARY KEY (`id`) )",
                "CREATE TABLE `sources` (`device_id` VARCHAR , `device_name` VARCHAR , `name` VARCHAR , `root_folder_id` VARCHAR , `songs_count` INTEGER , `files_size` INTEGER ,`id` VARCHAR , PRIMARY KEY (`id`) )",
                "PRAGMA user_version = 4"
        };

        // Statements run in array order, and the first failure throws out of fullSynchronize.
        for (String statement : schema) {
            mNewDatabase.execSQL(statement);
        }
    }

    /**
     * Loads the single version row (id 0) through the DAO refresh; when refresh leaves version
     * null, -1 is returned, so the comparison in run sees a mismatch unless the server reports -1.
     */
    private long getLocalDbVersion() throws Exception {
        DBVersion dbVersion = new DBVersion();
        dbVersion.id = 0;
        TTDatabaseHelper.getSharedInstance().getDbVersionDao().refresh(dbVersion);

        return dbVersion.version == null ? -1L : dbVersion.version;
    }

    /**
     * Asks the server for change messages newer than mLocalDbVersion, so it must be called after
     * run has set that field.
     */
    private JSONObject getRemoteDbChanges() throws Exception {
        URL url = new URL("http://musicsync.example/api/users/db_updates" + "?db_version=" + mLocalDbVersion);
        String string = Utils.makeGetRequest(url);
        return new JSONObject(string);
    }

    /**
     * Reads the server's current catalog version from the result field of the response.
     */
    private long getRemoteDbVersion() throws Exception {
        URL url = new URL("http://musicsync.example/api/music/db_version");
        String string = Utils.makeGetRequest(url);
        JSONObject object = new JSONObject(string);
        return object.getLong("result");
    }

    /**
     * Queues this instance on the single-thread pool; calls made while a run is in progress wait
     * and then run one after another on the same instance.
     */
    public void runInBackground() {
        threadPool.submit(this);
    }
}
