/*
 * Shows music entities (songs, albums, artists, folders, playlists, genres, sources and
 * separators) as ListView rows and keeps a set of marked rows that a selection menu acts on.
 * getView binds each row from the entity and the shared mark state, and checkbox clicks update
 * that same state. refreshMenu counts the marked entities, sets the menu buttons and decides
 * whether the favorite and offline actions add or remove. The perform methods then use that
 * decision, so refreshMenu must run before them. A second constructor serves the older list
 * screen: its rows start as null placeholders that are filled a page at a time by reflective
 * CommonUtils calls.
 */
package ru.draralix.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.draralix.android.PlayerService;
import ru.draralix.android.R;
import ru.draralix.android.SongListActivity;
import ru.draralix.android.TTActivity;
import ru.draralix.android.TTApplication;
import ru.draralix.android.TTListActivity;
import ru.draralix.android.TrackInfoActivity;
import ru.draralix.api.CommonUtils;
import ru.draralix.api.EntitySelectionUtils;
import ru.draralix.api.FavoriteUtils;
import ru.draralix.api.LocalGenreUtils;
import ru.draralix.api.PlaylistUtils;
import ru.draralix.api.ShareUtils;
import ru.draralix.api.SongsUtils;
import ru.draralix.entities.TTAlbum;
import ru.draralix.entities.TTArtist;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTExternalSong;
import ru.draralix.entities.TTFolder;
import ru.draralix.entities.TTGenre;
import ru.draralix.entities.TTLocalAlbum;
import ru.draralix.entities.TTLocalArtist;
import ru.draralix.entities.TTLocalFolder;
import ru.draralix.entities.TTLocalGenre;
import ru.draralix.entities.TTLocalSong;
import ru.draralix.entities.TTPlaylist;
import ru.draralix.entities.TTSeparator;
import ru.draralix.entities.TTSong;
import ru.draralix.entities.TTSource;

public class EntitiesArrayAdapter extends ArrayAdapter<TTEntity> {

	/**
	 * Screen that owns the list; it is null only when the older-screen constructor was used, and
	 * getView uses that null to switch to the legacy row path.
	 */
	private final TTActivity context;

	/**
	 * The same list the ArrayAdapter superclass shows, so edits here (remove, set) change the rows
	 * directly and need notifyDataSetChanged afterwards.
	 */
	private final List<TTEntity> values;

	/**
	 * Cover and folder placeholders decoded once in the constructor and passed to formatHolder;
	 * either stays null if its decode throws.
	 */
	private Bitmap placeHolder;
	private Bitmap folderHolder;

	/**
	 * View types returned by getItemViewType; they must stay in 0..2 because getViewTypeCount
	 * reports 3.
	 */
	public static final int VIEW_TYPE_NORMAL_ENTITY = 0;
	public static final int VIEW_TYPE_IMAGE_ENTITY = 1;
	public static final int VIEW_TYPE_SEPARATOR = 2;

	/**
	 * Told on each mark or unmark, so the screen can refresh its counts or menu.
	 */
	private OnEntityMarkedListener onEntityMarkedListener;
	private OnShowProgressBarListener onShowProgressBarListener;
	/**
	 * Marked rows keyed by entity id, so marking the same id twice keeps one entry; the menu
	 * actions iterate its values.
	 */
	private Map<String, TTEntity> markedEntitiesById;
	/**
	 * Songs found already flagged for offline while rows were bound in offline selection mode.
	 */
	private Map<String, TTEntity> offlineAvailableSongsById;
	/**
	 * When any of these four flags is true, rows show checkboxes and unchecked rows are dimmed;
	 * when all are false, checkboxes are hidden.
	 */
	public boolean isSelectionForOffline;
	public boolean isSelectionForPlaylist;
	public boolean isSelectionForMenu;
	public boolean isSelectionForShare;
	/**
	 * Decides whether the next selectAllEntities call selects or clears; it flips on each call.
	 */
	public boolean shouldSelectAllEntities = true;
	/** The older list screen's row flipped open by a long press, and its offline check boxes. */
	public ViewFlipper prevFlipper;
	/**
	 * Shows the older screen's checkbox on song rows.
	 */
	public boolean showOfflineControl;
	/** Starts of the pages of placeholder rows already asked for. */
	private final Set<Integer> requestedPages = new HashSet<Integer>();
	/** The older list screen's list and sort. */
	private String legacyEntityName, legacyEntityId, legacySortField;
	/**
	 * Entity id to its wanted-offline flag; checkbox clicks and select-all only change ids that
	 * are already keys.
	 */
	private Map<String, Boolean> offlineEntities;

	/**
	 * Darkens the cover of an unchecked row in selection mode; a null filter restores it.
	 */
	ColorFilter colorFilter = new PorterDuffColorFilter(Color.DKGRAY,
			PorterDuff.Mode.DARKEN);

	/**
	 * Set by refreshMenu: true means performFavorite makes the marked songs favorites, false means
	 * it removes them.
	 */
	private boolean mMakeFav;
	/**
	 * Set by refreshMenu: true means performOffline queues downloads, false means it clears the
	 * offline flag of marked offline songs.
	 */
	private boolean mMakeOffline;

	/**
	 * Child views of one row, kept as the row's tag so a recycled row skips findViewById; the
	 * fields a layout lacks stay null.
	 */
	public class ViewHolder {
		public TextView textView;
		public ImageView indicator1;
		public ImageView indicator2;
		public ImageView imgIdentity;
		public ImageView imgFavorite;
		public ImageView imageView;
		public TextView detailTextView;
		public TextView textDuration;
		public CheckBox cb;
		public Handler coverArtHandler;
		public String requestedCoverArtId;
		public ProgressBar imageLoadingProgress;
		public ImageView arrow;
		public ViewFlipper flipper;
	}

	/**
	 * Makes the next selectAllEntities call select rather than clear.
	 */
	public void resetBtnSelectBehaviour() {
		shouldSelectAllEntities = true;
	}

	/**
	 * Marks an entity without redrawing rows or calling the mark listener.
	 */
	public void setSelection(TTEntity entity) {
		markedEntitiesById.put(entity.id, entity);
	}

	/**
	 * Canonical name of a CommonUtils class; performDelete instantiates it by reflection for
	 * non-song rows, and performFavorite compares it with FavoriteUtils to tell whether this is
	 * the favorites list.
	 */
	private String curEntityName;

	/**
	 * Sets the current entity name for deletion purposes
	 * @param entityName
	 */
	public void setCurEntityName(String entityName) {
		this.curEntityName = entityName;
	}

	/**
	 * Selects all markable entities or deselects all of them, alternating
	 * on each call.
	 */
	public void selectAllEntities() {

		// Selecting skips rows already marked and rows entityCanBeMarked rejects; for example
		// three songs and a separator give three marks, and the next call removes all of them.
		if (shouldSelectAllEntities) {

			for (TTEntity entity : values) {
				if (markedEntitiesById.containsKey(entity.id)
						|| !entityCanBeMarked(entity))
					continue;
				markedEntitiesById.put(entity.id, entity);
				if (isSelectionForOffline && offlineEntities.containsKey(entity.id))
					offlineEntities.put(entity.id, true);
			}

		} else {

			// Clearing removes every row's id, markable or not, and resets its offline flag if it
			// has one.
			for (TTEntity entity : values) {
				markedEntitiesById.remove(entity.id);
				if (isSelectionForOffline && offlineEntities.containsKey(entity.id))
					offlineEntities.put(entity.id, false);
			}
		}

		notifyDataSetChanged();

		shouldSelectAllEntities = !shouldSelectAllEntities;

		if (onEntityMarkedListener != null) {
			onEntityMarkedListener.OnMarked();
		}

	}

	/**
	 * Separators and all local items (songs, albums, artists, folders, genres) are left out of
	 * select-all.
	 */
	private boolean entityCanBeMarked(TTEntity entity) {
		return !((entity instanceof TTSeparator)
				|| (entity instanceof TTLocalSong)
				|| (entity instanceof TTLocalAlbum)
				|| (entity instanceof TTLocalArtist)
				|| (entity instanceof TTLocalFolder) || (entity instanceof TTLocalGenre));
	}

	private String curSongId;

	/**
	 * Id of the song whose row shows both playing indicators.
	 */
	public void setCurSongId(String curSongId) {
		this.curSongId = curSongId;
	}

	public interface OnEntityMarkedListener {
		void OnMarked();
	}

	public interface OnShowProgressBarListener {
		void ShowProgressBar();

		void HideProgressBar();
	}

	/**
	 * No offline map is given, so the other constructor creates an empty one.
	 */
	public EntitiesArrayAdapter(TTActivity context, List<TTEntity> values) {
		this(context, values, null);
	}

	/**
	 * A caller's offline map is kept as the same object, so later changes made here are seen by
	 * the caller.
	 */
	public EntitiesArrayAdapter(TTActivity context,	List<TTEntity> values, Map<String, Boolean> offlineEntities){
		super(context, R.layout._new_list_item, R.id.tbText, values);
		this.context = context;
		this.values = values;
		markedEntitiesById = new HashMap<String, TTEntity>();
		offlineAvailableSongsById = new HashMap<String, TTEntity>();
		try {
			placeHolder = BitmapFactory.decodeResource(context.getResources(),
					R.drawable._new_img_cover_small);
		} catch (Exception e) {
			Utils.reportError(e, false);
			e.printStackTrace();
		}
		try {
			folderHolder = BitmapFactory.decodeResource(context.getResources(),
					R.drawable._new_img_list_item_folder);
		} catch (Exception e) {
			Utils.reportError(e, false);
			e.printStackTrace();
		}

		this.offlineEntities = offlineEntities == null? new HashMap<String, Boolean>(): offlineEntities;

	}

	/**
	 * For the older list screen (SongListActivity): its rows start as placeholders (null), which
	 * getView fills a page at a time from the screen's list (a CommonUtils class name and an
	 * entity id), in the sort its preferences hold when the adapter is made.
	 */
	public EntitiesArrayAdapter(Activity legacyContext, List<TTEntity> values, String entityName, String entityId) {
		super(legacyContext, R.layout.regulartableitem, R.id.tbText, values);
		this.context = null;
		this.values = values;
		markedEntitiesById = new HashMap<String, TTEntity>();
		offlineEntities = new HashMap<String, Boolean>();
		legacyEntityName = entityName;
		legacyEntityId = entityId;
		// The sort field is read from the older screen's preferences once, with an empty string
		// when unset, and is used for every later page request.
		legacySortField = legacyContext.getSharedPreferences(SongListActivity.PREF_NAME, 0).getString("sortField", "");
	}

	public void setOnEntityMarkedListener(OnEntityMarkedListener listener) {
		onEntityMarkedListener = listener;
	}

	public void setOnShowProgressBarListener(OnShowProgressBarListener listener) {
		onShowProgressBarListener = listener;
	}

	public List<TTEntity> getValues() {
		synchronized (values) {
			return values;
		}
	}

	public int getEntitiesCount() {
		return values.size();
	}

	/**
	 * Counts only TTSong rows, so separators, albums and other containers are not included.
	 */
	public int getTracksCount() {

		int tracksCount = 0;

		for (TTEntity entity : values)
		{
			if (entity instanceof TTSong)
				++tracksCount;
		}

		return tracksCount;
	}

	public Map<String, TTEntity> getMarkedEntitiesById () {
		return markedEntitiesById;
	}

	public Map<String, TTEntity> getOfflineAvailableSongsById() {
		return offlineAvailableSongsById;
	}

	public Map<String, Boolean> getOfflineEntities() {
		return offlineEntities;
	}

	public int getMarkedEntitiesCount() {
		return markedEntitiesById.size();
	}

	/**
	 * True when any entity in the offline map has been unchecked.
	 */
	public boolean isOfflineSongWasDeselected() {

		return offlineEntities.containsValue(false);
	}

	public void removeEntityFromMarkedAndOffline(TTEntity entity) {

		markedEntitiesById.remove(entity.id);
		offlineAvailableSongsById.remove(entity.id);
	}

	public void cleanMarkedAndOfflineEntities() {
		markedEntitiesById.clear();
		offlineAvailableSongsById.clear();
	}

	public void cleanMarkedEntities() {
		markedEntitiesById.clear();
	}

	/**
	 * Returns only the marked entities that are songs, in map order, without expanding albums or
	 * other containers.
	 */
	public List<TTSong> getMarkedSongs() {
		List<TTSong> songs = new ArrayList<TTSong>();
		for (TTEntity entity : markedEntitiesById.values())
			if (entity instanceof TTSong)
				songs.add((TTSong) entity);
		return songs;
	}

	/**
	 * Replaces the first non-separator row whose id matches, and marks it offline if storage now
	 * says so; the download handler in performOffline calls this for each finished song.
	 */
	public void replaceItem(TTEntity newEntity) {

		if (newEntity == null || values == null || values.size() <=0)
			return;

		int idx = -1;

		for (TTEntity entity: values)
		{
			if ((entity instanceof TTSeparator) || entity.id == null || !entity.id.equals(newEntity.id))
				continue;

			idx = values.indexOf(entity);
			break;
		}

		if (idx != -1){

			values.set(idx, newEntity);

			if (TTOfflineStorage.getSharedInstance().getIsOffline(newEntity.id)){
				offlineEntities.put(newEntity.id, true);
			}

			notifyDataSetChanged();
		}

	}

	/**
	 * Separator rows cannot be clicked or selected.
	 */
	@Override
	public boolean isEnabled(int position) {
		if (values.get(position) instanceof TTSeparator) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	/**
	 * Songs use the plain row layout and all other entities use the cover layout; the legacy null
	 * placeholders fall into the image type because null is no instance of either class.
	 */
	@Override
	public int getItemViewType(int position) {
		TTEntity entity = values.get(position);
		if (entity instanceof TTSeparator) {
			return VIEW_TYPE_SEPARATOR;
		}

		if (entity instanceof TTSong) {
			return VIEW_TYPE_NORMAL_ENTITY;
		}

		return VIEW_TYPE_IMAGE_ENTITY;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only the older-screen constructor leaves context null.
		if (context == null)
			return getLegacyView(position, convertView);

		TTEntity entity = values.get(position);
		View rowView = convertView;

		ViewHolder holder = null;

		// Separators get no holder, so their reused view only needs inflating once.
		if (entity instanceof TTSeparator) {
			if (rowView == null) {

				rowView = View.inflate(context,
						R.layout._new_list_separator, null);
			}
		} else {
			if (rowView == null) {

				// The ListView only hands back a convertView of the same view type, so a reused
				// row always has the layout its entity type needs.
				rowView = View
						.inflate(
								context,
								(entity instanceof TTSong) ? R.layout._new_list_item
										: R.layout._new_list_item_cover, null);

				holder = new ViewHolder();
				holder.textView = (TextView) rowView.findViewById(R.id.tbText);
				holder.indicator1 = (ImageView) rowView
						.findViewById(R.id.indicator1);
				holder.indicator2 = (ImageView) rowView
						.findViewById(R.id.indicator2);

				holder.imgIdentity = (ImageView) rowView
						.findViewById(R.id.imgIdentity);
				holder.imgFavorite = (ImageView) rowView
						.findViewById(R.id.imgFavorite);
				holder.imageView = (ImageView) rowView
						.findViewById(R.id.cover);
				holder.imageLoadingProgress = (ProgressBar) rowView
						.findViewById(R.id.imgLoadingProgress);
				holder.detailTextView = (TextView) rowView
						.findViewById(R.id.tbDetailText);
				holder.textDuration = (TextView) rowView
						.findViewById(R.id.textDuration);
				holder.cb = (CheckBox) rowView.findViewById(R.id.cb);

				final ViewHolder holderTouse = holder;

				// The listener is set once per inflated row and finds its entity from the checkbox
				// tag, which is reset on each bind.
				holder.cb.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						TTEntity entity = (TTEntity) v.getTag();
						// In offline selection mode a click inverts the entity's wanted-offline
						// flag, for ids that are already keys in the map.
						if (isSelectionForOffline
								&& offlineEntities.containsKey(entity.id)) {
							offlineEntities.put(
									entity.id,
									!offlineEntities
											.get(entity.id));
						}
						CheckBox cb = (CheckBox) v;
						// Checking marks the row (calling the listener only if it was new) and
						// restores normal colors; unchecking dims the row, unmarks it and calls
						// the listener.
						if (cb.isChecked()) {
							if (!markedEntitiesById.containsKey(entity.id)) {
								markedEntitiesById.put(entity.id, entity);
								if (onEntityMarkedListener != null) {
									onEntityMarkedListener.OnMarked();
								}
							}
							holderTouse.textView
									.setTextColor(Constants.LV_TEXT1_COLOR_NORMAL);
							holderTouse.detailTextView
									.setTextColor(Constants.LV_TEXT2_COLOR_NORMAL);
							if (holderTouse.textDuration != null) {
								holderTouse.textDuration
										.setTextColor(Constants.LV_TEXT1_COLOR_NORMAL);
							}
							if (holderTouse.imageView != null) {
								holderTouse.imageView
										.setColorFilter(null);
							}
						} else {
							holderTouse.textView
									.setTextColor(Constants.LV_TEXT1_COLOR_OFFLINE);
							holderTouse.detailTextView
									.setTextColor(Constants.LV_TEXT2_COLOR_OFFLINE);
							if (holderTouse.textDuration != null) {
								holderTouse.textDuration
										.setTextColor(Constants.LV_TEXT1_COLOR_OFFLINE);
							}
							if (holderTouse.imageView != null) {
								holderTouse.imageView
										.setColorFilter(colorFilter);
							}
							markedEntitiesById.remove(entity.id);
							if (onEntityMarkedListener != null) {
								onEntityMarkedListener.OnMarked();
							}
						}
					}
				});

				// Runs only when the row is first inflated, not when it is reused.
				entity.disableDetailText(holder);

				rowView.setTag(holder);

			} else {
				holder = (ViewHolder) rowView.getTag();
			}

			// Recycled rows keep the previous entity's state, so every indicator and icon is reset
			// before this entity sets its own.
			if (holder.indicator1 != null) {
				holder.indicator1.setVisibility(View.INVISIBLE);
			}
			if (holder.indicator2 != null) {
				holder.indicator2.setVisibility(View.INVISIBLE);
			}
			// Only the current song's row shows the playing indicators.
			if ((entity instanceof TTSong) && entity.id.equals(curSongId)) {
				holder.indicator1.setVisibility(View.VISIBLE);
				holder.indicator2.setVisibility(View.VISIBLE);
			}

			if (holder.imgIdentity != null) {
				holder.imgIdentity.setVisibility(View.GONE);
			}
			if (holder.imgFavorite != null) {
				holder.imgFavorite.setVisibility(View.GONE);
			}
			if (holder.imageView != null) {
				holder.imageView.setVisibility(View.GONE);
			}
			if (holder.imageLoadingProgress != null) {
				holder.imageLoadingProgress.setVisibility(View.GONE);
			}
			if (holder.textDuration != null) {
				holder.textDuration
						.setTextColor(Constants.LV_TEXT1_COLOR_NORMAL);
			}
			holder.detailTextView.setVisibility(View.GONE);

			// The checkbox follows the mark map, not the view's old state.
			holder.cb.setChecked(markedEntitiesById.containsKey(entity.id));

			if (entity instanceof TTSong) {

				FavoriteUtils fu = FavoriteUtils.getSharedInstance();

				if (fu.getIsFavorite(entity.id)) {
					holder.imgFavorite.setVisibility(View.VISIBLE);
				} else {
					holder.imgFavorite.setVisibility(View.GONE);
				}

				// During offline selection, a song flagged true is marked on bind (calling the
				// listener once) and recorded among offline-available songs.
				if (isSelectionForOffline && offlineEntities != null
						&& offlineEntities.containsKey(entity.id)
						&& offlineEntities.get(entity.id)) {
					if (!markedEntitiesById.containsKey(entity.id)) {
						holder.cb.setChecked(true);

						markedEntitiesById.put(entity.id, entity);

						if (onEntityMarkedListener != null) {
							onEntityMarkedListener.OnMarked();
						}
					}
					if (!offlineAvailableSongsById.containsKey(entity.id)) {
						offlineAvailableSongsById.put(entity.id, entity);
					}
				}
			}

			// With no selection mode, every row is drawn at full color and the checkbox is hidden.
			if (!isSelectionForOffline && !isSelectionForShare
					&& !isSelectionForPlaylist && !isSelectionForMenu) {
				holder.cb.setVisibility(View.GONE);

				holder.textView.setTextColor(Constants.LV_TEXT1_COLOR_NORMAL);
				holder.detailTextView
						.setTextColor(Constants.LV_TEXT2_COLOR_NORMAL);
				if (holder.textDuration != null) {
					holder.textDuration
							.setTextColor(Constants.LV_TEXT1_COLOR_NORMAL);
				}
				if (holder.imageView != null) {
					holder.imageView.setColorFilter(null);
				}
			} else {

				holder.cb.setVisibility(View.GONE);
				holder.cb.setVisibility(View.VISIBLE);

				if (holder.indicator1 != null) {
					holder.indicator1.setVisibility(View.GONE);
				}

				// In selection mode, unchecked rows use the offline text colors and the darkened
				// cover, checked rows the normal ones.
				if (holder.cb.isChecked()) {
					holder.textView
							.setTextColor(Constants.LV_TEXT1_COLOR_NORMAL);
					holder.detailTextView
							.setTextColor(Constants.LV_TEXT2_COLOR_NORMAL);
					if (holder.textDuration != null) {
						holder.textDuration
								.setTextColor(Constants.LV_TEXT1_COLOR_NORMAL);
					}
					if (holder.imageView != null) {
						holder.imageView.setColorFilter(null);
					}
				} else {
					holder.textView
							.setTextColor(Constants.LV_TEXT1_COLOR_OFFLINE);
					holder.detailTextView
							.setTextColor(Constants.LV_TEXT2_COLOR_OFFLINE);
					if (holder.textDuration != null) {
						holder.textDuration
								.setTextColor(Constants.LV_TEXT1_COLOR_OFFLINE);
					}
					if (holder.imageView != null) {
						holder.imageView.setColorFilter(colorFilter);
					}
				}
			}

			// The checkbox click listener reads this tag to know which entity it belongs to.
			holder.cb.setTag(entity);

			// The entity fills in its own texts and cover last, using the placeholders when it has
			// no image.
			entity.formatHolder(holder, placeHolder, folderHolder);
		}

		return rowView;
	}

	// Refresh Menu
	public void refreshMenu(ViewGroup layout) {
		int markedCnt = getMarkedEntitiesCount();
		int tracks = 0;
		int favs = 0;
		int offline = 0;
		int localCnt = 0;

		for (TTEntity entity : markedEntitiesById.values()) {
			if (entity instanceof TTSong) {
				tracks++;

				if (FavoriteUtils.getSharedInstance().getIsFavorite(
						((TTSong) entity).id)) {
					favs++;
				}

				if (TTOfflineStorage.getSharedInstance().getIsOffline(
						((TTSong) entity).id)) {
					offline++;
				}
			}

			if ((entity instanceof TTLocalSong)
					|| (entity instanceof TTLocalAlbum)
					|| (entity instanceof TTLocalArtist)
					|| (entity instanceof TTLocalGenre)
					|| (entity instanceof TTLocalFolder)
			) {
				localCnt++;
			}

		}

		ImageView favBtn = (ImageView) layout.findViewById(R.id.btnFavoriteMenu);

		// The favorite button shows only when every marked entity is a song; with 3 marked songs
		// of which 2 are favorites, mMakeFav is true and the plain icon shows.
		if (markedCnt == tracks) {
			mMakeFav = favs != tracks;
			favBtn.setImageResource(mMakeFav ? R.drawable._new_ic_list_item_flipper_favorite
					: R.drawable._new_ic_list_item_flipper_favorite_selected);
			favBtn.setVisibility(View.VISIBLE);
		} else {
			favBtn.setVisibility(View.GONE);
		}

		TextView itemsCount = (TextView) layout
				.findViewById(R.id.btnItemsCountMenu);

		// Exactly one marked song shows the info button; any other selection shows the count
		// instead.
		if ((markedCnt == tracks) && (tracks == 1)) {
			layout.findViewById(R.id.btnInformationMenu).setVisibility(
					View.VISIBLE);
			itemsCount.setVisibility(View.GONE);
		} else {
			layout.findViewById(R.id.btnInformationMenu).setVisibility(
					View.GONE);
			itemsCount.setText(String.valueOf(markedCnt));
			itemsCount.setVisibility(View.VISIBLE);
		}

		ImageView offline_btn = (ImageView) layout
				.findViewById(R.id.btnOfflineMenu);

		// Any local item hides offline, share, add and delete. Otherwise mMakeOffline is false
		// only when all marked entities are songs and all are offline; for example 2 marked
		// offline songs give false and the selected icon.
		if (localCnt == 0) {
			offline_btn.setVisibility(View.VISIBLE);
			mMakeOffline = (markedCnt != tracks) || (tracks != offline);
			offline_btn
					.setImageResource(mMakeOffline ? R.drawable._new_ic_list_item_flipper_offline
							: R.drawable._new_ic_list_item_flipper_offline_selected);
			layout.findViewById(R.id.btnShareMenu).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.btnAddMenu).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.btnDeleteMenu).setVisibility(View.VISIBLE);
		} else {
			offline_btn.setVisibility(View.INVISIBLE);
			layout.findViewById(R.id.btnShareMenu).setVisibility(View.INVISIBLE);
			layout.findViewById(R.id.btnAddMenu).setVisibility(View.INVISIBLE);
			layout.findViewById(R.id.btnDeleteMenu).setVisibility(
					View.INVISIBLE);
		}
	}

	// MENU BUTTONS PERFORMS

	private boolean checkForInternet() {
		// Shows a toast and returns false when storage reports no network.
		if (!TTOfflineStorage.getSharedInstance().isNetworkAvailable()) {
			context.showToastLightShort(context
					.getString(R.string.ui__menu__alert_not_available_without_inet));
			return false;
		}

		return true;
	}

	/**
	 * Returns false only when downloading is wanted and there is no network; removing offline
	 * copies needs no network.
	 */
	public boolean performOffline() {

		if (mMakeOffline && !checkForInternet()) {
			return false;
		}

		FlurryAgent.logEvent(getContext().getString(R.string.flurry_download));

		List<TTSong> songs = new ArrayList<TTSong>();

		List<TTSong> notOfflineSongs = new ArrayList<TTSong>();

		for (TTEntity entity : markedEntitiesById.values()) {

			if (entity instanceof TTSong) {
				// Songs not yet offline are collected for download; offline songs are cleared when
				// mMakeOffline is false.
				if (!TTOfflineStorage.getSharedInstance().getIsOffline(
						entity.id)) {
					notOfflineSongs.add((TTSong) entity);
				} else if (!mMakeOffline) {
					((TTSong) entity).setIsOffline(false);
					offlineEntities.put(entity.id, false);
					notifyDataSetChanged();
				}
			} else {

				// Containers are expanded into their songs only when downloading.
				if (mMakeOffline) {

					List<TTEntity> entityAsEntity = new ArrayList<TTEntity>();
					entityAsEntity.add(entity);

					EntitySelectionUtils.recursiveProcessSongsToOffline(songs,
							entityAsEntity);
				}
			}
		}

		// With no running player service nothing is queued, yet the method still returns true.
		PlayerService ps = PlayerService.getSharedService();

		if (ps != null) {
			if (!notOfflineSongs.isEmpty()) {
				// Each message from the service carries a song whose row is then replaced, so its
				// offline state updates.
				ps.setSongsToOfflineAndMaybeStartDownload(notOfflineSongs,	new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        TTSong ttSong = (TTSong)message.obj;
                        replaceItem(ttSong);
                    }
                }, null);
			}
			if (!songs.isEmpty()) {
				ps.setSongsToOfflineAndMaybeStartDownload(songs, null, null);
			}
		}

		return true;
	}

	/**
	 * Asks for confirmation, then deletes the marked entities from the library or, with a playlist
	 * id, optionally only from that playlist.
	 */
	public void performDelete(final String playlistId) {

		if (! checkForInternet())
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// The dialog message is plural when more than one entity is marked.
		builder.setMessage(context.getString(markedEntitiesById.size() > 1 ? R.string.j__dialog__delete_elements: R.string.j__dialog__delete_element));
		builder.setPositiveButton(context.getString(TextUtils.isEmpty(playlistId) ? R.string.j__dialog__delete: R.string.j__dialog__delete_from_library),
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				// Songs are deleted through SongsUtils and other rows through the curEntityName
				// class; a failure is reported and the loop goes on with the next entity.
				for (TTEntity entity: markedEntitiesById.values())
				{
					try {

						CommonUtils cu;

						if (entity instanceof TTSong) {
							cu = (CommonUtils) Class.forName(
									SongsUtils.class.getCanonicalName())
									.newInstance();
						} else {
							cu = (CommonUtils) Class.forName(
									curEntityName).newInstance();
						}

						cu.Delete(entity.getId());
						values.remove(entity);

					} catch (Exception e) {
						Utils.reportError(e, false);
					}
				}
				EntitiesArrayAdapter.this.notifyDataSetChanged();
				// Only a TTListActivity gets its header text refreshed and its item menu hidden.
				if (EntitiesArrayAdapter.this.context instanceof TTListActivity) {
					((TTListActivity)EntitiesArrayAdapter.this.context).refreshHeaderViewsDetailText();
					context.hideItemsMenu();
				}
			}
		});
		if (!TextUtils.isEmpty(playlistId))
			builder.setNeutralButton(
					context.getString(R.string.j__dialog__delete_from_playlist),
					new DialogInterface.OnClickListener() {

				// Removes the marked rows and sends all their ids to the playlist in one call.
				public void onClick(DialogInterface dialog, int id) {
					ArrayList<String> songsIds = new ArrayList<String>();
					for (TTEntity entity: markedEntitiesById.values())
					{
						try {
							songsIds.add(entity.getId());
							values.remove(entity);

						} catch (Exception e) {
							Utils.reportError(e, false);
						}
					}
					PlaylistUtils.getSharedInstance().PlaylistSongsRemoveMany(playlistId, songsIds);
					EntitiesArrayAdapter.this.notifyDataSetChanged();
					if (EntitiesArrayAdapter.this.context instanceof TTListActivity) {
						((TTListActivity)EntitiesArrayAdapter.this.context).refreshHeaderViewsDetailText();
						context.hideItemsMenu();
					}
				}
			});
		builder.setNegativeButton(
				TTApplication.R().getString(
						R.string.j__dialog__cancel), null);

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Walks the rows in list order, so the songs come in on-screen order rather than map order,
	 * and expands marked containers into songs.
	 */
	public List<TTSong> getSelectedSongs() {

		List<TTEntity> ttEntities = new ArrayList<TTEntity>();

		for (TTEntity entity : getValues()) {
			if (markedEntitiesById.containsKey(entity.getId())) {
				ttEntities.add(entity);
			}
		}

		List<TTSong> ttSongs = new ArrayList<TTSong>();

		EntitySelectionUtils.recursiveProcessSongsToOffline(ttSongs, ttEntities);

		return ttSongs;
	}
	
	/**
	 * Songs give their own ids and other marked entities give the ids of their expanded songs; the
	 * screen then shows the add-to-playlist dialog with them.
	 */
	public void performAdd() {

		if (!checkForInternet())
			return;

		ArrayList<String> ids = new ArrayList<String>();

		for (TTEntity entity : markedEntitiesById.values()) {

			if (entity instanceof TTSong) {

				ids.add(entity.id);

			} else {

				List<TTSong> ttSongs = new ArrayList<TTSong>();

				List<TTEntity> ttEntities = new ArrayList<TTEntity>();
				ttEntities.add(entity);

				EntitySelectionUtils.recursiveProcessSongsToOffline(ttSongs,
						ttEntities);

				if (ttSongs.size() > 0) {
					for (TTSong song : ttSongs) {
						ids.add(song.id);
					}
				}
			}

		}

		context.showAddToPlaylistDialog(ids);
	}

	/**
	 * Opens one track info screen per marked entity with its id; local and external songs also
	 * send their tag fields, and a local song's genre is read from its file.
	 */
	public void performInfo() {

		FlurryAgent.logEvent(getContext().getString(
				R.string.flurry_song_info));

		for (TTEntity entity : markedEntitiesById.values()) {

			TTSong curSong = (TTSong) entity;

			Intent intent = new Intent(context, TrackInfoActivity.class);
			Bundle bundle = new Bundle();
            bundle.putString("songId", curSong.getId());
			if (curSong instanceof TTLocalSong) {
				bundle.putString("localFileBundle", "localFile");
			} else if (curSong instanceof TTExternalSong) {
				bundle.putString("originActivity", "freemusic");
			}
			if ((curSong instanceof TTExternalSong)
					|| (curSong instanceof TTLocalSong)) {
				
				bundle.putString("title", curSong.title);
				bundle.putString("artist", curSong.artist);
				if (curSong instanceof TTLocalSong) {
					LocalGenreUtils lgu = LocalGenreUtils.getSharedInstance();
					bundle.putString("genre", lgu.getGenreForFile(
								context,
								((TTLocalSong) curSong).path));
				} else {
					bundle.putString("genre", curSong.genre);					
				}
				bundle.putInt("track_number", curSong.track_number);
				bundle.putString("album", curSong.album);
				bundle.putString("album_artist", curSong.album_artist);
			}
			intent.putExtras(bundle);
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	}

	/**
	 * Only songs whose favorite state differs from mMakeFav are toggled; unfavoriting in the
	 * favorites list also removes their rows. With mMakeFav false and 2 favorites marked, both are
	 * unset.
	 */
	public void performFavorite() {

		FlurryAgent.logEvent(getContext().getString(
				R.string.flurry_add_to_favorites));

		boolean isFav;

		for (TTEntity song : markedEntitiesById.values()) {

			isFav = FavoriteUtils.getSharedInstance().getIsFavorite(song.id);

			if (mMakeFav != isFav) {
				((TTSong) song).setIsFavorite(!isFav);
				if (isFav && (curEntityName != null) && curEntityName.equals(FavoriteUtils.class.getCanonicalName()))
					values.remove(song);
			}
		}
		notifyDataSetChanged();
	}

	public boolean performShare() {

		if (!checkForInternet()) {
			return false;
		}

		FlurryAgent.logEvent(getContext().getString(
				R.string.flurry_share));

		ArrayList<TTSong> songs = new ArrayList<TTSong>();

		// One marked entity is shared by its type, and the TTSong check comes first; several
		// marked entities are expanded into songs and shared as songs.
		if (markedEntitiesById.values().size() == 1) {
            TTEntity entity = (TTEntity)markedEntitiesById.values().toArray()[0];

			if (entity instanceof TTSong) {
				songs.add((TTSong) entity);
			} else if (entity instanceof TTAlbum) {
                shareAlbum((TTAlbum)entity);
			} else if (entity instanceof TTArtist) {
                shareArtist((TTArtist)entity);
			} else if (entity instanceof TTPlaylist) {
				sharePlaylist((TTPlaylist) entity);
			} else if (entity instanceof TTFolder) {
                shareFolder((TTFolder)entity);
			} else if (entity instanceof TTSource) {
                shareSource((TTSource)entity);
			} else if (entity instanceof TTGenre) {
                shareGenre((TTGenre)entity);
			}

		} else {

			EntitySelectionUtils.recursiveProcessSongsToOffline(songs,
					markedEntitiesById.values());
		}

		// A single non-song entity leaves this list empty, so only its own share call runs.
		if (!songs.isEmpty()) {
			shareSongs(songs);
		}

		return true;
	}

	/**
	 * The share callbacks drive the progress listener and open a text share chooser only while the
	 * activity is still available.
	 */
	private void shareSongs(ArrayList<TTSong> songs) {
		ShareUtils.shareSongs(songs, new ShareUtils.OnShareMusic() {

			@Override
			public void showProgress() {
				if (onShowProgressBarListener != null) {
					onShowProgressBarListener.ShowProgressBar();
				}
			}

			@Override
			public void shareSucceed(String message, String caption) {
				if (context.getIsActivityAvailable()) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, caption);
					shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    context.startActivity(Intent.createChooser(shareIntent,
                            TTApplication.R().getString(
                                    R.string.ui__share__share)));
				}
			}

			@Override
			public void hideProgress() {
				if (onShowProgressBarListener != null) {
					onShowProgressBarListener.HideProgressBar();
				}
			}

		});

	}

    private void shareAlbum(TTAlbum album) {

        ShareUtils.shareAlbum(album.id, new ShareUtils.OnShareMusic() {

            @Override
            public void showProgress() {
                if (onShowProgressBarListener != null) {
                    onShowProgressBarListener.ShowProgressBar();
                }
            }

            @Override
            public void shareSucceed(String message, String caption) {
                if (context.getIsActivityAvailable()) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, caption);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    context.startActivity(Intent.createChooser(shareIntent,
                            TTApplication.R().getString(
                                    R.string.ui__share__share)));
                }
            }

            @Override
            public void hideProgress() {
                if (onShowProgressBarListener != null) {
                    onShowProgressBarListener.HideProgressBar();
                }
            }

        });
    }

    private void shareArtist(TTArtist artist) {

        ShareUtils.shareArtist(artist.id, new ShareUtils.OnShareMusic() {

            @Override
            public void showProgress() {
                if (onShowProgressBarListener != null) {
                    onShowProgressBarListener.ShowProgressBar();
                }
            }

            @Override
            public void shareSucceed(String message, String caption) {
                if (context.getIsActivityAvailable()) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, caption);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    context.startActivity(Intent.createChooser(shareIntent,
                            TTApplication.R().getString(
                                    R.string.ui__share__share)));
                }
            }

            @Override
            public void hideProgress() {
                if (onShowProgressBarListener != null) {
                    onShowProgressBarListener.HideProgressBar();
                }
            }

        });
    }

    private void sharePlaylist(TTPlaylist playlist) {

        ShareUtils.sharePlaylist(playlist.id, new ShareUtils.OnShareMusic() {

            @Override
            public void showProgress() {
                if (onShowProgressBarListener != null) {
                    onShowProgressBarListener.ShowProgressBar();
                }
            }

            @Override
            public void shareSucceed(String message, String caption) {
                if (context.getIsActivityAvailable()) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, caption);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    context.startActivity(Intent.createChooser(shareIntent,
                            TTApplication.R().getString(
                                    R.string.ui__share__share)));
                }
            }

            @Override
            public void hideProgress() {
                if (onShowProgressBarListener != null) {
                    onShowProgressBarListener.HideProgressBar();
                }
            }

        });
    }


    private void shareFolder(TTFolder folder) {

        ShareUtils.shareFolder(folder.id, new ShareUtils.OnShareMusic() {

            @Override
            public void showProgress() {
                if (onShowProgressBarListener != null) {
                    onShowProgressBarListener.ShowProgressBar();
                }
            }

            @Override
            public void shareSucceed(String message, String caption) {
                if (context.getIsActivityAvailable()) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, caption);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    context.startActivity(Intent.createChooser(shareIntent,
                            TTApplication.R().getString(
                                    R.string.ui__share__share)));
                }
            }

            @Override
            public void hideProgress() {
                if (onShowProgressBarListener != null) {
                    onShowProgressBarListener.HideProgressBar();
                }
            }

        });
    }

    /**
     * A source is shared as its root folder.
     */
    private void shareSource(TTSource source) {

        ShareUtils.shareFolder(source.root_folder_id, new ShareUtils.OnShareMusic() {

            @Override
            public void showProgress() {
                if (onShowProgressBarListener != null) {
                    onShowProgressBarListener.ShowProgressBar();
                }
            }

            @Override
            public void shareSucceed(String message, String caption) {
                if (context.getIsActivityAvailable()) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, caption);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    context.startActivity(Intent.createChooser(shareIntent,
                            TTApplication.R().getString(
                                    R.string.ui__share__share)));
                }
            }

            @Override
            public void hideProgress() {
                if (onShowProgressBarListener != null) {
                    onShowProgressBarListener.HideProgressBar();
                }
            }

        });
    }

    private void shareGenre(TTGenre genre) {

        ShareUtils.shareGenre(genre.id, new ShareUtils.OnShareMusic() {

            @Override
            public void showProgress() {
                if (onShowProgressBarListener != null) {
                    onShowProgressBarListener.ShowProgressBar();
                }
            }

            @Override
            public void shareSucceed(String message, String caption) {
                if (context.getIsActivityAvailable()) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, caption);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    context.startActivity(Intent.createChooser(shareIntent,
                            TTApplication.R().getString(
                                    R.string.ui__share__share)));
                }
            }

            @Override
            public void hideProgress() {
                if (onShowProgressBarListener != null) {
                    onShowProgressBarListener.HideProgressBar();
                }
            }

        });
    }


	/** A row of the older list screen; a placeholder asks for its page and stays blank until it comes. */
	private View getLegacyView(int position, View rowView) {
		if (rowView == null) {
			rowView = View.inflate(getContext(), R.layout.regulartableitem, null);
			ViewHolder holder = new ViewHolder();
			holder.textView = (TextView) rowView.findViewById(R.id.tbText);
			holder.detailTextView = (TextView) rowView.findViewById(R.id.tbDetailText);
			holder.textDuration = (TextView) rowView.findViewById(R.id.textDuration);
			holder.imgIdentity = (ImageView) rowView.findViewById(R.id.imgIdentity);
			holder.imageView = (ImageView) rowView.findViewById(R.id.cover);
			holder.arrow = (ImageView) rowView.findViewById(R.id.arrow);
			holder.flipper = (ViewFlipper) rowView.findViewById(R.id.include);
			holder.cb = (CheckBox) rowView.findViewById(R.id.cb);
			// The older screen's checkbox only updates the mark map and calls no listener.
			holder.cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TTEntity entity = (TTEntity) v.getTag();
					if (((CheckBox) v).isChecked())
						markedEntitiesById.put(entity.id, entity);
					else
						markedEntitiesById.remove(entity.id);
				}
			});
			rowView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) rowView.getTag();
		if (values.get(position) == null)
			loadLegacyPage(position - position % SongListActivity.ITEM_CNT);
		TTEntity entity = values.get(position);
		// The checkbox shows only on song rows and only when showOfflineControl is set, so it is
		// hidden on placeholders.
		holder.cb.setVisibility(showOfflineControl && entity instanceof TTSong ? View.VISIBLE : View.GONE);
		if (entity == null) {
			holder.textView.setText("");
			holder.detailTextView.setVisibility(View.GONE);
			return rowView;
		}
		entity.formatHolder(holder, null, null);
		holder.cb.setTag(entity);
		holder.cb.setChecked(markedEntitiesById.containsKey(entity.id));
		return rowView;
	}

	/** Asks the list's CommonUtils for the page of rows that begins at start, once. */
	private void loadLegacyPage(final int start) {
		if (!requestedPages.add(start))
			return;
		CommonHandler.CommonHandlerCallback onValuesGet = new CommonHandler.CommonHandlerCallback() {
			@Override
			public void handlerError(Exception e) {
				// Forgetting the start after an error lets the next getView of that page ask
				// again.
				requestedPages.remove(start);
				Utils.reportError(e, false);
			}

			@Override
			public void handlerCompleted(ArrayList<TTEntity> result) {
				// Results overwrite the placeholders from start on, stopping at the end of the
				// list if the page is longer than the rows left.
				for (int i = 0; i < result.size() && start + i < values.size(); i++)
					values.set(start + i, result.get(i));
				// Posting to the main looper makes the refresh run on the UI thread, whichever
				// thread delivers the result.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		};
		try {
			CommonUtils utils = (CommonUtils) Class.forName(legacyEntityName).newInstance();
			// With no entity id the list's own values are fetched in ascending order; with an id,
			// the songs of that entity.
			if (TextUtils.isEmpty(legacyEntityId))
				utils.Values(start, SongListActivity.ITEM_CNT, legacySortField, "asc", onValuesGet);
			else
				utils.SongsValues(legacyEntityId, start, SongListActivity.ITEM_CNT, legacySortField, onValuesGet);
		} catch (Exception e) {
			Utils.reportError(e, false);
		}
	}
}
