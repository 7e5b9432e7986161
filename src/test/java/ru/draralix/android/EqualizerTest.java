/*
 * Checks that the equalizer screen's band and knob settings reach the audio effects of the playing
 * track and carry over to the next song. A song is started before the screen opens. The effects
 * are then read from the player's private track by reflection.
 */
package ru.draralix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TableLayout;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.draralix.StandIn;
import ru.draralix.common.EqualizerSettings;
import ru.draralix.common.TTAudioTrack;
import ru.draralix.customviews.RotaryKnobView;

/** The equalizer screen: a band per frequency, and the knobs turn the effects on and up. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

	/**
	 * An effect of the playing track, or null. Robolectric keeps an effect's settings but doesn't
	 * list the effects of Android 15, so the track is asked, under its lock: the track sets an
	 * effect up whole while it holds it.
	 */
	private static Object effect(PlayerService service, String name) throws Exception {
		// Both fields are found by name, track in PlayerService and the given effect in
		// TTAudioTrack, so renaming either one breaks this.
		java.lang.reflect.Field track = PlayerService.class.getDeclaredField("track");
		track.setAccessible(true);
		java.lang.reflect.Field effect = TTAudioTrack.class.getDeclaredField(name);
		effect.setAccessible(true);
		Object playing = track.get(service);
		if (playing == null) {
			return null;
		}
		synchronized (playing) {
			return effect.get(playing);
		}
	}

	@Test
	public void bandsAndKnobsReachThePlayingSongAndTheNext() throws Exception {
		final PlayerService service = PlaybackTest.syncedPlayer();
		PlaybackTest.playBlueHours(service);
		EqualizerActivity equalizer = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
		TableLayout bands = (TableLayout) equalizer.findViewById(R.id.equalizerBands);
		assertTrue(bands.getChildCount() > 0);
		// a band moved to its bottom makes the Custom preset, whose level the playing song gets
		SeekBar band = (SeekBar) bands.getChildAt(0).findViewById(R.id.bandSeekBar);
		band.setProgress(0);
		// setProgress doesn't call the listener's stop-tracking callback, so it is called by hand,
		// as the end of a drag would call it.
		shadowOf(band).getOnSeekBarChangeListener().onStopTrackingTouch(band);
		// The bottom of the bar is taken to be the negated upper limit; for example, a limit of
		// 1500 expects -1500 on band 0.
		final short level = (short) -EqualizerSettings.getSharedInstance().getUpperBandRangeLimit();
		assertEquals(level, ((Equalizer) effect(service, "equalizer")).getBandLevel((short) 0));

		// a drag to the knob's right edge turns it to 225 of its 270 degrees
		RotaryKnobView bass = (RotaryKnobView) equalizer.findViewById(R.id.knobView2);
		// A single down event at the right edge, halfway down, is enough to turn the knob.
		bass.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bass.getWidth(), bass.getHeight() / 2f, 0));
		assertEquals(225, bass.getAngle());
		assertTrue(EqualizerSettings.getSharedInstance().getBassBoostIsEnabled());
		// Kept to compare with the next song's bass boost.
		final short strength = EqualizerSettings.getSharedInstance().getBassBoostStrength();
		assertTrue(strength > 0);

		// the next song starts with the kept effects
		service.requestNext();
		// Polls until the next song, s4, plays with both effects set up. Either effect is null
		// while there is no track or that effect isn't set up yet, hence the null checks.
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				BassBoost boost = (BassBoost) effect(service, "bassBoost");
				Equalizer bands = (Equalizer) effect(service, "equalizer");
				return "s4".equals(service.getCurSong().id) && boost != null && boost.getRoundedStrength() == strength
						&& bands != null && bands.getBandLevel((short) 0) == level;
			}
		}));
	}
}
