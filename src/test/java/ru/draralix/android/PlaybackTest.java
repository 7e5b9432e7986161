package ru.draralix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.draralix.StandIn;
import ru.draralix.api.SongsUtils;
import ru.draralix.common.Utils;

/** Playback through the player service, from the lists and the player screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	private PlayerService service;

	@Before
	public void setUp() throws Exception {
		// The device's decoder: a file plays for as long as its 8 kHz 8-bit samples last.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo((int) ((new File(source.toString()).length() - 44) / 8), 0);
			}
		});
		service = StandIn.syncedService();
	}

	private void awaitState(final PlayerService.PlayerStates state) throws Exception {
		assertTrue("player " + state, StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return service.getPlayerState() == state;
			}
		}));
	}

	@Test
	public void aTappedSongDownloadsToTheCacheAndPlays() throws Exception {
		EntityListActivity songs = LibraryScreensTest.open(SongsUtils.class);
		ListView list = (ListView) songs.findViewById(R.id.lvItems);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		awaitState(PlayerService.PlayerStates.PLAYING);
		assertEquals("s3", service.getCurSong().id);
		assertEquals(44 + 3 * 8000, new File(Utils.getCachePath(), "s3.mp3").length());
	}
}
