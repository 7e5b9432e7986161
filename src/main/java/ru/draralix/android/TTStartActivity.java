/*
 * Starts the app once user info arrives from the server. The info arrives through a callback that
 * hands its JSON text to handleReceivingUserInfo. If the user id in that JSON differs from a
 * non-empty stored id, the local database and offline songs are wiped and a delete-all-files flag
 * is saved. Then the new id is stored and the song list screen is opened. Before opening it,
 * Google Play Services is checked and a background GCM registration is started if no registration
 * id is stored yet.
 */
package ru.draralix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;

import org.json.JSONObject;

import ru.draralix.api.SongsUtils;
import ru.draralix.api.UserUtils;
import ru.draralix.common.Constants;
import ru.draralix.common.EqualizerSettings;
import ru.draralix.common.GcmUtils;
import ru.draralix.common.TTDatabaseHelper;
import ru.draralix.common.TTOfflineStorage;
import ru.draralix.common.Utils;

public class TTStartActivity extends FlurryActivity{
	
	/**
	 * Listener passed to user-info requests: success goes to handleReceivingUserInfo and failure
	 * goes to handleErrorInReceivingUserInfo, so subclasses change behaviour by overriding those
	 * two methods rather than this object.
	 */
	protected UserUtils.OnReceiveUserInfo onReceiveUserInfo = new UserUtils.OnReceiveUserInfo(){

		@Override
		public void userInfoReceived(String aUserInfo) {
			handleReceivingUserInfo(aUserInfo);
		}

		@Override
		public void faidedToReceiveUserInfo() {
			handleErrorInReceivingUserInfo();	
		}
	
	};
	
	/**
	 * Clears the shared helper before touching the file, then tries to delete the database file up
	 * to 25 times and stops at the first success; returns false only if all 25 attempts fail.
	 */
	protected boolean deleteDBFile(){
		
		boolean result = false;
		TTDatabaseHelper.getSharedInstance().clear();
		File database =  TTApplication.getAppContext().getDatabasePath("draralix.db");
		for (int i =0; i < 25; i++) {
			if (database.delete()){
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns true only for SUCCESS. For any other code it returns false, and it also shows the
	 * Play Services resolution dialog when the error is one the user can fix.
	 */
	protected boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                    Constants.PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        }
	        return false;
	    }
	    return true;
	}
	
	protected void enterApp(boolean aShouldOpenMenu){
	 
		// Google Cloud Msgs notification init
		if (checkPlayServices()) {
				GoogleCloudMessaging.getInstance(this);	 
			 	String regid = GcmUtils.getRegistrationId(TTApplication.getAppContext());
			 	Log.i ("ru.draralix.android", "testGCM :in StartActivity: regId = " + regid);
		        // An empty stored registration id means this device has not registered yet, so
		        // registration is started in the background and the app is entered without waiting
		        // for it.
		        if (regid.length() == 0) {
		        	GcmUtils.registerBackground(); 
		        }
	    } else {
	        Log.i("ru.draralix.android", "testGCM :in StartActivity: This device is not supported");
	    } 
	 	
		// Стартуем приложение
		Intent intent = new Intent(TTStartActivity.this, EntityListActivity.class);
		Bundle bundle = new Bundle();
		// The list screen is told to show songs by passing the canonical class name of SongsUtils
		// as the entity name.
		bundle.putString(Constants.SP_ENTITY_NAME, SongsUtils.class.getCanonicalName());
		if (aShouldOpenMenu)
			bundle.putString(Constants.SP_SHOULD_OPEN_MENU, Constants.SP_SHOULD_OPEN_MENU);
		intent.putExtras(bundle);
		// With CLEAR_TOP, an EntityListActivity already in the task is brought forward and
		// everything above it is finished, instead of a second copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}
	
	protected void showErrorAlert(String aTitle, String aMessage){
		 getErrorAlert(this, aTitle, aMessage).show(); 
	}
	
	protected void handleErrorInReceivingUserInfo(){
	}
	
	/**
	 * Entered only after the JSON text has parsed and holds "id"; a missing "id" or a parse error
	 * leaves the user on this screen. Example: stored "" and new "42" is a first login, so nothing
	 * is wiped; stored "17" and new "42" wipes the database, offline songs and files before "42"
	 * is stored.
	 */
	protected void handleReceivingUserInfo(String aUserInfo){
		
		SharedPreferences mPrefs = this.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor ed = mPrefs.edit();
		String oldUserId = mPrefs.getString(Constants.USER_ID, "");
	     
		 try {
	        	JSONObject jsonObject = new JSONObject(aUserInfo);
	    		if (jsonObject.has("id")){
	    	     	String userId = jsonObject.getString("id");
	    	     	if (!oldUserId.equals(userId) && !oldUserId.equals("")){
	    	     		 // если id изменился - удаляем БД и все локальные файлы
	    	     		 deleteDBFile();
    	    			 TTOfflineStorage.getSharedInstance().clearOfflineSongs();
    	    			 // This flag is committed right away, ahead of the new id, so the request
    	    			 // to delete files is already saved when the id changes.
    	    			 ed.putBoolean(Constants.APP_SHOULD_DELETE_ALL_FILES, true);   
    	    			 ed.commit();
	    	     	}
	    	     	
	    	     	ed.putString(Constants.USER_ID, userId);   
	    	     	ed.commit();
	    	     	
    	            // The equalizer's shared instance is created only on API level 14 and above.
    	            if (Build.VERSION.SDK_INT >= 14){
    		            EqualizerSettings.getSharedInstance();
    		        }
    	            
					enterApp(true);
	    	     	
	    		}
	        } catch (Exception e) {
	        	Utils.reportError(e, false);
	        	e.printStackTrace();
	        }
		 
	}
	
	/**
	 * The title is optional and skipped when null; the "Ok" button has no listener, so pressing it
	 * only closes the dialog.
	 */
	protected AlertDialog getErrorAlert(Activity aActivity, String aTitle, String aMessage){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(aActivity);
		builder.setMessage(aMessage);
		if (aTitle != null)
			builder.setTitle(aTitle);		
		builder.setPositiveButton("Ok",  null);

		AlertDialog alert = builder.create();
		
		return alert;
	}
}
