/*
 * Shows five labelled rows for one track: title, artist, album, track number and genre. When the
 * intent marks the origin as "freemusic" or "localFile", the values come from intent extras and
 * the rows cannot be edited. Otherwise the song is loaded from the database by "songId", and
 * tapping a row opens an edit dialog. Saving a value writes it into the song, sends it through
 * SongsUtils, updates the database row and refreshes the row text. onPause saves again if any edit
 * was made.
 */
package ru.draralix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.sql.SQLException;
import java.util.ArrayList;

import ru.draralix.api.SongsUtils;
import ru.draralix.common.TTDatabaseHelper;
import ru.draralix.common.Utils;
import ru.draralix.entities.TTSong;

public class TrackInfoActivity extends TTActivity {
		
	  private TableLayout itemsTable;
	  /**
	   * Row labels. Index i here, index i in entityTypes and child i of itemsTable all refer to
	   * the same row; index 3 is the track number.
	   */
	  private ArrayList<String> tbTexts;
	  private ArrayList<String> entityTypes;
	  /**
	   * Set only on the database path; it stays null for extras-based tracks, which get no click
	   * listeners.
	   */
	  private TTSong song;
	  private String freeMusicBundle;
	  private String localFileBundle; 
	  /**
	   * Set on the first saved edit and never reset, so every later onPause saves the song again.
	   */
	  private boolean infoChanged = false;
	  
	  @Override
	  public void onCreate(Bundle savedInstanceState) {

		    // The window format and title feature are set before setContentView, because a window
		    // feature must be requested before content is added.
		    getWindow().setFormat(PixelFormat.RGBA_8888);
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
		    super.onCreate(savedInstanceState);
	        setContentView(R.layout._new_songinfo);
	        initializeMainViews();
	        
	        itemsTable = (TableLayout)findViewById(R.id.tblItems);
	        
	        tbTexts = new ArrayList<String>();
	        tbTexts.add(TTApplication.R().getString(R.string.j__android__TrackInfoActivity__title));
	     	tbTexts.add(TTApplication.R().getString(R.string.j__android__TrackInfoActivity__artist));
	     	tbTexts.add(TTApplication.R().getString(R.string.j__android__TrackInfoActivity__album_title));
	     	tbTexts.add(TTApplication.R().getString(R.string.j__android__TrackInfoActivity__track_number));
	     	tbTexts.add(TTApplication.R().getString(R.string.j__android__TrackInfoActivity__genre));
	  
	     	Bundle bundle = getIntent().getExtras();
	     	freeMusicBundle = bundle.getString("originActivity");
	     	localFileBundle = bundle.getString("localFileBundle");
	     	
	     	try {
	     		entityTypes = new ArrayList<String>();
		     	if ((freeMusicBundle != null && freeMusicBundle.equalsIgnoreCase("freemusic")) || (localFileBundle != null && localFileBundle.equalsIgnoreCase("localFile"))){
		     		
			     	entityTypes.add(bundle.getString("title"));
			     	entityTypes.add(bundle.getString("artist"));
			     	entityTypes.add(bundle.getString("album"));
			     	// getInt returns 0 for a missing key, so a track number of 0 or below is shown
			     	// as an empty string.
			     	int trackNumber = bundle.getInt("track_number");
			     	if (trackNumber > 0)
			     		entityTypes.add(Integer.toString(trackNumber));
			     	else
			     		entityTypes.add("");
			     	entityTypes.add(bundle.getString("genre"));

		     	}
		     	else {
		     		// The song is looked up by its string id; a null track number becomes an empty
		     		// string so the list still holds five values.
		     		song = TTDatabaseHelper.getSharedInstance().getSongDao().queryForId(bundle.getString("songId"));
		     		entityTypes.add(song.title);
				   	entityTypes.add(song.artist);
				   	entityTypes.add(song.album);
				   	if (song.track_number != null)
				   		entityTypes.add(song.track_number.toString());
				   	else
				   		entityTypes.add("");
				   	entityTypes.add(song.genre);
		     	}
				   	
		     	// Rows are built only if all five values were gathered; any exception above leaves
		     	// the table empty.
		     	infiltrateItemsView();
	     	} 
	     	catch (Exception e) {
	     		Utils.reportError(e, false);
				e.printStackTrace();
			}
	         
	  }
	  
/**
 * Does nothing when no database song is loaded. Otherwise it sends the song through SongsUtils and
 * then writes it to the database; an SQL failure is reported and not rethrown.
 */
private void UpdateSong(){
    	
    	if (song != null){
    		SongsUtils.getSharedInstance().SongUpdate(song);
	     	try {
				TTDatabaseHelper.getSharedInstance().getSongDao().update(song);
			} catch (SQLException e) {
				Utils.reportError(e, false);
				e.printStackTrace();
			}

    	}
    }
	
/**
 * Adds one inflated row per label, in label order. That order is what lets the save handler find a
 * row by its index.
 */
public void infiltrateItemsView() {
	 	for (int i = 0; i < tbTexts.size(); i++)
	 	{
	 		View itemView = View.inflate(this, R.layout._new_songinfoitem, null);
	 		TextView itemText = (TextView)itemView.findViewById(R.id.textTitle);
	 		itemText.setText(tbTexts.get(i));
	 		final TextView itemValue = (TextView)itemView.findViewById(R.id.textValue);
	 		itemValue.setText(entityTypes.get(i));
	 		// A final copy of the loop index, so each click listener opens the dialog for its own
	 		// row.
	 		final int idx = i;
	 		LinearLayout btnRow = (LinearLayout) itemView.findViewById(R.id.btnRow);
	 		if ((freeMusicBundle != null && freeMusicBundle.equalsIgnoreCase("freemusic")) || (localFileBundle != null && localFileBundle.equalsIgnoreCase("localFile"))){
	 			btnRow.setOnClickListener(null);
	 		}
	 		else{
	 			btnRow.setOnClickListener(new View.OnClickListener() {
	 			     public void onClick(View v) {

	 			    	 showAlertWithValue(entityTypes.get(idx), tbTexts.get(idx), idx);
	 			     }
	 			});
	 		}
	 		
	 		itemsTable.addView(itemView);
	 	}
	}
	 
/**
 * Edits one field of the loaded song. For index 3 the keyboard is numeric. When the track number
 * text can't be parsed, for example when it is empty, it is stored as null while the row still
 * shows the typed text.
 */
private void showAlertWithValue(final String value, String title, final int idx) {

	 AlertDialog.Builder alert = new AlertDialog.Builder(this);

	 alert.setTitle(title);

	 // Set an EditText view to get user input 
	 final EditText input = new EditText(this);
	 input.setLines(1);
	 input.setText(value);
	 input.setTransformationMethod(new SingleLineTransformationMethod());
	 if (idx == 3){
		 input.setRawInputType(InputType.TYPE_CLASS_NUMBER);	 
	 }
	 
	 alert.setView(input);
	 alert.setPositiveButton(TTApplication.R().getString(R.string.j__android__TrackInfoActivity__save), new DialogInterface.OnClickListener() {
	 public void onClick(DialogInterface dialog, int whichButton) {
		
	 infoChanged = true;
	 String newValue = input.getText().toString();
	 switch (idx){
	  case 0:
		  song.title = newValue;
		  break;
	  case 1:
		  song.artist = newValue;
		  break;
	  case 2:
		  song.album = newValue;
		  break;
	  case 3:
		  try {
			  song.track_number = Integer.parseInt(newValue);
		  }
		  catch (Exception e){
			  Utils.reportError(e, false);
				e.printStackTrace();
			  song.track_number = null;
		  }
		  break;
	  case 4:
		  song.genre = newValue;
		  break;
	  
	  }
	  // update
	  UpdateSong();
	  
	  // The row opens with the saved value next time.
	  entityTypes.set(idx, newValue);
	  // Assumes the table holds only the rows added in infiltrateItemsView, in label order, so
	  // child idx is the edited row.
	  View itemView = itemsTable.getChildAt(idx);
	  TextView itemValue = (TextView)itemView.findViewById(R.id.textValue);
	  itemValue.setText(newValue);
	 }
	});

	 alert.setNegativeButton(TTApplication.R().getString(R.string.j__android__TrackInfoActivity__cancel), null);
		  alert.show();   
}
	    
	 	@Override
	 	protected void onPause()
	    {
	    	// Saves again on leaving the screen, but only if at least one edit was made.
	    	if (infoChanged)
		    	UpdateSong();
	    	
	    	super.onPause();
	    }

		@Override
		public void onStop() { 
		   // Stops the analytics session for this screen before the normal onStop.
		   EasyTracker.getInstance(this).activityStop(this);
		   super.onStop();
		}

		@Override
		public void onStart() { 
		   EasyTracker.getInstance(this).activityStart(this);
		   super.onStart();
		}
}
