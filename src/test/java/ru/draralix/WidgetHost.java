/*
 * Replaces Robolectric's widget manager so that partial widget updates are applied to the widget's
 * existing view.
 */
package ru.draralix;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Test stand-in for the home screen's widget host (a device, not rebuilt): Robolectric's widget
 * manager, which lacks partial updates, applies them onto the widget's view as a host does.
 */
@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {

	/**
	 * reapply runs only the actions in views, so whatever they don't touch keeps what earlier
	 * updates set.
	 */
	@Implementation
	protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
		views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
	}
}
