/*
 * Records screen-off and screen-on broadcasts in a static flag that isScreenOn exposes. On
 * screen-on, it asks the running player service to refresh the lock-screen cover on a new thread.
 */
package ru.draralix.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.draralix.android.PlayerService;

public class ScreenReceiver extends BroadcastReceiver {

	private static boolean sScreenOn = true;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) { 
	            sScreenOn = false;
	    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
	    	final PlayerService service = PlayerService.getSharedService();
	    	
	    	if (service != null) {
	    		// When no player service exists, a screen-on leaves the flag false.
	    		sScreenOn = true;
	    		
	    		// The cover update runs off the receiver's thread; its exceptions are only
	    		// printed.
	    		Thread thread = new Thread() {
	    			public void run() {
	    				try {
	    					service.updateSongCoverToLockScreen();
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    				}
	    			};
	    		};
	    		
	    		thread.start();
	    	} 
	    }
	}
	
	public static boolean isScreenOn() {
		return sScreenOn;
	}
}
