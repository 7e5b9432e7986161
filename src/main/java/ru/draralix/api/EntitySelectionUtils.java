/*
 * Builds, sorts and searches the entity lists that list screens show, merging rows from the shared
 * database helper with songs, albums, artists and genres found on the device. getEntities picks a
 * source by the fully qualified name of a utils class: with an id it lists that item's children,
 * otherwise the top-level collection. The search methods follow the same steps: database results
 * first, device results appended, then a sort. The static comparators feed the sort helpers, and
 * when the network is down song lists are reordered so offline-playable songs come first. An
 * optional listener is told at most once per call that database-backed entries were found, and
 * recursiveProcessSongsToOffline flattens a mixed selection into songs.
 */
package ru.draralix.api;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.draralix.android.TTListActivity;
import ru.draralix.api.externalmusic.DataAdapter;
import ru.draralix.api.externalmusic.DataAdapterFactory;
import ru.draralix.api.externalmusic.SearchDataAdapter;
import ru.draralix.common.TTDatabaseHelper;
import ru.draralix.common.TTOfflineStorage;
import ru.draralix.common.Utils;
import ru.draralix.entities.TTAlbum;
import ru.draralix.entities.TTArtist;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTFolder;
import ru.draralix.entities.TTGenre;
import ru.draralix.entities.TTLocalFolder;
import ru.draralix.entities.TTLocalSong;
import ru.draralix.entities.TTPlaylist;
import ru.draralix.entities.TTSeparator;
import ru.draralix.entities.TTSong;
import ru.draralix.entities.TTSource;

public class EntitySelectionUtils {

    /**
     * Newest upload first: o2 is compared to o1, which reverses the case-insensitive text order. A
     * song without an upload date goes after every dated song (o1 null gives 1, o2 null gives -1),
     * and two undated songs compare equal.
     */
    protected static Comparator<? super TTSong> songUploadDateComparator = new Comparator<TTSong>() {
        @Override
        public int compare(TTSong o1, TTSong o2) {
            return o2.upload_date == null ? (o1.upload_date == null ? 0 : -1) : o1.upload_date == null ? 1 : o2.upload_date.compareToIgnoreCase(o1.upload_date);
        }
    };

    /**
     * Ascending by title, ignoring case, with untitled songs last; e.g. "beta", null, "Alpha"
     * sorts to "Alpha", "beta", null.
     */
    protected static Comparator<? super TTSong> songTitleComparator = new Comparator<TTSong>() {
        @Override
        public int compare(TTSong o1, TTSong o2) {
            return o2.title == null ? (o1.title == null ? 0 : -1) : o1.title == null ? 1 : o1.title.compareToIgnoreCase(o2.title);
        }
    };

    /**
     * Ascending by artist name, ignoring case, with songs lacking an artist placed after all
     * others.
     */
    protected static Comparator<? super TTSong> songArtistComparator = new Comparator<TTSong>() {
        @Override
        public int compare(TTSong o1, TTSong o2) {
            return o2.artist == null ? (o1.artist == null ? 0 : -1) : o1.artist == null ? 1 : o1.artist.compareToIgnoreCase(o2.artist);
        }
    };
    /**
     * Ascending by the natural order of the track number, nulls last; e.g. 3, null, 1 sorts to 1,
     * 3, null.
     */
    protected static Comparator<? super TTSong> songTracksComparator = new Comparator<TTSong>() {
        @Override
        public int compare(TTSong o1, TTSong o2) {
            return o2.track_number == null ? (o1.track_number == null ? 0 : -1) : o1.track_number == null ? 1 : o1.track_number.compareTo(o2.track_number);
        }
    };
    /**
     * Descending by the text form of the year, so the larger string comes first; songs without a
     * year go last.
     */
    protected static Comparator<? super TTSong> songYearComparator = new Comparator<TTSong>() {
        @Override
        public int compare(TTSong o1, TTSong o2) {
            return o2.year == null ? (o1.year == null ? 0 : -1) : o1.year == null ? 1 : o2.year.toString().compareToIgnoreCase(o1.year.toString());
        }
    };

    /**
     * Same rule as the song upload-date order: newest first by case-insensitive text, undated
     * albums last.
     */
    protected static Comparator<? super TTAlbum> albumUploadDateComparator = new Comparator<TTAlbum>() {
        @Override
        public int compare(TTAlbum o1, TTAlbum o2) {
            return o2.upload_date == null ? (o1.upload_date == null ? 0 : -1) : o1.upload_date == null ? 1 : o2.upload_date.compareToIgnoreCase(o1.upload_date);
        }
    };
    /**
     * Ascending album title ignoring case, untitled albums last.
     */
    protected static Comparator<? super TTAlbum> albumTitleComparator = new Comparator<TTAlbum>() {
        @Override
        public int compare(TTAlbum o1, TTAlbum o2) {
            return o2.title == null ? (o1.title == null ? 0 : -1) : o1.title == null ? 1 : o1.title.compareToIgnoreCase(o2.title);
        }
    };
    /**
     * Ascending artist name ignoring case, albums without an artist last.
     */
    protected static Comparator<? super TTAlbum> albumArtistComparator = new Comparator<TTAlbum>() {
        @Override
        public int compare(TTAlbum o1, TTAlbum o2) {
            return o2.artist == null ? (o1.artist == null ? 0 : -1) : o1.artist == null ? 1 : o1.artist.compareToIgnoreCase(o2.artist);
        }
    };
    /**
     * Descending by the text form of the album year, albums without a year last.
     */
    protected static Comparator<? super TTAlbum> albumYearComparator = new Comparator<TTAlbum>() {
        @Override
        public int compare(TTAlbum o1, TTAlbum o2) {
            return o2.year == null ? (o1.year == null ? 0 : -1) : o1.year == null ? 1 : o2.year.toString().compareToIgnoreCase(o1.year.toString());
        }
    };
    protected static Comparator<? super TTAlbum> albumTrackComparator = new Comparator<TTAlbum>() {
        @Override
        public int compare(TTAlbum o1, TTAlbum o2) {
            return o2.year == null ? (o1.year == null ? 0 : -1) : o1.year == null ? 1 : o2.year.toString().compareToIgnoreCase(o1.year.toString());
        }
    };

    /**
     * Ascending artist title ignoring case, untitled artists last; the only artist order used
     * here.
     */
    protected static Comparator<? super TTArtist> artistTitleComparator = new Comparator<TTArtist>() {
        @Override
        public int compare(TTArtist o1, TTArtist o2) {
            return o2.title == null ? (o1.title == null ? 0 : -1) : o1.title == null ? 1 : o1.title.compareToIgnoreCase(o2.title);
        }
    };

    /**
     * The unchecked cast means every element must really be a TTSong, or the comparator throws
     * ClassCastException during the sort. The list is sorted in place, so it must be modifiable;
     * Collections.sort is stable, so entries the comparator ties (e.g. two null titles) keep their
     * earlier relative order.
     */
    protected static void sortSongs(List<? extends TTEntity> entities, Comparator<? super TTSong> comparator) {
        List<TTSong> songs = (List<TTSong>) entities;
        Collections.sort(songs, comparator);
    }

    /**
     * Same in-place, stable sort for lists that must hold only TTAlbum elements.
     */
    protected static void sortAlbums(List<? extends TTEntity> entities, Comparator<? super TTAlbum> comparator) {
        List<TTAlbum> songs = (List<TTAlbum>) entities;
        Collections.sort(songs, comparator);
    }

    /**
     * Same in-place, stable sort for lists that must hold only TTArtist elements.
     */
    protected static void sortArtists(List<? extends TTEntity> entities, Comparator<? super TTArtist> comparator) {
        List<TTArtist> artists = (List<TTArtist>) entities;
        Collections.sort(artists, comparator);
    }

    /**
     * Orders an album's songs newest upload first, with no caller-chosen sort.
     */
    public static void applyAlbumSongSort(List<? extends TTEntity> entities) {
        sortSongs(entities, songUploadDateComparator);
    }

    /**
     * A null sort falls back to upload date; any value with no case below leaves the list in its
     * current order.
     */
    public static void applySongSort(List<? extends TTEntity> entities, TTDatabaseHelper.SORT sort) {
        if (sort == null) {
            sort = TTDatabaseHelper.SORT.UPLOAD_DATE;
        }
        switch (sort) {
            case UPLOAD_DATE:
                sortSongs(entities, songUploadDateComparator);
                break;
            case TITLE:
                sortSongs(entities, songTitleComparator);
                break;
            case ARTIST:
                sortSongs(entities, songArtistComparator);
                break;
            case TRACKS:
                sortSongs(entities, songTracksComparator);
                break;
            case YEAR:
                sortSongs(entities, songYearComparator);
                break;
        }
    }

    /**
     * Like applySongSort, but albums have no TRACKS case, so TRACKS or any other unlisted value
     * leaves the list as received.
     */
    public static void applyAlbumSort(List<? extends TTEntity> entities, TTDatabaseHelper.SORT sort) {
        if (sort == null) {
            sort = TTDatabaseHelper.SORT.UPLOAD_DATE;
        }
        switch (sort) {
            case UPLOAD_DATE:
                sortAlbums(entities, albumUploadDateComparator);
                break;
            case TITLE:
                sortAlbums(entities, albumTitleComparator);
                break;
            case ARTIST:
                sortAlbums(entities, albumArtistComparator);
                break;
            case YEAR:
                sortAlbums(entities, albumYearComparator);
                break;
        }
    }

    /**
     * Artists are always ordered by title, whatever sort the screen requested.
     */
    public static void applyArtistSort(List<? extends TTEntity> entities) {
        sortArtists(entities, artistTitleComparator);
    }

    // Songs playable without network (offline copies and local files) come first.
    public static List<TTSong> sortSongsByOfflineAvailability(List<? extends TTEntity> entities) {
        // For null or empty input this returns null rather than an empty list, so callers must
        // null-check the result.
        List<TTSong> songs = null;
        if (entities != null && entities.size() > 0) {
            songs = new ArrayList<TTSong>();
            // Two passes give a stable partition: the first keeps songs with an offline copy or a
            // local file in their original order, the second appends the rest. E.g. [A remote, B
            // offline, C local, D remote] becomes [B, C, A, D]. The input list is left unchanged.
            for (TTEntity entity : entities) {
                // Each element is cast to TTSong, so a list holding folders or separators would
                // throw here.
                TTSong song = (TTSong) entity;
                if (TTOfflineStorage.getSharedInstance().getIsOffline(song.id) || song instanceof TTLocalSong) {
                    songs.add(song);
                }
            }
            for (TTEntity entity : entities) {
                TTSong song = (TTSong) entity;
                // This test is the exact negation of the first pass, so each song lands in exactly
                // one pass and none is lost or doubled.
                if (!TTOfflineStorage.getSharedInstance().getIsOffline(song.id) && !(song instanceof TTLocalSong)) {
                    songs.add(song);
                }
            }
        }
        return songs;
    }

    /**
     * util must name a loadable class or Class.forName throws. A non-null id lists the children of
     * that item, and a null id lists a top-level collection; path is read only by the last
     * fallback, and searchType picks the sort where one is applied.
     */
    public static List<? extends TTEntity> getEntities(Activity mActivity, String util, String id, String path, TTDatabaseHelper.SORT searchType, TTListActivity.CloudItemFindListener listener) throws Exception {
        Class<?> cls;
        List<? extends TTEntity> entities = null;
        cls = Class.forName(util);
        CommonUtils utils = null;
        // The local and favorite classes are never instantiated here; their data comes through
        // getSharedInstance or the database. Every other named class needs a no-argument
        // constructor and must be a CommonUtils, or the call or cast throws.
        if (!util.equals(LocalSongsUtils.class.getCanonicalName()) && !util.equals(LocalAlbumUtils.class.getCanonicalName()) && !util.equals(LocalArtistUtils.class.getCanonicalName()) && !util.equals(LocalGenreUtils.class.getCanonicalName()) && !util.equals(FavoriteUtils.class.getCanonicalName())) {
            utils = (CommonUtils) cls.newInstance();
        }
        TTDatabaseHelper dbh = TTDatabaseHelper.getSharedInstance();
        // With an id, the branch is chosen by comparing util with each class's name, and the
        // listener is fired only for database-backed results.
        if (id != null) {
            if (util.equals(PlaylistUtils.class.getName())) {
                entities = dbh.getPlaylistSongs(id);
                // Database order is kept while online; only offline does the offline-first
                // partition reorder it.
                if (!TTOfflineStorage.getSharedInstance().isNetworkAvailable()) {
                    entities = sortSongsByOfflineAvailability(entities);
                }
                if (entities != null && entities.size() > 0 && listener != null) {
                    listener.onFind();
                }
            } else if (util.equals(FolderUtils.class.getName())) {
                // A folder view lists its subfolders first, then a separator, then its songs.
                List<TTFolder> folders = dbh.getFolderSubfolders(id);
                List<TTSong> songs = dbh.getFolderSongs(id, searchType);
                List<TTEntity> result = new ArrayList<TTEntity>();
                result.addAll(folders);
                // The separator appears only when both parts are non-empty: 2 folders and 3 songs
                // give 6 entries, while 0 folders and 3 songs give 3.
                if (folders.size() > 0 && songs.size() > 0) {
                    TTEntity sep = new TTSeparator();
                    result.add(sep);
                }
                // Only the songs are repartitioned, so subfolders stay at the top even when
                // offline.
                if (!TTOfflineStorage.getSharedInstance().isNetworkAvailable()) {
                    songs = sortSongsByOfflineAvailability(songs);
                }
                // Needed because the partition returns null for an empty song list.
                if (songs != null) {
                    result.addAll(songs);
                }
                entities = result;
                if (entities.size() > 0 && listener != null) {
                    listener.onFind();
                }
            } else if (util.equals(AlbumUtils.class.getName())) {
                // Album songs are requested with no sort argument, so searchType does not affect
                // this view.
                entities = dbh.getAlbumSongs(id, null);
                if (!TTOfflineStorage.getSharedInstance().isNetworkAvailable()) {
                    entities = sortSongsByOfflineAvailability(entities);
                }
                if (entities != null && entities.size() > 0 && listener != null) {
                    listener.onFind();
                }
            } else if (util.equals(ArtistUtils.class.getName())) {
                entities = dbh.getArtistSongs(id, searchType);
                if (!TTOfflineStorage.getSharedInstance().isNetworkAvailable()) {
                    entities = sortSongsByOfflineAvailability(entities);
                }
                if (entities != null && entities.size() > 0 && listener != null) {
                    listener.onFind();
                }
            } else if (util.equals(GenreUtils.class.getName())) {
                entities = dbh.getGenreSongs(id, searchType);
                if (!TTOfflineStorage.getSharedInstance().isNetworkAvailable()) {
                    entities = sortSongsByOfflineAvailability(entities);
                }
                if (entities != null && entities.size() > 0 && listener != null) {
                    listener.onFind();
                }
            } else if (util.equals(LocalAlbumUtils.class.getName())) {
                // Device-scanned children are sorted by the requested order, and the listener is
                // not fired because nothing came from the database.
                entities = LocalAlbumUtils.getSharedInstance().getSongsForAlbum(mActivity, id);
                applySongSort(entities, searchType);
            } else if (util.equals(LocalArtistUtils.class.getName())) {
                entities = LocalArtistUtils.getSharedInstance().getSongsForArtist(mActivity, id);
                applySongSort(entities, searchType);
            } else if (util.equals(LocalGenreUtils.class.getName())) {
                entities = LocalGenreUtils.getSharedInstance().getSongsForGenre(mActivity, id);
                applySongSort(entities, searchType);
            }
        } else {
            // Without an id the created utils object is matched by exact class, so a subclass of
            // one of these classes would not match any branch here.
            if (utils != null && utils.getClass().equals(SongsUtils.class)) {
                List<TTEntity> result = new ArrayList<TTEntity>();
                entities = dbh.getSongs(null);
                // The listener is fired before local files are merged, so it reports database
                // songs only.
                if (entities != null && entities.size() > 0 && listener != null) {
                    listener.onFind();
                }
                result.addAll(entities);
                result.addAll(LocalSongsUtils.getSharedInstance().getAllFiles(mActivity));
                entities = result;
                // The sort runs on the merged list, so local and database songs interleave; the
                // offline partition afterwards keeps that sorted order within each group.
                applySongSort(entities, searchType);
                if (!TTOfflineStorage.getSharedInstance().isNetworkAvailable()) {
                    entities = sortSongsByOfflineAvailability(entities);
                }
            } else if (utils != null && utils.getClass().equals(AlbumUtils.class)) {
                List<TTEntity> result = new ArrayList<TTEntity>();
                entities = dbh.getAlbums(null);
                if (entities != null && entities.size() > 0 && listener != null) {
                    listener.onFind();
                }
                result.addAll(entities);
                result.addAll(LocalAlbumUtils.getSharedInstance().getAllAlbums(mActivity));
                entities = result;
                // Database and device albums are merged and then sorted; TRACKS has no album case
                // and leaves them in merge order.
                applyAlbumSort(entities, searchType);
            } else if (utils != null && utils.getClass().equals(ArtistUtils.class)) {
                List<TTEntity> result = new ArrayList<TTEntity>();
                entities = dbh.getArtists();
                if (entities != null && entities.size() > 0 && listener != null) {
                    listener.onFind();
                }
                result.addAll(entities);
                result.addAll(LocalArtistUtils.getSharedInstance().getAllArtists(mActivity));
                entities = result;
                applyArtistSort(entities);
            } else if (utils != null && utils.getClass().equals(PlaylistUtils.class)) {
                // Playlists come only from the database, with no device entries and no sort.
                entities = dbh.getPlaylists();
                if (entities != null && entities.size() > 0 && listener != null) {
                    listener.onFind();
                }
            } else if (utils != null && utils.getClass().equals(GenreUtils.class)) {
                // Genres merge database rows and device genres but are not sorted, so database
                // genres come first.
                List<TTEntity> result = new ArrayList<TTEntity>();
                entities = dbh.getGenres();
                if (entities != null && entities.size() > 0 && listener != null) {
                    listener.onFind();
                }
                result.addAll(entities);
                result.addAll(LocalGenreUtils.getSharedInstance().getAllGenres(mActivity));
                entities = result;
            } else if (utils != null && utils.getClass().equals(SourceUtils.class)) {
                List<TTEntity> result = new ArrayList<TTEntity>();
                // The first entry is a pseudo-folder for the device's external storage, labelled
                // with brand and model separated by a space.
                TTLocalFolder localFolders = new TTLocalFolder();
                localFolders.visibleName = Build.BRAND + " " + Build.MODEL;
                localFolders.path = Environment.getExternalStorageDirectory().getAbsolutePath();
                result.add(localFolders);
                // The remaining rows are every entity from this utils class's DAO, and the
                // listener refers to these only.
                entities = utils.getEntityDao(TTDatabaseHelper.getSharedInstance()).queryForAll();
                if (entities != null && entities.size() > 0 && listener != null) {
                    listener.onFind();
                }
                result.addAll(entities);
                entities = result;
            } else if (util.equals(FavoriteUtils.class.getName())) {
                entities = dbh.getFavoriteSongs();
                if (entities != null && entities.size() > 0) {
                    applySongSort(entities, searchType);
                    if (!TTOfflineStorage.getSharedInstance().isNetworkAvailable()) {
                        entities = sortSongsByOfflineAvailability(entities);
                    }
                    // The listener fires at most once, and only if at least one favorite is not a
                    // TTLocalSong; the break stops the scan after that first hit.
                    for (TTEntity e : entities) {
                        if (!(e instanceof TTLocalSong)) {
                            if (listener != null) {
                                listener.onFind();
                                break;
                            }
                        }
                    }
                }
            } else {
                // Any util not matched above, including LocalSongsUtils, ends up listing the
                // device files under path.
                entities = LocalSongsUtils.getSharedInstance().getSongsForPath(mActivity, path);
            }
        }
        return entities;
    }

    /**
     * Fetches only the first page, 50 entries from offset 0, from the adapter the factory returns
     * for that name. A non-empty id asks for that entity's details; a null or empty id asks for
     * the adapter's top-level list.
     */
    public static List<? extends TTEntity> getExternalEntities(String dataAdapter, String id) throws Exception {
        List<? extends TTEntity> entities = null;
        DataAdapter adapter = DataAdapterFactory.getInstance().getDataAdapter(dataAdapter);
        if (id != null && id.length() > 0) {
            entities = adapter.getEntityDetails(id, 0, 50, null, null, null);
        } else {
            entities = adapter.getEntities(0, 50, null, null, null);
        }
        return entities;
    }

    /**
     * Database matches come first and fire the listener when non-empty. Device matches are
     * appended, the combined list is sorted by sort (null means upload date), and it is
     * partitioned offline-first when the network is down.
     */
    public static List<? extends TTSong> search(Activity mActivity, String query, TTDatabaseHelper.SORT sort, TTListActivity.CloudItemFindListener listener) throws Exception {
        TTDatabaseHelper dbh = TTDatabaseHelper.getSharedInstance();
        List<TTSong> songs = new ArrayList<TTSong>();
        List<? extends TTSong> sorted = dbh.getSongSearchResults(query, null);
        songs.addAll(sorted);
        if (songs.size() > 0 && listener != null) {
            listener.onFind();
        }
        sorted = LocalSongsUtils.getSharedInstance().search(mActivity, query);
        if (sorted != null && sorted.size() > 0) {
            songs.addAll(sorted);
        }
        applySongSort(songs, sort);
        // When offline with no matches at all, the partition returns null, so this method returns
        // null rather than an empty list.
        if (!TTOfflineStorage.getSharedInstance().isNetworkAvailable()) {
            songs = sortSongsByOfflineAvailability(songs);
        }
        return songs;
    }

    /**
     * Returns the first 50 remote results for the query, starting at offset 0.
     */
    public static List<? extends TTEntity> searchExternal(String query) throws Exception {
        SearchDataAdapter adapter = new SearchDataAdapter();
        List<? extends TTEntity> entities = adapter.getEntities(0, 50, null, null, query);
        return entities;
    }

    /**
     * Playlist search covers only the database and applies no sort.
     */
    public static List<? extends TTEntity> searchPlaylists(String query, TTListActivity.CloudItemFindListener listener) throws Exception {
        TTDatabaseHelper dbh = TTDatabaseHelper.getSharedInstance();
        List<? extends TTEntity> entities = dbh.getPlaylistSearchResults(query);
        if (entities != null && entities.size() > 0 && listener != null) {
            listener.onFind();
        }
        return entities;
    }

    /**
     * Database and device album matches are merged and always ordered by artist name, with albums
     * lacking an artist last.
     */
    public static List<? extends TTEntity> searchAlbums(Activity mActivity, String query, TTListActivity.CloudItemFindListener listener) throws Exception {
        List<TTEntity> result = new ArrayList<TTEntity>();
        List<? extends TTEntity> entities = TTDatabaseHelper.getSharedInstance().getAlbumSearchResults(query);
        result.addAll(entities);
        if (result.size() > 0 && listener != null) {
            listener.onFind();
        }
        entities = LocalAlbumUtils.getSharedInstance().search(mActivity, query);
        if (entities != null && entities.size() > 0) {
            result.addAll(entities);
        }
        applyAlbumSort(result, TTDatabaseHelper.SORT.ARTIST);
        return result;
    }

    /**
     * Database and device artist matches are merged and ordered by title.
     */
    public static List<? extends TTEntity> searchArtists(Activity mActivity, String query, TTListActivity.CloudItemFindListener listener) throws Exception {
        List<TTEntity> result = new ArrayList<TTEntity>();
        List<? extends TTEntity> entities = TTDatabaseHelper.getSharedInstance().getArtistSearchResults(query);
        result.addAll(entities);
        if (result.size() > 0 && listener != null) {
            listener.onFind();
        }
        entities = LocalArtistUtils.getSharedInstance().search(mActivity, query);
        if (entities != null && entities.size() > 0) {
            result.addAll(entities);
        }
        applyArtistSort(result);
        return result;
    }

    /**
     * Genre matches are not sorted: database rows stay ahead of device rows.
     */
    public static List<? extends TTEntity> searchGenres(Activity mActivity, String query, TTListActivity.CloudItemFindListener listener) throws Exception {
        List<TTEntity> result = new ArrayList<TTEntity>();
        List<? extends TTEntity> entities = TTDatabaseHelper.getSharedInstance().getGenreSearchResults(query);
        result.addAll(entities);
        if (result.size() > 0 && listener != null) {
            listener.onFind();
        }
        entities = LocalGenreUtils.getSharedInstance().search(mActivity, query);
        if (entities != null && entities.size() > 0) {
            result.addAll(entities);
        }
        return result;
    }

    /**
     * Appends to the caller-owned songs list without clearing it or removing duplicates, so a song
     * selected directly and also inside a selected album is added twice.
     */
    public static void recursiveProcessSongsToOffline(List<TTSong> songs, Collection<TTEntity> entities) {
        TTDatabaseHelper dbh = TTDatabaseHelper.getSharedInstance();
        for (TTEntity next : entities) {
            if (next instanceof TTSong) {
                songs.add((TTSong) next);
            } else if (next instanceof TTFolder) {
                List<TTSong> fsongs = new ArrayList<TTSong>();
                // Each database call is caught on its own: a failure is reported and counts as an
                // empty result, so the rest of the selection is still processed.
                try {
                    fsongs.addAll(dbh.getFolderSongs(next.id, null));
                } catch (Exception e) {
                    Utils.reportError(e, false);
                    e.printStackTrace();
                }
                if (fsongs.size() > 0) {
                    songs.addAll(fsongs);
                }

                List<TTEntity> fvirtfolders = new ArrayList<TTEntity>();
                try {
                    fvirtfolders.addAll(dbh.getFolderSubfolders(next.id));
                } catch (Exception e) {
                    Utils.reportError(e, false);
                    e.printStackTrace();
                }
                if (fvirtfolders.size() > 0) {
                    recursiveProcessSongsToOffline(songs, fvirtfolders);
                }
            } else if (next instanceof TTSource) {
                // A source is expanded through its root folder, but here subfolders are walked
                // before the root's own songs, the reverse of the folder branch.
                TTSource src = (TTSource) next;

                List<TTEntity> vfsub = new ArrayList<TTEntity>();
                try {
                    vfsub.addAll(dbh.getFolderSubfolders(src.root_folder_id));
                } catch (Exception e) {
                    Utils.reportError(e, false);
                    e.printStackTrace();
                }
                if (vfsub.size() > 0) {
                    recursiveProcessSongsToOffline(songs, vfsub);
                }
                List<TTSong> fsongs = new ArrayList<TTSong>();
                try {
                    fsongs.addAll(dbh.getFolderSongs(src.root_folder_id, null));
                } catch (Exception e) {
                    Utils.reportError(e, false);
                    e.printStackTrace();
                }
                if (fsongs.size() > 0) {
                    songs.addAll(fsongs);
                }

            } else if (next instanceof TTAlbum) {
                // Albums, playlists, artists and genres add their song lists directly with no
                // recursion; an entity matching none of the tested types adds nothing.
                List<TTSong> fsongs = new ArrayList<TTSong>();
                try {
                    fsongs.addAll(dbh.getAlbumSongs(next.id, null));
                } catch (Exception e) {
                    Utils.reportError(e, false);
                    e.printStackTrace();
                }
                if (fsongs.size() > 0) {
                    songs.addAll(fsongs);
                }
            } else if (next instanceof TTPlaylist) {

                List<TTSong> fsongs = new ArrayList<TTSong>();
                try {
                    fsongs.addAll(dbh.getPlaylistSongs(next.id));
                } catch (Exception e) {
                    Utils.reportError(e, false);
                    e.printStackTrace();
                }
                if (fsongs.size() > 0) {
                    songs.addAll(fsongs);
                }
            } else if (next instanceof TTArtist) {
                List<TTSong> fsongs = new ArrayList<TTSong>();
                try {
                    fsongs.addAll(dbh.getArtistSongs(next.id, null));
                } catch (Exception e) {
                    Utils.reportError(e, false);
                    e.printStackTrace();
                }
                if (fsongs.size() > 0) {
                    songs.addAll(fsongs);
                }
            } else if (next instanceof TTGenre) {

                List<TTSong> fsongs = new ArrayList<TTSong>();
                try {
                    fsongs.addAll(dbh.getGenreSongs(next.id, null));
                } catch (Exception e) {
                    Utils.reportError(e, false);
                    e.printStackTrace();
                }
                if (fsongs.size() > 0) {
                    songs.addAll(fsongs);
                }
            }

        }

    }


}
