/*
 * Lists the songs that PlayerService reports as errors and offers two actions: retry all of them,
 * or clear the list. onCreate loads the list, and onResume relabels the retry button and wires
 * both buttons. After a retry, the list reloads through a handler callback. The list reloads again
 * on pause.
 */
package ru.draralix.android;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import ru.draralix.common.EntitiesArrayAdapter;
import ru.draralix.entities.TTEntity;
import ru.draralix.entities.TTSong;

public class ErrorSongListActivity extends TTActivity  {
	
	private ListView lvItems;
	
	/**
	 * Starts empty and is replaced by the service's list whenever the list loads.
	 */
	private List<TTEntity> errorSongs = new ArrayList<TTEntity>();
	
	private EntitiesArrayAdapter adapter;
	
	public void onCreate(Bundle savedInstanceState) {
		
		getWindow().setFormat(PixelFormat.RGBA_8888); 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout._new_errors_list);
		
		initializeMainViews();
		
		lvItems = (ListView) findViewById(R.id.lvItems);
		
		ImageView imgAttention = (ImageView) findViewById(R.id.imgAttention);
		imgAttention.setVisibility(View.GONE);

		if (lvItems!=null) {
			getErrorSongsAndPopulateList();
		}
		
	}
	
	/**
	 * The adapter is only attached when the service exists and returns a non-empty list. The first
	 * call creates it, and later calls notify it of changes.
	 */
	private void getErrorSongsAndPopulateList() {
		PlayerService playerService = PlayerService.getSharedService();
		if (playerService!=null) {
			errorSongs = PlayerService.getSharedService().getErrorSongs();
			if (errorSongs!=null && errorSongs.size() > 0) {
				if (adapter==null) {
					adapter = new EntitiesArrayAdapter(ErrorSongListActivity.this, errorSongs);
				} else {
					adapter.notifyDataSetChanged();
				}
				lvItems.setAdapter(adapter);
			}
		}
	}
	
	private void refreshViews() {
		TextView textError = (TextView) findViewById(R.id.textError);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textError.getLayoutParams();
		final float scale = textError.getContext().getResources().getDisplayMetrics().density;
		// Converts 12 dp to pixels, rounded: at density 2.0, 12 * 2 + 0.5 truncates to 24.
		int pixels = (int) (12 * scale + 0.5);
		lp.setMargins(pixels, 0, 0, 0);
		textError.setLayoutParams(lp);
		textError.setText(TTApplication.R().getString(R.string.ui__common__repeat_for_all));
		
		if (btnErrors!=null) {
			btnErrors.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (errorSongs!=null && errorSongs.size()!=0 && PlayerService.getSharedService()!=null) {
							List<TTSong> songs = new ArrayList<TTSong>();
							for(TTEntity entity : errorSongs) {
								// Every error entry is cast to TTSong, so any other entity type
								// would throw here.
								final TTSong song = (TTSong)entity;
								songs.add(song);
							}
							if (adapter!=null) {
								adapter.clear();
							}
							// The first handler ignores its messages. The second reloads the list
							// once the service reports back.
							PlayerService.getSharedService().setSongsToOfflineAndMaybeStartDownload(songs, new Handler() {
								public void handleMessage(Message msg) {
									
								}
							}, new Handler() {
								public void handleMessage(Message msg) {
									getErrorSongsAndPopulateList();
								}
							});
						}	
					}
			});
		}
		if (btnDelete!=null) {
			btnDelete.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						PlayerService playerService = PlayerService.getSharedService();
						if (playerService!=null) {
							playerService.cleanErrorSongs();
						}
						if (adapter!=null) {
							adapter.clear();
						}
					}
			});
		}
	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		refreshViews();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Reloads the error list whenever the screen is paused.
		getErrorSongsAndPopulateList();
	}
		
	@Override
	public void onStop() {
		EasyTracker.getInstance(this).activityStop(this); 
		super.onStop();
	}
	
	@Override
	public void onStart() {
		EasyTracker.getInstance(this).activityStart(this); 
		super.onStart();
	}

}
