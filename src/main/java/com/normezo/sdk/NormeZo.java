package com.normezo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Static public entry point of the SDK; each call delegates to the NormeZoManager singleton.
 */
public final class NormeZo
{

	/**Initializes the sdk. Call this from the Application class of the app, e.g. in onCreate.
	 *
	 * @param appId the app id
	 * @param appKey the app key
	 * @param applicationContext the application context (do not use an activity/fragment context here)
	 * @param appName the app name
	 */
	public static void init(String appId, String appKey, WeakReference<Context> applicationContext,String appName){
		// The start time is taken before the call so that logTiming measures the manager call;
		// timing is logged only when logging is enabled.
		long start=System.currentTimeMillis();
		NormeZoManager.getInstance().initialize(appId, appKey, applicationContext, appName);
		if(NormeZoLog.isEnabled()) {
			NormeZoLog.logTiming("init",start);
		}
	}

	/**Registers an activity user interaction with your application.
	 * Call this from the activity lifecycle methods onStart/onResume.
	 *
	 * @param activity the activity to register
	 */
	public static void register(Activity activity){
		// activity is dereferenced for the log message only when logging is enabled, so a null
		// activity is not rejected here.
		long start=System.currentTimeMillis();
		NormeZoManager.getInstance().registerActivity(activity);
		if(NormeZoLog.isEnabled()) {
			NormeZoLog.logTiming(activity.getClass().getName()+" register",start);
		}
	}

	/**Unregisters an activity.
	 * Call this from the activity lifecycle methods onPause/onStop.
	 *
	 * @param activity the activity to unregister
	 */
	public static void unRegister(Activity activity){
		// Should pair with register, called from the matching lifecycle method.
		long start=System.currentTimeMillis();
		NormeZoManager.getInstance().unregisterActivity(activity);
		if(NormeZoLog.isEnabled()) {
			NormeZoLog.logTiming(activity.getClass().getName()+" unRegister",start);
		}
	}

	/**Reports a named custom event bound to an activity.
	 *
	 * @param eventName the name of the event you are triggering
	 * @param customEventResult the result of the event
	 * @param ocurredInContext the activity the event occurred in
	 */
	public static void reportCustomEvent(String eventName, NormeZoCustomEvent.NormeZoCustomEventResult customEventResult,Activity ocurredInContext)
	{
		// The result is forwarded unchanged; this overload ties the event to the given activity.
		NormeZoManager.getInstance().reportNamedEventForActivity(eventName, customEventResult,ocurredInContext);
	}

	/**Reports a custom event of a given type bound to an activity.
	 *
	 * @param customEventType the type of the event
	 * @param ocurredInContext the activity the event occurred in
	 */
	public static void reportCustomEvent(NormeZoCustomEvent.NormeZoCustomEventType customEventType, Activity ocurredInContext)
	{
		NormeZoManager.getInstance().reportCustomEventForActivity(customEventType,ocurredInContext);
	}

	/**Reports a named custom event that is not bound to an activity.
	 *
	 * @param eventName the name of the event you are triggering
	 * @param customEventResult the result of the event
	 */
	public static void reportCustomEvent(String eventName, NormeZoCustomEvent.NormeZoCustomEventResult customEventResult)
	{
		// With no activity given, the event is reported without an activity.
		NormeZoManager.getInstance().reportNamedEvent(eventName, customEventResult);
	}

	/**Reports a custom event of a given type that is not bound to an activity.
	 *
	 * @param customEventType the type of the event
	 */
	public static void reportCustomEvent(NormeZoCustomEvent.NormeZoCustomEventType customEventType)
	{
		NormeZoManager.getInstance().reportCustomEvent(customEventType);
	}



	/**Reports the result of a rate/share/feedback event.
	 *
	 * @param eventType event type the result is for
	 * @param eventResult result of the event (positive / postponed / etc.)
	 */
	public static void reportEventResult(NormeZoAdvancedListener.NormeZoEventTypes eventType, NormeZoAdvancedListener.NormeZoEventResult eventResult)
	{
		// Equivalent to the detailed overload without a sub result, but it goes to a separate
		// manager method.
		NormeZoManager.getInstance().reportEvent(eventType, eventResult);
	}

	/**Reports the result of a rate/share/feedback event with a sub result.
	 *
	 * @param eventType event type the result is for
	 * @param eventResult result of the event (positive / postponed / etc.)
	 * @param eventSubResult detail of the result
	 */
	public static void reportEventResult(NormeZoAdvancedListener.NormeZoEventTypes eventType, NormeZoAdvancedListener.NormeZoEventResult eventResult, NormeZoAdvancedListener.NormeZoEventSubResult eventSubResult)
	{
		NormeZoManager.getInstance().reportEventDetailed(eventType, eventResult, eventSubResult);
	}

	/**Registers a fragment page.
	 *
	 * @param fragmentPage the page to register
	 * @param fragmentActivity the activity the fragment belongs to
	 */
	public static void registerFragment(NormeZoFragment fragmentPage,Activity fragmentActivity)
	{
		// Timing is measured the same way as for activity registration.
		long start=System.currentTimeMillis();
		NormeZoManager.getInstance().registerFragment(fragmentPage,fragmentActivity);
		if(NormeZoLog.isEnabled()) {
			NormeZoLog.logTiming(fragmentPage.getClass().getName()+" registerFragment",start);
		}
	}

	/**Unregisters a fragment page.
	 *
	 * @param fragmentPage the page to unregister
	 * @param fragmentActivity the activity the fragment belongs to
	 */
	public static void unRegisterFragment(NormeZoFragment fragmentPage,Activity fragmentActivity)
	{
		long start=System.currentTimeMillis();
		NormeZoManager.getInstance().unregisterFragment(fragmentPage,fragmentActivity);
		if(NormeZoLog.isEnabled()) {
			NormeZoLog.logTiming(fragmentPage.getClass().getName()+" unRegisterFragment",start);
		}
	}

	/**
	 * Gives access to the configuration of the events for the current app.
	 * @return the current NormeZoConfiguration
	 */
	public static NormeZoConfiguration getConf(){
		// Returns the manager's live configuration object.
		return NormeZoManager.getInstance().getConfiguration();
	}

	/**Reports an in-app purchase.
	 *
	 * @param productSKU the SKU of the purchased product
	 * @param purchaseType the type of the purchase
	 * @param purchaseTimestamp the time of the purchase in milliseconds since the epoch
	 * @param purchaseState state of the purchase
	 * @param productPrice the price of the product
	 */
	public static void reportInAppBilling(String productSKU, String purchaseType, long purchaseTimestamp, int purchaseState, String productPrice)
	{
		// purchaseTimestamp is in milliseconds since the epoch, as documented above.
		NormeZoManager.getInstance().reportInAppPurchaseDetails(productSKU,  purchaseType, purchaseTimestamp, purchaseState, productPrice);
	}

	/**Reports an in-app purchase given as json.
	 *
	 * @param purchaseData a json representation of the purchase
	 * @param purchaseType the type of the purchase
	 * @param productPrice the price of the product
	 */
	public static void reportInAppBilling(JSONObject purchaseData,String purchaseType,String productPrice)
	{
		NormeZoManager.getInstance().reportInAppPurchase(purchaseData, purchaseType,productPrice);
	}

	/**Generates an intent that renders the wanted page.
	 * @param eventType the page to render
	 */
	public static Intent generateIntentForPage(NormeZoAdvancedListener.NormeZoEventTypes eventType)
	{
		// Passing null params gives the same intent as the overload that takes a Bundle, called
		// with null.
		return NormeZoManager.getInstance().createEventIntent(eventType, null);
	}

	/**Generates an intent that renders the wanted page.
	 * @param eventType the page to render
	 * @param params parameter bundle to be passed with the intent
	 */
	public static Intent generateIntentForPage(NormeZoAdvancedListener.NormeZoEventTypes eventType,Bundle params)
	{
		return NormeZoManager.getInstance().createEventIntent(eventType, params);
	}

	/**
	 *
	 * @return the SDK version
	 */
	public static String version() {
		// Comes from the manager, not from a constant in this class.
		return NormeZoManager.getInstance().getReleaseVersion();
	}


	/**Turns off events of a type because the action was performed already elsewhere - e.g
	 * the user posted a review in the market.
	 * @param eventType the event type to prevent
	 */
	public static void preventEventsOfType(NormeZoAdvancedListener.NormeZoEventTypes eventType)
	{
		// Marks the type as occurred; EventDispatchTask then only logs later events of this type.
		NormeZoManager.getInstance().markEventOccurred(eventType);
	}

}
