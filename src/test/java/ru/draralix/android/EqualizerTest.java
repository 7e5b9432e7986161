package ru.draralix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.TableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.draralix.StandIn;
import ru.draralix.common.EqualizerSettings;
import ru.draralix.customviews.RotaryKnobView;

/** The equalizer screen: a band per frequency, and the knobs turn the effects on and up. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

	@Test
	public void bandsAndKnobs() throws Exception {
		StandIn.syncedService();
		EqualizerActivity equalizer = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
		assertTrue(((TableLayout) equalizer.findViewById(R.id.equalizerBands)).getChildCount() > 0);
		// a drag to the knob's right edge turns it to 225 of its 270 degrees
		RotaryKnobView bass = (RotaryKnobView) equalizer.findViewById(R.id.knobView2);
		bass.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bass.getWidth(), bass.getHeight() / 2f, 0));
		assertEquals(225, bass.getAngle());
		assertTrue(EqualizerSettings.getSharedInstance().getBassBoostIsEnabled());
		assertTrue(EqualizerSettings.getSharedInstance().getBassBoostStrength() > 0);
	}
}
