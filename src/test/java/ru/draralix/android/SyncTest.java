package ru.draralix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.draralix.StandIn;
import ru.draralix.api.PlaylistUtils;
import ru.draralix.common.Constants;
import ru.draralix.common.DbUpdater;
import ru.draralix.common.TTDatabaseHelper;
import ru.draralix.entities.FavoriteSong;
import ru.draralix.entities.TTEntity;

/** Sync from the stand-in server: the full sync, the incremental updates, and the carried marks. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	private PlayerService service;

	@Before
	public void setUp() throws Exception {
		StandIn.signIn();
		service = Robolectric.buildService(PlayerService.class).create().get();
		// a helper left from an earlier test points at that test's files
		TTDatabaseHelper.getSharedInstance().clear();
	}

	/** The app's database helper; a full sync replaces it. */
	private static TTDatabaseHelper db() {
		return TTDatabaseHelper.getSharedInstance();
	}

	private void sync(boolean force) throws Exception {
		assertTrue("the sync failed", StandIn.sync(service, force));
	}

	private static List<String> ids(List<? extends TTEntity> entities) {
		List<String> ids = new ArrayList<String>();
		for (TTEntity entity : entities) {
			ids.add(entity.getId());
		}
		return ids;
	}

	private long localVersion() throws Exception {
		return DbUpdater.getLocalDbVersion(db().getDbVersionDao());
	}

	@Test
	public void fullSyncFillsTheDatabaseAndKeepsOfflineAndFavouriteMarks() throws Exception {
		sync(true);
		assertEquals(4, db().getSongDao().countOf());
		assertEquals(Arrays.asList("al2", "al1"), ids(db().getAlbums(TTDatabaseHelper.SORT.ARTIST)));
		assertEquals(2, db().getArtists().size());
		assertEquals(2, (long) db().getGenres().get(0).songs_count);
		assertEquals(Arrays.asList("s3", "s1"), ids(db().getPlaylistSongs("p1")));
		assertEquals("Jazz", db().getFolderSubfolders("f1").get(0).name);
		assertEquals(2, db().getFolderSongs("f2", TTDatabaseHelper.SORT.TITLE).size());
		assertEquals(3, (long) db().getSourceById("src1").songs_count);

		db().getSongDao().queryForId("s2").setIsOffline(true);
		db().getSongDao().queryForId("s4").setIsFavorite(true);
		// a favourite keeps its file and its big cover, each in its own column
		FavoriteSong favourite = db().getFavoriteSongsDao().queryForId("s4");
		favourite.path = "/sdcard/Music/slow-rain.mp3";
		favourite.big_cover_art_url = "http://covers.example/al2.png";
		db().getFavoriteSongsDao().update(favourite);
		sync(true);
		assertTrue(db().getOfflineSongsDao().idExists("s2"));
		assertEquals(Arrays.asList("s4"), ids(db().getFavoriteSongs()));
		assertEquals("/sdcard/Music/slow-rain.mp3", db().getFavoriteSongsDao().queryForId("s4").path);
		assertEquals("http://covers.example/al2.png", db().getFavoriteSongsDao().queryForId("s4").big_cover_art_url);
	}

	/** Each kind of push message the app applies, as GCM hands them to GcmIntentService. */
	@Test
	public void pushMessagesUpdateTheDatabase() throws Exception {
		sync(true);
		GcmIntentService gcm = Robolectric.buildIntentService(GcmIntentService.class).create().get();
		JSONObject newSong = new JSONObject().put("song", new JSONObject().put("title", "Thaw").put("artist_id", "ar1")
				.put("album_id", "al1").put("genre_id", "g1").put("genre", "Rock").put("duration", 5)
				.put("track_number", "3").put("year", "2011"));
		Object[][] messages = {
				{ 3, 1, "p9", "{\"title\":\"Evening\"}" },
				{ 3, 2, "p9", "{\"title\":\"Late evening\"}" },
				{ 3, 11, "p9", "{\"song_ids\":[\"s1\",\"s2\"]}" },
				{ 3, 9, "p9", "{\"song_ids\":[\"s1\"]}" },
				{ 4, 1, "s9", newSong.toString() },
				{ 4, 2, "s9", newSong.put("song", newSong.getJSONObject("song").put("title", "Thaw (live)")).toString() },
				{ 6, 13, "src1", "{\"path\":\"[]\",\"song_id\":\"s9\"}" },
				{ 7, 14, "f2", "{\"song_id\":\"s2\"}" },
				{ 4, 3, "s4", "" },
				{ 3, 3, "p1", "" } };
		for (Object[] message : messages) {
			Intent push = new Intent().putExtra("object_type", String.valueOf(message[0]))
					.putExtra("db_update_type", String.valueOf(message[1]))
					.putExtra("db_version", String.valueOf(localVersion() + 1)).putExtra("id", (String) message[2])
					.putExtra("extra_data", (String) message[3]);
			long before = localVersion();
			gcm.onHandleIntent(push);
			assertEquals("message " + Arrays.toString(message) + " applied", before + 1, localVersion());
		}
		assertEquals("Late evening", db().getPlaylistDao().queryForId("p9").title);
		assertEquals(Arrays.asList("s2"), ids(db().getPlaylistSongs("p9")));
		assertEquals("Thaw (live)", db().getSongDao().queryForId("s9").title);
		assertEquals(3, (long) db().getAlbumDao().queryForId("al1").songs_count);
		assertEquals(4, (long) db().getSourceById("src1").songs_count);
		assertEquals(Arrays.asList("s2", "s3"), ids(db().getFolderSongs("f2", TTDatabaseHelper.SORT.TITLE)));
		assertNull(db().getSongDao().queryForId("s4"));
		assertNull(db().getPlaylistDao().queryForId("p1"));

		// a message more than two versions ahead asks for a full sync instead
		service.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, 0).edit().putBoolean(Constants.SHOULD_FORCE_SYNC, false).commit();
		gcm.onHandleIntent(new Intent().putExtra("object_type", "4").putExtra("db_update_type", "3")
				.putExtra("db_version", String.valueOf(localVersion() + 3)).putExtra("id", "s3").putExtra("extra_data", ""));
		assertTrue(service.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, 0).getBoolean(Constants.SHOULD_FORCE_SYNC, false));
	}

	/** A change made on the server reaches the database through db_updates, not a full sync. */
	@Test
	public void serverChangesArriveAsDbUpdates() throws Exception {
		sync(true);
		final String[] created = new String[1];
		PlaylistUtils.getSharedInstance().PlaylistCreate("Road", new PlaylistUtils.OnPlaylistCreate() {
			public void playlistCreated(String playlistName, String playlistId) {
				// the reply is the id as a JSON string
				created[0] = playlistId.substring(1, playlistId.length() - 1);
			}

			public void failedToCreatePlaylist() {
			}
		});
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return created[0] != null;
			}
		}));
		long before = localVersion();
		sync(false);
		assertEquals(before + 1, localVersion());
		assertEquals("Road", db().getPlaylistDao().queryForId(created[0]).title);
	}
}
