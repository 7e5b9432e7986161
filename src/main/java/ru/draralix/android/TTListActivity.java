/*
 * Base screen for lists of entities shown through an EntitiesArrayAdapter. It switches the adapter
 * between a normal state and four selection modes: offline, share, add-to-playlist and the
 * long-tap menu. It does this by setting the adapter's flags and flipping the top bar between
 * child 0, the count bar (child 1) and the menu bar (child 2). Marked entities are expanded into
 * songs with EntitySelectionUtils, then sent either to ShareUtils or to the add-to-playlist
 * dialog. It follows the player's current song to highlight its row and refresh the mini cover.
 * The sort dialog saves the choice to shared preferences and to the player service before calling
 * applySort. The lifecycle methods toggle the list-preparation stop flag and playback
 * notifications.
 */
package ru.draralix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.draralix.api.EntitySelectionUtils;
import ru.draralix.api.ShareUtils;
import ru.draralix.common.BitmapWithId;
import ru.draralix.common.ConcurrentAsyncTask;
import ru.draralix.common.Constants;
import ru.draralix.common.EntitiesArrayAdapter;
import ru.draralix.common.LastFmUtils;
import ru.draralix.common.TTCoverart;
import ru.draralix.common.TTDatabaseHelper;
import ru.draralix.common.TTOfflineStorage;
import ru.draralix.common.Utils;
import ru.draralix.entities.TTAlbum;
import ru.draralix.entities.TTArtist;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTExternalSong;
import ru.draralix.entities.TTFolder;
import ru.draralix.entities.TTGenre;
import ru.draralix.entities.TTLocalSong;
import ru.draralix.entities.TTPlaylist;
import ru.draralix.entities.TTSong;
import ru.draralix.entities.TTSource;

/**
 * processListItemClick, applySort and refreshHeaderViewsDetailText are empty here, so taps,
 * sorting and header text do nothing until a subclass overrides them.
 */
public class TTListActivity extends TTActivity {
	protected TextView textSelectedEntitiesCount;
	protected ListView lvItems;
	protected EntitiesArrayAdapter adapter;
	protected RelativeLayout topbarContextLayout;
	protected View bottomBar;
	protected RelativeLayout nothingWasFound;
	protected String lastAlbumId, lastSongId;
	/**
	 * Set true in onStop and false in onResume; this class only writes it.
	 */
	protected boolean isShouldStopListPreparation = false;
	protected boolean isShouldShowLocalItemAlert = true;
	protected boolean isShouldShowNonOfflineItemAlert = true;
	protected boolean isCloudEntitiesExist = false;
	/**
	 * Keyed by song id and holding only true values; a song that is not offline is absent rather
	 * than mapped to false.
	 */
	protected Map<String, Boolean> offlineEntities;
	protected List<? extends TTEntity> entities;
	protected RelativeLayout topbarMainLayout;
	protected ImageView btnTopbarCheck;
	protected ImageView btnTopbarAction1;
	protected ProgressBar progressBarTop;
	protected ImageView btnTopbarSelectAll;
	/**
	 * Starts at ARTIST and is replaced in onCreate by the player service's sort type when the
	 * service exists.
	 */
	protected TTDatabaseHelper.SORT sortType = TTDatabaseHelper.SORT.ARTIST;

	protected AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parentView, View childView,
								int position, long id) {
			processListItemClick(childView, position);
		}
	};

	protected void processListItemClick(View childView, int position){

	}

	/**
	 * Returning true consumes the long press, so the list does not also report a normal item click
	 * for it.
	 */
	protected AdapterView.OnItemLongClickListener listViewItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parentView,
									   View childView, int position, long id) {
			processItemLongClick(childView, position);
			return true;
		}
	};

	/**
	 * The row's ViewHolder tag holds the checkbox, and the checkbox tag holds the entity. Because
	 * && binds tighter than ||, the test reads "not a container type, or network available". A
	 * song opens the menu offline, while an album with no network shows the toast.
	 */
	protected void processItemLongClick(View childView, int position){
		if (adapter != null && childView != null) {
			EntitiesArrayAdapter.ViewHolder holder = (EntitiesArrayAdapter.ViewHolder) childView.getTag();
			if (holder != null && holder.cb != null){
				if (holder.cb.getTag() != null){
					TTEntity selectedEntity = (TTEntity) holder.cb.getTag();
					if (!(selectedEntity instanceof TTAlbum) && !(selectedEntity instanceof  TTArtist)
							&& !(selectedEntity instanceof TTPlaylist) && !(selectedEntity instanceof TTFolder)
							&& !(selectedEntity instanceof TTSource) && !(selectedEntity instanceof TTGenre)
							|| TTOfflineStorage.getSharedInstance().isNetworkAvailable()){
						onStartMenuSelections(childView, position, selectedEntity);
					}else{
						showToastLightShort(getString(R.string.ui__menu__alert_not_available_without_inet));
					}
				}
			}
		}
	}

	/**
	 * When the top bar shows mainLayout, the long-pressed entity starts menu selection. When a
	 * selection bar is already showing, the long press is passed on to processListItemClick like a
	 * tap.
	 */
	protected void onStartMenuSelections(View childView, int position, TTEntity selectedEntity){
		if (flipperTopbar.getCurrentView().getId() == R.id.mainLayout){
			setSelectionForMenu(true, selectedEntity);
		}else{
			processListItemClick(childView, position);
		}
	}

	protected void showAlertLocalItem() {
		String text = TTApplication.R().getString(R.string.j__dialog__alert_local_item);
		showTextAlertDialog(null, text, null, false);
	}

	protected void showAlertNonOfflineItem() {
		String text = TTApplication.R().getString(R.string.j__dialog__alert_non_offline_item);
		showTextAlertDialog(null, text, null, false);
	}

	/**
	 * Returns false so the ListView still gets the touch for scrolling and clicks after the menu
	 * fragment is dismissed.
	 */
	protected View.OnTouchListener listViewOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (isMenuFragmentShown) {
				dismissMenuFragment();
			}
			return false;
		}
	};

	protected EntitiesArrayAdapter.OnShowProgressBarListener onShowProgressBarListener = new EntitiesArrayAdapter.OnShowProgressBarListener() {
		@Override
		public void ShowProgressBar() {
			progressBarTop.setVisibility(View.VISIBLE);
		}

		@Override
		public void HideProgressBar() {
			if (isActivityAvailable)
				progressBarTop.setVisibility(View.GONE);
		}
	};

	/**
	 * Marks are cleared whenever the adapter is not already in offline mode, including a call with
	 * false while the mode is already off. The listener refreshes the counter on every mark change
	 * while the mode is on.
	 */
	protected void setSelectionForOffline(boolean value) {
		if (adapter != null) {
			// Checked before the flag is overwritten, so re-entering the mode while already in it
			// keeps the current marks.
			if (!adapter.isSelectionForOffline) {
				adapter.cleanMarkedEntities();
				btnTopbarAction1.setImageResource(R.drawable._new_ic_list_item_flipper_offline);
				updateSelectedEntitiesCount(0);
			}
			adapter.isSelectionForOffline = value;
			adapter.notifyDataSetChanged();
			adapter.resetBtnSelectBehaviour();

			if (value) {
				adapter
						.setOnEntityMarkedListener(new EntitiesArrayAdapter.OnEntityMarkedListener() {

							@Override
							public void OnMarked() {
								updateSelectedEntitiesCount(adapter
										.getMarkedEntitiesCount());
							}
						});
				flipperTopbar.setDisplayedChild(1);
			} else {
				flipperTopbar.setDisplayedChild(0);
			}
		}
	}

	/**
	 * Same pattern as setSelectionForOffline, with the share icon on the action button and the
	 * share flag.
	 */
	protected void setSelectionForShare(boolean value) {
		if (adapter != null) {
			if (!adapter.isSelectionForShare) {
				adapter.cleanMarkedEntities();
				btnTopbarAction1.setImageResource(R.drawable._new_ic_list_item_flipper_share);
				updateSelectedEntitiesCount(0);
			}
			adapter.isSelectionForShare = value;
			adapter.notifyDataSetChanged();
			adapter.resetBtnSelectBehaviour();

			if (value) {
				adapter
						.setOnEntityMarkedListener(new EntitiesArrayAdapter.OnEntityMarkedListener() {

							@Override
							public void OnMarked() {
								updateSelectedEntitiesCount(adapter
										.getMarkedEntitiesCount());
							}
						});
				flipperTopbar.setDisplayedChild(1);
			} else {
				flipperTopbar.setDisplayedChild(0);
			}
		}
	}

	/**
	 * Same pattern as setSelectionForOffline, with the add icon and the playlist flag.
	 */
	protected void setSelectionForPlaylist(boolean value) {
		if (adapter != null) {
			if (!adapter.isSelectionForPlaylist) {
				adapter.cleanMarkedEntities();
				btnTopbarAction1.setImageResource(R.drawable._new_ic_list_item_flipper_add);
				updateSelectedEntitiesCount(0);
			}
			adapter.isSelectionForPlaylist = value;
			adapter.notifyDataSetChanged();
			adapter.resetBtnSelectBehaviour();

			if (value) {
				adapter
						.setOnEntityMarkedListener(new EntitiesArrayAdapter.OnEntityMarkedListener() {

							@Override
							public void OnMarked() {
								updateSelectedEntitiesCount(adapter
										.getMarkedEntitiesCount());
							}
						});
				flipperTopbar.setDisplayedChild(1);
			} else {
				flipperTopbar.setDisplayedChild(0);
			}
		}
	}

	@Override
	public void hideItemsMenu(){
		// Acts only while the menu bar is displayed, so calling it from another selection mode
		// leaves that mode alone.
		if (flipperTopbar.getCurrentView().getId() == R.id.songs_menu){
			setSelectionForMenu(false, null);
		}
	}

	/**
	 * Marks are reset and the long-pressed entity pre-marked (count 1) only when entering menu
	 * mode from outside it. Any exception is printed and swallowed, which can leave the adapter
	 * and top bar partly updated.
	 */
	protected void setSelectionForMenu(boolean value, TTEntity selectedEntity){
		try {
			if (adapter != null) {
				if (!adapter.isSelectionForMenu && value){
					adapter.cleanMarkedEntities();
					adapter.setSelection(selectedEntity);
					updateSelectedEntitiesCount(1);
				}
				adapter.isSelectionForMenu = value;
				adapter.notifyDataSetChanged();
				adapter.resetBtnSelectBehaviour();
				if (value) {
					FlurryAgent.logEvent(getString(R.string.flurry_longtap_selection));
					adapter.setOnEntityMarkedListener(new EntitiesArrayAdapter.OnEntityMarkedListener() {

						@Override
						public void OnMarked() {
							int count = adapter.getMarkedEntitiesCount();
							// Unmarking the last item leaves menu mode automatically; the
							// recursive call passes false, so it skips the mark reset.
							if (count == 0){
								setSelectionForMenu(false, null);
							}else{
								updateSelectedEntitiesCount(adapter.getMarkedEntitiesCount());
								adapter.refreshMenu(itemsMenu);
							}
						}
					});
					flipperTopbar.setDisplayedChild(2);
					adapter.refreshMenu(itemsMenu);
					PlayerService playerService = PlayerService.getSharedService();
					int vis = View.VISIBLE;
					// Add-to-queue and its divider are hidden when there is no player service or
					// its song list is empty, since there is no queue to add to.
					if (playerService == null || playerService.isSongsListEmpty()){
						vis = View.GONE;
					}
					bottomBar.findViewById(R.id.btnAddToQueue).setVisibility(vis);
					bottomBar.findViewById(R.id.divider).setVisibility(vis);
					bottomBar.setVisibility(View.VISIBLE);
				} else {
					flipperTopbar.setDisplayedChild(0);
					bottomBar.setVisibility(View.GONE);
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	private void updateSelectedEntitiesCount(int count) {
		if (textSelectedEntitiesCount != null) {
			textSelectedEntitiesCount.setText(String.valueOf(count));
		}
	}

	/**
	 * Rebuilds the map on each call; non-song entities never enter it. With null entities the
	 * previous map stays as it was.
	 */
	protected void getOfflineEntities() {
		if (entities != null){
			offlineEntities = new HashMap<String, Boolean>();
			for (TTEntity entity : entities) {
				if (entity instanceof TTSong && TTOfflineStorage.getSharedInstance().getIsOffline(entity.id)){
					offlineEntities.put(entity.id, true);
				}
			}
		}
	}

	/**
	 * Copies the adapter's marked map values into a list; an empty selection makes no share call.
	 */
	protected void fetchMarkedEntitiesForShare() {
		Map<String, TTEntity> markedEntities = adapter.getMarkedEntitiesById();
		List<TTEntity> entityList = new ArrayList<TTEntity>();
		for (Map.Entry<String, TTEntity> item : markedEntities.entrySet()) {
			entityList.add(item.getValue());
		}
		if (entityList != null && entityList.size() > 0) {
			processMarkedEntitiesForShare(entityList);
		}
	}

	protected void fetchMarkedEntitiesForPlaylist() {
		Map<String, TTEntity> markedEntities = adapter.getMarkedEntitiesById();
		List<TTEntity> entityList = new ArrayList<TTEntity>();
		for (Map.Entry<String, TTEntity> item : markedEntities.entrySet()) {
			entityList.add(item.getValue());
		}
		if (entityList != null && entityList.size() > 0) {
			processMarkedEntitiesForPlaylist(entityList);
		}
	}

	/**
	 * Containers among the marked entities are expanded into their songs before sharing. The
	 * progress bar is shown and hidden through the ShareUtils callbacks. On success a text/plain
	 * ACTION_SEND chooser carries the subject and URL, but only while the activity is still
	 * available.
	 */
	private void processMarkedEntitiesForShare(List<TTEntity> entities) {
		FlurryAgent.logEvent(getString(R.string.flurry_share));
		ArrayList<TTSong> songs = new ArrayList<TTSong>();
		EntitySelectionUtils.recursiveProcessSongsToOffline(songs, entities);
		ShareUtils.shareSongs(songs, new ShareUtils.OnShareMusic() {

			@Override
			public void showProgress() {
				progressBarTop.setVisibility(View.VISIBLE);
			}

			@Override
			public void shareSucceed(String url, String messageSubject) {
				if (isActivityAvailable) {
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, messageSubject);
					sendIntent.putExtra(Intent.EXTRA_TEXT, url);
					startActivity(Intent.createChooser(sendIntent, TTApplication.R().getString(
							R.string.ui__share__share)));
				}
			}

			@Override
			public void hideProgress() {
				if (isActivityAvailable)
					progressBarTop.setVisibility(View.GONE);
			}

		});
	}

	/**
	 * Only song ids are passed to the dialog, after containers are expanded the same way as for
	 * sharing.
	 */
	private void processMarkedEntitiesForPlaylist(List<TTEntity> entities) {
		ArrayList<TTSong> songs = new ArrayList<TTSong>();
		EntitySelectionUtils.recursiveProcessSongsToOffline(songs, entities);
		ArrayList<String> songsIds = new ArrayList<String>();
		for (TTSong song : songs){
			songsIds.add(song.id);
		}
		showAddToPlaylistDialog(songsIds);
	}

	/**
	 * The shared player service must exist here, because it is used without a null check. The row
	 * highlight updates only when the song id changes. The cover reloads only when the album id
	 * also changes, so going from song A to song B on the same album keeps the current cover.
	 */
	@Override
	public void UpdatePlayerCover(){
		showMiniPlayerIfNeed();
		String songId = PlayerService.getSharedService().getCurSongId();
		if (lastSongId == null || !lastSongId.equals(songId)){
			lastSongId = songId;
			if (adapter != null){
				adapter.setCurSongId(lastSongId);
				adapter.notifyDataSetChanged();
			}
			if (cover != null){
				final TTSong song = PlayerService.getSharedService().getCurSong();
				String albumId = null;
				if (song != null){
					albumId = song.album_id;
				}
				if (lastAlbumId == null || !lastAlbumId.equals(albumId)){
					lastAlbumId = albumId;
					// обновляем обложку
					if (song == null){
						// Each branch sets the placeholder first. A bitmap returned at once
						// replaces it; otherwise the handler sets it when loading finishes.
						cover.setImageResource(R.drawable._new_img_cover_small);
					}else if (song instanceof TTLocalSong){
						cover.setImageResource(R.drawable._new_img_cover_small);
						// Local songs pass an empty URL and the local cover mode, and use an
						// inline handler equivalent to getCoverLoadedHendler.
						Bitmap coverImage = TTCoverart.getSharedInstance().getCover(song.album_id, song.album, song.artist, "", new Handler(){
							@Override
							public void handleMessage(Message message) {
								final BitmapWithId data = (BitmapWithId)message.obj;
								if (data.id.equals(song.album_id)){
									if (data.bitmap != null){
										cover.setImageBitmap(data.bitmap);
									}
								}
							}
						}, TTCoverart.COVER_LOCAL_NO_BACKING, false);
						if (coverImage != null){
							cover.setImageBitmap(coverImage);
						}
					}else{
						cover.setImageResource(R.drawable._new_img_cover_small);
						String url = null;
						// External songs take their URL from getCoverArtUrl. Other songs use
						// cover_art_url, and fall back to a Last.fm lookup when it is null.
						if (song instanceof TTExternalSong){
							url = song.getCoverArtUrl();
						}else{
							if (song.cover_art_url != null){
								url = song.cover_art_url;
							}else{ // если обложки нет - пытаемся с ласт-фм
								Bitmap coverImage = LastFmUtils.getCover(song.artist, song.album, song.album_id, getCoverLoadedHendler(song), false);
								if (coverImage != null){
									cover.setImageBitmap(coverImage);
								}
								// Returns after the Last.fm request so the TTCoverart lookup below
								// is not also started with a null URL.
								return;
							}
						}

						Bitmap coverImage = TTCoverart.getSharedInstance().getCover(song.album_id, song.album, song.artist, url, getCoverLoadedHendler(song), TTCoverart.COVER_NO_BACKING, false);
						if (coverImage != null){
							cover.setImageBitmap(coverImage);
						}
					}
				}
			}
		}
	}

	/**
	 * The handler compares the result id with the album id of the song it was created for. A late
	 * bitmap for a different album is dropped, but one for the same album id is shown even after
	 * the track changes.
	 */
	private Handler getCoverLoadedHendler(final TTSong song){
		return new Handler(){
			@Override
			public void handleMessage(Message message) {
				final BitmapWithId data = (BitmapWithId) message.obj;
				if (data.id.equals(song.album_id)){
					if (data.bitmap != null){
						cover.setImageBitmap(data.bitmap);
					}
				}
			}
		};
	}

	@Override
	public void menuActionOffline(){
		setSelectionForOffline(true);
	}

	@Override
	public void menuActionShare(){
		setSelectionForShare(true);
	}

	@Override
	public void menuActionAddToPlaylist(){
		setSelectionForPlaylist(true);
	}

	/**
	 * Titles are built only for sorts with a nonzero title resource, while selectedIndex and the
	 * click index refer to positions in SORT.values().
	 */
	@Override
	public void menuActionSort(){
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(TTApplication.R().getString(R.string.j__dialog__select_sort_order));
			TTDatabaseHelper.SORT[] sorts = TTDatabaseHelper.SORT.values();
			int selectedIndex = 0;
			ArrayList<String> temp = new ArrayList<String>(sorts.length);
			for(int i=0; i<sorts.length; i++){
				if(sorts[i].getTitleResId() != 0){
					temp.add(getString(sorts[i].getTitleResId()));
				}
				if (sorts[i].equals(sortType)){
					selectedIndex = i;
				}
			}
			final TTDatabaseHelper.SORT[] _sorts = sorts;
			String[] _temp = new String[temp.size()];
			for (int i=0; i<temp.size(); i++){
				_temp[i] = temp.get(i);
			}
			// Tapping a choice saves sortType at once. Only Ok calls applySort, so Cancel keeps
			// the saved choice without re-sorting the list.
			builder.setSingleChoiceItems(_temp, selectedIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sortType = _sorts[which];
					saveSortType(sortType);
				}
			});
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					applySort();
				}
			});
			builder.setNegativeButton(TTApplication.R().getString(R.string.j__dialog__cancel), null);
			AlertDialog alert = builder.create();
			alert.show();
		}
		catch (Exception e){
			Utils.reportError(e, false);
			e.printStackTrace();
		}
	}

	public void refreshHeaderViewsDetailText(){

	};

	protected void applySort(){

	}

	/**
	 * Stores the enum name under SP_SORT_TYPE with commit(), then pushes the same value to the
	 * player service when one exists, so onCreate of later screens reads it back.
	 */
	protected void saveSortType(final TTDatabaseHelper.SORT sortType){
		new ConcurrentAsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params){
				SharedPreferences mPrefs = getSharedPreferences(Constants.SHARED_PREFERENCES_NAME,Activity.MODE_PRIVATE);
				SharedPreferences.Editor ed = mPrefs.edit();
				ed.putString(Constants.SP_SORT_TYPE, sortType.name());
				ed.commit();
				PlayerService playerService = PlayerService.getSharedService();
				if (playerService != null){
					playerService.setSortType(sortType);
				}
				return null;
			}
		}.run();
	}

	/**
	 * The index comes from indexOf, which uses equals. If selectedSong is not in the array, the
	 * index is -1, and that value is both saved and passed to setPlaylist.
	 */
	protected void startPlaying(List<TTSong> array, TTSong selectedSong){
		final int indexOfSelectedItem = array.indexOf(selectedSong);
		new ConcurrentAsyncTask<Object, Void, Void>(){
			@Override
			protected Void doInBackground(Object... params){
				SharedPreferences mPrefs = getSharedPreferences(Constants.SHARED_PREFERENCES_NAME,Activity.MODE_PRIVATE);
				SharedPreferences.Editor ed = mPrefs.edit();
				// params[0] is the boxed index passed to run below.
				ed.putInt(Constants.SP_SONG_INDEX_LAST_PLAYED, (Integer)params[0]);
				ed.commit();
				return null;
			}
		}.run(indexOfSelectedItem);
		if (adapter != null){
			adapter.setCurSongId(selectedSong.id);
			adapter.notifyDataSetChanged();
		}
		PlayerService playerService = PlayerService.getSharedService();
		if (playerService != null){
			// The playlist is set before requestPlay so playback starts from the chosen index. The
			// loaded flag is set afterwards.
			playerService.setPlaylist(array, indexOfSelectedItem, true);
			playerService.requestPlay();
			playerService.setIsPlayerSongsAlreadyLoaded(true);
		}
	}

	@Override
	protected void onStop(){
		// Set before super.onStop() so preparation code checking the flag sees it as soon as the
		// activity stops.
		isShouldStopListPreparation = true;
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		PlayerService playerService = PlayerService.getSharedService();
		if (playerService != null){
			sortType = playerService.getSortType();
		}
	}

	@Override
	protected void onResume() {
		// Cleared before super.onResume() so preparation restarted during resume is not stopped at
		// once.
		isShouldStopListPreparation = false;
		super.onResume();

		PlayerService songsPlayer = PlayerService.getSharedService();
		if (songsPlayer != null) {
			// Playback notifications are off while this list is in the foreground; onPause turns
			// them back on.
			songsPlayer.setNotificationsPlaybackEnabled(false);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		PlayerService songsPlayer = PlayerService.getSharedService();
		if (songsPlayer != null) {
			songsPlayer.setNotificationsPlaybackEnabled(true);
		}

	}

	public interface CloudItemFindListener {
		void onFind();
	}

}
