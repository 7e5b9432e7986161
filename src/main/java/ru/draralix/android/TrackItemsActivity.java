/*
 * Shows a fixed six-row menu of library views (all tracks, playlists, albums, artists, genres,
 * folders) and opens SongListActivity for the tapped row, passing the chosen utils class's
 * canonical name as "entityName". Four parallel lists, all indexed by row position, hold the
 * labels, normal icons, white icons and entity class names, so they must keep the same order and
 * length. A touch listener highlights the pressed row on ACTION_DOWN and restores it on ACTION_UP,
 * with selectedView carrying the row between the two events.
 */
package ru.draralix.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.draralix.api.AlbumUtils;
import ru.draralix.api.ArtistUtils;
import ru.draralix.api.GenreUtils;
import ru.draralix.api.PlaylistUtils;
import ru.draralix.api.SongsUtils;
import ru.draralix.api.SourceUtils;
import ru.draralix.common.TTActivity;

public class TrackItemsActivity extends TTActivity {
	
	/**
	 * Row highlighted by the last ACTION_DOWN, read back on ACTION_UP to undo the highlight; null
	 * until the first press.
	 */
	private View selectedView; 
	
	/**
	 * Row labels; their count sets the number of rows the adapter shows.
	 */
	private ArrayList<String> tbTexts;
	private ArrayList<Integer> imgImages;
	private ArrayList<Integer> imgImagesWhite;
	/**
	 * Canonical class names sent to SongListActivity, in the same row order as the labels and
	 * icons.
	 */
	private ArrayList<String> entityTypes;
	
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before setContentView adds content, so this call
		// must stay first.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		setContentView(R.layout.alltracks);
		
		final ListView lvItems = (ListView) findViewById( R.id.lvItems );
		
		tbTexts = new ArrayList<String>();
		tbTexts.add( "Все треки" );
		tbTexts.add( "Плейлисты" );
		tbTexts.add( "Альбомы" );
		tbTexts.add( "Исполнители" );
		tbTexts.add( "Жанры" );
		tbTexts.add( "По папкам" );
		
		imgImages = new ArrayList<Integer>();
		imgImages.add( R.drawable.icon_music );
		imgImages.add( R.drawable.icon_playlist );
		imgImages.add( R.drawable.icon_album );
		imgImages.add( R.drawable.icon_artist );
		imgImages.add( R.drawable.icon_genre );
		imgImages.add( R.drawable.icon_folder );		
		
		imgImagesWhite = new ArrayList<Integer>();
		imgImagesWhite.add( R.drawable.icon_music_white );
		imgImagesWhite.add( R.drawable.icon_playlist_white );
		imgImagesWhite.add( R.drawable.icon_album_white );
		imgImagesWhite.add( R.drawable.icon_artist_white );
		imgImagesWhite.add( R.drawable.icon_genre_white );
		imgImagesWhite.add( R.drawable.icon_folder_white );		
		
		this.entityTypes = new ArrayList<String>();
		this.entityTypes.add( SongsUtils.class.getCanonicalName() );
		this.entityTypes.add( PlaylistUtils.class.getCanonicalName() );
		this.entityTypes.add( AlbumUtils.class.getCanonicalName() );
		this.entityTypes.add( ArtistUtils.class.getCanonicalName() );
		this.entityTypes.add( GenreUtils.class.getCanonicalName() );
		this.entityTypes.add( SourceUtils.class.getCanonicalName() );
		
		// The ArrayAdapter writes each label into the row's tbText view; AllItemsAdaptor adds the
		// icon.
		final AllItemsAdaptor adapter = new AllItemsAdaptor( this, R.layout.regulartableitem, 
														    R.id.tbText, tbTexts );
		lvItems.setAdapter( adapter );
		
		lvItems.setOnItemClickListener( new ListView.OnItemClickListener() {
			public void onItemClick( AdapterView<?> parentView, View childView, int position, long id ) {
				Intent intent = null;
				intent = new Intent( TrackItemsActivity.this, SongListActivity.class );
				
				Bundle bundle = new Bundle();
				// The clicked position picks the entity name, e.g. row 2 (Albums) sends
				// AlbumUtils' canonical name.
				bundle.putString( "entityName", entityTypes.get(position) );
				
				intent.putExtras( bundle );
				
				startActivity(intent);
			}
		} );
		
		lvItems.setOnTouchListener( new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				handleRowHightlight(lvItems, event);
				
				// Returning false leaves the event unconsumed, so the ListView still scrolls and
				// still delivers onItemClick.
				return false;
			}
		});
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Swaps a row between its highlighted look (white text, white icon, white arrow, row_high
	 * background) and its normal look (black text, normal icon, arrow_left, white background).
	 */
	private void handleRowHightlight( ListView lvItems, MotionEvent event )
	{
		if ( event.getAction() == MotionEvent.ACTION_DOWN )
		{
			int first = lvItems.getFirstVisiblePosition();
			int last  = lvItems.getLastVisiblePosition();
			
			// Estimates row height from the visible row count plus the divider, e.g. a 600 px list
			// showing rows 0..5 with a 2 px divider gives 600/6+2 = 102, so a touch at y = 250
			// maps to 250/102 = child 2.
			int itemHeight = lvItems.getHeight() / ( last - first + 1 ) + lvItems.getDividerHeight();
			// This index selects both the child view and its white icon.
			int position = (int)( event.getY() ) / itemHeight;
			View child = lvItems.getChildAt(position);
			
			TextView     itemText  = (TextView    ) child.findViewById( R.id.tbText  );
			ImageView    itemImage = (ImageView   ) child.findViewById( R.id.imgView );
			ImageView    arrow     = (ImageView   ) child.findViewById( R.id.arrow   );
			
			// Kept so ACTION_UP restores the row that was pressed, even if the finger has moved
			// since.
			selectedView = child;
			
			// highlight the child view
			itemText.setTextColor( Color.WHITE );
			itemImage.setBackgroundResource( imgImagesWhite.get(position) );
			arrow.setImageResource( R.drawable.arrow_white );
			child.setBackgroundResource( R.drawable.row_high );
		}
		else if ( event.getAction() == MotionEvent.ACTION_UP )
		{
			View child = selectedView;
			
			TextView     itemText  = (TextView    ) child.findViewById( R.id.tbText  );
			ImageView    itemImage = (ImageView   ) child.findViewById( R.id.imgView );
			ImageView    arrow     = (ImageView   ) child.findViewById( R.id.arrow   );			
			
			// Maps the stored view back to its adapter position to pick the matching normal icon.
			int position = lvItems.getPositionForView( child );

			// normalize the child view
			itemText.setTextColor( Color.BLACK );
			itemImage.setBackgroundResource( imgImages.get(position) );
			arrow.setImageResource( R.drawable.arrow_left );
			child.setBackgroundColor( Color.WHITE );
		}
	}
	
	/**
	 * Rows come from the label list through ArrayAdapter; getView also sets the row's icon from
	 * imgImages by position.
	 */
	private class AllItemsAdaptor extends ArrayAdapter<String> {
		public AllItemsAdaptor(Context context, int resource,
				int textViewResourceId, List<String> objects) {
			super(context, resource, textViewResourceId, objects);
		}
		
		public View getView( int position, View convertView, ViewGroup parent ) {
			// super.getView inflates or reuses convertView and fills the label; the icon is set on
			// every call so a reused row shows its own icon.
			View rowView = super.getView(position, convertView, parent);
			ImageView itemImage = (ImageView) rowView.findViewById( R.id.imgView );
			itemImage.setBackgroundResource( imgImages.get( position ) );
			return rowView;
		}
		
	}
}
