/*
 * Drives the older screens in Robolectric: the login, the MainActivity gallery and its playlist
 * table, SongListActivity lists of album, artist, genre, search and offline songs, and the old
 * player widget. Apart from the widget test, each test prepares data through StandIn or
 * PlaybackTest. It then clicks views, reads the started intents and services from the shadows, and
 * checks what the adapters hold. A SongListActivity is opened with an Intent whose "entityName" is
 * a source class's canonical name and whose "entityId" picks the entity. draw() forces a row to be
 * built, so paged loading runs.
 */
package ru.draralix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.draralix.StandIn;
import ru.draralix.api.AlbumUtils;
import ru.draralix.api.ArtistUtils;
import ru.draralix.api.GenreUtils;
import ru.draralix.api.PlaylistUtils;
import ru.draralix.api.RequestUtils;
import ru.draralix.api.SearchUtils;
import ru.draralix.api.SongsUtils;
import ru.draralix.common.Constants;
import ru.draralix.common.EntitiesArrayAdapter;
import ru.draralix.common.TTDatabaseHelper;
import ru.draralix.common.TTOfflineStorage;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTSong;

/** The older generation of screens: its login, the cover gallery, and the paged song list. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

	@After
	public void tearDown() {
		// The offline-songs test turns manual offline mode on in a shared singleton, and
		// MainActivity then starts the offline list at once. Resetting it here keeps that from
		// leaking into later tests.
		TTOfflineStorage.getSharedInstance().setIsManualOffline(false);
	}

	private static SongListActivity open(Intent intent) {
		// setup() drives the activity through create, start and resume, so its views exist and its
		// lifecycle callbacks have run before any lookup.
		return Robolectric.buildActivity(SongListActivity.class, intent).setup().get();
	}

	private static SongListActivity open(Class<?> utils, String entityId) {
		// A null entityId is passed for the whole-collection lists, all songs and all albums, in
		// the tests below.
		return open(new Intent().putExtra("entityName", utils.getCanonicalName()).putExtra("entityId", entityId));
	}

	/** Draws row i, which asks for its page when it is still a placeholder, and gives the rows. */
	private static List<TTEntity> draw(SongListActivity activity, int i) {
		ListView list = (ListView) activity.findViewById(R.id.lvItems);
		// A null convertView makes the adapter build row i from scratch, which is what triggers
		// the page request for a placeholder row.
		list.getAdapter().getView(i, null, list);
		return ((EntitiesArrayAdapter) list.getAdapter()).getValues();
	}

	@Test
	public void theOldLoginRefusesAWrongPasswordThenOpensTheGallery() throws Exception {
		StandIn.start();
		// Cleared so the login must really run; the final assertion needs a non-empty cookie
		// afterwards.
		RequestUtils.getInstance().setAuthCookie("");
		LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
		((EditText) login.findViewById(R.id.tbLogin)).setText("demo");
		((EditText) login.findViewById(R.id.tbPass)).setText("wrong");
		login.findViewById(R.id.btnLogin).performClick();
		StandIn.dialog();
		// After the refused password, no next activity may have been queued.
		assertEquals(null, shadowOf(login).peekNextStartedActivity());

		((EditText) login.findViewById(R.id.tbPass)).setText("demo");
		login.findViewById(R.id.btnLogin).performClick();
		// The anonymous Callable can capture only a final or effectively final local, and this
		// copy gives it that.
		final LoginMainActivity entering = login;
		// peek leaves the intent queued, so getNextStartedActivity below can still read and check
		// it.
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(entering).peekNextStartedActivity() != null;
			}
		}));
		assertEquals(MainActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(RequestUtils.getInstance().getAuthCookie().length() > 0);
	}

	@Test
	public void theGalleryOpensTheNewestAlbumAndThePlaylistsAndCreatesOne() throws Exception {
		StandIn.syncedService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AdapterView<?> gallery = (AdapterView<?>) main.findViewById(R.id.gallery);
		assertEquals(2, gallery.getAdapter().getCount());
		// Drawing the first cover before clicking makes sure the item has a view, as it would once
		// shown.
		gallery.getAdapter().getView(0, null, gallery);
		gallery.performItemClick(null, 0, 0);
		Intent album = shadowOf(main).getNextStartedActivity();
		assertEquals(AlbumUtils.class.getCanonicalName(), album.getStringExtra("entityName"));
		// Position 0 is expected to be "al2", so the gallery lists the newer album first.
		assertEquals("al2", album.getStringExtra("entityId"));

		// a separator, then the one playlist
		TableLayout playlists = (TableLayout) main.findViewById(R.id.tblPlaylist);
		assertEquals(2, playlists.getChildCount());
		// Child 0 is the separator, so the playlist row is child 1.
		playlists.getChildAt(1).performClick();
		Intent playlist = shadowOf(main).getNextStartedActivity();
		assertEquals(PlaylistUtils.class.getCanonicalName(), playlist.getStringExtra("entityName"));
		assertEquals("p1", playlist.getStringExtra("entityId"));

		main.findViewById(R.id.btnAll).performClick();
		assertEquals(TrackItemsActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// all tracks' albums row: the cover flow draws its covers
		AdapterView<?> covers = (AdapterView<?>) open(AlbumUtils.class, null).findViewById(R.id.coverflow);
		assertEquals(2, covers.getAdapter().getCount());
		// No assertion follows: drawing position 0 only has to succeed without throwing.
		covers.getAdapter().getView(0, null, covers);

		// a new playlist shows in the table at once
		main.findViewById(R.id.btnAdd).performClick();
		AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
		// The add dialog's whole custom view is the EditText.
		EditText title = (EditText) shadowOf(add).getView();
		title.setText("Evening");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final TableLayout table = playlists;
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				// The table grows from 2 children to 4, so the new playlist adds two rows, with
				// its title in the last one at index 3.
				return table.getChildCount() == 4 && "Evening".equals(
						((TextView) table.getChildAt(3).findViewById(R.id.tbText)).getText().toString());
			}
		}));
	}

	@Test
	public void anAlbumsSongsPlayWhenTappedAndMarkedOnesAreSavedOffline() throws Exception {
		// with the device's decoder: a song it can't play is skipped at once
		PlaybackTest.syncedPlayer();
		// reached from the old widget in a new process, the screen finds no player service: it
		// starts one, which Android then creates
		java.lang.reflect.Field shared = PlayerService.class.getDeclaredField("sharedService");
		// Nulling the private static field via reflection makes the screen see no running service,
		// as in a fresh process.
		shared.setAccessible(true);
		shared.set(null, null);
		// The started-service queue is emptied so the next read returns the service start that the
		// screen itself requested.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		SongListActivity list = open(AlbumUtils.class, "al1");
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PlayerService.class.getName(), start.getComponent().getClassName());
		// The service is built from the very intent the screen sent, then onStartCommand runs with
		// flags 0 and startId 1, as Android would.
		final PlayerService service = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1).get();
		assertEquals(Arrays.asList("s1", "s2"), StandIn.ids(draw(list, 0)));

		ListView rows = (ListView) list.findViewById(R.id.lvItems);
		// The click passes the drawn row view at position 0, which should start playback of s1 in
		// the service.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return service.getCurSong() != null && "s1".equals(service.getCurSong().id);
			}
		}));

		// The offline menu item turns on the per-row check boxes, which the next lines expect to
		// be visible.
		shadowOf(list).clickMenuItem(R.id.offline);
		View second = rows.getAdapter().getView(1, null, rows);
		View check = second.findViewById(R.id.cb);
		assertEquals(View.VISIBLE, check.getVisibility());
		check.performClick();
		// Only the second row, s2, is checked, so the download should add exactly that id to the
		// offline songs table.
		list.findViewById(R.id.btnDownload).performClick();
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return TTDatabaseHelper.getSharedInstance().getOfflineSongsDao().idExists("s2");
			}
		}));
	}

	@Test
	public void aLongListLoadsItsRowsAPageAtATimeInTheChosenOrder() throws Exception {
		StandIn.syncedService();
		// an artist's and a genre's songs list as an album's do
		assertEquals(Arrays.asList("s1", "s2"), StandIn.ids(draw(open(ArtistUtils.class, "ar1"), 0)));
		assertEquals(Arrays.asList("s3", "s4"), StandIn.ids(draw(open(GenreUtils.class, "g2"), 0)));
		// songs of the first album that come after its own by track number
		TTSong model = TTDatabaseHelper.getSharedInstance().getSongDao().queryForId("s1");
		for (int i = 10; i < 24; i++) {
			model.id = "x" + i;
			model.title = "Added " + i;
			model.track_number = i;
			// Each pass sets a new id first, so every create adds a separate row: x10 to x23, 14
			// songs in all.
			TTDatabaseHelper.getSharedInstance().getSongDao().create(model);
		}
		int count = (int) TTDatabaseHelper.getSharedInstance().getSongDao().countOf();
		// More songs than ITEM_CNT guarantee at least a second page.
		assertTrue(count > SongListActivity.ITEM_CNT);

		SongListActivity list = open(SongsUtils.class, null);
		List<TTEntity> rows = draw(list, 0);
		// The list is sized to the full count from the start. Rows past the first page stay null
		// until their page loads: index ITEM_CNT - 1 is filled, and index ITEM_CNT is still empty.
		assertEquals(count, rows.size());
		assertTrue(rows.get(SongListActivity.ITEM_CNT - 1) != null);
		assertEquals(null, rows.get(SongListActivity.ITEM_CNT));
		// a search from the list's top bar opens another list; back on this one, its next page loads
		EditText search = (EditText) list.findViewById(R.id.tbSearch);
		search.setText("Tram");
		// An Enter key-up in the search box starts the search; its list is then opened and built
		// before this list is used again.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		open(shadowOf(list).getNextStartedActivity());
		// Drawing the last row asks for its page, after which both the first row of page two and
		// the last row are filled in the same list.
		draw(list, count - 1);
		assertTrue(rows.get(SongListActivity.ITEM_CNT) != null && rows.get(count - 1) != null);

		// sorted by title, the added songs come first, in all songs and in the album's songs
		sortByTitle(list);
		// The added titles begin with "Added", so after a title sort x10 leads. The album's
		// default order leads with s1.
		assertEquals("x10", draw(list, 0).get(0).id);
		SongListActivity album = open(AlbumUtils.class, "al1");
		assertEquals("s1", draw(album, 0).get(0).id);
		sortByTitle(album);
		assertEquals("x10", draw(album, 0).get(0).id);
	}

	private static void sortByTitle(SongListActivity list) {
		// The sort menu item opens a dialog listing the sortable fields.
		shadowOf(list).clickMenuItem(R.id.sort);
		AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView fields = sort.getListView();
		for (int i = 0; i < fields.getCount(); i++) {
			if ("Title".equals(fields.getItemAtPosition(i))) {
				// Every entry whose text is "Title" gets clicked, so the choice does not depend on
				// the field order.
				fields.performItemClick(fields.getChildAt(i), i, i);
			}
		}
		sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the dialog's button before the caller
		// draws the list again.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theTopBarSearchesAndOfflineShowsTheOfflineSongs() throws Exception {
		StandIn.syncedService();
		TrackItemsActivity tracks = Robolectric.buildActivity(TrackItemsActivity.class).setup().get();
		EditText search = (EditText) tracks.findViewById(R.id.tbSearch);
		search.setText("Tram");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Intent found = shadowOf(tracks).getNextStartedActivity();
		assertEquals(SearchUtils.class.getCanonicalName(), found.getStringExtra("entityName"));
		// Of the songs prepared by syncedService, only s3 is expected to match "Tram".
		assertEquals(Arrays.asList("s3"), StandIn.ids(draw(open(found), 0)));

		TTOfflineStorage.getSharedInstance().clearOfflineSongs();
		TTOfflineStorage.getSharedInstance().addToOffline("s4");
		// The offline store now holds just s4, and manual offline mode is on.
		TTOfflineStorage.getSharedInstance().setIsManualOffline(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With manual offline on, MainActivity starts the offline list while it is being created,
		// with TTOfflineStorage as the source.
		Intent offline = shadowOf(main).getNextStartedActivity();
		assertEquals(TTOfflineStorage.class.getCanonicalName(), offline.getStringExtra("entityName"));
		assertEquals(Arrays.asList("s4"), StandIn.ids(draw(open(offline), 0)));
	}

	@Test
	public void theOldWidgetsButtonsReachThePlayerAndItsTopOpensTheGallery() {
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		// The provider fills R.layout.playerwidget for a new widget id, and getViewFor returns the
		// resulting view.
		int widget = shadowOf(manager).createWidget(PlayerWidgetProvider.class, R.layout.playerwidget);
		View view = shadowOf(manager).getViewFor(widget);

		view.findViewById(R.id.btnNext).performClick();
		// The next button's click starts a service whose action is WIDGET_ACTION_NEXT.
		assertEquals(Constants.WIDGET_ACTION_NEXT,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		view.findViewById(R.id.topLayout).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
