/*
 * Checks editing a song's tags on the info screen and inviting friends by SMS from the bonuses
 * screen. open taps a row of the info table and returns the dialog it shows, field takes the text
 * box inside that dialog, and edit types a value, confirms it and drains the main looper. The tag
 * test expects the database to hold the saved values at once and the server to return them on a
 * full sync. The invite test reads the user's space limit before and after sending.
 */
package ru.draralix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TableLayout;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.draralix.StandIn;
import ru.draralix.api.SongsUtils;
import ru.draralix.common.TTDatabaseHelper;

/** Editing a song's tags, and inviting friends by SMS for more cloud space. */
@RunWith(RobolectricTestRunner.class)
public class SongInfoAndBonusesTest {

	@Before
	public void setUp() throws Exception {
		StandIn.syncedService();
	}

	/** Taps row i of the info screen: its dialog, and the field that holds the row's value. */
	private static AlertDialog open(TrackInfoActivity info, int i) throws Exception {
		// Dialogs from earlier edits are forgotten before the row is tapped, so the row's own
		// dialog is returned.
		ShadowDialog.reset();
		((TableLayout) info.findViewById(R.id.tblItems)).getChildAt(i).performClick();
		return StandIn.dialog();
	}

	private static EditText field(AlertDialog ask) {
		// The dialog's custom frame holds the text box as its first child.
		return (EditText) ((FrameLayout) ask.findViewById(android.R.id.custom)).getChildAt(0);
	}

	/** Saves the value typed into row i's dialog. */
	private static void edit(TrackInfoActivity info, int i, String value) throws Exception {
		AlertDialog ask = open(info, i);
		field(ask).setText(value);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aSongsTitleIsSavedAndABadTrackNumberIsCleared() throws Exception {
		EntityListActivity songs = LibraryScreensTest.open(SongsUtils.class);
		ListView list = (ListView) songs.findViewById(R.id.lvItems);
		// Position 0 is s3, as the songId extra below confirms.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		songs.findViewById(R.id.btnInformationMenu).performClick();
		Intent open = shadowOf(songs).getNextStartedActivity();
		assertEquals("s3", open.getStringExtra("songId"));

		TrackInfoActivity info = Robolectric.buildActivity(TrackInfoActivity.class, open).setup().get();
		// Row 0 holds the title, row 1 the artist and row 3 the track number; an empty track
		// number is stored as null.
		edit(info, 0, "Midnight Tram (demo)");
		edit(info, 1, "N. Orlova");
		edit(info, 3, "");
		// a saved row opens again with its new value
		assertEquals("Midnight Tram (demo)", field(open(info, 0)).getText().toString());
		assertEquals("Midnight Tram (demo)", TTDatabaseHelper.getSharedInstance().getSongDao().queryForId("s3").title);
		assertNull(TTDatabaseHelper.getSharedInstance().getSongDao().queryForId("s3").track_number);
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Each poll waits for user info, runs a full sync, then reads the song again, so
				// the edits must have reached the server and come back.
				return StandIn.userInfo().length() > 0 && StandIn.sync(PlayerService.getSharedService(), true)
						&& "Midnight Tram (demo)".equals(TTDatabaseHelper.getSharedInstance().getSongDao().queryForId("s3").title)
						&& "N. Orlova".equals(TTDatabaseHelper.getSharedInstance().getSongDao().queryForId("s3").artist);
			}
		}));
	}

	@Test
	public void smsInvitesGetTheServersCodesAndAddSpace() throws Exception {
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		// The limit is read before inviting, to compare with afterwards.
		final long limit = StandIn.userInfo().getLong("files_size_limit");
		BonusesActivity bonuses = Robolectric.buildActivity(BonusesActivity.class).setup().get();
		ShadowDialog.reset();
		bonuses.findViewById(R.id.btnIncreaseSpaceInCloud).performClick();
		// Confirming the dialog starts the SMS screen, seen through the shadow rather than
		// launched.
		StandIn.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(bonuses).getNextStartedActivity();
		assertEquals(SmsActivity.class.getName(), open.getComponent().getClassName());

		SmsActivity sms = Robolectric.buildActivity(SmsActivity.class, open).setup().get();
		((EditText) sms.findViewById(R.id.editPhones)).setText("+1 555 0001,\n+1 555-0002");
		sms.findViewById(R.id.btnSend).performClick();
		// texting the codes is the phone's part: Robolectric's SMS service is not there to send them
		final SmsActivity shown = sms;
		// The screen finishes once the server's codes are in, so the test polls for that.
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return shown.isFinishing();
			}
		}));
		assertTrue(sms.isFinishing());
		// The limit must grow by 2 × 1073741824 bytes, that is 2^30 bytes for each of the two
		// numbers entered.
		assertEquals(limit + 2 * 1073741824L, StandIn.userInfo().getLong("files_size_limit"));
	}
}
