/*
 * Opens the help screen, checks that its pager has seven pages, jumps to the last page, and checks
 * that the continue button shown there finishes the activity.
 */
package ru.draralix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	@Test
	public void pagesLeadToContinueWhichLeavesTheHelp() {
		ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class).setup();
		HelpActivity activity = controller.get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		assertEquals(7, pager.getAdapter().getCount());

		// Index 6 is the last of the seven pages (0 to 6), reached without animation. Idling the
		// main looper then lets the pager lay out that page, so the button inside it can be found
		// and reported as shown.
		pager.setCurrentItem(6, false);
		ShadowLooper.idleMainLooper();
		View btnContinue = activity.findViewById(R.id.btnContinue);
		assertTrue(btnContinue.isShown());
		btnContinue.performClick();
		assertTrue(activity.isFinishing());
	}
}
