package ru.draralix.android;

import android.support.v4.app.FragmentActivity;

import com.flurry.android.FlurryAgent;
import com.normezo.sdk.NormeZo;

import ru.draralix.common.Constants;

/**
 * Base activity that opens a Flurry session and registers NormeZo for as long as the activity is
 * started.
 */
public class FlurryActivity extends FragmentActivity {

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, Constants.FLURRY_API_KEY);
		NormeZo.register(this);
	}
	
	@Override
	protected void onStop() {
		// The order is the reverse of onStart, and the session ends after the super call.
		super.onStop();
		FlurryAgent.onEndSession(this);
		NormeZo.unRegister(this);
	}
	
}
