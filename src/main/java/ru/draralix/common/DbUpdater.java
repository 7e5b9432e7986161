/*
 * Applies server push messages that each describe one change to the local music database, and
 * reports whether the change was applied. processUpdateMessage cleans the escaped JSON payload and
 * dispatches on object type to a handler for each entity. On success it stores the newer database
 * version and may broadcast which entity changed. The song handlers keep the artist, album and
 * genre song counts in step with the songs table, and fetch unknown artists and albums from the
 * server. The broadcast choice is held in a static field that is set at the start of each message,
 * so the helpers that broadcast use the value from the message currently being handled.
 */
package ru.draralix.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.draralix.android.TTApplication;
import ru.draralix.api.AlbumUtils;
import ru.draralix.api.ArtistUtils;
import ru.draralix.api.GenreUtils;
import ru.draralix.api.PlaylistUtils;
import ru.draralix.api.SongsUtils;
import ru.draralix.api.SourceUtils;
import ru.draralix.entities.DBVersion;
import ru.draralix.entities.FolderSongs;
import ru.draralix.entities.PlaylistSongs;
import ru.draralix.entities.TTAlbum;
import ru.draralix.entities.TTArtist;
import ru.draralix.entities.TTGenre;
import ru.draralix.entities.TTPlaylist;
import ru.draralix.entities.TTSong;
import ru.draralix.entities.TTSource;

public class DbUpdater {

    /**
     * Copied from needBroadcast at the start of every processUpdateMessage call and read by
     * sendBroadcast, including when addArtist, addAlbum and addGenre call it, so it always
     * reflects the latest message.
     */
    private static boolean mNeedBroadcast;

    /**
     * Syncs nothing itself; it only records the force-sync flag in the app's private preferences.
     * commit() writes synchronously, so the flag is stored before this returns.
     */
    public static void fullSync() {
        Context context = TTApplication.getAppContext();
        SharedPreferences preferences = context.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        preferences.edit()
                .putBoolean(Constants.SHOULD_FORCE_SYNC, true)
                .commit();
    }

    /**
     * Returns true only when the chosen handler reports a change and no exception escapes. Unknown
     * object types, handlers that return false and any exception all give false, and then neither
     * the version row nor a broadcast is touched. db_update_type, id and the cleaned extra_data go
     * to the handler unchanged.
     */
    public static boolean processUpdateMessage(int db_version, int object_type,
                                               int db_update_type, String id, String extra_data, boolean needBroadcast) {

        mNeedBroadcast = needBroadcast;
        TTDatabaseHelper dbHelper = TTDatabaseHelper.getSharedInstance();
        boolean result;
        // Strip the extra escaping the payload arrives with
        if (!TextUtils.isEmpty(extra_data)) {
            // Each replacement works on the raw text: a backslash followed by n is removed, a
            // quote before an opening brace or after a closing brace is dropped, a backslash-quote
            // pair becomes a plain quote, and a backslash before u is dropped. For example
            // {"song":"{\"title\":\"A\"}"} becomes {"song":{"title":"A"}}, so nested objects parse
            // as objects instead of strings.
            extra_data = extra_data.replaceAll("\\\\n", "");
            extra_data = extra_data.replaceAll("\\\"\\{", "{");
            extra_data = extra_data.replaceAll("\\}\\\"", "}");
            extra_data = extra_data.replaceAll("\\\\\\\"", "\"");
            extra_data = extra_data.replaceAll("\\\\u", "u");
        }
        try {
            result = false;
            // Stays empty when object_type matches no case, but result is then false, so the empty
            // name is never broadcast.
            String entityName = "";
            switch (object_type) {
                case 1:
                    result = processMessageAlbum(db_update_type, id, extra_data);
                    entityName = AlbumUtils.class.getCanonicalName();
                    break;
                case 2:
                    result = processMessageArtist(db_update_type, id, extra_data);
                    entityName = ArtistUtils.class.getCanonicalName();
                    break;
                case 3:
                    result = processMessagePlaylist(db_update_type, id, extra_data);
                    entityName = PlaylistUtils.class.getCanonicalName();
                    break;
                case 4:
                    result = processMessageSong(db_update_type, id, extra_data);
                    entityName = SongsUtils.class.getCanonicalName();
                    break;
                case 5:
                    result = processMessageGenre(db_update_type, id, extra_data);
                    entityName = GenreUtils.class.getCanonicalName();
                    break;
                case 6:
                    result = processMessageSource(db_update_type, id, extra_data);
                    entityName = SourceUtils.class.getCanonicalName();
                    break;
                // Types 6 and 7 both report the source utility class name, so a receiver cannot
                // tell a source change from a folder change by this extra alone.
                case 7:
                    result = processMessageSourceFolder(db_update_type, id, extra_data);
                    entityName = SourceUtils.class.getCanonicalName();
                    break;
            }
            // Versions only move forward. With a local version of 40, a message with version 42
            // stores 42, while one with version 39 leaves 40. The applied change is broadcast in
            // both cases.
            if (result) {
                Dao<DBVersion, Integer> dbVersionDao = dbHelper.getDbVersionDao();
                // The stored version is a long, narrowed to int here before the comparison.
                int localDbVersion = (int) getLocalDbVersion(dbVersionDao);
                if (db_version > localDbVersion) {
                    DBVersion dbVersion = new DBVersion();
                    // The version lives in a single row with id 0, the same row getLocalDbVersion
                    // reads back.
                    dbVersion.id = 0;
                    dbVersion.version = (long) db_version;
                    dbVersionDao.createOrUpdate(dbVersion);
                }
                sendBroadcast(entityName);
            }
        } catch (Exception e) {
            result = false;
        }


        return result;
    }

    /**
     * Sends an app-wide broadcast that carries the changed entity's class name. Nothing is sent
     * when the current message asked for no broadcast.
     */
    private static void sendBroadcast(String entityName) {
        if (mNeedBroadcast) {
            Intent intentLocal = new Intent(Constants.DB_UPDATED_BROADCAST);
            intentLocal.putExtra(Constants.SP_ENTITY_NAME, entityName);
            TTApplication.getAppContext().sendBroadcast(intentLocal);
        }
    }

    /**
     * Update types 1 and 2 both write the title through createOrUpdate, so a create for an
     * existing id overwrites it and an update for an unknown id creates it. Type 3 deletes by id,
     * 9 removes listed songs from the playlist and 11 appends them. Any other type, or a missing
     * id, payload or required key, returns false.
     */
    private static boolean processMessagePlaylist(int db_update_type, String id, String extra_data) throws Exception {
        TTDatabaseHelper dbHelper = TTDatabaseHelper.getSharedInstance();
        switch (db_update_type) {
            case 1:
                if (id != null && id.length() > 0 && extra_data != null && extra_data.length() > 0) {
                    JSONObject jsonObject = new JSONObject(extra_data);
                    if (jsonObject.has("title")) {
                        TTPlaylist playlist = new TTPlaylist();
                        playlist.id = id;
                        playlist.title = jsonObject.getString("title");
                        Dao<TTPlaylist, String> playlistDao = dbHelper.getPlaylistDao();
                        playlistDao.createOrUpdate(playlist);
                        return true;
                    }
                }
                break;
            case 2:
                if (id != null && id.length() > 0 && extra_data != null && extra_data.length() > 0) {
                    JSONObject jsonObject = new JSONObject(extra_data);
                    if (jsonObject.has("title")) {
                        TTPlaylist playlist = new TTPlaylist();
                        playlist.id = id;
                        playlist.title = jsonObject.getString("title");
                        Dao<TTPlaylist, String> playlistDao = dbHelper.getPlaylistDao();
                        playlistDao.createOrUpdate(playlist);
                        return true;
                    }
                }
                break;
            case 3:
                if (id != null && id.length() > 0) {
                    Dao<TTPlaylist, String> playlistDao = dbHelper.getPlaylistDao();
                    // Only the playlist row is deleted here; this method does not touch its
                    // playlist_songs rows.
                    playlistDao.deleteById(id);
                    return true;
                }
                break;
            case 9:
                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(extra_data)) {
                    JSONObject jsonObject = new JSONObject(extra_data);
                    if (jsonObject.has("song_ids")) {
                        JSONArray songsArray = jsonObject.getJSONArray("song_ids");
                        Dao<PlaylistSongs, Integer> playlistSongsDao = dbHelper.getPlaylistSongsDao();
                        String rawSql;
                        int arraySize = songsArray.length();
                        // Each listed song id gets its own delete. An id that is not in the
                        // playlist deletes nothing, and the message still counts as applied.
                        for (int i = 0; i < arraySize; i++) {
                            String song_id = songsArray.getString(i);
                            rawSql = "delete from playlist_songs where song_id=? and playlist_id=?";
                            playlistSongsDao.executeRaw(rawSql, song_id, id);
                        }
                        return true;
                    }
                }
                break;
            case 11:
                if (id != null && id.length() > 0 && extra_data != null && extra_data.length() > 0) {
                    JSONObject jsonObject = new JSONObject(extra_data);
                    if (jsonObject.has("song_ids")) {
                        JSONArray songsArray = jsonObject.getJSONArray("song_ids");
                        Dao<PlaylistSongs, Integer> playlistSongsDao = dbHelper.getPlaylistSongsDao();
                        // Positions continue after the highest position already used in this
                        // playlist. For example, if its last song is at 40, the first appended
                        // song gets position 41, then 42, and so on.
                        long existingSongsCount = playlistSongsDao.queryRawValue(
                                "select coalesce(max(playlist_position), 0) from playlist_songs where playlist_id=?", id);
                        String rawSql;
                        int arraySize = songsArray.length();
                        // Songs are inserted in array order, so the array order becomes their
                        // order after the playlist's existing songs.
                        for (int i = 0; i < arraySize; i++) {
                            String song_id = songsArray.getString(i);
                            rawSql = "insert into playlist_songs (song_id, playlist_id, playlist_position) values(?, ?, ?)";
                            playlistSongsDao.executeRaw(rawSql, song_id, id, String.valueOf((i + existingSongsCount + 1)));
                        }
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Artist, album and genre messages (object types 2, 1 and 5) always return false, so they
     * never change the database or the stored version and never trigger a broadcast.
     */
    private static boolean processMessageArtist(int db_update_type, String id, String extra_data) {
        return false;
    }

    private static boolean processMessageAlbum(int db_update_type, String id, String extra_data) {
        return false;
    }

    /**
     * Update type 1 creates a song, 2 replaces a song already stored, 3 deletes one and 15 sets a
     * ringtone. For types 1 to 3 the linked artist, album and genre counters are adjusted before
     * the song row is written or removed, so the counts follow the songs table.
     */
    private static boolean processMessageSong(int db_update_type, String id, String extra_data) throws Exception {
        boolean result = true;
        TTDatabaseHelper dbHelper = TTDatabaseHelper.getSharedInstance();
        Dao<TTArtist, String> artistDao = dbHelper.getArtistDao();
        Dao<TTAlbum, String> albumDao = dbHelper.getAlbumDao();
        Dao<TTSong, String> songDao = dbHelper.getSongDao();
        Dao<TTGenre, String> genreDao = dbHelper.getGenreDao();
        switch (db_update_type) {
            case 1: {
                TTSong song = getSongFromJson(id, extra_data);
                if (song != null) {
                    // An artist or album missing locally is fetched from the server instead of
                    // counted up, so its count comes from the server response. A missing genre is
                    // created with a count of 1.
                    createArtistOrUpdateCount(artistDao, song.artist_id);
                    createAlbumOrUpdateCount(albumDao, song.album_id);
                    createGenreOrUpdateCount(genreDao, song);
                    songDao.createOrUpdate(song);

                    return result;
                }
                break;
            }
            case 2: {
                TTSong song = getSongFromJson(id, extra_data);
                // oldSong must exist, so an update for a song that is not stored locally is
                // dropped. The comparisons below treat null artist, album or genre ids as values.
                TTSong oldSong = songDao.queryForId(id);
                if (song != null && oldSong != null) {
                    // Counts move only for ids that changed. Moving a song from artist A to artist
                    // B adds one to B (or fetches B) and subtracts one from A; ids that stay the
                    // same are left alone.
                    if (!TextUtils.equals(oldSong.artist_id, song.artist_id)) {
                        createArtistOrUpdateCount(artistDao, song.artist_id);
                        decreaseArtistCount(artistDao, oldSong.artist_id);
                    }
                    if (!TextUtils.equals(oldSong.album_id, song.album_id)) {
                        createAlbumOrUpdateCount(albumDao, song.album_id);
                        decreaseAlbumCount(albumDao, oldSong.album_id);
                    }
                    if (!TextUtils.equals(oldSong.genre_id, song.genre_id)) {
                        createGenreOrUpdateCount(genreDao, song);
                        decreaseGenreCount(genreDao, oldSong.genre_id);
                    }
                    songDao.createOrUpdate(song);

                    return result;
                }
                break;
            }
            case 3:
                if (id != null && id.length() > 0) {
                    // The counters are decreased using the stored song's ids before the row is
                    // removed, since those ids cannot be read back after deleteById.
                    TTSong song = songDao.queryForId(id);
                    decreaseArtistCount(artistDao, song.artist_id);
                    decreaseAlbumCount(albumDao, song.album_id);
                    decreaseGenreCount(genreDao, song.genre_id);
                    songDao.deleteById(id);
                    return result;
                }
                break;
            // Returns true whether or not the ringtone was set; setting it is skipped while a
            // download is in progress or when the payload has no song_id. extra_data must parse as
            // a JSON object, or the exception makes the whole message fail.
            case 15: {
                JSONObject jsonObject = new JSONObject(extra_data);
                if (jsonObject.has("song_id")) {
                    RingtoneUtils ringtoneUtils = RingtoneUtils.getSharedInstance();
                    if (!ringtoneUtils.isDownloading()) {
                        ringtoneUtils.setRingtone(jsonObject.getString("song_id"));
                        return result;
                    }
                }

                return result;
            }
        }
        return false;
    }

    private static boolean processMessageGenre(int db_update_type, String id, String extra_data) {
        return false;
    }

    /**
     * Handles only update type 13, and only when the payload's path value is the literal text [].
     * In that case the song is linked to the source's root folder and the source's song count goes
     * up by one. Any other path falls through to default and returns false, as does any other
     * type.
     */
    private static boolean processMessageSource(int db_update_type, String id, String extra_data) throws Exception {
        boolean result;
        TTDatabaseHelper dbHelper = TTDatabaseHelper.getSharedInstance();
        switch (db_update_type) {
            case 13:
                JSONObject jsonObject = new JSONObject(extra_data);
                Dao<FolderSongs, Integer> folderSongsDao = dbHelper.getFolderSongsDao();
                if ("[]".equals(jsonObject.getString("path"))) {
                    TTSource source = dbHelper.getSourceById(id);
                    String rawSql = "insert into folder_songs (folder_id, song_id) values(?, ?)";
                    folderSongsDao.executeRaw(rawSql, source.root_folder_id, jsonObject.getString("song_id"));
                    source.songs_count++;
                    dbHelper.getSourceDao().update(source);
                    result = true;
                    break;
                }
            default:
                result = false;
                break;
        }


        return result;
    }

    /**
     * Handles only update type 14, linking the payload's song_id to the folder whose id is passed
     * as id. A missing id or payload falls through to default and returns false. A payload without
     * song_id throws, and the message fails.
     */
    private static boolean processMessageSourceFolder(int db_update_type, String id, String extra_data) throws Exception {
        boolean result;
        TTDatabaseHelper dbHelper = TTDatabaseHelper.getSharedInstance();
        switch (db_update_type) {
            case 14:
                if (id != null && id.length() > 0 && extra_data != null && extra_data.length() > 0) {
                    JSONObject jsonObject = new JSONObject(extra_data);
                    Dao<FolderSongs, Integer> folderSongsDao = dbHelper.getFolderSongsDao();
                    String rawSql = "insert into folder_songs (folder_id, song_id) values(?, ?)";
                    folderSongsDao.executeRaw(rawSql, id, jsonObject.getString("song_id"));
                    result = true;
                    break;
                }
            default:
                result = false;
                break;

        }

        return result;
    }


    /**
     * Fetches the artist with a GET request to the music API and stores it. The stored id is taken
     * from the response, not from artistsId. An absent or null title or image becomes null, and a
     * missing count becomes 0. Also broadcasts an artist change when the current message asked for
     * broadcasts.
     */
    private static TTArtist addArtist(String artistsId) throws Exception {
        URL url = new URL(String.format("http://music-service.example/api/music/artists/%s", artistsId));
        String responseJsonStr = Utils.makeGetRequest(url);
        JSONObject itemJson;
        itemJson = new JSONObject(responseJsonStr);
        TTDatabaseHelper dbHelper = TTDatabaseHelper.getSharedInstance();
        Dao<TTArtist, String> artistDao = dbHelper.getArtistDao();
        TTArtist artist = new TTArtist();
        artist.id = itemJson.getString("id");
        artist.title = itemJson.isNull("title") ? null : itemJson.getString("title");
        artist.songs_count = itemJson.isNull("songs_count") ? 0 : itemJson.getInt("songs_count");
        artist.image_url = !itemJson.isNull("image_url") ? itemJson.getString("image_url") : null;
        artistDao.createOrUpdate(artist);
        sendBroadcast(ArtistUtils.class.getCanonicalName());
        return artist;
    }

    /**
     * Works like addArtist but for albums, and also asks for big covers. artist_id is read with
     * getString, so a response without it throws and the whole message is reported as failed.
     */
    private static TTAlbum addAlbum(String albumId) throws Exception {
        URL url = new URL(String.format("http://music-service.example/api/music/albums/%s/?bigCovers=true", albumId));
        String responseJsonStr = Utils.makeGetRequest(url);
        JSONObject itemJson;
        itemJson = new JSONObject(responseJsonStr);
        TTDatabaseHelper dbHelper = TTDatabaseHelper.getSharedInstance();
        Dao<TTAlbum, String> albumDao = dbHelper.getAlbumDao();
        TTAlbum album = new TTAlbum();
        album.id = itemJson.getString("id");
        album.artist_id = itemJson.getString("artist_id");
        album.artist = itemJson.isNull("artist") ? null : itemJson.getString("artist");
        album.songs_count = itemJson.isNull("songs_count") ? 0 : itemJson.getInt("songs_count");
        album.title = itemJson.isNull("title") ? null : itemJson.getString("title");
        album.cover_art_url = itemJson.isNull("cover_art_url") ? null : itemJson.getString("cover_art_url");
        album.big_cover_art_url = itemJson.isNull("big_cover_art_url") ? null : itemJson.getString("big_cover_art_url");
        album.year = !itemJson.isNull("year") ? itemJson.getInt("year") : 0;
        album.upload_date = !itemJson.isNull("upload_date") ? itemJson.getString("upload_date") : null;
        albumDao.createOrUpdate(album);
        sendBroadcast(AlbumUtils.class.getCanonicalName());
        return album;
    }

    /**
     * Creates the genre locally from the song's own genre id and title, with no request. Its count
     * starts at 1 because it is only called when the genre is not yet stored, for the song being
     * added.
     */
    private static TTGenre addGenre(String id, String title) throws Exception {
        TTDatabaseHelper dbHelper = TTDatabaseHelper.getSharedInstance();
        Dao<TTGenre, String> genreDao = dbHelper.getGenreDao();
        TTGenre genre = new TTGenre();
        genre.id = id;
        genre.songs_count = 1;
        genre.title = title;
        genreDao.createOrUpdate(genre);
        sendBroadcast(GenreUtils.class.getCanonicalName());
        return genre;
    }

    /**
     * Returns null unless id and extra_data are non-empty and the payload has a song object; a
     * null makes create and update messages return false. The id comes from the message, not from
     * the payload. Null or missing text fields become null and missing numbers become 0.
     * track_number and year are read as strings and parsed, so a non-numeric value throws and
     * fails the message.
     */
    private static TTSong getSongFromJson(String id, String extra_data) throws Exception {
        if (id != null && id.length() > 0 && extra_data != null && extra_data.length() > 0) {
            JSONObject jsonObject = new JSONObject(extra_data);
            if (jsonObject.has("song")) {
                JSONObject songObject = jsonObject.getJSONObject("song");
                TTSong song = new TTSong();
                song.id = id;
                song.title = songObject.isNull("title") ? null : songObject.getString("title");
                song.artist = songObject.isNull("artist") ? null : songObject.getString("artist");
                song.album_artist = songObject.isNull("album_artist") ? null : songObject.getString("album_artist");
                song.album = songObject.isNull("album") ? null : songObject.getString("album");
                song.duration = songObject.isNull("duration") ? 0 : songObject.getInt("duration");
                song.genre = songObject.isNull("genre") ? null : songObject.getString("genre");
                song.file_size = songObject.isNull("file_size") ? 0 : songObject.getLong("file_size");
                song.genre_id = songObject.isNull("genre_id") ? null : songObject.getString("genre_id");
                song.artist_id = songObject.isNull("artist_id") ? null : songObject.getString("artist_id");
                song.album_id = songObject.isNull("album_id") ? null : songObject.getString("album_id");
                song.upload_date = !songObject.isNull("upload_date") ? songObject.getString("upload_date") : null;
                song.track_number = songObject.isNull("track_number") ? 0 : Integer.valueOf(songObject.getString("track_number"));
                song.year = !songObject.isNull("year") ? Integer.valueOf(songObject.getString("year")) : 0;

                return song;
            }
        }
        return null;
    }

    /**
     * Looks the artist up by id. If it is absent, addArtist fetches and stores it; otherwise its
     * count goes up by one and is saved. The album and genre helpers below follow the same
     * pattern.
     */
    private static void createArtistOrUpdateCount(Dao<TTArtist, String> artistDao, String id) throws Exception {
        TTArtist artist = artistDao.queryForId(id);
        if (artist == null) {
            addArtist(id);
        } else {
            artist.songs_count++;
            artistDao.update(artist);
        }
    }

    private static void createAlbumOrUpdateCount(Dao<TTAlbum, String> albumDao, String id) throws Exception {
        TTAlbum album = albumDao.queryForId(id);
        if (album == null) {
            addAlbum(id);
        } else {
            album.songs_count++;
            albumDao.update(album);
        }
    }

    private static void createGenreOrUpdateCount(Dao<TTGenre, String> genreDao, TTSong song) throws Exception {
        TTGenre genre = genreDao.queryForId(song.genre_id);
        if (genre == null) {
            addGenre(song.genre_id, song.genre);
        } else {
            genre.songs_count++;
            genreDao.update(genre);
        }
    }

    /**
     * Does nothing for an id that is not stored locally. The album and genre decrease helpers
     * below share this pattern.
     */
    private static void decreaseArtistCount(Dao<TTArtist, String> artistDao, String id) throws Exception {
        TTArtist artist = artistDao.queryForId(id);
        if (artist != null) {
            artist.songs_count--;
            artistDao.update(artist);
        }
    }

    private static void decreaseAlbumCount(Dao<TTAlbum, String> albumDao, String id) throws Exception {
        TTAlbum album = albumDao.queryForId(id);
        if (album != null) {
            album.songs_count--;
            albumDao.update(album);
        }
    }

    private static void decreaseGenreCount(Dao<TTGenre, String> genreDao, String id) throws Exception {
        TTGenre genre = genreDao.queryForId(id);
        if (genre != null) {
            genre.songs_count--;
            genreDao.update(genre);
        }
    }

    /**
     * Reads the single version row with id 0 by refreshing a blank object that has that id. If
     * version is still null afterwards, -1 is returned, so any non-negative incoming version
     * counts as newer.
     */
    public static long getLocalDbVersion(Dao<DBVersion, Integer> dbVersionDao) throws Exception {
        DBVersion v = new DBVersion();
        v.id = 0;
        dbVersionDao.refresh(v);
        return (v.version == null ? -1 : v.version);
    }

}
