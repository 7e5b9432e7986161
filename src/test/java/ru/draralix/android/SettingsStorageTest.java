/*
 * Checks the settings screen's storage jobs. Cleaning the cache must spare songs marked offline
 * and lower the stored cache size, cleaning offline songs must remove both the files and their
 * marks, and a folder picked in the path chooser must become the main path with the cache carried
 * into it. setUp syncs the service and creates the external storage directory. cached writes files
 * of whole megabytes into the cache path, and gone polls until a file disappears. tearDown removes
 * the stored main path so a moved path does not carry into other tests.
 */
package ru.draralix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.draralix.StandIn;
import ru.draralix.common.Constants;
import ru.draralix.common.TTOfflineStorage;
import ru.draralix.common.Utils;

/** The settings' storage jobs: the cache and offline songs cleaned, and the storage path moved. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStorageTest {

	@Before
	public void setUp() throws Exception {
		StandIn.syncedService();
		Environment.getExternalStorageDirectory().mkdirs();
	}

	private static File cached(String name, int megabytes) throws Exception {
		File file = new File(Utils.getCachePath(), name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// Zero-filled data of megabytes × 1024 × 1024 bytes; 2 gives 2097152 bytes, so sizes in MB
		// can be checked exactly.
		out.write(new byte[megabytes * 1024 * 1024]);
		out.close();
		return file;
	}

	private static boolean gone(final File file) throws Exception {
		// Returns StandIn.await's result for the caller to assert.
		return StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return !file.exists();
			}
		});
	}

	@Test
	public void cleaningTheCacheKeepsOfflineSongsAndCleaningOfflineRemovesThem() throws Exception {
		// Earlier offline marks are cleared first, so only s4 counts as offline here.
		TTOfflineStorage.getSharedInstance().clearOfflineSongs();
		File played = cached("s3.mp3", 1);
		File kept = cached("s4.mp3", 2);
		TTOfflineStorage.getSharedInstance().addToOffline("s4");
		final SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, 0);
		// The stored size is set to 3 MB, the sum of the two files, so deleting the 1 MB file must
		// leave exactly 2.
		prefs.edit().putFloat(Constants.ACTUAL_CACHE_FOLDER_SIZE_IN_MBS, 3f).commit();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		settings.findViewById(R.id.btnCleanCache).performClick();
		assertTrue(gone(played));
		// s4 is marked offline, so the cache cleaning must leave its file.
		assertTrue(kept.exists());
		// the used size the service keeps loses what was deleted
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return prefs.getFloat(Constants.ACTUAL_CACHE_FOLDER_SIZE_IN_MBS, 0f) == 2f;
			}
		}));

		// Cleaning offline must delete s4's file and drop its offline mark.
		settings.findViewById(R.id.btnCleanOffline).performClick();
		assertTrue(gone(kept));
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return !TTOfflineStorage.getSharedInstance().getIsOffline("s4");
			}
		}));
	}

	@After
	public void tearDown() {
		// Runs after each test, so the next one sees no picked path.
		RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, 0).edit()
				.remove(Constants.SP_MAIN_PATH).commit();
	}

	@Test
	public void aStoragePathPickedInTheChooserGetsTheMusicFolder() throws Exception {
		cached("s3.mp3", 1);
		// The folder named "card" under external storage is the one to be picked.
		final File home = new File(Environment.getExternalStorageDirectory(), "card");
		home.mkdirs();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.btnPath).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView folders = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Walks the chooser's items until it reaches the one labelled "card".
		int card = 0;
		while (!"card".equals(folders.getItemAtPosition(card)))
			card++;
		// Picking the folder leads to another dialog once the looper runs; its positive button
		// applies the choice.
		folders.performItemClick(folders.getChildAt(card), card, card);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The main path is the picked folder itself, while the screen shows it with
		// DRARALIX_SUB_PATH appended.
		assertEquals(home.getAbsolutePath(), Utils.getMainPath());
		assertEquals(home.getAbsolutePath() + Constants.DRARALIX_SUB_PATH,
				((TextView) settings.findViewById(R.id.textPath)).getText().toString());
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				// The 1 MB file made at the start must turn up under the new cache path with all
				// 1048576 bytes.
				return new File(Utils.getCachePath(), "s3.mp3").length() == 1024 * 1024;
			}
		}));
	}
}
