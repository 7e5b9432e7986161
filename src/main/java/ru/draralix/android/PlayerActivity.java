/*
 * Runs the full-screen player on top of the shared PlayerService. Buttons, seek bars, cover
 * gestures and a drag-sortable queue list in the sliding secondary menu all call the service's
 * request methods. The screen redraws when the service posts message 0 to the handler installed in
 * onResume. refreshScreen is the single redraw path: it calls refreshSongData, refreshSongImage
 * and refreshButtonsState, which share last-seen fields so views are touched only when a value
 * changes. onPause removes the handler and hands playback controls back to notifications, so
 * redraws happen only while the screen is in the foreground.
 */
package ru.draralix.android;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.mobeta.android.dslv.DragSortListView;
import com.slidingmenu.lib.SlidingMenu;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ru.draralix.android.PlayerService.PlayerStates;
import ru.draralix.api.FavoriteUtils;
import ru.draralix.api.LocalGenreUtils;
import ru.draralix.api.RequestUtils;
import ru.draralix.api.ShareUtils;
import ru.draralix.common.BitmapWithId;
import ru.draralix.common.ConcurrentAsyncTask;
import ru.draralix.common.Constants;
import ru.draralix.common.EqualizerSettings;
import ru.draralix.common.GoogleAnalyticsUtils;
import ru.draralix.common.LastFmUtils;
import ru.draralix.common.PlayerArrayAdapter;
import ru.draralix.common.RingtoneUtils;
import ru.draralix.common.SongsList.RepeatType;
import ru.draralix.common.TTCoverart;
import ru.draralix.common.TTOfflineStorage;
import ru.draralix.common.Utils;
import ru.draralix.customviews.DoubleTapImageSwitcher;
import ru.draralix.customviews.SafeImageView;
import ru.draralix.entities.TTExternalSong;
import ru.draralix.entities.TTLocalSong;
import ru.draralix.entities.TTSong;

public class PlayerActivity extends TTActivity implements ViewSwitcher.ViewFactory {

	/**
	 * Milliseconds each previous, next or play popup stays visible; read once, when the class
	 * loads, from the platform long-animation duration.
	 */
	private static final long POPUP_SHOW_TIME = TTApplication.R().getInteger(android.R.integer.config_longAnimTime);
	
	/**
	 * Counts user-initiated next-track actions (button or left fling); maybeShowSomeStuff compares
	 * it with thresholds to delay the shake and gesture hints.
	 */
	private int songsChanged = 0;
	/**
	 * True while the user drags the time bar, so refreshScreen stops moving the thumb to the
	 * playback percent until the drag ends.
	 */
	private boolean isSeeking = false;
	/**
	 * True once the offline icon shows the current song as stored offline; refreshSongData clears
	 * it on each song change and refreshButtonsState sets it again.
	 */
	private boolean isDownloadButtonStateHighlighted = false;
	/**
	 * Makes refreshSongImage run only once per song; it is cleared on a song change and in
	 * onResume.
	 */
	private boolean isSongImageWasSet = false;
	/**
	 * Mirrors the visibility of the menuContainer overlay; showPlayerMenu and hidePlayerMenu check
	 * it, so each acts only on a real state change.
	 */
	private boolean isPlayerMenuVisible = false;

	/**
	 * Id and album id of the song last drawn by refreshSongData; the album id lets cover callbacks
	 * drop bitmaps that arrive after the song has changed.
	 */
	private String currentSongId = null;
	private String currentSongAlbumId = null;

	/**
	 * Tint laid over a button image with SRC_ATOP to mark it disabled; the set*ButtonState methods
	 * apply it, or clear it with null.
	 */
	ColorFilter colorFilter = new PorterDuffColorFilter(-872415232, android.graphics.PorterDuff.Mode.SRC_ATOP);

	// интерфейс
    private DoubleTapImageSwitcher imgCover; // обложка песни, переключается жестами
    private ImageView imgCoverBacking; // подложка, на которой лежит обложка
    
	private ImageView btnPlay;
	private ImageView btnPrevious;
	private ImageView btnNext;
	private ImageView imgFavorite;
	private RelativeLayout btnOffline;
	private RelativeLayout btnShare;
    private RelativeLayout btnAdd;
	private ImageView imgRepeat;
	private ImageView imgShuffle;
    private ImageView imgAdd;
	private TextView itemTitle;
	private TextView itemArtist;
	private ImageView imgOffline;
    private ImageView imgShare;
	private SeekBar seekBarTime;
	private SeekBar seekBarVolume;
	private TextView textSongNumber;

	private ProgressBar progressOffline;
	private ProgressBar progressShare;
	
	private TextView textTime;
	private DragSortListView list;
	private PlayerArrayAdapter adapter;
	
	
	private AudioManager audioManager;
	
	/**
	 * Shared service taken once in onCreate; every handler checks it for null because
	 * getSharedService can return none.
	 */
	private PlayerService playerService;
	/**
	 * Called by the image switcher for each child view it swaps between; CENTER_CROP fills the
	 * whole frame with the cover and crops the edges.
	 */
	@Override
	public View makeView() {
		ImageView iView = new SafeImageView(this);
		iView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	    return iView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setFormat(PixelFormat.RGBA_8888); // нужно для того, что бы на 2.* хардварный декодер не писал черный фон поверх
		// Must come before setContentView, since the platform refuses window features once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout._new_player);

		initializeMainViews();

		// SlidingMenu
		SlidingMenu slidingMenu = getSlidingMenu();
		// The queue list lives in the right-hand secondary menu; LEFT_RIGHT enables both the
		// primary menu and this secondary one.
		slidingMenu.setSecondaryMenu(R.layout._new_player_list);
		slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		slidingMenu.setSecondaryShadowDrawable(R.drawable._new_mainmenu_shadow_right);
		slidingMenu.setOnOpenListener(onOpenListener);
		
		// Panel visibility is kept on the service, so it outlives this activity; here it is
		// applied without animation.
		this.playerService = PlayerService.getSharedService();
		if (this.playerService != null) {
			setPanelsVisibility(this.playerService.isPlayerPanelsVisible, false);
		}
		
		this.progressOffline = (ProgressBar) findViewById(R.id.progressOffline);
		this.progressShare = (ProgressBar) findViewById(R.id.progressShare);
		
		
		// A tap on a row jumps playback to it, a drag reorders the service's queue and a remove
		// drops a track; all three go through the service and then resync the adapter.
		this.list = (DragSortListView) findViewById(R.id.list);
		this.list.setOnItemClickListener(listViewItemClickListener);
		this.list.setDropListener(onDrop);
		this.list.setRemoveListener(onRemove);

		this.imgCover = (DoubleTapImageSwitcher) findViewById(R.id.imgCover);
		this.imgCover.setFactory(this);
		this.imgCover.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_short));
        this.imgCover.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out_short));
        // A single tap toggles both panels, a double tap pauses or resumes, a right fling goes to
        // the previous track and a left fling to the next one.
        this.imgCover.setTapListener(new DoubleTapImageSwitcher.TapListener() {
			@Override
			public void onSingleTap() {
				if (playerService != null) {
					playerService.isPlayerPanelsVisible = !playerService.isPlayerPanelsVisible;
					setPanelsVisibility(playerService.isPlayerPanelsVisible, true);
				}
			}
			@Override
			public void onDoubleTap() {
				if (playerService != null) {
					playerService.requestPauseToggle();
					// The play icon updates at once instead of waiting for refreshScreen.
					// lastPlayerState is set first because showPopupPlay picks its icon from it,
					// and keeping the cache in step stops refreshScreen from redrawing the same
					// icon.
					if (lastPlayerState != playerService.getPlayerState()) {
						lastPlayerState = playerService.getPlayerState();
						if (lastPlayerState == PlayerStates.PLAYING) {
							btnPlay.setImageResource(R.drawable._new_player_pause_selector);
						} else {
							btnPlay.setImageResource(R.drawable._new_player_play_selector);
						}
					}
					showPopupPlay();
				}
			}
			@Override
			public void onRightFling() {
				if (playerService != null) {
					showPopupPrevious();
					playerService.requestPrev();
				}
			}
			@Override
			public void onLeftFling() {
				if (playerService != null) {
					showPopupNext();
					playerService.requestNext();
					// Only forward moves count toward the hint thresholds in maybeShowSomeStuff.
					maybeShowSomeStuff();
				}
			}
		});
        
        this.imgCoverBacking = (ImageView) findViewById(R.id.imgCoverBacking);
        this.itemTitle = (TextView) findViewById(R.id.textTitle);
		this.itemArtist = (TextView) findViewById(R.id.textArtist);

		this.btnPlay = (ImageView) findViewById(R.id.btnPlayImage);
		this.btnPrevious = (ImageView) findViewById(R.id.btnPreviousImage);
		this.btnNext = (ImageView) findViewById(R.id.btnNextImage);
        this.btnShare = (RelativeLayout) findViewById(R.id.btnShare);
		this.btnOffline = (RelativeLayout) findViewById(R.id.btnOffline);
        this.btnAdd = (RelativeLayout) findViewById(R.id.btnAdd);
        this.imgOffline = (ImageView) findViewById(R.id.imgOffline);
        this.imgShare = (ImageView) findViewById(R.id.imgShare);
		this.imgRepeat = (ImageView) findViewById(R.id.imgRepeat);
		this.imgShuffle = (ImageView) findViewById(R.id.imgShuffle);
		this.imgFavorite = (ImageView) findViewById(R.id.imgFavorite);
        this.imgAdd = (ImageView) findViewById(R.id.imgAdd);
		this.textTime = (TextView) findViewById(R.id.textTime);
		this.textSongNumber = (TextView) findViewById(R.id.textSongNumber);

		this.seekBarTime = (SeekBar) findViewById(R.id.seekBarTime);
		this.seekBarVolume = (SeekBar) findViewById(R.id.seekBarVolume);
		
		this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		
		// обработчик перемещения полоски времени
		this.seekBarTime.setMax(100);
		// The bar works in percent (0..100) of the song, matching the percent refreshScreen
		// computes. The chosen value is sent to requestSeekTo only when the drag ends, and
		// isSeeking keeps refreshScreen off the thumb until then.
		this.seekBarTime.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (playerService != null) {
					playerService.requestSeekTo(seekBar.getProgress());
				}
				isSeeking = false;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isSeeking = true;
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});

		// обработчик перемещения полоски громкости
		int maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The volume bar uses raw music-stream steps, so its range is 0..getStreamMaxVolume rather
		// than a percent.
		this.seekBarVolume.setMax(maxVolume);
		this.seekBarVolume.setProgress(currentVolume);
		this.seekBarVolume.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Also runs for programmatic changes, since fromUser is ignored; the setProgress
				// calls in onKeyDown therefore write back the volume they just read.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), AudioManager.FLAG_VIBRATE);
			}
		});

		// обработчик кнопки "Назад"
		this.btnPrevious.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (playerService != null) {
					playerService.requestPrev();
				}
			}
		});

		// обработчик кнопки "Вперед"
		this.btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playerService != null) {
					playerService.requestNext();
					maybeShowSomeStuff();
				}
			}
		});

		// обработчик кнопки "Воспроизведение/Пауза"
		this.btnPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playerService != null) {
					playerService.requestPauseToggle();
					// The icon follows the state read back after the toggle: paused shows play,
					// and any other state shows pause.
					if (playerService.getPlayerState() == PlayerStates.PAUSED) {
						btnPlay.setImageResource(R.drawable._new_player_play_selector);
					} else {
						btnPlay.setImageResource(R.drawable._new_player_pause_selector);
					}
				}
			}
		});

        // обработчик кнопки "Добавить"
        this.btnAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
    			GoogleAnalyticsUtils.sendEvent(PlayerActivity.this, "ui_action", "button_press", "player_add_to_playlist_button", 1L);
    			if (playerService != null) {
    				ArrayList<String> songIds = new ArrayList<String>();
    				// Only the current song's id is passed, as a one-item list, to
    				// showAddToPlaylistDialog.
    				songIds.add(playerService.getCurSongId());
    				showAddToPlaylistDialog(songIds);
    			}
            }
        });

		// обработчик кнопки "Избранное"
		RelativeLayout btnFavorite = (RelativeLayout) findViewById(R.id.btnFavorite);
		btnFavorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
    			GoogleAnalyticsUtils.sendEvent(PlayerActivity.this, "ui_action", "button_press", "player_add_to_favorite_button", 1L);
    			FlurryAgent.logEvent(getString(R.string.flurry_add_to_favorites));
				if (playerService != null) {
					final TTSong song = playerService.getCurSong();
					if (song != null) {
						// The icon is chosen from the value read before toggling: a song that was
						// a favorite gets the plain icon, otherwise the selected one.
						boolean isFavorite = FavoriteUtils.getSharedInstance().getIsFavorite(song.id);
						song.setIsFavorite(!isFavorite);
						if (isFavorite) {
							imgFavorite.setImageResource(R.drawable._new_player_favorite_selector);
						} else {
							imgFavorite.setImageResource(R.drawable._new_player_favorite_selected_selector);
						}
					}
				}
			}
		});

		// обработчик кнопки "Повтор"
		RelativeLayout btnRepeat = (RelativeLayout) findViewById(R.id.btnRepeat);
		btnRepeat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent(getString(R.string.flurry_player_repeat));
				if (playerService != null) {
					// Each press moves one step through NoRepeat, RepeatPlaylist, RepeatSong and
					// back to NoRepeat; a toast appears for the two repeat modes but not when
					// repeat is turned off.
					RepeatType repeatType = playerService.getRepeatType();
					if (repeatType == RepeatType.NoRepeat) {
						repeatType = RepeatType.RepeatPlaylist;
					} else if (repeatType == RepeatType.RepeatPlaylist) {
						repeatType = RepeatType.RepeatSong;
					} else if (repeatType == RepeatType.RepeatSong) {
						repeatType = RepeatType.NoRepeat;		
					}
					playerService.setRepeatType(repeatType);
					refreshButtonsState();
					if (repeatType == RepeatType.RepeatPlaylist) {
						showToastLightShort(TTApplication.R().getString(R.string.j__toast__repeat_playlist));
					} else if (repeatType == RepeatType.RepeatSong) {
						showToastLightShort(TTApplication.R().getString(R.string.j__toast__repeat_track));
					}
				}
			}
		});

		// обработчик кнопки "Перемешивание"
		RelativeLayout btnShuffle = (RelativeLayout) findViewById(R.id.btnShuffle);
		btnShuffle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent(getString(R.string.flurry_player_shuffle));
				if (playerService != null) {
					boolean isShuffle = playerService.getIsShuffle();
					// The toast appears only when shuffle is being switched on.
					if (isShuffle == false) {
						showToastLightShort(TTApplication.R().getString(R.string.j__toast__shuffle));
					}
					playerService.setIsShuffle(!isShuffle);
					refreshButtonsState();
				}
			}
		});

		// обработчик кнопки "Меню"
		RelativeLayout btnPlayerMenu = (RelativeLayout) findViewById(R.id.btnMenuLay);
		btnPlayerMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPlayerMenuVisible == false) {
					showPlayerMenu();
				} else {
					hidePlayerMenu();
				}
			}
		});

		// обработчка пункта меню "Информация"
		TextView btnInfo = (TextView) findViewById(R.id.btnInfo);
		btnInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePlayerMenu();
    			GoogleAnalyticsUtils.sendEvent(PlayerActivity.this, "ui_action", "button_press", "player_info_button", 1L);
				FlurryAgent.logEvent(getString(R.string.flurry_song_info));
				// Local songs are flagged with localFileBundle and external ones with
				// originActivity. For those two kinds the tag fields travel in the bundle as well,
				// and a local song's genre is looked up from its file path. Other songs send only
				// songId.
				if(playerService != null){
					TTSong curSong = playerService.getCurSong();
					if(curSong != null){
						Intent intent = new Intent(PlayerActivity.this, TrackInfoActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("songId", curSong.getId());
						if (curSong instanceof TTLocalSong) {
							bundle.putString("localFileBundle", "localFile");
						} else if (curSong instanceof TTExternalSong) {
							bundle.putString("originActivity", "freemusic");
						}
						if (curSong instanceof TTExternalSong || curSong instanceof TTLocalSong) {
							bundle.putString("title", curSong.title);
							bundle.putString("artist", curSong.artist);
							
							if (curSong instanceof TTLocalSong) {
								bundle.putString("genre", LocalGenreUtils.getSharedInstance().getGenreForFile(PlayerActivity.this, ((TTLocalSong) curSong).path));
							} else {
								bundle.putString("genre", curSong.genre);
							}
							
							bundle.putInt("track_number", curSong.track_number);
							bundle.putString("album", curSong.album);
							bundle.putString("album_artist", curSong.album_artist);
						}
						intent.putExtras(bundle);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			}
		});
		
		
		final TextView btnSearchForLyrics = (TextView) findViewById(R.id.btnSearchForLyrics);
		btnSearchForLyrics.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hidePlayerMenu();
    			GoogleAnalyticsUtils.sendEvent(PlayerActivity.this, "ui_action", "button_press", "player_lyrics_button", 1L);
				FlurryAgent.logEvent(getString(R.string.flurry_lyrics));
				if (playerService != null) {
					final TTSong song = playerService.getCurSong();
					if (song != null) {
						// Created on the UI thread inside onClick, so its messages arrive where
						// showLyricsDialog may build views. Any failure while parsing falls back
						// to the not-found text, and unknown codes are ignored.
						Handler handler = new Handler() {
							public void handleMessage(Message msg) {
								// 2 - успешный ответ, 1 - ошибка соединения
								if (msg.what == 2) {
									String xml = (String) msg.obj;
			
									try {
										// init document builder
										DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
										InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
										DocumentBuilder builder = factory.newDocumentBuilder();
										Document dom = builder.parse(is);
										// Takes the text of the first Lyric element. A missing or
										// empty element throws while the text is read and lands in
										// the catch, and empty text is replaced; both cases show
										// the not-found message.
										Node lyric = dom.getDocumentElement().getElementsByTagName("Lyric").item(0);
										String text = lyric.getFirstChild().getNodeValue();
										if (TextUtils.isEmpty(text)) {
											text = TTApplication.R().getString(R.string.j__android__PlayerActivity__lyrics_not_found);
										}
										showLyricsDialog(text, song.title, song.artist);
									} catch (Exception e) {
										Utils.reportError(e, false);
										e.printStackTrace();
										String text = TTApplication.R().getString(R.string.j__android__PlayerActivity__lyrics_not_found);
										showLyricsDialog(text, song.title, song.artist);
									}
								} else if (msg.what == 1) {
									String text = TTApplication.R().getString(R.string.j__android__PlayerActivity__connection_error);
									showLyricsDialog(text, song.title, song.artist);
								}
							};
						};
						// Artist and title are encoded with the one-argument URLEncoder.encode,
						// which uses the platform default charset.
						String body = "http://api.chartlyrics.com/apiv1.asmx/SearchLyricDirect?artist="
								+ URLEncoder.encode(song.artist) + "&song=" + URLEncoder.encode(song.title);
						RequestUtils.getInstance().getRequestCustom(body, handler);
					}
				}
			}
		});
		
		final TextView btnSetAsRingtone = (TextView) findViewById(R.id.btnSetAsRingtone);
		btnSetAsRingtone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePlayerMenu();
				FlurryAgent.logEvent(getString(R.string.flurry_ringtone));
				if (playerService != null) {
					final TTSong song = playerService.getCurSong();
					if (song != null) {
						// Local songs only need RingtoneUtils to be idle. Other songs also need
						// the service not to be downloading the current track; otherwise the user
						// is asked to try again later.
						RingtoneUtils ringtoneUtils = RingtoneUtils.getSharedInstance();
						if (song instanceof TTLocalSong) {
							if (ringtoneUtils.isDownloading() == false) {
								ringtoneUtils.setLocalRingtone((TTLocalSong) song);
							} else {
								showToastLightShort(TTApplication.R().getString(R.string.j__android__PlayerActivity__please_try_again_later));
							}
						} else {
							if (playerService.isCurrentTrackDownloading() == false && ringtoneUtils.isDownloading() == false) {
								ringtoneUtils.setRingtone(song.id);
							} else {
								showToastLightShort(TTApplication.R().getString(R.string.j__android__PlayerActivity__please_try_again_later));
							}
						}
					}
				}				
			}
		});
		
		
		// обработчка пункта меню "Эквалайзер"
		RelativeLayout btnEq = (RelativeLayout) findViewById(R.id.btnEq);
		btnEq.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
    			GoogleAnalyticsUtils.sendEvent(PlayerActivity.this, "ui_action", "button_press", "player_eq_button", 1L);
				FlurryAgent.logEvent(getString(R.string.flurry_equalizer));
				// The equalizer screen needs API level 14 or later and an initialized
				// EqualizerSettings; each failed check gets its own toast.
				if (Build.VERSION.SDK_INT >= 14) {
					if (EqualizerSettings.getSharedInstance().getIsInitialized()) {
						startActivity(new Intent(PlayerActivity.this, EqualizerActivity.class));
					} else {
						showToastLightShort(TTApplication.R().getString(R.string.j__toast__equalizer_not_initialized));
					}
				} else {
					showToastLightShort(TTApplication.R().getString(R.string.j__toast__equalizer_version));
				}
			}
		});

		// обработчик пункта меню "Поделиться"
        this.btnShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playerService != null) {
					GoogleAnalyticsUtils.sendEvent(PlayerActivity.this, "ui_action", "button_press", "player_share_button", 1L);
					final TTSong song = playerService.getCurSong();
					FlurryAgent.logEvent(getString(R.string.flurry_share));
					if (song != null) {
						ArrayList<TTSong> songs = new ArrayList<TTSong>();
						songs.add(song);
						// The callbacks can arrive later. showProgress and hideProgress lock the
						// button and toggle the spinner. shareSucceed first checks
						// isActivityAvailable, so no chooser is started for a screen that is gone.
						ShareUtils.shareSongs(songs, new ShareUtils.OnShareMusic() {

							@Override
							public void showProgress() {
								btnShare.setClickable(false);
								progressShare.setVisibility(View.VISIBLE);
							}

							@Override
							public void shareSucceed(String url, String messageSubject) {
    			                if (isActivityAvailable == false) {
    			                    return;
    			                }

    			                Intent intent = new Intent(Intent.ACTION_SEND);
    					        intent.setType("text/plain");
    			                intent.putExtra(Intent.EXTRA_SUBJECT, messageSubject);
    			                intent.putExtra(Intent.EXTRA_TEXT, url);
    			                PlayerActivity.this.startActivity(Intent.createChooser(intent,
    			                        TTApplication.R().getString(R.string.ui__share__share)));
							}

							@Override
							public void hideProgress() {
								btnShare.setClickable(true);
								progressShare.setVisibility(View.GONE);
							}
						});
					}
				}
			}
		});

		// обработчик пункта меню "Кешировать"
		this.btnOffline.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GoogleAnalyticsUtils.sendEvent(PlayerActivity.this, "ui_action", "button_press", "player_download_button", 1L);
				FlurryAgent.logEvent(getString(R.string.flurry_download));
				if (playerService != null) {
					TTSong song = playerService.getCurSong();
					if (song != null) {
						// A highlighted button means the song is already offline, so a tap removes
						// it. Otherwise a non-external song is queued for download, and the button
						// stays locked with a spinner until refreshButtonsState sees it stored
						// offline. A tap on an unhighlighted external song does nothing.
						if (isDownloadButtonStateHighlighted) {
							imgOffline.setImageResource(R.drawable._new_player_offline_selector);
							song.setIsOffline(false);
							isDownloadButtonStateHighlighted = false;
						} else if (!(song instanceof TTExternalSong)) {
							List<TTSong> songs = new ArrayList<TTSong>();
							songs.add(PlayerActivity.this.song);
							playerService.setSongsToOfflineAndMaybeStartDownload(songs, null, null);
							progressOffline.setVisibility(View.VISIBLE);
							btnOffline.setClickable(false);
						}
					}
				}
			}
		});
		
		// задаем состояние кнопок
		refreshButtonsState();

		// скрываем панель управления плеером
		LinearLayout playerControls = (LinearLayout) findViewById(R.id.player);
		// The player bar from the layout is hidden on this screen; the null check lets layouts
		// without it pass.
		if (playerControls != null) {
			playerControls.setVisibility(View.GONE);
		}

		// The top-bar button gets the songs icon and opens the queue list in the secondary menu.
		ImageView btnMenu = (ImageView) findViewById(R.id.btnMenu);
		btnMenu.setImageResource(R.drawable._new_topbar_songs_selector);
		btnMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getSlidingMenu().showSecondaryMenu();
			}
		});
		// Seeds the time bar's secondary progress with the download percent before the first
		// refresh.
		if (playerService != null) {
			this.seekBarTime.setSecondaryProgress(playerService.getSongDownloadPercent());
		}
		initializeList();
	}
	
	private void showLyricsDialog(String text, final String title, final String artist) {
		AlertDialog.Builder alert = new AlertDialog.Builder(PlayerActivity.this);
		ScrollView scrollView = new ScrollView(this);
		TextView textMessage = new TextView(this);
		// Converts 15 dp to pixels with rounding. At density 2.0 that is (int)(30 + 0.5) = 30 px
		// on the left, right and bottom, and 30 / 3 = 10 px at the top.
		int paddingValueInPX	= (int)(15 * getResources().getDisplayMetrics().density + 0.5);
		int paddingValue3		= paddingValueInPX / 3;
		textMessage.setPadding(paddingValueInPX, paddingValue3, paddingValueInPX, paddingValueInPX);
		textMessage.setText(text);
		scrollView.addView(textMessage);
		alert.setView(scrollView);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {	      	
	      	}
	    });
		// Builds the query "artist title lyrics" and hands a web-search intent to
		// Utils.sendIntentToBrowser.
		alert.setNeutralButton(TTApplication.R().getString(R.string.j__android__PlayerActivity__search_in_google), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String search = new StringBuilder(artist).append(" ").append(title).append(" lyrics").toString();
				Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
				intent.putExtra(SearchManager.QUERY, search);
				Utils.sendIntentToBrowser(PlayerActivity.this, intent);
	      	}
	    });
		
		try {
			// The lyrics reply can come back after the activity has closed, and showing a dialog
			// then throws; the error is reported and printed instead of crashing.
			alert.show();
		} catch (Exception e) {
			Utils.reportError(e, false);
			e.printStackTrace();
		}
	}
	
	private void showPlayerMenu() {
		if (isPlayerMenuVisible == false) {
			isPlayerMenuVisible = true;
			LinearLayout menuContainer = (LinearLayout) findViewById(R.id.menuContainer);
			menuContainer.setVisibility(View.VISIBLE);
			menuContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left_short_20p));
		}
	}
	
	/**
	 * The flag check makes repeated calls no-ops, so onResume, refreshSongData,
	 * setPanelsVisibility and the menu items call this freely.
	 */
	private void hidePlayerMenu() {
		if (isPlayerMenuVisible) {
			isPlayerMenuVisible = false;
			LinearLayout menuContainer = (LinearLayout) findViewById(R.id.menuContainer);
			menuContainer.setVisibility(View.GONE);
			menuContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right_short_20p));
		}
	}
	
	// gesture help
	private void showGesturesHelp() {
		// инициализируем вью
		ViewStub pannelRightViewStub = (ViewStub) findViewById(R.id.viewStubGestures);
		// Inflating the stub replaces it with the gestures layout, so the stub id resolves only
		// once. This may run at most once per layout, which maybeShowSomeStuff ensures by clearing
		// shouldShowGestures first.
		pannelRightViewStub.setVisibility(View.VISIBLE);
		View inflated = findViewById(R.id.gestures);
		inflated.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_long));
		
		// обработчики
		final TextView btnOk = (TextView)inflated.findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideGesturesHelp();
			}
		});
	}

	private void hideGesturesHelp() {
		View gestures = findViewById(R.id.gestures);
		gestures.setVisibility(View.GONE);
		gestures.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out_long));
	}
	
	
	// помощь для тряски		
	
	private void maybeShowSomeStuff() {
		// Thresholds on the running count: the shake toast needs more than two next-track actions
		// (the third), and the gestures help needs more than zero (the first). Each service flag
		// is cleared before its countdown starts, so each hint starts only once.
		songsChanged++;
		if (playerService != null) {
			if ((playerService.shouldShowShakeDialog == true) && (songsChanged > 2)) {
				playerService.shouldShowShakeDialog = false;
				startShakeToastCountdown();
			}
			if (playerService.shouldShowGestures && songsChanged > 0) {
				playerService.shouldShowGestures = false;
				startGesturesHelpCountdown();
			}
		}
	}
	
	private void startShakeToastCountdown() {
		new ConcurrentAsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// запоминаем, что диалог уже был показан
					SharedPreferences mPrefs = getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, 0);
					SharedPreferences.Editor ed = mPrefs.edit();
					ed.putBoolean(Constants.APP_SHOULD_SHOW_SHAKE_TOAST, false);
					ed.commit();

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Utils.reportError(e, false);
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// The activity can go away during the one-second wait; isActivityAvailable
					// guards the toast.
					if (PlayerActivity.this.isActivityAvailable) {
						String text = TTApplication.R().getString(R.string.j__dialog__alert_shake_it_baby);
						showToastLightLong(text);
					}
				}
			}
		.run();
	}
	
	private void startGesturesHelpCountdown() {
		new ConcurrentAsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// запоминаем, что диалог уже был показан
					SharedPreferences mPrefs = getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, 0);
					SharedPreferences.Editor ed = mPrefs.edit();
					ed.putBoolean(Constants.APP_SHOULD_SHOW_GESTURES_HELP, false);
					ed.commit();

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Utils.reportError(e, false);
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Skipped when the activity became unavailable during the wait, so the stub is
					// never inflated on a dead screen.
					if (PlayerActivity.this.isActivityAvailable) {
						showGesturesHelp();
					}
				}
			}
		.run();
		
	}
	
	
	// анимация обложки перехода к предыдущей и следующей песне
	
	private void showPopupPrevious() {
		// Shows the previous-track arrow for POPUP_SHOW_TIME: onPreExecute fades it in,
		// doInBackground only sleeps, and onPostExecute hides it again.
		final ImageView popupPrevious = (ImageView) findViewById(R.id.popupPrevious);
		
		new ConcurrentAsyncTask<Void, Void, Void>() {
			
				@Override
				protected void onPreExecute() {
					popupPrevious.setVisibility(View.VISIBLE);
					popupPrevious.startAnimation(AnimationUtils.loadAnimation(PlayerActivity.this, R.anim.fade_in_short));
				}

				@Override
				protected Void doInBackground(Void... params) {
					try {
						Thread.sleep(POPUP_SHOW_TIME);
					} catch (InterruptedException e) {
						Utils.reportError(e, false);
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					popupPrevious.setVisibility(View.GONE);
					popupPrevious.startAnimation(AnimationUtils.loadAnimation(PlayerActivity.this, R.anim.fade_out_short));
				}
			}
		.run();
		
	}
	
	private void showPopupNext() {
		// Same timing as showPopupPrevious, but with the next-track arrow.
		final ImageView popupNext = (ImageView) findViewById(R.id.popupNext);
		
		new ConcurrentAsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
					popupNext.setVisibility(View.VISIBLE);
					popupNext.startAnimation(AnimationUtils.loadAnimation(PlayerActivity.this, R.anim.fade_in_short));
				}

				@Override
				protected Void doInBackground(Void... params) {
					try {
						Thread.sleep(POPUP_SHOW_TIME);
					} catch (InterruptedException e) {
						Utils.reportError(e, false);
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					popupNext.setVisibility(View.GONE);
					popupNext.startAnimation(AnimationUtils.loadAnimation(PlayerActivity.this, R.anim.fade_out_short));
				}

			}
			.run();
		
	}
	
	private void showPopupPlay() {
		final ImageView popupPlay = (ImageView) findViewById(R.id.popupPlay);
		
		new ConcurrentAsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
					if (playerService != null) {
						// The icon follows lastPlayerState, which the double-tap handler updates
						// just before calling this; any other state keeps the previous icon.
						if (lastPlayerState == PlayerStates.PLAYING) {
							popupPlay.setImageResource(R.drawable._new_player_popup_play);
						} else if (lastPlayerState == PlayerStates.PAUSED) {
							popupPlay.setImageResource(R.drawable._new_player_popup_pause);
						}
					}
					popupPlay.setVisibility(View.VISIBLE);
					popupPlay.startAnimation(AnimationUtils.loadAnimation(PlayerActivity.this, R.anim.fade_in_short));
				}

				@Override
				protected Void doInBackground(Void... params) {
					try {
						Thread.sleep(POPUP_SHOW_TIME);
					} catch (InterruptedException e) {
						Utils.reportError(e, false);
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					popupPlay.setVisibility(View.GONE);
					popupPlay.startAnimation(AnimationUtils.loadAnimation(PlayerActivity.this, R.anim.fade_out_short));
				}
			}
			.run();
		
	}


	/**
	 * Создание списка песен плейлиста (secondary menu)
	 */
	private void initializeList() {
		// Wraps the service's song list in a new adapter; runs on create and again whenever the
		// service reports a new list.
		if ((this.list != null) && (this.playerService != null)) {
			this.adapter = new PlayerArrayAdapter(this, this.playerService.getSongs());
			this.list.setAdapter(this.adapter);
		}
	}

	/**
	 * Shows or hides the top and bottom panels together. Slide animations run only when animate is
	 * set, and only an animated hide also closes the player menu.
	 */
	private void setPanelsVisibility(boolean visibility, boolean animate) {
		RelativeLayout topPanel = (RelativeLayout) findViewById(R.id.topPanel);
		RelativeLayout bottomPanel = (RelativeLayout) findViewById(R.id.bottomPanel);

		if (visibility == true) {
			topPanel.setVisibility(View.VISIBLE);
			bottomPanel.setVisibility(View.VISIBLE);
			
			if (animate) {
				topPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_down_short_half));
				bottomPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_up_short_half));
			}
			
		} else {
			topPanel.setVisibility(View.GONE);
			bottomPanel.setVisibility(View.GONE);
			
			if (animate) {
				topPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_up_short_half));
				bottomPanel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_down_short_half));
				
				hidePlayerMenu();
			}
		}
	}

	/**
	 * After the service moves a track, the current index is read again from the service, so the
	 * adapter's highlight and the position label match the new order.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (PlayerActivity.this.playerService != null) {
				PlayerActivity.this.playerService.requestDragAndDrop(from, to);
				PlayerActivity.this.adapter.setCurIdx(PlayerActivity.this.playerService.getCurSongIdx());
				PlayerActivity.this.adapter.notifyDataSetChanged();
				PlayerActivity.this.updateTextSongPosition();
			}
		}
	};

	/**
	 * After the service removes a track, the current index is read again, so the highlight and the
	 * "n / total" label reflect the shorter queue.
	 */
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			if (PlayerActivity.this.playerService != null) {
				PlayerActivity.this.playerService.requestRemoveTrack(which);
				PlayerActivity.this.adapter.setCurIdx(PlayerActivity.this.playerService.getCurSongIdx());
				PlayerActivity.this.adapter.notifyDataSetChanged();
				PlayerActivity.this.updateTextSongPosition();
			}
		}
	};

	/**
	 * The adapter is built from the service's song list, so the row position is passed straight to
	 * requestShiftToPosition.
	 */
	AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
			if (playerService != null) {
				playerService.requestShiftToPosition(position);
			}
		}
	};

	/**
	 * Scrolls the queue list to the playing song when the menu opens, and closes the player menu.
	 */
	SlidingMenu.OnOpenListener onOpenListener = new SlidingMenu.OnOpenListener() {
		@Override
		public void onOpen() {
			if (playerService != null) {
				list.setSelection(playerService.getCurSongIdx());
			}
			hidePlayerMenu();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Volume keys change the music stream, show the system volume UI and then resync the
		// volume bar. The menu key opens the queue and runs the open listener directly. Back only
		// closes an open player menu; otherwise it falls through to default, and the superclass
		// handles it.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				this.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				this.seekBarVolume.setProgress(this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				break;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				this.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				this.seekBarVolume.setProgress(this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				break;
			case KeyEvent.KEYCODE_MENU:
				getSlidingMenu().showSecondaryMenu();
				onOpenListener.onOpen();
				break;
			case KeyEvent.KEYCODE_BACK:
				if (isPlayerMenuVisible) {
					hidePlayerMenu();
					break;
				}
			default:
				return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	// обновление экрана: вызывается по сообщению от PlayerService
	
	int lastSeconds = -1;
	/**
	 * The last* fields cache what was last drawn. Their starting values of -1 and null make the
	 * first refreshScreen draw the time text, the percent, the play icon and the repeat icon
	 * unconditionally.
	 */
	int lastPercent = -1;
	PlayerStates lastPlayerState = null;
	RepeatType lastRepeatType = null;
	/**
	 * Starts false, so the shuffle icon is set only once shuffle differs from false; until then
	 * the layout's icon stays.
	 */
	boolean lastIsShuffle = false;
	/**
	 * Current song as read by the last refreshScreen; refreshButtonsState and the offline handler
	 * read this copy.
	 */
	private TTSong song;

	/**
	 * Обновление данных и состояния экрана
	 */
	protected void refreshScreen() {
		// The flag is cleared before rebuilding, so one new-list report rebuilds the adapter once.
		if ((this.playerService != null) && (this.playerService.getIsNewSongList() == true)) {
			this.playerService.setIsNewSongList(false);

			initializeList(); // "промежуточный список" - secondary menu
		}

		// duration stays -1 without a song, which blanks the time text; timeToString treats both
		// duration and position as seconds.
		int duration = -1;
		int seconds = 0;
		
		this.song = this.playerService.getCurSong();

		if (this.song != null) {
			duration = this.song.duration;
			seconds = this.playerService.getSongPosition();
		}

		if (this.lastSeconds != seconds) { // если изменилось время
			this.lastSeconds = seconds;
			
			// The text is blank when the position equals the duration or either value is -1; for
			// example, 75 of 200 shows "1:15 / 3:20".
			if (seconds != duration && seconds != -1 && duration != -1) {
				this.textTime.setText(timeToString(seconds) + " / " + timeToString(duration));
			} else {
				this.textTime.setText("");
			}
		}

		// Integer percent: 90 of 240 gives 9000 / 240 = 37. A zero duration yields 0 instead of
		// dividing by zero, and with no song 0 * 100 / -1 is also 0.
		final int percent = (duration != 0) ? (seconds * 100 / duration) : 0; // процент воспроизведения

		if (percent != this.lastPercent) {
			this.lastPercent = percent;
			if (!isSeeking) {
				this.seekBarTime.setProgress(percent);
			}
		}

		// Обновляем данные о песне (название, исполнитель). Если мы не проигрываем, эти данные остаются на экране.
		refreshSongData(this.song);
		
		// обновление изображения обложки песен
		if (!this.isSongImageWasSet) {
			// Runs after refreshSongData because that call clears isSongImageWasSet on a song
			// change, so the new cover loads in the same refresh.
			refreshSongImage(this.song);
		}

		if (this.lastPlayerState != this.playerService.getPlayerState()) { // если изменилось состояние плэера воспроизведение/пауза
			this.lastPlayerState = this.playerService.getPlayerState();
			if (this.lastPlayerState == PlayerStates.PLAYING) {
				this.btnPlay.setImageResource(R.drawable._new_player_pause_selector);
			} else {
				this.btnPlay.setImageResource(R.drawable._new_player_play_selector);
			}
		}

		// обновляет состояние кнопок, общее для загруженной и незагруженной музыки
		refreshButtonsState();

		// задаем процент скачивания дорожки, включенной в данный момент
		this.seekBarTime.setSecondaryProgress(playerService.getSongDownloadPercent());
	}

	/**
	 * Formats seconds as minutes and zero-padded seconds: 125 gives "2:05" and 59 gives "0:59".
	 * Hours are not split out, so 3725 gives "62:05".
	 */
	private String timeToString(int time) {
		int min = time / 60;
		int sec = time % 60;
		return new StringBuilder().append(min).append(":").append((sec < 10) ? "0" : "").append(sec).toString();
	}

	/**
	 * Detaches the screen from the service: playback controls go back to notifications, and no
	 * further redraw messages reach this activity while it is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (this.playerService != null) {
			this.playerService.setNotificationsPlaybackEnabled(true);
			this.playerService.setStateChangeHandler(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forces a cover reload on every resume; the blank drawable keeps a stale cover from
		// showing until refreshSongImage runs.
		this.isSongImageWasSet = false;
		this.imgCover.setImageDrawable(null);

		if (playerService != null) {
			playerService.setNotificationsPlaybackEnabled(false);
			
			// The handler is installed before the immediate refreshScreen, so a state change
			// between the two still triggers a redraw.
			playerService.setStateChangeHandler(
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// 0 - изменилось состояние плеера
						if (msg.what == 0) {
							refreshScreen();
						}
					}
				}
			);
			refreshScreen();
		}
		
		// The player menu always starts closed when the user returns to the screen.
		hidePlayerMenu();
	}
	
	@Override
	public void onStop() {
	    // Ends the Google Analytics EasyTracker screen session, paired with activityStart in
	    // onStart.
	    EasyTracker.getInstance(this).activityStop(this);
	    super.onStop();
	}
	@Override
	public void onStart() {
	    EasyTracker.getInstance(this).activityStart(this);
	    super.onStart();
	}

	/**
	 * Does work only when the song id differs from currentSongId, including a change to or from no
	 * song. When both are null, or the id is unchanged, title, artist and buttons stay as they
	 * are.
	 */
	private void refreshSongData(TTSong song) {		
		// Если мы не проигрываем, оставляем то, что есть.
		if (this.currentSongId != null || song != null) {
			if (this.currentSongId == null || song == null || this.currentSongId.equals(song.id) == false) {

				hidePlayerMenu();

				if (this.list != null) {
					if (this.adapter != null) {
						this.adapter.setCurIdx(this.playerService.getCurSongIdx());
						this.adapter.notifyDataSetChanged();
					}
				}

				// сбрасываем состояние скачивания для текущего трека
				this.isSongImageWasSet = false;
				// Clearing these flags makes refreshScreen reload the cover and makes
				// refreshButtonsState re-check offline storage for the new song.
				this.isDownloadButtonStateHighlighted = false;
				if (song instanceof TTExternalSong) {
					this.imgOffline.setImageResource(R.drawable._new_player_offline_selector);	
				} else {
					this.imgOffline.setImageResource(R.drawable._new_player_offline_selector);	
				}
				// Undoes the locks that the offline and share handlers set while a previous song's
				// download or share was running.
				this.btnOffline.setClickable(true);

				this.btnShare.setClickable(true);
				this.progressShare.setVisibility(View.GONE);

				// Updated before any cover request for the new song, so late callbacks for the
				// previous album fail the id check and are ignored.
				this.currentSongId = (song == null) ? null : song.id;
				this.currentSongAlbumId = (song == null) ? null : song.album_id;

				// обновляем TextView для текущей песни
				updateTextSongPosition();

				if (song != null && FavoriteUtils.getSharedInstance().getIsFavorite(song.id)) {
					imgFavorite.setImageResource(R.drawable._new_player_favorite_selected_selector);
				} else {
					imgFavorite.setImageResource(R.drawable._new_player_favorite_selector);
				}
				
				if (song == null) {
					this.itemTitle.setText("");
					this.itemArtist.setText("");
				} else {
					this.itemTitle.setText(song.title);
					this.itemArtist.setText(song.artist);
					// The selected state is what lets a TextView with marquee ellipsizing scroll
					// long titles.
					this.itemTitle.setSelected(true);
					this.itemArtist.setSelected(true);
				}
			}
		}
	}

	/**
	 * Установка значения TextView номера проигрываемой песни (textSongNumber)
	 */
	private void updateTextSongPosition() {
		// Shown one-based: service index 2 of 10 songs reads "3 / 10".
		int curSongIdx = this.playerService.getCurSongIdx() + 1;
		int songsCount = this.playerService.getSongsCount();
		if (curSongIdx != -1 && songsCount != -1) {
			this.textSongNumber.setText(curSongIdx + " / " + songsCount);
		} else {
			this.textSongNumber.setText("");
		}
	}
	
	
	/**
	 * Задание изображения обложки песен
	 */
	private void refreshSongImage(TTSong song) {
		// Chooses the cover source by song type. Local songs go to TTCoverart with an empty URL,
		// and external songs use their own cover URL. Other songs without cover_art_url ask
		// LastFmUtils, and the rest pick the big or small URL. Each call returns a cached bitmap
		// or null; on null the image is cleared and the backing stays until a handler delivers the
		// bitmap.
		if (this.imgCover != null) {

			// Set before loading, so refreshScreen does not request this song's cover again on
			// later passes.
			this.isSongImageWasSet = true;
			this.imgCoverBacking.setVisibility(View.VISIBLE);
			
			// для локальных песен отключаем "Поделиться", "Добавить" и "Кешировать"
			if (song instanceof TTLocalSong) {
				// Local songs get share, add and download disabled. For other songs
				// refreshButtonsState can still disable share and add when no network is
				// available.
				setShareButtonState(false);
				setAddButtonState(false);
				setOfflineButtonState(false);
			} else {
				setShareButtonState(true);
				setAddButtonState(true);
				setOfflineButtonState(true);
			}
			
			// Ends any spinner left by the offline handler for the previous song.
			this.progressOffline.setVisibility(View.GONE);

			if (song == null) {
				this.imgCover.setImageDrawable(null);
			} else {
				if (song instanceof TTLocalSong) {
					Bitmap cachedBitmap = TTCoverart.getSharedInstance().getCover(
							song.album_id,
							song.album,
							song.artist,
							"",
							new Handler() {
								@Override
								public void handleMessage(Message msg) {
									BitmapWithId data = (BitmapWithId) msg.obj;
									// The callback can come after the song changed, so the album
									// id must still match currentSongAlbumId; a null bitmap leaves
									// the backing showing.
									if (data.id.equals(currentSongAlbumId)) {
										if (data.bitmap != null) {
											BitmapDrawable drawable = new BitmapDrawable(TTApplication.R(), data.bitmap);
											imgCover.setImageDrawable(drawable);
											imgCoverBacking.setVisibility(View.GONE);
										}
									}
								}
							},
							TTCoverart.COVER_LOCAL_NO_BACKING,
							false);
					if (cachedBitmap != null) {
						this.imgCover.setImageDrawable(new BitmapDrawable(TTApplication.R(), cachedBitmap));
						this.imgCoverBacking.setVisibility(View.GONE);
					} else {
						this.imgCover.setImageDrawable(null);
					}
				} else {
					// True when isNeedDownloadCover(true) holds or isNeedDownloadCover(false) does
					// not; it selects big_cover_art_url below and is passed to the loaders.
					boolean isBigCover = (PlayerService.isNeedDownloadCover(true) || !PlayerService.isNeedDownloadCover(false));
					if (song instanceof TTExternalSong) {
						String coverArtUrl = song.getCoverArtUrl();
						Bitmap cachedBitmap = TTCoverart.getSharedInstance().getCover(
								song.album_id,
								song.album,
								song.artist,
								coverArtUrl,
								getCoverLoadedHendler(),
								TTCoverart.COVER_NO_BACKING,
								isBigCover
						);
						if (cachedBitmap != null) {
							this.imgCover.setImageDrawable(new BitmapDrawable(TTApplication.R(), cachedBitmap));
							this.imgCoverBacking.setVisibility(View.GONE);
						} else {
							this.imgCover.setImageDrawable(null);
						}
					} else {
						// если у песни нет обложки, загружаем её с lastFm
						if (song.cover_art_url == null) {
							Bitmap cachedBitmap = LastFmUtils.getCover(
									song.artist,
									song.album,
									song.album_id,
									getCoverLoadedHendler(),
									isBigCover
							);
							if (cachedBitmap != null) {
								this.imgCover.setImageDrawable(new BitmapDrawable(TTApplication.R(), cachedBitmap));
								this.imgCoverBacking.setVisibility(View.GONE);
							} else {
								this.imgCover.setImageDrawable(null);
							}
						} else {
							String coverArtUrl = (isBigCover) ? song.big_cover_art_url : song.cover_art_url;
							Bitmap cachedBitmap = TTCoverart.getSharedInstance().getCover(
									song.album_id,
									song.album,
									song.artist,
									coverArtUrl,
									getCoverLoadedHendler(),
									TTCoverart.COVER_NO_BACKING,
									isBigCover
							);
							if (cachedBitmap != null) {
								this.imgCover.setImageDrawable(new BitmapDrawable(TTApplication.R(), cachedBitmap));
								this.imgCoverBacking.setVisibility(View.GONE);
							} else {
								this.imgCover.setImageDrawable(null);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds a fresh handler per request, with the same album-id check as the local-cover handler
	 * in refreshSongImage.
	 */
	private Handler getCoverLoadedHendler() {
		return new Handler() {
				@Override
				public void handleMessage(Message msg) {
					BitmapWithId data = (BitmapWithId) msg.obj;
					if (data.id.equals(currentSongAlbumId)) {
						if (data.bitmap != null) {
							BitmapDrawable drawable = new BitmapDrawable(TTApplication.R(), data.bitmap);
							imgCover.setImageDrawable(drawable);
							imgCoverBacking.setVisibility(View.GONE);
						}
					}
				}
			};
	}
	
	/**
	 * Задает/отменяет состояние кнопки "<<"
	 */
	private void setPrevButtonState(boolean isEnabled) {
		// Disabling makes the button unclickable and tints it with colorFilter; enabling clears
		// the tint.
		this.btnPrevious.setClickable(isEnabled);
		if (isEnabled) {
			this.btnPrevious.setColorFilter(null);
		} else {
			this.btnPrevious.setColorFilter(colorFilter);
		}
	}
	
	/** Задает/отменяет состояние кнопки ">>" */
	private void setNextButtonState(boolean isEnabled) {
		this.btnNext.setClickable(isEnabled);
		if (isEnabled) {
			this.btnNext.setColorFilter(null);
		} else {
			this.btnNext.setColorFilter(colorFilter);
		}
	}
	
	/** Задает/отменяет состояние кнопки ">" */
	private void setPlayButtonState(boolean isEnabled) {
		this.btnPlay.setClickable(isEnabled);
		if (isEnabled) {
			this.btnPlay.setColorFilter(null);
		} else {
			this.btnPlay.setColorFilter(colorFilter);
		}
	}
	
	/** Задает/отменяет состояние кнопки "Download" */
	private void setOfflineButtonState(boolean isEnabled) {
		// Same pattern as setPrevButtonState, but clicks are blocked on the btnOffline container
		// while the tint goes on its imgOffline icon.
		this.btnOffline.setClickable(isEnabled);
		if (isEnabled) {
			this.imgOffline.setColorFilter(null);
		} else {
			this.imgOffline.setColorFilter(colorFilter);
		}
	}
	
	/** Задает/отменяет состояние кнопки "Share" */
	private void setShareButtonState(boolean isEnabled) {
		// Clicks are blocked on the btnShare container while the tint goes on imgShare.
		this.btnShare.setClickable(isEnabled);
		if (isEnabled) {
			this.imgShare.setColorFilter(null);
		} else {
			this.imgShare.setColorFilter(colorFilter);
		}
	}
	
	/** Задает/отменяет состояние кнопки "Add" */
	private void setAddButtonState(boolean isEnabled) {
		// Clicks are blocked on the btnAdd container while the tint goes on imgAdd.
		this.btnAdd.setClickable(isEnabled);
		if (isEnabled) {
			this.imgAdd.setColorFilter(null);
		} else {
			this.imgAdd.setColorFilter(colorFilter);
		}
	}
	

	/**
	 * Устанавливает текст, изображения и видимость соответствующим кнопкам
	 */
	private void refreshButtonsState() {
		
		// Without a service only the transport buttons are disabled; the other buttons keep their
		// state.
		if (this.playerService == null) {
			setPrevButtonState(false);
			setNextButtonState(false);
			setPlayButtonState(false);
		} else {
			
			TTOfflineStorage offlineStorage = TTOfflineStorage.getSharedInstance();
			
			// отрисовываем кнопку скачивания для текущего трека, если она еще не была отрисована (состояние кнопки известно) 
			if (!this.isDownloadButtonStateHighlighted && song != null && offlineStorage.getIsOffline(song.id)) {
				// Highlights once per song when storage reports it offline, clearing the spinner
				// and lock left by the offline handler; the flag stops later refreshes from
				// redoing this.
				this.imgOffline.setImageResource(R.drawable._new_player_offline_selected_selector);
				this.progressOffline.setVisibility(View.GONE);
				this.btnOffline.setClickable(true);

				this.isDownloadButtonStateHighlighted = true;
			}
			
			// Local songs are skipped and keep the disabled state from refreshSongImage. Without
			// network, share and add are disabled, and download stays usable only for songs
			// already stored offline, where a tap removes them.
			if (song != null && !(song instanceof TTLocalSong)) {
				if (offlineStorage.isNetworkAvailable() == false) {
					setShareButtonState(false);
					setAddButtonState(false);
					if (offlineStorage.getIsOffline(song.id) == false) {
						setOfflineButtonState(false);
					} else {
						setOfflineButtonState(true);
					}
				} else {
					setShareButtonState(true);
					setAddButtonState(true);
					setOfflineButtonState(true);
				}
			}

			// состояние повтора
			if (this.lastRepeatType != this.playerService.getRepeatType()) { // если включился каккой-либо режим повтора
				// Repeat and shuffle icons are set only when the mode differs from the cached one,
				// so most refreshes change nothing here.
				this.lastRepeatType = this.playerService.getRepeatType();
				if (this.lastRepeatType == RepeatType.NoRepeat) {
					this.imgRepeat.setImageResource(R.drawable._new_player_repeat_selector);
				} else if (this.lastRepeatType == RepeatType.RepeatPlaylist) {
					this.imgRepeat.setImageResource(R.drawable._new_player_repeat_all_selector);
				} else if (this.lastRepeatType == RepeatType.RepeatSong) {
					this.imgRepeat.setImageResource(R.drawable._new_player_repeat1_selector);
				}
			}

			// состояние перемешивания
			if (this.lastIsShuffle != this.playerService.getIsShuffle()) { // если включился каккой-либо режим перемешивания
				this.lastIsShuffle = this.playerService.getIsShuffle();
				if (this.lastIsShuffle == true) {
					this.imgShuffle.setImageResource(R.drawable._new_player_shuffle_selected_selector);
				} else {
					this.imgShuffle.setImageResource(R.drawable._new_player_shuffle_selector);
				}
			}
		}
	}
}
