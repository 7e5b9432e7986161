/*
 * Keeps two kinds of home-screen widget in step with the player service: a text-and-progress
 * widget, and a cover widget that also shows album art. maybeUpdateWidgets runs the
 * text-and-progress step first and then the cover step. Each step compares the service's current
 * song, state and position with the values it last sent, kept in fields, and skips the work when
 * nothing changed unless forced. The cover step shows whatever bitmap TTCoverart returns at once,
 * or a placeholder. Handlers on the main looper later push a loaded bitmap through
 * updateCoverArtWidget if its album is still the current one. start must be called first, because
 * every step reads the service it stores.
 */
package ru.draralix.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import ru.draralix.common.BitmapWithId;
import ru.draralix.common.Constants;
import ru.draralix.common.TTCoverart;
import ru.draralix.common.Utils;
import ru.draralix.entities.TTExternalSong;
import ru.draralix.entities.TTLocalSong;
import ru.draralix.entities.TTSong;

public class PlayerServiceWidgetNotifier {
	PlayerService playerService;
	/**
	 * Album last sent to the cover widgets, or null before the first cover update. The cover
	 * handlers also compare incoming bitmaps with it to drop art for an album that is no longer
	 * playing.
	 */
	String lastAlbumId = null;
	/**
	 * Song id, player state and position last written by maybeUpdateTextAndProgress. Together they
	 * decide whether a non-forced call can be skipped.
	 */
	String lastSongId = null;
	PlayerService.PlayerStates lastPlayerState = null;
	/**
	 * -1 means no position has been recorded yet; the skip check requires a value other than -1,
	 * so the first non-forced call always updates.
	 */
	int lastSongSeconds = -1;
	/**
	 * Stores the service that every later method queries; calling any update before this fails on
	 * the null field.
	 */
	public void start(PlayerService playerService) {
		this.playerService = playerService;
	}
	/**
	 * Non-forced variant: widgets are touched only when the song, state, position or album changed
	 * since the last update.
	 */
	public void maybeUpdateWidgets()
	{
		maybeUpdateWidgets(false);
	}
	/**
	 * force bypasses both change checks and redraws everything.
	 */
	public void maybeUpdateWidgets(boolean force)
	{
		maybeUpdateTextAndProgress(force);
		maybeUpdateCover(force);
	}
	private void maybeUpdateCover(boolean force) {
		TTSong song = playerService.getCurSong();
		// albumId is derived before the null check. A null song returns early and leaves the
		// widgets showing their last content.
		String albumId = (song==null) ? null : song.album_id;
		if(song==null)
			return;
		if(!force)
		{
			// Songs from the same album share a cover, so switching between them does not refetch
			// the art. A null lastAlbumId never matches, so the first call goes ahead. A null
			// albumId never matches on the next call either.
			if(lastAlbumId!=null && lastAlbumId.equals(albumId))
				return;
		}
		
		// Recorded before the fetch, because the async handlers compare the loaded bitmap's id
		// against this field when it arrives.
		lastAlbumId = albumId;
		AppWidgetManager manager = AppWidgetManager.getInstance(playerService.getApplicationContext());
    	ComponentName cn = new ComponentName(playerService.getPackageName(), WidgetWithCoverProvider.class.getName());
    	
    	// lastAlbumId is already updated at this point. If no cover widget exists yet, a later
    	// non-forced call for the same album returns early and fetches nothing.
    	int[] wids = manager.getAppWidgetIds(cn);
		if (wids.length > 0) 
			{
				    	
					Bitmap cached = null;
					// Three cases choose the getCover arguments. A local song passes an empty URL
					// with COVER_LOCAL_NO_BACKING. An external song passes its own cover art URL
					// with COVER_NO_BACKING. Any other song passes an empty URL with
					// COVER_NO_BACKING.
					if(song instanceof TTLocalSong)
						cached = TTCoverart.getSharedInstance().getCover(albumId, song.album, song.artist, "", new Handler(playerService.getMainLooper()){
							@Override
							public void handleMessage(Message inputMessage) {
								// If the album changed while the art was loading (for example,
								// album A was requested but B is now in lastAlbumId), the bitmap
								// is dropped. A null bitmap is dropped as well.
								BitmapWithId bitmapWithId = (BitmapWithId) inputMessage.obj;
								// Match current playing mediacontent
								if (bitmapWithId.id.equals(lastAlbumId)
										&& bitmapWithId.bitmap != null) {
									updateCoverArtWidget(bitmapWithId.bitmap);
								}
							}
						}, TTCoverart.COVER_LOCAL_NO_BACKING, false);
						else
						{
							// Non-external songs that are not local are requested with an empty
							// URL.
							String coverUrl = "";
							if(song instanceof TTExternalSong)
								coverUrl = song.getCoverArtUrl();
					        cached = TTCoverart.getSharedInstance().getCover(albumId, song.album, song.artist, coverUrl, new Handler(playerService.getMainLooper()){
								@Override
								public void handleMessage(Message inputMessage) {
									BitmapWithId bitmapWithId = (BitmapWithId) inputMessage.obj;
										// Match current playing mediacontent
									if (bitmapWithId.id.equals(lastAlbumId)
											&& bitmapWithId.bitmap != null) {
										updateCoverArtWidget(bitmapWithId.bitmap);
									}
								}
							}, TTCoverart.COVER_NO_BACKING, false);	
				       		}
					
					// Each widget gets its click intents set again and its cover as a partial
					// update, so the text and progress already shown are kept.
					for(int i: wids)
					{
						RemoteViews views = new RemoteViews(playerService.getPackageName(), R.layout._new_widget_with_cover);
						
						
				        Intent serviceIntent = new Intent(TTApplication.getAppContext(), PlayerService.class);
				        serviceIntent.setAction(Constants.WIDGET_ACTION_PREV);
						// Every PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT. The
						// three service intents differ by action, so each button gets its own
						// PendingIntent.
						PendingIntent pendingIntent = PendingIntent.getService(TTApplication.getAppContext(), 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT );
						
						views.setOnClickPendingIntent(R.id.btnPrev, pendingIntent);
						
				        Intent serviceIntent2 = new Intent(TTApplication.getAppContext(), PlayerService.class);
				        serviceIntent2.setAction(Constants.WIDGET_ACTION_PLAY);
						PendingIntent pendingIntent2 = PendingIntent.getService(TTApplication.getAppContext(), 0, serviceIntent2, PendingIntent.FLAG_UPDATE_CURRENT );
						
						views.setOnClickPendingIntent(R.id.tblPlay, pendingIntent2);
						
				        Intent serviceIntent3 = new Intent(TTApplication.getAppContext(), PlayerService.class);
				        serviceIntent3.setAction(Constants.WIDGET_ACTION_NEXT);
						PendingIntent pendingIntent3 = PendingIntent.getService(TTApplication.getAppContext(), 0, serviceIntent3, PendingIntent.FLAG_UPDATE_CURRENT );
						
						views.setOnClickPendingIntent(R.id.btnNext, pendingIntent3);
						
						Intent activityIntent = new Intent(TTApplication.getAppContext(), PlayerActivity.class);
						activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Both activity intents are identical, so the cover and the top layout
						// resolve to the same PendingIntent. CLEAR_TOP reuses an existing
						// PlayerActivity by closing the activities above it.
						PendingIntent pendingShowProgramm = PendingIntent.getActivity(TTApplication.getAppContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT );
						views.setOnClickPendingIntent(R.id.coverImg, pendingShowProgramm);
						
						Intent activityIntent2 = new Intent(TTApplication.getAppContext(), PlayerActivity.class);
						activityIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						PendingIntent pendingShowProgramm2 = PendingIntent.getActivity(TTApplication.getAppContext(), 0, activityIntent2, PendingIntent.FLAG_UPDATE_CURRENT );
						views.setOnClickPendingIntent(R.id.topLayout, pendingShowProgramm2);
						
						// With nothing cached, the placeholder shows until the handler delivers a
						// bitmap through updateCoverArtWidget.
						if(cached!=null)
							views.setImageViewBitmap(R.id.coverImg, cached);
						else
							views.setImageViewResource(R.id.coverImg, R.drawable._new_img_cover_large);
						manager.partiallyUpdateAppWidget(i, views);
					}
					
				}
		
	}
	private void maybeUpdateTextAndProgress(boolean force)
	{
		TTSong song = playerService.getCurSong();
		PlayerService.PlayerStates playerState = playerService.getPlayerState();
		// The position is read together with the song and state so that the skip check and the
		// progress bar use one consistent snapshot.
		int songSeconds = playerService.getSongPosition();
		if(song==null)
		{
			return;
		}
		if(!force)
		{
			// Skipped only when the song, the state and the second are all unchanged. For example,
			// several calls within the same second of playback send one update.
			if(lastSongId!=null && 
					lastSongId.equals(song.id) &&
					lastPlayerState==playerState &&
					 lastSongSeconds!=-1 && lastSongSeconds==songSeconds)
				return;
		}
		// The snapshot is stored before any widget lookup, so it counts as sent even when no
		// widget of either kind exists.
		lastSongSeconds = songSeconds;
		lastSongId = song.id;
		lastPlayerState = playerState;
		// Derived as remaining plus elapsed. For example, 45 s played with 135 s remaining gives a
		// bar maximum of 180 at position 45.
		int songDuration = playerService.getRemainingSeconds() + songSeconds;
		
		AppWidgetManager manager = AppWidgetManager.getInstance(playerService.getApplicationContext());
		// Each widget kind is updated in its own try block, so an exception while updating one
		// still lets the other be updated; the exception is only printed.
		try{
		    ComponentName cn = new ComponentName(playerService.getPackageName(), WidgetProvider.class.getName());
		    
			int[] wids = manager.getAppWidgetIds(cn);
			if (wids.length > 0) 
			{
				if(!(playerService.getCurSong() == null)) 
				{
					
					for(int i: wids)
					{
						
						RemoteViews views = new RemoteViews(playerService.getPackageName(), R.layout._new_widget);

						
				        Intent serviceIntent = new Intent(TTApplication.getAppContext(), PlayerService.class);
				        serviceIntent.setAction(Constants.WIDGET_ACTION_PREV);
						PendingIntent pendingIntent = PendingIntent.getService(TTApplication.getAppContext(), 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT );
						
						views.setOnClickPendingIntent(R.id.btnPrev, pendingIntent);
						
				        Intent serviceIntent2 = new Intent(TTApplication.getAppContext(), PlayerService.class);
				        serviceIntent2.setAction(Constants.WIDGET_ACTION_PLAY);
						PendingIntent pendingIntent2 = PendingIntent.getService(TTApplication.getAppContext(), 0, serviceIntent2, PendingIntent.FLAG_UPDATE_CURRENT );
						
						views.setOnClickPendingIntent(R.id.tblPlay, pendingIntent2);
						
				        Intent serviceIntent3 = new Intent(TTApplication.getAppContext(), PlayerService.class);
				        serviceIntent3.setAction(Constants.WIDGET_ACTION_NEXT);
						PendingIntent pendingIntent3 = PendingIntent.getService(TTApplication.getAppContext(), 0, serviceIntent3, PendingIntent.FLAG_UPDATE_CURRENT );
						
						views.setOnClickPendingIntent(R.id.btnNext, pendingIntent3);
						
						Intent activityIntent = new Intent(TTApplication.getAppContext(), PlayerActivity.class);
						activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						PendingIntent pendingShowProgramm = PendingIntent.getActivity(TTApplication.getAppContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT );
						views.setOnClickPendingIntent(R.id.topLayout, pendingShowProgramm);
						
						
						views.setTextViewText(R.id.tvTitle, song.title);
						views.setTextViewText(R.id.tvArtist, song.artist);
						
						// indeterminate is false so the bar shows songSeconds out of songDuration.
						views.setProgressBar(R.id.progressBar, songDuration, songSeconds, false);
						
						// Every state except PAUSED shows the pause icon, offering to pause. The
						// icon is set on btnPlay while the click is attached to tblPlay.
						if (playerState != PlayerService.PlayerStates.PAUSED)
						{
						
							views.setImageViewResource(R.id.btnPlay, R.drawable.widget_pause);
						}else
						{
							views.setImageViewResource(R.id.btnPlay, R.drawable.widget_play);
						}
						
						
						// A full update replaces the text widget's whole state, which is
						// acceptable because this layout carries no image that must survive.
						manager.updateAppWidget(i, views);	
					}
					
					
				}
			}
		}catch(Exception  e) {e.printStackTrace();};
		
		
		try{
		    ComponentName cn2 = new ComponentName(playerService.getPackageName(), WidgetWithCoverProvider.class.getName());
		    
			int[] wids = manager.getAppWidgetIds(cn2);
			if (wids.length > 0) 
			{
				if(!(playerService.getCurSong() == null)) 
				{
					for(int i: wids)
					{
						// This update of the cover widget sets no image. It is sent as a partial
						// update, so the cover image set by maybeUpdateCover is kept.
						RemoteViews views = new RemoteViews(playerService.getPackageName(), R.layout._new_widget_with_cover);
						
						
				        Intent serviceIntent = new Intent(TTApplication.getAppContext(), PlayerService.class);
				        serviceIntent.setAction(Constants.WIDGET_ACTION_PREV);
						PendingIntent pendingIntent = PendingIntent.getService(TTApplication.getAppContext(), 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT );
						
						views.setOnClickPendingIntent(R.id.btnPrev, pendingIntent);
						
				        Intent serviceIntent2 = new Intent(TTApplication.getAppContext(), PlayerService.class);
				        serviceIntent2.setAction(Constants.WIDGET_ACTION_PLAY);
						PendingIntent pendingIntent2 = PendingIntent.getService(TTApplication.getAppContext(), 0, serviceIntent2, PendingIntent.FLAG_UPDATE_CURRENT );
						
						views.setOnClickPendingIntent(R.id.tblPlay, pendingIntent2);
						
				        Intent serviceIntent3 = new Intent(TTApplication.getAppContext(), PlayerService.class);
				        serviceIntent3.setAction(Constants.WIDGET_ACTION_NEXT);
						PendingIntent pendingIntent3 = PendingIntent.getService(TTApplication.getAppContext(), 0, serviceIntent3, PendingIntent.FLAG_UPDATE_CURRENT );
						
						views.setOnClickPendingIntent(R.id.btnNext, pendingIntent3);
						
						Intent activityIntent = new Intent(TTApplication.getAppContext(), PlayerActivity.class);
						activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						PendingIntent pendingShowProgramm = PendingIntent.getActivity(TTApplication.getAppContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT );
						views.setOnClickPendingIntent(R.id.coverImg, pendingShowProgramm);
						
						Intent activityIntent2 = new Intent(TTApplication.getAppContext(), PlayerActivity.class);
						activityIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						PendingIntent pendingShowProgramm2 = PendingIntent.getActivity(TTApplication.getAppContext(), 0, activityIntent2, PendingIntent.FLAG_UPDATE_CURRENT );
						views.setOnClickPendingIntent(R.id.topLayout, pendingShowProgramm2);
						
						views.setTextViewText(R.id.tvTitle, song.title);
						views.setTextViewText(R.id.tvArtist, song.artist);
						
						// Uses the same derived duration and position as the text widget, so both
						// kinds of widget show the same progress.
						views.setProgressBar(R.id.progressBar, songDuration, songSeconds, false);
						
						if (playerState != PlayerService.PlayerStates.PAUSED)
						{
						
							views.setImageViewResource(R.id.btnPlay, R.drawable.widget_pause);
						}else
						{
							views.setImageViewResource(R.id.btnPlay, R.drawable.widget_play);
						}
					

						// A partial update is needed here. A full update would reset coverImg,
						// which this RemoteViews never sets.
						manager.partiallyUpdateAppWidget(i, views);
					}
					
				}
			}
		}catch(Exception e){e.printStackTrace();}
		
	
	}
	/**
	 * Called from the cover handlers with a freshly loaded bitmap. It sets every cover widget's
	 * buttons and image as a partial update, so the text and progress already shown are kept.
	 */
	private void updateCoverArtWidget(Bitmap bitmap) {
	      try{
			// Widgets are looked up again at delivery time, so cover widgets added or removed
			// while the art was loading are taken into account.
			AppWidgetManager manager2 = AppWidgetManager.getInstance(playerService.getApplicationContext());
	    	ComponentName cn = new ComponentName(playerService.getPackageName(), WidgetWithCoverProvider.class.getName());
	    	int wids2[] = manager2.getAppWidgetIds(cn);
	    	if(wids2.length > 0)
	    	{
	    		for(int i: wids2)
	        	{
	        		RemoteViews views = new RemoteViews(playerService.getPackageName(), R.layout._new_widget_with_cover);
					
					
			        Intent serviceIntent = new Intent(TTApplication.getAppContext(), PlayerService.class);
			        serviceIntent.setAction(Constants.WIDGET_ACTION_PREV);
					PendingIntent pendingIntent = PendingIntent.getService(TTApplication.getAppContext(), 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT );
					
					views.setOnClickPendingIntent(R.id.btnPrev, pendingIntent);
					
			        Intent serviceIntent2 = new Intent(TTApplication.getAppContext(), PlayerService.class);
			        serviceIntent2.setAction(Constants.WIDGET_ACTION_PLAY);
					PendingIntent pendingIntent2 = PendingIntent.getService(TTApplication.getAppContext(), 0, serviceIntent2, PendingIntent.FLAG_UPDATE_CURRENT );
					
					views.setOnClickPendingIntent(R.id.tblPlay, pendingIntent2);
					
			        Intent serviceIntent3 = new Intent(TTApplication.getAppContext(), PlayerService.class);
			        serviceIntent3.setAction(Constants.WIDGET_ACTION_NEXT);
					PendingIntent pendingIntent3 = PendingIntent.getService(TTApplication.getAppContext(), 0, serviceIntent3, PendingIntent.FLAG_UPDATE_CURRENT );
					
					views.setOnClickPendingIntent(R.id.btnNext, pendingIntent3);
					
					Intent activityIntent = new Intent(TTApplication.getAppContext(), PlayerActivity.class);
					activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PendingIntent pendingShowProgramm = PendingIntent.getActivity(TTApplication.getAppContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT );
					views.setOnClickPendingIntent(R.id.coverImg, pendingShowProgramm);
					
					Intent activityIntent2 = new Intent(TTApplication.getAppContext(), PlayerActivity.class);
					activityIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					PendingIntent pendingShowProgramm2 = PendingIntent.getActivity(TTApplication.getAppContext(), 0, activityIntent2, PendingIntent.FLAG_UPDATE_CURRENT );
					views.setOnClickPendingIntent(R.id.topLayout, pendingShowProgramm2);
					
	        		
		        	// A null bitmap leaves the image out of the update; with a partial update, the
		        	// cover already shown stays.
		        	if(bitmap!=null)
		        	{
		        		views.setImageViewBitmap(R.id.coverImg, bitmap);
		        	}
		        	manager2.partiallyUpdateAppWidget(i, views);
	        	}
	        	
	            
	       	}
	      }catch(IllegalArgumentException ex)
	      {
	    	  // Only IllegalArgumentException is caught here. It is passed to Utils.reportError
	    	  // and printed; any other exception propagates to the handler that called this
	    	  // method.
	    	  Utils.reportError(ex, false);
	    	  ex.printStackTrace();
	      }
		
	}

}
