/*
 * SongListActivity shows one list of entities, such as songs, albums, playlists or search results,
 * chosen by a utility class name taken from intent extras or restored from shared preferences.
 * prefetchData resolves that name to a class by reflection and sets up the list or cover flow. It
 * then asks that class for a count and fills the adapters with that many null placeholders. The
 * options menu and its handlers branch on the same mix of cls, entityId and searchString. The sort
 * dialog stores a field name in preferences and re-runs prefetchData. In offline mode, marked
 * songs are handed to PlayerService to download.
 */
package ru.draralix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;

import pl.polidea.coverflow.CoverFlow;

import ru.draralix.api.AlbumUtils;
import ru.draralix.api.CommonUtils;
import ru.draralix.api.PlaylistUtils;
import ru.draralix.api.SearchUtils;
import ru.draralix.api.SongsUtils;
import ru.draralix.common.AlbumImageAdapter;
import ru.draralix.common.CommonHandler;
import ru.draralix.common.EntitiesArrayAdapter;
import ru.draralix.common.ErrorAlert;
import ru.draralix.common.TTActivity;
import ru.draralix.common.TTOfflineStorage;
import ru.draralix.entities.TTAlbum;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTField;
import ru.draralix.entities.TTPlaylist;
import ru.draralix.entities.TTSong;

public class SongListActivity extends TTActivity
{
	/**
	 * Preference file holding the last entityName, entityId and search string plus the chosen
	 * sortField, so the screen can be rebuilt when it is started without extras.
	 */
	public static final String PREF_NAME = "SongListActivityPref";
	public static final int ITEM_CNT = 15;
	private String entityName;
	/**
	 * Set by prefetchData from entityName and stays null until that succeeds; menus and the sort
	 * dialog compare it against the utility classes.
	 */
	private Class<?> cls; 
	private String searchString;
	private String entityId;
	/**
	 * Y of the last ACTION_DOWN; a later move more than 10 px away from it counts as a scroll.
	 */
	private float prevY;
	/**
	 * Row highlighted on ACTION_DOWN, which a later up or move event restores to normal colors.
	 */
	private View selectedView;
	private EntitiesArrayAdapter adapter;
	private AlbumImageAdapter coverImageAdapter;
	private CoverFlow reflectingCoverFlow;
	private TextView tvEmpty;
	private LinearLayout offlineCtrl;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// requestWindowFeature has to run before any setContentView call below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		SharedPreferences mPrefs = getSharedPreferences(PREF_NAME, 0);
		Bundle bundle = getIntent().getExtras();
		// Fresh extras replace the stored values, and sortField is reset to an empty string so an
		// earlier sort does not carry over to a different list.
		if (bundle != null)
		{
			searchString = bundle.getString("search");
			entityName = bundle.getString("entityName");
			entityId = bundle.getString("entityId");
			SharedPreferences.Editor ed = mPrefs.edit();
			ed.putString("entityName", entityName);
			ed.putString("entityId", entityId);
			ed.putString("search", searchString);
			ed.putString("sortField", "");
			ed.commit();
			
		}
		else
		{
			// Without extras the last saved values are used; entityName falls back to an empty
			// string.
			if (mPrefs != null)
			{
				searchString = mPrefs.getString("search", null);
				entityName = mPrefs.getString("entityName", "");
				entityId = mPrefs.getString("entityId", null);
			}
		}
		// The album overview, with no album id, uses the cover flow layout; every other case uses
		// the plain list layout with the offline bar.
		if (entityName.equals(AlbumUtils.class.getCanonicalName()) && entityId == null)
		{
		    setContentView(R.layout.songslist_albums);
		}
		else
		{
			setContentView(R.layout.songslist);
			offlineCtrl = (LinearLayout)findViewById(R.id.offlineCtrl);
			Button btnCancel = (Button)findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					setOfflineSelection(false);
					
				}
			});
			Button btnDownload = (Button)findViewById(R.id.btnDownload);
			// Hides the offline bar and passes the marked songs to the shared player service. Its
			// handler refreshes the rows on each message so download state shows. Marks are
			// cleared whether or not a service was found.
			btnDownload.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					try
					{
						setOfflineSelection(false);
						if ((adapter != null) && (adapter.getMarkedSongs().size() > 0))
						{
							PlayerService playerService = PlayerService.getSharedService();
							if (playerService != null)
							{
							    playerService.setDownloadList(adapter.getMarkedSongs());
							    playerService.downloadTrack(new Handler()
							    {
							    	@Override
							    	public void handleMessage(Message msg)
							    	{
							    		adapter.notifyDataSetChanged();
							    	}
							    });
							}
						}
						if (adapter != null)
						{
							adapter.cleanMarkedEntities();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}    

		// Must come after setContentView, because prefetchData looks up the views of the chosen
		// layout. tvEmpty is read later inside the count callback, so assigning it on the next
		// line is still in time.
		prefetchData(this.entityName, this.entityId);
		tvEmpty = (TextView)findViewById(R.id.tvEmpty);
 		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Only the album cover flow screen reloads its layout on rotation; the new views carry no
		// listeners or adapters, so prefetchData is run again to rebind them.
		if ((cls == AlbumUtils.class) && entityId == null)
		{
		    setContentView(R.layout.songslist_albums);
		    prefetchData(this.entityName, this.entityId);
		}
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = true;
		// The song menu is used whenever the screen lists songs: the contents of one entity, the
		// songs list, or search results. onOptionsItemSelected tests the same condition so its ids
		// match the inflated menu.
		if ((this.entityId != null) || (cls == SongsUtils.class) || (searchString != null))
		{
	        getMenuInflater().inflate(R.menu.songcontextmenu, menu);
		}
		else
		{
			if (cls == AlbumUtils.class)
			{
				getMenuInflater().inflate(R.menu.albumcontextmenu, menu);
			}
			else if(cls == PlaylistUtils.class)
			{
				getMenuInflater().inflate(R.menu.playlistmenu, menu);
			}
			else
			{
				result = super.onCreateOptionsMenu(menu);
			}
		}
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		// Same three-way choice as in onCreateOptionsMenu, so each item id is handled by the
		// branch whose menu was inflated.
		if ((this.entityId != null) || (cls == SongsUtils.class) || (searchString != null))
		{
			switch (item.getItemId())
			{
			case R.id.offline:
			    setOfflineSelection(true);
                break;
			case R.id.sort:
			    addSortDialog();
				break;
		    case R.id.settings:
		    {
                Intent intent = new Intent(this, SettingsActivity.class);
			    startActivity(intent);
		    	break;
		    }
			default:
				result = super.onOptionsItemSelected(item);
				break;
			}
		}
		else 
		{
			if (cls == AlbumUtils.class)
			{
				switch(item.getItemId())
				{
				case R.id.sort:
				    addSortDialog();
					break;
			    case R.id.settings:
			    {
                    Intent intent = new Intent(this, SettingsActivity.class);
			  	    startActivity(intent);
					break;
			    }
				default:
					result = super.onOptionsItemSelected(item);
					break;
				}
				
			}
			else if(cls == PlaylistUtils.class)
			{
				switch (item.getItemId())
				{
				case R.id.addplaylist:
				    addPlaylistDialog();
					break;
				case R.id.settings:
				{
                     Intent intent = new Intent(this, SettingsActivity.class);
				     startActivity(intent);
				     break;
				}
				default:
					result = super.onOptionsItemSelected(item);
					break;
				}
			}
			else
			{
				result = super.onOptionsItemSelected(item);
			}
		}
		return result;
	}
	
	/**
	 * Builds a single-choice list from the annotated fields of the entity type. Picking an entry
	 * stores its field name under sortField, and Ok reloads the list through prefetchData. Any
	 * exception is only printed and no dialog appears.
	 */
	private void addSortDialog()
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0441\u043e\u0440\u0442\u0438\u0440\u043e\u0432\u043a\u0443");
			// A throwaway utility instance, used only to ask which entity type it serves.
			CommonUtils utils = (CommonUtils)cls.newInstance();
			Type type = utils.entityType();
			// sortable fields are the public fields of the entity class annotated with TTField
			Class<?> cls = Class.forName(type.toString().replaceAll("class ", ""));
			Field[] fields = cls.getFields();
			ArrayList<String> sortNames = new ArrayList<String>();
			// Kept parallel to sortNames: index which from the dialog maps a shown description to
			// its field name.
			final ArrayList<String> sortFields = new ArrayList<String>();
			for(int i = 0; i < fields.length; i++)
			{
				Field field = fields[i];
				TTField fieldAnnotation = field.getAnnotation(TTField.class);
				if (fieldAnnotation != null)
				{
					sortNames.add(fieldAnnotation.description());
					sortFields.add(field.getName());
				}
			}
			// setSingleChoiceItems needs an array, so the descriptions are copied over in order.
			String[] sortFieldNames = new String[sortNames.size()];
			int i = 0;
			for(String sortField : sortNames)
			{
				sortFieldNames[i] = sortField;
				i++;
			}
			// The first entry is shown as checked, whatever sortField is currently stored.
			builder.setSingleChoiceItems(sortFieldNames, 0, new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					SharedPreferences mPrefs = getSharedPreferences(PREF_NAME, 0);
					SharedPreferences.Editor ed = mPrefs.edit();
					ed.putString("sortField", sortFields.get(which));
					ed.commit();
				}
			});
			builder.setPositiveButton("Ok", new  DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					prefetchData(entityName, entityId);
				}
			});
			builder.setNegativeButton("\u041e\u0442\u043c\u0435\u043d\u0430", null);
			AlertDialog dlg = builder.create();
			dlg.show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Creates a playlist with the typed title, then fetches the new playlist by the returned id
	 * and appends it to the current list.
	 */
	private void addPlaylistDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("\u041d\u043e\u0432\u044b\u0439 \u043f\u043b\u0435\u0439\u043b\u0438\u0441\u0442");
		final EditText input = new EditText(this);
		alert.setView(input);
		alert.setPositiveButton("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				final String title = input.getText().toString();
				PlaylistUtils.getSharedInstance().PlaylistCreate(title, new PlaylistUtils.OnPlaylistCreate()
				{
					
					@Override
					public void playlistCreated(String title, String playlistId)
					{
						// The id arrives wrapped in double quotes, which are stripped before it is
						// used in the lookup.
						PlaylistUtils.getSharedInstance().Playlist(playlistId.replace("\"", ""), new CommonHandler(TTPlaylist.class, new CommonHandler.CommonHandlerCallback()
						{
							
							@Override
							public void handlerError(Exception e)
							{
									Log.i(SongListActivity.class.getName(), "error getting new playlist");
								
							}
							
							@Override
							public void handlerCompleted(ArrayList<TTEntity> result)
							{
								// With no adapter, the list was empty when loaded, so the full
								// count path is re-run to build one. Otherwise the first fetched
								// playlist is appended in place.
								if (adapter == null)
								{
									prefetchData(entityName, entityId);
								}
								else if (result.size() > 0)
								{
									adapter.getValues().add(result.get(0));
									adapter.notifyDataSetChanged();
								}
								
							}
						}));
						
					}
					
					@Override
					public void failedToCreatePlaylist()
					{
						ErrorAlert.Construct(SongListActivity.this, "\u041e\u0448\u0438\u0431\u043a\u0430", "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0437\u0434\u0430\u0442\u044c \u043f\u043b\u0435\u0439\u043b\u0438\u0441\u0442").show();
						
					}				
				});
				
			}
		});
		alert.setNegativeButton("\u041e\u0442\u043c\u0435\u043d\u0430", null);
		alert.show();
	}
	
	/**
	 * Highlights the row under the finger by hand. onTouch returns false afterwards, so the list
	 * still gets the event for its click and long-click handling.
	 */
	private void handleRowHightlight(ListView lvItems, MotionEvent event) 
	{
		if (lvItems.getChildCount() == 0)
		{
			return;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) 
		{					
			prevY = event.getY();
			// estimate which visible row lies under the touch point
			int firstPos = lvItems.getFirstVisiblePosition();
			int lastPos = lvItems.getLastVisiblePosition();  
			// Row height is estimated as list height over visible rows plus divider. For example,
			// height 800 with positions 0 to 9 gives 800/10 + 2 = 82, and a touch at y 300 gives
			// 300/82 = 3, so child 3 counted from the first visible row.
			int heightVisiblePos = lvItems.getHeight() / (lastPos-firstPos+1) + lvItems.getDividerHeight();
			int curPos = (int)event.getY() / heightVisiblePos;
			View vw = lvItems.getChildAt(curPos);	
			EntitiesArrayAdapter.ViewHolder holder = (EntitiesArrayAdapter.ViewHolder) vw.getTag();
			selectedView = vw;
			holder.textView.setTextColor(Color.WHITE);
			holder.detailTextView.setTextColor(Color.WHITE);
			holder.arrow.setImageResource(R.drawable.arrow_white);
			vw.setBackgroundResource(R.drawable.row_high);
		} 
		else if (event.getAction() == MotionEvent.ACTION_UP) 
		{
			View vw = selectedView;
			EntitiesArrayAdapter.ViewHolder holder = (EntitiesArrayAdapter.ViewHolder) vw.getTag();
			holder.textView.setTextColor(Color.BLACK);
			holder.detailTextView.setTextColor(Color.BLACK);
			holder.arrow.setImageResource(R.drawable.arrow_left);
			vw.setBackgroundColor(Color.WHITE);
		} 
		else if (event.getAction() == MotionEvent.ACTION_MOVE) 
		{
			// A drag past 10 px is treated as scrolling. It closes any row flipper left open and
			// restores the highlighted row.
			if (Math.abs(event.getY() - prevY) > 10) 
			{
				if(adapter.prevFlipper != null)
				{
					adapter.prevFlipper.showPrevious();
					adapter.prevFlipper = null;
				}
			    View vw = selectedView;
				EntitiesArrayAdapter.ViewHolder holder = (EntitiesArrayAdapter.ViewHolder) vw.getTag();
				holder.textView.setTextColor(Color.BLACK);
				holder.detailTextView.setTextColor(Color.BLACK);
				holder.arrow.setImageResource(
						R.drawable.arrow_left);
				vw.setBackgroundColor(Color.WHITE);
			}
		}
	}
	
	/**
	 * Sets up listeners on whichever views the current layout has, then requests a count. The
	 * adapters themselves are built later in the count callback. Any failure, including an unknown
	 * class name, is only printed.
	 */
	private void prefetchData(String entityName, String entityId)
	{
		try
		{
			cls = Class.forName(entityName);
			final ListView lvItems = (ListView)findViewById(R.id.lvItems);
			if (lvItems != null)
			{
			    // Long-press row flipping is wired only while the network is available.
			    if (TTOfflineStorage.getSharedInstance().isNetworkAvailable())
			    {
				    lvItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
				    {
					    @Override
					    public boolean onItemLongClick(AdapterView<?> parentView, View childView,
							    int position, long id)
					    {
						    EntitiesArrayAdapter.ViewHolder holder = (EntitiesArrayAdapter.ViewHolder) childView.getTag();
						    // A flipper whose id is R.id.include is advanced. Any other flipper is
						    // stepped back, and a different flipper that was open before is closed
						    // too. The flipper just stepped back is then kept as
						    // adapter.prevFlipper.
						    if (holder.flipper.getId() == R.id.include)
						    {
							    holder.flipper.showNext();
						    }
						    else
						    {
							    holder.flipper.showPrevious();
							    if (adapter.prevFlipper != null)
							    {
								    if(!adapter.prevFlipper.equals(holder.flipper))
								    {
							  	        adapter.prevFlipper.showPrevious();
							        }
								    adapter.prevFlipper = null;
							    }
							    adapter.prevFlipper = holder.flipper;
						    }
						    return true;
					    }
				    });
			    }
			    lvItems.setOnTouchListener(new View.OnTouchListener()
                {
                	@Override
                	public boolean onTouch(View v, MotionEvent event)
                	{
                		handleRowHightlight(lvItems, event);
                		return false;
                	}
                });
			    
			    lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			    {
			    	@Override
				    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				    {
			    		// For a song, the whole list is handed to the player with null in every
			    		// slot that is not a loaded song. This keeps positions aligned, so the
			    		// clicked position is the song to start from.
			    		TTEntity entity = adapter.getItem(position);
			    		if ((entity != null) && (entity.getClass() == TTSong.class))
			    		{
			    			ArrayList<TTSong> array = new ArrayList<TTSong>();
			    			for(TTEntity item : adapter.getValues())
			    			{
			    				if ((item != null) && (item.getClass() == TTSong.class))
			    				{
			    				    array.add((TTSong)item);
			    				}
			    				else
			    				{
			    					array.add(null);
			    				}
			    			}
					    	PlayerService.getSharedService().setPlaylist(array, position, true);
					    	PlayerService.getSharedService().requestPlay();
			    		}
			    		// Every non-null entity, songs included, then opens its own detail view.
			    		if (entity != null)
			    		{
					    entity.switchToDetail(SongListActivity.this);
			    		}
				    }
			    });
			}
			reflectingCoverFlow = (CoverFlow) findViewById(R.id.coverflow);
			final TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
			final TextView tvArtist = (TextView)findViewById(R.id.tvArtist);
			if (reflectingCoverFlow != null)
			{
				final ViewSwitcher switcher = (ViewSwitcher)findViewById(R.id.switcher);
				RelativeLayout btnCovers = (RelativeLayout)findViewById(R.id.btnCovers);
				if (btnCovers != null)
				{
				    btnCovers.setOnClickListener(new View.OnClickListener()
				    {
					    @Override
					    public void onClick(View v)
					    {
						    switcher.showNext();
					    }

				    });
				}
				
				RelativeLayout btnList = (RelativeLayout)findViewById(R.id.btnList);
				if (btnList != null)
				{
				    btnList.setOnClickListener(new View.OnClickListener()
				    {
					    @Override
					    public void onClick(View v)
					    {
						    switcher.showPrevious();
					    }

				    });
				}
				reflectingCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						// Covers load lazily, so the album at this position may still be null; the
						// labels are then cleared.
						if (coverImageAdapter.getAlbums().get(position) != null)
						{
							TTAlbum album = coverImageAdapter.getAlbums().get(position);
							tvTitle.setText(album.title);
							tvArtist.setText(album.artist);
						}
						else
						{
							tvTitle.setText("");
							tvArtist.setText("");
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
					
				});
				reflectingCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{				
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						// Opens this same activity for the album's id, which selects the song list
						// layout and counts that album's songs.
						if (coverImageAdapter.getAlbums().get(position) != null)
						{
							TTAlbum album = coverImageAdapter.getAlbums().get(position);
						    Intent intent = new Intent(SongListActivity.this, SongListActivity.class);
						    Bundle b = new Bundle();
						    b.putString("entityName",AlbumUtils.class.getCanonicalName());
						    b.putString("entityId", album.id);
						    intent.putExtras(b);
						    startActivity(intent);
						}
					}
				});
			}
			CommonUtils.OnCountGet onCountGet = new CommonUtils.OnCountGet()
			{
				@Override
				public void success(int count)
				{
					// A positive count builds adapters of that size. Zero hides the list and shows
					// the empty text instead.
					if (count > 0)
					{
					    if (lvItems != null)
					    {
					        // placeholders; the adapter loads the actual entities on demand
					        ArrayList<TTEntity> empties = new ArrayList<TTEntity>();
						    // A count of 3, for example, gives three nulls that the rows fill in
						    // once their entities arrive.
						    for(int i = 0; i < count; i++)
						    {
							    empties.add(null);
					    	}
						    adapter = new EntitiesArrayAdapter(SongListActivity.this, empties, entityName, entityId);
						    lvItems.setAdapter(adapter);
						    lvItems.setVisibility(View.VISIBLE);
						    if (tvEmpty != null)
						    {
						        tvEmpty.setVisibility(View.GONE);
						    }
					    }
					    if (reflectingCoverFlow != null)
					    {
					    	// The cover adapter is sized by the same count, one slot per album.
					    	coverImageAdapter = new AlbumImageAdapter(SongListActivity.this, count);
					    	// Each cover is 100 dp a side, as in MainActivity.
					    	int albumSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
					    	coverImageAdapter.setHeight(albumSize);
					    	coverImageAdapter.setWidth(albumSize);
			    	    	coverImageAdapter.setOnFirstItemGet(new AlbumImageAdapter.OnFirstItemGet()
							{
								
								@Override
								public void itemRecieved(TTAlbum album, int position)
								{
									// A cover arriving late updates the labels only if its
									// position is still the one selected.
									if (reflectingCoverFlow.getSelectedItemPosition() == position)
							    	{
										tvTitle.setText(album.title);
										tvArtist.setText(album.artist);
							    	}
									
								}
							});
			    	    	reflectingCoverFlow.setAdapter(coverImageAdapter);
					    }
					}
					else
					{
						if (lvItems != null)
						{
						    lvItems.setVisibility(View.GONE);
						    tvEmpty.setVisibility(View.VISIBLE);
						}
					}
				}
				@Override
				public void failed()
				{
					Log.i(SongListActivity.class.getName(), "error gettin entities count");
				}
			};		
	    	CommonUtils utils = (CommonUtils)cls.newInstance();
	    	// Without an entity id, the count is of all entities the utility class serves. With
	    	// one, it is of the songs inside that entity.
	    	if (entityId == null)
	    	{
	    		if (cls.equals(SearchUtils.class))
	    		{
	    			utils.Count(onCountGet);
	    		}
	    		else
	    		{
	    		    utils.Count(onCountGet);
	    		}
	    	}
	    	else
	    	{
	    		utils.SongsCount(entityId, onCountGet);
	    	}  
		}
		catch(Exception e)
	    { 
			e.printStackTrace();
		}		
	}

	/**
	 * Shows or hides the per-row offline controls and the bottom bar together. INVISIBLE keeps the
	 * bar's layout space when it is hidden.
	 */
	private void setOfflineSelection(boolean visibility)
	{
		if (adapter != null)
		{
			adapter.showOfflineControl = visibility;
			adapter.notifyDataSetChanged();
		}
		offlineCtrl.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
	}
}
