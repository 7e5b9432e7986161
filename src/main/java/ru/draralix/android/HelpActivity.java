/*
 * Shows seven swipeable pages in a ViewPager. Each page is a HelpPageFragment told its position
 * through the "position" argument. continueToApplication closes the activity.
 */
package ru.draralix.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/** The help pages, one HelpPageFragment each, swiped through; the last one leads back to the app. */
public class HelpActivity extends FragmentActivity {

	private static final int PAGES = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout._new_help);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// FragmentPagerAdapter calls getItem only for a position whose fragment is not yet
				// in the fragment manager, so a fresh fragment is built each such time. Positions
				// run from 0 to 6.
				HelpPageFragment fragment = HelpPageFragment.newInstance();
				Bundle args = new Bundle();
				args.putInt("position", position);
				fragment.setArguments(args);
				return fragment;
			}

			@Override
			public int getCount() {
				return PAGES;
			}
		});
	}

	/** Leaves the help for the screen that opened it. */
	public void continueToApplication() {
		// finish() returns to whatever activity lies below this one in the back stack.
		finish();
	}
}
