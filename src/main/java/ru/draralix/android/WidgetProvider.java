/*
 * Sets up the small player home-screen widget. On each update it builds one RemoteViews layout:
 * the previous, play and next controls send their actions to PlayerService, and tapping the widget
 * body opens PlayerActivity. The same layout is pushed to every widget id. If a PlayerService
 * instance exists, it is then asked to refresh the widgets. Enabling and disabling the widget each
 * send an analytics event.
 */
package ru.draralix.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import ru.draralix.common.Constants;
import ru.draralix.common.GoogleAnalyticsUtils;

public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
        		R.layout._new_widget);
        
        // All service PendingIntents use request code 0 but carry different actions, so they stay
        // distinct; FLAG_UPDATE_CURRENT reuses a matching one and updates its extras.
        Intent btnPrevIntent = new Intent(context.getApplicationContext(), PlayerService.class);
        btnPrevIntent.setAction(Constants.WIDGET_ACTION_PREV);
        PendingIntent btnPrevPendingIntent = PendingIntent.getService(context.getApplicationContext(), 0,
        		btnPrevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnPrev, btnPrevPendingIntent);
        
        Intent btnPlayIntent = new Intent(context.getApplicationContext(), PlayerService.class);
        btnPlayIntent.setAction(Constants.WIDGET_ACTION_PLAY);
        PendingIntent btnPlayPendingIntent = PendingIntent.getService(context.getApplicationContext(), 0,
        		btnPlayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.tblPlay, btnPlayPendingIntent);
        
        Intent btnNextIntent = new Intent(context.getApplicationContext(), PlayerService.class);
        btnNextIntent.setAction(Constants.WIDGET_ACTION_NEXT);
        PendingIntent btnNextPendingIntent = PendingIntent.getService(context.getApplicationContext(), 0,
        		btnNextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnNext, btnNextPendingIntent);
             
        Intent activityIntent = new Intent(context.getApplicationContext(), PlayerActivity.class);
		// CLEAR_TOP makes a tap reuse a PlayerActivity already in the task, finishing the screens
		// above it, instead of opening another copy.
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent activityPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        remoteViews.setOnClickPendingIntent(R.id.topLayout, activityPendingIntent);
		
        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
        
        // getSharedService gives null when no service instance exists; in that case only the click
        // bindings are applied.
        PlayerService playerService = PlayerService.getSharedService();
        if (playerService != null)
        	playerService.forceUpdateWidgets();
        
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    
    @Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// Counted as one "small_widget_enabled" event each time the first instance of this widget
		// is placed.
		GoogleAnalyticsUtils.sendEvent(TTApplication.getAppContext(), "ui_action", "action_with_widget", "small_widget_enabled", 1L);
	}	
	
    @Override 
    public void onDisabled(Context context){
    	super.onDisabled(context);
    	// Sent once when the last instance of this widget is removed.
    	GoogleAnalyticsUtils.sendEvent(TTApplication.getAppContext(), "ui_action", "action_with_widget", "small_widget_disabled", 1L);
    }
    
}
