/*
 * Holds static helpers used across the app: logging handled errors and ACRA crash reports under
 * one tag, building storage paths from a saved preference, fetching a URL as text with the user's
 * auth cookie, and starting activities or toasts. The path helpers chain: getCachePath and
 * getRingtonePath both start from getMainPath, so changing the saved main folder moves both. None
 * of the methods keep state of their own.
 */
package ru.draralix.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.acra.collector.CrashReportData;

import ru.draralix.android.TTApplication;
import ru.draralix.api.RequestUtils;

/**
 * Helpers shared by the app: error reports, storage paths, plain GET requests and small UI
 * calls.
 */
public class Utils {

	/**
	 * One log tag for every message written by this class, so all of them can be filtered
	 * together.
	 */
	private static final String TAG = "ru.draralix";

	/** Logs a handled error; a fatal one is logged as such. */
	public static void reportError(Exception e, boolean isFatal) {
		// Fatal errors are logged at the wtf level. Others are logged at error level, with
		// String.valueOf(e) as the message and the stack trace attached.
		if (isFatal)
			Log.wtf(TAG, e);
		else
			Log.e(TAG, String.valueOf(e), e);
	}

	/** Logs a crash report that ACRA collected. */
	public static void reportError(CrashReportData report, boolean isFatal) {
		Log.e(TAG, "crash report: " + report);
	}

	/** The folder chosen in the settings, or external storage; the app's folder is below it. */
	public static String getMainPath() {
		// Used only when the preferences hold no saved SP_MAIN_PATH, e.g. before the user has
		// chosen a folder.
		String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		return TTApplication.getAppContext()
				.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getString(Constants.SP_MAIN_PATH, defaultPath);
	}

	/** The cache folder, ending in a separator. */
	public static String getCachePath() {
		// The sub path is appended as is, with no separator added here, so the result is
		// getMainPath() immediately followed by CACHE_SUB_PATH.
		return getMainPath() + Constants.CACHE_SUB_PATH;
	}

	public static String getRingtonePath() {
		return getMainPath() + Constants.RINGTONES_SUB_PATH;
	}

	/** GETs the URL with the user's auth cookie and returns the body as text. */
	public static String makeGetRequest(URL url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// The try starts right after the connection is opened, so disconnect runs on every exit,
		// including the throw for a non-200 code.
		try {
			connection.setRequestProperty("Cookie", RequestUtils.getInstance().getAuthCookie());
			// Connecting may take up to 30 s and each read may wait up to 60 s; a timeout reaches
			// the caller as an exception.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			int code = connection.getResponseCode();
			// Any status other than 200 throws, e.g. a 404 gives "HTTP 404 for <url>", and the
			// body is never read.
			if (code != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + code + " for " + url);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies the body in 8 KB chunks until read returns -1, so a body of any length ends
			// up whole in memory.
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			in.close();
			// The bytes are always decoded as UTF-8, whatever charset the response declares.
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	public static void sendIntentToBrowser(Context context, Intent intent) {
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
		if (!(context instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no app handles the intent, the error is only logged, so the caller gets no sign
			// that nothing opened.
			reportError(e, false);
		}
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
