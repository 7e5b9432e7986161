/*
 * Base activity that wires the shared header of the screens derived from it: a back button to
 * MainActivity, a search bar that opens SongListActivity with the query, a settings menu and a
 * play button leading to PlayerActivity. onCreate looks up these views and starts PlayerService if
 * none exists yet. onResume shows the offline bar and, when the network is gone, sends most
 * screens to the offline song list. Subclasses must set a layout containing back, searchBar,
 * tbSearch, search, offlineBar and btnPlay before this onCreate runs, because each lookup is used
 * without a null check.
 */
package ru.draralix.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.draralix.android.MainActivity;
import ru.draralix.android.PlayerActivity;
import ru.draralix.android.PlayerService;
import ru.draralix.android.R;
import ru.draralix.android.SettingsActivity;
import ru.draralix.android.SongListActivity;
import ru.draralix.api.SearchUtils;

public class TTActivity extends Activity{

    private RelativeLayout searchBar, offlineBar;
    private EditText tbSearch;
    private ImageView btnPlay;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The player service is started when it isn't running yet, as the current screens do.
        if (PlayerService.getSharedService() == null)
            startService(new Intent(this, PlayerService.class));

        RelativeLayout btnBack = (RelativeLayout)findViewById(R.id.back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP returns to an existing MainActivity in the task and finishes the
                // activities above it, instead of stacking a new copy.
                Intent i = new Intent(TTActivity.this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        searchBar = (RelativeLayout)findViewById(R.id.searchBar);
        tbSearch = (EditText)findViewById(R.id.tbSearch);
        tbSearch.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //If the keyevent is a key-up event on the "enter" button
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    if (tbSearch.getText().length() > 0){
                        Intent i = new Intent(TTActivity.this, SongListActivity.class);
                        Bundle b = new Bundle();
                        // SongListActivity receives SearchUtils' class name as entityName and the
                        // query as search; an empty query opens nothing but still hides the
                        // keyboard.
                        b.putString("entityName", SearchUtils.class.getCanonicalName());
                        b.putString("search", tbSearch.getText().toString());
                        i.putExtras(b);
                        startActivity(i);
                    }
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(tbSearch.getApplicationWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        ImageView btnSearch = (ImageView)findViewById(R.id.search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        offlineBar = (RelativeLayout)findViewById(R.id.offlineBar);
        btnPlay = (ImageView)findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent i = new Intent(TTActivity.this, PlayerActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
    }

    public boolean onSearchRequested() {
        // The bar is toggled first, and then the default search handling still runs.
        search();
        return super.onSearchRequested();

    }
    /**
     * Acts as a toggle: the first call reveals the bar, and the next one submits a non-empty query
     * and hides the bar; either way the soft keyboard is toggled.
     */
    private void search(){
        if(searchBar.getVisibility() == View.INVISIBLE) {
            searchBar.setVisibility(View.VISIBLE);

        }else {
            if (tbSearch.getText().length() > 0){
                Intent i = new Intent(TTActivity.this, SongListActivity.class);
                Bundle b = new Bundle();
                b.putString("entityName", SearchUtils.class.getCanonicalName());
                b.putString("search", tbSearch.getText().toString());
                i.putExtras(b);
                startActivity(i);
            }
            searchBar.setVisibility(View.INVISIBLE);
        }
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, 0);
    }
    protected void onResume() {
        boolean offline = !TTOfflineStorage.getSharedInstance().isNetworkAvailable();
        // getClass() is the concrete subclass, so the list screen, the player and settings stay
        // usable offline, while any other screen is replaced by the list with TTOfflineStorage as
        // its entity source.
        if (offline && !getClass().equals(SongListActivity.class) && !getClass().equals(PlayerActivity.class) && !getClass().equals(SettingsActivity.class)){
            Intent i = new Intent(TTActivity.this, SongListActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle b = new Bundle();
            b.putString("entityName", TTOfflineStorage.class.getCanonicalName());
            i.putExtras(b);
            startActivity(i);
        }
        // Rechecked on each resume, so the bar follows the network state at the moment the screen
        // returns.
        offlineBar.setVisibility(offline ? View.VISIBLE : View.INVISIBLE);
        PlayerService player = PlayerService.getSharedService();
        // With no service yet, the button keeps whatever visibility it had; it is hidden only
        // while the player reports STOPPED.
        if (player != null){
            btnPlay.setVisibility(player.getPlayerState() == PlayerService.PlayerStates.STOPPED ? View.INVISIBLE : View.VISIBLE);
        }
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.regularcontextmenu, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Only settings is handled here; other items fall through to Activity's default
            // handling.
            case R.id.settings:
                Intent i;
                i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
