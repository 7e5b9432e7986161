/*
 * Sets up the process once. It stores itself in a static field for the static accessors, starts
 * crash reporting with a custom sender, then initialises the SDK with the app's keys, a weak
 * reference to the application and the app name.
 */
package ru.draralix.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.normezo.sdk.NormeZo;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import java.lang.ref.WeakReference;

import ru.draralix.common.AcraReportSender;
import ru.draralix.common.Constants;

/**
 * The application: gives the app-wide context and resources to code that has no context of its
 * own, keeps the main screen that was last created, and starts the in-app SDK and crash reports,
 * which AcraReportSender hands to the app's own error reporting.
 */
@ReportsCrashes(formKey = "")
public class TTApplication extends Application {

	private static TTApplication instance;

	public static Activity mainActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else. getAppContext and R() read this field and throw
		// NullPointerException if called before onCreate has run.
		instance = this;
		ACRA.init(this);
		// Must come after ACRA.init, which creates the error reporter whose sender is replaced
		// here.
		ACRA.getErrorReporter().setReportSender(new AcraReportSender());
		NormeZo.init(Constants.NORMEZO_APP_ID, Constants.NORMEZO_APP_KEY, new WeakReference<Context>(this),
				getString(R.string.app_name));
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	public static Resources R() {
		return instance.getResources();
	}
}
