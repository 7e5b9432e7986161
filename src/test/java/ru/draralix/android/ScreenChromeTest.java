/*
 * Checks what is shared by the list screens, using the songs screen: the side menu's Albums
 * button, the offline bar toggling between its two texts, the overflow menu's Help entry, and
 * sharing a song. setUp syncs the service and turns manual offline off, so each test starts online
 * whatever an earlier test left. Started activities are read back from Robolectric's shadow rather
 * than launched.
 */
package ru.draralix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.draralix.android.LibraryScreensTest.open;

import android.content.Intent;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.draralix.StandIn;
import ru.draralix.api.AlbumUtils;
import ru.draralix.api.SongsUtils;
import ru.draralix.common.Constants;
import ru.draralix.common.TTOfflineStorage;

/** What every list screen carries: the side menu, the offline switch, the overflow menu, sharing. */
@RunWith(RobolectricTestRunner.class)
public class ScreenChromeTest {

	@Before
	public void setUp() throws Exception {
		StandIn.syncedService();
		TTOfflineStorage.getSharedInstance().setIsManualOffline(false);
	}

	@Test
	public void sideMenuOfflineSwitchAndOverflowMenu() throws Exception {
		final EntityListActivity songs = open(SongsUtils.class);
		songs.findViewById(R.id.btnAlbums).performClick();
		// Tapping Albums must start a list screen whose entity name is the AlbumUtils class.
		assertEquals(AlbumUtils.class.getCanonicalName(),
				shadowOf(songs).getNextStartedActivity().getStringExtra(Constants.SP_ENTITY_NAME));

		// The bar is tapped twice: the first tap must show the offline text and the second the
		// online text, which leaves the network available again.
		for (final String mode : new String[] { songs.getString(R.string.j__android__MainMenu__offline_mode),
				songs.getString(R.string.j__android__MainMenu__online_mode) }) {
			songs.findViewById(R.id.offlineBar).performClick();
			assertTrue(StandIn.await(new Callable<Boolean>() {
				public Boolean call() {
					return ((TextView) songs.findViewById(R.id.textOffline)).getText().toString().equals(mode);
				}
			}));
		}
		assertTrue(TTOfflineStorage.getSharedInstance().isNetworkAvailable());

		songs.findViewById(R.id.btnMenu).performClick();
		// The menu's table is filled through the main looper, so the looper is drained before the
		// Help row is searched for.
		shadowOf(Looper.getMainLooper()).idle();
		TableLayout items = (TableLayout) songs.findViewById(R.id.tableItems);
		TextView help = null;
		for (int i = 0; i < items.getChildCount(); i++) {
			// Help is matched by its text among the table's TextView children; if several match,
			// the last one wins.
			if (items.getChildAt(i) instanceof TextView
					&& ((TextView) items.getChildAt(i)).getText().toString().equals(songs.getString(R.string.ui__menu__help))) {
				help = (TextView) items.getChildAt(i);
			}
		}
		help.performClick();
		assertEquals(HelpActivity.class.getName(), shadowOf(songs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sharingASongHandsTheServersLinkToTheChooser() throws Exception {
		final EntityListActivity songs = open(SongsUtils.class);
		ListView list = (ListView) songs.findViewById(R.id.lvItems);
		// Position and id 0 pick the first row as passed, with no header offset added.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		songs.findViewById(R.id.btnShareMenu).performClick();
		// The chooser is started asynchronously, so the test polls for it instead of reading it at
		// once.
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(songs).peekNextStartedActivity() != null;
			}
		}));
		// The started activity is the chooser; the send intent travels inside it as EXTRA_INTENT.
		Intent send = shadowOf(songs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The text must begin with the server's share prefix, and the subject is the artist and
		// the title joined by " - ".
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://music-service.example/share/"));
		assertEquals("Nadia Orlova - Midnight Tram", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
