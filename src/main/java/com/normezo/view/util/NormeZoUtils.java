/*
 * Static helpers that style views and build intents, sharing no state between calls. The three
 * setBackgroundColor overloads chain into the last one, filling the later arguments with 0. That
 * one turns a fill color, an optional pressed color and an optional border into a
 * StateListDrawable and installs it for the running API level. Throughout, a color of 0 means "not
 * set" and falls back to a color resource or default value. The intent helpers build ACTION_SEND
 * intents: one pinned to an installed package matched by name prefix, one addressed to the support
 * email from the SDK configuration.
 */
package com.normezo.view.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.TextView;

import com.normezo.sdk.NormeZo;

import java.util.List;

public class NormeZoUtils 
{
	public static final String TAP_REASON_SDK_LOG_TAG = "NormeZo";

	// true when the touch lies outside the window's decor view, allowing for the touch slop
	public static boolean isOutOfBounds(MotionEvent event, Context context, Window window) 
	{	
		// Coordinates are relative to the event's view and truncated to int, and the slop widens
		// the area on every side: with slop 16 and width 480, x = 490 is still inside (not above
		// 496) while x = 497 is outside.
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
		final View decorView = window.getDecorView();
		return (x < -slop) || (y < -slop) || (x > (decorView.getWidth()+slop)) || (y > (decorView.getHeight()+slop));
	}

	public static void setTextViewStyle(TextView text, boolean isBold)
	{
    	if (isBold)
    	{
    		// Bold keeps the current typeface and requests its bold style; the normal branch
    		// derives a NORMAL version of the current typeface so an earlier bold is dropped.
    		text.setTypeface(text.getTypeface(), Typeface.BOLD);
    	}
    	else
    	{
    		text.setTypeface(Typeface.create(text.getTypeface(), Typeface.NORMAL));
    	}
	}

	public static void setBackgroundColor (View view, int newColor, int defaultColorResource)
	{
		// A zero selection color and zero selection resource are passed on. A clickable view then
		// gets no pressed color.
		setBackgroundColor (view, newColor, defaultColorResource, 0,0);
	}

	public static void setBackgroundColor (View view, int newColor, int defaultColorResource,
			int selectionColor, int defaultSelectionColorResource)
	{
		// A stroke resource of 0 means no border is drawn.
		setBackgroundColor (view, newColor, defaultColorResource, selectionColor, defaultSelectionColorResource, 0);						
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void setBackgroundColor (View view, int newColor, int defaultColorResource, 
			int selectionColor, int defaultSelectionColorResource, int strokeColorResource)
	{
		// Zero means "not set", so an explicit color of 0 (fully transparent) can never be chosen
		// and always falls back to the resource color.
		int finalColor = newColor;
		if (finalColor == 0)
		{    					
			finalColor = view.getContext().getResources().getColor(defaultColorResource);
		}
		GradientDrawable gd = new GradientDrawable();
		// Mutating keeps this drawable's state from being shared with other drawables built from
		// the same constant state.
		gd.mutate();
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setColor(finalColor);
		if (strokeColorResource != 0)
		{	 
			// The border is 1 pixel wide and taken from a color resource, unlike the fill, which
			// may be a raw color.
			gd.setStroke(1, view.getResources().getColor(strokeColorResource));
		}
		StateListDrawable states  = new StateListDrawable();
		// The pressed entry is added only if the view is already clickable when this runs and some
		// selection color is given; an explicit selectionColor wins over the resource, as with the
		// fill.
		if (view.isClickable() && (selectionColor != 0 || defaultSelectionColorResource != 0))
		{
			int finalSelectedColor = selectionColor;
			if (finalSelectedColor == 0)
			{   					
				finalSelectedColor = view.getContext().getResources().getColor(defaultSelectionColorResource);
			}
			states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(finalSelectedColor));
		}
		// The empty state set matches every state, so it must be added after the pressed entry;
		// StateListDrawable uses the first match and would otherwise never show the pressed color.
		states.addState(new int[] { }, gd);
		// setBackground exists from API 16; older versions take the deprecated
		// setBackgroundDrawable, and @TargetApi lets the guarded call pass the lint API check.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
		{ 
			view.setBackground(states); 
		} 
		else 
		{ 
			view.setBackgroundDrawable(states); 
		}
	}
	
	public static void setTextColor(TextView text, int newColor,  int defaultColor)
    {
    	// Same zero-means-unset rule, but here the fallback is a color value, not a resource id.
    	if (newColor == 0)
    	{
    		text.setTextColor(defaultColor);
    	}
    	else 
    	{
    		text.setTextColor(newColor);
    	}
    }
	
	
	/**
	 * Returns a plain-text send intent pinned to the first handling activity whose package name
	 * starts with packageName. The match is a prefix, so "com.app" also matches "com.app.lite".
	 * Returns null when packageName is null, nothing handles the intent, or no package matches.
	 */
	public static Intent findIntentForPackage(PackageManager packageManager, String packageName)
    {
		Intent intent = null;
		if (packageName != null)
		{
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
	
			// MATCH_DEFAULT_ONLY limits results to activities that accept CATEGORY_DEFAULT, the
			// ones an implicit startActivity can reach.
			List<ResolveInfo> intentActivitiesList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			
			if (intentActivitiesList != null && intentActivitiesList.isEmpty() == false)
			{
				boolean wasFound = false;
				for (ResolveInfo resolveInfo : intentActivitiesList)
				{
					String p = resolveInfo.activityInfo.packageName;
					if (p != null && p.startsWith(packageName))
					{
						intent.setPackage(p);
						wasFound = true;
						break;
					}
				}
				// The intent was built before the query, so it is discarded here when no package
				// matched.
				if (wasFound == false)
				{
					intent = null;
				}
			}
			else
			{
				intent = null;
			}
		}
		return intent;
    }
	
	
	public static void changeDrawableColor (Drawable drawable, int newColor)
	{
		// MULTIPLY scales each channel by newColor, so white areas take newColor exactly and black
		// areas stay black.
		drawable.setColorFilter(newColor, PorterDuff.Mode.MULTIPLY);
	}
	
	public static Intent generateEmailIntent(String title)
	{
		// No target package is set, so any app handling this type can receive it; the subject is
		// the given title.
		Intent email = new Intent(android.content.Intent.ACTION_SEND);
		email.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { NormeZo.getConf().getSupportEmail() });
		email.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		email.setType("message/text");
		return email;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void createRoundOptionSeparator(View view, int backgroundColor, int strokeColor)
	{
		// An oval with a 3-pixel border, installed with the same API-level branch as
		// setBackgroundColor.
		GradientDrawable gd = new GradientDrawable();
		gd.mutate();
		gd.setShape(GradientDrawable.OVAL);
		gd.setColor(backgroundColor);
		gd.setStroke(3, strokeColor);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
		{ 
			view.setBackground(gd); 
		} 
		else 
		{ 
			view.setBackgroundDrawable(gd); 
		}
	}
}
