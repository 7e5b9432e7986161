/*
 * Drives playback through PlayerService from the list screens, the player screen, the
 * notification, the widgets, the headset and call receivers, and shake events. Every test starts
 * from syncedPlayer, which makes every file decode as ten minutes long and returns the synced
 * service that the assertions read. The service plays and downloads asynchronously, so checks poll
 * with StandIn.await through awaitState and awaitTrack. playBlueHours opens album al2, taps its
 * first song s3, and waits until the track plays. The static helpers are shared with other tests
 * in the package.
 */
package ru.draralix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

import ru.draralix.DeviceMedia;
import ru.draralix.StandIn;
import ru.draralix.api.AlbumUtils;
import ru.draralix.api.FavoriteUtils;
import ru.draralix.api.SongsUtils;
import ru.draralix.common.Constants;
import ru.draralix.common.HeadsetInterceptor;
import ru.draralix.common.IncomingCallInterceptor;
import ru.draralix.common.SongsList;
import ru.draralix.common.TTAudioTrack;
import ru.draralix.common.TTDatabaseHelper;
import ru.draralix.common.Utils;

/** Playback through the player service, from the lists and the player screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	private PlayerService service;

	@Before
	public void setUp() throws Exception {
		service = syncedPlayer();
	}

	/** The synced service, with the device's decoder: every file plays for ten minutes, so a song outlasts a test. */
	static PlayerService syncedPlayer() throws Exception {
		// In ShadowMediaPlayer.MediaInfo, 600000 is the duration in milliseconds (the ten minutes)
		// and 0 is the preparation delay, so a prepared file is ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(600000, 0);
			}
		});
		return StandIn.syncedService();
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
		// Row 0 of all tracks is s3. The test waits first for the cached file to reach its full
		// length, then for the track to play.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		final File cached = new File(Utils.getCachePath(), "s3.mp3");
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return cached.length() == 44 + 3 * 8000;
			}
		}));
		awaitTrack(TTAudioTrack.AudioTrackState.Playing);
		assertEquals(PlayerService.PlayerStates.PLAYING, service.getPlayerState());
		assertEquals("s3", service.getCurSong().id);
	}

	private void awaitTrack(TTAudioTrack.AudioTrackState state) throws Exception {
		awaitTrack(service, state);
	}

	/**
	 * On timeout, the message reports both the track state and the player state, because the two
	 * are tracked separately.
	 */
	static void awaitTrack(final PlayerService service, final TTAudioTrack.AudioTrackState state) throws Exception {
		boolean reached = StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return service.getTrackState() == state;
			}
		});
		assertTrue("track " + state + " but " + service.getTrackState() + ", player " + service.getPlayerState(), reached);
	}

	/** Starts the album "Blue Hours" (s3, s4) playing from its list, as a tap does. */
	private void playBlueHours() throws Exception {
		playBlueHours(service);
	}

	static void playBlueHours(PlayerService service) throws Exception {
		EntityListActivity album = LibraryScreensTest.open(new Intent()
				.putExtra(Constants.SP_ENTITY_NAME, AlbumUtils.class.getCanonicalName()).putExtra(Constants.SP_ENTITY_ID, "al2"));
		ListView list = (ListView) album.findViewById(R.id.lvItems);
		// The first entity row comes right after the headers, so this taps the album's first song,
		// s3.
		int row = list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		awaitTrack(service, TTAudioTrack.AudioTrackState.Playing);
	}

	/** Marked songs join the playing queue, and the queue kept for the next start holds them all. */
	@Test
	public void markedSongsJoinTheQueueWhichIsKeptWhole() throws Exception {
		playBlueHours();
		// all tracks by title: Demo One, Demo Two, First Snow (s1), ...
		PlaylistJobsTest.act(LibraryScreensTest.open(SongsUtils.class), 2, R.id.btnAddToQueue);
		assertEquals(Arrays.asList("s3", "s4", "s1"), StandIn.ids(service.getSongs()));
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return TTDatabaseHelper.getSharedInstance().getPlayerSongsDao().countOf() == 3;
			}
		}));
	}

	@Test
	public void thePlayerScreensControls() throws Exception {
		playBlueHours();
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		// "Midnight Tram" is the title of s3, the song playing.
		assertEquals("Midnight Tram", ((TextView) player.findViewById(R.id.textTitle)).getText().toString());

		player.findViewById(R.id.btnPlay).performClick();
		awaitState(PlayerService.PlayerStates.PAUSED);
		// a drag of the time bar to two thirds seeks to the second second of three
		SeekBar time = (SeekBar) player.findViewById(R.id.seekBarTime);
		// Setting the progress does not seek by itself. The listener's onStopTrackingTouch is
		// called directly, as when a drag ends.
		time.setProgress(66);
		shadowOf(time).getOnSeekBarChangeListener().onStopTrackingTouch(time);
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return service.getRemainingSeconds() == 2;
			}
		}));
		player.findViewById(R.id.btnPlay).performClick();
		awaitTrack(TTAudioTrack.AudioTrackState.Playing);

		// Next and previous change the current song at once, so these checks do not wait.
		player.findViewById(R.id.btnNext).performClick();
		assertEquals("s4", service.getCurSong().id);
		player.findViewById(R.id.btnPrevious).performClick();
		assertEquals("s3", service.getCurSong().id);
		// news the replaced track sent as it was stopped doesn't end the song that follows
		awaitTrack(TTAudioTrack.AudioTrackState.Playing);
		assertEquals(PlayerService.PlayerStates.PLAYING, service.getPlayerState());

		// Repeat and shuffle are checked as changes from their current values. Shuffle is pressed
		// twice so the queue keeps the order the drag checks below rely on.
		SongsList.RepeatType repeat = service.getRepeatType();
		player.findViewById(R.id.btnRepeat).performClick();
		assertTrue(repeat != service.getRepeatType());
		boolean shuffle = service.getIsShuffle();
		player.findViewById(R.id.btnShuffle).performClick();
		assertEquals(!shuffle, service.getIsShuffle());
		player.findViewById(R.id.btnShuffle).performClick();

		boolean favourite = FavoriteUtils.getSharedInstance().getIsFavorite(service.getCurSong().id);
		player.findViewById(R.id.btnFavorite).performClick();
		assertEquals(!favourite, FavoriteUtils.getSharedInstance().getIsFavorite(service.getCurSong().id));

		// the queue on the right: drag the first song below the other, then take the first out;
		// the service keeps pointing at the song it plays
		String playing = service.getCurSong().id;
		// onDrop and onRemove are private fields of PlayerActivity, read by reflection and called
		// as the drag-sort list would call them.
		java.lang.reflect.Field drop = PlayerActivity.class.getDeclaredField("onDrop");
		drop.setAccessible(true);
		((DragSortListView.DropListener) drop.get(player)).drop(0, 1);
		assertEquals(Arrays.asList("s4", "s3"), StandIn.ids(service.getSongs()));
		// After the drop, the current index follows s3 to position 1. Removing position 0 then
		// takes out s4 and leaves s3.
		assertEquals(StandIn.ids(service.getSongs()).indexOf(playing), service.getCurSongIdx());
		java.lang.reflect.Field remove = PlayerActivity.class.getDeclaredField("onRemove");
		remove.setAccessible(true);
		((DragSortListView.RemoveListener) remove.get(player)).remove(0);
		assertEquals(Arrays.asList("s3"), StandIn.ids(service.getSongs()));
	}

	/** Lyrics come from the lyrics service; a song it doesn't know says so. */
	@Test
	public void lyricsOfThePlayingSong() throws Exception {
		playBlueHours();
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		// In the first pass, s3's lyrics must begin with this line. After next, s4 is a song the
		// lyrics service does not know, so the not-found string shows.
		String[] expected = { "The last tram hums along the river,", player.getString(R.string.j__android__PlayerActivity__lyrics_not_found) };
		for (String text : expected) {
			// Resetting the dialog record each pass makes the latest dialog this pass's own. Its
			// text is the first child of a ScrollView inside the custom frame.
			ShadowDialog.reset();
			player.findViewById(R.id.btnSearchForLyrics).performClick();
			TextView shown = (TextView) ((ScrollView) ((FrameLayout) StandIn.dialog().findViewById(android.R.id.custom))
					.getChildAt(0)).getChildAt(0);
			assertTrue(shown.getText().toString().startsWith(text));
			player.findViewById(R.id.btnNext).performClick();
		}
	}

	/** Leaving the app's screens while a song plays puts the player in the status bar. */
	@Test
	public void thePlayingSongShowsInTheStatusBarOutsideTheApp() throws Exception {
		// Built here instead of through open so the controller is kept, which lets the test pause
		// the activity later.
		org.robolectric.android.controller.ActivityController<EntityListActivity> album = Robolectric.buildActivity(
				EntityListActivity.class, new Intent().putExtra(Constants.SP_ENTITY_NAME, AlbumUtils.class.getCanonicalName())
						.putExtra(Constants.SP_ENTITY_ID, "al2")).setup();
		final ListView list = (ListView) album.get().findViewById(R.id.lvItems);
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.isShown();
			}
		}));
		int row = list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		awaitTrack(TTAudioTrack.AudioTrackState.Playing);
		// No foreground notification is shown while an app screen is in front. Pausing the
		// activity makes the service post one, which is polled for.
		assertTrue(shadowOf(service).getLastForegroundNotification() == null);
		album.pause();
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service).getLastForegroundNotification() != null;
			}
		}));
		// it shows the song, and its expanded view's next button sends the service its action
		android.app.Notification shown = shadowOf(service).getLastForegroundNotification();
		// The notification's RemoteViews are applied to real views so their text can be read. The
		// next button's click starts the service, and that intent is passed to onStartCommand by
		// hand with start id 2.
		assertEquals("Midnight Tram", ((TextView) shown.contentView.apply(service, null).findViewById(R.id.tv_song)).getText().toString());
		android.view.View big = shown.bigContentView.apply(service, null);
		assertEquals("Nadia Orlova", ((TextView) big.findViewById(R.id.tv_artist)).getText().toString());
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		big.findViewById(R.id.iv_next).performClick();
		service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
		assertEquals("s4", service.getCurSong().id);
	}

	/** The playing song becomes the phone's ringtone, downloaded when the cache lost it. */
	@Test
	public void thePlayingSongBecomesTheRingtone() throws Exception {
		DeviceMedia.install();
		playBlueHours();
		final File cached = new File(Utils.getCachePath(), "s3.mp3");
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				// Polling until delete returns true waits for the download to create the file,
				// then removes it. The ringtone action must then fetch the song again.
				return cached.delete();
			}
		}));
		final PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		player.findViewById(R.id.btnSetAsRingtone).performClick();
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() {
				return android.media.RingtoneManager.getActualDefaultRingtoneUri(player,
						android.media.RingtoneManager.TYPE_RINGTONE) != null;
			}
		}));
		File[] ringtones = new File(Utils.getRingtonePath()).listFiles();
		// The ringtone file must have the full song length, so it came from a complete download.
		assertEquals(44 + 3 * 8000, ringtones[0].length());
	}

	/** A song played past ten seconds is counted by the server, once, and scrobbled when asked. */
	@Test
	public void aPlayIsCountedAndScrobbledAfterTenSeconds() throws Exception {
		service.setIsScrobblingEnabled(true);
		playBlueHours();
		// Advancing the main looper's clock by 11 seconds passes the ten-second mark while the
		// song keeps playing.
		shadowOf(Looper.getMainLooper()).idleFor(11, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(StandIn.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return StandIn.userInfo().has("plays");
			}
		}));
		// The wait gives a second count, if one were sent, time to arrive. A single entry then
		// shows the play was counted once.
		Thread.sleep(2500);
		assertEquals(1, StandIn.userInfo().getJSONArray("plays").length());
		assertEquals("s3", StandIn.userInfo().getJSONArray("plays").getJSONObject(0).getString("song_id"));
		assertEquals("s3", StandIn.userInfo().getJSONArray("now_playing").getJSONObject(0).getString("song_id"));
	}

	@Test
	public void aHeadsetKeyAndTheWidgetsReachTheService() throws Exception {
		playBlueHours();
		Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		// A headset-hook key-down is sent straight to the receiver, with the service as context,
		// and toggles playback to paused.
		new HeadsetInterceptor().onReceive(service, key);
		awaitState(PlayerService.PlayerStates.PAUSED);

		// both home-screen widgets show the song; a button sends the service its action
		AppWidgetManager widgets = AppWidgetManager.getInstance(service);
		// as on a device, a full update replaces a widget's views, so cover and text can't undo each other
		shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
		int small = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout._new_widget);
		int large = shadowOf(widgets).createWidget(WidgetWithCoverProvider.class, R.layout._new_widget_with_cover);
		// Pushes the current song to the widgets of both providers.
		service.forceUpdateWidgets();
		for (int widget : new int[] { small, large }) {
			assertEquals("Midnight Tram",
					((TextView) shadowOf(widgets).getViewFor(widget).findViewById(R.id.tvTitle)).getText().toString());
		}
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		shadowOf(widgets).getViewFor(small).findViewById(R.id.btnNext).performClick();
		service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
		assertEquals("s4", service.getCurSong().id);

		// unplugging the headphones pauses
		service.requestPlay();
		awaitState(PlayerService.PlayerStates.PLAYING);
		// The broadcast goes through the application, so the service's registered receiver gets
		// it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		awaitState(PlayerService.PlayerStates.PAUSED);
	}

	/** Shakes the phone: three hard jolts in quick turns. */
	private void shake(Sensor accelerometer) {
		ShadowSensorManager sensors = shadowOf((SensorManager) service.getSystemService(Context.SENSOR_SERVICE));
		// Three readings along x at 40, 0 and 40, stamped with the current time, make the jolts; y
		// and z stay at zero.
		for (float x : new float[] { 40, 0, 40 }) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { x, 0, 0 }).setTimestamp(System.nanoTime()).build());
		}
	}

	@Test
	public void aShakeSkipsOrPausesAsSetAndACallPausesUntilItEnds() throws Exception {
		playBlueHours();
		SensorManager sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);
		service.turnOnShakeEventListener();
		shake(accelerometer);
		// In the default shake mode, a shake skips from s3 to s4.
		assertEquals("s4", service.getCurSong().id);

		service.setShakeMode(Constants.SP_SHAKE_PAUSE_TOGGLE);
		// In pause-toggle mode, the second shake is sent 600 ms after the first and pauses the
		// player.
		Thread.sleep(600);
		shake(accelerometer);
		awaitState(PlayerService.PlayerStates.PAUSED);

		service.requestPlay();
		IncomingCallInterceptor phone = new IncomingCallInterceptor();
		// A ringing call pauses playback, and the idle state afterwards resumes it.
		phone.onReceive(service, new Intent().putExtra("state", TelephonyManager.EXTRA_STATE_RINGING));
		awaitState(PlayerService.PlayerStates.PAUSED);
		phone.onReceive(service, new Intent().putExtra("state", TelephonyManager.EXTRA_STATE_IDLE));
		awaitState(PlayerService.PlayerStates.PLAYING);
	}
}
