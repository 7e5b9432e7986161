/*
 * Sets up the large player home-screen widget, which shows a cover image. Its controls are bound
 * to PlayerService actions in the same way as the small widget. Both the cover image and the top
 * layout open PlayerActivity. The same layout is pushed to every widget id, and a running
 * PlayerService is then asked to refresh the widgets. A static helper turns any bitmap into a
 * fixed-size image with rounded corners, and enabling and disabling the widget send analytics
 * events.
 */
package ru.draralix.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.RemoteViews;

import ru.draralix.common.Constants;
import ru.draralix.common.GoogleAnalyticsUtils;

public class WidgetWithCoverProvider extends AppWidgetProvider {

	// rounded corner bitmap
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
    	// Always returns a 294x294 image, whatever the input size. The input is stretched to fit
    	// without keeping its aspect ratio; for example, a 600x300 cover is squeezed to 294 wide
    	// and stretched to 294 high.
    	Bitmap output = Bitmap.createBitmap(294, 294, Bitmap.Config.ARGB_8888);
           
    	Canvas canvas = new Canvas(output);

        // Only the alpha of this mask colour matters: with SRC_IN, the output keeps the source
        // pixel colours wherever the mask is opaque.
        final int color = 0xff424242;
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, 294, 294);
        RectF rectF = new RectF(rect);
        // Corner radius in pixels on the 294-pixel image, so the rounding is small and fixed.
        float roundPx = 6;

        paint.setAntiAlias(true);
        // The output starts fully transparent, so pixels outside the rounded rectangle stay clear
        // after compositing.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps the cover's pixels only where the rounded rectangle was drawn, which cuts
        // off the four corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Scaling with filtering on smooths the stretched image; source and destination rectangles
        // are both the full 294x294 area, so no further scaling happens here.
        canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, 294, 294, true), rect, rect, paint);

        return output;
    }    

	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
        		R.layout._new_widget_with_cover);
        
        Intent btnPrevIntent = new Intent(context.getApplicationContext(), PlayerService.class);
        btnPrevIntent.setAction(Constants.WIDGET_ACTION_PREV);
        // The three service intents differ only by action, which keeps their PendingIntents
        // distinct despite sharing request code 0.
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
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent activityPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.coverImg, activityPendingIntent);

        // This intent equals the one above in every field Intent.filterEquals compares, so with
        // the same request code both views get the same PendingIntent.
        Intent activityIntent2 = new Intent(context.getApplicationContext(), PlayerActivity.class);
        activityIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent activityPendingIntent2 = PendingIntent.getActivity(context.getApplicationContext(), 0, activityIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.topLayout, activityPendingIntent2);
		
        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
        
        // A refresh is requested only when a service instance exists; otherwise only the click
        // bindings are applied.
        PlayerService playerService = PlayerService.getSharedService();
        if (playerService != null)
        	playerService.forceUpdateWidgets();
        
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        
    }

    @Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// Sent as "large_widget_enabled" with value 1, so these events are kept separate from the
		// small widget's.
		GoogleAnalyticsUtils.sendEvent(TTApplication.getAppContext(), "ui_action", "action_with_widget", "large_widget_enabled", 1L);
	}	
	
    @Override 
    public void onDisabled(Context context){
    	super.onDisabled(context);
    	GoogleAnalyticsUtils.sendEvent(TTApplication.getAppContext(), "ui_action", "action_with_widget", "large_widget_disabled", 1L);
    }
    
}
