/*
 * Checks, with native bitmaps, that the player screen ends up showing an album-sized image for a
 * playing song and that updating the lock-screen cover does not stop the next song from starting.
 * A synced service starts playback, and then the player activity is built. Two polls through
 * StandIn.await follow: the first waits for such a bitmap in the cover switcher, the second for
 * LastFmUtils to return the album's cover. Only then is the lock screen updated and Next tapped.
 */
package ru.draralix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.draralix.StandIn;
import ru.draralix.common.LastFmUtils;
import ru.draralix.common.TTAudioTrack;
import ru.draralix.entities.TTSong;

/**
 * The player's covers under native graphics. Its sandbox is its own, and so is its JVM (the pom's
 * native-graphics execution), where the stand-in's ports are opened once and never handed over.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerCoverTest {

	/**
	 * A song without a cover of its own shows its album's image from Last.fm, and so does the lock
	 * screen; native bitmaps, as a device's, refuse to copy a recycled one.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void thePlayerShowsTheAlbumsImageFromLastFm() throws Exception {
		final PlayerService service = PlaybackTest.syncedPlayer();
		// Robolectric's native runtime looks its JNI classes up at the first file handed to it, which
		// two cover threads doing so at once don't survive; a device's has them from the start
		java.io.FileInputStream any = new java.io.FileInputStream("/dev/null");
		// Decoding an empty file gives no bitmap; the call is made only so the runtime's
		// first-file lookup happens here, on one thread, before playback starts any cover work.
		android.graphics.BitmapFactory.decodeFileDescriptor(any.getFD());
		any.close();
		PlaybackTest.playBlueHours(service);
		final PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		// StandIn.await's result is asserted, so if no album image appears before it gives up, the
		// test fails.
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				// Robolectric's switcher doesn't turn to the view it was given, so both are looked at;
				// the stand-in's album images are 50 to 250 pixels wide, its artist images 32 to 160
				android.view.ViewGroup cover = (android.view.ViewGroup) player.findViewById(R.id.imgCover);
				for (int i = 0; i < cover.getChildCount(); i++) {
					android.graphics.drawable.Drawable image = ((android.widget.ImageView) cover.getChildAt(i)).getDrawable();
					// Width modulo 50 picks the album image: a 250-pixel image leaves 0 and
					// passes, while a 32-pixel artist image leaves 32 and is passed over.
					if (image instanceof android.graphics.drawable.BitmapDrawable
							&& ((android.graphics.drawable.BitmapDrawable) image).getBitmap().getWidth() % 50 == 0) {
						return true;
					}
				}
				return false;
			}
		}));
		// with its big cover on the lock screen, the next song of the album still starts
		final TTSong song = service.getCurSong();
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until LastFmUtils returns a cover for the playing song's album, so the
				// lock-screen update below has one to work with.
				return LastFmUtils.getCover(song.artist, song.album, song.album_id, null, true) != null;
			}
		}));
		service.updateSongCoverToLockScreen();
		player.findViewById(R.id.btnNext).performClick();
		// Next must bring the track back to Playing, and the song that follows must be s4.
		PlaybackTest.awaitTrack(service, TTAudioTrack.AudioTrackState.Playing);
		assertEquals("s4", service.getCurSong().id);
	}
}
