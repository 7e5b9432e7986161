/*
 * Base activity for the app's screens: it builds the sliding main menu, the offline/online bar,
 * the error-songs button, the mini-player and an overlay menu fragment, and links them to the
 * shared PlayerService. onCreate builds the menu views, refreshes them, then either starts the
 * service or asks it to sync, first running a pending delete-all if a stored flag requests it.
 * onResume registers a listener through which the service pushes play-state and cover updates,
 * which are moved onto the UI thread. isActivityAvailable and isMenuFragmentShown are shared state
 * that the dialog code, the lifecycle callbacks and the key handling all read.
 */
package ru.draralix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.dao.Dao;
import com.slidingmenu.lib.SlidingFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

import ru.draralix.api.AlbumUtils;
import ru.draralix.api.ArtistUtils;
import ru.draralix.api.FavoriteUtils;
import ru.draralix.api.GenreUtils;
import ru.draralix.api.PlaylistUtils;
import ru.draralix.api.SongsUtils;
import ru.draralix.api.SourceUtils;
import ru.draralix.common.BitmapWithId;
import ru.draralix.common.ConcurrentAsyncTask;
import ru.draralix.common.Constants;
import ru.draralix.common.GoogleAnalyticsUtils;
import ru.draralix.common.TTCoverart;
import ru.draralix.common.TTDatabaseHelper;
import ru.draralix.common.TTOfflineStorage;
import ru.draralix.common.Utils;
import ru.draralix.entities.TTExternalSong;
import ru.draralix.entities.TTLocalSong;
import ru.draralix.entities.TTPlaylist;
import ru.draralix.entities.TTSong;

/**
 * Screens extend this class and supply the top-bar views through initializeMainViews; the empty
 * public and protected methods are hooks they can override.
 */
public class TTActivity extends SlidingFragmentActivity {

	protected LinearLayout miniPlayer;
	protected ImageView play;
	/**
	 * Album id whose cover is on screen now; UpdatePlayerCover reloads the image only when the
	 * current song's album id differs from it.
	 */
	private String lastAlbumId;
	protected ImageView cover;
	protected ImageView btnMenu;
	protected RelativeLayout btnErrors;
	protected ImageView btnDelete;
	protected ViewFlipper flipperTopbar;
	protected LinearLayout itemsMenu;
	protected RelativeLayout btnCover;
	
	/**
	 * True while the overlay menu fragment is attached; it is saved across recreation and checked
	 * by back-key, sliding-menu and resume handling.
	 */
	protected boolean isMenuFragmentShown = false;
	/**
	 * One Toast instance, created lazily and reused by every showSingleToast call.
	 */
	private Toast mToast;
	
	/**
	 * True between onResume and onPause; the add-to-playlist dialog is shown only while it is
	 * true, so a result that arrives after the screen paused is dropped.
	 */
	protected boolean isActivityAvailable = false;
	
	protected RelativeLayout offlineBar;
	
	/**
	 * Offline-bar click action used when a network is available or when offline mode was chosen by
	 * hand: it logs the press and flips manual offline mode.
	 */
	private View.OnClickListener offlineBarOnClickListenerManual = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			GoogleAnalyticsUtils.sendEvent(TTActivity.this, "ui_action", "button_press", "mainmenu_offline_bar", 1);
			FlurryAgent.logEvent(getString(R.string.flurry_slide_online_mode));
			toggleOfflineMode();
		}
	};
	
	/**
	 * Offline-bar click action used when there is no network and manual offline is off: it only
	 * explains that there is no connection, because there is nothing to toggle.
	 */
	private View.OnClickListener offlineBarOnClickListenerNoConnection = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showAlertNoConnection();		
		}
	};
	
	/**
	 * Empty hook called after toggleOfflineMode has saved the new mode and refreshed the views.
	 */
	protected void onToggleOfflineMode() { 		
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		// Preferences are read here only for the delete-all flag, and that read happens only on
		// the branch where the service already exists.
		SharedPreferences mPrefs = getSharedPreferences(
				Constants.SHARED_PREFERENCES_NAME, 0);
		
		// initializeViews must run before refreshViews, because refreshViews uses the sliding menu
		// and the offlineBar field that initializeViews sets up.
		initializeViews();
				
		refreshViews();

		PlayerService playerService = PlayerService.getSharedService();		
		// With no running service, this call only starts it; no sync is requested on this path.
		if (playerService == null) {
			Intent mIntent = new Intent(this, PlayerService.class);
			startService(mIntent);
		} else {
			// Sync callbacks can arrive off the UI thread, so each one is posted through
			// runOnUiThread before it reaches the overridable hooks.
			PlayerService.SyncUpdateListener syncUpdateListener = new PlayerService.SyncUpdateListener() {
				
				@Override
				public void onSyncStopped() {
					
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							AtSyncStopped();							
						}
					});
				}
				
				@Override
				public void onSyncStarted() {
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							AtSyncStarted();				
						}
					});
				}
				
				@Override
				public void onSyncFinished() {
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							AfterSyncUpdated();							
						}
					});					
				}
			};
			
			boolean appShouldDeleteAllFiles = mPrefs.getBoolean(Constants.APP_SHOULD_DELETE_ALL_FILES, false);
			// The flag is cleared only in the completion callback, so a deletion that never
			// completes is requested again on the next launch, and sync starts only after deletion
			// has finished.
			if (appShouldDeleteAllFiles) {				
				final SharedPreferences.Editor ed = mPrefs.edit();
				
				playerService.requestDeleteAllFiles(new PlayerService.DeleteAllFilesListener() {					
					@Override
					public void onDeleteComplete() {
						ed.putBoolean(Constants.APP_SHOULD_DELETE_ALL_FILES, false);
						ed.commit();
						
						playerService.requestSync(syncUpdateListener);						
					}
				});				
			} else {				 
				playerService.requestSync(syncUpdateListener);
			}		
		}
	}

	/**
	 * Hooks run on the UI thread when the service reports that sync finished, stopped or started;
	 * they do nothing here.
	 */
	public void AfterSyncUpdated() {

	}
	
	public void AtSyncStopped() {

	}
	
	public void AtSyncStarted() {

	}

	/**
	 * Sets the pause icon while playing and the play icon while paused; any other state leaves the
	 * icon as it is, and nothing happens when the view or the service is missing.
	 */
	public void UpdatePlayerState() {
		if (play != null) {
			PlayerService playerService = PlayerService.getSharedService();
			if (playerService != null) {
				switch (playerService.getPlayerState()) {
				case PLAYING:
					if (play != null) {
						play.setImageResource(R.drawable._new_topbar_pause_selector);
					}					
					break;
				case PAUSED:
					if (play != null) {
						play.setImageResource(R.drawable._new_topbar_play_selector);						
					}
					break;					
				}
			}
		}
	}

	@Override
	protected void onPause() {
		// Cleared before the superclass call so that async work finishing during pause sees the
		// screen as unavailable.
		isActivityAvailable = false;
		super.onPause();
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		if (isMenuFragmentShown) {
			dismissMenuFragment();
		}
	}

	@Override
	protected void onResume() {
		// Marked available and refreshed before the listener is registered, so the first pushed
		// update finds current views.
		isActivityAvailable = true;
		refreshViews();
		
		// The player screen is excluded because it does not use the mini-player controls this
		// listener drives.
		if (!(this instanceof PlayerActivity)) {
			PlayerService playerService = PlayerService.getSharedService();
			if (playerService != null) {
				playerService.setPlayerUpdateListener(new PlayerService.PlayerUpdateListener() {
					
					@Override
					public void onRequestUpdateState() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UpdatePlayerState();
							}
						});
					}
					
					@Override
					public void onRequestUpdateCover() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UpdatePlayerCover();
							}
						});
					}
				});
			}
		}
		
		super.onResume();
	}
	
	/**
	 * Shows or hides the mini-player, then sets the small cover for the current song, using the
	 * placeholder first and a bitmap once one is available.
	 */
	public void UpdatePlayerCover() {

		showMiniPlayerIfNeed();
		
		if (cover != null) {

			TTSong song = PlayerService.getSharedService().getCurSong();
			String albumId = null;
			
			if (song != null) {
				albumId= song.album_id;
			}

			//Следим за тем, чтобы обложка не обновлялась, если пришел запрос на обновление без смены обложки
			if (lastAlbumId == null || !lastAlbumId.equals(albumId)) {
				lastAlbumId = albumId;
				
				// With no current song, lastAlbumId has just been set to null, so the next request
				// always reloads.
				if (song == null) {
					cover.setImageResource(R.drawable._new_img_cover_small);
				} else { 
					if (song instanceof TTLocalSong) {
						cover.setImageResource(R.drawable._new_img_cover_small);
						// The cached bitmap, if getCover returns one, is used right away;
						// otherwise the handler receives one later as a BitmapWithId message.
						Bitmap coverBitmap = TTCoverart.getSharedInstance().getCover(
								song.album_id, song.album, song.artist, "", 
								new Handler() {
							@Override
							public void handleMessage(android.os.Message msg)
							{
								BitmapWithId data = (BitmapWithId) msg.obj;
								
								// A late result is used only if its id equals this song's album
								// id, so a cover that arrives after the song has changed is not
								// shown for it.
								if (data.id.equals(song.album_id)) {
									if (data.bitmap != null) {
										cover.setImageBitmap(data.bitmap);
									}
								}
							}

						}, TTCoverart.COVER_LOCAL_NO_BACKING, false);
						
						if (coverBitmap != null) {
							cover.setImageBitmap(coverBitmap);
						}					
					} else {
						cover.setImageResource(R.drawable._new_img_cover_small);
						
						// Only external songs have a remote cover URL; other non-local songs pass
						// an empty string.
						String coverArtURL = "";
						if (song instanceof TTExternalSong) {
							coverArtURL = ((TTExternalSong) song).getCoverArtUrl();
						}
																				
						Bitmap coverBitmap = TTCoverart.getSharedInstance().getCover(
								song.album_id, song.album, song.artist, coverArtURL, new Handler() {
							@Override
							public void handleMessage(android.os.Message msg)
							{
								BitmapWithId data = (BitmapWithId) msg.obj;
								
								if (data.id.equals(song.album_id)) {
									if (data.bitmap != null) {
										cover.setImageBitmap(data.bitmap);
									}
								}
							}

						}, TTCoverart.COVER_NO_BACKING, false);
						
						if (coverBitmap != null) {
							cover.setImageBitmap(coverBitmap);
						}
					}
					
				}
			}
		}
	}

	//Вспомогательная процедура, которая сохраняет одно простое свойство в настройки.
	protected void saveSimplePropertyToSharedPrefs(final String name, final Object value, final int type) {
		new ConcurrentAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				
				SharedPreferences mPrefs = getSharedPreferences(
						Constants.SHARED_PREFERENCES_NAME, 0);
				
				SharedPreferences.Editor ed;			
				ed = mPrefs.edit();
				
				switch (type) {
				case 1:
					ed.putInt(name, (Integer) value);
					break;
				case 2:
					ed.putBoolean(name, (Boolean) value);
					break;
				case 3:
					ed.putString(name, (String) value);
					break;
				}
				ed.commit();		
				return null;
			}

		}.run();
	}
	
	/**
	 * Loads every playlist off the UI thread, then offers a single-choice dialog to add songIds to
	 * the chosen one or to a newly created playlist.
	 */
	public void showAddToPlaylistDialog(final ArrayList<String> songIds) {
		
		FlurryAgent.logEvent(getString(R.string.flurry_add_to_playlist));

		new ConcurrentAsyncTask<Void, Void, Void>() {

			String[] playlistNames;
			List<TTPlaylist> playlists;
		
			@Override
			protected Void doInBackground(Void... params) {		
				try {
					Dao<TTPlaylist, String> playlistDao = getHelper()
							.getPlaylistDao();

					playlists = playlistDao.queryForAll();

					// playlistNames is filled in the same order as playlists, so the dialog's
					// "which" index maps straight back to the matching TTPlaylist.
					playlistNames = new String[playlists.size()];

					int j = 0;

					for (TTPlaylist playlist : playlists) {
						playlistNames[j] = playlist.title;
						j++;
					}

				} catch (Exception e) {
					Utils.reportError(e, false);
					e.printStackTrace();
				}		
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				
				if (playlists == null || playlistNames == null) {
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(TTActivity.this);
				// An empty playlist list changes the title and shows a message in place of
				// choices, leaving only the new-playlist and cancel buttons.
				builder.setTitle(playlists.size()>0 ? R.string.j__dialog__select_playlist : R.string.j__dialog__select_playlist_empty);
				
				// One-element array, so the click listeners can record the choice from inside
				// anonymous classes.
				final TTPlaylist[] chosen = {null};
				
				if (playlists.size() > 0) {
					builder.setSingleChoiceItems(playlistNames,
							-1, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									chosen[0] = playlists.get(which);
								}
							});

					builder.setPositiveButton(TTApplication.R().getString(R.string.j__dialog__add),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									
									// Pressing Add with no choice closes the dialog and adds
									// nothing.
									if (chosen[0] == null)
										return;
									
									hideItemsMenu();	
									PlaylistUtils.getSharedInstance().PlaylistSongsAddMany(chosen[0].id, songIds, null);	
									GoogleAnalyticsUtils.sendEvent(TTActivity.this, "user_action", "action_with_music", 
											"add_to_playlist_tracks", songIds.size());
								}
							});
				} else {
					builder.setMessage(R.string.j__dialog__create_new_playlist_and_add);
				}
				builder.setNeutralButton(getString(R.string.j__dialog__new_playlist),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								menuActionNewPlaylist(new PlaylistCreatedListener() {
									
									@Override
									public void onPlaylistCreated(String playlistId) {
										// The first and last characters of the returned id are
										// dropped before use; an id of length n gives n-2
										// characters, and one shorter than 2 characters makes
										// substring throw.
										final String id = playlistId.substring(1, playlistId.length() - 1);
										
										hideItemsMenu();
										PlaylistUtils.getSharedInstance().PlaylistSongsAddMany(id, songIds, null);	
										GoogleAnalyticsUtils.sendEvent(TTActivity.this, "user_action", "action_with_music", 
												"add_to_playlist_tracks", songIds.size());										
									}
								});	 
							}
						});

				builder.setNegativeButton(TTApplication.R().getString(R.string.j__dialog__cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				AlertDialog alert = builder.create();

				// The dialog is built in any case but shown only while the activity is resumed.
				if (isActivityAvailable)
				{
					alert.show();
				}
			}
			
		}.run();

	}
	
	/**
	 * Empty hook that add-to-playlist calls before adding songs.
	 */
	public void hideItemsMenu() {		
	}
		
	public void showToastLightShort(final String message) {
		showSingleToast(message, Toast.LENGTH_SHORT);
	}
	
	public void showToastLightLong(final String message) {
		showSingleToast(message, Toast.LENGTH_LONG);
	}
	
	/**
	 * Inflates the light toast layout and fills its text. The cast requires the view returned by
	 * inflate to be a TextView. The Toast is created once from the application context and gets
	 * the new view and duration on each call.
	 */
	private void showSingleToast(final CharSequence message, final int duration) {		
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout._new_toast_light, (ViewGroup) findViewById(R.id.toast_layout_root));
		TextView text = (TextView) layout;
		text.setText(message);

		if (mToast == null) {
			mToast = new Toast(getApplicationContext());
		} 
		mToast.setDuration(duration);					
		mToast.setView(layout);
		mToast.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored so that onRestoreInstanceState can bring the flag back and onResumeFragments can
		// then close the menu.
		outState.putBoolean("isMenuFragmentShown", isMenuFragmentShown);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			isMenuFragmentShown = savedInstanceState.getBoolean("isMenuFragmentShown", false);
		}
	}
	
	public boolean getIsActivityAvailable() {
		return isActivityAvailable;
	}

	/**
	 * Syncs menu-driven UI with current state: closes the sliding menu, updates the error-songs
	 * button, rebinds its handlers, refreshes the mini-player and sets the offline bar's light,
	 * text and click action.
	 */
	private void refreshViews() {				
		TTOfflineStorage offlineStorage = TTOfflineStorage.getSharedInstance();			
		SlidingMenu menu = getSlidingMenu();
		if (menu.isMenuShowing()) {
			// false is passed to toggle, so the close on refresh does not use the opening
			// animation.
			menu.toggle(false);
		}

		PlayerService playerService = PlayerService.getSharedService();
		if (btnErrors != null) {
			if (playerService != null) {
				// The button appears only when the service has the error flag set and a positive
				// count; for example, 3 errors give the label text followed by " (3) ". Every
				// other case, including a missing service, hides it.
				if (playerService.isErrorSongsExist) {
					if (playerService.getErrorSongsSize() > 0) {
						btnErrors.setVisibility(View.VISIBLE);
						TextView textError = (TextView) findViewById(R.id.textError);
						textError.setText(TTApplication.R().getString(R.string.ui__common__download_errors) + " (" + playerService.getErrorSongsSize() + ") ");
					} else {
						btnErrors.setVisibility(View.GONE);
					}
				} else {
					btnErrors.setVisibility(View.GONE);
				}
			} else {
				btnErrors.setVisibility(View.GONE);
			}
		}
		
		if (btnDelete != null) {
			btnDelete.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {		
					// Deleting hides the button at once, even if no service exists to clear the
					// list.
					if (btnErrors != null) {
						btnErrors.setVisibility(View.GONE);
					}
					
					PlayerService playerService = PlayerService.getSharedService();
					if (playerService != null) {						
						playerService.cleanErrorSongs();
					}
				}
			});
		}

		if (btnErrors != null) {
			btnErrors.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					PlayerService playerService = PlayerService.getSharedService();
					if (playerService != null) {				
						if (playerService.isErrorSongsExist) {			    		
				    		Intent intent = new Intent(TTActivity.this, ErrorSongListActivity.class);
				    		Bundle mBundle = new Bundle();
				    		intent.putExtras(mBundle);				    		
				    		startActivity(intent);
				    	}
					}
				}
			});
		}

		showMiniPlayerIfNeed();

		if (offlineBar != null) {
			LinearLayout offlineLight = (LinearLayout)findViewById(R.id.offlineLight);
			TextView textOffline = (TextView) findViewById(R.id.textOffline);
			
			// Three states: no network with manual offline off uses the no-connection action and
			// text; no network with manual offline on uses the manual toggle with offline text; an
			// available network uses the online light and text with the manual toggle.
			if (!offlineStorage.isNetworkAvailable()) {
				offlineLight.setBackgroundResource(R.drawable._new_mainmenu_offline_light);
				if (!offlineStorage.isManualOffline()) {					
					offlineBar.setOnClickListener(offlineBarOnClickListenerNoConnection);
					textOffline.setText(TTApplication.R().getString(R.string.j__android__MainMenu__offline_mode_no_connection));
				} else {
					offlineBar.setOnClickListener(offlineBarOnClickListenerManual);
					textOffline.setText(TTApplication.R().getString(R.string.j__android__MainMenu__offline_mode));
				}
			} else {
				offlineLight.setBackgroundResource(R.drawable._new_mainmenu_online_light);
				textOffline.setText(TTApplication.R().getString(R.string.j__android__MainMenu__online_mode));				
				offlineBar.setOnClickListener(offlineBarOnClickListenerManual);														
			}
		}
	}
	
	/**
	 * Opening the sliding menu closes the overlay menu fragment, so both are never open together.
	 */
	SlidingMenu.OnOpenListener onOpenListener = new SlidingMenu.OnOpenListener() {
		@Override
		public void onOpen() {
			if (isMenuFragmentShown) {
				dismissMenuFragment();
			}
		}
	};
	
	/**
	 * Closing the sliding menu hides the soft keyboard that the menu's search field may have
	 * opened.
	 */
	SlidingMenu.OnCloseListener onCloseListener = new SlidingMenu.OnCloseListener() {

		@Override
		public void onClose() {			
			EditText editSearch =  (EditText) findViewById(R.id.editSearch);	
			if (editSearch != null) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editSearch.getApplicationWindowToken(), 0);				
			}	
		}
		
	};
	
	/**
	 * Puts the main menu layout behind the content, configures the sliding menu, and wires the
	 * search field and each menu entry.
	 */
	private void initializeViews() {
		setBehindContentView(R.layout._new_mainmenu);

		SlidingMenu slidingMenu = getSlidingMenu();
		slidingMenu.setBehindOffsetRes(R.dimen.mainmenu_offset);
		slidingMenu.setShadowDrawable(R.drawable._new_mainmenu_shadow);
		slidingMenu.setShadowWidthRes(R.dimen.mainmenu_shadow_width);
		// TOUCHMODE_MARGIN lets the menu open only by dragging from the screen edge.
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

		slidingMenu.setOnOpenListener(onOpenListener);
		slidingMenu.setOnCloseListener(onCloseListener);

		offlineBar = (RelativeLayout)findViewById(R.id.offlineBar);
		 
		final EditText editSearch =  (EditText) findViewById(R.id.editSearch);
		
		editSearch.setOnKeyListener(new View.OnKeyListener() 
		{
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) 
		    {
		        // Only the key-up of Enter is handled. It hides the keyboard and searches when the
		        // text is not empty, and returns true even for empty text so the key is consumed;
		        // key-down returns false.
		        if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_UP)
		        {
		            GoogleAnalyticsUtils.sendEvent(TTActivity.this, "ui_action", "button_press", "mainmenu_search", 1);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editSearch.getApplicationWindowToken(), 0);					
					String searchString = editSearch.getText().toString();
					if (searchString.length() > 0) {
						switchToSearchActivity(editSearch.getText().toString());
					}	
		            
		            return true;
		        }
		        return false;
		    }
		});
		
		// Each list entry opens EntityListActivity with the "entityName" extra set to the
		// canonical class name of one api Utils class, which tells that screen what to list.
		// CLEAR_TOP reuses an existing instance in the stack.
		RelativeLayout btnFavorites = (RelativeLayout) findViewById(R.id.btnFavorites);
		btnFavorites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				GoogleAnalyticsUtils.sendEvent(TTActivity.this, "ui_action", "button_press", "mainmenu_favorites", 1);
				FlurryAgent.logEvent(getString(R.string.flurry_slide_favorites));

				Intent intent = new Intent(TTActivity.this, EntityListActivity.class);
				Bundle mBundle = new Bundle();				

				mBundle.putString("entityName",
						FavoriteUtils.class.getCanonicalName());

				intent.putExtras(mBundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		RelativeLayout btnAllTracks = (RelativeLayout) findViewById(R.id.btnAllTracks);
		btnAllTracks.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				GoogleAnalyticsUtils.sendEvent(TTActivity.this, "ui_action", "button_press", "mainmenu_alltracks", 1);
				FlurryAgent.logEvent(getString(R.string.flurry_slide_all_tracks));
								
				Intent intent = new Intent(TTActivity.this, EntityListActivity.class);
				Bundle mBundle = new Bundle();

				mBundle.putString("entityName",
						SongsUtils.class.getCanonicalName());

				intent.putExtras(mBundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		RelativeLayout btnPlaylists = (RelativeLayout) findViewById(R.id.btnPlaylists);
		btnPlaylists.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				GoogleAnalyticsUtils.sendEvent(TTActivity.this, "ui_action", "button_press", "mainmenu_playlists", 1);
				FlurryAgent.logEvent(getString(R.string.flurry_slide_playlists));
				
				Intent intent = new Intent(TTActivity.this, EntityListActivity.class);
				Bundle mBundle = new Bundle();

				mBundle.putString("entityName",
						PlaylistUtils.class.getCanonicalName());

				intent.putExtras(mBundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		RelativeLayout btnAlbums = (RelativeLayout) findViewById(R.id.btnAlbums);
		btnAlbums.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				GoogleAnalyticsUtils.sendEvent(TTActivity.this, "ui_action", "button_press", "mainmenu_albums", 1);
				FlurryAgent.logEvent(getString(R.string.flurry_slide_albums));
				
				Intent intent = new Intent(TTActivity.this, EntityListActivity.class);
				Bundle mBundle = new Bundle();

				mBundle.putString("entityName",
						AlbumUtils.class.getCanonicalName());

				intent.putExtras(mBundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}

		});
		
		RelativeLayout btnArtists = (RelativeLayout) findViewById(R.id.btnArtists);
		btnArtists.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				GoogleAnalyticsUtils.sendEvent(TTActivity.this, "ui_action", "button_press", "mainmenu_artists", 1);
				FlurryAgent.logEvent(getString(R.string.flurry_slide_artists));
				
				Intent intent = new Intent(TTActivity.this, EntityListActivity.class);
				Bundle mBundle = new Bundle();

				mBundle.putString("entityName",
						ArtistUtils.class.getCanonicalName());

				intent.putExtras(mBundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		RelativeLayout btnGenres = (RelativeLayout) findViewById(R.id.btnGenres);
		btnGenres.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				GoogleAnalyticsUtils.sendEvent(TTActivity.this, "ui_action", "button_press", "mainmenu_genres", 1);
				FlurryAgent.logEvent(getString(R.string.flurry_slide_genres));
				
				Intent intent = new Intent(TTActivity.this, EntityListActivity.class);
				Bundle mBundle = new Bundle();

				mBundle.putString("entityName",
						GenreUtils.class.getCanonicalName());

				intent.putExtras(mBundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		RelativeLayout btnFolders = (RelativeLayout) findViewById(R.id.btnFolders);
		btnFolders.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				GoogleAnalyticsUtils.sendEvent(TTActivity.this, "ui_action", "button_press", "mainmenu_folders", 1);
				FlurryAgent.logEvent(getString(R.string.flurry_slide_folders));
				
				Intent intent = new Intent(TTActivity.this, EntityListActivity.class);
				Bundle mBundle = new Bundle();

				mBundle.putString("entityName",
						SourceUtils.class.getCanonicalName());

				intent.putExtras(mBundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		
		// Bonuses opens its own activity, without the analytics event and without CLEAR_TOP.
		RelativeLayout btnBonuses = (RelativeLayout) findViewById(R.id.btnBonuses);
		btnBonuses.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TTActivity.this, BonusesActivity.class);				
				FlurryAgent.logEvent(getString(R.string.flurry_slide_bonuses));
				startActivity(intent);
			}
		});		
		
		RelativeLayout btnSettings = (RelativeLayout) findViewById(R.id.btnSettings);
		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuActionSettings();
			}
		});		
	}
	
	/**
	 * Binds the top bar, mini-player and error-button views from the content layout, so it must
	 * run after the content view is set; btnMain, flipper and songs_menu are used without null
	 * checks and must exist.
	 */
	protected void initializeMainViews() {	    
		btnMenu = (ImageView) findViewById(R.id.btnMenu);		
	    play = (ImageView) findViewById(R.id.play);
	    cover = (ImageView) findViewById(R.id.cover);
	    miniPlayer = (LinearLayout) findViewById(R.id.player);
	    btnCover = (RelativeLayout) findViewById(R.id.btnCover);
	    
	    btnErrors = (RelativeLayout) findViewById(R.id.btnErrors);
	    btnDelete = (ImageView) findViewById(R.id.btnDelete);
	    	    
		flipperTopbar = (ViewFlipper) findViewById(R.id.flipper);		

		// The flipper slides its views in downward and out upward when the top bar switches to the
		// item menu.
		Animation anim1 = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_down_short_half);
		flipperTopbar.setInAnimation(anim1);
		Animation anim2 = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_up_short_half);
		flipperTopbar.setOutAnimation(anim2);
		
		itemsMenu = (LinearLayout) flipperTopbar.findViewById(R.id.songs_menu);

		// Each child of the item menu forwards its own view id to onItemMenuClicked, so subclasses
		// tell the items apart by id.
		for (int i = 0; i < itemsMenu.getChildCount(); i++) {		
			final View menuItem = itemsMenu.getChildAt(i);
			menuItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemMenuClicked(v.getId());
				}
			});
        }

		ImageView btnMain = (ImageView) findViewById(R.id.btnMain);
		btnMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSlidingMenu().toggle();
			}
		});
		
		if (btnMenu != null) {
			btnMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMenuFragment();
				}
			});
		}

		// Play, previous and next ignore taps while the service is missing.
		RelativeLayout btnPlay = (RelativeLayout) findViewById(R.id.btnPlay);
		if (btnPlay != null) {
			btnPlay.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					PlayerService playerService = PlayerService
							.getSharedService();
					if (playerService != null) {
						playerService.requestPauseToggle();
					}
				}
			});
		}

		if (btnCover != null) { 
			btnCover.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					GoogleAnalyticsUtils.sendEvent(TTActivity.this, "ui_action", "button_press", "miniplayer_cover_button", 1);
					Intent intent = new Intent(TTActivity.this, PlayerActivity.class);
		    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);							
				}
			});
		}
		
		RelativeLayout btnPrevious = (RelativeLayout) findViewById(R.id.btnPrevious);
		if (btnPrevious != null) {
			btnPrevious.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PlayerService playerService = PlayerService
							.getSharedService();
					if (playerService != null) {
						playerService.requestPrev();
					}
				}
			});
		}
		
		RelativeLayout btnNext = (RelativeLayout) findViewById(R.id.btnNext);
		if (btnNext != null) {
			btnNext.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PlayerService playerService = PlayerService
							.getSharedService();
					if (playerService != null) {
						playerService.requestNext();
					}
				}
			});
		}
	}
	
	/**
	 * Empty hook that receives the id of a tapped item-menu view.
	 */
	protected void onItemMenuClicked(int id) {
		
	}
	
	/**
	 * Callback from menuActionNewPlaylist with the created playlist's id.
	 */
	public interface PlaylistCreatedListener {
		public void onPlaylistCreated(String id);
	}

	/**
	 * Does nothing here, so the listener is never called unless a subclass overrides this.
	 */
	public void menuActionNewPlaylist(PlaylistCreatedListener listener) {		
	}

	public void menuActionSettings() {		
		FlurryAgent.logEvent(getString(R.string.flurry_slide_settings));
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);		
	}
	
	public void menuActionSort() {
		
	}
	
	public void menuActionHelp() {
		
		GoogleAnalyticsUtils.sendEvent(TTActivity.this, "ui_action", "button_press", "menu_help", 1);

		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);		
	}
	
	public void menuActionOffline() {
		
	}
	
	public void menuActionShare() {
		
	}

	public void menuActionAddToPlaylist() {
		
	}
	
	/**
	 * Shows a no-title, OK-only alert saying the action is not available.
	 */
	public void menuActionNotAvaialble() {
		showAlertNotAvailable();
	}
	
	private void showAlertNotAvailable() {

    	String message = TTApplication.R().getString(R.string.ui__menu__alert_not_available);
    	
    	showTextAlertDialog(null, message, null, false);
    }
	
	/**
	 * Same alert form, with the text for actions blocked in offline mode.
	 */
	protected void showAlertNotAvailableInOffline() {
		String message = TTApplication.R().getString(R.string.ui__menu__alert_not_available_in_offline_mode);
    	
    	showTextAlertDialog(null, message, null, false);
	}
	
	/**
	 * Alert with title and explanation, shown when the offline bar is tapped without a network.
	 */
	private void showAlertNoConnection() {
		String message = TTApplication.R().getString(R.string.j__android__MainMenu__offline_mode_no_connection_text);
		String title = TTApplication.R().getString(R.string.j__android__MainMenu__offline_mode_no_connection);
		
		showTextAlertDialog(title, message, null, false);
	}
    
	/**
	 * Opens the search screen with the query in the "search" extra.
	 */
	private void switchToSearchActivity(String searchString) {
		Intent intent = new Intent(this, SearchActivity.class);
		Bundle mBundle = new Bundle();	          		
		mBundle.putString("search", searchString);
		intent.putExtras(mBundle);
		startActivity(intent);
	}
	
	/**
	 * Flips the stored "manualOffline" preference and TTOfflineStorage's flag together, then
	 * refreshes the views, shows a toast and calls the hook.
	 */
	private void toggleOfflineMode() {
		new ConcurrentAsyncTask<Void, Void, Void>() {

			boolean manualOffline;
			
			@Override
			protected Void doInBackground(Void... params) {		
				SharedPreferences mPrefs = getSharedPreferences(
						Constants.SHARED_PREFERENCES_NAME, 0);
				SharedPreferences.Editor ed = mPrefs.edit();
				
				// The old value stays in manualOffline, so onPostExecute reads the reverse: stored
				// false becomes true and the toast says offline mode.
				manualOffline = mPrefs.getBoolean("manualOffline", false);
				TTOfflineStorage.getSharedInstance().setIsManualOffline(!manualOffline);
				
				ed.putBoolean("manualOffline", !manualOffline);					
				ed.commit();
				
				return null;
			}
			
			@Override
			protected void onPostExecute (Void result) {
				refreshViews();
				if (!manualOffline) {
					showToastLightShort(TTApplication.R().getString(R.string.j__android__MainMenu__offline_mode));
				} else {
					showToastLightShort(TTApplication.R().getString(R.string.j__android__MainMenu__online_mode));
				}
				onToggleOfflineMode();
			}
			
		}.run();					
	}  
	
	/**
	 * Shows a message dialog. The title is optional, the OK button uses the given listener or a
	 * no-op, and a Cancel button with no action is added when isCancelVisible is true.
	 */
	protected void showTextAlertDialog(final String title, final String message, 
			DialogInterface.OnClickListener listener, boolean isCancelVisible) {
																				
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

		    	if (title != null) {
		    		alert.setTitle(title);
		    	}
		    	
		    	// Текст сообщения с отступами
		    	TextView textMessage = new TextView(this);
		    	
		    	// Fifteen density-independent pixels, rounded to pixels: density 2.0 gives 30.5,
		    	// cast to 30, and the top padding is 30/3 = 10; density 1.5 gives 23 and a top
		    	// padding of 7.
		    	int paddingValueInPX = (int) (15 * getResources().getDisplayMetrics().density + 0.5f);
		    	int paddingValue3 = (int) (paddingValueInPX / 3.0f);
		    	textMessage.setPadding(paddingValueInPX, paddingValue3, paddingValueInPX, paddingValueInPX);
		    	
		    	textMessage.setText(message);
		    	alert.setView(textMessage);

		    	if (listener != null) {
		    		alert.setPositiveButton("Ok", listener);
		    	} else {
		    		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int whichButton) {
		    			}
		    		});
		    	}
		    	
		    	if (isCancelVisible) {
		    		alert.setNegativeButton(TTApplication.R().getString(R.string.j__dialog__cancel), null);	
		    	}    	
		    	
		    	// Errors from show are reported and swallowed, so callers get no exception.
		    	try {
		    		alert.show();
		    	} catch (Exception e) {
		    		Utils.reportError(e, false);
		    		e.printStackTrace();
		    	}
	}
	
	/**
	 * Shared ORMLite helper whose DAOs the dialog queries.
	 */
	protected TTDatabaseHelper getHelper() {
		return TTDatabaseHelper.getSharedInstance();
	}
	
	//Вспомогательная процедура, которая показывает или скрывает мини-плеер в зависимости от состояния плеера
	protected void showMiniPlayerIfNeed() {
		// Absent on the player screen or with no service or no mini-player view. Paused and
		// playing show it with the matching icon; any other state makes it INVISIBLE, which keeps
		// its layout space.
		PlayerService playerService = PlayerService.getSharedService();
		if (playerService != null && !(this instanceof PlayerActivity) 
				&& miniPlayer != null) {

			switch (playerService.getPlayerState()) {
			case PAUSED:
				miniPlayer.setVisibility(View.VISIBLE);
				if (play != null) {
					play.setImageResource(R.drawable._new_topbar_play_selector);
				}
				break;
			case PLAYING:
				miniPlayer.setVisibility(View.VISIBLE);
				if (play != null) {
					play.setImageResource(R.drawable._new_topbar_pause_selector);						
				}
				break;
			default:
				miniPlayer.setVisibility(View.INVISIBLE);
				break;
			}

		}
	}
		
	/* Слайдинг фрагмента с настройками */
	public void dismissMenuFragment() {
		// Works only in layouts that have menuContainer; the flag is cleared even if the removal
		// throws or no tagged fragment is found.
		if (findViewById(R.id.menuContainer) != null) {
			try {
				Fragment menuFragment = getSupportFragmentManager().findFragmentByTag("menuFragment");
				if (menuFragment != null) {
					// commitAllowingStateLoss avoids IllegalStateException when this runs after
					// onSaveInstanceState, as in onResumeFragments.
					getSupportFragmentManager().beginTransaction()
						.remove(menuFragment).setTransition(
								FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
						.commitAllowingStateLoss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			isMenuFragmentShown = false;
		}
	}
	
	/**
	 * Toggles the menu fragment: it adds a new one under the "menuFragment" tag when the flag is
	 * false, or removes the tagged one when it is true. The flag flips whenever the container
	 * exists, even if the transaction threw.
	 */
	protected void showMenuFragment() {
		
		if (findViewById(R.id.menuContainer) != null) {
			try {
				if (!isMenuFragmentShown) {
					MenuFragment menuFragment = new MenuFragment();
					getSupportFragmentManager().beginTransaction()
						.add(R.id.menuContainer, menuFragment, "menuFragment").setTransition(
								FragmentTransaction.TRANSIT_FRAGMENT_FADE)
						.commitAllowingStateLoss();
				} else {
					Fragment menuFragment = getSupportFragmentManager().findFragmentByTag("menuFragment");
					if (menuFragment != null) {
						getSupportFragmentManager().beginTransaction()
							.remove(menuFragment).setTransition(
									FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
							.commitAllowingStateLoss();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			isMenuFragmentShown = !isMenuFragmentShown;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The menu key is consumed even when there is no btnMenu to click.
		boolean result = true;
		
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (btnMenu != null) {				
				btnMenu.performClick();	
			}						
		} else if (keyCode == KeyEvent.KEYCODE_BACK) { //Закрытие меню по back
			// Back first closes an open menu fragment; only when none is open does it fall through
			// to the default handling.
			if (isMenuFragmentShown) {
				dismissMenuFragment();
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
			
		return result;
	}

}
