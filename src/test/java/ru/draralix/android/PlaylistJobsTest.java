package ru.draralix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.draralix.android.LibraryScreensTest.open;
import static ru.draralix.android.LibraryScreensTest.shown;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.draralix.DeviceMedia;
import ru.draralix.StandIn;
import ru.draralix.api.AlbumUtils;
import ru.draralix.api.FavoriteUtils;
import ru.draralix.api.PlaylistUtils;
import ru.draralix.api.SongsUtils;
import ru.draralix.common.Constants;
import ru.draralix.common.TTDatabaseHelper;

/** Playlists and favourites, through the list screens, the stand-in server and the database. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {

	/**
	 * Kept from setUp so syncChanges and the full sync below run against the same service.
	 */
	private PlayerService service;

	@Before
	public void setUp() throws Exception {
		service = StandIn.syncedService();
	}

	/** Long-taps row i, which marks it and shows the marked items' actions, then taps action id. */
	static void act(EntityListActivity activity, int i, int action) {
		ListView list = (ListView) activity.findViewById(R.id.lvItems);
		// Header rows come first in the adapter, so item i sits at i plus the header count; with
		// one header, item 0 is row 1.
		int row = i + list.getHeaderViewsCount();
		// Dialogs from earlier steps are forgotten before the long tap, so the action's own dialog
		// is the one found next.
		ShadowDialog.reset();
		// The listener is called directly with a freshly built row view, passing the adapter row
		// as both position and id.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
		activity.findViewById(action).performClick();
	}


	/** Lets the tapped dialog act and its request reach the server, then syncs the changes in. */
	private void syncChanges() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// The fixed pause gives the request time to reach the server; the sync's result is
		// asserted, so a failed sync fails the test.
		Thread.sleep(300);
		assertTrue(StandIn.sync(service, false));
	}

	@Test
	public void createAddRemoveAndDeletePlaylists() throws Exception {
		final EntityListActivity playlists = open(PlaylistUtils.class);
		// The empty title goes first and must be refused with a toast; only the second title
		// creates a playlist.
		for (String title : new String[] { "", "Road trip" }) {
			ShadowDialog.reset();
			playlists.menuActionNewPlaylist(null);
			AlertDialog ask = StandIn.dialog();
			((EditText) ((FrameLayout) ask.findViewById(android.R.id.custom)).getChildAt(0)).setText(title);
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The latest toast is still the empty-title warning, so the valid title raised none after
		// it.
		assertEquals(playlists.getString(R.string.j__toast__empty_title), ShadowToast.getTextOfLatestToast());
		// the new row holds the id the server gave the playlist, so it opens that playlist
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Index 1 is the new playlist, stored after the one already there, and its server
				// id must appear among the shown rows.
				return StandIn.stored("playlists").length() == 2
						&& shown(playlists).contains(StandIn.stored("playlists").getJSONObject(1).getString("id"));
			}
		}));

		// all tracks by title: Demo One, Demo Two, First Snow (s1), Ice Road (s2), ...
		act(open(SongsUtils.class), 3, R.id.btnAddMenu);
		// Row 3 by title is s2; picking the chooser's first playlist appends it to p1, which
		// already held s3 and s1.
		AlertDialog choose = StandIn.dialog();
		choose.getListView().performItemClick(null, 0, 0);
		choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		syncChanges();
		assertEquals(Arrays.asList("s3", "s1", "s2"), shown(open(new Intent()
				.putExtra(Constants.SP_ENTITY_NAME, PlaylistUtils.class.getCanonicalName())
				.putExtra(Constants.SP_ENTITY_ID, "p1"))));
		// Two playlists in the database: p1 and the one made above.
		assertEquals(2, TTDatabaseHelper.getSharedInstance().getPlaylists().size());

		EntityListActivity morning = open(new Intent().putExtra(Constants.SP_ENTITY_NAME, PlaylistUtils.class.getCanonicalName())
				.putExtra(Constants.SP_ENTITY_ID, "p1"));
		// Row 0 of p1 is s3; the neutral button removes it from the playlist only, leaving s1 and
		// s2.
		act(morning, 0, R.id.btnDeleteMenu);
		StandIn.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		syncChanges();
		assertEquals(Arrays.asList("s1", "s2"), StandIn.ids(TTDatabaseHelper.getSharedInstance().getPlaylistSongs("p1")));

		// a song deleted from the library leaves its playlists and folders, and a full sync still works
		act(open(new Intent().putExtra(Constants.SP_ENTITY_NAME, PlaylistUtils.class.getCanonicalName())
				.putExtra(Constants.SP_ENTITY_ID, "p1")), 0, R.id.btnDeleteMenu);
		// Row 0 is now s1, and the positive button deletes the song from the library, so it leaves
		// p1 and folder f1 as well.
		StandIn.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		syncChanges();
		// A full sync is run too, so the removal must still hold when everything is fetched again.
		assertTrue(StandIn.sync(service, true));
		assertEquals(Arrays.asList("s2"), StandIn.ids(TTDatabaseHelper.getSharedInstance().getPlaylistSongs("p1")));
		assertEquals(0, TTDatabaseHelper.getSharedInstance().getFolderSongs("f1", TTDatabaseHelper.SORT.TITLE).size());

		// Row 0 of the playlists screen is p1; the positive button deletes the playlist itself.
		act(open(PlaylistUtils.class), 0, R.id.btnDeleteMenu);
		StandIn.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		syncChanges();
		assertFalse(TTDatabaseHelper.getSharedInstance().getPlaylistDao().idExists("p1"));
	}

	@Test
	public void favouritesAddAndRemove() throws Exception {
		// Row 2 by title is s1; the favourite action toggles, so repeating it on the favourites
		// screen's only row empties that screen.
		act(open(SongsUtils.class), 2, R.id.btnFavoriteMenu);
		assertEquals(Arrays.asList("s1"), shown(open(FavoriteUtils.class)));
		act(open(FavoriteUtils.class), 0, R.id.btnFavoriteMenu);
		assertEquals(Arrays.asList(), shown(open(FavoriteUtils.class)));
	}

	/** An album deleted from the library goes with its songs, here and on the server. */
	@Test
	public void anAlbumIsDeletedWithItsSongs() throws Exception {
		DeviceMedia.install();
		EntityListActivity albums = open(AlbumUtils.class);
		final String album = "al2";
		// The row index comes from the shown ids, so the test does not rely on where al2 sorts.
		act(albums, shown(albums).indexOf(album), R.id.btnDeleteMenu);
		StandIn.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The server's album store is searched as text for the quoted id, so "al2" cannot
				// match a longer id such as "al20".
				return !StandIn.stored("albums").toString().contains("\"" + album + "\"");
			}
		}));
		// Once the server no longer has the album, both its songs and its own row must be gone
		// from the database.
		assertEquals(0, TTDatabaseHelper.getSharedInstance().getAlbumSongs(album, null).size());
		assertFalse(TTDatabaseHelper.getSharedInstance().getAlbumDao().idExists(album));
	}
}
