/*
 * Builds the context menu shown as a fragment. infiltrateItems picks entries from the fragment
 * arguments and the network state, fills two parallel lists with labels and their string resource
 * ids, then inflates one TextView per entry with separators between them. Tapping an entry
 * dismisses the fragment through the hosting TTActivity and dispatches on the entry's resource id
 * to an activity action. Entries with an _inactive id are drawn grey and lead only to the
 * not-available action, so a menu keeps the same shape whether or not an action is possible.
 */
package ru.draralix.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.draralix.api.AlbumUtils;
import ru.draralix.api.ArtistUtils;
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
import ru.draralix.api.externalmusic.AlbumsDataAdapter;
import ru.draralix.api.externalmusic.ArtistsDataAdapter;
import ru.draralix.api.externalmusic.GenresDataAdapter;
import ru.draralix.api.externalmusic.SongsDataAdapter;
import ru.draralix.common.TTOfflineStorage;
import ru.draralix.common.Utils;

public class MenuFragment extends Fragment {

	/**
	 * Labels in display order; index i here pairs with index i of menuItemsIdx, since each menuAdd
	 * helper appends to both lists.
	 */
	private ArrayList<String> menuItems;
	/**
	 * String resource ids of the entries; they serve as action keys in processMenuItemClick and as
	 * the grey-text test when rendering.
	 */
	private ArrayList<Integer> menuItemsIdx;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scrollView = (ScrollView) inflater.inflate(R.layout._new_menu_fragment, container, false);
		TableLayout tblItems = (TableLayout) scrollView.findViewById(R.id.tableItems);
		infiltrateItems(inflater, tblItems);
		return scrollView;
	}
	
	private void processMenuItemClick(int idx) {
		// The host must be a TTActivity, or the cast throws. The menu is dismissed before the
		// action runs, for active and inactive entries alike.
		TTActivity activity = (TTActivity) getActivity();
		activity.dismissMenuFragment();

		// idx is the row position, mapped back to its resource id. Add-to-collection runs the same
		// menuActionOffline as download-for-offline, all six inactive ids go to
		// menuActionNotAvaialble, and an unmatched id only dismisses the menu.
		switch (menuItemsIdx.get(idx)) {
			case R.string.ui__menu__download_for_offline:		
				activity.menuActionOffline();
				break;
				
			case R.string.ui__menu__add_to_collection:		
				activity.menuActionOffline();
				break;
				
			case R.string.ui__menu__add_to_playlist:		
				activity.menuActionAddToPlaylist();
				break;
				
			case R.string.ui__menu__share:		
				activity.menuActionShare();
				break;
				
			case R.string.ui__menu__new_playlist:		
				activity.menuActionNewPlaylist(null);
				break;
				
			case R.string.ui__menu__settings:		
				activity.menuActionSettings();
				break;
				
			case R.string.ui__menu__help:		
				activity.menuActionHelp();
				break;
				
			case R.string.ui__menu__sort:		
				activity.menuActionSort();
				break;
				
			case R.string.ui__menu__sort_inactive:		
				activity.menuActionNotAvaialble();
				break;
				
			case R.string.ui__menu__new_playlist_inactive:		
				activity.menuActionNotAvaialble();
				break;
				
			case R.string.ui__menu__add_to_playlist_inactive:		
				activity.menuActionNotAvaialble();
				break;
				
			case R.string.ui__menu__share_inactive:		
				activity.menuActionNotAvaialble();
				break;
				
			case R.string.ui__menu__download_for_offline_inactive:		
				activity.menuActionNotAvaialble();
				break;
				
			case R.string.ui__menu__add_to_collection_inactive:		
				activity.menuActionNotAvaialble();
				break;

			default:
				break;
		}
	}
	
	private void infiltrateItems(LayoutInflater inflater, TableLayout tblItems) {
		// Both lists are rebuilt each time the view is created, so entries never pile up across
		// recreations.
		menuItems = new ArrayList<String>();
		menuItemsIdx = new ArrayList<Integer>();
		
		Bundle args = this.getArguments();
		// Without arguments the menu falls back to Settings and Help.
		if (args != null) {
            boolean isOffline;
            // Offline means the shared offline storage reports no network; together with
            // isCloudEntitiesExist it decides whether download, add-to-playlist and share appear
            // active.
            if (!TTOfflineStorage.getSharedInstance().isNetworkAvailable()) {
                isOffline = true;
            } else {
                isOffline = false;
            }
			// Missing boolean keys read as false, so a bundle without them yields inactive
			// download, playlist and share entries and an inactive sort.
			boolean isCloudEntitiesExist = args.getBoolean("isCloudEntitiesExist", false);
			boolean isEntitiesExist = args.getBoolean("isEntitiesExist", false);
			
			String isSearch = args.getString("search");
			if ((isSearch != null) && (isSearch.equalsIgnoreCase("search"))) {
				
				// A missing searchListNumber reads as 0. Lists 0 and 2 add a sort entry, lists 1,
				// 3 and 4 do not, and any other number adds nothing, leaving an empty menu.
				switch (args.getInt("searchListNumber")) {
					case 0:
						if ((isOffline) || (!isCloudEntitiesExist)) {
							menuAddOfflineInactive();
							menuAddToPlaylistInactive();
							menuAddShareInactive();
						} else {
							menuAddOffline();
							menuAddToPlaylist();
							menuAddShare();
						}
						if (isEntitiesExist) {
							menuAddSort();
						} else {
							menuAddSortInactive();
						}
						menuAddSettings();
						menuAddHelp();
						break;
						
					case 1:
						if ((isOffline) || (!isCloudEntitiesExist)) {
							menuAddOfflineInactive();
							menuAddToPlaylistInactive();
							menuAddShareInactive();
						} else {
							menuAddOffline();
							menuAddToPlaylist();
							menuAddShare();
						}
						menuAddSettings();
						menuAddHelp();
						break;
						
					case 2:
						if ((isOffline) || (!isCloudEntitiesExist)) {
							menuAddOfflineInactive();
							menuAddToPlaylistInactive();
							menuAddShareInactive();
						} else {
							menuAddOffline();
							menuAddToPlaylist();
							menuAddShare();
						}
						if (isEntitiesExist) {
							menuAddSort();
						} else {
							menuAddSortInactive();
						}
						menuAddSettings();
						menuAddHelp();
						break;
						
					case 3:
						if ((isOffline) || (!isCloudEntitiesExist)) {
							menuAddOfflineInactive();
							menuAddToPlaylistInactive();
							menuAddShareInactive();
						} else {
							menuAddOffline();
							menuAddToPlaylist();
							menuAddShare();
						}
						menuAddSettings();
						menuAddHelp();
						break;
						
					case 4:
						if ((isOffline) || (!isCloudEntitiesExist)) {
							menuAddOfflineInactive();
							menuAddToPlaylistInactive();
							menuAddShareInactive();
						} else {
							menuAddOffline();
							menuAddToPlaylist();
							menuAddShare();
						}
						menuAddSettings();
						menuAddHelp();
						break;
	
					default:
						break;
				}					
				
			} else {
			
				String entityName = args.getString("settings");
				if ((entityName != null) && (entityName.equalsIgnoreCase("settings"))) {
					// The settings screen gets only Help.
					menuAddHelp();
				} else {
					entityName = args.getString("entityName");
					String entityId = args.getString("entityId");
					
					// entityName is a fully qualified class name, compared by identity with the
					// known classes below. If it can't be loaded, the error is reported and
					// entityClass stays null; with a non-null entityId that null then matches the
					// third branch and gets the full download, playlist, share and sort set, while
					// with a null entityId it ends in the final Settings and Help branch.
					Class<?> entityClass = null;
					try {
						entityClass = Class.forName(entityName);
					} catch (ClassNotFoundException e) {
						Utils.reportError(e, false);
						e.printStackTrace();
					}
					
					// Branches are tested top to bottom, so order decides the menu. External
					// album, artist and genre adapters match here only with an id, while the
					// external songs adapter matches regardless; without an id the other three
					// fall through to the last branch.
					if (((entityId != null) && ((entityClass == AlbumsDataAdapter.class) || 
											   (entityClass == ArtistsDataAdapter.class) || 
											   (entityClass == GenresDataAdapter.class))) || 
						 (entityClass == SongsDataAdapter.class)) {
						
						// External entity
						if (isOffline) {
							// External content offers only add-to-collection, greyed while
							// offline; isCloudEntitiesExist plays no part here.
							menuAddToCollectionInactive();
						} else {
							menuAddToCollection();
						}
						menuAddSettings();
						menuAddHelp();
						
					} else if ((entityClass == LocalArtistUtils.class) || (entityClass == LocalAlbumUtils.class) ||
							 (entityClass == LocalGenreUtils.class) || (entityClass == LocalSongsUtils.class)) {
						
						// Local library views show only Settings.
						menuAddSettings();
						
					} else if (((entityId != null) && (entityClass != PlaylistUtils.class) && (entityClass != AlbumUtils.class)) ||
							    (entityClass == SongsUtils.class)) {
						
						// This branch takes any class opened with an id except playlists and
						// albums, so folder, source, artist, genre and favorites with an id land
						// here with sort, and the songs list matches even without an id. Sort is
						// active only when isEntitiesExist is true.
						if ((isOffline) || (!isCloudEntitiesExist)) {
							menuAddOfflineInactive();
							menuAddToPlaylistInactive();
							menuAddShareInactive();
						} else {
							menuAddOffline();
							menuAddToPlaylist();
							menuAddShare();
						}
						if (isEntitiesExist) {
							menuAddSort();
						} else {
							menuAddSortInactive();
						}
						menuAddSettings();
						menuAddHelp();
						
					} else if (entityClass == AlbumUtils.class) {
						
						// Reached only for AlbumUtils; sort appears only at the album list root,
						// without entityId, and not inside one album.
						if ((isOffline) || (!isCloudEntitiesExist)) {
							menuAddOfflineInactive();
							menuAddToPlaylistInactive();
							menuAddShareInactive();
						} else {
							menuAddOffline();
							menuAddToPlaylist();
							menuAddShare();
						}
						if (entityId == null) {
							if (isEntitiesExist) {
								menuAddSort();
							} else {
								menuAddSortInactive();
							}
						}
						menuAddSettings();
						menuAddHelp();
						
					} else if ((((entityId != null) && (entityClass == PlaylistUtils.class)) ||
								   (entityClass == FolderUtils.class) ||
									entityClass == SourceUtils.class || 
									entityClass == ArtistUtils.class ||
									entityClass == GenreUtils.class)) {
						
						// Playlist
						if ((isOffline) || (!isCloudEntitiesExist)) {
							// Reached by a single playlist and, without an id, by the folder,
							// source, artist and genre lists; none of these get a sort entry.
							menuAddOfflineInactive();
							menuAddToPlaylistInactive();
							menuAddShareInactive();
						} else {
							menuAddOffline();
							menuAddToPlaylist();
							menuAddShare();
						}
						menuAddSettings();
						menuAddHelp();
						
					} else if (entityClass == PlaylistUtils.class) {
						
						// User is at playlist root
						if (!isOffline) {
							// At the playlist root, PlaylistUtils without an id, New Playlist
							// stays active online even when there is nothing to download or share;
							// offline, every entry including New Playlist is greyed.
							if ((isCloudEntitiesExist)) {
								menuAddOffline();
								menuAddToPlaylist();
								menuAddShare();
							} else {
								menuAddOfflineInactive();
								menuAddToPlaylistInactive();
								menuAddShareInactive();
							}
							menuAddNewPlaylist();
						} else {
							menuAddOfflineInactive();
							menuAddToPlaylistInactive();
							menuAddShareInactive();
							menuAddNewPlaylistInactive();
						}
						menuAddSettings();
						menuAddHelp();
						
					} else if (entityClass == FavoriteUtils.class) {
                        // Favorites without an id get the same set as the third branch: download,
                        // playlist and share, sort, Settings and Help.
                        if ((isOffline) || (!isCloudEntitiesExist)) {
                            menuAddOfflineInactive();
                            menuAddToPlaylistInactive();
                            menuAddShareInactive();
                        } else {
                            menuAddOffline();
                            menuAddToPlaylist();
                            menuAddShare();
                        }
                        if (isEntitiesExist) {
                            menuAddSort();
                        } else {
                            menuAddSortInactive();
                        }
                        menuAddSettings();
                        menuAddHelp();
					} else {
						
						// Any other class, including a null one reached without an id, gets
						// Settings and Help.
						menuAddSettings();
						menuAddHelp();
						
					}
				}
			}
		} else {
			menuAddSettings();
			menuAddHelp();
		}
		
		
		for (int i = 0; i < menuItems.size(); i++) {
			TextView item = (TextView) inflater.inflate(R.layout._new_menu_fragment_item, null, false);
			// idx is captured per iteration so each click listener reports its own row.
			final int idx = i;
			int resId = menuItemsIdx.get(i);
			if ((resId == R.string.ui__menu__download_for_offline_inactive) || 
				(resId == R.string.ui__menu__add_to_collection_inactive) || 
			    (resId == R.string.ui__menu__add_to_playlist_inactive)  ||
			    (resId == R.string.ui__menu__share_inactive)  ||
			    (resId == R.string.ui__menu__sort_inactive)  ||
			    (resId == R.string.ui__menu__new_playlist_inactive)) {
				
				// Inactive entries are drawn in opaque grey but keep their click listener, so a
				// tap still dismisses the menu and reports the action as unavailable.
				item.setTextColor(0xFF838383);
			}
			item.setText(menuItems.get(i));
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					processMenuItemClick(idx);
				}
			});
			tblItems.addView(item);
			// Separators go only between rows: three entries give two separators, and an empty
			// menu adds no views at all.
			if (i != (menuItems.size() - 1)) {
				View separator = inflater.inflate(R.layout._new_menu_fragment_item_separator, null, false); 
				tblItems.addView(separator);
			}
		}
	}

	/**
	 * Each menuAdd helper appends the localized label and its resource id together; call order is
	 * display order, and the id later decides the row's color and action.
	 */
	private void menuAddSettings() {
		menuItems.add(TTApplication.R().getString(R.string.ui__menu__settings));
		menuItemsIdx.add(R.string.ui__menu__settings);
	}
	
	private void menuAddOffline() {
		menuItems.add(TTApplication.R().getString(R.string.ui__menu__download_for_offline));
		menuItemsIdx.add(R.string.ui__menu__download_for_offline);
	}
	
	private void menuAddOfflineInactive() {
		menuItems.add(TTApplication.R().getString(R.string.ui__menu__download_for_offline_inactive));
		menuItemsIdx.add(R.string.ui__menu__download_for_offline_inactive);
	}
	
	private void menuAddToCollection() {
		menuItems.add(TTApplication.R().getString(R.string.ui__menu__add_to_collection));
		menuItemsIdx.add(R.string.ui__menu__add_to_collection);
	}
	
	private void menuAddToCollectionInactive() {
		menuItems.add(TTApplication.R().getString(R.string.ui__menu__add_to_collection_inactive));
		menuItemsIdx.add(R.string.ui__menu__add_to_collection_inactive);
	}
	
	private void menuAddToPlaylist() {
		menuItems.add(TTApplication.R().getString(R.string.ui__menu__add_to_playlist));
		menuItemsIdx.add(R.string.ui__menu__add_to_playlist);
	}

	private void menuAddToPlaylistInactive() {
		menuItems.add(TTApplication.R().getString(R.string.ui__menu__add_to_playlist_inactive));
		menuItemsIdx.add(R.string.ui__menu__add_to_playlist_inactive);
	}
	
	private void menuAddShare() {
		menuItems.add(TTApplication.R().getString(R.string.ui__menu__share));
		menuItemsIdx.add(R.string.ui__menu__share);
	}
	
	private void menuAddShareInactive() {
		menuItems.add(TTApplication.R().getString(R.string.ui__menu__share_inactive));
		menuItemsIdx.add(R.string.ui__menu__share_inactive);
	}
	
	private void menuAddSort() {
		menuItems.add(TTApplication.R().getString(R.string.ui__menu__sort));
		menuItemsIdx.add(R.string.ui__menu__sort);
	}
	
	private void menuAddSortInactive() {
		menuItems.add(TTApplication.R().getString(R.string.ui__menu__sort_inactive));
		menuItemsIdx.add(R.string.ui__menu__sort_inactive);
	}
	
	private void menuAddNewPlaylist() {
		menuItems.add(TTApplication.R().getString(R.string.ui__menu__new_playlist));
		menuItemsIdx.add(R.string.ui__menu__new_playlist);
	}
	
	private void menuAddNewPlaylistInactive() {
		menuItems.add(TTApplication.R().getString(R.string.ui__menu__new_playlist_inactive));
		menuItemsIdx.add(R.string.ui__menu__new_playlist_inactive);
	}
	
	private void menuAddHelp() {
		menuItems.add(TTApplication.R().getString(R.string.ui__menu__help));
		menuItemsIdx.add(R.string.ui__menu__help);
	}
}
