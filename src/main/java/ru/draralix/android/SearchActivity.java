/*
 * Shows the results of one search query on five swipeable pages: tracks, playlists, albums,
 * artists and genres. prefetchData runs getEntities, which fills one result list per page and sets
 * one cloud-found flag per page through listener callbacks. refreshList then builds an
 * EntitiesArrayAdapter for the page currently shown and binds it to that page's list view. The
 * shared fields adapter, lvItems and nothingWasFound are re-pointed at that page, so later
 * sorting, menu toggling, item clicks and the top-bar selection buttons all act on it. A query
 * confirmed with Enter, a finished sync or an offline-mode toggle each run prefetchData again.
 */
package ru.draralix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.draralix.api.AlbumUtils;
import ru.draralix.api.ArtistUtils;
import ru.draralix.api.EntitySelectionUtils;
import ru.draralix.api.GenreUtils;
import ru.draralix.api.PlaylistUtils;
import ru.draralix.api.SongsUtils;
import ru.draralix.common.ConcurrentAsyncTask;
import ru.draralix.common.Constants;
import ru.draralix.common.EntitiesArrayAdapter;
import ru.draralix.common.TTOfflineStorage;
import ru.draralix.common.Utils;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTExternalSong;
import ru.draralix.entities.TTLocalAlbum;
import ru.draralix.entities.TTLocalArtist;
import ru.draralix.entities.TTLocalGenre;
import ru.draralix.entities.TTLocalSong;
import ru.draralix.entities.TTSong;

/**
 * The song results live in entities, and the other four pages use the lists declared below. All
 * five are replaced together by getEntities.
 */
public class SearchActivity extends TTListActivity {

    /**
     * Holds five pages that are inflated from the same layout. The pages differ only by the tag
     * that MyPagerAdapter sets on each one.
     */
    private ViewPager viewPager;
    /**
     * Results for page 1. The value is null until getEntities first assigns it, and each new
     * search replaces the whole list.
     */
    private List<? extends TTEntity> playlists;
    private List<? extends TTEntity> albums;
    private List<? extends TTEntity> artists;
    private List<? extends TTEntity> genres;
    /**
     * The view of the page that refreshList looked up last. It is null when findViewWithTag found
     * no page with that tag.
     */
    private View currentView;

    /**
     * Starts as "", then takes the "search" intent extra and each non-empty text confirmed with
     * Enter in the search field.
     */
    private String searchString;

    /**
     * The four flags below, together with isCloudEntitiesExist for the songs page, are reset to
     * false at the start of getEntities and set to true by the matching listener's onFind.
     * showMenuFragment passes the flag of the current page to the menu.
     */
    private boolean isCloudPlaylistsExist = false;
    private boolean isCloudAlbumsExist = false;
    private boolean isCloudArtistsExist = false;
    private boolean isCloudGenresExist = false;

    /**
     * Serves five identical list pages. Positions 0 to 4 must line up with the switches in
     * getPageTitle, refreshList and showMenuFragment, so adding a page means changing getCount and
     * all of those switches.
     */
    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Fixed page count, giving positions 0 through 4.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position outside 0 to 4 keeps this empty title.
            String s = "";
            switch (position) {
                case 0:
                    s = TTApplication.R().getString(R.string.j__android__SearchResultActivity__tracks);
                    break;
                case 1:
                    s = TTApplication.R().getString(R.string.j__android__SearchResultActivity__playlists);
                    break;
                case 2:
                    s = TTApplication.R().getString(R.string.j__android__SearchResultActivity__albums);
                    break;
                case 3:
                    s = TTApplication.R().getString(R.string.j__android__SearchResultActivity__artists);
                    break;
                case 4:
                    s = TTApplication.R().getString(R.string.j__android__SearchResultActivity__genres);
                    break;
            }
            return s;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Every page uses the same layout. It is inflated without a parent, and addView below
            // attaches it to the pager.
            View view = inflater.inflate(R.layout._new_search_list, null);

            // The tag is the only link between a position and its view. refreshList finds the page
            // with "viewPagerItem" + position, so position 3 gives "viewPagerItem3".
            switch (position) {
                case 0:
                    view.setTag("viewPagerItem0");
                    break;
                case 1:
                    view.setTag("viewPagerItem1");
                    break;
                case 2:
                    view.setTag("viewPagerItem2");
                    break;
                case 3:
                    view.setTag("viewPagerItem3");
                    break;
                case 4:
                    view.setTag("viewPagerItem4");
                    break;
            }
            ((ViewPager) collection).addView(view, 0);

            // The page view itself is returned as the key object, which is why isViewFromObject
            // can compare by identity.
            return view;
        }

        /**
         * Removes the page view that instantiateItem returned as the key object for this index.
         */
        @Override
        public void destroyItem(View arg0, int index, Object arg2) {
            ((ViewPager) arg0).removeView((View) arg2);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // A view matches only the exact object that instantiateItem returned for it.
            return arg0 == arg1;
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved, so any page the pager recreates starts from a freshly
            // inflated layout.
            return null;
        }
    }

    /**
     * Builds an adapter from the result list of the given page, then binds it to the list view
     * found on that page. When the list is null or empty, adapter keeps the object it already held
     * and the page shows nothingWasFound instead of its list.
     */
    private void refreshList(int position) {
        boolean isEntitiesExist = false;
        String entityName = null;
        switch (position) {
            case 0:
                // Only the songs page also passes offlineEntities to the adapter and sets
                // lastSongId on it as the current song id.
                if (entities != null && entities.size() > 0) {
                    isEntitiesExist = true;
                } else {
                    isEntitiesExist = false;
                }
                if (isEntitiesExist) {
                    adapter = new EntitiesArrayAdapter(this, (List) entities, offlineEntities);
                    adapter.setCurSongId(lastSongId);
                    // The canonical name of the Utils class for this page's type is stored on the
                    // adapter below. It stays null when the page has no results.
                    entityName = SongsUtils.class.getCanonicalName();
                }
                break;
            case 1:
                if (playlists != null && playlists.size() > 0) {
                    isEntitiesExist = true;
                } else {
                    isEntitiesExist = false;
                }
                if (isEntitiesExist) {
                    adapter = new EntitiesArrayAdapter(this, (List) playlists);
                    entityName = PlaylistUtils.class.getCanonicalName();
                }
                break;
            case 2:
                if (albums != null && albums.size() > 0) {
                    isEntitiesExist = true;
                } else {
                    isEntitiesExist = false;
                }
                if (isEntitiesExist) {
                    adapter = new EntitiesArrayAdapter(this, (List) albums);
                    entityName = AlbumUtils.class.getCanonicalName();
                }
                break;
            case 3:
                if (artists != null && artists.size() > 0) {
                    isEntitiesExist = true;
                } else {
                    isEntitiesExist = false;
                }
                if (isEntitiesExist) {
                    adapter = new EntitiesArrayAdapter(this, (List) artists);
                    entityName = ArtistUtils.class.getCanonicalName();
                }
                break;
            case 4:
                if (genres != null && genres.size() > 0) {
                    isEntitiesExist = true;
                } else {
                    isEntitiesExist = false;
                }
                if (isEntitiesExist) {
                    adapter = new EntitiesArrayAdapter(this, (List) genres);
                    entityName = GenreUtils.class.getCanonicalName();
                }
                break;
        }

        // For an empty page entityName is still null, and it is set on whatever adapter was
        // already held.
        if (adapter != null) {
            adapter.setCurEntityName(entityName);
        }

        // страница ищется по тегу, заданному в instantiateItem
        currentView = viewPager.findViewWithTag("viewPagerItem" + position);
        // If this page has not been instantiated yet, lvItems and nothingWasFound keep pointing at
        // the views of the page refreshed before.
        if (currentView != null) {
            lvItems = (ListView) currentView.findViewById(R.id.lvItems);
            nothingWasFound = (RelativeLayout) currentView.findViewById(R.id.nothingWasFound);
        }

        // Nothing is bound while lvItems is null.
        if (lvItems != null) {
            if (isEntitiesExist) {
                nothingWasFound.setVisibility(View.GONE);
                lvItems.setVisibility(View.VISIBLE);
                // The listeners are attached on every rebind because each page has its own
                // ListView.
                adapter.setOnShowProgressBarListener(onShowProgressBarListener);
                lvItems.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                lvItems.setOnItemClickListener(listViewItemClickListener);
                lvItems.setOnItemLongClickListener(listViewItemLongClickListener);
                lvItems.setOnTouchListener(listViewOnTouchListener);
            } else {
                // An empty page hides its list and shows the nothing-found layout. The list keeps
                // whatever adapter it had before.
                nothingWasFound.setVisibility(View.VISIBLE);
                lvItems.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Toggles a MenuFragment inside menuContainer. When the menu is hidden, a new fragment is
     * added under the tag "menuFragment" with arguments that describe the current page. When it is
     * shown, the fragment with that tag is removed. Nothing happens if the layout has no
     * menuContainer.
     */
    @Override
    protected void showMenuFragment() {
        if (findViewById(R.id.menuContainer) != null) {
            try {
                if (!isMenuFragmentShown) {
                    MenuFragment menuFragment = new MenuFragment();
                    Bundle args = new Bundle();
                    // The arguments are a "search" marker, the page index, whether cloud results
                    // were found for that page and whether the page has any results at all.
                    args.putString("search", "search");
                    int searchListNumber = viewPager.getCurrentItem();
                    args.putInt("searchListNumber", searchListNumber);

                    // The page index chosen here picks both the cloud flag and the result list
                    // checked for emptiness. For example, page 2 passes isCloudAlbumsExist and
                    // checks albums.
                    boolean isEntitiesExist = false;
                    switch (searchListNumber) {
                        case 0:
                            args.putBoolean("isCloudEntitiesExist", isCloudEntitiesExist);
                            if (entities != null && entities.size() > 0) {
                                isEntitiesExist = true;
                            }
                            break;
                        case 1:
                            args.putBoolean("isCloudEntitiesExist", isCloudPlaylistsExist);
                            if (playlists != null && playlists.size() > 0) {
                                isEntitiesExist = true;
                            }
                            break;
                        case 2:
                            args.putBoolean("isCloudEntitiesExist", isCloudAlbumsExist);
                            if (albums != null && albums.size() > 0) {
                                isEntitiesExist = true;
                            }
                            break;
                        case 3:
                            args.putBoolean("isCloudEntitiesExist", isCloudArtistsExist);
                            if (artists != null && artists.size() > 0) {
                                isEntitiesExist = true;
                            }
                            break;
                        case 4:
                            args.putBoolean("isCloudEntitiesExist", isCloudGenresExist);
                            if (genres != null && genres.size() > 0) {
                                isEntitiesExist = true;
                            }
                            break;
                    }
                    args.putBoolean("isEntitiesExist", isEntitiesExist);

                    menuFragment.setArguments(args);
                    android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.menuContainer, menuFragment, "menuFragment");
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    // commitAllowingStateLoss lets the menu toggle even after the activity state
                    // has been saved. The cost is that this change may be missing when the state
                    // is restored.
                    fragmentTransaction.commitAllowingStateLoss();
                } else {
                    android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
                    Fragment fragment = fragmentManager.findFragmentByTag("menuFragment");
                    if (fragment != null) {
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.remove(fragment);
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The flag flips after the try block, so it changes even when a transaction threw.
            isMenuFragmentShown = !isMenuFragmentShown;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The pixel format, the hidden soft keyboard and the no-title feature are set before
        // super.onCreate and setContentView, because requestWindowFeature must be called before
        // content is set.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout._new_search);

        initializeMainViews();

        getSlidingMenu().setTouchModeAbove(0);

        searchString = "";
        // Without extras the query stays "". A bundle that has no "search" key gives null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            searchString = extras.getString("search");
        }

        // initializeViews must run before prefetchData, which uses progressBarTop and viewPager.
        initializeViews();

        prefetchData();
    }

    /**
     * Looks up the top-bar views, the search field and the pager, and attaches their listeners.
     * Each top-bar button gets a listener only when findViewById returned it.
     */
    private void initializeViews() {
        progressBarTop = (ProgressBar) findViewById(R.id.progressBar);

        topbarMainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        btnTopbarCheck = (ImageView) findViewById(R.id.btnCheck);
        btnTopbarAction1 = (ImageView) findViewById(R.id.btnAction1);
        btnTopbarSelectAll = (ImageView) findViewById(R.id.btnSelectAll);
        textSelectedEntitiesCount = (TextView) findViewById(R.id.textSelectedEntitiesCount);

        if (btnTopbarAction1 != null) {
            // Closes the active selection mode, then runs the action for that mode on the marked
            // entities. Offline is checked first, then share, and any other case is treated as
            // playlist selection.
            btnTopbarAction1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (adapter != null) {
                        if (adapter.isSelectionForOffline) {
                            // The mode is turned off first, and the marked entities are then read
                            // from the same adapter.
                            setSelectionForOffline(false);
                            fetchMarkedEntitiesForOffline();
                        } else if (adapter.isSelectionForShare) {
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

        if (btnTopbarSelectAll != null) {
            btnTopbarSelectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (adapter != null) {
                        // Marks every entity of the current page's adapter.
                        adapter.selectAllEntities();
                    }
                }
            });
        }

        if (btnTopbarCheck != null) {
            // Closes the active selection mode without acting on the marked entities.
            btnTopbarCheck.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (adapter != null) {
                        if (adapter.isSelectionForOffline) {
                            setSelectionForOffline(false);
                        } else if (adapter.isSelectionForShare) {
                            setSelectionForShare(false);
                        } else {
                            setSelectionForPlaylist(false);
                        }
                    }
                }
            });
        }

        RelativeLayout search = (RelativeLayout) findViewById(R.id.search);
        search.setVisibility(View.VISIBLE);

        final EditText editSearch = (EditText) findViewById(R.id.editSearch);
        // The field starts with the query that opened the screen.
        editSearch.setText(searchString);

        // Only Enter on key-up starts a search, so one press runs it once. Empty text is ignored,
        // but the key is still consumed. Other keys return false and fall through to the field's
        // default handling.
        editSearch.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean processed = false;

                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    InputMethodManager imm = (InputMethodManager) SearchActivity.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before the new search starts.
                    imm.hideSoftInputFromWindow(editSearch.getApplicationWindowToken(), 0);
                    String s = editSearch.getText().toString();
                    if (s.length() > 0) {
                        SearchActivity.this.searchString = s;
                        prefetchData();
                    }
                    processed = true;
                }

                return processed;
            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        MyPagerAdapter pagerAdapter = new MyPagerAdapter();

        viewPager.setAdapter(pagerAdapter);
        // Opens on the tracks page, which is the one prefetchData binds first.
        viewPager.setCurrentItem(0);

        TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.viewPagerIndicator);
        titleIndicator.setViewPager(viewPager);

        // The page-change listener is set on the indicator, which is tied to the pager just above.
        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            // Closes the menu and any selection mode on the old page's adapter before refreshList
            // replaces that adapter for the new page.
            @Override
            public void onPageSelected(int position) {
                if (isMenuFragmentShown)
                    dismissMenuFragment();

                if (adapter != null) {
                    if (adapter.isSelectionForOffline) {
                        setSelectionForOffline(false);
                    } else if (adapter.isSelectionForShare) {
                        setSelectionForShare(false);
                    } else if (adapter.isSelectionForPlaylist) {
                        setSelectionForPlaylist(false);
                    }
                }
                // Binds the results already fetched for this page. No new search runs.
                refreshList(position);
            }
        });
    }

    /**
     * Back first leaves an active selection mode and consumes the key. Only when no mode is active
     * does it fall through to the default handling. Any other key goes straight to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean retValue = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (adapter != null && adapter.isSelectionForOffline) {
                setSelectionForOffline(false);
                retValue = true;
            } else if (adapter != null && adapter.isSelectionForShare) {
                setSelectionForShare(false);
                retValue = true;
            } else if (adapter != null && adapter.isSelectionForPlaylist) {
                setSelectionForPlaylist(false);
                retValue = true;
            } else
                retValue = super.onKeyDown(keyCode, event);
        } else
            retValue = super.onKeyDown(keyCode, event);

        return retValue;
    }

    /**
     * Shows a reduced mini player that keeps only the cover and hides the previous, play and next
     * buttons. It runs only when both a player service and miniPlayer exist.
     */
    @Override
    protected void showMiniPlayerIfNeed() {

        PlayerService playerService = PlayerService.getSharedService();
        if (playerService != null && miniPlayer != null) {
            miniPlayer.setVisibility(View.VISIBLE);

            RelativeLayout btnPrev = (RelativeLayout) findViewById(R.id.btnPrevious);
            btnPrev.setVisibility(View.GONE);

            RelativeLayout btnPlay = (RelativeLayout) findViewById(R.id.btnPlay);
            btnPlay.setVisibility(View.GONE);

            RelativeLayout btnNext = (RelativeLayout) findViewById(R.id.btnNext);
            btnNext.setVisibility(View.GONE);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Converts dp to pixels with rounding. At density 1.5, 50 * 1.5 + 0.5 = 75.5, which
            // truncates to 75 px, and 8 * 1.5 + 0.5 = 12.5 gives 12 px.
            int dp50 = (int) (50 * metrics.density + 0.5);
            int dp8 = (int) (8 * metrics.density + 0.5);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp50, dp50);
            // The cover becomes a 50dp square.
            btnCover.setLayoutParams(params);

            EditText editSearch = (EditText) findViewById(R.id.editSearch);

            RelativeLayout.LayoutParams paramsLL = (RelativeLayout.LayoutParams) editSearch.getLayoutParams();
            // A left margin of 8dp separates the search field from the cover.
            paramsLL.setMargins(dp8, 0, 0, 0);
            editSearch.setLayoutParams(paramsLL);

            // The cover stays visible only while PAUSED or PLAYING. Any other state hides it and
            // gives the search field an 8dp margin on the right as well.
            switch (playerService.getPlayerState()) {
                case PAUSED:
                    btnCover.setVisibility(View.VISIBLE);
                    break;
                case PLAYING:
                    btnCover.setVisibility(View.VISIBLE);
                    break;
                default:
                    btnCover.setVisibility(View.GONE);

                    paramsLL = (RelativeLayout.LayoutParams) editSearch.getLayoutParams();
                    paramsLL.setMargins(dp8, 0, dp8, 0);
                    editSearch.setLayoutParams(paramsLL);
                    break;
            }
        }
    }

    /**
     * Brings offline flags in line with the current marks, then sends what is still marked to
     * processMarkedEntitiesForOffline. For example, with offline songs {a, b} and marks {a, c},
     * song b loses its offline flag and is removed from the adapter's marked and offline sets, and
     * then a and c are processed.
     */
    private void fetchMarkedEntitiesForOffline() {
        Map<String, TTEntity> markedEntitiesById = adapter.getMarkedEntitiesById();
        Map<String, TTEntity> offlineAvaliableSongsById = adapter.getOfflineAvailableSongsById();

        // Снимаем оффлайн-флаг с песен, с которых сняли отметку
        if (offlineAvaliableSongsById.size() > 0 && adapter.isOfflineSongWasDeselected()) {
            List<TTEntity> recentlyDeletedFromOfflineSongs = new ArrayList<TTEntity>();
            for (Map.Entry<String, TTEntity> entry : offlineAvaliableSongsById.entrySet()) {
                String entityId = entry.getKey();
                if (!markedEntitiesById.containsKey(entityId)) {
                    // Values in the offline map are cast to TTSong. Any other type there would
                    // throw ClassCastException.
                    TTSong deleteSong = (TTSong) entry.getValue();
                    deleteSong.setIsOffline(false);
                    recentlyDeletedFromOfflineSongs.add(deleteSong);
                }
            }

            for (TTEntity entity : recentlyDeletedFromOfflineSongs) {
                adapter.removeEntityFromMarkedAndOffline(entity);
            }
            adapter.notifyDataSetChanged();
        }

        // Flattens the marked map into a list. With no marks, nothing is processed.
        List<TTEntity> markedEntities = new ArrayList<TTEntity>();
        for (Map.Entry<String, TTEntity> entry : markedEntitiesById.entrySet()) {
            markedEntities.add(entry.getValue());
        }

        if (adapter != null && markedEntities != null && markedEntities.size() > 0) {
            processMarkedEntitiesForOffline(markedEntities);
        }
    }

    /**
     * Logs a download event to Flurry and expands the marked entities into songs with
     * recursiveProcessSongsToOffline. The songs are then handed to the player service. Without a
     * player service, only the event is logged.
     */
    private void processMarkedEntitiesForOffline(List<TTEntity> markedEntities) {
        FlurryAgent.logEvent(getString(R.string.flurry_download));
        PlayerService playerService = PlayerService.getSharedService();
        if (playerService != null) {
            boolean isFreeMusic = false;
            if (isFreeMusic) {
                playerService.requestSaveFreeSongs(markedEntities, null, "");
            } else {
                List<TTSong> songs = new ArrayList<TTSong>();
                EntitySelectionUtils.recursiveProcessSongsToOffline(songs, markedEntities);

                // An empty song list skips the player service call.
                if (songs.size() > 0) {
                    playerService.setSongsToOfflineAndMaybeStartDownload(songs,
                            new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    adapter.replaceItem((TTSong) msg.obj);
                                };
                            },
                            null);
                }
            }

        }
    }

    @Override
    public void AfterSyncUpdated() {
        prefetchData();
    }

    @Override
    protected void onToggleOfflineMode() {
        prefetchData();
    }

    /**
     * Shows the progress bar, runs getEntities and getOfflineEntities in doInBackground, and in
     * onPostExecute binds only the current page. Other pages are bound when they are selected.
     * isShouldStopListPreparation is checked before the task, before the search and after it.
     * Setting it midway skips binding, but the progress bar is still hidden.
     */
    private void prefetchData() {
        try {
            if (!isShouldStopListPreparation) {
                progressBarTop.setVisibility(View.VISIBLE);

                new ConcurrentAsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // Hides the old nothing-found layout while the new search runs.
                        if (nothingWasFound != null)
                            nothingWasFound.setVisibility(View.GONE);
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            if (!isShouldStopListPreparation) {
                                // getEntities runs before getOfflineEntities. Exceptions are
                                // reported and swallowed, so the task returns normally and keeps
                                // whatever lists were assigned before the failure.
                                getEntities();
                                getOfflineEntities();
                            }
                        } catch (Exception e) {
                            Utils.reportError(e, false);
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        if (isShouldStopListPreparation) {
                            progressBarTop.setVisibility(View.INVISIBLE);
                        } else {
                            // Only the visible page is rebound.
                            int currentItem = viewPager.getCurrentItem();
                            refreshList(currentItem);

                            progressBarTop.setVisibility(View.INVISIBLE);
                            super.onPostExecute(result);
                        }
                    }
                }.run();
            }
        } catch (Exception e) {
            Utils.reportError(e, false);
            e.printStackTrace();
        }
    }

    /**
     * Resets the five cloud flags, then runs the five searches in a fixed order, giving each its
     * own listener. A listener's onFind sets the flag for its page. Every result list is replaced
     * as a whole.
     */
    private void getEntities() throws Exception {

        isCloudEntitiesExist = false;
        isCloudPlaylistsExist = false;
        isCloudAlbumsExist = false;
        isCloudArtistsExist = false;
        isCloudGenresExist = false;
        CloudItemFindListener listener = new CloudItemFindListener() {
            @Override
            public void onFind() {
                isCloudEntitiesExist = true;
            }
        };
        CloudItemFindListener listenerPlaylists = new CloudItemFindListener() {
            @Override
            public void onFind() {
                isCloudPlaylistsExist = true;
            }
        };
        CloudItemFindListener listenerAlbums = new CloudItemFindListener() {
            @Override
            public void onFind() {
                isCloudAlbumsExist = true;
            }
        };
        CloudItemFindListener listenerArtists = new CloudItemFindListener() {
            @Override
            public void onFind() {
                isCloudArtistsExist = true;
            }
        };
        CloudItemFindListener listenerGenres = new CloudItemFindListener() {
            @Override
            public void onFind() {
                isCloudGenresExist = true;
            }
        };

        // Only the song search receives sortType. The playlist search is the only one called
        // without the activity.
        entities = EntitySelectionUtils.search(this, searchString, sortType, listener);
        playlists = EntitySelectionUtils.searchPlaylists(searchString, listenerPlaylists);
        albums = EntitySelectionUtils.searchAlbums(this, searchString, listenerAlbums);
        artists = EntitySelectionUtils.searchArtists(this, searchString, listenerArtists);
        genres = EntitySelectionUtils.searchGenres(this, searchString, listenerGenres);
    }

    @Override
    protected void applySort() {
        progressBarTop.setVisibility(View.VISIBLE);
        new ConcurrentAsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (viewPager.getCurrentItem() == 2) {
                        EntitySelectionUtils.applyAlbumSort(albums, sortType);
                    } else {
                        EntitySelectionUtils.applySongSort(entities, sortType);

                        if (!TTOfflineStorage.getSharedInstance().isNetworkAvailable()) {
                            // Without a network, songs are sorted again by offline availability
                            // after the regular sort. The returned list replaces entities.
                            entities = EntitySelectionUtils.sortSongsByOfflineAvailability(entities);
                        }
                    }
                } catch (Exception e) {
                    Utils.reportError(e, false);
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                progressBarTop.setVisibility(View.INVISIBLE);

                if (lvItems != null) {
                    boolean isEntitiesExist = false;
                    // Emptiness decides only whether nothing-found is shown. The adapter is bound
                    // either way.
                    if (viewPager.getCurrentItem() == 2) {
                        if (albums.size() > 0) {
                            isEntitiesExist = true;
                        } else {
                            isEntitiesExist = false;
                        }
                        adapter = new EntitiesArrayAdapter(SearchActivity.this, (List) albums);
                    } else {
                        if (entities.size() > 0) {
                            isEntitiesExist = true;
                        } else {
                            isEntitiesExist = false;
                        }
                        adapter = new EntitiesArrayAdapter(SearchActivity.this, (List) entities, offlineEntities);
                    }
                    adapter.setOnShowProgressBarListener(onShowProgressBarListener);
                    lvItems.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                    if (isEntitiesExist) {
                        nothingWasFound.setVisibility(View.GONE);
                    } else {
                        nothingWasFound.setVisibility(View.VISIBLE);
                    }
                }
                super.onPostExecute(result);
            }
        }.run();
    }

    @Override
    protected void processListItemClick(View childView, int position) {
        if (adapter != null) {
            // Header rows are subtracted from the position. With one header, a tap at position 4
            // reads item 3.
            TTEntity entity = adapter.getItem(position - lvItems.getHeaderViewsCount());

            if (entity != null) {
                // In any selection mode, a tap toggles the row's checkbox as if the user had
                // tapped the checkbox itself.
                if (adapter.isSelectionForOffline || adapter.isSelectionForShare || adapter.isSelectionForPlaylist
                        || adapter.isSelectionForMenu) {
                    EntitiesArrayAdapter.ViewHolder holder = (EntitiesArrayAdapter.ViewHolder) childView.getTag();
                    holder.cb.performClick();

                    // Marking a local song, album, artist or genre shows the local-item alert. The
                    // flag is cleared, so the alert appears once until the flag becomes true
                    // again.
                    if (entity.getClass().equals(TTLocalSong.class) || entity.getClass().equals(TTLocalAlbum.class)
                            || entity.getClass().equals(TTLocalArtist.class)
                            || entity.getClass().equals(TTLocalGenre.class)) {

                        if (isShouldShowLocalItemAlert) {
                            showAlertLocalItem();
                            isShouldShowLocalItemAlert = false;
                        }
                    }
                } else {
                    // The classes are matched exactly. Any other entity class opens its detail
                    // screen instead of playing.
                    if (entity.getClass().equals(TTSong.class) || entity.getClass().equals(TTExternalSong.class)
                            || entity.getClass().equals(TTLocalSong.class)) {

                        TTSong song = (TTSong) entity;

                        // A song plays when the network is up, when it is stored offline or when
                        // it is local. An external song with no network and no offline copy
                        // matches neither this branch nor the one below, so tapping it does
                        // nothing.
                        if (TTOfflineStorage.getSharedInstance().isNetworkAvailable()
                                || TTOfflineStorage.getSharedInstance().getIsOffline(song.id)
                                || song instanceof TTLocalSong) {

                            ArrayList<TTSong> array = new ArrayList<TTSong>();
                            // The play queue holds every playable song of the current adapter in
                            // list order. This check also accepts external songs.
                            for (TTEntity ent : adapter.getValues()) {
                                if (ent.getClass() == TTSong.class || ent.getClass() == TTExternalSong.class
                                        || ent.getClass() == TTLocalSong.class) {
                                    TTSong sng = (TTSong) ent;
                                    if (TTOfflineStorage.getSharedInstance().isNetworkAvailable()
                                            || TTOfflineStorage.getSharedInstance().getIsOffline(sng.id)
                                            || sng instanceof TTExternalSong || sng instanceof TTLocalSong) {
                                        array.add(sng);
                                    }
                                }
                            }

                            // The index of the tapped song inside the filtered queue. For example,
                            // with songs A, B and C where B is not playable, tapping C gives the
                            // queue [A, C] and index 1.
                            int indexOfSelectedItem = array.indexOf(song);

                            new ConcurrentAsyncTask<Object, Void, Void>() {
                                @Override
                                protected Void doInBackground(Object... params) {

                                    SharedPreferences mPrefs = SearchActivity.this.getSharedPreferences(
                                            Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor ed = mPrefs.edit();
                                    // The index is stored in shared preferences under
                                    // SP_SONG_INDEX_LAST_PLAYED. commit writes synchronously,
                                    // which is why it runs inside the task.
                                    ed.putInt(Constants.SP_SONG_INDEX_LAST_PLAYED, (Integer) params[0]);
                                    ed.commit();

                                    return null;
                                }
                            }.run(indexOfSelectedItem);

                            PlayerService playerService = PlayerService.getSharedService();
                            if (playerService != null) {
                                // Loads the queue at the tapped index, starts playback and then
                                // opens the song's detail. Without a player service, nothing plays
                                // and no detail screen opens.
                                playerService.setPlaylist(array, indexOfSelectedItem, true);
                                playerService.requestPlay();
                                playerService.setIsPlayerSongsAlreadyLoaded(true);

                                entity.switchToDetail(this);
                            }
                        } else if (!TTOfflineStorage.getSharedInstance().isNetworkAvailable()
                                && !TTOfflineStorage.getSharedInstance().getIsOffline(song.id)
                                && !(song instanceof TTLocalSong) && !(song instanceof TTExternalSong)) {
                            // оффлайн режим, трек не доступен
                            if (isShouldShowNonOfflineItemAlert) {
                                // The flag is cleared before the alert is shown, so a run of
                                // unavailable taps shows the alert once.
                                isShouldShowNonOfflineItemAlert = false;
                                showAlertNonOfflineItem();
                            }
                        }

                    } else {
                        // Playlists, albums, artists, genres and other non-song entities go
                        // straight to their detail screen.
                        entity.switchToDetail(this);
                    }
                }
            }
        }
    }

    /**
     * Left empty, so this screen adds no work when menu selections start.
     */
    @Override
    protected void onStartMenuSelections(View childView, int position, TTEntity entity) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the keyboard each time the screen resumes, in line with the hidden soft-input mode
        // set in onCreate.
        EditText editSearch = (EditText) findViewById(R.id.editSearch);
        InputMethodManager imm = (InputMethodManager) SearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editSearch.getApplicationWindowToken(), 0);
    }

    @Override
    public void onStop() {
        // Hides the progress bar, then stops EasyTracker before super.onStop.
        progressBarTop.setVisibility(View.INVISIBLE);
        EasyTracker.getInstance(this).activityStop(this);
        super.onStop();
    }

    @Override
    public void onStart() {
        // EasyTracker starts tracking before super.onStart.
        EasyTracker.getInstance(this).activityStart(this);
        super.onStart();
    }

}
