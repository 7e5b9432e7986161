/*
 * Checks searching from the side menu's box and the search screen's five tabs, with device music
 * installed and the service synced in setUp. enter types a query and sends an Enter key-up, and
 * search waits until the progress bar stops being visible. tab selects a pager page, waits for
 * either its list or its nothing-found view, and reads the entity ids from the list's adapter. The
 * Intent started by the menu box is passed to the built search activity, so the first query comes
 * from there.
 */
package ru.draralix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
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

import ru.draralix.DeviceMedia;
import ru.draralix.StandIn;
import ru.draralix.api.SongsUtils;
import ru.draralix.entities.TTEntity;

/** Search from the side menu's box, with its five tabs over the database and the device's music. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

	@Before
	public void setUp() throws Exception {
		DeviceMedia.install();
		StandIn.syncedService();
	}

	private static void enter(EditText box, String text) {
		box.setText(text);
		// Only an ACTION_UP Enter event is sent; the test relies on the box acting on that alone.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/** Searches from the search screen's own box and waits until its results are in. */
	private static void search(final SearchActivity search, String text) throws Exception {
		enter((EditText) search.findViewById(R.id.editSearch), text);
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends as soon as the progress bar is anything but VISIBLE, whether gone
				// or invisible.
				return search.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE;
			}
		}));
	}

	/** The ids that tab i shows once it is selected, or none when it says nothing was found. */
	private static List<String> tab(final SearchActivity search, int i) throws Exception {
		final ViewPager pager = (ViewPager) search.findViewById(R.id.viewPager);
		// Passing false skips the scroll animation, so the page's views can be looked up at once.
		pager.setCurrentItem(i, false);
		// Pages are found by the tag "viewPagerItem" followed by their index; tab 2 is
		// "viewPagerItem2".
		final View page = pager.findViewWithTag("viewPagerItem" + i);
		// This wait's result is not asserted; if neither view shows in time, the list is read as
		// it stands.
		StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return page.findViewById(R.id.lvItems).isShown() || page.findViewById(R.id.nothingWasFound).isShown();
			}
		});
		List<String> ids = new ArrayList<String>();
		ListAdapter adapter = ((ListView) page.findViewById(R.id.lvItems)).getAdapter();
		// The isShown check in the loop condition yields an empty list whenever the list is
		// hidden, so a nothing-found tab reads as no ids.
		for (int row = 0; page.findViewById(R.id.lvItems).isShown() && row < adapter.getCount(); row++) {
			ids.add(((TTEntity) adapter.getItem(row)).getId());
		}
		return ids;
	}

	@Test
	public void theMenuSearchBoxOpensTheTabsAndAnEmptyQueryDoesNothing() throws Exception {
		EntityListActivity list = LibraryScreensTest.open(SongsUtils.class);
		EditText menuBox = (EditText) list.getSlidingMenu().findViewById(R.id.editSearch);
		// An empty query from the menu box must start no activity.
		enter(menuBox, "");
		assertNull(shadowOf(list).getNextStartedActivity());
		enter(menuBox, "road");
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());

		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
		assertEquals(5, ((ViewPager) search.findViewById(R.id.viewPager)).getAdapter().getCount());
		// For "road", tab 0 holds only s2 and tab 4 is empty.
		assertEquals(Arrays.asList("s2"), tab(search, 0));
		assertEquals(Arrays.asList(), tab(search, 4));

		search(search, "o");
		assertEquals(Arrays.asList("p1"), tab(search, 1));
		// Ids are compared in their shown order, the unprefixed "5" first.
		assertEquals(Arrays.asList("5", "al2", "al1"), tab(search, 2));
		assertTrue(tab(search, 3).contains("ar2"));
		// Only the first entry of tab 4 is fixed as g1; the rest are not checked.
		assertEquals(Arrays.asList("g1"), tab(search, 4).subList(0, 1));
	}
}
