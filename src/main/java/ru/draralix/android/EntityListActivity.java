/*
 * Shows one scrollable list of music entities and lets the user play, queue, share, save offline,
 * sort and organise them. The kind of list comes from the entityName extra, a canonical class name
 * compared against utility classes; entityId, when present, turns it into a detail screen.
 * onCreate reads the extras, binds views and calls prefetchData. prefetchData loads entities on a
 * background task, then calls maybeAddHeaderView and refreshList on the UI thread, and refreshList
 * builds a new adapter each time. State inherited from TTListActivity (entities, offlineEntities,
 * adapter, sortType, isShouldStopListPreparation) links these steps, and the broadcast receiver
 * registered in onResume must be unregistered in onPause.
 */
package ru.draralix.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.draralix.api.AlbumUtils;
import ru.draralix.api.ArtistUtils;
import ru.draralix.api.EntitySelectionUtils;
import ru.draralix.api.FavoriteUtils;
import ru.draralix.api.FolderUtils;
import ru.draralix.api.GenreUtils;
import ru.draralix.api.LocalAlbumUtils;
import ru.draralix.api.LocalArtistUtils;
import ru.draralix.api.LocalGenreUtils;
import ru.draralix.api.LocalSongsUtils;
import ru.draralix.api.PlaylistUtils;
import ru.draralix.api.SongsUtils;
import ru.draralix.api.SourceUtils;
import ru.draralix.common.BackgroundOfflineSongsSearch;
import ru.draralix.common.BackgroundSongsSearch;
import ru.draralix.common.BitmapWithId;
import ru.draralix.common.ConcurrentAsyncTask;
import ru.draralix.common.Constants;
import ru.draralix.common.EntitiesArrayAdapter;
import ru.draralix.common.GoogleAnalyticsUtils;
import ru.draralix.common.LastFmUtils;
import ru.draralix.common.TTCoverart;
import ru.draralix.common.TTOfflineStorage;
import ru.draralix.common.UnicodePluralRules;
import ru.draralix.common.Utils;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTExternalSong;
import ru.draralix.entities.TTLocalAlbum;
import ru.draralix.entities.TTLocalArtist;
import ru.draralix.entities.TTLocalFolder;
import ru.draralix.entities.TTLocalGenre;
import ru.draralix.entities.TTLocalSong;
import ru.draralix.entities.TTPlaylist;
import ru.draralix.entities.TTSong;

public class EntityListActivity extends TTListActivity {

	/**
	 * Canonical class name of the utility class that picked this list; every branch in the
	 * activity compares against it, so it is forced to "" rather than null in onCreate.
	 */
	private String entityName;
	/**
	 * Null or empty means a top-level list; a value means a detail screen for one item, which
	 * changes back-key handling, header creation, sorting and which update broadcasts are
	 * followed.
	 */
	private String entityId;
	private String entityPath;
	/**
	 * Raw "originActivity" extra. isFreeMusic matches it case-insensitively against "freemusic",
	 * but processMarkedEntitiesForOffline only tests it for null.
	 */
	private String freeMusicBundle;
	/**
	 * Header title, also the directory key for LocalSongsUtils counts and the cover lookup key for
	 * local artists.
	 */
	private String listHeaderText1;
	/**
	 * Optional prefix shown before the song count in album headers, joined as "prefix, N songs".
	 */
	private String listHeaderText2;
	/**
	 * Only tested for null by getAlbumCover and the header branch; getArtistCover also passes it
	 * to the cover loader.
	 */
	private String imageUrl;
	/**
	 * Read once in onResume and then cleared, so the sliding menu opens automatically only on the
	 * first resume.
	 */
	private String shouldOpenMenu;
	
	/**
	 * Banner shown while a sync runs; it may be missing from the layout, so the show and hide
	 * helpers check it for null.
	 */
	private RelativeLayout synchronizationInProgress;
	private TextView tvPath;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both window calls come before setContentView, because Android rejects
		// requestWindowFeature once content has been set.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// start the background songs search unless it is already running or completed
		BackgroundSongsSearch search = BackgroundSongsSearch.getSharedInstance();
		// The shared search is started only when it is neither running nor finished, so reopening
		// this screen never starts a second run.
		if(!search.isCompleted() && !search.isSearching())
			search.runInBackgrond();
		
		/*
		 * passing bundle argument to handle correct entity type to show and/or to retrieve song list
		 */
		entityName = "";
		// Start from the top-level defaults, so an intent without extras shows a plain list with
		// no header.
		entityId = null;
		entityPath = null;
		freeMusicBundle = null;
		listHeaderText1 = null;
		listHeaderText2 = null;
		imageUrl = null;
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			entityName = bundle.getString(Constants.SP_ENTITY_NAME);
			entityId = bundle.getString(Constants.SP_ENTITY_ID);
			entityPath = bundle.getString(Constants.SP_ENTITY_PATH);
			freeMusicBundle = bundle.getString("originActivity");
			listHeaderText1 = bundle.getString(Constants.B_HEADER1);
			listHeaderText2 = bundle.getString(Constants.B_HEADER2);
			imageUrl = bundle.getString(Constants.B_IMAGE_URL);
			this.shouldOpenMenu = bundle.getString(Constants.SP_SHOULD_OPEN_MENU);
		}
		
		// Bundle.getString returns null for a missing key, and the many entityName.equals calls
		// would then throw.
		if (entityName==null) entityName = "";
		super.onCreate(savedInstanceState);
		// The layout must be set before initializeMainViews and initializeViews, because both look
		// up views by id.
		setContentView(R.layout._new_list);
		this.initializeMainViews();
		
		
		this.initializeViews();
		
		PlayerService mService = PlayerService.getSharedService();
		// Covers a sync already under way when the screen opens; later changes arrive through
		// AtSyncStarted, AtSyncStopped and AfterSyncUpdated.
		if(mService != null && mService.isSyncronizing) {
			this.showSynchronizationNotification();
		}
		// Runs last, because it uses progressBarTop and nothingWasFound, which initializeViews has
		// just bound.
		this.prefetchData();
	}
	
	private void showSynchronizationNotification() {
		if(this.synchronizationInProgress != null)
			this.synchronizationInProgress.setVisibility(View.VISIBLE);
	}

	private void hideSynchronizationNotification() {
		if(this.synchronizationInProgress != null)
			this.synchronizationInProgress.setVisibility(View.GONE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back button: cancel active selection mode or exit to Home screen from the all tracks list
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (adapter!=null && adapter.isSelectionForOffline) {
				this.setSelectionForOffline(false);
				return true;
			} else if (adapter!=null && adapter.isSelectionForShare) {
				this.setSelectionForShare(false);
				return true;
			} else if (adapter!=null && adapter.isSelectionForPlaylist) {
				this.setSelectionForPlaylist(false);
				return true;
			} else if (adapter!=null && adapter.isSelectionForMenu) {
				this.setSelectionForMenu(false, null);
				return true;
			} else if (entityName.equals(SongsUtils.class.getCanonicalName()) && !(entityId!=null && entityId.length()>0) && !isMenuFragmentShown) {
				Intent startMain = new Intent(Intent.ACTION_MAIN);
	            startMain.addCategory(Intent.CATEGORY_HOME);
	            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(startMain);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);	
	}
	
	private boolean isFreeMusic() {
		// Any casing counts, so "FreeMusic" also selects the free-music path.
		return freeMusicBundle!=null && freeMusicBundle.equalsIgnoreCase("freemusic");
	}
	
	private void initializeViews() {
		// Main listview
		lvItems = (ListView) findViewById(R.id.lvItems);
		// Top bar Progress Bar
		progressBarTop = ((ProgressBar) findViewById(R.id.progressBar));
		// Top bars
		topbarMainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		btnTopbarCheck = (ImageView) findViewById(R.id.btnCheck);
		btnTopbarAction1 = (ImageView) findViewById(R.id.btnAction1);
		btnTopbarSelectAll = (ImageView) findViewById(R.id.btnSelectAll);
		nothingWasFound = (RelativeLayout) findViewById(R.id.nothingWasFound);
		this.synchronizationInProgress = (RelativeLayout) findViewById(R.id.synchronizationInProgress);
		
		textSelectedEntitiesCount = (TextView) findViewById(R.id.textSelectedEntitiesCount);
		// Bottom bar actions for selected songs
		bottomBar = findViewById(R.id.bottombar);
		bottomBar.findViewById(R.id.btnPlay).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent(EntityListActivity.this.getString(R.string.flurry_longtap_play_selection));
				// Plays the selected songs starting from the first selected one. An empty
				// selection shows a toast instead, and the menu selection is closed in both cases.
				List<TTSong> songs = adapter.getSelectedSongs();
				if(!(songs.isEmpty())) {
					startPlaying(songs, songs.get(0));
				}
				else {
					Utils.showToast(EntityListActivity.this, R.string.ui__menu__play_no_songs_found);
				}
				setSelectionForMenu(false, null);
			}
		});
		bottomBar.findViewById(R.id.btnAddToQueue).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Songs are queued only when the player service exists, but the selection closes
				// either way.
				PlayerService mService = PlayerService.getSharedService();
				if (mService!=null) {
					FlurryAgent.logEvent(EntityListActivity.this.getString(R.string.flurry_longtap_add_to_queue));
					mService.addToPlaylist(adapter.getSelectedSongs());
				}
				setSelectionForMenu(false, null);
			}
		});
		
		// OnClick listeners
		// Finish the current selection and apply it
		if (btnTopbarAction1!=null) {
			// Commits the current selection: it leaves the active mode and then runs the matching
			// fetch. The final else handles playlist mode and also any other state.
			btnTopbarAction1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (adapter!=null) {
						if(adapter.isSelectionForOffline) {
							setSelectionForOffline(false);
							fetchMarkedEntitiesForOffline();
						} else if(adapter.isSelectionForShare) {
							setSelectionForShare(false);
							fetchMarkedEntitiesForShare();
						} else {
							setSelectionForPlaylist(false);
							fetchMarkedEntitiesForPlaylist();
						}
					}
				}
			});
		}
		if (btnTopbarSelectAll!=null) {
			btnTopbarSelectAll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (adapter!=null) adapter.selectAllEntities();
				}
			});
		}
		// Discard the current selection
		if (btnTopbarCheck!=null) {
			// Discards the selection using the same branch order as the commit button, but runs no
			// fetch, so nothing marked is applied.
			btnTopbarCheck.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (adapter!=null) {
						if(adapter.isSelectionForOffline) {
							setSelectionForOffline(false);
						} else if(adapter.isSelectionForShare) {
							setSelectionForShare(false);
						} else {
							setSelectionForPlaylist(false);
						}
					}
				}
			});
		}
		
		// Set listview listener
		if (lvItems!=null) {
			lvItems.setSmoothScrollbarEnabled(false);
			
			// Listen for long clicks for items
			if (!this.isFreeMusic()) lvItems.setOnItemLongClickListener(listViewItemLongClickListener);
			// Listen for any touches
			lvItems.setOnTouchListener(listViewOnTouchListener);
			// Handle list item clicks
			lvItems.setOnItemClickListener(listViewItemClickListener);
			
			// Hidden until data is loaded
			lvItems.setVisibility(View.GONE);
		}
		
		// Highlights the selector icon matching entityName. Remote and local variants share one
		// icon, SourceUtils, FolderUtils and LocalSongsUtils share the folder icon, and an
		// unmatched name highlights nothing.
		if(entityName.equals(SongsUtils.class.getCanonicalName())) {
			ImageView selectorImg = (ImageView) findViewById(R.id.selectorAllTracks);
			if(selectorImg!=null) {
				selectorImg.setVisibility(View.VISIBLE);
			}
		} else if(entityName.equals(PlaylistUtils.class.getCanonicalName())) {
			ImageView selectorImg = (ImageView) findViewById(R.id.selectorPlaylists);
			if(selectorImg!=null) {
				selectorImg.setVisibility(View.VISIBLE);
			}
		} else if(entityName.equals(AlbumUtils.class.getCanonicalName()) || entityName.equals(LocalAlbumUtils.class.getCanonicalName())) {
			ImageView selectorImg = (ImageView) findViewById(R.id.selectorAlbums);
			if(selectorImg!=null) {
				selectorImg.setVisibility(View.VISIBLE);
			}
		} else if(entityName.equals(ArtistUtils.class.getCanonicalName()) || entityName.equals(LocalArtistUtils.class.getCanonicalName())) {
			ImageView selectorImg = (ImageView) findViewById(R.id.selectorArtists);
			if(selectorImg!=null) {
				selectorImg.setVisibility(View.VISIBLE);
			}
		} else if(entityName.equals(GenreUtils.class.getCanonicalName()) || entityName.equals(LocalGenreUtils.class.getCanonicalName())) {
			ImageView selectorImg = (ImageView) findViewById(R.id.selectorGenres);
			if(selectorImg!=null) {
				selectorImg.setVisibility(View.VISIBLE);
			}
		} else if(entityName.equals(SourceUtils.class.getCanonicalName()) || entityName.equals(FolderUtils.class.getCanonicalName()) || entityName.equals(LocalSongsUtils.class.getCanonicalName())) {
			ImageView selectorImg = (ImageView) findViewById(R.id.selectorFolders);
			if(selectorImg!=null) {
				selectorImg.setVisibility(View.VISIBLE);
			}
		} else if(entityName.equals(FavoriteUtils.class.getCanonicalName())) {
			ImageView selectorImg = (ImageView) findViewById(R.id.selectorFavorites);
			if(selectorImg!=null) {
				selectorImg.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	/**
	 * opening/closing menu fragment
	 */
	@Override
	protected void showMenuFragment() {
		
		// Toggles the menu fragment under the tag "menuFragment". Opening passes the current
		// entity, whether any cloud entity was found, and whether the list is non-empty; closing
		// finds the fragment by tag and removes it. commitAllowingStateLoss lets the commit run
		// after the state is saved, at the cost of the change being lost on restore.
		if (this.findViewById(R.id.menuContainer) != null) {
			try {
				if (!isMenuFragmentShown) {
					MenuFragment menuDetailsFragment = new MenuFragment();
					Bundle args = new Bundle();
					args.putString("entityName", entityName);
					args.putString("entityId", entityId);
					args.putBoolean("isCloudEntitiesExist", isCloudEntitiesExist);
					// Taken when the menu opens, so it reflects entities as they were loaded at
					// that moment.
					args.putBoolean("isEntitiesExist", entities != null && entities.size() > 0);
					menuDetailsFragment.setArguments(args);
					getSupportFragmentManager()
							.beginTransaction()
							.add(R.id.menuContainer, menuDetailsFragment,
									"menuFragment")
							.setTransition(
									FragmentTransaction.TRANSIT_FRAGMENT_FADE)
							.commitAllowingStateLoss();
				} else {
					Fragment menuDetailsFragment = getSupportFragmentManager()
							.findFragmentByTag("menuFragment");
					if (menuDetailsFragment != null)
						getSupportFragmentManager()
								.beginTransaction()
								.remove(menuDetailsFragment)
								.setTransition(
										FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
								.commitAllowingStateLoss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The flag flips even when the transaction threw, but it stays unchanged when the
			// layout has no menu container.
			isMenuFragmentShown = !isMenuFragmentShown;
		}
	}
	
	/**
	 * holds selected by user entitys for offline
	 */
	private void fetchMarkedEntitiesForOffline() {
		// Applies the offline selection in two phases: it undoes offline status for songs the user
		// unmarked, then sends everything still marked for download.
		Map<String, TTEntity> markedEntitiesById = adapter.getMarkedEntitiesById();
		Map<String, TTEntity> offlineAvaliableSongsById = adapter.getOfflineAvailableSongsById();
		
		// The undo phase runs only on the all-songs list or on a playlist, album, artist, folder
		// or genre detail screen, and only when there are offline songs and the adapter reports
		// one was deselected.
		if((entityName.equals(SongsUtils.class.getCanonicalName()) || 
					
			((this.entityId!=null) && (entityName.equals(PlaylistUtils.class.getCanonicalName()) ||
										entityName.equals(AlbumUtils.class.getCanonicalName()) ||
										entityName.equals(ArtistUtils.class.getCanonicalName()) ||
										entityName.equals(FolderUtils.class.getCanonicalName()) ||
										entityName.equals(GenreUtils.class.getCanonicalName()))))
							&& offlineAvaliableSongsById.size() > 0 && adapter.isOfflineSongWasDeselected()) {
		List<TTEntity> recentlyDeletedFromOfflineSongs = new ArrayList<TTEntity>();
			// Example: offline songs {a, b, c} with marked {a, c} gives b, which is flagged not
			// offline and later removed from the adapter.
			for(Map.Entry<String, TTEntity> entry: offlineAvaliableSongsById.entrySet()) {
				String entityId = entry.getKey();
				if(markedEntitiesById.containsKey(entityId) == false) {
					// The cast assumes the offline-available map holds only songs.
					TTSong deleteSong = (TTSong) entry.getValue();
					deleteSong.setIsOffline(false);
					recentlyDeletedFromOfflineSongs.add(deleteSong);
				}
			}
			
			// Removal happens after the scan, so nothing the adapter changes while removing can
			// disturb the iteration above.
			for(TTEntity entity: recentlyDeletedFromOfflineSongs) {
				adapter.removeEntityFromMarkedAndOffline(entity);
			}
			
			adapter.notifyDataSetChanged();
		}
		
		// The remaining marked entities are copied in map iteration order; with none left, nothing
		// is sent.
		List<TTEntity> markedEntities = new ArrayList<TTEntity>();
		for(Map.Entry<String, TTEntity> entry: markedEntitiesById.entrySet()) {
			markedEntities.add(entry.getValue());
		}
		
		if (adapter!=null && markedEntities.size()>0) {
			this.processMarkedEntitiesForOffline(markedEntities);
		}
	}
	
	/**
	 * Create offline track list
	 */
	private void processMarkedEntitiesForOffline(List<TTEntity> markedEntities) {
		PlayerService mService = PlayerService.getSharedService();
		// The event is logged even when no player service exists and nothing is saved.
		FlurryAgent.logEvent(this.getString(R.string.flurry_download));
		if (mService!=null) {
			// Without the origin extra, marked albums, artists and similar items are expanded
			// recursively into songs, and the service stores them. The handler swaps each updated
			// song into its row as messages arrive. Any origin value sends the marked entities
			// unchanged to the free-song saving path.
			if (freeMusicBundle == null) {
				List<TTSong> songs = new ArrayList<TTSong>();
				EntitySelectionUtils.recursiveProcessSongsToOffline(songs, markedEntities);
				if (songs.size()>0)
					mService.setSongsToOfflineAndMaybeStartDownload(songs, 
				        new Handler() {
				        	@Override
				        	public void handleMessage(Message msg) {
				        		adapter.replaceItem((TTSong) msg.obj);
				        	}
				        },
				        null);
			} else {
				mService.requestSaveFreeSongs(markedEntities, null, "");
			}
		}
	} 
	
	/**
	 * checks shared preferences for first launch, help pages offer, beggar window and free space check
	 */
	private void checkSharedPreferencesForRequiredActions() {
		
		//creating a background task for doing sharedpreferences read operations and getting back here to do the dialog creation on the GUI thread
		new AsyncTask<Void, Void, Void>() {
			
			// variables for using in onPostExecute
			SharedPreferences mPrefs;
			// Kept as a field so the beggar-window buttons can commit with it long after
			// doInBackground has returned.
			SharedPreferences.Editor ed;
			boolean appUserFirstTimeLaunchedMainScreen = false;
			boolean appShouldShowBeggarWindow = false;
			boolean appShouldStartSpaceCheck = false;
			boolean appShouldShowHelpPages = false;
			
			
			@Override
			protected Void doInBackground(Void... params) {
				
				mPrefs = EntityListActivity.this.getSharedPreferences(
						Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
				ed = mPrefs.edit();
				
				// Defaults to true and is cleared at once, so the first-launch analytics event is
				// sent only on the first run.
				appUserFirstTimeLaunchedMainScreen = mPrefs.getBoolean(Constants.APP_USER_FIRST_TIME_LAUNCHED_MAIN_SCREEN, true);
				if (appUserFirstTimeLaunchedMainScreen) { 
					ed.putBoolean(Constants.APP_USER_FIRST_TIME_LAUNCHED_MAIN_SCREEN, false);
					ed.commit();
				}
				appShouldShowHelpPages = mPrefs.getBoolean(Constants.APP_SHOULD_OFFER_HELP_PAGES, true);
				appShouldShowBeggarWindow = mPrefs.getBoolean(Constants.APP_SHOULD_SHOW_BEGGAR_WINDOW, false);
				appShouldStartSpaceCheck = mPrefs.getBoolean(Constants.APP_SHOULD_START_SPACE_CHECK, false);
				// The space-check flag is cleared only when the service exists; otherwise it stays
				// set and is tried again on the next resume.
				if (appShouldStartSpaceCheck) {
					PlayerService mService = PlayerService.getSharedService();
					if (mService!=null) {
						ed.putBoolean(Constants.APP_SHOULD_START_SPACE_CHECK, false);
						ed.commit();
						mService.requestCheckFreeSpace();
					}
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				
				// if it's first time of user launching the app 
				if (appUserFirstTimeLaunchedMainScreen) {
					GoogleAnalyticsUtils.sendEvent(EntityListActivity.this, "user_stats", "user_behavior",
							"first_main_screen_launch", 1L);
				}
				
				// user not showed the help pages yet and application is still running
				if (appShouldShowHelpPages && EntityListActivity.this.isActivityAvailable) {
					EntityListActivity.this.showOfferToHelpPages();
				}
				
				// we should ask user to show the beggar window, and application wasn't closed
				if (appShouldShowBeggarWindow && EntityListActivity.this.isActivityAvailable) {
					// dialog window creation	
					AlertDialog.Builder alert = new AlertDialog.Builder(EntityListActivity.this);
					alert.setTitle(TTApplication.R().getString(R.string.j__dialog__beggar_title));
					TextView textMessage = new TextView(EntityListActivity.this);
					// Converts 15 dp to pixels with rounding, for example density 2.0 gives
					// (int)(30 + 0.5) = 30 px, and a third of that, 10 px, becomes the top
					// padding.
					int paddingValueInPX = (int)(15 * EntityListActivity.this.getResources().getDisplayMetrics().density + 0.5);
					int paddingValue3 = (int)(paddingValueInPX/3.0);
					textMessage.setPadding(paddingValueInPX, paddingValue3, paddingValueInPX, paddingValueInPX);
					textMessage.setText(TTApplication.R().getString(R.string.j__dialog__beggar_text));
					alert.setView(textMessage);
					
					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							GoogleAnalyticsUtils.sendEvent(EntityListActivity.this, "ui_action", "button_press",
									"beggar_window_ok_button", 1L);
							// Both buttons mark the window as shown and clear its request flag, so
							// it does not appear again until something sets the flag; only Ok also
							// opens Constants.URL_RECALL in a viewer.
							ed.putBoolean(Constants.APP_IS_BEGGAR_WINDOW_SHOWN, true);
							ed.putBoolean(Constants.APP_SHOULD_SHOW_BEGGAR_WINDOW, false);
							ed.commit();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(Constants.URL_RECALL));
							EntityListActivity.this.startActivity(intent);
						}
					});
					alert.setNegativeButton(TTApplication.R().getString(R.string.j__dialog__cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							ed.putBoolean(Constants.APP_IS_BEGGAR_WINDOW_SHOWN, true);
							ed.putBoolean(Constants.APP_SHOULD_SHOW_BEGGAR_WINDOW, false);
							ed.commit();
						}
					});

					alert.show();
				}
				
			}
			
		}.execute();
	}
	
	/**
	 * runOnUiThread makes refreshList run on the UI thread whichever thread OnFinish arrives on,
	 * and a stopped list preparation skips it.
	 */
	private BackgroundOfflineSongsSearch.OfflineSongsSearchListener offlineSearchCompleteListener = new BackgroundOfflineSongsSearch.OfflineSongsSearchListener() {
		@Override
		public void OnFinish() {
			EntityListActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isShouldStopListPreparation) refreshList();
					}
				});
		}
	};
	
	/**
	 * checking is it time to get list of local offline'd song
	 */
	private void checkSharedPreferencesForSearchOfflineSongs() {
		
		//creating a background task for doing sharedpreferences read and write operations off the GUI thread
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				SharedPreferences mPrefs = EntityListActivity.this.getSharedPreferences(
						Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = mPrefs.edit();
				
				// Defaults to true, so the first call starts the offline-song search and clears
				// the flag; later calls find false and start nothing.
				boolean appShouldSearchForOfflineSongs = mPrefs.getBoolean(Constants.APP_SHOULD_SEARCH_OFFLINE_SONGS, true);
				// first launch
				if (appShouldSearchForOfflineSongs) {
					// When the search finishes, its listener triggers a list refresh.
					BackgroundOfflineSongsSearch offlineSongsSearch = new BackgroundOfflineSongsSearch();
					offlineSongsSearch.setCompleteListener(offlineSearchCompleteListener);
					offlineSongsSearch.runInBackgrond();
					ed.putBoolean(Constants.APP_SHOULD_SEARCH_OFFLINE_SONGS, false);
				}
				ed.commit();
				return null;
			}
			
		}.execute();
	}
	
	/**
	 * offers the user to open the help pages
	 */
	private void showOfferToHelpPages() {
		// setting new values into shared preferences - the offer is shown only once
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				SharedPreferences mPrefs = EntityListActivity.this.getSharedPreferences(
						Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = mPrefs.edit();
		
				// The flag is cleared before the user answers, so the offer appears at most once
				// even if it is dismissed.
				ed.putBoolean(Constants.APP_SHOULD_OFFER_HELP_PAGES, false);
				ed.commit();
				return null;
			}
			
		}.execute();
				
		String title = TTApplication.R().getString(R.string.j__dialog__help_offer_title);
		String text = TTApplication.R().getString(R.string.j__dialog__help_offer);
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				GoogleAnalyticsUtils.sendEvent(EntityListActivity.this, "ui_action", "button_press",
						"offer_of_help_ok_button", 1L);
				Intent intent = new Intent(EntityListActivity.this, HelpActivity.class);
				EntityListActivity.this.startActivity(intent);
			}
		};
		this.showTextAlertDialog(title, text, positiveListener, true);
	}
	
	@Override
	public void AfterSyncUpdated() {
		super.AfterSyncUpdated();
		// The three sync callbacks keep the banner in step with the service's sync state.
		this.hideSynchronizationNotification();
	}
	
	@Override
	public void AtSyncStopped() {
		super.AtSyncStopped();
		this.hideSynchronizationNotification();
	}
	
	@Override
	public void AtSyncStarted() {
		super.AtSyncStarted();
		this.showSynchronizationNotification();
	}
	
	@Override
	public void onStop() {
		// Hide top progress bar
		progressBarTop.setVisibility(View.INVISIBLE);
		
		EasyTracker.getInstance(this).activityStop(this);
		super.onStop();
	}
	
	@Override
	public void onStart() {
        EasyTracker.getInstance(this).activityStart(this);
        super.onStart();
	}
	
	@Override
	protected void onToggleOfflineMode() {
		// Switching offline mode changes which songs are playable and how they sort, so the whole
		// list is reloaded.
		prefetchData();
	}
	
	@Override
	public void menuActionNewPlaylist(final PlaylistCreatedListener listener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(TTApplication.R().getString(R.string.j__dialog__new_playlist));
		
		final EditText input = new EditText(this);
		// Together with the transformation method, this keeps the title on one line.
		input.setLines(1);
		input.setTransformationMethod(new SingleLineTransformationMethod());
		alert.setView(input);
		
		alert.setPositiveButton(TTApplication.R().getString(R.string.j__dialog__add), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String title = input.getText().toString();
				// An empty title only shows a toast; the dialog still closes and no playlist is
				// created.
				if (TextUtils.isEmpty(title)) {
					/* If title is empty then display error message */
					Toast.makeText(EntityListActivity.this, R.string.j__toast__empty_title, Toast.LENGTH_SHORT).show();
				} else {
					/* Create playlist */
					PlaylistUtils.OnPlaylistCreate handler = new PlaylistUtils.OnPlaylistCreate() {
						@Override
						public void playlistCreated(String title, String plId) {
							// Empty ids and the literal text "null" are ignored, so a failed reply
							// adds nothing.
							if (!TextUtils.isEmpty(plId) && !plId.equals("null")) {
								TTPlaylist playlist = new TTPlaylist();
								// The reply is the id as a JSON string: its quotes go, as TTActivity does.
								playlist.id = plId.substring(1, plId.length() - 1);
								playlist.title = title;

								// The new playlist appears immediately only on the playlist list
								// screen. It is appended to the live adapter, or when no adapter
								// exists yet, a fresh one-item list is built and refreshList is
								// called.
								if (PlaylistUtils.class.getCanonicalName().equals(entityName)) {
									if (adapter!=null && adapter.getValues()!=null) {
										adapter.getValues().add(playlist);
										adapter.notifyDataSetChanged();
									} else {
										entities = new ArrayList<TTEntity>();
										((ArrayList<TTEntity>)entities).add(playlist);
										refreshList();
									}
								}
								// The listener gets plId exactly as returned, quotes included.
								if (listener!=null) listener.onPlaylistCreated(plId);
							}
						}
						@Override
						public void failedToCreatePlaylist() {
							showAlertUnableToCreatePlaylist();
						}
					};
					PlaylistUtils.getSharedInstance().PlaylistCreate(title, handler);
				}
			}
		});
		
		alert.setNegativeButton(TTApplication.R().getString(R.string.j__dialog__cancel), null);
		alert.show();
	}
	
	private void showAlertUnableToCreatePlaylist() {
		String title = TTApplication.R().getString(R.string.j__dialog__error);
		String text = TTApplication.R().getString(R.string.j__dialog__alert_unable_to_create_playlist);
		this.showTextAlertDialog(title, text, null, false);
	}
	
	private void getExternalEntities(String params1, String params2) throws Exception { 
		// Its two parameters are the entityName and entityId handed to ConcurrentAsyncTask.run by
		// the callers.
		entities = EntitySelectionUtils.getExternalEntities(params1, params2);
	}
	
	/* Collect entities from endpoints */
	private void getEntities() throws Exception {
			
		// The flag is reset before the fetch, and the listener sets it when the fetch meets any
		// cloud item; showMenuFragment reads it.
		CloudItemFindListener listener = new CloudItemFindListener() {
			
			@Override
			public void onFind() {
				isCloudEntitiesExist = true;
			}
		};
		isCloudEntitiesExist = false;
		entities = EntitySelectionUtils.getEntities(this, entityName, entityId, entityPath, sortType, listener);
		
		// Local folder browsing also updates the path label from the shared LocalSongsUtils state.
		if(entityName.equals(LocalSongsUtils.class.getCanonicalName()) && tvPath!=null) {
			tvPath.setText(LocalSongsUtils.getSharedInstance().getCurrentPath());
		}
	}
	
	/**
	 * Fetches and processes data
	 */
	private void prefetchData() {
		// Loads data off the UI thread and then builds the header and list.
		// isShouldStopListPreparation is checked before starting, inside the worker and again at
		// the end, so a stop request at any stage keeps the list from being built.
		if (!isShouldStopListPreparation) {
			// Show progress bar
			progressBarTop.setVisibility(View.VISIBLE);
			
			
			new ConcurrentAsyncTask<String, Void, Void>() {		
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Hide message
					if (nothingWasFound!=null) nothingWasFound.setVisibility(View.GONE);
				}
	
				@Override
				protected Void doInBackground(String... params) {
					
					try {
						if (!isShouldStopListPreparation) {
							// Free-music lists load only external entities; other lists load
							// entities and then the offline entity set the adapter needs.
							if (isFreeMusic()) {
								getExternalEntities(params[0],params[1]);
							} else {
								getEntities();
								getOfflineEntities();
							}
						}
					} catch(Exception e) {
						Utils.reportError(e, false);
						e.printStackTrace();
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					if (isShouldStopListPreparation) {
						// Hide progress bar
						progressBarTop.setVisibility(View.INVISIBLE);
					} else {
						// The header is added before the adapter is set, so it sits above the
						// rows.
						maybeAddHeaderView();
						refreshList();
						
						// Hide progress bar
						progressBarTop.setVisibility(View.INVISIBLE);
						super.onPostExecute(result);
					}
				}
			}.run(entityName, entityId);
		}
	}	
	
	@Override
	public void refreshHeaderViewsDetailText() {
		// Refreshes the song count in an existing header, using adapter counts rather than the
		// entities list. A plural format is chosen for the count and the count is formatted into
		// it.
		if(this.lvItems != null && this.lvItems.getHeaderViewsCount() > 0) {
			View headerView = lvItems.findViewById(R.id.main);
			
			if(entityName.equals(AlbumUtils.class.getCanonicalName())) {
				TextView tbDetailText = (TextView) headerView.findViewById(R.id.tbDetailText);
				if (listHeaderText2!=null) {
					// Example: listHeaderText2 "Live" with 12 songs sets the text to "Live, "
					// followed by the count formatted with the plural string for 12.
					int songsCount = adapter.getEntitiesCount();
					String pluralStringsFormat = UnicodePluralRules.getPluralString(R.array.j__android__SongListActivity__n_songs_in_directory__plurals, songsCount);
					tbDetailText.setText(listHeaderText2+", "+String.format(pluralStringsFormat, songsCount));
				} else {
					int songsCount = adapter.getEntitiesCount();
					String pluralStringsFormat = UnicodePluralRules.getPluralString(R.array.j__android__SongListActivity__n_songs_in_directory__plurals, songsCount);
					tbDetailText.setText(String.format(pluralStringsFormat, songsCount));
				}
			} else if(entityName.equals(ArtistUtils.class.getCanonicalName())) {
				TextView tbDetailText = (TextView) headerView.findViewById(R.id.tbDetailText);
				int songsCount = adapter.getEntitiesCount();
				String pluralStringsFormat = UnicodePluralRules.getPluralString(R.array.j__android__SongListActivity__n_songs_in_directory__plurals, songsCount);
				tbDetailText.setText(String.format(pluralStringsFormat, songsCount));
			} else if (entityName.equals(PlaylistUtils.class.getCanonicalName())) {
				TextView tbDetailText = (TextView) headerView.findViewById(R.id.tbDetailText);
				int songsCount = adapter.getEntitiesCount();
				String pluralStringsFormat = UnicodePluralRules.getPluralString(R.array.j__android__SongListActivity__n_songs_in_directory__plurals, songsCount);
				tbDetailText.setText(String.format(pluralStringsFormat, songsCount));
			} else if(entityName.equals(GenreUtils.class.getCanonicalName())) {
				TextView tbDetailText = (TextView) headerView.findViewById(R.id.tbDetailText);
				int songsCount = adapter.getEntitiesCount();
				String pluralStringsFormat = UnicodePluralRules.getPluralString(R.array.j__android__SongListActivity__n_songs_in_directory__plurals, songsCount);
				tbDetailText.setText(String.format(pluralStringsFormat, songsCount));
			} else if(entityName.equals(LocalAlbumUtils.class.getCanonicalName())) {
				TextView tbDetailText = (TextView) headerView.findViewById(R.id.tbDetailText);
				if (listHeaderText2!=null) {
					int songsCount = adapter.getEntitiesCount();
					String pluralStringsFormat = UnicodePluralRules.getPluralString(R.array.j__android__SongListActivity__n_songs_in_directory__plurals, songsCount);
					tbDetailText.setText(listHeaderText2+", "+String.format(pluralStringsFormat, songsCount));
				} else {
					int songsCount = adapter.getEntitiesCount();
					String pluralStringsFormat = UnicodePluralRules.getPluralString(R.array.j__android__SongListActivity__n_songs_in_directory__plurals, songsCount);
					tbDetailText.setText(String.format(pluralStringsFormat, songsCount));
				}
			} else if(entityName.equals(LocalArtistUtils.class.getCanonicalName())) {
				TextView tbDetailText = (TextView) headerView.findViewById(R.id.tbDetailText);
				int songsCount = adapter.getEntitiesCount();
				String pluralStringsFormat = UnicodePluralRules.getPluralString(R.array.j__android__SongListActivity__n_songs_in_directory__plurals, songsCount);
				tbDetailText.setText(String.format(pluralStringsFormat, songsCount));
			} else if(entityName.equals(FolderUtils.class.getCanonicalName())) {
				TextView tbDetailText = (TextView) headerView.findViewById(R.id.tbDetailText);
				// Folder screens count only song rows, leaving subfolder rows out.
				int songsCount = adapter.getTracksCount();
				String pluralStringsFormat = UnicodePluralRules.getPluralString(R.array.j__android__SongListActivity__n_songs_in_directory__plurals, songsCount);
				tbDetailText.setText(String.format(pluralStringsFormat, songsCount));
			} else if(entityName.equals(LocalSongsUtils.class.getCanonicalName())) {
				TextView tbDetailText = (TextView) headerView.findViewById(R.id.tbDetailText);
				if (listHeaderText1!=null) {
					// Local folders take their count from the background search for the directory
					// named by listHeaderText1, so a null title leaves the text unchanged.
					int songsCount = BackgroundSongsSearch.getSharedInstance().getSongsCountForDirectory(listHeaderText1);
					String pluralStringsFormat = UnicodePluralRules.getPluralString(R.array.j__android__SongListActivity__n_songs_in_directory__plurals, songsCount);
					tbDetailText.setText(String.format(pluralStringsFormat, songsCount));
				}
			}
		}
	}
	
	private void maybeAddHeaderView() {
		/* Add listview header on detail screens */
		if (((entityName.equals(AlbumUtils.class.getCanonicalName()) ||
			entityName.equals(ArtistUtils.class.getCanonicalName())  ||
			entityName.equals(PlaylistUtils.class.getCanonicalName()) ||
			entityName.equals(GenreUtils.class.getCanonicalName()) ||
			entityName.equals(LocalAlbumUtils.class.getCanonicalName()) ||
			entityName.equals(LocalArtistUtils.class.getCanonicalName())) && entityId!=null) || entityName.equals(FolderUtils.class.getCanonicalName()) ||
			entityName.equals(LocalSongsUtils.class.getCanonicalName())) {
			
			// The header-count check keeps repeated loads from stacking a second header.
			if (lvItems!=null && lvItems.getHeaderViewsCount()<=0) {
				View header = View.inflate(this, R.layout._new_list_header, null);
				if(entityName.equals(AlbumUtils.class.getCanonicalName())) {
					ImageView cover = (ImageView) header.findViewById(R.id.cover);
					cover.setVisibility(View.VISIBLE);
					getAlbumCover(cover);
					TextView tbDetailText = (TextView) header.findViewById(R.id.tbDetailText);
					if (listHeaderText2!=null) {
						// The first count comes from entities before the adapter exists;
						// refreshHeaderViewsDetailText later recounts it from the adapter.
						int songsCount = 0;
						if(entities!=null) songsCount = entities.size();
						String pluralStringsFormat = UnicodePluralRules.getPluralString(R.array.j__android__SongListActivity__n_songs_in_directory__plurals, songsCount);
						tbDetailText.setText(listHeaderText2+", "+String.format(pluralStringsFormat, songsCount));
					} else {
						// Like the other branches, a null list counts as no songs.
						int songsCount = 0;
						if(entities!=null) songsCount = entities.size();
						String pluralStringsFormat = UnicodePluralRules.getPluralString(R.array.j__android__SongListActivity__n_songs_in_directory__plurals, songsCount);
						tbDetailText.setText(String.format(pluralStringsFormat, songsCount));
					}
				} else if(entityName.equals(ArtistUtils.class.getCanonicalName())) {
					ImageView cover = (ImageView) header.findViewById(R.id.cover);
					cover.setVisibility(View.VISIBLE);
					getArtistCover(cover);
					TextView tbDetailText = (TextView) header.findViewById(R.id.tbDetailText);
					int songsCount = 0;
					if(entities!=null) songsCount = entities.size();
					String pluralStringsFormat = UnicodePluralRules.getPluralString(R.array.j__android__SongListActivity__n_songs_in_directory__plurals, songsCount);
					tbDetailText.setText(String.format(pluralStringsFormat, songsCount));
				} else if(entityName.equals(PlaylistUtils.class.getCanonicalName())) {
					TextView tbDetailText = (TextView) header.findViewById(R.id.tbDetailText);
					int songsCount = 0;
					if(entities!=null) songsCount = entities.size();
					String pluralStringsFormat = UnicodePluralRules.getPluralString(R.array.j__android__SongListActivity__n_songs_in_directory__plurals, songsCount);
					tbDetailText.setText(String.format(pluralStringsFormat, songsCount));
				} else if(entityName.equals(GenreUtils.class.getCanonicalName())) {
					TextView tbDetailText = (TextView) header.findViewById(R.id.tbDetailText);
					int songsCount = 0;
					if(entities!=null) songsCount = entities.size();
					String pluralStringsFormat = UnicodePluralRules.getPluralString(R.array.j__android__SongListActivity__n_songs_in_directory__plurals, songsCount);
					tbDetailText.setText(String.format(pluralStringsFormat, songsCount));
				} else if(entityName.equals(LocalAlbumUtils.class.getCanonicalName())) {
					ImageView cover = (ImageView) header.findViewById(R.id.cover);
					cover.setVisibility(View.VISIBLE);
					getLocalAlbumCover(cover);
					TextView tbDetailText = (TextView) header.findViewById(R.id.tbDetailText);
					if (listHeaderText2!=null) {
						int songsCount = 0;
						if(entities!=null) songsCount = entities.size();
						String pluralStringsFormat = UnicodePluralRules.getPluralString(R.array.j__android__SongListActivity__n_songs_in_directory__plurals, songsCount);
						tbDetailText.setText(listHeaderText2+", "+String.format(pluralStringsFormat, songsCount));
					} else {
						int songsCount = 0;
						if(entities!=null) songsCount = entities.size();
						String pluralStringsFormat = UnicodePluralRules.getPluralString(R.array.j__android__SongListActivity__n_songs_in_directory__plurals, songsCount);
						tbDetailText.setText(String.format(pluralStringsFormat, songsCount));
					}
				} else if(entityName.equals(LocalArtistUtils.class.getCanonicalName())) {
					final ImageView cover = (ImageView) header.findViewById(R.id.cover);
					// The cover is cached under the hash of the header title, and the handler
					// ignores results for any other cache id, so a late reply for another artist
					// never lands here.
					final String cacheId = String.valueOf(listHeaderText1.hashCode());
					Handler coverArtHandler = new Handler() {
				    	public void handleMessage(Message msg) {
				    		BitmapWithId data = (BitmapWithId) msg.obj;
				    		if(cacheId.equals(data.id) && data.bitmap!=null) cover.setImageBitmap(data.bitmap);
				    	}
				    };
					// A cached bitmap is shown at once; otherwise the handler sets it when the
					// download finishes.
					Bitmap bm = LastFmUtils.getCover(listHeaderText1, null, cacheId, coverArtHandler, false);
					if (bm!=null) cover.setImageBitmap(bm);
					cover.setVisibility(View.VISIBLE);
					TextView tbDetailText = (TextView) header.findViewById(R.id.tbDetailText);
					int songsCount = 0;
					if(entities!=null) songsCount = entities.size();
					String pluralStringsFormat = UnicodePluralRules.getPluralString(R.array.j__android__SongListActivity__n_songs_in_directory__plurals, songsCount);
					tbDetailText.setText(String.format(pluralStringsFormat, songsCount));
				} else if(entityName.equals(FolderUtils.class.getCanonicalName())) {
					TextView tbDetailText = (TextView) header.findViewById(R.id.tbDetailText);
					int songsCount = 0;
					// Uses getTracksCount so subfolder rows are not counted as songs.
					if(entities!=null) songsCount = getTracksCount();
					String pluralStringsFormat = UnicodePluralRules.getPluralString(R.array.j__android__SongListActivity__n_songs_in_directory__plurals, songsCount);
					tbDetailText.setText(String.format(pluralStringsFormat, songsCount));
				} else if(entityName.equals(LocalSongsUtils.class.getCanonicalName())) {
					TextView tbDetailText = (TextView) header.findViewById(R.id.tbDetailText);
					if (listHeaderText1!=null) {
						int songsCount = BackgroundSongsSearch.getSharedInstance().getSongsCountForDirectory(listHeaderText1);
						String pluralStringsFormat = UnicodePluralRules.getPluralString(R.array.j__android__SongListActivity__n_songs_in_directory__plurals, songsCount);
						tbDetailText.setText(String.format(pluralStringsFormat, songsCount));
					}
				}
				
				TextView tbText = (TextView) header.findViewById(R.id.tbText);
				if(this.listHeaderText1 != null) {
					tbText.setText(this.listHeaderText1);
					tbText.setSelected(true);
				}
				
				// Added as non-selectable, and it shifts row positions by one, which
				// processListItemClick subtracts.
				lvItems.addHeaderView(header, null, false);
			}
		}
	}
	
	/**
	 * Counts the entities that are TTSong instances, subclasses included; for example 3 folders
	 * and 5 songs give 5. entities must be non-null.
	 */
	public int getTracksCount() {
		int entitiesTracksCount = 0;
		for(TTEntity entity: entities) {
			if(entity instanceof TTSong) {
				entitiesTracksCount ++;
			}
		}
		return entitiesTracksCount;
	}
	
	/**
	 * A cached cover is set at once. Otherwise the handler applies the bitmap later, but only when
	 * its id matches entityId, so a stale reply for another item is ignored.
	 */
	private void getArtistCover(final ImageView cover) {
		if (imageUrl!=null) {
			Handler coverArtHandler = new Handler() {
		    	public void handleMessage(Message msg) {
		    		BitmapWithId data = (BitmapWithId) msg.obj;
		    		if(entityId.equals(data.id) && data.bitmap!=null) cover.setImageBitmap(data.bitmap);
		    	}
		    };
			Bitmap bm = TTCoverart.getSharedInstance().getCover(entityId, "", "", imageUrl, coverArtHandler, TTCoverart.COVER_NO_BACKING, false);
			if (bm!=null) cover.setImageBitmap(bm);
		}
	}
	
	private void getAlbumCover(final ImageView cover) {
		// imageUrl only decides whether to try the cover cache or show the bundled placeholder;
		// the URL itself is not passed on.
		if (imageUrl!=null) {
			Handler coverArtHandler = new Handler() {
		    	public void handleMessage(Message msg) {
		    		BitmapWithId data = (BitmapWithId) msg.obj;
		    		if(entityId.equals(data.id) && data.bitmap!=null) cover.setImageBitmap(data.bitmap);
		    	}
		    };
			Bitmap bm = TTCoverart.getSharedInstance().getCover(entityId, "", "", "", coverArtHandler, TTCoverart.COVER_NO_BACKING, false);
			if (bm!=null) cover.setImageBitmap(bm);
		} else {
			cover.setImageResource(R.drawable._new_img_cover_small);
		}
	}
	
	/**
	 * Local albums always request a cover in the local mode and keep the layout's image when
	 * neither the cache nor the handler yields a bitmap.
	 */
	private void getLocalAlbumCover(final ImageView cover) {
			Handler coverArtHandler = new Handler() {
		    	public void handleMessage(Message msg) {
		    		BitmapWithId data = (BitmapWithId) msg.obj;
		    		if(entityId.equals(data.id) && data.bitmap!=null) cover.setImageBitmap(data.bitmap);
		    	}
		    };
			Bitmap bm = TTCoverart.getSharedInstance().getCover(entityId, "", "", "", coverArtHandler, TTCoverart.COVER_LOCAL_NO_BACKING, false);
			if (bm!=null) cover.setImageBitmap(bm);
	}
	
	@Override
	protected void applySort() {
		// Show progress bar
		progressBarTop.setVisibility(View.VISIBLE);
		
		new ConcurrentAsyncTask<Void, Void, Void>() {		
			@Override
			protected Void doInBackground(Void... params) {
				
				try {
					// A top-level album list gets the album sort; every other list gets the song
					// sort.
					if ((entityId==null || entityId.length()==0) && entityName.equals(AlbumUtils.class.getCanonicalName()))
						EntitySelectionUtils.applyAlbumSort(entities, sortType);
					else {
						if ((entityId==null || entityId.length()==0) && entityName.equals(PlaylistUtils.class.getCanonicalName()))
							EntitySelectionUtils.applySongSort(entities, sortType);
						else
							EntitySelectionUtils.applySongSort(entities, sortType);
						
						// Without a network, songs are also reordered by
						// sortSongsByOfflineAvailability, replacing the entities reference.
						if(TTOfflineStorage.getSharedInstance().isNetworkAvailable() == false) {
							entities = EntitySelectionUtils.sortSongsByOfflineAvailability(entities);
						}
					}
				} catch(Exception e) {
					Utils.reportError(e, false);
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Hide progress bar
				progressBarTop.setVisibility(View.INVISIBLE);
				
				// Refresh list
				refreshList();
				
				super.onPostExecute(result);
			}
		}.run();
	}
	
	/**
	 * Builds a fresh adapter over entities and offlineEntities each time rather than updating the
	 * old one.
	 */
	private void refreshList() {
		if (lvItems!=null) {
			if (entities!=null && entities.size()>0) {
				int top = -1;
				if (adapter!=null) {
				 	// The previous selected position is read only when an old adapter existed, and
				 	// it is restored only when it is above 0 and inside the new count; for
				 	// example, 7 with a new count of 5 is dropped.
				 	top = lvItems.getSelectedItemPosition();
				}
				
				nothingWasFound.setVisibility(View.GONE);
				adapter = new EntitiesArrayAdapter(this, (List<TTEntity>)entities, offlineEntities);
				adapter.setOnShowProgressBarListener(onShowProgressBarListener);
				adapter.setCurEntityName(entityName);
				lvItems.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				
				// Refresh listview
				lvItems.setVisibility(View.VISIBLE);
				if (top>0 && top<adapter.getCount()) lvItems.setSelection(top);
			} else {
				// An empty or null result shows the nothing-found message and leaves the list view
				// as it was.
				nothingWasFound.setVisibility(View.VISIBLE);
				return;
			}
		}
	}
	
	/**
	 * A lighter reload than prefetchData: no progress bar, no header and no offline entity
	 * refresh. It is used when a database update broadcast names this list.
	 */
	private void updateData() {
		// It also starts when preparation is stopped but an adapter exists; the worker then skips
		// loading because it rechecks the stop flag.
		if(!isShouldStopListPreparation || adapter!=null) {
			new ConcurrentAsyncTask<String, Void, Void>() {		
				
				@Override
				protected Void doInBackground(String... params) {
					try {
						if (!isShouldStopListPreparation) {
							if (isFreeMusic()) {
								getExternalEntities(params[0],params[1]);
							} else {
								getEntities();
							}
						}
					} catch(Exception e) {
						Utils.reportError(e, false);
						e.printStackTrace();
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					if(!isShouldStopListPreparation) refreshList();
				}
			}.run(entityName, entityId);
		}
	}
	
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// The broadcast names the entity type that changed, or carries no name once the
			// caching sync is over.
			String updatedEntityName = intent.getStringExtra(Constants.SP_ENTITY_NAME);
			
			// Detail screens list songs, so they follow SongsUtils updates; top-level screens
			// follow their own entityName. For example, an album detail screen reloads when the
			// SongsUtils name arrives.
			String entity = TextUtils.isEmpty(EntityListActivity.this.entityId) 
						? EntityListActivity.this.entityName : SongsUtils.class.getCanonicalName();
			
			if (entity.equals(updatedEntityName)) {
				EntityListActivity.this.updateData();
			} 
			// An empty name triggers the full reload, hides the banner and runs the one-time
			// offline-song search check.
			if(TextUtils.isEmpty(updatedEntityName)) {
				// caching sync was over so hide synchronization layout:
				EntityListActivity.this.hideSynchronizationNotification();
				EntityListActivity.this.prefetchData();
				EntityListActivity.this.checkSharedPreferencesForSearchOfflineSongs();
			}
		}
	};
	
	@Override
	protected void processListItemClick(View item, int position) {
		if (adapter!=null) {
			// Subtracting the header count maps the clicked row back to an adapter index.
			TTEntity entity = adapter.getItem(position - lvItems.getHeaderViewsCount());
			if (entity!=null) {
				if (adapter.isSelectionForOffline || adapter.isSelectionForShare || adapter.isSelectionForPlaylist || adapter.isSelectionForMenu) {
					// While selecting for offline, share or playlist, the first local item clicked
					// shows an alert and clears its flag, so the alert is not repeated while the
					// flag stays false.
					if ((entity.getClass().equals(TTLocalSong.class) || entity.getClass().equals(TTLocalAlbum.class) || entity.getClass().equals(TTLocalArtist.class) ||
						 entity.getClass().equals(TTLocalGenre.class) || entity.getClass().equals(TTLocalFolder.class)) && 
						 !adapter.isSelectionForMenu && isShouldShowLocalItemAlert) {
						showAlertLocalItem();
						isShouldShowLocalItemAlert = false;
					}
					EntitiesArrayAdapter.ViewHolder holder = (EntitiesArrayAdapter.ViewHolder)item.getTag();
					// Clicking the row in selection mode acts as a tap on its checkbox, so the
					// adapter's own toggle logic runs.
					holder.cb.performClick();
					
				} else {
					if (entity.getClass().equals(TTSong.class) || entity.getClass().equals(TTExternalSong.class) || entity.getClass().equals(TTLocalSong.class)) {
						TTSong song = (TTSong) entity;
						// With no network, a song that is not stored offline and is not local
						// cannot play; if it is also not external, an alert is shown at most once
						// while the flag allows it.
						if (!TTOfflineStorage.getSharedInstance().isNetworkAvailable() && !TTOfflineStorage.getSharedInstance().getIsOffline(song.id) && !(song instanceof TTLocalSong)) {
							if (!TTOfflineStorage.getSharedInstance().isNetworkAvailable() && !TTOfflineStorage.getSharedInstance().getIsOffline(song.id) && !(song instanceof TTExternalSong)) {
								if (isShouldShowNonOfflineItemAlert) {
									isShouldShowNonOfflineItemAlert = false;
									showAlertNonOfflineItem();
								}
							}
						} else {
							// The play queue is every playable song in adapter order: with a
							// network all songs, otherwise only those stored offline, external or
							// local. Playback starts at the clicked song.
							ArrayList<TTSong> array = new ArrayList<TTSong>();
							for (TTEntity ent: adapter.getValues()) {
								if (ent.getClass() == TTSong.class || ent.getClass() == TTExternalSong.class || ent.getClass() == TTLocalSong.class) {
									TTSong sng = (TTSong) ent;
									if (TTOfflineStorage.getSharedInstance().isNetworkAvailable() || TTOfflineStorage.getSharedInstance().getIsOffline(sng.id) || sng instanceof TTExternalSong || sng instanceof TTLocalSong) {
										array.add(sng);
									}
								}
							}
							startPlaying(array, song);
							PlayerService mService = PlayerService.getSharedService();
							// After playback starts, the song opens its detail view only when the
							// player service exists.
							if (mService!=null) entity.switchToDetail(this);
						}
					} else {
						entity.switchToDetail(this);
					}
				}
			}
		}
	}
	
	@Override
	protected void onItemMenuClicked(int id) {
		// result decides whether menu selection ends afterwards. Delete and add keep it open, info
		// and favorite close it, and share and offline close it only when they return true.
		boolean result = true;
		
		switch (id) {
			case R.id.btnInformationMenu: adapter.performInfo(); break;
			case R.id.btnDeleteMenu: {
					// A playlist id is passed only on the playlist screen, where entityId names
					// the playlist the songs are removed from.
					String playlistId = PlaylistUtils.class.getCanonicalName().equals(entityName) ? entityId : null;
					adapter.performDelete(playlistId); 
					result = false;
				} break;
			case R.id.btnShareMenu: result = adapter.performShare(); break;
			case R.id.btnAddMenu: adapter.performAdd(); result = false; break;
			case R.id.btnOfflineMenu: result = adapter.performOffline(); break;
			case R.id.btnFavoriteMenu: adapter.performFavorite(); break;
		}
		if (result) {
			setSelectionForMenu(false, null);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The extra is compared with the constant's own value, and clearing it makes the menu open
		// only on this first resume.
		if(this.shouldOpenMenu!=null && this.shouldOpenMenu.equals(Constants.SP_SHOULD_OPEN_MENU)) {
			this.shouldOpenMenu = null;
			this.getSlidingMenu().showMenu(true);
		}
		this.checkSharedPreferencesForRequiredActions();
		// Registered on each resume and unregistered in onPause, so updates reach only a visible
		// screen and every registration has a matching removal.
		this.registerReceiver(mUpdateReceiver, new IntentFilter(Constants.DB_UPDATED_BROADCAST));
	}
	
	@Override
	public void onPause() {
		this.unregisterReceiver(mUpdateReceiver);
		super.onPause();
	}
	
}
