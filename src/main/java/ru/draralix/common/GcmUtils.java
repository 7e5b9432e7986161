package ru.draralix.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import ru.draralix.android.TTApplication;
import ru.draralix.api.UserUtils;

public class GcmUtils {
	
	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	public static String getRegistrationId(Context context) {
		// The context argument is used only for the version lookup.
		SharedPreferences prefs = TTApplication.getAppContext().getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, 0);
		String registrationId = prefs.getString(Constants.PROPERTY_REG_ID, "");
		if (registrationId.length() == 0) {
		    // in case the GCM regId was cleaned on previous runs
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(Constants.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion || isRegistrationExpired()) {
			return "";
		}
		return registrationId;
		}
	
	/**
	 * Reads the current version of the application
	 * @param context
	 */
	public static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
				.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		// should never happen
			Utils.reportError (e, false);
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	/**
	 * Checks the current expiration status
	 */
	public static boolean isRegistrationExpired() {
		SharedPreferences prefs = TTApplication.getAppContext().getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, 0);
		// checks if the information is not stale
		long expirationTime = prefs.getLong(Constants.PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
		// The default of -1 makes a missing expiry time count as expired.
		return System.currentTimeMillis() > expirationTime;
	}	
	
	/**
	 * Registers with GCM in background and sends the regId to the TT server
	 */
	public static void registerBackground() {
		// The task's fields carry the result from the background step to onPostExecute.
		ConcurrentAsyncTask<Void, Void, Void> mRegisterTask = new ConcurrentAsyncTask<Void, Void, Void>() {
	        @Override
	        protected Void doInBackground(Void... params) {
	    		try {
	    			phoneModel = Build.BRAND + " " + Build.MODEL;
	    	        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(TTApplication.getAppContext());
	    	        // When register throws, regId stays null and no registration is sent to the
	    	        // server.
	    	        regId = gcm.register(Constants.GCM_SENDER_ID);
	    	        Log.i("ru.draralix.android", "testGCM :in GcmUtils.registerBackround: regId = " + regId);
	    	        //Persist the regID - no need to register again.
	    	        setRegistrationId(TTApplication.getAppContext(), regId);
	            } catch (IOException e) {
	            	// SERVICE_NOT_AVAILABLE is frequent and transient, so it is logged but not
	            	// reported.
	            	if (!"SERVICE_NOT_AVAILABLE".equals(e.getMessage())) {
	            		Utils.reportError(e, false);
	            	}
	                e.printStackTrace();
	            }
	            return null;
	        }
	        @Override    
	        protected void onPostExecute (Void result) {
	        	if ( regId != null) {
	        		UserUtils.getSharedInstance().GCM_addRegId (regId, phoneModel);	
	        	}
			}
	        String regId;
	        String phoneModel;
	    };
	    
	    // Runs the task through ConcurrentAsyncTask.run rather than execute.
	    mRegisterTask.run();	
	}

	/**
	 * Stores the registration ID and the app version code in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	public static void setRegistrationId(Context context, String regId) {
		SharedPreferences prefs = TTApplication.getAppContext().getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, 0);
		int appVersion = getAppVersion(context);
		
		Log.i("ru.draralix.android", "testGCM :in GcmUtils.setRegistrationId: appVersion = " + appVersion);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(Constants.PROPERTY_REG_ID, regId);
		editor.putInt(Constants.PROPERTY_APP_VERSION, appVersion);
		// Sets the expiration date
	    long expirationTime = System.currentTimeMillis() + Constants.REGISTRATION_EXPIRY_TIME_MS;
	    editor.putLong(Constants.PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
		editor.commit();
	}
	

	/**
	* Removes the registration ID from the application's {@code SharedPreferences}.
	*
	* @param context application's context.
	*/
	public static void deleteRegistrationId(Context context) {
		SharedPreferences prefs = TTApplication.getAppContext().getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, 0);
		
		SharedPreferences.Editor editor = prefs.edit();
		// Stores an empty string, which getRegistrationId reads as "no registration". Version and
		// expiry entries are left unchanged.
		editor.putString(Constants.PROPERTY_REG_ID, "");

		editor.commit();
		}
}
