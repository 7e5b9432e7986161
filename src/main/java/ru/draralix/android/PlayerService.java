/*
 * Runs the app's background Android service, which owns the play queue, the single active audio
 * track, offline downloads, and the state shown on the notification, widgets and lock screen. UI
 * code binds or uses the static instance and calls request* methods; these change currentPlayState
 * while holding stateSync, then call activateCurrentSong, which creates or reuses a TTAudioTrack
 * and its TTAudioFileStream so they match the current song and state. Track and stream listeners
 * take the same lock, move to the next song when one ends, and post DID_CHANGE_PLAYER_STATE to the
 * registered handler. Offline downloads run one song at a time from downloadSongs and reuse the
 * playing stream when the song ids match. Sync, cache checks, cache cleaning, SMS and analytics
 * are passed to background helpers.
 */
package ru.draralix.android;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.j256.ormlite.dao.Dao;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.draralix.api.FavoriteUtils;
import ru.draralix.api.RequestUtils;
import ru.draralix.api.ShareUtils;
import ru.draralix.api.UserUtils;
import ru.draralix.common.AbstractProgressRunnable;
import ru.draralix.common.BackgroundDelete;
import ru.draralix.common.BackgroundSpaceCheck;
import ru.draralix.common.BackgroundSpaceClean;
import ru.draralix.common.BackgroundSync;
import ru.draralix.common.BitmapWithId;
import ru.draralix.common.ConcurrentAsyncTask;
import ru.draralix.common.Constants;
import ru.draralix.common.DirMigrate;
import ru.draralix.common.EqualizerSettings;
import ru.draralix.common.GoogleAnalyticsUtils;
import ru.draralix.common.HeadsetInterceptor;
import ru.draralix.common.LastFmUtils;
import ru.draralix.common.RemoteControlClientCompat;
import ru.draralix.common.RemoteControlHelper;
import ru.draralix.common.ScreenReceiver;
import ru.draralix.common.ShakeEventListener;
import ru.draralix.common.SongsList;
import ru.draralix.common.TTAudioFileStream;
import ru.draralix.common.TTAudioTrack;
import ru.draralix.common.TTCoverart;
import ru.draralix.common.TTDatabaseHelper;
import ru.draralix.common.TTOfflineStorage;
import ru.draralix.common.Utils;
import ru.draralix.entities.PlayerSongs;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTExternalAlbum;
import ru.draralix.entities.TTExternalSong;
import ru.draralix.entities.TTLocalSong;
import ru.draralix.entities.TTSong;

public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Message codes for the handlers this service posts to: DID_CHANGE_PLAYER_STATE goes as an
     * empty message to stateChangeHandler, DID_DOWNLOADED goes to downloadHandler with the
     * downloaded TTSong as obj, and DID_SAVED goes to iconHandler with the song id passed to
     * requestSaveFreeSongs.
     */
    public static final int DID_CHANGE_PLAYER_STATE = 0;
    public static final int DID_DOWNLOADED = 1;
    public static final int DID_SAVED = 2;

    // ------------------------------------------------------------------
    // ---------------------СТАТИЧЕСКИЕ ПЕРЕМЕННЫЕ-----------------------
	// ------------------------------------------------------------------

    // ссылка на единственный экземпляр сервиса, задается в onStartCommand
    private static PlayerService sharedService = null;

    // ------------------------------------------------------------------
    // ---------------------ОБЯЗАТЕЛЬНЫЕ ПЕРЕМЕННЫЕ-----------------------
	// ------------------------------------------------------------------
	
    // хендлер, которому отправляются сообщения об изменении состояния плеера
    private Handler stateChangeHandler;

    // объект для синхронизации изменений состояния проигрывания
    private final Object stateSync = new Object();

    // аудиофокус и управление с лок-скрина
    private boolean inTransientAudioFocusLoss;
    /**
     * Used to register the media-button receiver, to request audio focus whenever
     * activateCurrentSong creates a track, and to register the lock-screen remote control client.
     */
    private AudioManager mAudioManager;
    /**
     * The component that media-button events are routed to; updateSongInfoToLockScreen also uses
     * it as the target of the PendingIntent behind the lock-screen controls.
     */
    private ComponentName mRemoteControlResponder;
    /**
     * Created lazily in updateSongInfoToLockScreen the first time a track is built, so it stays
     * null until then; requestPlay, requestPause and the cover handler check it for null before
     * use.
     */
    private RemoteControlClientCompat mRemoteControlClientCompat;

    /**
     * Scratch object that getObservedState refills on every call instead of allocating one per
     * poll; it is shared, so it is only touched while stateSync is held.
     */
    TTAudioFileStream.AudioFileStreamState sstate = new TTAudioFileStream.AudioFileStreamState();
    /**
     * Registered for headset-plug and becoming-noisy broadcasts in the first onStartCommand, and
     * unregistered in onDestroy.
     */
    HeadsetInterceptor headsetInterceptor = new HeadsetInterceptor();
    /**
     * Registered for screen on/off broadcasts in the first onStartCommand;
     * updateSongCoverToLockScreen reads ScreenReceiver.isScreenOn() to decide whether to wait for
     * a cover download.
     */
    ScreenReceiver screenReceiver = new ScreenReceiver();

    /**
     * Builds a consistent snapshot under stateSync. Track data is used only when the track belongs
     * to the current song. Otherwise state stays null and seconds and percent are 0. The
     * percentage multiplies before dividing: 2,500,000 of 5,000,000 bytes gives 250,000,000 /
     * 5,000,000 = 50. A totalSize of 0 gives 0 instead of dividing by zero.
     */
    public ObservedPlayerState getObservedState() {
        ObservedPlayerState ostate = new ObservedPlayerState();

        synchronized (stateSync) {
            ostate.currentSong = songsList.getCurSong();
            // After a skip, track can still hold the previous song until activateCurrentSong
            // replaces it, so its position and download progress would belong to the wrong song.
            if (track != null && ostate.currentSong != null && track.getSongId().equals(ostate.currentSong.id)) {
                TTAudioTrack.AudioTrackState astate = track.getState();
                if (astate == TTAudioTrack.AudioTrackState.Playing)
                    ostate.state = PlayerStates.PLAYING;
                else if (astate == TTAudioTrack.AudioTrackState.Paused)
                    ostate.state = PlayerStates.PAUSED;
                else
                    ostate.state = PlayerStates.STOPPED;

                ostate.seconds = track.getPlayPosition();
                track.getAudioFileStream().fillAudioStreamState(sstate);
                ostate.percentDownloaded = sstate.totalSize != 0
                        ? (int)((sstate.downloadedSize * 100) / sstate.totalSize) : 0;
            } else {
                ostate.seconds = 0;
                ostate.percentDownloaded = 0;
            }

            return ostate;
        }
    }

    /**
     * Plain value holder returned to callers; state is null when no track matches the current
     * song.
     */
    public static class ObservedPlayerState {
        public PlayerStates state;
        public TTSong currentSong;
        public int percentDownloaded;
        public int seconds;
    }

    @Override
    public void onCreate() {
        // Starts both notifiers and claims media buttons, then loads the settings and the saved
        // queue. Loading settings can register the shake listener and start cache checks or
        // cleaning. The HandlerThread is started afterwards; its looper serves cover-loaded
        // handlers and scrobble callbacks.
        super.onCreate();

        widgetNotifier.start(this);
        statusNotifier.start(this);

        // Подписываемся на кнопки на гарнитуре
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mRemoteControlResponder = new ComponentName(getPackageName(), HeadsetInterceptor.class.getName());
        mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);

        loadSettingsFromSharedPrefs();
        loadPlayerSongsFromDB();

        uiThread = new HandlerThread("UIHandler");
        uiThread.start();

        // название устройства и версия приложения, отправляются вместе со статистикой
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // название модели может уже начинаться с производителя
        if (model.startsWith(manufacturer)) {
            mDeviceName = URLEncoder.encode(model);
        } else {
            mDeviceName = URLEncoder.encode(manufacturer + " " + model);
        }

        PackageInfo pInfo;
        try {
            // If the package lookup fails, mAppVersion stays null, and string concatenation in the
            // stats request then writes the text null for app_version.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mAppVersion = URLEncoder.encode(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void loadSettingsFromSharedPrefs() {
        // Every value has a default, so a fresh install gets: scrobbling off, play on headset plug
        // off, notifications on, covers on any connection, and shuffle off.
        SharedPreferences mPrefs = getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        scrobblingEnabled = mPrefs.getBoolean(Constants.SP_SCROBBLING_ENABLED, false);
        shouldPlayOnHeadsetPlug = mPrefs.getBoolean(Constants.SP_SHOULD_PLAY_ON_HEADSET_PLUG, false);
        notificationsEnabled = mPrefs.getBoolean(Constants.SP_NOTIFICATIONS_ENABLED, true);
        coversDownloadMode = mPrefs.getInt(Constants.SP_COVERS_DOWNLOAD_MODE, Constants.SP_COVERS_DOWNLOAD_AT_ANY_CONNECTION);

        // The stored sort name, or null when none was saved, is looked up through
        // TTDatabaseHelper.SORT.get, so the field default ARTIST is replaced by whatever that
        // lookup returns.
        sortType = TTDatabaseHelper.SORT.get(mPrefs.getString(Constants.SP_SORT_TYPE, null));
        // -1 marks a mode that was never saved; the check below replaces it with SP_SHAKE_NEXT, so
        // shaking skips ahead by default.
        shakeMode = mPrefs.getInt(Constants.SP_SHAKE_MODE, -1);
        shakeSensitivity = mPrefs.getInt(Constants.SP_SHAKE_SENSITIVITY, Constants.SP_SHAKE_SENS_MEDIUM);
        shouldShowShakeDialog = mPrefs.getBoolean(Constants.APP_SHOULD_SHOW_SHAKE_TOAST, true);
        shouldShowGestures  = mPrefs.getBoolean(Constants.APP_SHOULD_SHOW_GESTURES_HELP, true);

        if (shakeMode == -1)
            shakeMode = Constants.SP_SHAKE_NEXT;

        // The accelerometer listener is registered only for the two modes that have an action; any
        // other stored value leaves the sensor untouched.
        if (shakeMode == Constants.SP_SHAKE_NEXT || shakeMode == Constants.SP_SHAKE_PAUSE_TOGGLE)
            turnOnShakeEventListener();

        long spaceCheckLastTime = mPrefs.getLong(Constants.APP_SPACE_CHECK_LAST_TIME, 0L);
        // Free space is checked at most once a day. With no saved time the default 0 makes the
        // first launch run the check.
        if (System.currentTimeMillis() - spaceCheckLastTime > 24L * 60L * 60L * 1000L)
            requestCheckFreeSpace();


        boolean isShuffle = mPrefs.getBoolean(Constants.P_IS_SHUFFLE, false);
        // The repeat type is stored as an int: 0 means NoRepeat, 1 RepeatPlaylist, 2 RepeatSong;
        // unknown values fall back to NoRepeat.
        int repeatType = mPrefs.getInt(Constants.P_REPEAT_TYPE, Constants.P_REPEAT_NONE);
        songsList.setIsShuffle(isShuffle);
        switch (repeatType) {
            case 0:
                songsList.setRepeatType(SongsList.RepeatType.NoRepeat);
                break;
            case 1:
                songsList.setRepeatType(SongsList.RepeatType.RepeatPlaylist);
                break;
            case 2:
                songsList.setRepeatType(SongsList.RepeatType.RepeatSong);
                break;
            default:
                songsList.setRepeatType(SongsList.RepeatType.NoRepeat);
                break;
        }

        // One-time flag that defaults to true, so the first launch cleans old cached covers. The
        // flag is committed as false before the clean starts, so it does not run again even if the
        // clean fails. The stored cache size and an allowed size of 0 are passed to the cleaner.
        if (mPrefs.getBoolean(Constants.NEED_CLEAN_OLD_CACHED_COVERS, true)) {
            mPrefs.edit().putBoolean(Constants.NEED_CLEAN_OLD_CACHED_COVERS, false).commit();
            requestSpaceClean(mPrefs.getFloat(Constants.ACTUAL_CACHE_FOLDER_SIZE_IN_MBS, 0f), 0, BackgroundSpaceClean.CLEAN_OLD_COVERS, null);
        }
    }

    /**
     * Each call builds and registers a new listener. shakeMode is read on every shake, so
     * setShakeMode changes the action without registering again: mode 1 calls requestNext, mode 2
     * calls requestPauseToggle, and any other value does nothing.
     */
    public void turnOnShakeEventListener() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        shakeEventListener = new ShakeEventListener();
        shakeEventListener.setSensitivity(shakeSensitivity);
        shakeEventListener.setOnShakeListener(new ShakeEventListener.OnShakeListener() {
            public void onShake() {
                switch (shakeMode) {
                    case 1:
                        requestNext();
                        break;
                    case 2:
                        requestPauseToggle();
                        break;
                }
            }
        });
        sensorManager.registerListener(shakeEventListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Does nothing if the listener was never turned on; otherwise it unregisters the listener
     * currently held in shakeEventListener.
     */
    public void turnOffShakeEventListener() {
        if (sensorManager != null && shakeEventListener != null)
            sensorManager.unregisterListener(shakeEventListener);
    }

    /**
     * Stores the setting in the shared EqualizerSettings and, if a track exists, applies it live.
     * The strength is stored only when the effect is enabled, so turning it off keeps the previous
     * strength in the settings.
     */
    public void eqUpdateBassBoost(boolean isEnabled, short strength) {
        EqualizerSettings equalizerSettings = EqualizerSettings.getSharedInstance();
        equalizerSettings.setBassBoostIsEnabled(isEnabled);
        if (isEnabled)
            equalizerSettings.setBassBoostStrength(strength);
        if (track != null)
            track.eqUpdateBassBoost(isEnabled, strength);
    }

    public void eqUpdateVirtualizer(boolean isEnabled, short strength) {
        EqualizerSettings equalizerSettings = EqualizerSettings.getSharedInstance();
        equalizerSettings.setVirtualizerIsEnabled(isEnabled);
        if (isEnabled)
            equalizerSettings.setVirtualizerStrength(strength);
        if (track != null)
            track.eqUpdateVirtualizer(isEnabled, strength);
    }

    /**
     * Same store-then-apply pattern as bass boost, but the short value is a reverberation preset
     * instead of a strength.
     */
    public void eqUpdateReverberation(boolean isEnabled, short preset) {
        EqualizerSettings equalizerSettings = EqualizerSettings.getSharedInstance();
        equalizerSettings.setReverberationIsEnabled(isEnabled);
        if (isEnabled)
            equalizerSettings.setReverberationPreset(preset);
        if (track != null)
            track.eqUpdateReverberation(isEnabled, preset);
    }

    /**
     * Same pattern for the preset equalizer; the preset is stored only when enabled and is passed
     * to the live track in either case.
     */
    public void eqUpdatePresetEqualizer(boolean isEnabled, short preset) {
        EqualizerSettings equalizerSettings = EqualizerSettings.getSharedInstance();
        equalizerSettings.setPresetEqualizerIsEnabled(isEnabled);
        if (isEnabled)
            equalizerSettings.setPresetEqualizerPreset(preset);
        if (track != null)
            track.eqUpdatePresetEqualizer(isEnabled, preset);
    }

    // всегда возвращаем один и тот же биндер
    @Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same binder instance, created once with the service.
		return playerServiceBinder;
	}

    private final IBinder playerServiceBinder = new PlayerServiceBinder();

	/**
	 * getService is package-private, so only classes in this package can reach the service through
	 * the binder.
	 */
	public class PlayerServiceBinder extends Binder {
		PlayerService getService() {
			return PlayerService.this;
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Transient loss pauses only while playing and sets inTransientAudioFocusLoss, so
		// regaining focus resumes only music this code paused. Music the user paused stays paused.
		// Permanent loss releases media buttons and abandons focus. Focus is requested again when
		// activateCurrentSong next creates a track. Other codes, such as ducking, are ignored.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (PlayerStates.PLAYING.equals(getPlayerState())) {
                inTransientAudioFocusLoss = true;
                requestPause(); // будем играть потом
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (inTransientAudioFocusLoss) {
                inTransientAudioFocusLoss = false;
               	requestPlay();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
            mAudioManager.abandonAudioFocus(this);
            requestPause();
        }
	}
	
	@Override
	public void onDestroy() {
        // Both streams are stopped before the fields are cleared. The track listener ignores any
        // track that is no longer the one in track, so late callbacks from the stopped track do
        // nothing once it is nulled.
        if (track != null) {
            track.requestStop();
            track.getAudioFileStream().requestStop();
        }

        if (downloadAudioFileStream != null)
            downloadAudioFileStream.requestStop();

        track = null;
        downloadAudioFileStream = null;

		unregisterReceiver(headsetInterceptor);
        unregisterReceiver(screenReceiver);
        
        // Отрубаем подписку на кнопки гарнитуры
        mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
       	turnOffShakeEventListener();

        stopFlurrySession();

        // Clears the static reference only if it still points to this instance, so a newer
        // instance published by onStartCommand is not dropped.
        if (sharedService == this)
            sharedService = null;

		super.onDestroy();
	}
	
	private void refreshNotification() {
		// The notification is shown while playing, or while paused if it was paused from the
		// notification itself (notificationInPause); in every other case null is passed and the
		// notification is removed.
		notifySong(currentPlayState == PlayerStates.PLAYING || notificationInPause ? getCurSong() : null);
	}
		
	/**
	 * A null song removes the notification. Otherwise the notification is shown only when both the
	 * global and the playback switches are on. Exceptions from the notifier are reported and
	 * swallowed, so playback code that calls this is not interrupted.
	 */
	private void notifySong(TTSong song) {
        if (song == null) {
            statusNotifier.removeNotification();
        } else {
            try {
                if (notificationsEnabled && notificationsPlaybackEnabled)
                    statusNotifier.showNotification(song, isNotificationInPause(), isNotificationWithMenu());
            } catch (Exception e) {
                Utils.reportError(e, false);
                e.printStackTrace();
            }
        }
	}

	/**
	 * Called after each track state change, and does work only while the track is Playing. Past 10
	 * seconds it sends a play event once per song id and saves the index. With scrobbling on, it
	 * also posts now-playing. The scrobble fires past half the duration or 240 seconds: a 180 s
	 * song at 91 s, a 600 s song at 241 s. The same song played twice in a row counts once.
	 */
	private void maybeSendSomeStats(TTAudioTrack audioTrack) {
        if (audioTrack.getState() == TTAudioTrack.AudioTrackState.Playing) {
            TTSong curSong = songsList.getCurSong();

            //песни для статистики
            if (audioTrack != null && curSong != null) {
                if (audioTrack.getPlayPosition() > 10) {
                    if (lastSentStatisticsSongId == null || !lastSentStatisticsSongId.equals(curSong.id)) {
                        GoogleAnalyticsUtils.sendEvent(this, "user_stats", "app_usage", "track_played", 1L);
                        lastSentStatisticsSongId = curSong.id;

                        try {
                            RequestUtils.getInstance().postRequest(
                                    "/api/music/play",
                                    "song_id=" + URLEncoder.encode(curSong.id)
                                            + "&artist=" + URLEncoder.encode(curSong.artist)
                                            + "&album=" + URLEncoder.encode(curSong.album)
                                            + "&title=" + URLEncoder.encode(curSong.title)
                                            + "&device_os=Android"
                                            + "&device_model=" + mDeviceName
                                            + "&app_version=" + mAppVersion);

                            //сохраняем индекс последней песни
                            saveCurrentSongIdx(getCurSongIdx());

                            // Local songs send their tag fields, built by
                            // getScrobblingStringForLocalSong without a timestamp; other songs
                            // send only their id.
                            if (scrobblingEnabled) {
                                // если включено скробблирование в настройках
                                if (curSong instanceof TTLocalSong) {
                                    RequestUtils.getInstance().postRequest("/api/oauthlfapi/now_playing_raw",
                                            getScrobblingStringForLocalSong(curSong, false));
                                } else {
                                    RequestUtils.getInstance().postRequest("/api/oauthlfapi/now_playing",
                                            "song_id=" + URLEncoder.encode(curSong.id) + "&is_external_service=" + "false");
                                }
                            }
                        } catch (Exception e) {
                            Utils.reportError(e, false);
                            e.printStackTrace();
                        }
                    }
                }
                // lastScrobbledSongId is set only when scrobbling is enabled, so turning
                // scrobbling on part-way through a song can still scrobble it once the threshold
                // holds.
                if ((audioTrack.getPlayPosition() > curSong.duration / 2) || (audioTrack.getPlayPosition() > 240)) {
                    if (lastScrobbledSongId == null || !lastScrobbledSongId.equals(curSong.id)) {
                        if (scrobblingEnabled) {
                            lastScrobbledSongId = curSong.id;
                            LastFmUtils.tryToScrobble(uiThread.getLooper(), getScrobblingStringForLocalSong(curSong, true));
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a form-encoded body. Artist and track are always included; album, album artist, track
     * number and duration are added only when non-empty or positive. For artist "A B", title "C",
     * duration 200 and no album, it gives artist=A+B&track=C&duration=200. The timestamp is added
     * only for scrobbles, not for now-playing.
     */
    private String getScrobblingStringForLocalSong(TTSong song, boolean includeTimestamp) {
        StringBuilder sb = new StringBuilder();
        sb.append("artist=").append(URLEncoder.encode(song.artist));
        sb.append("&track=").append(URLEncoder.encode(song.title));
        if (includeTimestamp)
            sb.append("&timestamp=").append(RequestUtils.getCurrentTimeSeconds());

        if (song.album != null && song.album.length() > 0)
            sb.append("&album=").append(URLEncoder.encode(song.album));
        if (song.album_artist != null && song.album_artist.length() > 0)
            sb.append("&album_artist=").append(URLEncoder.encode(song.album_artist));
        if (song.track_number != null && song.track_number > 0)
            sb.append("&track_number=").append(URLEncoder.encode(song.track_number.toString()));
        if (song.duration > 0)
            sb.append("&duration=").append(URLEncoder.encode(Integer.toString(song.duration)));

        return sb.toString();
    }

    /**
     * Central reaction to the playing track. A download error pauses instead of skipping. An end
     * or decode error with RepeatSong keeps the index, so activateCurrentSong rebuilds the
     * terminated track for the same song. Otherwise shiftToNext runs either way; the state becomes
     * PLAYING if a next song existed, else PAUSED. Handler, widget, cover and stats updates run
     * after the lock is released.
     */
    private TTAudioTrack.AudioTrackStateChangeListener audioTrackStateChangeListener = new TTAudioTrack.AudioTrackStateChangeListener() {
		 @Override
		 public synchronized void onAudioTrackStateChange(TTAudioTrack audioTrack) {
	        synchronized (stateSync) {
	            // News that a track sent just before it was stopped or replaced would read as the
	            // end of the current song.
	            if (audioTrack != track || audioTrack.isStopped())
	                return;
	            if ((audioTrack.getState() == TTAudioTrack.AudioTrackState.Error)
	                && ((audioTrack.getAudioFileStream().getState() == TTAudioFileStream.DownloadState.TemporaryError)
	            	|| (audioTrack.getAudioFileStream().getState() == TTAudioFileStream.DownloadState.Error))) {
	            	// ошибка загрузки файла - ставим на паузу
	                currentPlayState = PlayerStates.PAUSED;
	            } else if ((audioTrack.getState() == TTAudioTrack.AudioTrackState.Ended)
	                		|| (audioTrack.getState() == TTAudioTrack.AudioTrackState.Error)) {
                    if (songsList.getRepeatType() == SongsList.RepeatType.RepeatSong) {
                        currentPlayState = PlayerStates.PLAYING;
                    } else {
                        if (songsList.isNextSongAvailable()) {
                            currentPlayState = PlayerStates.PLAYING;
                        } else {
                            currentPlayState = PlayerStates.PAUSED;
                        }
                        songsList.shiftToNext();
                    }
	            }

                // Keeps the analytics session matched to the requested state, so events are logged
                // only while something is meant to play.
                if (currentPlayState == PlayerStates.PLAYING)
                    startFlurrySession();
                else
                    stopFlurrySession();

	            refreshNotification();
	            activateCurrentSong();
	            
	            // Wakes any thread waiting on stateSync for a state change; every request method
	            // in this class ends with the same call.
	            stateSync.notifyAll();
	       }

            if (stateChangeHandler != null) stateChangeHandler.sendEmptyMessage(PlayerService.DID_CHANGE_PLAYER_STATE);
            widgetNotifier.maybeUpdateWidgets();
            if (mPlayerUpdateListener != null)
                mPlayerUpdateListener.onRequestUpdateCover(); //обновление картинки треков

            maybeSendSomeStats(audioTrack);
		}
	};

    /**
     * Each stream gets its own listener instance, so the throttling counters are per stream. A
     * change is skipped when the state is unchanged and the growth is under 1%: with 5,000,000
     * total bytes, growth under 50,000 is dropped. The first call always passes because lastState
     * starts null. With totalSize under 100 the threshold is 0, so no change with non-negative
     * growth is skipped.
     */
    private TTAudioFileStream.AudioFileStreamChangeListener getAudioFileStreamChangeListener() {
        return new TTAudioFileStream.AudioFileStreamChangeListener() {
            long lastSize = -1;
            TTAudioFileStream.DownloadState lastState = null;
            TTAudioFileStream.AudioFileStreamState state = new TTAudioFileStream.AudioFileStreamState();

            @Override
            public synchronized void onStateChange(TTAudioFileStream audioFileStream) {
                if (track != null && track.getAudioFileStream() == audioFileStream) {
                    audioFileStream.fillAudioStreamState(state);
                    // пропускаем изменения меньше процента
                    if (state.downloadState == lastState && state.downloadedSize - lastSize < state.totalSize / 100) {
                        return;
                    }
                    lastState = state.downloadState;
                    lastSize = state.downloadedSize;
                    synchronized (stateSync) {
                        activateCurrentSong();
                        stateSync.notifyAll();
                    }
                    if (stateChangeHandler != null)
                        stateChangeHandler.sendEmptyMessage(PlayerService.DID_CHANGE_PLAYER_STATE);
                }
                // The same stream object can be both the playing stream and the download stream,
                // so one callback can run both branches.
                if (audioFileStream == downloadAudioFileStream) {
                    checkDownloadFileStreamState();
                }
            }
        };
    }

    /**
     * downloadHandler receives DID_DOWNLOADED for each finished song; errorSongsHandler gets a
     * message with what 0 when a download run ends with errors. Both are cleared when the queue
     * empties in checkDownloadFileStreamState.
     */
    Handler downloadHandler = null;
    Handler errorSongsHandler = null;

    private ShakeEventListener shakeEventListener;
    private SensorManager sensorManager;
    /**
     * Downloaded bytes at the last progress notification; it is reset to 0 whenever a download
     * starts or a run ends.
     */
    private long downloadStreamLastSize = 0;

	// ------------------------------------------------------------------
	// ---------------------ПЕРЕМЕННЫЕ-------------------------------
	// ------------------------------------------------------------------
	private SongsList songsList = new SongsList();

	private String mDeviceName;
	private String mAppVersion;
	private HandlerThread uiThread;

	/**
	 * The requested state, not the track's real one, which getTrackState reports.
	 * activateCurrentSong reads this field to decide whether to play, pause or stop the track.
	 */
	private PlayerStates currentPlayState = PlayerStates.STOPPED;

    /**
     * Songs still waiting for an offline download; the one in progress has already been removed
     * from the head of the list.
     */
    private List<TTSong> downloadSongs = new ArrayList<TTSong>();

	/**
	 * Songs whose download ended in TemporaryError during the current run; they are reported when
	 * the run ends and cleared by the next startDownload.
	 */
	private List<TTEntity> errorSongs = new ArrayList<TTEntity>();
    /**
     * Number of songs queued since the last run ended; progress notifications show it next to the
     * remaining count, and it is reset to 0 when the queue empties.
     */
    private int initialDownloadListSize = 0;

    // ------------------------------------------------------------------
	// ---------------------ДЕФОЛТНЫЕ ЗНАЧЕНИЯ-------------------------
	// ------------------------------------------------------------------
	private TTDatabaseHelper.SORT sortType = TTDatabaseHelper.SORT.ARTIST;
    /**
     * Only the starting value; loadSettingsFromSharedPrefs replaces it during onCreate.
     */
    private int shakeMode = 0;
    private int shakeSensitivity = Constants.SP_SHAKE_SENS_MEDIUM;
    /**
     * Set when a download run finished with errors; the next startDownload sees it and calls
     * cleanErrorSongs.
     */
    public boolean isErrorSongsExist = false;
    /**
     * Set by the sync progress listener in onStart and cleared in onStop.
     */
    public boolean isSyncronizing = false;
    public boolean isPlayerPanelsVisible = true;
    public boolean shouldShowShakeDialog = false;
    public boolean shouldShowGestures = false;
    private boolean scrobblingEnabled = false;
	/**
	 * Set to true by setPlaylist; only setIsNewSongList clears it.
	 */
	private boolean isNewSongList = false;
    /**
     * When true, the queue restored from the database is discarded, so a queue the UI set before
     * the restore finished is not overwritten.
     */
    private boolean isPlayerSongsAlreadyLoaded = false;
    private boolean shouldPlayOnHeadsetPlug = false;
    /**
     * notificationsEnabled governs every notification kind; notificationsPlaybackEnabled governs
     * only the playback one. Both must be true for notifySong to show it.
     */
    private boolean notificationsEnabled = true;
    private boolean notificationsPlaybackEnabled = true;
    public int coversDownloadMode = Constants.SP_COVERS_DOWNLOAD_AT_ANY_CONNECTION;
	// ------------------------------------------------------------------
	// ---------------------ПЕРЕМЕННЫЕ-СТАТИСТИКИ---------------------
	// ------------------------------------------------------------------
	private String lastSentStatisticsSongId = null;
	private String lastScrobbledSongId = null;

    // ------------------------------------------------------------------
    // ---------------------ВРЕМЕННЫЕ ПЕРЕМЕННЫЕ---------------------
    // ------------------------------------------------------------------
    private TTAudioTrack track;
    /**
     * Stream for the offline download in progress. It may be the same object as the track's
     * stream; in that case the track code does not stop it, and the download code does not drop
     * the reference while the track still uses it.
     */
    private TTAudioFileStream downloadAudioFileStream;

    /**
     * Single listener; each call to the setter replaces the previous one.
     */
    private PlayerUpdateListener mPlayerUpdateListener;

    public void setPlayerUpdateListener(PlayerUpdateListener playerUpdateListener)
    {
        this.mPlayerUpdateListener = playerUpdateListener;
    }

    /**
     * Интерфейс обратной связи
     */
    public interface PlayerUpdateListener {
        public void onRequestUpdateState();
        public void onRequestUpdateCover();
    }


	//возвращает очередь треков
	public List<TTSong> getSongs() {
		return songsList.getSongs();
	}
	
	//возвращает текущий трек
	public TTSong getCurSong() {
		return songsList.getCurSong();
	}
	
	public String getCurSongId() {
		// Returns an empty string rather than null when the queue has no current song, so callers
		// can compare ids directly.
		return songsList.getCurSong() != null ? songsList.getCurSong().id : "";
	}

    //возвращает состояние сервиса (воспроизведение/пауза/стоп)
	public PlayerStates getPlayerState() {
		return currentPlayState;
	}

    public TTSong getSong(int position) {
        // Uses List.get, so a position outside the queue throws IndexOutOfBoundsException.
        return songsList.getSongs().get(position);
    }

	//текущая позиция в очереди
	public int getCurIdx() {
		return songsList.getCurIdx();
	}

    //индекс текущего трека в очереди
    public int getCurSongIdx() {
        return songsList.getCurSongIdx();
    }
	
	//возвращает количество треков в очереди
	public int getSongsCount() {
		return songsList.getSongsCount();
	}

    public boolean getIsPlayerSongsAlreadyLoaded() {
        return isPlayerSongsAlreadyLoaded;
    }

    public void setIsPlayerSongsAlreadyLoaded(boolean isPlayerSongsAlreadyLoaded) {
        this.isPlayerSongsAlreadyLoaded = isPlayerSongsAlreadyLoaded;
    }

	//играем!!!
	public void requestPlay() {
		// Does nothing when already playing or when the queue has no current song. The state is
		// set to PLAYING before activateCurrentSong runs, because that method reads the state. It
		// then creates a track that starts playing, or calls requestPlay on an existing track for
		// the same song.
		synchronized (stateSync) {
			if (currentPlayState != PlayerStates.PLAYING) {
				TTSong currentSong = getCurSong();
				if (currentSong == null)
					return;

                if (mRemoteControlClientCompat != null)
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

                startFlurrySession();
                // Runs after startFlurrySession, so the session is active and the event is logged.
                logFlurryEvent(TTOfflineStorage.getSharedInstance().isManualOffline() ? R.string.flurry_player_play : R.string.flurry_player_play_offline);
				currentPlayState = PlayerStates.PLAYING;
				refreshSong();
                activateCurrentSong();

				stateSync.notifyAll();
			}
		}
	}

    /**
     * Makes the track match the current song and currentPlayState; callers hold stateSync. A new
     * track is considered when none exists, or when the old one ended and its stream is the
     * download stream or has ended too. It is built only if there was none, the state is PLAYING,
     * or the song changed. So a finished track for the same song stays put while paused.
     */
    private void activateCurrentSong() {
        TTSong curSong = songsList.getCurSong();
        if (curSong == null) {
            return;
        }

        boolean needCreateTrack = false;
        if (track != null) {
            if (track.getState().isTerminated()) {
                if ((track.getAudioFileStream() == downloadAudioFileStream) || (track.getAudioFileStream().getState().isTerminated())) {
                    needCreateTrack = true;
                }
            }
        }
        if (track == null) {
            needCreateTrack = true;
        }

        if (needCreateTrack) {
            if ((track == null) || (currentPlayState == PlayerStates.PLAYING) || (!curSong.id.equals(track.getSongId()))) {
                TTAudioFileStream audioFileStream = null;
                // A stream already downloading this song for offline use is shared instead of
                // opening a second download of the same file.
                if ((downloadAudioFileStream != null) && (downloadAudioFileStream.getSongId().equals(curSong.id))) {
                    audioFileStream = downloadAudioFileStream;
                } else {
                    audioFileStream = new TTAudioFileStream(curSong);
                    audioFileStream.start();
                    audioFileStream.setChangeListener(getAudioFileStreamChangeListener());
                }
                // Any state other than PAUSED, including STOPPED, is switched to PLAYING here. A
                // skip while paused builds the new track in Paused state; a skip while playing or
                // stopped starts it playing.
                if (currentPlayState != PlayerStates.PAUSED) {
                    startFlurrySession();
                    currentPlayState = PlayerStates.PLAYING;
                    track = new TTAudioTrack(curSong.id, audioFileStream, TTAudioTrack.AudioTrackState.Playing, Build.VERSION.SDK_INT);
                } else {
                    track = new TTAudioTrack(curSong.id, audioFileStream, TTAudioTrack.AudioTrackState.Paused, Build.VERSION.SDK_INT);
                }
                mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
               	updateSongInfoToLockScreen();
                track.setListener(audioTrackStateChangeListener);
                track.start();
            }
        }
        // If the track belongs to another song, for example an old track that was not rebuilt
        // because it is still running, it is stopped. Its stream is stopped only once the track
        // has ended and the stream is not the download stream.
        if (track.getSongId().equals(curSong.id)) {
            switch (currentPlayState) {
                case PAUSED:
                    track.requestPause();
                    break;
                case PLAYING:
                    track.requestPlay();
                    refreshNotification();
                    break;
                case STOPPED:
                    track.requestStop();
                    break;
            }
        } else {
            track.requestStop();
            if ((track.getState().isTerminated()) && (track.getAudioFileStream() != downloadAudioFileStream)) {
                track.getAudioFileStream().requestStop();
            }
        }
    }
	
	/**
	 * On the first call it builds the remote control client around a broadcast PendingIntent to
	 * the media-button responder and registers it. editMetadata(true) then replaces the previous
	 * song's metadata rather than merging with it, and the cover is fetched last.
	 */
	private void updateSongInfoToLockScreen() {
        if (mRemoteControlClientCompat == null) {
           Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
           intent.setComponent(mRemoteControlResponder);
           mRemoteControlClientCompat = new RemoteControlClientCompat(
                PendingIntent.getBroadcast(this, 0, intent, 0 /* flags */));
           RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
        }
        
        mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        mRemoteControlClientCompat.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                | RemoteControlClient.FLAG_KEY_MEDIA_STOP
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);

        TTSong song = getCurSong();
        mRemoteControlClientCompat.editMetadata(true)
             .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, song.artist)
             .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, song.album_artist)
             .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, song.album)
             .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, song.title)
             .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, ((long) song.duration))
             .apply();

        updateSongCoverToLockScreen();
	}
	
	/**
	 * A handler for a later cover delivery is passed only when the screen is on and the network
	 * policy allows big covers. A non-empty URL uses TTCoverart. A null URL, which marks a likely
	 * local track, uses LastFmUtils. An empty but non-null URL fetches nothing. A bitmap returned
	 * at once is applied immediately.
	 */
	public void updateSongCoverToLockScreen() {
        TTSong song = getCurSong();
        if (song == null) {
            return;
        }

        Bitmap cover = null;
        String coverArtUrl = song.getBigCoverArtUrl();
        Handler handler = null;
        if (ScreenReceiver.isScreenOn()){
        	if (isNeedDownloadCover(true)) {
                //не загружаем из сети если запрещено по настройкам
        		handler = getCoverLoadedHandler();
            }
        }
        if (!TextUtils.isEmpty(coverArtUrl)) {
            cover = TTCoverart.getSharedInstance().getCover(
                    song.album_id, song.album, song.artist,
                    coverArtUrl, handler, TTCoverart.COVER_NO_BACKING, true);
            
        } else if (song.cover_art_url == null) {
            // в этом случае скорее всего локальный трек, тянем lastfm
            cover = LastFmUtils.getCover(song.artist, song.album, song.album_id, handler, true);
        }
        if (cover != null) {
            mRemoteControlClientCompat.editMetadata(false)
            .putBitmap(cover).apply();
        }
	}

    // ставит загруженную обложку на лок-скрин, если трек за это время не сменился
	private Handler getCoverLoadedHandler() {
		return new Handler(uiThread.getLooper()) {
			@Override 
 			public void handleMessage(Message msg) {
				BitmapWithId data = (BitmapWithId) msg.obj;
				TTSong song = getCurSong();
				if (data != null && song != null) {
					if (data.bitmap != null && data.id.equals(song.album_id)) {
						if (mRemoteControlClientCompat != null) {
							mRemoteControlClientCompat.editMetadata(false)
							.putBitmap(data.bitmap).apply();
                        }
                    }
                }
			}
		};
	}

	//пауза
	public void requestPause() {
		// Stays a no-op when already paused or when the queue is empty. The event is logged before
		// the session ends, and the state becomes PAUSED even with no track. The analytics session
		// is ended after the lock is released.
		synchronized (stateSync) {
			if (currentPlayState == PlayerStates.PAUSED) {
				// track already paused, nothing to do
				return;
			}
			
			TTSong currentSong = getCurSong();
			if (currentSong == null) {
				// no current song
				return;
			}

            logFlurryEvent(R.string.flurry_player_pause);
			currentPlayState = PlayerStates.PAUSED;

            if (track != null) {
                track.requestPause();
                if (mRemoteControlClientCompat != null)
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            }
            stateSync.notifyAll();
		}

        stopFlurrySession();
	}

	//полная остановка и очистка очереди
	public void requestCleanState() {
        if (downloadAudioFileStream != null)
            downloadAudioFileStream.requestStop();
        
        if (track != null) {
            track.requestStop();
            track.getAudioFileStream().requestStop();
        }

        track = null;
        downloadAudioFileStream = null;

    	stopFlurrySession();

		currentPlayState = PlayerStates.STOPPED;
		songsList.clear();
	}
	
	//пауза/плэй
	public void requestPauseToggle() {
		// requestPause and requestPlay take stateSync again; Java monitors are reentrant, so the
		// nested lock by the same thread does not block.
		synchronized (stateSync) {
			if (currentPlayState == PlayerStates.PLAYING) {
				requestPause();
			} else {
				requestPlay();
			}

            if (mPlayerUpdateListener != null)
                mPlayerUpdateListener.onRequestUpdateState(); //обновление картинки паузы воспроизведения треков

			stateSync.notifyAll();
		}
	}

	//логика перехода к следующему треку, обновление данных плеера
	public void requestNext() {
		// At the end of the queue it pauses and rewinds to the start instead of moving. The rewind
		// succeeds only if the file is fully downloaded or at least 5% is loaded: 3% gives 0 <=
		// -2, so no seek happens.
		synchronized (stateSync) {
			if (songsList.isNextSongAvailable()) {
                logFlurryEvent(R.string.flurry_player_forward);
                songsList.shiftToNext();
				refreshSong();
                activateCurrentSong();
			} else {
				currentPlayState = PlayerStates.PAUSED;
				stopFlurrySession();
                if ((track != null)) {
                    track.requestPause();
                }
                requestSeekTo(0);
			}
			stateSync.notifyAll();
		}
	}
	
	//оповещаем UI о смене трека и обновляем уведомление
	private void refreshSong() {
        if (stateChangeHandler != null) stateChangeHandler.sendEmptyMessage(PlayerService.DID_CHANGE_PLAYER_STATE);
		refreshNotification();
	}

	//логика перехода назад
	public void requestPrev() {
		synchronized (stateSync) {
			if (songsList.isPrevSongAvailable()) {
                logFlurryEvent(R.string.flurry_player_previous);
				songsList.shiftToPrev();
				refreshSong();
                activateCurrentSong();
			} else {
                requestSeekTo(0);
			}
			stateSync.notifyAll();
		}
	}

	//переходим к треку по индексу
	public void requestShiftToPosition(int position) {
		// The index change is applied before activation, so activateCurrentSong sees the chosen
		// song and replaces or restarts the track.
		synchronized (stateSync) {
			songsList.shiftToPosition(position);
			refreshSong();
            activateCurrentSong();
			stateSync.notifyAll();
		}
	}
	
	//перемещение трека в очереди
	public void requestDragAndDrop(int from, int to) {
		// Changes only the queue order and does not call activateCurrentSong.
		synchronized (stateSync) {
			songsList.dragAndDrop(from, to);
			stateSync.notifyAll();
		}
	}
	
	//сколько секунд осталось до конца трека, -1 если трека нет
	public int getRemainingSeconds() {
		// Uses the duration from the song's metadata, not from the track: a 200 s song at 150 s
		// gives 50. The result can be negative if the position passes the stored duration. It does
		// not check that the track belongs to the current song.
		int result = -1;
        if (track != null && songsList.getCurSong() != null) {
            int seconds = track.getPlayPosition();
            int duration = songsList.getCurSong().duration;

            result = duration - seconds;
        }
		return result;
	}
	
	//удаляем трек из очереди
	public void requestRemoveTrack(int which) {
		// Removing another song only edits the queue. Removing the current song when others remain
		// lets activateCurrentSong move playback to the song that follows. Removing the last song
		// pauses first, then removes it, leaving an empty queue.
		synchronized (stateSync) {
			if (which != getCurSongIdx()) {
				songsList.remove(which);
			} else {
				if (getSongsCount() > 1) {
					songsList.remove(which);
					activateCurrentSong();
				} else {
					requestPause();
					songsList.remove(which);
				}
			}
			
			stateSync.notifyAll();
		}
	}
	
	//тип повтора
	public SongsList.RepeatType getRepeatType() {
		return songsList.getRepeatType();
	}
	
	public boolean getIsNewSongList() {
		return isNewSongList;
	}

    public void setIsNewSongList(boolean value) {
        isNewSongList = value;
    }

    //тип повтора
	public void setRepeatType(SongsList.RepeatType repeatType) {
		songsList.setRepeatType(repeatType);
	}

	//шаффл
	public boolean getIsShuffle() {
		return songsList.getIsShuffle();
	}
	
	//шаффл
	public void setIsShuffle(boolean isShuffle) {
		songsList.setIsShuffle(isShuffle);
	}
	
	public void setIsScrobblingEnabled(boolean isScrobblingEnabled) {
		this.scrobblingEnabled = isScrobblingEnabled;
	}
	
	//перемотка на процент трека, если эта часть уже загружена
	public boolean requestSeekTo(int percent) {
		// A seek is allowed when the file is fully downloaded, or when the target is at least 5
		// points below the downloaded percent: with 60% loaded, 50 works and 56 does not. The
		// second is computed in integers, so 50% of 215 s gives 107. Returns whether a seek was
		// requested.
		boolean res = false;
        if (track != null && songsList.getCurSong() != null
            && (track.getAudioFileStream().getState() == TTAudioFileStream.DownloadState.Downloaded
                || percent <= getSongDownloadPercent() - 5)) {
            int second = songsList.getCurSong().duration * percent / 100;
            track.requestSeek(second);
        	res = true;
        }
		
		return res;
	}
	
	public void setStateChangeHandler(Handler stateChangeHandler) {
		// Single handler; setting a new one replaces the old one, and null stops state messages.
		this.stateChangeHandler = stateChangeHandler;
	}

	public static PlayerService getSharedService() {
		// Null until the first onStartCommand, and again after that instance's onDestroy.
		return sharedService;
	}

	// устанавливаем новую очередь
	public void setPlaylist(List<TTSong> songs, int indexOfSelectedItem, boolean shouldSaveToDB) {
        // Replaces the queue and selected index but does not call activateCurrentSong; the track
        // changes on the next request or track event. The notification already shows the new
        // current song.
        synchronized (stateSync) {

            songsList.setSongs(songs, indexOfSelectedItem);
            refreshNotification();
            isNewSongList = true;

            if (shouldSaveToDB)
                savePlayerSongsToDB(songs);

            stateSync.notifyAll();
        }
	}
	
    // добавляет треки в очередь
    public void addToPlaylist(final List<TTSong> songs) {
        // An empty list is ignored. Otherwise a copy of the whole queue is saved, so the
        // background writer does not see later changes to the live list.
        if (songs.isEmpty()) {
            return;
        }

        synchronized (stateSync) {
            songsList.addSongs(songs);
            savePlayerSongsToDB(new ArrayList<TTSong>(songsList.getSongs()));

            stateSync.notifyAll();
        }
    }
    
    // в фоне перезаписываем таблицу очереди
    private void savePlayerSongsToDB(final List<TTSong> songs) {
        // Failures on single rows are swallowed so one bad song does not stop the rest; failures
        // getting the DAO or clearing the table are reported.
        new ConcurrentAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... param) {
                try {
                    Dao<PlayerSongs, String> playerSongsDao = TTDatabaseHelper.getSharedInstance().getPlayerSongsDao();
                    // The table is cleared before writing, so it always mirrors the list passed
                    // in. addToPlaylist passes the whole queue.
                    playerSongsDao.executeRaw("DELETE FROM player_songs");

                    for (int i = 0; i < songs.size(); i++) {
                        try {
                            TTSong song = songs.get(i);
                            PlayerSongs playerSong = new PlayerSongs(song);
                            playerSongsDao.createOrUpdate(playerSong);
                        } catch (Exception e) {
                            // NOP
                        }
                    }
                } catch (Exception e) {
                    Utils.reportError(e, false);
                }
                return null;
            }
        }.run();
    }

    // загружаем сохраненную очередь из базы
    private void loadPlayerSongsFromDB() {
        // Rows with a non-empty path become TTLocalSong, the rest plain TTSong, in the order
        // queryForAll returns. A saved index past the end is clamped: 12 with 10 songs becomes 9.
        // The queue is applied without saving back, and the player is left PAUSED so a restored
        // queue does not start playing.
        new ConcurrentAsyncTask<Void, Void, Void>() {
            @SuppressWarnings("unchecked")
            @Override
            protected Void doInBackground(Void... param) {
                final SharedPreferences mPrefs = getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
                int songIndexLastPlayed = mPrefs.getInt(Constants.SP_SONG_INDEX_LAST_PLAYED, 0);
                ArrayList<TTSong> songs = null;
                try {
                    Dao<PlayerSongs, String> playerSongsDao = TTDatabaseHelper.getSharedInstance().getPlayerSongsDao();
                    ArrayList<PlayerSongs> playerSongs = (ArrayList<PlayerSongs>) playerSongsDao.queryForAll();
                    songs = new ArrayList<TTSong>();
                    for (PlayerSongs playerSong : playerSongs) {
                        TTSong song;
                        if (playerSong.path != null && playerSong.path.length() > 0) {
                            song = new TTLocalSong();
                            ((TTLocalSong)song).path = playerSong.path;
                        } else {
                            song = new TTSong();
                        }

                        song.album = playerSong.album;
                        song.album_artist = playerSong.album_artist;
                        song.album_id = playerSong.album_id;
                        song.artist = playerSong.artist;
                        song.artist_id = playerSong.artist_id;
                        song.duration = playerSong.duration;
                        song.file_size = playerSong.file_size;
                        song.genre = playerSong.genre;
                        song.genre_id = playerSong.genre_id;
                        song.id = playerSong.id;
                        song.title = playerSong.title;
                        song.track_number = playerSong.track_number;
                        song.upload_date = playerSong.upload_date;
                        song.year = playerSong.year;
                        song.cover_art_url = playerSong.cover_art_url;
                        songs.add(song);
                    }
                } catch (Exception e) {
                    Utils.reportError(e, false);
                    e.printStackTrace();
                }

                // Skipped when the UI already set a queue, when the database read failed (songs
                // stays null), or when the table is empty.
                if (!getIsPlayerSongsAlreadyLoaded() && (songs != null)) {
                    if (songs.size() != 0) {
                        int songsSize = songs.size();
                        if (songIndexLastPlayed >= songsSize) songIndexLastPlayed = songsSize - 1;
                        setPlaylist(songs, songIndexLastPlayed, false);
                        currentPlayState = PlayerStates.PAUSED;
                        stopFlurrySession();
                        forceUpdateWidgets();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        }.run();
    }

    public void saveCurrentSongIdx(int idx) {
        // Saves the index that loadPlayerSongsFromDB reads back on the next start as the last
        // played song.
        new ConcurrentAsyncTask<Integer, Void, Void>() {
            @Override
            protected Void doInBackground(Integer... param) {
                final SharedPreferences mPrefs = getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
                SharedPreferences.Editor ed = mPrefs.edit();
                ed.putInt(Constants.SP_SONG_INDEX_LAST_PLAYED, param[0]);
                ed.commit();

                return null;
            }
        }.run(idx);
    }

    public void setDownloadList(List<TTSong> songs) {
        // Adds songs that are not already queued, not already offline, and not being downloaded
        // right now. The analytics count covers every song passed in, including skipped ones.
        // songsSet is not updated inside the loop, so the same id twice in one call is queued
        // twice.
        synchronized (stateSync) {

            long songsSize = songs.size();
            if (songsSize > 0) {
                GoogleAnalyticsUtils.sendEvent(this, "user_action", "action_with_music", "download_tracks", songsSize);
            }
            
            HashSet<String> songsSet = new HashSet<String>();
            for (TTSong song : downloadSongs)
                songsSet.add(song.id);
            
            TTOfflineStorage offlineStorage = TTOfflineStorage.getSharedInstance();
            for (TTSong song : songs) {
                if (!songsSet.contains(song.id) &&
                    !offlineStorage.getIsOffline(song.id)) {
                    // Allows a song whose current download stream is for another song, or for the
                    // same song but not in Downloading or Initial; a song whose earlier download
                    // ended can therefore be queued again.
                    if (downloadAudioFileStream == null ||
                        (downloadAudioFileStream != null && !downloadAudioFileStream.getSongId().equals(song.id)) ||
                        (downloadAudioFileStream != null && downloadAudioFileStream.getSongId().equals(song.id) &&
                         (downloadAudioFileStream.getState() != TTAudioFileStream.DownloadState.Downloading &&
                          downloadAudioFileStream.getState() != TTAudioFileStream.DownloadState.Initial))) {
                        initialDownloadListSize++;
                        downloadSongs.add(song);
                    }
                }
            }
        }
    }

    public boolean isCurrentTrackDownloading() {
        TTSong song = songsList.getCurSong();
        // True only when the track belongs to the current song and its stream is still in the
        // Downloading state.
        return track != null && song != null && song.id.equals(track.getSongId()) && track.getAudioFileStream().getState() == TTAudioFileStream.DownloadState.Downloading;
    }

    /**
     * Scratch state shared by every getSongDownloadPercent call, which runs without stateSync.
     */
    TTAudioFileStream.AudioFileStreamState gsdpAstate = new TTAudioFileStream.AudioFileStreamState();

    /**
     * Reports the track's stream progress even if the track still belongs to an earlier song; it
     * is 0 with no track or an unknown total size.
     */
    public int getSongDownloadPercent() {
        int percent = 0;
        if (track != null) {
            TTAudioFileStream audioFileStream = track.getAudioFileStream();
            audioFileStream.fillAudioStreamState(gsdpAstate);
            if (gsdpAstate.totalSize != 0)
                percent = (int)((gsdpAstate.downloadedSize * 100) / gsdpAstate.totalSize);
        }
        return percent;
    }

    // вытаскиваем данные о проигрываемой позиции
    private TTAudioTrack.AudioTrackFullState gspAstate = new TTAudioTrack.AudioTrackFullState();

    /**
     * -1 means there is no track, or the track has not started (Initial); any other value is the
     * position in seconds from the track's full state.
     */
    public int getSongPosition() {
        int seconds = -1;
        if (track != null) {
            track.getAudioTrackFullState(gspAstate);
            if (gspAstate.state != TTAudioTrack.AudioTrackState.Initial)
                seconds = gspAstate.seconds;
        }
        return seconds;
    }

    /**
     * Initial stands in for the state when no track exists, so callers never get null.
     */
    public TTAudioTrack.AudioTrackState getTrackState() {
        TTAudioTrack.AudioTrackState astate;
        if (track == null) {
            astate = TTAudioTrack.AudioTrackState.Initial;
        } else {
            astate = track.getState();
        }
        return astate;
    }

    /**
     * With nothing queued and no active download, it fills the queue and starts the first song.
     * With a download in progress, songs are only added. With songs already queued, they are added
     * and the progress notification is refreshed. downloadHandler is used only in the starting
     * case; a null errorSongsHandler keeps the earlier one.
     */
    public void setSongsToOfflineAndMaybeStartDownload(List<TTSong> songs, Handler downloadHandler, Handler errorSongsHandler) {
        synchronized (stateSync) {
            if (errorSongsHandler != null) {
                this.errorSongsHandler = errorSongsHandler;
            }

            if (downloadSongs.size() == 0) {
                if ((downloadAudioFileStream != null) &&
                    ((downloadAudioFileStream.getState() == TTAudioFileStream.DownloadState.Downloading) ||
                     (downloadAudioFileStream.getState() == TTAudioFileStream.DownloadState.Initial))) {
                    // загрузка уже идет - только дополняем очередь
                    setDownloadList(songs);
                } else {
                    setDownloadList(songs);
                    if (downloadSongs.size() > 0) {
                        downloadTrack(downloadHandler);
                    }
                }
            } else {
                setDownloadList(songs);
                if (downloadAudioFileStream != null) {
                    if (notificationsEnabled)
                        statusNotifier.showOfflineDownloadProgressNotification(downloadSongs.size(), initialDownloadListSize, downloadAudioFileStream.getSongTitle(), 0);
                } else {
                    if (notificationsEnabled)
                        statusNotifier.showOfflineDownloadProgressNotification(downloadSongs.size(), initialDownloadListSize, "", 0);
                }
            }
        }
    }

    // ----------------
    // DOWNLOADING PART
    // ----------------
    public void downloadTrack(Handler downloadHandler) {
        // A null handler keeps the one already stored, so later calls can resume a run without
        // losing its receiver.
        synchronized (stateSync) {
            if (downloadHandler != null)
                this.downloadHandler = downloadHandler;

            maybeStartNextDownload();
        }
    }

    public void downloadTrack(TTSong song, Handler downloadHandler) {
        // Starts one song directly without touching downloadSongs; startDownload stores the
        // handler even when it is null.
        startDownload(song, downloadHandler);
    }

    public void cleanErrorSongs() {
        // Clears the error flag, the error notification and the collected list together, so a new
        // run starts with no error count.
        isErrorSongsExist = false;
        statusNotifier.removeDownloadErrorsNotification();
        errorSongs.clear();
    }

    private void startDownload(TTSong song, Handler downloadHandler) {
        // If the playing track already streams this song, its stream becomes the download stream
        // and is checked at once, since it may already be Downloaded. Otherwise a new stream gets
        // the shared change listener and is started. Earlier errors are cleared first.
        synchronized (stateSync) {
            downloadStreamLastSize = 0;

            if (isErrorSongsExist)
                cleanErrorSongs();

            if (track != null && track.getAudioFileStream().getSongId().equals(song.id)) {
                downloadAudioFileStream = track.getAudioFileStream();
                checkDownloadFileStreamState();
            } else {
                downloadAudioFileStream = new TTAudioFileStream(song);
                downloadAudioFileStream.setChangeListener(getAudioFileStreamChangeListener());
                downloadAudioFileStream.start();
            }

            this.downloadHandler = downloadHandler;
        }
    }

    /**
     * Progress is posted in 5% steps. With 4,000,000 bytes the step is 200,000, and a notice
     * follows growth over that since the last one. 1,050,000 bytes shows (1,050,000 / 200,000) * 5
     * = 25%. The count adds 1 for the song in progress. At the end, only TemporaryError is
     * recorded; Downloaded marks the song offline.
     */
    private void checkDownloadFileStreamState() {
        synchronized (stateSync) {
            if (downloadAudioFileStream == null) {
                statusNotifier.removeOfflineDownloadProgressNotification();
                downloadStreamLastSize = 0;
            } else {
                if (downloadAudioFileStream.getState() == TTAudioFileStream.DownloadState.Downloading) {
                    long totalSize = downloadAudioFileStream.getTotalSize();
                    long downloadedSize = downloadAudioFileStream.getDownloadedSize();
                    if ((totalSize > 0) && ((downloadedSize - downloadStreamLastSize) > (totalSize / 20))) {
                        if (notificationsEnabled)
                            statusNotifier.showOfflineDownloadProgressNotification(downloadSongs.size() + 1, initialDownloadListSize, downloadAudioFileStream.getSongTitle(), (downloadedSize / (totalSize / 20)) * 5);
                        downloadStreamLastSize = downloadedSize;
                    }
                }
                if (downloadAudioFileStream.getState().isTerminated()) {
                    if (downloadAudioFileStream.getState() == TTAudioFileStream.DownloadState.TemporaryError) {
                        try {
                            String songId = downloadAudioFileStream.getSongId();
                            Dao<TTSong, String> songDao = TTDatabaseHelper.getSharedInstance().getSongDao();
                            TTSong song;
                            song = songDao.queryForId(songId);
                            errorSongs.add(song);
                        } catch (Exception e) {
                            Utils.reportError(e, false);
                            e.printStackTrace();
                        }
                    }
                    if (downloadAudioFileStream.getState() == TTAudioFileStream.DownloadState.Downloaded) {
                        try {
                            String songId = downloadAudioFileStream.getSongId();
                            Dao<TTSong, String> songDao = TTDatabaseHelper.getSharedInstance().getSongDao();
                            TTSong song;
                            song = songDao.queryForId(songId);
                            song.setIsOffline(true);
                            songDao.update(song);

                            if (stateChangeHandler != null) stateChangeHandler.sendEmptyMessage(PlayerService.DID_CHANGE_PLAYER_STATE);
                            if (downloadHandler != null) downloadHandler.sendMessage(Message.obtain(downloadHandler, PlayerService.DID_DOWNLOADED, song));

                        } catch (Exception e) {
                            Utils.reportError(e, false);
                            e.printStackTrace();
                        }
                    }
                    // The reference is kept while the playing track still uses this stream, so the
                    // track code does not stop a stream it shares with the download.
                    if (track == null || track.getAudioFileStream() != downloadAudioFileStream) {
                        downloadAudioFileStream = null;
                    }

                    // The next song starts on a new AsyncTask rather than inside this stream
                    // callback. When nothing is left, errors are reported and every per-run
                    // counter and handler is reset.
                    if (downloadSongs.size() > 0) {
                        new AsyncTask<Object, Void, Object>() {
                            @Override
                            protected Object doInBackground(Object... params) {
                                maybeStartNextDownload();
                                return null;
                            }
                        }.execute();
                    } else {
                        if (errorSongs.size() > 0) {
                            if (notificationsEnabled)
                                statusNotifier.showDownloadErrorsNotification(errorSongs.size());
                            isErrorSongsExist = true;
                            if (errorSongsHandler != null) errorSongsHandler.sendMessage(Message.obtain(errorSongsHandler, 0));
                        }

                        statusNotifier.removeOfflineDownloadProgressNotification();
                        downloadStreamLastSize = 0;
                        initialDownloadListSize = 0;
                        downloadHandler = null;
                        errorSongsHandler = null;
                    }
                }
            }
        }
    }

    private void maybeStartNextDownload() {
        // Takes the head of the queue; the notification count adds 1 for the song being started,
        // and the title shows as "title - artist".
        TTSong nextSong = downloadSongs.remove(0);
        if (nextSong != null) {
            if (notificationsEnabled)
                statusNotifier.showOfflineDownloadProgressNotification(downloadSongs.size() + 1, initialDownloadListSize, nextSong.title + " - " + nextSong.artist, 0);
            startDownload(nextSong, downloadHandler);
        } else {
            if (errorSongs.size() > 0) {
                if (notificationsEnabled)
                    statusNotifier.showDownloadErrorsNotification(errorSongs.size());
                isErrorSongsExist = true;
            }

            statusNotifier.removeOfflineDownloadProgressNotification();
            downloadStreamLastSize = 0;
            downloadHandler = null;
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // The first start publishes the static instance and registers the headset and screen
        // receivers; later starts only handle the intent's action.
        super.onStartCommand(intent, flags, startId);

        if (sharedService == null) {
            sharedService = this;
            IntentFilter receiverFilter = new IntentFilter(android.content.Intent.ACTION_HEADSET_PLUG);
            receiverFilter.addAction(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(headsetInterceptor, receiverFilter);

            IntentFilter filterScreenOn = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filterScreenOn.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenReceiver, filterScreenOn);
        }

        // START_STICKY lets the system restart the service with a null intent, which lands in this
        // no-op branch.
        if (intent == null || intent.getAction() == null) {
            // NOP
            // for the system restarted service and any else
        } else {
            GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);

            if (intent.getAction().equals(Constants.WIDGET_ACTION_PLAY)) {
                // Logging on both sides of the toggle produces one event per press: pausing logs
                // before the session ends, and resuming logs after requestPlay starts the session.
                if (currentPlayState == PlayerStates.PLAYING)
                    logFlurryEvent(R.string.flurry_widget_play_pause);
                statusNotifier.setNeedTicker(false);
                requestPauseToggle();
                if (currentPlayState == PlayerStates.PLAYING)
                    logFlurryEvent(R.string.flurry_widget_play_pause);
                sendUiActionEvent(googleAnalytics, "widget_button_press", "widget_play_button");
            } else if (intent.getAction().equals(Constants.WIDGET_ACTION_NEXT)) {
                if (songsList.isNotEmpty()) {
                    logFlurryEvent(R.string.flurry_widget_forward);
                    statusNotifier.setNeedTicker(false);
                    requestNext();
                }
                sendUiActionEvent(googleAnalytics, "widget_button_press", "widget_next_button");
            } else if (intent.getAction().equals(Constants.WIDGET_ACTION_PREV)) {
                if (songsList.isNotEmpty()) {
                    logFlurryEvent(R.string.flurry_widget_previous);
                    statusNotifier.setNeedTicker(false);
                    requestPrev();
                }
                sendUiActionEvent(googleAnalytics, "widget_button_press", "widget_previous_button");
            } else if (intent.getAction().equals(Constants.NOTIF_ACTION_PLAY)) {
                logFlurryEvent(R.string.flurry_notification_pause);
                // Flipping this before the toggle keeps the notification visible after pausing
                // from it, because refreshNotification shows it while notificationInPause is true.
                // isNotificationInPause resets the flag once playback is no longer paused.
                notificationInPause = !notificationInPause;
                statusNotifier.setNeedTicker(false);
                requestPauseToggle();
                refreshNotification();
                sendUiActionEvent(googleAnalytics, "notif_button_press", "notif_play_button");
            } else if (intent.getAction().equals(Constants.NOTIF_ACTION_NEXT)) {
                if (songsList.isNotEmpty()) {
                    statusNotifier.setNeedTicker(false);
                    logFlurryEvent(R.string.flurry_notification_forward);
                    requestNext();
                }
                sendUiActionEvent(googleAnalytics, "notif_button_press", "notif_next_button");
            } else if (intent.getAction().equals(Constants.NOTIF_ACTION_PREV)) {
                if (songsList.isNotEmpty()) {
                    statusNotifier.setNeedTicker(false);
                    logFlurryEvent(R.string.flurry_notification_previous);
                    requestPrev();
                }
                sendUiActionEvent(googleAnalytics, "notif_button_press", "notif_previous_button");
            } else if (intent.getAction().equals(Constants.NOTIF_ACTION_MENU)) {
                // Each press flips the menu; opening it schedules the 5-second auto-hide.
                notificationWithMenu = !notificationWithMenu;
                statusNotifier.setNeedTicker(false);
                refreshNotification();
                if (notificationWithMenu) {
                    logFlurryEvent(R.string.flurry_notification_menu);
                    delayedHideNotificationMenu();
                }
            } else if (intent.getAction().equals(Constants.NOTIF_ACTION_EQ)) {
                // The equalizer screen opens only once EqualizerSettings is initialized; the
                // status bar is collapsed first so the activity is visible.
                if (EqualizerSettings.getSharedInstance().getIsInitialized()) {
                    logFlurryEvent(R.string.flurry_notification_equalizer);
                    collapseStatusBar();
                    startActivity(new Intent(this, EqualizerActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
                delayedHideNotificationMenu();
            } else if (intent.getAction().equals(Constants.NOTIF_ACTION_SHARE)) {
                TTSong curSong = getCurSong();
                if (curSong != null) {
                    // notifShareInProgress blocks repeat shares until ShareUtils calls
                    // hideProgress; nothing happens without a network.
                    if (!notifShareInProgress) {
                        if (TTOfflineStorage.getSharedInstance().isNetworkAvailable()) {
                            logFlurryEvent(R.string.flurry_notification_share);
                            ArrayList<TTSong> songs = new ArrayList<TTSong>();
                            songs.add(curSong);
                            notifShareInProgress = true;
                            ShareUtils.shareSongs(songs, new ShareUtils.OnShareMusic() {
                                @Override
                                public void showProgress() {}

                                @Override
                                public void shareSucceed(String url, String messageSubject) {
                                    collapseStatusBar();
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, messageSubject);
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
                                    startActivity(Intent.createChooser(intent, TTApplication.R().getString(R.string.ui__share__share)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }

                                @Override
                                public void hideProgress() {
                                    notifShareInProgress = false;
                                }
                            });
                        }
                    }
                }
                delayedHideNotificationMenu();
            } else if (intent.getAction().equals(Constants.NOTIF_ACTION_FAVOURITE)) {
                TTSong song = getCurSong();
                if (song != null) {
                    logFlurryEvent(R.string.flurry_notification_favorites);
                    // Flips the current favorite flag as reported by FavoriteUtils for this song
                    // id, then redraws the notification.
                    boolean isFavorite = FavoriteUtils.getSharedInstance().getIsFavorite(song.id);
                    song.setIsFavorite(!isFavorite);
                    statusNotifier.setNeedTicker(false);
                    refreshNotification();
                }
                delayedHideNotificationMenu();
            } else if (intent.getAction().equals(Constants.NOTIF_ACTION_OFFLINE)) {
                final TTSong curSong = getCurSong();
                // A song not yet offline is queued for download, and the notification refreshes
                // when the download handler gets its message. An offline song that is not a
                // TTExternalSong is unmarked instead.
                if ((curSong != null) && (curSong.id != notifOfflineSongInProgress)) {
                    logFlurryEvent(R.string.flurry_notification_offline);
                    if (!TTOfflineStorage.getSharedInstance().getIsOffline(curSong.id)) {
                        List<TTSong> songs = new ArrayList<TTSong>();
                        songs.add(curSong);
                        notifOfflineSongInProgress = curSong.id;
                        setSongsToOfflineAndMaybeStartDownload(songs, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                refreshNotification();
                                notifOfflineSongInProgress = null;
                            }
                        }, null);
                    } else if (!(curSong instanceof TTExternalSong)){
                        curSong.setIsOffline(false);
                        statusNotifier.setNeedTicker(false);
                        refreshNotification();
                    }
                }
                delayedHideNotificationMenu();
            }
        }
        return START_STICKY;
    }

    private void delayedHideNotificationMenu() {
        // Removing the pending message first restarts the 5000 ms countdown from the latest tap
        // instead of hiding early.
        hideNotificationMenu.removeMessages(0);
        hideNotificationMenu.sendEmptyMessageDelayed(0, 5000);
    }

    /**
     * Calls StatusBarManager through reflection because it is not public API. API 16 and older use
     * collapse, newer ones collapsePanels, and any failure is ignored.
     */
    private void collapseStatusBar() {
        try {
            Object service = getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method collapse;
            if (Build.VERSION.SDK_INT <= 16)
              collapse = statusbarManager.getMethod("collapse");
            else
              collapse = statusbarManager.getMethod("collapsePanels");

            collapse.setAccessible(true);
            collapse.invoke(service);
        } catch (Exception ex) {
        }
    }

    private void sendUiActionEvent(GoogleAnalytics googleAnalytics, String action, String label) {
        // Only the GoogleAnalytics instance is checked here; the event is sent through
        // GoogleAnalyticsUtils with category ui_action and value 1.
        if (googleAnalytics != null) {
            GoogleAnalyticsUtils.sendEvent(this, "ui_action", action, label, 1L);
        }
    }

    /**
     * Both notifiers are started with this service in onCreate before anything else uses them.
     */
    private PlayerServiceWidgetNotifier widgetNotifier = new PlayerServiceWidgetNotifier();
    private PlayerServiceStatusNotifier statusNotifier = new PlayerServiceStatusNotifier();

    public void requestSync(SyncUpdateListener syncUpdateListener) {
        // Returns silently, without calling the listener, when there is no network or a sync is
        // already running. Otherwise it replaces the progress listener on the shared
        // BackgroundSync. On success the force-sync flag is cleared and DB_UPDATED_BROADCAST is
        // sent.
        if (!TTOfflineStorage.getSharedInstance().isNetworkAvailable())
            return;

        BackgroundSync backgroundSync = BackgroundSync.getSharedInstance();
        if (!backgroundSync.isInProgress()) {
            AbstractProgressRunnable.ProgressListener progressListener = new AbstractProgressRunnable.ProgressListener() {
                @Override
                public void onProgress(int percents) {
                    if (notificationsEnabled)
                        statusNotifier.showSyncNotification(percents);
                }

                @Override
                public void onStop(boolean success) {
                    statusNotifier.removeSyncNotification();

                    isSyncronizing = false;
                    if (success) {
                        SharedPreferences mPrefs = getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
                        mPrefs.edit().putBoolean(Constants.SHOULD_FORCE_SYNC, false).commit();

                        PlayerService.this.sendBroadcast(new Intent(Constants.DB_UPDATED_BROADCAST));
                    }

                    if (syncUpdateListener != null) {
                        if (success)
                            syncUpdateListener.onSyncFinished();
                        else
                            syncUpdateListener.onSyncStopped();
                    }
                }

                @Override
                public void onStart() {
                    isSyncronizing = true;
                    if (syncUpdateListener != null)
                        syncUpdateListener.onSyncStarted();
                }
            };

            backgroundSync.setProgressListener(progressListener);
            backgroundSync.runInBackground();
        }
    }
    
    /**
     * onSyncStarted fires when the sync begins; exactly one of onSyncFinished or onSyncStopped
     * follows, chosen by the success flag.
     */
    public static interface SyncUpdateListener {
        public void onSyncStarted();
        public void onSyncStopped();
        public void onSyncFinished();
    }

    public static interface DeleteAllFilesListener {
        public void onDeleteComplete();
    }

    /**
     * The notification is shown before the delete starts and removed only in onSuccess, which is
     * also the only place the caller is told about the result.
     */
    public void requestDeleteAllFiles(final DeleteAllFilesListener deleteAllFilesListener) {
        if (notificationsEnabled)
            statusNotifier.showDeleteAllOldFilesNotification();
        BackgroundDelete delete = new BackgroundDelete();
        BackgroundDelete.DeleteListener deleteListener = new BackgroundDelete.DeleteListener() {
            @Override
            public void onSuccess() {
                statusNotifier.removeDeleteAllOldFilesNotification();

                if (deleteAllFilesListener != null)
                    deleteAllFilesListener.onDeleteComplete();
            }
        };

        delete.setListener(deleteListener);
        delete.runInBackgrond();
    }

    public void requestCheckFreeSpace() {
        final SharedPreferences mPrefs = this.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);

        BackgroundSpaceCheck.SpaceCheckListener spaceListener = new BackgroundSpaceCheck.SpaceCheckListener() {
            // Сохраняем размер кэша и, если он превышает допустимый, запускаем очистку
            @Override
            public void onSuccess(double usedSpace, double totalSpace) {
                // The used size and check time are saved only here, so a check that never reports
                // success runs again on the next launch. The limit is a percentage of the total:
                // with the constant at 10 and 10,000 total, 1,200 used is over the 1,000 limit and
                // starts a lazy clean.
                SharedPreferences.Editor ed = mPrefs.edit();
                ed.putFloat(Constants.ACTUAL_CACHE_FOLDER_SIZE_IN_MBS, (float)usedSpace);
                ed.putLong(Constants.APP_SPACE_CHECK_LAST_TIME, System.currentTimeMillis());
                ed.commit();
                double allowedCacheFolderSize = totalSpace * (Constants.ALLOWED_CACHE_FOLDER_SIZE_IN_PERSENTS / 100.0);
                if (usedSpace >= allowedCacheFolderSize) {
                    requestSpaceClean(usedSpace, allowedCacheFolderSize, BackgroundSpaceClean.CLEAN_LAZY, null);
                }
            }
        };
        new BackgroundSpaceCheck(true, spaceListener).runInBackgrond();
    }

    /**
     * Both callbacks subtract the deleted amount from the stored cache size and clamp at 0. Stored
     * 800 minus 300 gives 500; minus 900 gives 0. A partly failed clean is still counted, and the
     * handler gets what 0 either way.
     */
    public void requestSpaceClean(final double usedCacheFolderSize, final double allowedCacheFolderSize, int mode, final Handler handler) {
        BackgroundSpaceClean spaceClean = new BackgroundSpaceClean();

        BackgroundSpaceClean.SpaceCleanListener spaceCleanListener = new BackgroundSpaceClean.SpaceCleanListener() {
            @Override
            public void onSuccess(double currentDeleteSize, double estimatedDeleteSize) {
                final SharedPreferences mPrefs = PlayerService.this.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
                SharedPreferences.Editor ed = mPrefs.edit();

                double actualCacheFolderSize = mPrefs.getFloat(Constants.ACTUAL_CACHE_FOLDER_SIZE_IN_MBS, 0f);
                float newCacheSize = (float)(actualCacheFolderSize - currentDeleteSize);
                if (newCacheSize < 0f) newCacheSize = 0f;

                ed.putFloat(Constants.ACTUAL_CACHE_FOLDER_SIZE_IN_MBS, newCacheSize);
                ed.commit();
                if (handler != null) handler.sendMessage(Message.obtain(handler, 0));
            }

            @Override
            public void onError(double currentDeleteSize, double estimatedDeleteSize) {
                final SharedPreferences mPrefs = PlayerService.this.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
                SharedPreferences.Editor ed = mPrefs.edit();

                double actualCacheFolderSize = mPrefs.getFloat(Constants.ACTUAL_CACHE_FOLDER_SIZE_IN_MBS, 0f);
                float newCacheSize = (float)(actualCacheFolderSize - currentDeleteSize);
                if (newCacheSize < 0f) newCacheSize = 0f;

                ed.putFloat(Constants.ACTUAL_CACHE_FOLDER_SIZE_IN_MBS, newCacheSize);
                ed.commit();
                if (handler != null) handler.sendMessage(Message.obtain(handler, 0));
            }
        };

        spaceClean.setListener(spaceCleanListener, usedCacheFolderSize, allowedCacheFolderSize, mode);
        spaceClean.runInBackgrond();
    }

    public boolean isSongsListEmpty() {
        return songsList.isSongsListEmpty();
    }

    public void forceUpdateWidgets() {
    	// Passes true so the widgets are redrawn even when the notifier would otherwise skip the
    	// update.
    	widgetNotifier.maybeUpdateWidgets(true);
    }

    /**
     * Builds a 32-character random value, the current date and the stored user id, which defaults
     * to an empty string. It hashes random value, SMS key constant, user id and date in that order
     * with md5. The phone list is sent as a JSON array. The request goes out in onPostExecute with
     * these fields.
     */
    public void requestAddSpaceSms(final ArrayList<String> phoneNumbers, final UserUtils.OnAddSpaceSms onAddSpaceSms) {
        new ConcurrentAsyncTask<Void, Void, Void>() {
            String randomAlphaNumeric, sendDate, userId, phoneNumbersString, key;

            @Override
            protected Void doInBackground(Void... param) {
                randomAlphaNumeric = RequestUtils.getRandomAlphanumeric(32);
                sendDate = RequestUtils.getDate();

                final SharedPreferences mPrefs = PlayerService.this.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
                userId = mPrefs.getString(Constants.USER_ID, "");
                JSONArray array = new JSONArray(phoneNumbers);
                phoneNumbersString = array.toString();
                key = RequestUtils.md5(new StringBuilder(randomAlphaNumeric)
                        .append(Constants.SMS_SECRET_KEY)
                        .append(userId)
                        .append(sendDate).toString());

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                UserUtils.getSharedInstance().AddSpaceSms(randomAlphaNumeric, sendDate, userId, key, phoneNumbersString, onAddSpaceSms);
            }
        }.run();
    }

    public void requestSendSmsMessages(final ArrayList<String> phoneNumbers, final ArrayList<String> invitationCodes) {
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
        if (googleAnalytics != null) {
            // The event counts every phone number passed in, before any message is actually sent.
            GoogleAnalyticsUtils.sendEvent(this, "user_action", "social_action", "sms_messages_sent", (long)phoneNumbers.size());
        }

        new ConcurrentAsyncTask<Void, Void, Void>() {
            private void sendSMS(String phoneNumber, String messageText) {
                SmsManager sms = SmsManager.getDefault();
                // The invitation code is inserted into the localized message template, and
                // divideMessage splits long text into SMS-sized parts sent as one multipart
                // message.
                ArrayList<String> parts = sms.divideMessage(String.format(TTApplication.R().getString(R.string.j__android__SmsActivity__sms_message_text), messageText));

                try {
                    sms.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
                } catch (Exception e) {
                    Utils.reportError(e, false);
                    e.printStackTrace();
                }
            }

            @Override
            protected Void doInBackground(Void... param) {
                int count = phoneNumbers.size();
                // Pairs each number with the invitation code at the same index, so invitationCodes
                // must be at least as long as phoneNumbers. A failed send is reported and the loop
                // continues.
                for (int i = 0; i < count; i++) {
                    sendSMS(phoneNumbers.get(i), invitationCodes.get(i));
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

            }
        }.run();
    }

    /**
     * Splits the entities into external albums and songs. If any songs are present only songs are
     * imported and albums are ignored. Exceptions in the import are reported, so onPostExecute
     * still runs.
     */
    public void requestSaveFreeSongs(final List<TTEntity> entities, final Handler iconHandler, final String songId) {
        try {
            final List<TTExternalAlbum> albums = new ArrayList<TTExternalAlbum>();
            final List<TTExternalSong> songs = new ArrayList<TTExternalSong>();

            for (TTEntity entity : entities) {
                if (entity instanceof TTExternalAlbum) {
                    albums.add((TTExternalAlbum)entity);
                } else if (entity instanceof TTExternalSong) {
                    songs.add((TTExternalSong)entity);
                }
            }

            if (!albums.isEmpty() || !songs.isEmpty()) {
                new ConcurrentAsyncTask<Void, Integer, Void>() {
                    @Override
                    protected Void doInBackground(Void... paramArrayOfParams) {
                        try {
                            if (songs.size() > 0) {
                                importFreeSongs(songs);
                            } else if (albums.size() > 0) {
                                importFreeAlbums(albums);
                            }
                        } catch (Exception e) {
                            Utils.reportError(e, false);
                            e.printStackTrace();
                        }
                        return null;
                    }

                    // Asks the server to save each album and collects the returned job-group ids.
                    // It then polls the uncompleted groups every 5 seconds, summing totals only
                    // for its own ids: 10 total with 4 remaining gives 60%. When none of its
                    // groups are listed any more, the total is 0 and it reports 100 and returns.
                    private void importFreeAlbums(List<TTExternalAlbum> albums) throws Exception {
                        publishProgress(0);
                        Set<String> jobGroupIds = new HashSet<String>();
                        for (TTExternalAlbum album : albums) {
                            StringBuilder sb = new StringBuilder("http://music-service.example");
                            sb.append("/api/external_music");
                            sb.append("/save_album?album_id=").append(album.id);

                            String result = RequestUtils.getInstance().getRequestSynchronous(sb.toString());
                            JSONObject jsongObject = new JSONObject(result);
                            String jobGroupId = jsongObject.getString("result");
                            jobGroupIds.add(jobGroupId);
                        }

                        String jobGroupStateUrl = "http://music-service.example/api/upload/url/job_groups/?uncompleted_only=true";
                        String result;
                        JSONObject jsongObject;
                        JSONArray items;
                        int jobsTotal = 0;
                        int jobsRemaining = 0;
                        while (true) {
                            result = RequestUtils.getInstance().getRequestSynchronous(jobGroupStateUrl);
                            jsongObject = new JSONObject(result);
                            items = jsongObject.getJSONArray("items");
                            jobsRemaining = 0;
                            jobsTotal = 0;
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                String id = item.getString("id");
                                if (jobGroupIds.contains(id)) {
                                    jobsTotal += item.getInt("jobs_total");
                                    jobsRemaining += item.getInt("jobs_remaining");
                                }
                            }

                            if (jobsTotal == 0) {
                                publishProgress(100);
                                return;
                            }

                            int progress = (jobsTotal - jobsRemaining) * 100 / jobsTotal;
                            publishProgress(progress);

                            if (jobsRemaining > 0) {
                                Thread.sleep(5000);
                            }
                        }
                    }

                    // Sends all song ids as one JSON array and tracks the single returned job
                    // group: 5 jobs with 2 remaining gives 60%. An empty uncompleted list ends the
                    // loop with 100. If the group is missing from a non-empty list, the previous
                    // remaining count is kept and polling goes on.
                    private void importFreeSongs(List<TTExternalSong> songs) throws Exception {
                        JSONArray jsonArray = new JSONArray();
                        for (TTSong song : songs) {
                            jsonArray.put(song.id);
                        }

                        StringBuilder sb = new StringBuilder("http://music-service.example");
                        sb.append("/api/external_music");
                        sb.append("/save_songs?song_ids=").append(URLEncoder.encode(jsonArray.toString()));

                        String result = RequestUtils.getInstance().getRequestSynchronous(sb.toString());
                        JSONObject jsongObject = new JSONObject(result);
                        String jobGroupId = jsongObject.getString("result");

                        int progress = 0;
                        int jobsTotal = songs.size();
                        int jobsRemaining = songs.size();

                        publishProgress(progress);

                        String jobGroupStateUrl = "http://music-service.example/api/upload/url/job_groups/?uncompleted_only=true";
                        while (true) {
                            result = RequestUtils.getInstance().getRequestSynchronous(jobGroupStateUrl);
                            jsongObject = new JSONObject(result);
                            JSONArray items = jsongObject.getJSONArray("items");
                            if (items.length() <= 0) {
                                break;
                            }
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                String id = item.getString("id");
                                if (jobGroupId.equalsIgnoreCase(id)) {
                                    jobsTotal = item.getInt("jobs_total");
                                    jobsRemaining = item.getInt("jobs_remaining");
                                    progress = (jobsTotal - jobsRemaining) * 100 / jobsTotal;
                                    publishProgress(progress);
                                    break;
                                }
                            }
                            if (jobsRemaining > 0) {
                                Thread.sleep(5000);
                            }

                            if (jobsRemaining <= 0) {
                                publishProgress(100);
                                return;
                            }
                        }
                        progress = 100;
                        publishProgress(progress);
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        if (iconHandler != null) iconHandler.sendMessage(Message.obtain(iconHandler, DID_SAVED, songId));
                        requestSync(null);
                        statusNotifier.removeFreeMusicNotification();
                        requestSync(null);
                    }

                    @Override
                    protected void onProgressUpdate(Integer... values) {
                        if (notificationsEnabled)
                            statusNotifier.showFreeMusicNotification(values);
                    }
                }.run();
            }
        } catch (Exception e) {
            Utils.reportError(e, false);
            e.printStackTrace();
        }
    }

    /**
     * Manual offline mode blocks every cover download, and small covers are allowed on any
     * connection. Big covers follow the setting: any connection, or else only Wi-Fi or a mobile
     * network whose type constant is at least HSDPA. Other network types and no network give
     * false.
     */
    private boolean needDownloadCover(boolean isBigCover) {
        if (TTOfflineStorage.getSharedInstance().isManualOffline()) {
            return false;
        }
        if (!isBigCover) return true;
        if (coversDownloadMode == Constants.SP_COVERS_DOWNLOAD_AT_ANY_CONNECTION) return true;

        boolean res = false;
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                res = true;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                // мобильная сеть не медленнее HSDPA
                if (tm.getNetworkType() >= TelephonyManager.NETWORK_TYPE_HSDPA) {
                    res = true;
                }
            }
        }

        return res;
    }

    /**
     * Returns false when no service instance is running, so callers without the service never
     * download covers.
     */
    public static boolean isNeedDownloadCover(boolean isBigCover) {
        return getSharedService() != null ? getSharedService().needDownloadCover(isBigCover) : false;
    }

    /**
     * Tracks whether an analytics session is open, so start and end calls stay paired and
     * logFlurryEvent drops events outside a session.
     */
    private boolean sessionActive;

    private void startFlurrySession() {
        if (!sessionActive) {
            FlurryAgent.onStartSession(this, Constants.FLURRY_API_KEY);
            sessionActive = true;
        }
    }

    private void stopFlurrySession() {
        if (sessionActive) {
            FlurryAgent.onEndSession(this);
            sessionActive = false;
        }
    }

    private void logFlurryEvent(int resId) {
        if (sessionActive) {
            FlurryAgent.logEvent(getString(resId));
        }
    }

    private boolean notificationWithMenu;

    /**
     * Created when the service object is built, so it uses the looper of the thread that
     * constructed the service; it closes the menu only if it is still open.
     */
    private Handler hideNotificationMenu = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (notificationWithMenu) {
                notificationWithMenu = false;
                refreshNotification();
            }
        }
    };

    private boolean notificationInPause;

    /**
     * Id of the song being made offline from the notification; it is cleared when the download
     * handler gets its message.
     */
    private String notifOfflineSongInProgress;
    private boolean notifShareInProgress;

    /**
     * Has a side effect: whenever the player is not paused the flag is reset, so a later pause
     * from the UI does not keep the notification by mistake.
     */
    public boolean isNotificationInPause() {
        if (currentPlayState != PlayerStates.PAUSED) {
            notificationInPause = false;
        }
        return notificationInPause;
    }

    public boolean isNotificationWithMenu() {
        return notificationWithMenu;
    }

    public boolean isNotificationsPlaybackEnabled() {
        return notificationsPlaybackEnabled;
    }

    public boolean getShouldPlayOnHeadsetPlug() {
        return shouldPlayOnHeadsetPlug;
    }

    public void setShouldPlayOnHeadsetPlug(boolean shouldPlayOnHeadsetPlug) {
        this.shouldPlayOnHeadsetPlug = shouldPlayOnHeadsetPlug;
    }

    /**
     * Turning notifications off removes all six notification kinds at once; turning them on shows
     * nothing until the next update.
     */
    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
        if (!notificationsEnabled) {
            clearExistingNotifications();
        }
    }

    public void setNotificationsPlaybackEnabled(boolean notificationsPlaybackEnabled) {
        this.notificationsPlaybackEnabled = notificationsPlaybackEnabled;
        if (!notificationsPlaybackEnabled) {
            statusNotifier.removeNotification();
        }
    }

    private void clearExistingNotifications() {
        statusNotifier.removeDeleteAllOldFilesNotification();
        statusNotifier.removeDownloadErrorsNotification();
        statusNotifier.removeFreeMusicNotification();
        statusNotifier.removeNotification();
        statusNotifier.removeOfflineDownloadProgressNotification();
        statusNotifier.removeSyncNotification();
    }
    
    /**
     * Changes only the action; it does not register or unregister the sensor listener, so
     * turnOnShakeEventListener is still needed if none is running.
     */
    public void setShakeMode(int shakeMode) {
    	this.shakeMode = shakeMode;
    }
    
    /**
     * Saved for listeners created later and also applied to the current listener, if one exists.
     */
    public void setShakeSensitivity(int shakeSensitivity) {
        this.shakeSensitivity = shakeSensitivity;
        if (shakeEventListener != null)
            shakeEventListener.setSensitivity(shakeSensitivity);
    }

    public TTDatabaseHelper.SORT getSortType() {
        return sortType;
    }

    public void setSortType(TTDatabaseHelper.SORT sortType) {
        this.sortType = sortType;
    }

    /**
     * Returns null rather than an empty list, and otherwise the live list itself, which later
     * downloads keep changing.
     */
    public List<TTEntity> getErrorSongs() {
        return errorSongs == null || errorSongs.size() <= 0 ? null : errorSongs;
    }

    public int getErrorSongsSize(){
        return errorSongs != null ? errorSongs.size() : 0;
    }

    /**
     * Takes the new path first but passes the old path first to DirMigrate; progress updates are
     * ignored and only start and stop change the notification.
     */
    public void startDirMigrate(String newPath, String oldPath) {
        final PlayerServiceStatusNotifier notifier = statusNotifier;
        DirMigrate.getSharedInstance().startTask(oldPath, newPath, new AbstractProgressRunnable.ProgressListener() {
            @Override
            public void onStart() {
                notifier.showDirMigrateNotification();
            }

            @Override
            public void onProgress(int percents) {
            }

            @Override
            public void onStop(boolean success) {
                notifier.removeDirMigrateNotification();
            }
        });
    }

	/**
	 * The states requested by the service, set through the request methods; the track's own
	 * TTAudioTrack.AudioTrackState is tracked separately.
	 */
	public enum PlayerStates {
		PAUSED,
		PLAYING,
		STOPPED
	};

}
