/*
 * Opens the library list screens through EntityListActivity the way the app does. The kind of list
 * is passed as the canonical name of a utils or adapter class in an intent extra. Each test waits
 * for the list to finish loading, then compares the row ids it shows with those the seeded
 * database should give. setUp installs device media and a synced service before every test. open,
 * shown and tap are package-wide helpers that other tests reuse; tap follows the intent a row
 * click started, so every drill-down is a new activity built from that intent.
 */
package ru.draralix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.draralix.DeviceMedia;
import ru.draralix.StandIn;
import ru.draralix.api.AlbumUtils;
import ru.draralix.api.ArtistUtils;
import ru.draralix.api.FavoriteUtils;
import ru.draralix.api.GenreUtils;
import ru.draralix.api.PlaylistUtils;
import ru.draralix.api.SongsUtils;
import ru.draralix.api.SourceUtils;
import ru.draralix.api.externalmusic.AlbumsDataAdapter;
import ru.draralix.api.externalmusic.GenresDataAdapter;
import ru.draralix.common.Constants;
import ru.draralix.entities.TTEntity;

/** The library screens, opened as the app opens them, over a database filled from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

	@Before
	public void setUp() throws Exception {
		// Both calls run before every test, so each test starts from the same device media and the
		// same synced database.
		DeviceMedia.install();
		StandIn.syncedService();
	}

	/**
	 * Builds and sets up the activity, then polls until loading has ended in one of two ways: the
	 * list has an adapter and is shown, or the nothing-was-found view is shown. An empty result
	 * therefore returns normally instead of timing out.
	 */
	static EntityListActivity open(Intent intent) throws Exception {
		final EntityListActivity activity = Robolectric.buildActivity(EntityListActivity.class, intent).setup().get();
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) activity.findViewById(R.id.lvItems);
				return list.getAdapter() != null && list.isShown() || activity.findViewById(R.id.nothingWasFound).isShown();
			}
		}));
		return activity;
	}

	static EntityListActivity open(Class<?> utils) throws Exception {
		// The screen chooses its data source from the canonical name passed under SP_ENTITY_NAME.
		// That is why the favourites list, which holds nothing, still opens.
		return open(new Intent().putExtra(Constants.SP_ENTITY_NAME, utils.getCanonicalName()));
	}

	/** The ids of the rows a list shows, headers and separators left out. */
	static List<String> shown(EntityListActivity activity) {
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.lvItems)).getAdapter();
		List<String> ids = new ArrayList<String>();
		// The adapter null check gives an empty list for a list not yet filled. Items that are not
		// TTEntity or have a null id, such as headers and separators, are skipped, so an index
		// into the result counts entities, not list positions.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof TTEntity && ((TTEntity) adapter.getItem(i)).getId() != null) {
				ids.add(((TTEntity) adapter.getItem(i)).getId());
			}
		}
		return ids;
	}

	/** Taps row i and opens the screen that the tap starts. */
	static EntityListActivity tap(EntityListActivity activity, int i) throws Exception {
		ListView list = (ListView) activity.findViewById(R.id.lvItems);
		// Adding the header count turns the entity index into a list position. The click's started
		// intent is then popped and opened with open, so the caller gets the drilled-down screen
		// already loaded.
		int row = i + list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return open(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void eachLibraryListAndItsDrillDownWithTheFreeMusicCatalogue() throws Exception {
		assertEquals(6, shown(open(SongsUtils.class)).size());
		assertEquals(Arrays.asList("p1"), shown(open(PlaylistUtils.class)));
		assertEquals(3, shown(open(ArtistUtils.class)).size());
		assertEquals(3, shown(open(GenreUtils.class)).size());
		assertEquals(Arrays.asList(), shown(open(FavoriteUtils.class)));

		EntityListActivity albums = open(AlbumUtils.class);
		// Entity 0 is album "5", whose songs are the device's local ones, and entity 1 is al2 with
		// s3 and s4.
		assertEquals(Arrays.asList("5", "al2", "al1"), shown(albums));
		assertEquals(Arrays.asList("local:1", "local:2"), shown(tap(albums, 0)));
		assertEquals(Arrays.asList("s3", "s4"), shown(tap(albums, 1)));

		assertEquals(Arrays.asList("s3", "s1"), shown(tap(open(PlaylistUtils.class), 0)));

		// With originActivity set to "freemusic", the same screen lists through the catalogue's
		// data adapters, whose ids carry the x- prefix.
		EntityListActivity freeAlbums = open(new Intent().putExtra("originActivity", "freemusic")
				.putExtra(Constants.SP_ENTITY_NAME, AlbumsDataAdapter.class.getCanonicalName()));
		assertEquals(Arrays.asList("x-al1"), shown(freeAlbums));
		assertEquals(Arrays.asList("x-s1", "x-s2"), shown(tap(freeAlbums, 0)));
		// the genre of the songs with no tag comes first, and lists them
		EntityListActivity freeGenres = open(new Intent().putExtra("originActivity", "freemusic")
				.putExtra(Constants.SP_ENTITY_NAME, GenresDataAdapter.class.getCanonicalName()));
		assertEquals(Arrays.asList("untagged", "folk"), shown(freeGenres));
		assertEquals(Arrays.asList("x-s3"), shown(tap(freeGenres, 0)));

		// the device's own storage comes first
		EntityListActivity root = tap(open(SourceUtils.class), 1);
		assertEquals(Arrays.asList("f2", "s1"), shown(root));
		assertEquals(Arrays.asList("s3", "s4"), shown(tap(root, 0)));
	}

	@Test
	public void theChosenSortReordersTheListAndIsKept() throws Exception {
		final EntityListActivity songs = open(SongsUtils.class);
		ShadowDialog.reset();
		// Entry 1 of the sort dialog is the field that yields title order, as the expected list
		// shows. The positive button applies it, and the new order is polled for because the list
		// reloads asynchronously.
		songs.menuActionSort();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, 1, 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final List<String> byTitle = Arrays.asList("local:1", "local:2", "s1", "s2", "s3", "s4");
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return shown(songs).equals(byTitle);
			}
		}));
		// A freshly built songs screen shows the same order, so the choice outlives the activity
		// that made it.
		assertEquals(byTitle, shown(open(SongsUtils.class)));
	}

	/** Choosing the offline action on a free album saves its songs into the library. */
	@Test
	public void aFreeAlbumIsSavedIntoTheLibrary() throws Exception {
		EntityListActivity freeAlbums = open(new Intent().putExtra("originActivity", "freemusic")
				.putExtra(Constants.SP_ENTITY_NAME, AlbumsDataAdapter.class.getCanonicalName()));
		ListView list = (ListView) freeAlbums.findViewById(R.id.lvItems);
		// The entity index plus the header count gives the list position of album x-al1.
		int row = shown(freeAlbums).indexOf("x-al1") + list.getHeaderViewsCount();
		// menuActionOffline runs before the checkbox is clicked; btnAction1 then confirms saving
		// the marked album.
		freeAlbums.menuActionOffline();
		list.getAdapter().getView(row, null, list).findViewById(R.id.cb).performClick();
		freeAlbums.findViewById(R.id.btnAction1).performClick();
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The album's last song, x-s2, is polled for because the save finishes
				// asynchronously. After that, both songs must be in the library under album x-al1.
				return ru.draralix.common.TTDatabaseHelper.getSharedInstance().getSongDao().idExists("x-s2");
			}
		}));
		assertEquals(Arrays.asList("x-s1", "x-s2"), StandIn.ids(ru.draralix.common.TTDatabaseHelper.getSharedInstance()
				.getAlbumSongs("x-al1", null)));
	}
}
