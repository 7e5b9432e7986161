/*
 * Configures the home-screen player widget each time it updates. The previous, play and next
 * buttons each send PlayerService an intent carrying one of three action constants. Tapping the
 * top layout opens MainActivity. One RemoteViews is built and applied to every widget id passed
 * in.
 */
package ru.draralix.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import ru.draralix.common.Constants;

public class PlayerWidgetProvider extends AppWidgetProvider {

	/**
	 * These values come from Constants, so the widget and whatever reads these actions share the
	 * same strings.
	 */
	public static String ACTION_PREV = Constants.WIDGET_ACTION_PREV;
	public static String ACTION_PLAY = Constants.WIDGET_ACTION_PLAY;
	public static String ACTION_NEXT = Constants.WIDGET_ACTION_NEXT;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), 
		        R.layout.playerwidget);
		
		Intent btnPrevIntent = new Intent(context.getApplicationContext(), PlayerService.class);
		btnPrevIntent.setAction(ACTION_PREV);
		// All three service PendingIntents use request code 0 but differ in action, so Android
		// keeps them distinct. FLAG_UPDATE_CURRENT refreshes a matching existing PendingIntent
		// instead of creating another.
		PendingIntent btnPrevPendingIntent = PendingIntent.getService(context.getApplicationContext(), 0,
				btnPrevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.btnPrev, btnPrevPendingIntent);

		Intent btnPlayIntent = new Intent(context.getApplicationContext(), PlayerService.class);
		btnPlayIntent.setAction(ACTION_PLAY);
		PendingIntent btnPlayPendingIntent = PendingIntent.getService(context.getApplicationContext(), 0,
				btnPlayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.tblPlay, btnPlayPendingIntent);

		Intent btnNextIntent = new Intent(context.getApplicationContext(), PlayerService.class);
		btnNextIntent.setAction(ACTION_NEXT);
		PendingIntent btnNextPendingIntent = PendingIntent.getService(context.getApplicationContext(), 0,
				btnNextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.btnNext, btnNextPendingIntent);

		Intent activityIntent = new Intent(context.getApplicationContext(), MainActivity.class);
		// CLEAR_TOP brings an existing MainActivity forward by removing the activities above it.
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent activityPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0,
				activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.topLayout, activityPendingIntent);
		
		// Passing the whole id array gives every instance of this widget the same layout and click
		// targets.
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);    
	    super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
