/*
 * Builds and posts the app's status-bar notifications for a player service: the now-playing track
 * with cover and control buttons, and progress or status notices for downloads, errors, sync,
 * cleanup and folder moves. start must hand over the service first, because the builders, intents
 * and notification manager all take it as their context. showNotification skips a redraw when the
 * song, pause, menu, favorite and offline states match the last ones, then draws at once with a
 * cached cover or a placeholder. A cover that arrives later comes in on a private background
 * looper and is redrawn for whatever song is shown then. While playing, the track notification is
 * foreground under one id; while paused it is a plain notice under another id.
 */
package ru.draralix.android;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.RemoteViews;

import ru.draralix.api.FavoriteUtils;
import ru.draralix.common.BitmapWithId;
import ru.draralix.common.Constants;
import ru.draralix.common.EqualizerSettings;
import ru.draralix.common.LastFmUtils;
import ru.draralix.common.TTCoverart;
import ru.draralix.common.TTOfflineStorage;
import ru.draralix.common.UnicodePluralRules;
import ru.draralix.common.Utils;
import ru.draralix.entities.TTLocalSong;
import ru.draralix.entities.TTSong;

public class PlayerServiceStatusNotifier {

	/**
	 * Context for every builder, intent and notification-manager lookup; null until start is
	 * called.
	 */
	PlayerService playerService;
	/**
	 * Reused builder for the now-playing notification only; while it is null,
	 * showNotificationWithCover draws nothing.
	 */
	NotificationCompat.Builder notifyBuilder;
	
	/**
	 * Id of the foreground notification while playing; the paused state uses
	 * NOTIFY_ID_PLAYING_PAUSE instead, so only one of the two is kept.
	 */
	public static final int NOTIFY_ID_PLAYING = 1;

	public static final int NOTIFY_ID_OFFLINE_DOWNLOAD = 2;

	public static final int NOTIFY_ID_DOWNLOAD_ERRORS = 3;

	public static final int NOTIFY_ID_DELETE_ALL_OLD_FILES = 4;

	public static final int NOTIFY_ID_FREE_MUSIC = 5;

	public static final int NOTIFY_ID_SYNC = 6;

	public static final int NOTIFY_ID_PLAYING_PAUSE = 7;

	public static final int NOTIFY_ID_DIR_MIGRATE = 8;

	/**
	 * When true, the next track draw shows a "title - artist" ticker. After a draw without a
	 * ticker it is reloaded from the service setting, so the first draw after removeNotification
	 * never has one.
	 */
	private boolean needTicker;
	/**
	 * Song from the last showNotification call, compared by reference; the cover handler reads it
	 * to decide which song a late cover belongs to.
	 */
	TTSong shownSong = null;
	
	/**
	 * Cover and song that were last drawn; createCoverRemoteView compares them by reference to
	 * decide which flippers to reset.
	 */
	private Bitmap latestBitmap;

	private TTSong latestSong;

	/**
	 * Favorite and offline states as last drawn; set only while the big layout is built and
	 * compared in showNotification's skip check.
	 */
	private boolean latestFavState;
	
	/**
	 * Menu flag passed to the last showNotification call, used only by its skip check.
	 */
	private boolean latestMenuVisibilityState;
	
	/**
	 * Menu flag read from the service on the last real draw; used to choose between an animated
	 * flip and an immediate switch.
	 */
	private boolean latestNeedMenu;

	private boolean latestOfflineState;

	private boolean latestPauseState;

	/**
	 * Background looper for cover-loaded handlers, so cover delivery and redraws stay off the
	 * caller's thread.
	 */
	private HandlerThread uiThread;
	
	private Bitmap emptyCover;
		
	private void initBuilder() {
		// Only-alert-once stops a redraw of the same notification from sounding or ticking again.
		notifyBuilder = playerService == null ? null : new NotificationCompat.Builder(playerService).setSmallIcon(R.drawable._new_ic_stat).setOnlyAlertOnce(true);
	}
	
	/**
	 * The builder stays null here because no service is set yet; the placeholder cover is decoded
	 * once and reused.
	 */
	public PlayerServiceStatusNotifier() {
		initBuilder();
		//эксклюзиво для кодирования обложек, чтоб не ёрзать основной тред
		uiThread = new HandlerThread("UIHandler");
		uiThread.start();
		emptyCover = BitmapFactory.decodeResource(TTApplication.R(), R.drawable.empty_cover_notif);
	}
	
	/**
	 * Calling this again replaces the builder, dropping any settings left on the old one.
	 */
	public void start(PlayerService service) {
		playerService = service;
		initBuilder();
	}
	
	public void showDownloadErrorsNotification(int errorsCount) {
		// Ongoing notice whose text is the label followed by the count; for example, 3 errors
		// gives "<label> 3". A tap opens the error song list.
		NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(
				playerService)
				.setContentTitle(
						TTApplication
								.R()
								.getString(
										R.string.j__notification__download_errors))
				.setContentText(
						TTApplication.R().getString(
								R.string.j__notification__n_errors)
								+ " " + errorsCount)
				.setTicker(
						TTApplication
								.R()
								.getString(
										R.string.j__notification__download_errors))
				.setSmallIcon(R.drawable._new_ic_stat)
				.setOngoing(true);
		Intent intent = new Intent(playerService, ErrorSongListActivity.class);
		// Single-top reuses the list activity when it is already on top instead of stacking a new
		// one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(playerService,
				0, intent, 0);

		mNotifyBuilder.setContentIntent(contentIntent);
		NotificationManager mNotificationManager = (NotificationManager) playerService
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFY_ID_DOWNLOAD_ERRORS,
				mNotifyBuilder.build());
	}

	public void removeDownloadErrorsNotification() {
		NotificationManager mNotificationManager = (NotificationManager) playerService
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NOTIFY_ID_DOWNLOAD_ERRORS);
	}

	
	public void showNotification(final TTSong song, final boolean isInPause, final boolean isNeedMenu) {
		// Favorite and offline states are read fresh, so toggling either forces a redraw even for
		// the same song. With no service the check is passed over, and the draw then does nothing
		// because the builder is null.
		if (playerService != null
				&& (song == shownSong && isInPause == latestPauseState && isNeedMenu == latestMenuVisibilityState
						&& FavoriteUtils.getSharedInstance().getIsFavorite(song.id) == latestFavState 
						&& TTOfflineStorage.getSharedInstance().getIsOffline(song.id) == latestOfflineState)) {
			return;
		}

		// State is recorded before drawing, so an exception below still leaves this song counted
		// as shown.
		latestPauseState = isInPause;
		latestMenuVisibilityState = isNeedMenu;
		shownSong = song;		
		try {
			if (shownSong != null) {
				// Local songs, or songs with a cover URL, go through the cover cache; others go
				// through the Last.fm lookup. Both return a cached bitmap or null and take a
				// handler for later delivery.
				if (song instanceof TTLocalSong || song.cover_art_url != null) {
					int coverType = song instanceof TTLocalSong ? TTCoverart.COVER_LOCAL_NO_BACKING : TTCoverart.COVER_NO_BACKING;
					Bitmap cachedBitmap = TTCoverart.getSharedInstance().getCover(song.album_id, song.album,
							song.artist, song.cover_art_url, getCoverLoadedHendler(), coverType, false);
					if (cachedBitmap != null) {
						showNotificationWithCover(song, cachedBitmap);
					} else {
						// The placeholder is drawn now; the handler may replace it once the real
						// cover loads.
						showNotificationWithCover(song, emptyCover);
					}

				} else {
					Bitmap cachedLastFmBitmap = LastFmUtils.getCover(song.artist,
							song.album, song.album_id, getCoverLoadedHendler(), false);
					if (cachedLastFmBitmap != null) {
						showNotificationWithCover(song, cachedLastFmBitmap);
					} else {
						showNotificationWithCover(song, this.emptyCover);
					}
					
				}
			}
		} catch (Exception e) {
			// Errors are reported and swallowed so a cover or drawing failure never reaches the
			// caller.
			Utils.reportError(e, false);
			e.printStackTrace();
		}

	}

	/**
	 * Each call makes a new handler; a late cover is drawn for the song shown now, and only if
	 * its album id still matches that song.
	 */
	private Handler getCoverLoadedHendler() {
		return new Handler(uiThread.getLooper()) {
			public void handleMessage(Message msg) {
				BitmapWithId data = (BitmapWithId) msg.obj;
				// shownSong is read once into a local, so the null check and the redraw use the
				// same song even if another thread changes the field.
				TTSong current = shownSong;
				if (current != null && data.id.equals(current.album_id) && data.bitmap != null) {
					showNotificationWithCover(current, data.bitmap);
				}
			}

		};
	}

	/**
	 * Forces or suppresses the ticker for the next track draw only; see the needTicker field.
	 */
	public void setNeedTicker(boolean need) {
		needTicker = need;
	}
	/**
	 * Pause and menu states are read from the service rather than passed in, so a late cover
	 * redraw also shows the service's current state.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showNotificationWithCover(TTSong song, Bitmap cover) {
		if (notifyBuilder == null) {
			return;
		}

		boolean inPause = playerService.isNotificationInPause();
		boolean needMenu = playerService.isNotificationWithMenu();

		// The tap intent is built with PlayerActivity's parent stack, so Back from the player
		// leads through its parents; update-current refreshes an existing pending intent.
		Intent intent = new Intent(playerService, PlayerActivity.class);
		// Добавляем обратный стек активити
		PendingIntent resultPendingIntent = TaskStackBuilder.create(playerService)
				.addParentStack(PlayerActivity.class).addNextIntent(intent)
				.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		if (needTicker) {
			notifyBuilder.setTicker(song.title + " - " + song.artist);
		} else {
			notifyBuilder.setTicker(null);
			needTicker = playerService.isNotificationsPlaybackEnabled();
		}
		// Ongoing only while playing, so the paused notice can be swiped away.
		notifyBuilder.setOngoing(!inPause)
				.setContentIntent(resultPendingIntent);

		Notification notification;
		// SDK 10 and lower get the standard title, text and large icon. Newer versions get the
		// compact custom layout, and SDK 16 and up also get the big layout with the menu buttons.
		if (Build.VERSION.SDK_INT <= 10) { // gingerbread version
			notifyBuilder.setContentTitle(song.title).setContentText(song.artist).setLargeIcon(cover);
			notification = notifyBuilder.build();
		} else {
			notifyBuilder.setContent(createCoverRemoteView(cover, song,
					R.layout.player_notif, inPause, false));
			notification = notifyBuilder.build();
			if (Build.VERSION.SDK_INT >= 16) {
				notification.bigContentView = createCoverRemoteView(cover, song,
						R.layout.player_notif_big, inPause, needMenu);
			}
		}
		NotificationManager notificationManager = (NotificationManager) playerService
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Playing: go foreground under the playing id and drop the paused copy. Paused: post under
		// the pause id, then leave the foreground state and remove its notification.
		if (!inPause) {
			playerService.startForeground(NOTIFY_ID_PLAYING, notification);
			notificationManager.cancel(NOTIFY_ID_PLAYING_PAUSE);
		} else {
			notificationManager.notify(NOTIFY_ID_PLAYING_PAUSE, notification);
			playerService.stopForeground(true);
		}
		// Recorded after the views are built, so createCoverRemoteView in this call compares
		// against the previous draw.
		latestSong = song;
		latestBitmap = cover;
		latestNeedMenu = needMenu;

	}

	/**
	 * Fills a compact or big layout with cover, texts and play/next buttons; the play icon shows
	 * play while paused and pause while playing.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private RemoteViews createCoverRemoteView(Bitmap cover, TTSong song,
			int layoutResId, boolean inPause, boolean needMenu) {
		RemoteViews rViews = new RemoteViews(playerService.getPackageName(),
				layoutResId);
		rViews.setImageViewBitmap(R.id.iv_cover, cover);
		rViews.setTextViewText(R.id.tv_artist, song.artist);
		rViews.setTextViewText(R.id.tv_song, song.title);
		rViews.setOnClickPendingIntent(R.id.iv_play,
				getPlaybackIntent(Constants.NOTIF_ACTION_PLAY));
		rViews.setOnClickPendingIntent(R.id.iv_next,
				getPlaybackIntent(Constants.NOTIF_ACTION_NEXT));
		rViews.setImageViewResource(
				R.id.iv_play,
				inPause ? R.drawable._new_ic_topbar_play
						: R.drawable._new_ic_topbar_pause);

		// The extra buttons, state icons and flippers exist only in the big layout.
		if (layoutResId == R.layout.player_notif_big) {
			rViews.setOnClickPendingIntent(R.id.iv_prew,
					getPlaybackIntent(Constants.NOTIF_ACTION_PREV));
			rViews.setOnClickPendingIntent(R.id.iv_menu,
					getPlaybackIntent(Constants.NOTIF_ACTION_MENU));
			rViews.setOnClickPendingIntent(R.id.iv_eq,
					getPlaybackIntent(Constants.NOTIF_ACTION_EQ));
			rViews.setOnClickPendingIntent(R.id.iv_share,
					getPlaybackIntent(Constants.NOTIF_ACTION_SHARE));
			rViews.setOnClickPendingIntent(R.id.iv_offline,
					getPlaybackIntent(Constants.NOTIF_ACTION_OFFLINE));
			rViews.setOnClickPendingIntent(R.id.iv_favorite,
					getPlaybackIntent(Constants.NOTIF_ACTION_FAVOURITE));

			latestFavState = FavoriteUtils.getSharedInstance().getIsFavorite(song.id);
			rViews.setImageViewResource(
					R.id.iv_favorite,
					latestFavState ? R.drawable._new_ic_player_favorite_selected
							: R.drawable._new_ic_player_favorite);

			latestOfflineState = TTOfflineStorage.getSharedInstance().getIsOffline(song.id);
			rViews.setImageViewResource(
					R.id.iv_offline,
					latestOfflineState ? R.drawable._new_ic_player_offline_selected
							: R.drawable._new_ic_player_offline);

			// Share is hidden without network. The offline button also stays visible when the song
			// is already offline, so it can still be toggled without network.
			boolean networkAvailable = TTOfflineStorage.getSharedInstance().isNetworkAvailable();
			rViews.setViewVisibility(R.id.iv_share, networkAvailable ? View.VISIBLE
					: View.GONE);
			rViews.setViewVisibility(R.id.share_divider,
					networkAvailable ? View.VISIBLE : View.GONE);
			rViews.setViewVisibility(R.id.iv_offline, networkAvailable
					|| latestOfflineState ? View.VISIBLE : View.GONE);
			rViews.setViewVisibility(R.id.offline_divider,
					networkAvailable || latestOfflineState ? View.VISIBLE
							: View.GONE);

			// The equalizer button and its divider are shown only once the equalizer settings are
			// initialized.
			rViews.setViewVisibility(R.id.iv_eq, EqualizerSettings.getSharedInstance().getIsInitialized() ? View.VISIBLE : View.GONE);
			rViews.setViewVisibility(R.id.eq_divider, EqualizerSettings.getSharedInstance().getIsInitialized() ? View.VISIBLE : View.GONE);

			// When the menu state changed since the last draw, the flipper animates to the new
			// child; otherwise both panels are switched at once by visibility.
			if (latestNeedMenu != needMenu) {
				// При смене состояния меню перезавтавливаем анимацию
				rViews.setDisplayedChild(R.id.buttons_flipper, needMenu ? 0 : 1);
			} else {
				// Иначе заставляем сразу обновиться
				rViews.setViewVisibility(R.id.menu_buttons, needMenu ? View.VISIBLE : View.GONE);
				rViews.setViewVisibility(R.id.player_buttons, needMenu ? View.GONE : View.VISIBLE);
			}

			// A new song resets the title flipper to its first child; the cover flipper is reset
			// only when a different bitmap object is drawn.
			if (latestSong != song) {
				if (cover != latestBitmap) {
					rViews.setDisplayedChild(R.id.cover_flipper, 0);
				}
				rViews.setDisplayedChild(R.id.title_flipper, 0);
			}

		}
		return rViews;
	}

	/**
	 * All playback intents share request code 0 but differ in action, so each button gets its own
	 * pending intent to the service.
	 */
	private PendingIntent getPlaybackIntent(String action) {
		return PendingIntent.getService(playerService, 0, new Intent(
				playerService, PlayerService.class).setAction(action),
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Clearing shownSong makes the next showNotification draw and makes late cover callbacks draw
	 * nothing. Both track ids are cancelled, since either may be showing.
	 */
	public void removeNotification() {
		 shownSong = null;
		NotificationManager mNotificationManager = (NotificationManager) playerService
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NOTIFY_ID_PLAYING);
		mNotificationManager.cancel(NOTIFY_ID_PLAYING_PAUSE);
		if (playerService != null) {
			playerService.stopForeground(true);
		}
		needTicker = false;
	}

	public void showOfflineDownloadProgressNotification(int itemsRemaining,
			int initialDownloadListSize, String currentDownloadTitle,
			long currentDownloadProgress) {
		// Ticker text is a plural form chosen by the remaining count and filled with that number.
		String formatString = UnicodePluralRules.getPluralString(
				R.array.j__notification__n_songs_remaining_to_download__plurals,
				itemsRemaining);
		String tickerText = String.format(formatString, itemsRemaining);
		// "Обшая" процентовка
		int percents;
		// Percent is finished songs times 100/total plus current progress over total. With 4
		// songs, 2 remaining and progress 50: 2*25 + 50/4 = 62.5, shown as 62. With none finished,
		// only progress/total counts: 50/4 gives 12.
		if (initialDownloadListSize == itemsRemaining) {
			// Маленькое оптимизированное обчисление для нулевой итерации
			percents = (int) ((double) currentDownloadProgress / initialDownloadListSize);
		} else {
			// Готовые песни плюс доля текущей загрузки
			percents = (int) ((initialDownloadListSize - itemsRemaining) * (100.0 / initialDownloadListSize)
					+ ((double) currentDownloadProgress / initialDownloadListSize));

		}

		NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(
				playerService).setContentTitle(
				TTApplication.R().getString(
						R.string.j__notification__downloading_songs)
						+ " (" + percents + "%)").setContentText(
				currentDownloadTitle).setTicker(tickerText).setSmallIcon(
				R.drawable._new_ic_stat).setOngoing(true);
		Intent intent = new Intent(playerService, PlayerActivity.class);
		// Clear-top brings an existing PlayerActivity forward and removes activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(playerService,
				0, intent, 0);
		mNotifyBuilder.setContentIntent(contentIntent);
		NotificationManager mNotificationManager = (NotificationManager) playerService
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(PlayerServiceStatusNotifier.NOTIFY_ID_OFFLINE_DOWNLOAD,
				mNotifyBuilder.build());

	}
	public void removeOfflineDownloadProgressNotification() {
		hideNotification(PlayerServiceStatusNotifier.NOTIFY_ID_OFFLINE_DOWNLOAD);
	}

	public void showDeleteAllOldFilesNotification() {
		showSimpleNotification(R.string.j__notification__deleting_old_data,
				playerService.getString(R.string.j__notification__please_wait),
				true, NOTIFY_ID_DELETE_ALL_OLD_FILES);
	}

	public void removeDeleteAllOldFilesNotification() {
		hideNotification(NOTIFY_ID_DELETE_ALL_OLD_FILES);
	}

	/**
	 * Only the first vararg value is used, so at least one must be passed.
	 */
	public void showFreeMusicNotification(Integer... progress) {
		showSimpleNotification(R.string.j__notification__saving_to_collection,
				playerService.getString(
						R.string.j__notification__saved_n_percents, progress[0].intValue()),
				true, NOTIFY_ID_FREE_MUSIC);

	}

	public void removeFreeMusicNotification() {
		hideNotification(NOTIFY_ID_FREE_MUSIC);

	}

	public void showSyncNotification(int percents) {
		showSimpleNotification(R.string.j__notification__synchronization_in_progress,
				playerService.getString(R.string.j__notification__synchronized_n_percents,
						percents), true, NOTIFY_ID_SYNC);
	}

	public void removeSyncNotification() {
		hideNotification(NOTIFY_ID_SYNC);

	}

	/**
	 * The only simple notice without a tap intent; it uses the app name as its title.
	 */
	public void showDirMigrateNotification() {
		showSimpleNotification(R.string.app_name,
				playerService.getString(R.string.j__notification__dir_migrate_in_progress),
				false, NOTIFY_ID_DIR_MIGRATE);
	}

	public void removeDirMigrateNotification() {
		hideNotification(NOTIFY_ID_DIR_MIGRATE);
	}

	/**
	 * The title resource serves as both the title and the ticker; the content intent is attached
	 * only when needIntent is set.
	 */
	private void showSimpleNotification(int title, String content,
			boolean needIntent, int notificationId) {

		String tickerText = playerService.getString(title);
		NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(
				playerService).setContentTitle(
				tickerText).setContentText(content).setTicker(
				tickerText).setSmallIcon(R.drawable._new_ic_stat).setOngoing(true);
		if (needIntent) {
			Intent intent = new Intent(playerService, PlayerActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(
					playerService, 0, intent, 0);
			mNotifyBuilder.setContentIntent(contentIntent);
		}
		NotificationManager mNotificationManager = (NotificationManager) playerService
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A RuntimeException from posting is swallowed, so progress callers are never interrupted
		// by a failed update.
		try {
			mNotificationManager.notify(notificationId,
					mNotifyBuilder.build());
		} catch (java.lang.RuntimeException re) {
			// Ошибки показа уведомления игнорируются
		}

	}

	/**
	 * Cancels one notification by id; cancelling an id that is not showing has no effect.
	 */
	private void hideNotification(int notificationId) {
		NotificationManager mNotificationManager = (NotificationManager) playerService
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(notificationId);

	}
}
