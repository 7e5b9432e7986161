package ru.draralix.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

/**
 * The application: gives the app-wide context and resources to code that has no context of its
 * own, and keeps the main screen that was last created.
 */
public class TTApplication extends Application {

	private static TTApplication instance;

	public static Activity mainActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	public static Resources R() {
		return instance.getResources();
	}
}
