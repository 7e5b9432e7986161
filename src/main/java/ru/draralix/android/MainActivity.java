/*
 * Home screen showing a table of playlists, a horizontal strip of album covers and a button for
 * creating a playlist. onCreate starts two asynchronous loads. getPlaylists appends one row per
 * returned playlist. AlbumUtils.Count, when it replies, builds an AlbumImageAdapter with square
 * 100dp covers. Tapping a row or a cover opens SongListActivity with "entityName" set to the
 * utility class name and "entityId" set to the item's id. A newly created playlist is fetched back
 * by id and appended through the same infiltratePlaylistItemsView. The adapter field stays null
 * until the count arrives.
 */
package ru.draralix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontialListView;

import java.util.ArrayList;

import ru.draralix.api.AlbumUtils;
import ru.draralix.api.CommonUtils;
import ru.draralix.api.PlaylistUtils;
import ru.draralix.common.AlbumImageAdapter;
import ru.draralix.common.CommonHandler;
import ru.draralix.common.ErrorAlert;
import ru.draralix.common.TTActivity;
import ru.draralix.entities.TTAlbum;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTPlaylist;

public class MainActivity extends TTActivity {
	private TableLayout tblItems;
	private AlbumImageAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView. The TTActivity onCreate runs only at the end of this
		// method, after the views and listeners are set up.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.mainscreen);
		
		LinearLayout btnAll = (LinearLayout)findViewById(R.id.btnAll);		
		btnAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, TrackItemsActivity.class);
				
				startActivity(intent);
			}
		});
		
		// tblItems must be assigned before getPlaylists, because that callback appends rows into
		// it.
		tblItems = (TableLayout)findViewById(R.id.tblPlaylist);
		
		getPlaylists();
		
		final HorizontialListView gallery = (HorizontialListView) findViewById(R.id.gallery);
		
		AlbumUtils.getSharedInstance().Count(new CommonUtils.OnCountGet() {
			
			@Override
			public void success(int num) {
				// Converts 100dp to pixels for the current screen; at density 1.5 this gives 150.
				// Width and height both use it, so covers are square.
				int albumSize= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,  MainActivity.this.getResources().getDisplayMetrics());
				
				adapter = new AlbumImageAdapter(MainActivity.this, num);
				adapter.setHeight(albumSize);
				adapter.setWidth(albumSize);
				gallery.setAdapter(adapter);
			}
			
			@Override
			public void failed() {
				
			}
		});
		
		
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The null check makes taps that arrive before the count reply do nothing.
				if (adapter != null && adapter.getAlbums().get(position) != null) {
					TTAlbum album = adapter.getAlbums().get(position);
					
					Intent intent = new Intent(MainActivity.this, SongListActivity.class);
					Bundle b = new Bundle();
			     	b.putString("entityName", AlbumUtils.class.getCanonicalName());
			     	b.putString("entityId", album.id);
			     	intent.putExtras(b);
					startActivity(intent);
				}
			}
		
		});
		
		ImageView btnAdd = (ImageView)findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0)
			{	
				addPlaylistDialog();
			}
		});
				
		super.onCreate(savedInstanceState);
	}
	
	private void addPlaylistDialog() {
		 AlertDialog.Builder alert = new AlertDialog.Builder(this);     

		 alert.setTitle("Новый плейлист");
		
		 final EditText input = new EditText(this);
		 alert.setView(input);
		  	    
		  alert.setPositiveButton("Добавить", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				  // The title is taken as typed; an empty title is still sent.
				  String title = input.getText().toString();
				  PlaylistUtils.getSharedInstance().PlaylistCreate(title, new PlaylistUtils.OnPlaylistCreate() {
					
					@Override
					public void playlistCreated(String title, String id) {
						// Double quotes are stripped from the returned id, so "\"42\"" becomes
						// "42" before the playlist is requested.
						PlaylistUtils.getSharedInstance().Playlist(id.replace("\"", ""), new CommonHandler(TTPlaylist.class, new CommonHandler.CommonHandlerCallback() {
							
							@Override
							public void handlerError(Exception exception) {
								Log.i(SongListActivity.class.getName(), "error getting new playlist");
							}
							
							@Override
							public void handlerCompleted(ArrayList<TTEntity> result) {
								// The local database gets the new playlist only at the next sync,
								// so its row is added to the table from the server's reply.
								if (result.size() > 0) {
									infiltratePlaylistItemsView(tblItems, result);
								}
							}
						}));
					}
					
					@Override
					public void failedToCreatePlaylist() {
						ErrorAlert.Construct(MainActivity.this, "Ошибка", "Не удалось создать плейлист").show();
					}
				});				  	      
			  }
		  });
	
		  alert.setNegativeButton("Отмена", null);
		  alert.show();
	}
	
	private void getPlaylists() {
		// Replies are appended to the table as they arrive; rows already present are not cleared
		// first.
		PlaylistUtils.getSharedInstance().Values(0, 100, "", "", new CommonHandler.CommonHandlerCallback() {
			
			@Override
			public void handlerError(Exception exception) {
				Log.i(MainActivity.class.getName(), String.valueOf(exception.getLocalizedMessage()));
				
			}
			
			@Override
			public void handlerCompleted(ArrayList<TTEntity> result) {				
				infiltratePlaylistItemsView(tblItems, result);
			}
		});
	}
	
	/**
	 * For each entity this adds a separator and then an inflated row, so even the first row is
	 * preceded by a separator. Every entity is cast to TTPlaylist, so any other type in the list
	 * throws ClassCastException. The playlist, title and arrow are final so the listeners below
	 * can capture them per row.
	 */
	private void infiltratePlaylistItemsView(TableLayout tblItems, ArrayList<TTEntity> entityList)
	{	
		for(TTEntity entity : entityList)
		{
			ImageView separator = new ImageView(this);
			separator.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.tbl_separator));
			tblItems.addView(separator);
			
			final TTPlaylist playlist = (TTPlaylist)entity;
						
			final View itemView = View.inflate(this, R.layout.regulartableitem, null);
			final TextView itemTitle = (TextView)itemView.findViewById(R.id.tbText);
			itemTitle.setText(playlist.title);
			itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this, SongListActivity.class);
					Bundle b = new Bundle();
			     	b.putString("entityName", PlaylistUtils.class.getCanonicalName());
			     	b.putString("entityId", playlist.id);
			     	intent.putExtras(b);
					startActivity(intent);
				}
			});
			
			final ImageView arrow = (ImageView) itemView.findViewById(R.id.arrow);
			// Only swaps the pressed look: ACTION_DOWN turns the row highlighted with white text
			// and arrow, and release, outside or cancel restores black on white. Returning false
			// leaves the event unconsumed, so the click listener above still fires.
			itemView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View arg0, MotionEvent motionEvent) {
					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
					{
						itemTitle.setTextColor(Color.WHITE);
						arrow.setImageResource(R.drawable.arrow_white);
						itemView.setBackgroundResource(R.drawable.row_high);
					}			
					else if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
							 motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE ||
							 motionEvent.getAction() == MotionEvent.ACTION_CANCEL )
					{
						itemTitle.setTextColor(Color.BLACK);
						arrow.setImageResource(R.drawable.arrow_left);
						itemView.setBackgroundColor(Color.WHITE);
					}
					return false;
				}
			});
			
			tblItems.addView(itemView);
		}
	}
}
