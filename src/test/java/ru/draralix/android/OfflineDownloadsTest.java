/*
 * Tests saving for offline play. A song is long-pressed in the all-songs list and the offline menu
 * button is tapped; the test then polls the offline-songs table and checks the cache folder. A
 * song the database lists but the server cannot supply ends up among the player service's error
 * songs instead. ErrorSongListActivity lists those songs, retries them and clears them. The synced
 * service from setUp is kept in a field so its error list can be read.
 */
package ru.draralix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.draralix.StandIn;
import ru.draralix.api.SongsUtils;
import ru.draralix.common.TTDatabaseHelper;
import ru.draralix.common.Utils;
import ru.draralix.entities.TTSong;

/** Saving songs for offline play from a list's menu, and the failed downloads screen. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadsTest {

	private PlayerService service;

	@Before
	public void setUp() throws Exception {
		service = StandIn.syncedService();
	}

	/** Marks a song in all tracks and taps the offline action. */
	private static void saveOffline(String id) throws Exception {
		EntityListActivity songs = LibraryScreensTest.open(SongsUtils.class);
		ListView list = (ListView) songs.findViewById(R.id.lvItems);
		// The entity index from shown is used as the list position with no header offset. The long
		// click starts the marking that btnOfflineMenu then acts on.
		int i = LibraryScreensTest.shown(songs).indexOf(id);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
		songs.findViewById(R.id.btnOfflineMenu).performClick();
	}

	@Test
	public void aSongSavedForOfflineLandsInTheCache() throws Exception {
		saveOffline("s3");
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return TTDatabaseHelper.getSharedInstance().getOfflineSongsDao().idExists("s3");
			}
		}));
		// The cached file is named by song id plus ".mp3", and its length must equal the full size
		// expected for s3.
		assertEquals(44 + 3 * 8000, new File(Utils.getCachePath(), "s3.mp3").length());
	}

	@Test
	public void aFailedDownloadIsListedAndCanBeRetriedOrCleared() throws Exception {
		// a song the database still lists but the server no longer has
		TTSong gone = TTDatabaseHelper.getSharedInstance().getSongDao().queryForId("s4");
		// s4 is copied under a new id and title, so the song lists like any other. The loaded
		// object serves as the template for create.
		gone.id = "gone";
		gone.title = "A Lost Song";
		TTDatabaseHelper.getSharedInstance().getSongDao().create(gone);
		saveOffline("gone");
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return service.getErrorSongsSize() == 1;
			}
		}));

		ErrorSongListActivity errors = Robolectric.buildActivity(ErrorSongListActivity.class).setup().get();
		final ListView list = (ListView) errors.findViewById(R.id.lvItems);
		assertEquals("gone", ((TTSong) list.getAdapter().getItem(0)).id);
		// btnErrors retries the download. The song fails again, so after the retry the adapter and
		// the service each still hold exactly that one song.
		errors.findViewById(R.id.btnErrors).performClick();
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		}));
		assertEquals(Arrays.asList("gone"), StandIn.ids(service.getErrorSongs()));

		errors.findViewById(R.id.btnDelete).performClick();
		// Clearing takes effect at once: the service and the adapter are both checked without any
		// wait.
		assertEquals(0, service.getErrorSongsSize());
		assertEquals(0, list.getAdapter().getCount());
	}
}
